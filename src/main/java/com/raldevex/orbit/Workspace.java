/*
 * Workspace builds the instances, publications and overview views from one Sap session. Each view
 * runs one fixed CMS query capped at 200 objects, turns every entry into a map of top-level attr
 * names to trimmed text, filters those maps in memory, and builds a row with the Recipients result
 * for the signed-in person's email. That email is looked up once per Workspace and cached.
 * overview runs both views unfiltered and counts them.
 */
package com.raldevex.orbit;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.w3c.dom.Element;

/**
 * The overview, instances and publications views. CMS queries take no parameters, so every query
 * is a constant string and the person's filters are applied here.
 */
final class Workspace {
  static final Pattern MAIL=Pattern.compile("[\\w.%+'-]+@[\\w-]+(\\.[\\w-]+)+");
  /**
   * This maps each filter word to an SI_SCHEDULE_STATUS code. It is read in both directions: from
   * a word to its code when filtering, and from a code back to its word for display. The reverse
   * lookup is unambiguous because no two codes repeat.
   */
  static final Map<String,String> STATUS=Map.of("success","1","failed","3","running","0","pending","9","paused","8");
  final Sap sap;
  /**
   * The field stays null until the first email() call. An empty string means no match was found,
   * and it is cached like a real address.
   */
  String email;

  Workspace(Sap sap){this.sap=sap;}

  // an object's own values are its top-level attrs: nested bags carry SI_NAME too
  static Map<String,String> values(Element entry){
    var values=new HashMap<String,String>();
    // When two attrs share a name, the later one overwrites the earlier.
    for(Element e:Recipients.children(entry))values.put(Recipients.name(e),e.getTextContent().trim());
    return values;
  }

  String email(){
    // All users are fetched, and the first whose SI_NAME equals sap.user ignoring case wins. If
    // there is no such user or no address, the result is "".
    if(email==null)email=sap.query("SELECT SI_ID,SI_NAME,SI_EMAIL_ADDRESS FROM CI_SYSTEMOBJECTS WHERE SI_KIND='User'").stream().map(Workspace::values)
        .filter(v->v.getOrDefault("SI_NAME","").equalsIgnoreCase(sap.user)).map(v->v.getOrDefault("SI_EMAIL_ADDRESS","")).findFirst().orElse("");
    return email;
  }

  static boolean named(Map<String,String> values,Map<String,String> input){
    // The check is a case-insensitive substring test. A missing or blank q gives contains(""), so
    // every object passes, and "SALES" matches "Daily sales".
    return values.getOrDefault("SI_NAME","").toLowerCase(Locale.ROOT).contains(input.getOrDefault("q","").trim().toLowerCase(Locale.ROOT));
  }

  static Map<String,Object> row(Map<String,String> v,Recipients r){
    var row=new LinkedHashMap<String,Object>();
    // Attrs that are missing become null values. The LinkedHashMap keeps the keys in this order,
    // and the tests rely on roles, complete and reason appearing next to each other.
    row.put("id",v.get("SI_ID"));row.put("name",v.get("SI_NAME"));row.put("kind",v.get("SI_KIND"));row.put("owner",v.get("SI_OWNER"));row.put("updated",v.get("SI_UPDATE_TS"));
    row.put("roles",r.roles);row.put("complete",r.complete);row.put("reason",r.reason);row.put("emailed",r.hasExplicitField);
    return row;
  }

  List<Map<String,Object>> instances(Map<String,String> input){
    String days=input.getOrDefault("days",""),status=input.getOrDefault("status","");
    // A days value that is not a number makes parseInt throw NumberFormatException, which is
    // itself an IllegalArgumentException, so it fails the same way as the check below.
    int d=days.isEmpty()?7:Integer.parseInt(days);
    if(d<1||d>366||!status.isEmpty()&&!STATUS.containsKey(status))throw new IllegalArgumentException("Unknown filter.");
    Instant since=Instant.now().minus(Duration.ofDays(d));
    var rows=new ArrayList<Map<String,Object>>();
    // Only the 200 most recently updated instances are read, so a 30-day filter cannot reach past
    // them.
    for(Element entry:sap.query("SELECT TOP 200 SI_ID,SI_NAME,SI_KIND,SI_OWNER,SI_SCHEDULE_STATUS,SI_UPDATE_TS,SI_SCHEDULEINFO FROM CI_INFOOBJECTS WHERE SI_INSTANCE=1 ORDER BY SI_UPDATE_TS DESC"))
    {
      var v=values(entry);String code=v.get("SI_SCHEDULE_STATUS");
      // An instance is skipped if it is older than since, has another status code (for example,
      // "failed" wants "3"), or fails the name filter.
      if(Instant.parse(v.get("SI_UPDATE_TS")).isBefore(since)||!status.isEmpty()&&!STATUS.get(status).equals(code)||!named(v,input))continue;
      var row=row(v,Recipients.fromSchedule(entry,email()));
      // An unknown code is shown as it is, so a "5" stays "5".
      row.put("status",STATUS.keySet().stream().filter(k->STATUS.get(k).equals(code)).findFirst().orElse(code));
      rows.add(row);
    }
    return rows;
  }

  List<Map<String,Object>> publications(Map<String,String> input){
    var rows=new ArrayList<Map<String,Object>>();
    // Publications are the non-instance objects sorted by name. Their recipients are read with
    // fromSmtp instead of fromSchedule.
    for(Element entry:sap.query("SELECT TOP 200 SI_ID,SI_NAME,SI_OWNER,SI_UPDATE_TS,SI_SCHEDULEINFO FROM CI_INFOOBJECTS WHERE SI_KIND='Publication' AND SI_INSTANCE=0 ORDER BY SI_NAME"))
    {
      var v=values(entry);
      if(named(v,input))rows.add(row(v,Recipients.fromSmtp(entry,email())));
    }
    return rows;
  }

  Map<String,Object> overview(){
    // Passing empty input uses the defaults: 7 days, any status and no name filter.
    var instances=instances(Map.of());var publications=publications(Map.of());
    // Map.of rejects null values, and email() never returns null. "addressed" keeps only the rows
    // whose roles collection is not empty, and "failed" holds a long.
    return Map.of("email",email(),"instances",instances.size(),"failed",instances.stream().filter(r->"failed".equals(r.get("status"))).count(),"publications",publications.size(),
        "addressed",Stream.concat(instances.stream(),publications.stream()).filter(r->!((Collection<?>)r.get("roles")).isEmpty()).toList());
  }
}
