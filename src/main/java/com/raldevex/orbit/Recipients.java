/*
 * Works out which mail roles (To, Cc, Bcc) a given email address holds in SAP configuration XML,
 * and whether every recipient value could be resolved. fromSmtp reads one configuration with
 * readFields. fromSchedule walks SI_DESTINATIONS, skips destinations of other CrystalEnterprise
 * types, runs readFields on each SMTP destination and merges the roles, the explicit-field flag
 * and the completeness. Placeholders, invalid addresses, default settings or unidentified
 * destinations leave complete false, and reason holds the explanation.
 */
package com.raldevex.orbit;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Recipients {
  /**
   * Insertion-ordered, so a role named by several fields is kept once.
   */
  final Set<String> roles=new LinkedHashSet<>();
  boolean complete=false,hasExplicitField=false;
  String reason="SAP returned no readable recipient fields.";

  /**
   * The ROOT locale keeps the upper-casing independent of the system language when names are
   * compared with the uppercase constants.
   */
  static String name(Element e){return e.getAttribute("name").toUpperCase(Locale.ROOT);}

  static boolean truth(String value){return value.equals("1")||value.equalsIgnoreCase("true");}

  /**
   * Returns only element children, skipping text and comment nodes.
   */
  static List<Element> children(Element parent){
    var out=new ArrayList<Element>();
    for(Node n=parent.getFirstChild();n!=null;n=n.getNextSibling())
    {
      if(n instanceof Element e)out.add(e);
    }
    return out;
  }

  /**
   * For example, "SI_SMTP_CC" loses SI_ and then SMTP_, leaving "CC", which becomes "Cc";
   * "SI_TO_ADDRESSES" becomes "TOADDRESSES" and then "TO"; unrecognised names return "" and are
   * skipped.
   */
  static String role(String fieldName){
    // Needs its own case because the general stripping would reduce it to "".
    if(fieldName.equals("SI_MAIL_ADDRESSES"))return "To";
    String value=fieldName.replaceFirst("^SI_","").replaceFirst("^(SMTP_|MAIL_)","")
        .replace("_","").replaceFirst("(EMAILADDRESSES|EMAILADDRESS|ADDRESSES|ADDRESS|ADDRS|ADDR|LIST)$","");
    return switch(value)
    {
      case "TO" -> "To";
      case "CC" -> "Cc";
      case "BCC" -> "Bcc";
      default -> "";
    };
  }

  void readFields(Element config,String email){
    // These locals shadow the fields: complete means a valid address was seen, and incomplete
    // means some value could not be resolved.
    boolean complete=false,incomplete=false,useDefaults=false;
    for(Element field:Sap.elements(config,"attr"))
    {
      String name=name(field);
      if(Set.of("SI_USE_DEFAULTS","SI_USEDEFAULTS","USEDEFAULTS","USEDEFAULTSETTINGS").contains(name)&&truth(field.getTextContent().trim()))
        useDefaults=true;
      String role=role(name);
      if(role.isEmpty())continue;
      List<Element> nested=Sap.elements(field,"attr");
      // A field with nested attrs contributes only its leaf children, excluding *TOTAL counters;
      // otherwise the field's own text is used.
      List<Element> candidates=nested.isEmpty()?List.of(field):nested.stream()
          .filter(e->Sap.elements(e,"attr").isEmpty()&&!name(e).endsWith("TOTAL")).toList();
      for(Element source:candidates)
      {
        for(String part:source.getTextContent().trim().split("[;,]"))
        {
          String value=part.trim();
          if(value.isEmpty())continue;
          // "Display Name <address>" keeps only the address
          if(value.matches(".*<[^<>]+>$"))value=value.substring(value.lastIndexOf('<')+1,value.length()-1).trim();
          // Values containing %SI_ are placeholders; these and strings that fail the MAIL pattern
          // mark the result incomplete rather than being dropped.
          if(value.toUpperCase(Locale.ROOT).contains("%SI_")||!Workspace.MAIL.matcher(value).matches())
            incomplete=true;
          else
          {
            complete=true;
            if(value.equalsIgnoreCase(email))roles.add(role);
          }
        }
      }
    }
    // A use-defaults flag overrides explicit fields: any roles found are discarded and the result
    // counts as incomplete.
    if(useDefaults){roles.clear();complete=false;incomplete=true;}
    hasExplicitField=complete||incomplete;
    // The result is true only if at least one valid address was seen and nothing was unresolved;
    // with no role fields it stays false and keeps the default reason.
    this.complete=complete&&!incomplete;
    if(incomplete)reason="Contains a placeholder, inherited setting, or unresolved recipient value.";
  }

  static Recipients fromSmtp(Element config,String email){
    var r=new Recipients();r.readFields(config,email);return r;
  }

  static Recipients fromSchedule(Element schedules,String email){
    var result=new Recipients();
    boolean complete=false,unknown=false;
    for(Element field:Sap.elements(schedules,"attr"))
    {
      if(!name(field).equals("SI_DESTINATIONS"))continue;
      List<Element> destinations=children(field);
      // Unwraps a single attrs wrapper element so its children are treated as the destinations.
      if(destinations.size()==1&&destinations.get(0).getLocalName().equals("attrs"))
        destinations=children(destinations.get(0));
      for(Element destination:destinations)
      {
        if(name(destination).endsWith("TOTAL"))continue;
        var values=Sap.elements(destination,"attr").stream()
            .filter(e->Set.of("SI_PROGID","SI_DEST_PROGID","SI_DESTINATION_PROGID","SI_DESTINATION_NAME","SI_DEST_PLUGIN","SI_NAME")
            .contains(name(e))).map(Element::getTextContent).toList();
        // A destination with none of these identifying attrs is unidentified, which makes the
        // result incomplete.
        if(values.isEmpty()){unknown=true;continue;}
        complete=true;
        if(values.stream().noneMatch(v->v.trim().equalsIgnoreCase("CrystalEnterprise.Smtp")))
        {
          // Other CrystalEnterprise destinations are skipped silently; any other identifier makes
          // the result incomplete.
          if(values.stream().noneMatch(v->v.toLowerCase(Locale.ROOT).startsWith("crystalenterprise.")))
            unknown=true;
          continue;
        }
        var part=new Recipients();part.readFields(destination,email);
        result.roles.addAll(part.roles);
        result.hasExplicitField|=part.hasExplicitField;
        if(!part.complete){unknown=true;result.reason=part.reason;}
      }
    }
    // Requires at least one identified destination and no unknowns, so a schedule without
    // destinations is never complete.
    result.complete=complete&&!unknown;
    return result;
  }
}
