/*
 * Tests the business object facade on the Customer and Organization collections. It covers ids and
 * attribute queries, deletion by id and by date, select boxes, custom value lists, stored XML
 * documents, accounts, organization settings, password checks and mail.
 */
package com.garrinex.gae;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class BizproapiTest extends StoreTest {

  static String customer(String name, String email) throws Exception {
    // Each customer's password is pw- plus the name, which the password and mail tests rely on.
    return Bizproapi.createObject("Customer", new String[] {"Name", "Email", "Password"}, new String[] {name, email, "pw-" + name});
  }

  @Test
  void objects() throws Exception {
    String id = customer("Ann", "ann@example.com");
    String id2 = customer("Bob", "bob@example.com");
    assertNotEquals(id, id2);
    // getID reserves a fresh id, so it cannot equal one already handed out.
    assertNotEquals(id2, Bizproapi.getID("Customer"));
    assertArrayEquals(new String[] {id, id2}, Bizproapi.getObjectIDs("Customer"));
    assertArrayEquals(new String[] {"Bob"}, Bizproapi.getAttVals("Customer", "Name", "Email", "bob@example.com"));
    assertEquals(0, Bizproapi.getAttVals("Customer", "Name", "Email", "nobody@example.com").length);
    assertEquals(id2, Bizproapi.updateAttVal("Customer", id2, "City", "Pune"));
    // The first customer has no City and is filtered out; the second matches both conditions.
    assertArrayEquals(new String[] {"Bob::Pune"}, Bizproapi.getSelectAttVals("Customer", new String[] {"Name", "City"}, "City=Pune&Email=bob@example.com"));
    assertEquals(2, Bizproapi.getSelectAttVals("Customer", new String[] {"Name"}, "").length);
    assertEquals("Ann", Bizproapi.getMyNameFromID("Customer", id));
    assertEquals("Bob", Bizproapi.getMyNameFromEmail("Customer", "bob@example.com"));
    assertTrue(Bizproapi.whenCreated("Customer", id).startsWith(LocalDate.now().toString()));
    assertTrue(Bizproapi.updateAttVal("Customer", "999", "City", "Pune").startsWith("ERROR::"));
  }

  @Test
  void delete() throws Exception {
    String id = customer("Ann", "ann@example.com");
    String id2 = customer("Bob", "bob@example.com");
    assertEquals("OK::" + id, Bizproapi.deleteEntity("Customer", id));
    assertTrue(Bizproapi.deleteEntity("Customer", id).startsWith("ERROR::"));
    // Both remaining records were created today, and today's bare date sorts before their
    // timestamps, so the second survives; tomorrow's date removes everyone.
    Bizproapi.deletePastRecords("Customer", LocalDate.now().toString());
    assertArrayEquals(new String[] {id2}, Bizproapi.getObjectIDs("Customer"));
    Bizproapi.deletePastRecords("Customer", LocalDate.now().plusDays(1).toString());
    assertEquals(0, Bizproapi.getObjectIDs("Customer").length);
  }

  @Test
  void selectBoxes() throws Exception {
    String id = customer("Ann", "ann@example.com");
    assertEquals("<select name=\"Customer\"><option value=\"" + id + "\">" + id + "</option></select>", Bizproapi.getSelection("Customer"));
    assertEquals("<select name=\"Customer\"><option value=\"" + id + "\">Ann</option></select>", Bizproapi.getSelection2("Customer", "Name"));
  }

  @Test
  void customAttributesAndRoles() throws Exception {
    String id = customer("Ann", "ann@example.com");
    assertEquals("OK::" + id, Bizproapi.assignCustomAttVals("Customer", id, "Approver", new String[] {"No"}));
    // The expected authorization follows the assigned list: refused with No, granted once the list
    // is Yes, later, and refused again after removal.
    assertFalse(Bizproapi.roleAuthorized("Customer", "ann@example.com", "Approver"));
    Bizproapi.assignCustomAttVals("Customer", id, "Approver", new String[] {"Yes", "later"});
    assertArrayEquals(new String[] {"Yes", "later"}, Bizproapi.getCustomAttVals("Customer", id, "Approver"));
    assertTrue(Bizproapi.roleAuthorized("Customer", "ann@example.com", "Approver"));
    assertEquals("OK::" + id, Bizproapi.deassignCustomAttVals("Customer", id, "Approver"));
    assertEquals(0, Bizproapi.getCustomAttVals("Customer", id, "Approver").length);
    assertFalse(Bizproapi.roleAuthorized("Customer", "ann@example.com", "Approver"));
    assertTrue(Bizproapi.assignCustomAttVals("Customer", "999", "Approver", new String[] {"Yes"}).startsWith("ERROR::"));
  }

  @Test
  void xmlData() throws Exception {
    String id = customer("Ann", "ann@example.com");
    assertNull(Bizproapi.getXMLData("Customer", id, 0));
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    doc.appendChild(doc.createElement("order")).setTextContent("first");
    assertEquals("OK::" + id, Bizproapi.updateXMLData("Customer", id, doc, 0));
    // The stored copy keeps first until updateXMLData runs again; that call replaces index 0 with
    // second, and index 1 gets its own copy.
    doc.getDocumentElement().setTextContent("second");
    Bizproapi.updateXMLData("Customer", id, doc, 0);
    Bizproapi.updateXMLData("Customer", id, doc, 1);
    Document read = Bizproapi.getXMLData("Customer", id, 0);
    assertEquals("order", read.getDocumentElement().getTagName());
    assertEquals("second", read.getDocumentElement().getTextContent());
  }

  @Test
  void accounts() throws Exception {
    String id = customer("Ann", "ann@example.com");
    // Bare balances are expected: crediting 100.5 gives 100.50, then a debit of 120 leaves -19.50.
    assertEquals("100.50", Bizproapi.updateAccount("Customer", id, "credit", "100.5", "deposit"));
    assertEquals("-19.50", Bizproapi.updateAccount("Customer", id, "debit", "120", "invoice 7"));
    assertEquals(-19.5, Bizproapi.retrieveBalance("Customer", id), 1e-9);
    assertEquals("1234.50", Bizproapi.makeMoney(1234.5));
    assertEquals("-3.00", Bizproapi.makeMoney(-3));
  }

  @Test
  void accountErrors() throws Exception {
    String id = customer("Ann", "ann@example.com");
    // Rejected calls are expected to return messages without the ERROR:: prefix and to add no
    // entries, so the balance stays 0.
    assertEquals("unknown account type refund", Bizproapi.updateAccount("Customer", id, "refund", "5", "x"));
    assertEquals("amount is no number: five", Bizproapi.updateAccount("Customer", id, "credit", "five", "x"));
    assertEquals("no Customer 999", Bizproapi.updateAccount("Customer", "999", "credit", "5", "x"));
    assertEquals(0, Bizproapi.retrieveBalance("Customer", id));
  }

  @Test
  void organization() throws Exception {
    // No Organization object exists yet, so the currency is null.
    assertNull(Bizproapi.getCurrency());
    Bizproapi.setCurrency("INR");
    Bizproapi.updateAttVal("Organization", Bizproapi.getObjectIDs("Organization")[0], "Name", "Garrinex");
    // The second setCurrency updates the existing object, keeping the Name set in between and the
    // object count at one.
    Bizproapi.setCurrency("EUR");
    assertEquals(1, Bizproapi.getObjectIDs("Organization").length);
    assertEquals("EUR", Bizproapi.getCurrency());
    assertEquals("Garrinex", Bizproapi.getOrgName());
    assertNull(Bizproapi.getOrgAddress());
  }

  @Test
  void passwords() throws Exception {
    String id = customer("Ann", "ann@example.com");
    customer("Bob", "bob@example.com");
    assertEquals("OK::" + id, Bizproapi.verifyPassword("Customer", "ann@example.com", "pw-Ann"));
    // A correct email with another customer's password fails.
    assertTrue(Bizproapi.verifyPassword("Customer", "ann@example.com", "pw-Bob").startsWith("ERROR::"));
  }

  @Test
  void mail() throws Exception {
    String id = customer("Ann", "ann@example.com");
    String noEmail = Bizproapi.createObject("Customer", new String[] {"Name"}, new String[] {"Cy"});
    assertEquals("OK::ann@example.com", Bizproapi.sendMail("Customer", id, "Hello", "Welcome"));
    // The customer without an Email gets nothing, so three mails are expected: from sendMail,
    // sendAdhocMail and emailPassword.
    assertTrue(Bizproapi.sendMail("Customer", noEmail, "Hello", "Welcome").startsWith("ERROR::"));
    assertEquals("OK::bob@example.com", Bizproapi.sendAdhocMail("bob@example.com", "Note", "Hi Bob"));
    Bizproapi.emailPassword("Customer", id);
    assertEquals(3, mail.getReceivedMessages().length);
    assertEquals("Welcome", received("ann@example.com", "Hello"));
    assertEquals("Hi Bob", received("bob@example.com", "Note"));
    assertTrue(received("ann@example.com", "Your login details").contains("pw-Ann"));
  }

  @Test
  void statementsAndDues() throws Exception {
    Bizproapi.setCurrency("INR");
    String ann = customer("Ann", "ann@example.com");
    String bob = customer("Bob", "bob@example.com");
    Bizproapi.updateAccount("Customer", ann, "debit", "40", "invoice 7");
    Bizproapi.updateAccount("Customer", bob, "credit", "15", "deposit");
    Bizproapi.sendStatement("Customer", LocalDate.now().toString());
    Bizproapi.intimateDues("Customer");
    // Two statements are expected plus one credit notice, since only the first customer's balance
    // is negative.
    assertEquals(3, mail.getReceivedMessages().length);
    String statement = received("ann@example.com", "Statement of account");
    // The first customer's statement lists today's invoice and a balance of -40.00 followed by the
    // currency set above.
    assertTrue(statement.contains("invoice 7") && statement.contains("Balance: -40.00 INR"), statement);
    assertTrue(received("bob@example.com", "Statement of account").contains("Balance: 15.00 INR"));
    assertTrue(received("ann@example.com", "Credit notice").contains("40.00 INR"));
  }
}
