/*
 * Sap holds one logon to the BI platform's RESTful web services and sends every request through
 * post. login posts the credentials to logon/long and keeps the X-SAP-LogonToken header it gets
 * back, and post then adds that token to each later call. query posts a CMS query and returns the
 * attrs element of each Atom entry in the reply, and close logs off and drops the token. Every
 * failure becomes a Problem: a 401 carries the caller's own message, and anything else carries a
 * 502 with UNREACHABLE.
 */
package com.raldevex.orbit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client for the BI platform's RESTful web services: one logon, its CMS queries and its logoff.
 */
final class Sap {
  /**
   * One client is shared by all instances. It only bounds the connection setup, and post sets its
   * own 60-second limit on each whole request.
   */
  static final HttpClient http=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
  static final String UNREACHABLE="SAP did not answer at this address.";
  final URI base;
  /**
   * Both are volatile so that a token written by login or cleared by close is seen by other
   * threads calling post. A null token means there is no logon, and post then sends no token
   * header.
   */
  volatile String user,token;

  Sap(String url){
    base=URI.create(url.endsWith("/")?url:url+"/");
    if(!String.valueOf(base.getScheme()).matches("https?")||base.getHost()==null)throw new IllegalArgumentException("Not an HTTP address: "+url);
  }

  static String attr(String name,String value){
    // The "&" is replaced first so that the entities added for "<" and ">" are not escaped a
    // second time. For example, "a<b&c" becomes "a&lt;b&amp;c". The name is inserted as given.
    return "<attr name=\""+name+"\" type=\"string\">"+value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")+"</attr>";
  }

  /**
   * The body is the attrs strings wrapped in one bip-namespaced root. refused is used only when
   * the server answers 401.
   */
  HttpResponse<byte[]> post(String path,String attrs,String refused){
    var request=HttpRequest.newBuilder(base.resolve(path)).timeout(Duration.ofSeconds(60)).header("Content-Type","application/xml").header("Accept","application/xml");
    if(token!=null)request.header("X-SAP-LogonToken",token);
    HttpResponse<byte[]> r;
    try{r=http.send(request.POST(HttpRequest.BodyPublishers.ofString("<attrs xmlns=\"http://www.sap.com/rws/bip\">"+attrs+"</attrs>")).build(),HttpResponse.BodyHandlers.ofByteArray());}
    catch(IOException|InterruptedException e){throw new Problem(502,UNREACHABLE);}
    // Any status other than 200 and 401 counts as unreachable, including redirects, which this
    // client does not follow by default.
    if(r.statusCode()==401)throw new Problem(401,refused);
    if(r.statusCode()!=200)throw new Problem(502,UNREACHABLE);
    return r;
  }

  void login(String user,String password,String auth){
    var r=post("logon/long",attr("userName",user)+attr("password",password)+attr("auth",auth),"SAP refused these credentials.");
    // A 200 reply without a token header is treated like no answer at all. user is set only after
    // the token, so a failed logon leaves the earlier user in place.
    token=r.headers().firstValue("X-SAP-LogonToken").orElseThrow(()->new Problem(502,UNREACHABLE));
    this.user=user;
  }

  List<Element> query(String cmsQuery){
    // In a query, a 401 means the token is no longer accepted, so the message asks the person to
    // connect again.
    var r=post("v1/cmsquery",attr("query",cmsQuery),"The SAP session has ended. Connect again.");
    try{
      // Namespace awareness is required because elements matches local names with
      // getElementsByTagNameNS, and a non-aware parse leaves local names null.
      var factory=DocumentBuilderFactory.newInstance();factory.setNamespaceAware(true);
      var feed=factory.newDocumentBuilder().parse(new ByteArrayInputStream(r.body())).getDocumentElement();
      // Each entry gives its first attrs descendant in document order. An entry without one makes
      // get(0) throw, which the catch below turns into a 502. The returned list cannot be
      // modified.
      return elements(feed,"entry").stream().map(e->elements(e,"attrs").get(0)).toList();
    }catch(Exception e){throw new Problem(502,UNREACHABLE);}
  }

  void close(){
    if(token==null)return;
    // A failed logoff is swallowed so that the token is always cleared afterwards, and a second
    // close then does nothing.
    try{post("logoff","",UNREACHABLE);}catch(RuntimeException ignored){}
    token=null;
  }

  static List<Element> elements(Element parent,String localName){
    // The "*" matches any namespace. The search covers all descendants in document order, not only
    // direct children.
    NodeList list=parent.getElementsByTagNameNS("*",localName);
    var out=new ArrayList<Element>();
    for(int i=0;i<list.getLength();i++)out.add((Element)list.item(i));
    return out;
  }
}
