package com.raldevex.orbit;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Lite {
  /**
   * Maps request paths to resource names under /web/, so "/" and "/index.html" both serve
   * index.html and any other path gets 404.
   */
  static final Map<String,String> ASSETS=Map.of("/","index.html","/index.html","index.html","/app.js","app.js","/theme.css","theme.css","/demo.js","demo.js","/favicon.ico","favicon.ico","/icon-180.png","icon-180.png","/egopi-logo.jpg","egopi-logo.jpg");

  static final class Session {
    /**
     * last is volatile because request threads write it while the cleanup thread reads it.
     */
    final Sap sap; final String user; volatile Instant last=Instant.now();
    Session(Sap sap,String user){this.sap=sap;this.user=user;}
  }

  /**
   * Keyed by the random UUID sent in the cookie; request threads and the cleanup task use it
   * concurrently.
   */
  static final Map<String,Session> sessions=new ConcurrentHashMap<>();

  /**
   * Removing before closing means that when two callers race, only the one that gets the entry
   * back closes the Sap.
   */
  static void close(String id){Session old=sessions.remove(id);if(old!=null)old.sap.close();}

  static String json(Object value){
    if(value==null)return "null";
    if(value instanceof Map<?,?> m){
      var json=new StringJoiner(",","{","}");
      m.forEach((k,v)->json.add(json(k.toString())+":"+json(v)));
      return json.toString();
    }
    if(value instanceof Collection<?> c){
      var json=new StringJoiner(",","[","]");
      c.forEach(v->json.add(json(v)));
      return json.toString();
    }
    if(value instanceof Number||value instanceof Boolean)return value.toString();
    var text=new StringBuilder("\"");
    for(char ch:value.toString().toCharArray()){
      if(ch=='"'||ch=='\\')text.append('\\');
      if(ch<0x20)text.append(String.format("\\u%04x",(int)ch));else text.append(ch);
    }
    text.append('"');
    return text.toString();
  }

  static void send(HttpExchange x,int code,String type,byte[] body)throws IOException{
    x.getResponseHeaders().set("Content-Type",type);
    // The length is declared up front, so the body must be written in full; the exchange is closed
    // by handle's finally block.
    x.sendResponseHeaders(code,body.length);
    x.getResponseBody().write(body);
  }

  static String cookie(HttpExchange x){
    for(String header:x.getRequestHeaders().getOrDefault("Cookie",List.of()))
    {
      for(String part:header.split(";")) {
        String trimmed=part.trim();
        if(trimmed.startsWith("orbit_lite="))
          return trimmed.substring("orbit_lite=".length());
      }
    }
    // An empty id never matches a key in sessions, so it reads as "no session".
    return "";
  }

  /**
   * Pairs without "=" are dropped, and a repeated key keeps its last value.
   */
  static Map<String,String> form(HttpExchange x)throws IOException{
    // one byte past the limit reveals an oversized body
    byte[] body=x.getRequestBody().readNBytes(16385);
    if(body.length>16384)throw new Problem(413,"Request too large.");
    var values=new HashMap<String,String>();
    for(String pair:new String(body,StandardCharsets.UTF_8).split("&")){
      String[] parts=pair.split("=",2);if(parts.length==2)values.put(URLDecoder.decode(parts[0],StandardCharsets.UTF_8),URLDecoder.decode(parts[1],StandardCharsets.UTF_8));
    }
    return values;
  }

  static Object api(HttpExchange x,String path)throws IOException{
    var input=form(x);
    String id=cookie(x);
    Session s=sessions.get(id);
    // Expiry is checked here as well, so a session idle for more than 1800 seconds is closed even
    // if the cleanup task has not run yet.
    if(s!=null&&s.last.isBefore(Instant.now().minusSeconds(1800))){close(id);s=null;}

    if(path.equals("/api/state"))return s==null?Map.of("live",false):Map.of("live",true,"user",s.user,"host",s.sap.base.getHost());
    if(path.equals("/api/connect")){
      String auth=input.getOrDefault("auth","secEnterprise");
      if(!Set.of("secEnterprise","secWinAD","secLDAP","secSAPR3").contains(auth))throw new Problem(400,"Choose a supported authentication method.");
      String url=input.getOrDefault("url","").trim(),user=input.getOrDefault("user","").trim(),password=input.getOrDefault("password","");
      if(user.isEmpty()||password.isEmpty())throw new Problem(400,"Enter your SAP credentials.");
      var sap=new Sap(url);
      if(!sap.base.getScheme().equals("https")&&!Set.of("127.0.0.1","localhost","[::1]").contains(sap.base.getHost())&&!"yes".equals(input.get("allowHttp")))
      {
        throw new Problem(400,"Confirm HTTP for this internal endpoint or use HTTPS.");
      }
      // A failed login closes the new connection before rethrowing, so handle reports the error
      // and nothing is left open.
      try{sap.login(user,password,auth);}catch(RuntimeException e){sap.close();throw e;}
      // The old session is closed only after the new login succeeds, so a failed reconnect leaves
      // it live.
      close(id);
      String session=UUID.randomUUID().toString();sessions.put(session,new Session(sap,user));
      x.getResponseHeaders().add("Set-Cookie","orbit_lite="+session+"; HttpOnly; SameSite=Strict; Path=/");
      return Map.of("live",true,"user",user,"host",sap.base.getHost());
    }
    if(path.equals("/api/disconnect")){close(id);x.getResponseHeaders().add("Set-Cookie","orbit_lite=; Max-Age=0; HttpOnly; SameSite=Strict; Path=/");return Map.of("live",false);}
    // /api/state returns above without touching last, so polling the state does not keep an idle
    // session alive.
    if(s==null)throw new Problem(401,"The SAP session has ended. Connect again.");
    s.last=Instant.now();
    var work=new Workspace(s.sap);
    return switch(path)
    {
      case "/api/overview" -> work.overview();
      case "/api/instances" -> work.instances(input);
      case "/api/publications" -> work.publications(input);
      default -> throw new Problem(404,"Unknown feature.");
    };
  }

  static void handle(HttpExchange x,String origin){
    try{
      Headers h=x.getResponseHeaders();
      // Headers are set before any check, so error responses carry them too.
      h.set("Cache-Control","no-store");h.set("X-Content-Type-Options","nosniff");h.set("Referrer-Policy","no-referrer");
      h.set("Content-Security-Policy","default-src 'self'; script-src 'self'; style-src 'self'; connect-src 'self'; img-src 'self'; frame-ancestors 'none'; object-src 'none'; base-uri 'none'; form-action 'none'");
      // Rejects requests whose Host header is anything other than the bound loopback address,
      // including other names that resolve to it.
      if(!origin.equals("http://"+x.getRequestHeaders().getFirst("Host")))throw new Problem(403,"Local access only.");
      String path=x.getRequestURI().getPath();
      if(path.startsWith("/api/")){
        // Calls from other sites carry a different Origin, or none, and are refused.
        if(!x.getRequestMethod().equals("POST")||!origin.equals(x.getRequestHeaders().getFirst("Origin")))throw new Problem(403,"Open Orbit Lite in its local browser window.");
        send(x,200,"application/json",json(api(x,path)).getBytes(StandardCharsets.UTF_8));
      }else{
        String file=ASSETS.get(path);
        if(file==null||!x.getRequestMethod().equals("GET"))throw new Problem(404,"Page unavailable.");
        // Picks the content type from the file extension; every name in ASSETS has a matching
        // entry.
        String type=Map.of("js","text/javascript","html","text/html","css","text/css","png","image/png","ico","image/x-icon","jpg","image/jpeg").get(file.substring(file.lastIndexOf('.')+1));
        try(InputStream in=Lite.class.getResourceAsStream("/web/"+file)){send(x,200,type,in.readAllBytes());}
      }
    }catch(Exception e){
      // IllegalArgumentException, for example from URLDecoder on a malformed % escape, becomes
      // 400; Problem keeps its own code; anything else becomes 500.
      int code=e instanceof Problem p?p.code:e instanceof IllegalArgumentException?400:500;
      // Only Problem messages reach the browser; other exceptions get generic text.
      String message=e instanceof Problem?e.getMessage():(code==400?"Invalid request. Check the address and filters.":"The request could not be completed.");
      // This send fails if headers were already sent, so its failure is ignored and the finally
      // block still closes the exchange.
      try{send(x,code,"application/json",json(Map.of("error",message)).getBytes(StandardCharsets.UTF_8));}catch(IOException ignored){}
    }finally{x.close();}
  }

  public static void main(String[] args)throws Exception{
    // With --check, main returns before binding any port.
    if(List.of(args).contains("--check"))return;
    var server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
    String origin="http://127.0.0.1:"+server.getAddress().getPort();
    server.createContext("/",x->handle(x,origin));
    server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());server.start();
    ScheduledExecutorService janitor=Executors.newSingleThreadScheduledExecutor();
    // Runs every minute after a one-minute delay; the concurrent map allows close to remove
    // entries during this forEach.
    janitor.scheduleWithFixedDelay(()->sessions.forEach((id,s)->{if(s.last.isBefore(Instant.now().minusSeconds(1800)))close(id);}),1,1,TimeUnit.MINUTES);
    // On shutdown, stops serving and the cleanup task, then closes every remaining SAP connection.
    Runtime.getRuntime().addShutdownHook(new Thread(()->{server.stop(0);janitor.shutdownNow();sessions.keySet().forEach(Lite::close);}));
    System.out.println("Meridian Orbit Lite | "+origin+"/");
    System.out.println("Keep this window open. Press Ctrl+C to stop.");
    // With --no-browser, nothing is opened; if the desktop browser cannot be launched, the address
    // is printed instead.
    if(!List.of(args).contains("--no-browser")){try{Desktop.getDesktop().browse(URI.create(origin+"/"));}catch(Exception e){System.out.println("Open the address above in your browser.");}}
  }
}
