/*
 * Stores business objects as XML, one file per entity type. Each file has a collection root whose
 * object elements carry named att children, plus optional custom value lists, embedded xml
 * documents and account entry elements. Every public operation loads the file, works on the DOM
 * through the find, att and setAtt helpers, and saves the whole document back after a change, so
 * the files are the only state between calls. The root's next attribute is the counter from which
 * EntityIDs are issued. Balances are computed on demand from entries, and mail goes through
 * Jakarta Mail with the system properties as session settings.
 */
package com.garrinex.gae;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

/**
 * This class holds the CommonAPI+ business object store: one XML file per entity type in the
 * folder named by the system property bizpro.data.
 */
class Bizprod {

  /**
   * The fixed-width pattern puts the largest unit first, so string order equals time order.
   * deletePastRecords and sendStatement rely on this when they compare with compareTo.
   */
  static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  static Document load(String entityType) throws IOException {
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      File file = file(entityType);
      // A missing file yields a fresh empty collection with next=1, which is not written until a
      // later save.
      if (file.exists()) {
        return builder.parse(file);
      }
      Document doc = builder.newDocument();
      Element root = doc.createElement("collection");
      root.setAttribute("next", "1");
      doc.appendChild(root);
      return doc;
    } catch (ParserConfigurationException | SAXException e) {
      // Parser setup and parse failures are rethrown as IOException, so callers deal with one
      // exception type.
      throw new IOException(e);
    }
  }

  static void save(String entityType, Document doc) throws IOException {
    File file = file(entityType);
    // Creates the data folder on first save; the transformer then overwrites the file with the
    // complete document.
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    } catch (TransformerException e) {
      throw new IOException(e);
    }
  }

  private static File file(String entityType) {
    // The folder comes from the bizpro.data system property and defaults to data, relative to the
    // working directory. The entity type becomes the file name, so Customer maps to
    // data/Customer.xml.
    return new File(System.getProperty("bizpro.data", "data"), entityType + ".xml");
  }

  static List<Element> children(Element parent, String tag) {
    List<Element> list = new ArrayList<>();
    // Walks direct children only, in document order, and skips text nodes such as whitespace
    // between elements.
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
        list.add((Element) n);
      }
    }
    return list;
  }

  static List<Element> objects(Document doc) {
    return children(doc.getDocumentElement(), "object");
  }

  static Element find(Document doc, String entityID) {
    // Linear scan that returns the first object whose EntityID att equals entityID, or null.
    for (Element obj : objects(doc)) {
      if (entityID.equals(att(obj, "EntityID"))) {
        return obj;
      }
    }
    return null;
  }

  /** The child element of tag whose attribute key is value, or null. */
  private static Element child(Element parent, String tag, String key, String value) {
    for (Element e : children(parent, tag)) {
      if (e.getAttribute(key).equals(value)) {
        return e;
      }
    }
    return null;
  }

  static String att(Element obj, String attName) {
    // A missing att gives null, which callers can tell apart from an empty value.
    Element a = child(obj, "att", "name", attName);
    return a == null ? null : a.getTextContent();
  }

  private static void setAtt(Element obj, String attName, String attVal) {
    // Updates an existing att in place or appends a new one, so writing through setAtt never
    // duplicates a name within an object.
    Element a = child(obj, "att", "name", attName);
    if (a == null) {
      a = obj.getOwnerDocument().createElement("att");
      a.setAttribute("name", attName);
      obj.appendChild(a);
    }
    a.setTextContent(attVal);
  }

  static String first(String[] values) {
    // getAttVals results feed in here, so a lookup that matched nothing gives null.
    return values.length == 0 ? null : values[0];
  }

  private static String nextID(Document doc) {
    Element root = doc.getDocumentElement();
    // Returns the current counter and stores it plus one: next=1 yields 1 and leaves next=2. The
    // new value reaches disk only when the caller saves the document.
    String id = root.getAttribute("next");
    root.setAttribute("next", String.valueOf(Long.parseLong(id) + 1));
    return id;
  }

  public static String getID(String entityType) throws IOException {
    Document doc = load(entityType);
    String id = nextID(doc);
    // Saving at once reserves the id, so the next createObject gets a later one even though no
    // object was made.
    save(entityType, doc);
    return id;
  }

  public static String createObject(String entityType, String[] atts, String[] attVals) throws IOException {
    Document doc = load(entityType);
    String id = nextID(doc);
    Element obj = doc.createElement("object");
    // EntityID and Created are set before the caller's attributes, and setAtt overwrites, so the
    // same names in atts would replace them. attVals needs at least as many entries as atts.
    doc.getDocumentElement().appendChild(obj);
    setAtt(obj, "EntityID", id);
    setAtt(obj, "Created", LocalDateTime.now().format(TIME));
    for (int i = 0; i < atts.length; i++) {
      setAtt(obj, atts[i], attVals[i]);
    }
    save(entityType, doc);
    return id;
  }

  public static String[] getAttVals(String entityType, String attrName2, String attrName1, String attrVal1) throws IOException {
    List<String> values = new ArrayList<>();
    for (Element obj : objects(load(entityType))) {
      // Returns attrName2 of every object whose attrName1 equals attrVal1, in file order. An entry
      // is null where the matching object lacks attrName2.
      if (attrVal1.equals(att(obj, attrName1))) {
        values.add(att(obj, attrName2));
      }
    }
    return values.toArray(new String[0]);
  }

  public static String[] getSelectAttVals(String entityType, String[] atts, String conditions) throws IOException {
    List<String> rows = new ArrayList<>();
    objects:
    for (Element obj : objects(load(entityType))) {
      // Null or empty conditions select every object. Otherwise conditions are name=value pairs
      // joined by &, and an object is kept only if every pair matches.
      if (conditions != null && !conditions.isEmpty()) {
        for (String condition : conditions.split("&")) {
          // Limit 2 keeps any further = inside the value, and each condition needs an = because
          // pair[1] is read. With City=Pune&Email=..., an object lacking City gets null from att
          // and is skipped, while one matching both gives its row.
          String[] pair = condition.split("=", 2);
          if (!pair[1].equals(att(obj, pair[0]))) {
            continue objects;
          }
        }
      }
      List<String> values = new ArrayList<>();
      for (String a : atts) {
        values.add(att(obj, a));
      }
      // Selected values are joined by :: in the order of atts; for example Name and City give
      // Bob::Pune.
      rows.add(String.join("::", values));
    }
    return rows.toArray(new String[0]);
  }

  public static String updateAttVal(String entityType, String entityID, String attName, String attVal) throws IOException {
    Document doc = load(entityType);
    Element obj = find(doc, entityID);
    if (obj == null) {
      return "ERROR::no " + entityType + " " + entityID;
    }
    // A missing attribute is added rather than rejected. On success the bare EntityID is returned,
    // without an OK:: prefix.
    setAtt(obj, attName, attVal);
    save(entityType, doc);
    return entityID;
  }

  public static String[] getObjectIDs(String entityType) throws IOException {
    // With null conditions and one selected attribute, each row is just an EntityID, in file
    // order.
    return getSelectAttVals(entityType, new String[] {"EntityID"}, null);
  }

  public static String whenCreated(String entityType, String entityID) throws IOException {
    return first(getAttVals(entityType, "Created", "EntityID", entityID));
  }

  public static String getMyNameFromID(String entityType, String entityID) throws IOException {
    return first(getAttVals(entityType, "Name", "EntityID", entityID));
  }

  public static String getMyNameFromEmail(String entityType, String email) throws IOException {
    // Matches on Email, so when several objects share an address, the first in the file wins.
    return first(getAttVals(entityType, "Name", "Email", email));
  }

  public static String deleteEntity(String entityType, String entityID) throws IOException {
    Document doc = load(entityType);
    Element obj = find(doc, entityID);
    if (obj == null) {
      return "ERROR::no " + entityType + " " + entityID;
    }
    obj.getParentNode().removeChild(obj);
    save(entityType, doc);
    return "OK::" + entityID;
  }

  public static void deletePastRecords(String entityType, String cutoffDate) throws IOException {
    Document doc = load(entityType);
    // objects builds a separate list, so removing elements inside this loop does not disturb the
    // iteration.
    for (Element obj : objects(doc)) {
      // Created is compared with the cutoff as text. A cutoff of today's bare date sorts before
      // today's yyyy-MM-dd HH:mm:ss values, which start with it, so today's records stay.
      // Tomorrow's date sorts after them and removes them.
      if (att(obj, "Created").compareTo(cutoffDate) < 0) {
        doc.getDocumentElement().removeChild(obj);
      }
    }
    save(entityType, doc);
  }

  public static String getSelection(String entityType) throws IOException {
    // The EntityID serves as both option value and visible label.
    return getSelection2(entityType, "EntityID");
  }

  public static String getSelection2(String entityType, String attrName) throws IOException {
    // Builds an HTML select named after the entity type, with one option per object in file order:
    // EntityID as value and attrName as label.
    StringBuilder html = new StringBuilder("<select name=\"" + entityType + "\">");
    for (Element obj : objects(load(entityType))) {
      html.append("<option value=\"").append(att(obj, "EntityID")).append("\">").append(att(obj, attrName)).append("</option>");
    }
    return html.append("</select>").toString();
  }

  public static String[] getCustomAttVals(String entityType, String entityID, String customAttName) throws IOException {
    Element obj = find(load(entityType), entityID);
    // An unknown object or an unknown custom name both give an empty array.
    Element custom = obj == null ? null : child(obj, "custom", "name", customAttName);
    List<String> values = new ArrayList<>();
    if (custom != null) {
      for (Element v : children(custom, "val")) {
        values.add(v.getTextContent());
      }
    }
    return values.toArray(new String[0]);
  }

  public static String assignCustomAttVals(String entityType, String entityID, String customAttName, String[] vals) throws IOException {
    return setCustomAttVals(entityType, entityID, customAttName, vals);
  }

  public static String deassignCustomAttVals(String entityType, String entityID, String customAttName) throws IOException {
    return setCustomAttVals(entityType, entityID, customAttName, null);
  }

  /** Replaces the custom attribute's values with vals, or removes it when vals is null. */
  private static String setCustomAttVals(String entityType, String entityID, String customAttName, String[] vals) throws IOException {
    Document doc = load(entityType);
    Element obj = find(doc, entityID);
    if (obj == null) {
      return "ERROR::no " + entityType + " " + entityID;
    }
    Element custom = child(obj, "custom", "name", customAttName);
    if (custom != null) {
      obj.removeChild(custom);
    }
    if (vals != null) {
      // The old list is removed before a fresh one is appended, so assigning replaces rather than
      // merges: No followed by Yes, later leaves just Yes, later.
      custom = doc.createElement("custom");
      custom.setAttribute("name", customAttName);
      for (String val : vals) {
        custom.appendChild(doc.createElement("val")).setTextContent(val);
      }
      obj.appendChild(custom);
    }
    save(entityType, doc);
    return "OK::" + entityID;
  }

  public static String updateXMLData(String entityType, String entityID, Document doc, int index) throws IOException {
    Document store = load(entityType);
    Element obj = find(store, entityID);
    if (obj == null) {
      return "ERROR::no " + entityType + " " + entityID;
    }
    // Each index holds at most one stored document; one already at the same index is replaced, and
    // other indexes are left alone.
    Element xml = child(obj, "xml", "index", String.valueOf(index));
    if (xml != null) {
      obj.removeChild(xml);
    }
    xml = store.createElement("xml");
    xml.setAttribute("index", String.valueOf(index));
    // importNode deep-copies the caller's root into the store, so later edits to doc do not change
    // what was saved.
    xml.appendChild(store.importNode(doc.getDocumentElement(), true));
    obj.appendChild(xml);
    save(entityType, store);
    return "OK::" + entityID;
  }

  public static Document getXMLData(String entityType, String entityID, int index) throws IOException, ParserConfigurationException {
    Element obj = find(load(entityType), entityID);
    Element xml = obj == null ? null : child(obj, "xml", "index", String.valueOf(index));
    if (xml == null) {
      return null;
    }
    Document copy = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    // The xml wrapper holds only the imported root, so its first child is that root. It is copied
    // into a new document so the caller gets a standalone Document.
    copy.appendChild(copy.importNode(xml.getFirstChild(), true));
    return copy;
  }

  private static double balance(Element obj) {
    double balance = 0;
    for (Element entry : children(obj, "entry")) {
      double amount = Double.parseDouble(entry.getAttribute("amount"));
      // Credits add and every other type subtracts, so a credit of 100.5 then a debit of 120 gives
      // -19.5.
      balance += entry.getAttribute("type").equals("credit") ? amount : -amount;
    }
    return balance;
  }

  public static double retrieveBalance(String entityType, String entityID) throws IOException {
    Element obj = find(load(entityType), entityID);
    // An unknown object reports 0, the same as an object with no entries.
    return obj == null ? 0 : balance(obj);
  }

  public static String updateAccount(String entityType, String entityID, String type, String amount, String particulars) throws IOException {
    // Type and amount are checked before the file is loaded, so every stored entry is credit or
    // debit with a parseable amount, which balance and sendStatement depend on.
    if (!type.equals("credit") && !type.equals("debit")) {
      return "ERROR::unknown account type " + type;
    }
    try {
      Double.parseDouble(amount);
    } catch (NumberFormatException e) {
      return "ERROR::amount is no number: " + amount;
    }
    Document doc = load(entityType);
    Element obj = find(doc, entityID);
    if (obj == null) {
      return "ERROR::no " + entityType + " " + entityID;
    }
    Element entry = doc.createElement("entry");
    entry.setAttribute("time", LocalDateTime.now().format(TIME));
    entry.setAttribute("type", type);
    // The amount keeps the caller's text, such as 100.5; two-place formatting happens only on
    // output.
    entry.setAttribute("amount", amount);
    entry.setAttribute("particulars", particulars);
    obj.appendChild(entry);
    save(entityType, doc);
    // Returns the new total balance over all entries, not the amount of this entry.
    return "OK::" + makeMoney(balance(obj));
  }

  public static String makeMoney(double anAmount) {
    // Locale.ROOT fixes the decimal separator as a point whatever the default locale; values are
    // rounded to two places, so -3 gives -3.00.
    return String.format(Locale.ROOT, "%.2f", anAmount);
  }

  private static String organization(String attName) throws IOException {
    // Organization settings live on the first object in the Organization collection; with no
    // object, the result is null.
    List<Element> orgs = objects(load("Organization"));
    return orgs.isEmpty() ? null : att(orgs.get(0), attName);
  }

  public static String getOrgName() throws IOException {
    return organization("Name");
  }

  public static String getOrgAddress() throws IOException {
    return organization("Address");
  }

  public static String getCurrency() throws IOException {
    return organization("Currency");
  }

  public static void setCurrency(String currency) throws IOException {
    // Creates the Organization object on first use and afterwards updates its first object.
    // Repeated calls therefore keep one object, and other attributes such as Name survive.
    String[] ids = getObjectIDs("Organization");
    if (ids.length == 0) {
      createObject("Organization", new String[] {"Currency"}, new String[] {currency});
    } else {
      updateAttVal("Organization", ids[0], "Currency", currency);
    }
  }

  public static String verifyPassword(String entityType, String email, String password) throws IOException {
    for (Element obj : objects(load(entityType))) {
      // Returns OK:: plus the EntityID of the first object whose Email and Password atts both
      // equal the given strings.
      if (email.equals(att(obj, "Email")) && password.equals(att(obj, "Password"))) {
        return "OK::" + att(obj, "EntityID");
      }
    }
    return "ERROR::wrong email or password";
  }

  public static String sendAdhocMail(String recipient, String subject, String content) throws IOException {
    try {
      // The session is configured from the JVM system properties, so the mail host comes from
      // there. setFrom() without an address takes the sender from the same session settings.
      MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
      message.setFrom();
      message.setRecipients(Message.RecipientType.TO, recipient);
      message.setSubject(subject);
      message.setText(content);
      Transport.send(message);
    } catch (MessagingException e) {
      // Delivery failures surface as IOException, so loops such as sendStatement stop at the first
      // failing recipient.
      throw new IOException(e);
    }
    return "OK::" + recipient;
  }

  public static String sendMail(String entityType, String entityID, String subject, String content) throws IOException {
    // A missing object or a missing Email returns an error without sending anything.
    String email = first(getAttVals(entityType, "Email", "EntityID", entityID));
    if (email == null) {
      return "ERROR::no email for " + entityType + " " + entityID;
    }
    return sendAdhocMail(email, subject, content);
  }

  public static void emailPassword(String entityType, String entityID) throws IOException {
    Element obj = find(load(entityType), entityID);
    String email = obj == null ? null : att(obj, "Email");
    // Does nothing when the object or its Email is missing.
    if (email != null) {
      sendAdhocMail(email, "Your login details", "Email: " + email + "\nPassword: " + att(obj, "Password"));
    }
  }

  public static void sendStatement(String entityType, String startDate) throws IOException {
    String currency = getCurrency();
    // One statement is built for each object that has an Email; the others are skipped.
    for (Element obj : objects(load(entityType))) {
      String email = att(obj, "Email");
      if (email == null) {
        continue;
      }
      StringBuilder text = new StringBuilder("Statement from " + startDate + "\n");
      for (Element entry : children(obj, "entry")) {
        // Entries whose time sorts at or after startDate are listed. Given a bare date such as
        // today's, every entry made that day qualifies, because its timestamp starts with that
        // date.
        if (entry.getAttribute("time").compareTo(startDate) >= 0) {
          text.append(entry.getAttribute("time")).append("  ").append(entry.getAttribute("type")).append("  ")
              .append(makeMoney(Double.parseDouble(entry.getAttribute("amount")))).append("  ")
              .append(entry.getAttribute("particulars")).append("\n");
        }
      }
      // The closing balance covers every entry, including those before startDate.
      text.append("Balance: ").append(makeMoney(balance(obj))).append(" ").append(currency);
      sendAdhocMail(email, "Statement of account", text.toString());
    }
  }

  public static void intimateDues(String entityType) throws IOException {
    String currency = getCurrency();
    for (Element obj : objects(load(entityType))) {
      double balance = balance(obj);
      // Only accounts in debit that have an Email are notified. The amount due is the negated
      // balance, so a balance of -40 prints as 40.00.
      if (balance < 0 && att(obj, "Email") != null) {
        sendAdhocMail(att(obj, "Email"), "Credit notice",
            "Your account is in debit. Amount due: " + makeMoney(-balance) + " " + currency);
      }
    }
  }
}
