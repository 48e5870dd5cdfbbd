/*
 * The tests start SapStandIn and a second loopback server that routes every request to
 * Lite.handle. They then drive the HTTP API with form posts, the way a browser would. Each
 * HttpClient has its own CookieManager, so each one carries its own session. The expected names
 * and counts come from the objects in stubs/infostore.xml, which SapStandIn reads at a path
 * relative to the working directory, so the tests must run from the project root.
 */
package com.raldevex.orbit;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program's HTTP surface, joined as main joins it, against the BI platform stand-in. */
class LiteTest {
  /**
   * page is the program's base URL. sap is a form prefix naming the SapStandIn address and ending
   * in "user=", so callers append the user name and the rest of the form.
   */
  static String page,sap;

  @BeforeAll
  static void start()throws Exception{
    sap="url=http://127.0.0.1:"+SapStandIn.start(0).getAddress().getPort()+"/biprws&user=";
    var server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
    page="http://127.0.0.1:"+server.getAddress().getPort();
    // The same page string is passed to Lite.handle and sent as the Origin header by post.
    server.createContext("/",x->Lite.handle(x,page));
    server.start();
  }

  static HttpClient client(){return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();}

  static HttpResponse<String> post(HttpClient client,String path,String form)throws Exception{
    return client.send(HttpRequest.newBuilder(URI.create(page+path)).header("Origin",page).POST(HttpRequest.BodyPublishers.ofString(form)).build(),HttpResponse.BodyHandlers.ofString());
  }

  static String signedIn(String path,String form)throws Exception{
    // Each call logs on with a fresh client and never logs off. The upper-case "JDOE" still works
    // because both SapStandIn and Workspace.email compare names ignoring case.
    var client=client();post(client,"/api/connect",sap+"JDOE&password=orbit-demo");
    return post(client,path,form).body();
  }

  static String row(String json,String name){
    // The pattern finds the first brace-free JSON object containing "name":"<name>". Row objects
    // hold only arrays and plain values, so [^{}] can run across their roles lists.
    Matcher m=Pattern.compile("\\{[^{}]*\"name\":\""+name+"\"[^{}]*\\}").matcher(json);
    assertTrue(m.find(),name+" in "+json);
    return m.group();
  }

  /**
   * The count is the number of "id": keys. For example, two rows split into three pieces, giving
   * 2.
   */
  static int rows(String json){return json.split("\"id\":",-1).length-1;}

  @Test
  void connectsTellsStateAndDisconnects()throws Exception{
    var client=client();
    var connect=post(client,"/api/connect",sap+"jdoe&password=orbit-demo&auth=secEnterprise");
    assertTrue(connect.body().contains("\"user\":\"jdoe\""));
    assertTrue(post(client,"/api/state","").body().contains("\"live\":true"));
    // The count is taken after connect, so disconnect must remove exactly the one token this
    // client got.
    int live=SapStandIn.tokens.size();
    assertEquals("{\"live\":false}",post(client,"/api/disconnect","").body());
    assertEquals(live-1,SapStandIn.tokens.size());
    assertEquals(401,post(client,"/api/overview","").statusCode());
  }

  @Test
  void refusesBadConnections()throws Exception{
    var client=client();
    var wrong=post(client,"/api/connect",sap+"jdoe&password=nope");
    assertEquals("401 {\"error\":\"SAP refused these credentials.\"}",wrong.statusCode()+" "+wrong.body());
    // Nothing listens on port 1 of the loopback address, so the connection fails and Sap reports
    // 502.
    assertEquals(502,post(client,"/api/connect","url=http://127.0.0.1:1/biprws&user=jdoe&password=orbit-demo").statusCode());
    // The cases are a missing password, an unknown auth, a non-loopback host and an ftp scheme,
    // each expected to get 400. The state check afterwards shows that none of the attempts left a
    // session.
    for(String bad:new String[]{sap+"jdoe",sap+"jdoe&password=orbit-demo&auth=secOther","url=http://bi.example.com/biprws&user=jdoe&password=x","url=ftp://127.0.0.1/&user=jdoe&password=x"})
      assertEquals(400,post(client,"/api/connect",bad).statusCode(),bad);
    assertEquals("{\"live\":false}",post(client,"/api/state","").body());
  }

  @Test
  void overviewCountsWhatIsSentToTheUser()throws Exception{
    String json=signedIn("/api/overview","");
    // The overview's counts carry no "id", so the 4 rows counted here are the addressed list:
    // three instances and one publication.
    for(String part:new String[]{"\"email\":\"jane.doe@example.com\"","\"instances\":5","\"failed\":1","\"publications\":2"})assertTrue(json.contains(part),json);
    assertEquals(4,rows(json));
  }

  @Test
  void instancesShowRolesAndFilter()throws Exception{
    String week=signedIn("/api/instances","");
    assertEquals(5,rows(week));
    assertTrue(row(week,"Daily sales").contains("\"roles\":[\"To\"],\"complete\":true"));
    assertTrue(row(week,"Weekly finance").contains("\"roles\":[\"Cc\"]"));
    assertTrue(row(week,"Board pack").contains("\"roles\":[\"Bcc\"]"));
    assertTrue(row(week,"Team digest").contains("\"roles\":[],\"complete\":false,\"reason\":\"Contains a placeholder"));
    assertTrue(row(week,"Stock levels").contains("\"emailed\":false"));
    String failed=signedIn("/api/instances","status=failed");
    assertTrue(rows(failed)==1&&row(failed,"Weekly finance").contains("\"status\":\"failed\""));
    // Widening the window to 30 days brings in one older instance.
    assertEquals(6,rows(signedIn("/api/instances","days=30")));
    assertEquals(2,rows(signedIn("/api/instances","days=30&q=SALES")));
    // The bad days or status values reach the Workspace checks, and the response is expected to
    // mention "Invalid request".
    for(String bad:new String[]{"days=abc","days=367","status=bogus"})assertTrue(signedIn("/api/instances",bad).contains("Invalid request"),bad);
  }

  @Test
  void publicationsShowRolesAndInheritedSettings()throws Exception{
    String json=signedIn("/api/publications","");
    assertEquals(2,rows(json));
    assertTrue(row(json,"Regional sales").contains("\"roles\":[\"Cc\"],\"complete\":true"));
    assertTrue(row(json,"Staff bulletin").contains("\"roles\":[],\"complete\":false"));
  }

  @Test
  void servesEachPageFile()throws Exception{
    var client=client();
    // Each ASSETS key is requested as a URL path. The file extension in the value decides whether
    // an image or a text Content-Type is expected.
    for(var asset:Lite.ASSETS.entrySet()){
      var r=client.send(HttpRequest.newBuilder(URI.create(page+asset.getKey())).build(),HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(200,r.statusCode(),asset.getKey());
      assertTrue(r.body().length>0&&r.headers().firstValue("Content-Type").orElseThrow().startsWith(asset.getValue().matches(".*\\.(png|ico|jpg)")?"image/":"text/"));
    }
    assertEquals(404,client.send(HttpRequest.newBuilder(URI.create(page+"/nope.js")).build(),HttpResponse.BodyHandlers.ofString()).statusCode());
  }
}
