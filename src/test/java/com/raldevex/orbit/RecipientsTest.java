/*
 * These tests build attrs documents directly, parsed namespace-aware as Sap.query does, and pass
 * them to Recipients. They cover cases the SapStandIn data never produces: SI_TOTAL is not read as
 * an address, and a schedule whose destinations include anything other than SMTP mail is
 * incomplete while its mail roles still count.
 */
package com.raldevex.orbit;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/** Rules of Recipients that the stand-in's data does not reach. */
class RecipientsTest {
  static Element xml(String attrs)throws Exception{
    var factory=DocumentBuilderFactory.newInstance();factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(("<attrs xmlns=\"http://www.sap.com/rws/bip\">"+attrs+"</attrs>").getBytes(StandardCharsets.UTF_8))).getDocumentElement();
  }

  @Test
  void readsLeafSubfieldsButNotTheirTotal()throws Exception{
    var r=Recipients.fromSmtp(xml("<attr name=\"SI_SMTP_TO\"><attr name=\"1\">x@example.com</attr><attr name=\"2\">JANE@example.com</attr><attr name=\"SI_TOTAL\">2</attr></attr>"),"jane@example.com");
    assertEquals(List.of("To"),List.copyOf(r.roles));
    assertTrue(r.complete);
  }

  @Test
  void unknownDestinationsLeaveTheScheduleIncomplete()throws Exception{
    String mail="<attr name=\"1\"><attr name=\"SI_PROGID\">CrystalEnterprise.Smtp</attr><attr name=\"SI_MAIL_CC\">jane@example.com</attr></attr>";
    assertTrue(Recipients.fromSchedule(xml("<attr name=\"SI_DESTINATIONS\">"+mail+"</attr>"),"jane@example.com").complete);
    // Two kinds of other destination are tried: one with a different SI_PROGID, and one with no
    // SI_PROGID at all. Either keeps the Cc role but marks the schedule incomplete.
    for(String other:new String[]{"<attr name=\"SI_PROGID\">Other.Ftp</attr>","<attr name=\"SI_PATH\">/x</attr>"}){
      var r=Recipients.fromSchedule(xml("<attr name=\"SI_DESTINATIONS\">"+mail+"<attr name=\"2\">"+other+"</attr></attr>"),"jane@example.com");
      assertEquals(List.of("Cc"),List.copyOf(r.roles));
      assertFalse(r.complete);
    }
  }
}
