package com.garrinex.gae;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * This class provides CommonAPI+ Workflow specific methods.
 */
public class Bizfloapi {
  
  /**
   * This method archives an activeProcessInstance into the archivedProcessInstance collection
   * @param   objectid                      String
   */
  public static void archiveProcess(String objectid) throws InterruptedException, IOException {
    // Every method in this class is a static pass-through to Bizflod with the arguments in the
    // same order. Checked exceptions from Bizflod reach the caller unchanged, so each throws
    // clause here must cover at least what the matching Bizflod method declares.
    Bizflod.archiveProcess(objectid);
  }  
  
  /**
   * This method updates a process instance.
   * @param   objectid                      String
   * @param   pathid                        String
   * @param   from                          String
   * @param   captions                      String[]  the captions in the datapackage
   * @param   values                        String[]  the values in the datapackage
   * @param   to                            String
   * @return  String                        validation string
   */
  public static String updateProcessInstance(String objectid, String pathid, String from, String[] captions, String[] values, String to) throws TransformerException, ParserConfigurationException, IOException, SAXException, InterruptedException {
    // The six arguments keep their positions. Since from and to are both String, and captions and
    // values are both String[], swapping either pair still compiles, so the order has to be
    // checked by eye.
    return Bizflod.updateProcessInstance(objectid, pathid, from, captions, values, to);  
  }
  
  /**
   * This method updates a process instance silently.
   * @param   objectid                      String
   * @param   pathid                        String
   * @param   from                          String
   * @param   captions                      String[]  the captions in the datapackage
   * @param   values                        String[]  the values in the datapackage
   * @param   to                            String
   * @return  String                        validation string
   */
  public static String updateProcessInstanceSilent(String objectid, String pathid, String from, String[] captions, String[] values, String to) throws TransformerException, ParserConfigurationException, IOException, SAXException, InterruptedException {
    // This has the same signature as updateProcessInstance and only the Bizflod entry point
    // differs. Callers choose the silent variant by method name; there is no flag for it.
    return Bizflod.updateProcessInstanceSilent(objectid, pathid, from, captions, values, to);  
  }
  
  /**
   * This method gets the process subject from the process instance.
   * @param   objectid                      String
   * @return  String                        the subject
   */
  public static String getSubject(String objectid) throws IOException, SAXException, ParserConfigurationException {
    // The subject is returned exactly as Bizflod gives it; this method does no formatting or null
    // handling.
    return Bizflod.getSubject(objectid);
  }
  
  /**
   * This method returns the details of the originator of a process.
   * @param   objectid                      String
   * @return  String[]                      details of the originator
   */
  public static String[] getOriginator(String objectid) throws SAXException, IOException, ParserConfigurationException {
    return Bizflod.getOriginator(objectid);
  }
  
  /**
   * This method gets the past messages of a process instance for a given path.
   * @param   objectid                      String
   * @param   pathid                        String
   * @return  String[]                      list of messages
   */
  public static String[] getPastMessages(String objectid, String pathid) throws IOException, ParserConfigurationException, SAXException {
    // pathid follows objectid here, as it does in getPendingState and getMessageValues. Both are
    // plain Strings, so a reversed pair is not caught at compile time.
    return Bizflod.getPastMessages(objectid, pathid);
  }
  
  /**
   * This method authenticates the user to take action in an active process.
   * @param   objectid                      String
   * @return  boolean                       true if user can process the task
   */
  public static boolean authenticateActiveProcessInstance(String objectid) throws IOException, ParserConfigurationException, SAXException {
    // The active and archived checks are separate calls and nothing here chooses between them.
    // After archiveProcess, the caller must switch to authenticateArchivedProcessInstance itself.
    return Bizflod.authenticateActiveProcessInstance(objectid);
  }
  
  /**
   * This method authenticates the user to take action in an archived process.
   * @param   objectid                      String
   * @return  boolean                       true if user can process the task
   */
  public static boolean authenticateArchivedProcessInstance(String objectid) throws IOException, ParserConfigurationException, SAXException {
    return Bizflod.authenticateArchivedProcessInstance(objectid);
  }
  
  /**
   * This function returns the pending status of a process.
   * @param   objectid                      String
   * @param   pathid                        String
   * @return  String                        pending status
   */
  public static String getPendingState(String objectid, String pathid) throws SAXException, IOException, ParserConfigurationException {
    return Bizflod.getPendingState(objectid, pathid);
  }
  
  /**
   * This method initiates a business process flow.
   * @param   appid                         String
   * @param   entityType                    String
   * @param   entityID                      String
   * @param   subject                       String
   * @return  String                        validation string
   */
  public static String initiateProcessInstance(String appid, String entityType, String entityID, String subject) throws IOException, ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException, InterruptedException {
    // appid comes first here, unlike the objectid-keyed methods. The validation string is passed
    // back as is.
    return Bizflod.initiateProcessInstance(appid, entityType, entityID, subject);
  }
  
  /**
   * This method returns the pending parameters of a process.
   * @param appid
   * @param entityType
   * @param email
   * @return  String[]        the pending parameters
   */
  public static String[] getPendingParameters(String appid, String entityType, String email) throws IOException, ParserConfigurationException, SAXException {
    return Bizflod.getPendingParameters(appid, entityType, email);
  }
  
  /**
   * This method gets the list of message values for a given caption.
   * @param   objectid                      String
   * @param   pathid                        String
   * @param   givenCaption                  String
   * @return  String[]                      the list of values
   */
  public static String[] getMessageValues(String objectid, String pathid, String givenCaption) throws IOException, ParserConfigurationException, SAXException {
    return Bizflod.getMessageValues(objectid, pathid, givenCaption);
  }  
  
}
