/*
 * Keeps workflow process instances as objects in two Bizprod collections, each object holding
 * originator attributes plus a growing list of message elements. A message belongs to a path and
 * records from, to, time and caption/value data. The to of the newest message on a path is that
 * path's pending recipient. Instances are created and updated only while active; archiveProcess
 * moves one to the archive, and readers that go through instance still find it there. Every public
 * method reloads the collection from disk and writes it back after a change, so nothing is kept
 * between calls.
 */
package com.garrinex.gae;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class holds the CommonAPI+ workflow: process instances stored through Bizprod in the
 * collections activeProcessInstance and archivedProcessInstance.
 */
class Bizflod {

  /**
   * Collection names passed to Bizprod.load and save, which map each name to its own XML file.
   */
  private static final String ACTIVE = "activeProcessInstance";
  private static final String ARCHIVED = "archivedProcessInstance";

  /** The instance, active or archived, or null. */
  private static Element instance(String objectid) throws IOException {
    // Active is searched before the archive, so getSubject, getOriginator, getPastMessages and the
    // other readers keep working on an instance after archiveProcess.
    Element instance = Bizprod.find(Bizprod.load(ACTIVE), objectid);
    return instance != null ? instance : Bizprod.find(Bizprod.load(ARCHIVED), objectid);
  }

  /**
   * Collects the instance's messages on one path in the order they were appended, which is the
   * order getPastMessages and getMessageValues report them in.
   */
  private static List<Element> messages(Element instance, String pathid) {
    List<Element> messages = new ArrayList<>();
    for (Element message : Bizprod.children(instance, "message")) {
      if (message.getAttribute("path").equals(pathid)) {
        messages.add(message);
      }
    }
    return messages;
  }

  /** Each path of the instance, in the order first used, with its latest message. */
  private static Map<String, Element> latest(Element instance) {
    // A LinkedHashMap keeps a key at the position of its first put while later puts replace the
    // value. Messages on paths hr, pay, hr give keys hr then pay, with hr mapped to the third
    // message.
    Map<String, Element> latest = new LinkedHashMap<>();
    for (Element message : Bizprod.children(instance, "message")) {
      latest.put(message.getAttribute("path"), message);
    }
    return latest;
  }

  /** The originator's entityType, entityID, Name and Email. */
  private static String[] originator(Element instance) throws IOException {
    // Name and Email are looked up in the collection named by OriginatorType, matching EntityID to
    // OriginatorID; each is null when nothing matches. The test expects Customer, 1, then the
    // customer's name and email.
    String type = Bizprod.att(instance, "OriginatorType");
    String id = Bizprod.att(instance, "OriginatorID");
    return new String[] {type, id, Bizprod.getMyNameFromID(type, id), Bizprod.first(Bizprod.getAttVals(type, "Email", "EntityID", id))};
  }

  /**
   * Bizprod.createObject also sets EntityID and Created, and its return value is that EntityID.
   * Callers cut off the four-character OK:: prefix to get the instance id.
   */
  public static String initiateProcessInstance(String appid, String entityType, String entityID, String subject) throws IOException {
    return "OK::" + Bizprod.createObject(ACTIVE, new String[] {"appid", "OriginatorType", "OriginatorID", "Subject"},
        new String[] {appid, entityType, entityID, subject});
  }

  public static String updateProcessInstanceSilent(String objectid, String pathid, String from, String[] captions, String[] values, String to) throws IOException {
    // Only the active collection is searched, so an archived instance takes no more messages and
    // yields the ERROR result.
    Document doc = Bizprod.load(ACTIVE);
    Element instance = Bizprod.find(doc, objectid);
    if (instance == null) {
      return "ERROR::no active process instance " + objectid;
    }
    Element message = doc.createElement("message");
    message.setAttribute("path", pathid);
    message.setAttribute("from", from);
    message.setAttribute("to", to);
    // The fixed-width TIME pattern lets message times be compared as plain strings.
    message.setAttribute("time", LocalDateTime.now().format(Bizprod.TIME));
    // Each caption becomes one data child with its value as text. values needs at least as many
    // entries as captions, and any extra values are ignored.
    for (int i = 0; i < captions.length; i++) {
      Element data = doc.createElement("data");
      data.setAttribute("caption", captions[i]);
      data.setTextContent(values[i]);
      message.appendChild(data);
    }
    instance.appendChild(message);
    // Nothing is stored until this save, which writes the whole active collection back to its
    // file.
    Bizprod.save(ACTIVE, doc);
    return "OK::" + objectid;
  }

  public static String updateProcessInstance(String objectid, String pathid, String from, String[] captions, String[] values, String to) throws IOException {
    // Mail goes out only after the message is stored, and not when the instance is missing or
    // archived.
    String result = updateProcessInstanceSilent(objectid, pathid, from, captions, values, to);
    if (result.startsWith("OK::")) {
      StringBuilder text = new StringBuilder();
      // Body lines read caption: value, so Days and Reason with 2 and shorter give two lines,
      // Days: 2 and Reason: shorter. The mail goes to the to address, using the instance's
      // Subject.
      for (int i = 0; i < captions.length; i++) {
        text.append(captions[i]).append(": ").append(values[i]).append("\n");
      }
      Bizprod.sendAdhocMail(to, getSubject(objectid), text.toString());
    }
    return result;
  }

  public static String getSubject(String objectid) throws IOException {
    return Bizprod.att(instance(objectid), "Subject");
  }

  public static String[] getOriginator(String objectid) throws IOException {
    return originator(instance(objectid));
  }

  public static String[] getPastMessages(String objectid, String pathid) throws IOException {
    List<String> lines = new ArrayList<>();
    for (Element message : messages(instance(objectid), pathid)) {
      // Each line is from::to::time followed by ::caption=value for every data child, for example
      // a from address, a to address, the time, then ::Days=3::Reason=trip.
      StringBuilder line = new StringBuilder(message.getAttribute("from") + "::" + message.getAttribute("to") + "::" + message.getAttribute("time"));
      for (Element data : Bizprod.children(message, "data")) {
        line.append("::").append(data.getAttribute("caption")).append("=").append(data.getTextContent());
      }
      lines.add(line.toString());
    }
    return lines.toArray(new String[0]);
  }

  public static String[] getMessageValues(String objectid, String pathid, String givenCaption) throws IOException {
    List<String> values = new ArrayList<>();
    // Values are gathered across every message on the path in append order, so Days sent as 3 and
    // then 2 yields 3, 2.
    for (Element message : messages(instance(objectid), pathid)) {
      for (Element data : Bizprod.children(message, "data")) {
        if (data.getAttribute("caption").equals(givenCaption)) {
          values.add(data.getTextContent());
        }
      }
    }
    return values.toArray(new String[0]);
  }

  public static String getPendingState(String objectid, String pathid) throws IOException {
    // A path with no messages gives an empty string rather than null.
    Element message = latest(instance(objectid)).get(pathid);
    return message == null ? "" : message.getAttribute("to");
  }

  public static String[] getPendingParameters(String appid, String entityType, String email) throws IOException {
    List<String> parameters = new ArrayList<>();
    // Only active instances whose appid and OriginatorType match are considered. For each of their
    // paths whose newest message is addressed to email, one EntityID::path entry is added. With hr
    // last sent elsewhere and pay last sent to email, only id::pay results.
    for (Element instance : Bizprod.objects(Bizprod.load(ACTIVE))) {
      if (appid.equals(Bizprod.att(instance, "appid")) && entityType.equals(Bizprod.att(instance, "OriginatorType"))) {
        for (Map.Entry<String, Element> path : latest(instance).entrySet()) {
          if (path.getValue().getAttribute("to").equals(email)) {
            parameters.add(Bizprod.att(instance, "EntityID") + "::" + path.getKey());
          }
        }
      }
    }
    return parameters.toArray(new String[0]);
  }

  public static void archiveProcess(String objectid) throws IOException {
    Document active = Bizprod.load(ACTIVE);
    Element instance = Bizprod.find(active, objectid);
    if (instance == null) {
      // An id that is unknown or already archived is a silent no-op.
      return;
    }
    // The archive is saved before the instance leaves the active collection, so a failure between
    // the two saves leaves the instance in both collections rather than in neither. importNode
    // makes a deep copy owned by the archive document, since a node from one document cannot be
    // appended to another.
    Document archived = Bizprod.load(ARCHIVED);
    archived.getDocumentElement().appendChild(archived.importNode(instance, true));
    Bizprod.save(ARCHIVED, archived);
    active.getDocumentElement().removeChild(instance);
    Bizprod.save(ACTIVE, active);
  }

  public static boolean authenticateActiveProcessInstance(String objectid) throws IOException {
    Element instance = Bizprod.find(Bizprod.load(ACTIVE), objectid);
    if (instance == null) {
      return false;
    }
    // The current user comes from the system property bizflo.user, and is empty when it is unset.
    String user = System.getProperty("bizflo.user", "");
    Map<String, Element> latest = latest(instance);
    // Before any message exists, only the originator's Email is accepted. After that, only a user
    // who is the to of the newest message on some path is accepted, so the originator loses access
    // after sending the first message to someone else.
    if (latest.isEmpty()) {
      return user.equals(originator(instance)[3]);
    }
    for (Element message : latest.values()) {
      if (message.getAttribute("to").equals(user)) {
        return true;
      }
    }
    return false;
  }

  public static boolean authenticateArchivedProcessInstance(String objectid) throws IOException {
    Element instance = Bizprod.find(Bizprod.load(ARCHIVED), objectid);
    if (instance == null) {
      return false;
    }
    String user = System.getProperty("bizflo.user", "");
    // Archived instances accept the originator, or anyone who ever sent or received a message on
    // any path, not just the latest recipients.
    if (user.equals(originator(instance)[3])) {
      return true;
    }
    for (Element message : Bizprod.children(instance, "message")) {
      if (message.getAttribute("from").equals(user) || message.getAttribute("to").equals(user)) {
        return true;
      }
    }
    return false;
  }
}
