/*
 * A plain stand-in for the BI platform's RESTful web services, where no BI platform can be had: it
 * answers logon/long, v1/cmsquery and logoff from stubs/infostore.xml, on loopback only.
 * From the project's root: java stubs/SapStandIn.java [port]
 */
package com.raldevex.orbit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class SapStandIn {
  static final Set<String> tokens=ConcurrentHashMap.newKeySet();
  static final String ATOM="http://www.w3.org/2005/Atom";

  static List<Element> children(Node parent){
    var out=new ArrayList<Element>();
    for(Node n=parent.getFirstChild();n!=null;n=n.getNextSibling())if(n instanceof Element)out.add((Element)n);
    return out;
  }

  static String value(Element object,String name){
    for(Element attr:children(object))if(attr.getAttribute("name").equalsIgnoreCase(name))return attr.getTextContent().trim();
    return null;
  }

  /** Evaluates the WHERE part: NAME=n or NAME='text' joined by AND. */
  static boolean matches(Element object,String query){
    Matcher where=Pattern.compile("(?is)\\bWHERE\\b(.*?)(\\bORDER\\s+BY\\b.*)?$").matcher(query);
    if(!where.find())return true;
    // Only conditions of the form NAME=value are understood. LIKE, IN or OR fails to match and
    // gets a 400 here, although the BI platform's CMS query language accepts them.
    for(String condition:where.group(1).trim().split("(?i)\\s+AND\\s+")){
      Matcher m=Pattern.compile("(\\w+)\\s*=\\s*(?:'([^']*)'|(\\S+))").matcher(condition);
      if(!m.matches())throw new IllegalArgumentException(condition);
      if(!(m.group(2)!=null?m.group(2):m.group(3)).equals(value(object,m.group(1))))return false;
    }
    return true;
  }

  static void reply(HttpExchange x,int code,String xml)throws IOException{
    byte[] body=xml.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type","application/xml");
    x.sendResponseHeaders(code,body.length==0?-1:body.length);x.getResponseBody().write(body);
  }

  static HttpServer start(int port)throws Exception{
    var factory=DocumentBuilderFactory.newInstance();factory.setNamespaceAware(true);
    List<Element> objects=children(factory.newDocumentBuilder().parse(new File("stubs/infostore.xml")).getDocumentElement());
    var server=HttpServer.create(new InetSocketAddress("127.0.0.1",port),0);
    server.createContext("/biprws/",x->{
      try{
        var in=new HashMap<String,String>();
        byte[] body=x.getRequestBody().readAllBytes();
        if(body.length>0)for(Element attr:children(factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement()))in.put(attr.getAttribute("name"),attr.getTextContent());
        String path=x.getRequestURI().getPath().substring(8),token=x.getRequestHeaders().getFirst("X-SAP-LogonToken");
        if(path.equals("logon/long")){
          for(Element o:objects)
          {
            if("User".equals(value(o,"SI_KIND"))&&o.getAttribute("password").equals(in.get("password"))&&value(o,"SI_NAME").equalsIgnoreCase(in.get("userName"))){
              token=UUID.randomUUID().toString();tokens.add(token);
              x.getResponseHeaders().set("X-SAP-LogonToken",token);reply(x,200,"");return;
            }
          }
          reply(x,401,"<error><message>Wrong user or password.</message></error>");
        }else if(path.equals("logoff")){tokens.remove(token);reply(x,200,"");}
        else if(!path.equals("v1/cmsquery"))reply(x,404,"");
        else if(token==null||!tokens.contains(token))reply(x,401,"<error><message>Not logged on.</message></error>");
        else{
          Document feed=factory.newDocumentBuilder().newDocument();
          Node root=feed.appendChild(feed.createElementNS(ATOM,"feed"));
          for(Element o:objects)
          {
            // Every object passing the WHERE test is returned whole and in file order, so the
            // SELECT list, TOP and ORDER BY have no effect. The BI platform's CMS query applies
            // all three.
            if(!matches(o,in.getOrDefault("query","")))continue;
            var copy=(Element)feed.importNode(o,true);copy.removeAttribute("password");
            for(Element attr:children(copy))if(attr.getAttribute("name").equals("SI_UPDATE_TS"))attr.setTextContent(Instant.now().minus(Duration.parse(attr.getTextContent())).toString());
            root.appendChild(feed.createElementNS(ATOM,"entry")).appendChild(feed.createElementNS(ATOM,"content")).appendChild(copy);
          }
          var out=new StringWriter();
          TransformerFactory.newInstance().newTransformer().transform(new DOMSource(feed),new StreamResult(out));
          reply(x,200,out.toString());
        }
      }catch(Exception e){
        try{reply(x,400,"<error><message>Request not understood.</message></error>");}catch(IOException ignored){}
      }finally{x.close();}
    });
    server.start();
    return server;
  }

  public static void main(String[] args)throws Exception{
    var server=start(args.length>0?Integer.parseInt(args[0]):6405);
    System.out.println("BI platform stand-in | http://127.0.0.1:"+server.getAddress().getPort()+"/biprws");
  }
}
