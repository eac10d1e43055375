package com.garrinex.gae;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class provides CommonAPI+ functions that can be consumed by the end user.
 */
public class Bizproapi {
  
  /**
   * This method executes a delete query for records below a certain date
   * @param   entityType                String
   * @param   cutoffDate                String
   */
  public static void deletePastRecords(String entityType, String cutoffDate) throws IOException, ParserConfigurationException, SAXException {
    // cutoffDate is forwarded as an unparsed String; nothing in this method checks its format. The
    // same holds for startDate in sendStatement.
    Bizprod.deletePastRecords(entityType, cutoffDate);
  }    
  
  /**
   * This method emails the login details of an entity.
   * @param   entityType          String
   * @param   entityID            String
   */
  public static void emailPassword(String entityType, String entityID) throws IOException, ParserConfigurationException, SAXException {
    Bizprod.emailPassword(entityType, entityID);
  }  
  
  /**
   * This method sends a statement of balance to an entity
   * @param   entityType          String
   * @param   startDate           String
   */
  public static void sendStatement(String entityType, String startDate) throws IOException, ParserConfigurationException, SAXException {
    Bizprod.sendStatement(entityType, startDate);
  }
  
  /**
   * This method sends a credit notice to an entity if their balance is in the negative
   * @param   entityType          String
   */
  public static void intimateDues(String entityType) throws InterruptedException, IOException {
    Bizprod.intimateDues(entityType);
  }   
  
  /**
   * This method updates the currency of the organization.
   * @param   currency              String
   */
  public static void setCurrency(String currency) throws InterruptedException, IOException {
    Bizprod.setCurrency(currency);
  }  
  
  /**
   * This method returns the currency of the organization.
   * @return  String                String
   */
  public static String getCurrency() throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.getCurrency();
  }  
  
  /**
   * This method returns the name of the organization.
   * @return  String                String
   */
  public static String getOrgName() throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.getOrgName();
  }  
  
  /**
   * This method returns the address of the organization.
   * @return  String                String
   */
  public static String getOrgAddress() throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.getOrgAddress();
  }   
  
  /**
   * This method is used to generically create an object of any entity.
   * @param entityType
   * @param atts
   * @param attVals
   * @return entityID
   */
  public static String createObject(String entityType, String[] atts, String[] attVals) throws IOException, ParserConfigurationException, SAXException {
    // atts and attVals are forwarded as two separate arrays and their lengths are not compared
    // here.
    return Bizprod.createObject(entityType, atts, attVals);
  }    
  
  /**
   * This method deletes a particular object with a given entity ID.
   * @param   entityType        String
   * @param   entityID          String
   * @return  validation        String
   */
  public static String deleteEntity(String entityType, String entityID) throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.deleteEntity(entityType, entityID);
  }   
  
  /**
   * This method is used to generically retrieve attribute values based on an attribute value condition.
   * @param entityType (Customer, Sales Order etc.)
   * @param attrName2 (the attribute to retrieve)
   * @param attrName1 (the one to filter by)
   * @param attrVal1
   * @return value
   */
  public static String[] getAttVals(String entityType, String attrName2, String attrName1, String attrVal1) throws IOException, ParserConfigurationException, SAXException {
    // The argument order is the attribute to return, then the filter attribute, then its value.
    // roleAuthorized depends on this order when it calls with "EntityID", "Email" and emailID.
    return Bizprod.getAttVals(entityType, attrName2, attrName1, attrVal1);
  }  
  
  /**
   * This method is used to generically retrieve multiple attribute values based on simple filter conditions.
   * @param entityType
   * @param atts
   * @param conditions
   * @return multiple attribute values
   */
  public static String[] getSelectAttVals(String entityType, String[] atts, String conditions) throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.getSelectAttVals(entityType, atts, conditions);
  }    
  
  /**
   * This method is used to generically update business object's attribute values based on the entity ID
   * @param entityType (Customer, Sales Order etc.)
   * @param entityID
   * @param attName (which attribute to update)
   * @param attVal
   * @return entityID
   */
  public static String updateAttVal(String entityType, String entityID, String attName, String attVal) throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.updateAttVal(entityType, entityID, attName, attVal);
  }  
  
  /**
   * This method updates the attribute value of the custom XML column of a business object with the given content.
   * @param entityType : the entity type
   * @param entityID : the ID of the entity whose XML has to be updated
   * @param doc : the updated XML document
   * @param index : the index
   * @return String indicating the validation result
   */
  public static String updateXMLData(String entityType, String entityID, Document doc, int index) throws Exception {
    // This throws plain Exception, so callers have to catch or declare Exception itself and not
    // only the XML and IO types.
    return Bizprod.updateXMLData(entityType, entityID, doc, index);
  } 
  
  /**
   * This method returns the active XML data of a business object in an appropriate format.
   * @param   entityType        String
   * @param   entityID          String
   * @param   index             int
   * @return  Document          XML data
   */
  public static Document getXMLData(String entityType, String entityID, int index) throws IOException, ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException, InterruptedException {
    // The Document from Bizprod is returned as the same reference. This method makes no copy, so a
    // caller editing it edits that object.
    return Bizprod.getXMLData(entityType, entityID, index);
  }  
  
  /**
   * This method retrieves the balance for a given entity.
   * @param entityType          String
   * @param entityID            String
   */
  public static double retrieveBalance(String entityType, String entityID) throws SAXException, ParserConfigurationException, IOException {
    return Bizprod.retrieveBalance(entityType, entityID);
  }
  
  /**
   * This method updates the account for a given entity.
   * @param   entityType          String
   * @param   entityID            String
   * @param   type                String
   * @param   amount              String
   * @param   particulars         String
   * @return  String              the part of the result after "::"
   */
  public static String updateAccount(String entityType, String entityID, String type, String amount, String particulars) throws IOException, ParserConfigurationException, SAXException {
    String value = Bizprod.updateAccount(entityType, entityID, type, amount, particulars);
    // Only the text after the first "::" is kept. For example, "OK::42" gives "42" and "a::b::c"
    // gives "b::c". If there is no "::", indexOf returns -1 and the start becomes 1, so just the
    // first character is dropped. A null result from Bizprod throws NullPointerException here.
    value = value.substring((value.indexOf("::") + 2), value.length());
    return value;
  }
  
  /**
   * This method retrieves the custom attribute values for a given entity.
   * @param   entityType          String
   * @param   entityID            String
   * @param   customAttName       String
   * @return  String[]            custom attributes
   */
  public static String[] getCustomAttVals(String entityType, String entityID, String customAttName) throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.getCustomAttVals(entityType, entityID, customAttName);
  }
  
  /**
   * This method assigns custom attribute values for a given entity.
   * @param   entityType          String
   * @param   entityID            String
   * @param   customAttName       String
   * @param   vals                String[]
   * @return  String              validation
   */
  public static String assignCustomAttVals(String entityType, String entityID, String customAttName, String[] vals) throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.assignCustomAttVals(entityType, entityID, customAttName, vals);
  }
  
  /**
   * This method deassigns custom attribute values for a given entity.
   * @param   entityType          String
   * @param   entityID            String
   * @param   customAttName       String
   * @return  String              validation
   */
  public static String deassignCustomAttVals (String entityType, String entityID, String customAttName) throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.deassignCustomAttVals(entityType, entityID, customAttName);
  }    
   
  /**
   * This method gets the name of an object by looking up using the email ID
   * @param   String      entityType
   * @param   String      email
   * @return  String      Name
   */
  public static String getMyNameFromEmail(String entityType, String email) throws IOException, ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException {
    return Bizprod.getMyNameFromEmail(entityType, email);
  }  
  
  /**
   * This method gets the name of an object by looking up using the entity ID
   * @param   String      entityType
   * @param   String      entityID
   * @return  String      Name
   */
  public static String getMyNameFromID(String entityType, String entityID) throws IOException, ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException {
    return Bizprod.getMyNameFromID(entityType, entityID);
  } 
  
  /**
   * This method returns the time when a particular entity was created.
   * @param entityType
   * @param entityID
   * @return timeStamp
   */
  public static String whenCreated(String entityType, String entityID) throws IOException, ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException {
    return Bizprod.whenCreated(entityType, entityID);
  }
  
  /**
   * This method returns the list of objectIDs of an entity.
   * @param   entityType          String
   * @return  String[]            list of IDs
   */
  public static String[] getObjectIDs(String entityType) throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.getObjectIDs(entityType);
  }
  
  /**
   * This method generates the HTML select box containing the object IDs of an entity.
   * @param entityType
   */
  public static String getSelection(String entityType) throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.getSelection(entityType);  
  } 
  
  /**
   * This method generates the HTML select box containing the object IDs of an entity and the corresponding attribute values.
   * @param entityType  
   * @param attrName
   * @return String
   */
  public static String getSelection2(String entityType, String attrName) throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.getSelection2(entityType, attrName);  
  }  
  
  /**
   * This method verifies the password of a given entity.
   * @param entityType
   * @param email
   * @param password
   * @return validation
   */
  public static String verifyPassword(String entityType, String email, String password) throws IOException, ParserConfigurationException, SAXException {
    // The password is forwarded exactly as given; this method does not transform it.
    return Bizprod.verifyPassword(entityType, email, password);  
  }

  /**
   * This method sends a mail to a given entity.
   * @param entityType   : the entityType
   * @param entityID     : ID of the entity
   * @param subject      : the subject of the mail
   * @param content      : the body of the mail
   * @return             : validation
   */
  public static String sendMail(String entityType, String entityID, String subject, String content) throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.sendMail(entityType, entityID, subject, content);
  }
  
  /**
   * Unlike sendMail, the recipient is passed straight through instead of being named by an entity
   * type and ID.
   */
  public static String sendAdhocMail(String recipient, String subject, String content) throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.sendAdhocMail(recipient, subject, content);
  }
  
  /**
   * This method verifies if a particular user is authorized to perform a certain role.
   * @param entityType
   * @param emailID
   * @param role
   * @return true or false
   */
  public static boolean roleAuthorized(String entityType, String emailID, String role) throws SAXException, ParserConfigurationException, IOException {
    // The flag starts false, so every path that does not find "Yes" denies the role.
    boolean authorized = false;
    // This relies on getAttVals taking the attribute to return first, then the filter attribute
    // and its value. Only objIDs[0] is used afterwards, so an email that matches several records
    // is judged by the first one alone.
    String[] objIDs = getAttVals(entityType, "EntityID", "Email", emailID);
    String[] values = getCustomAttVals(entityType, objIDs[0], role);
    // A missing or empty role value means not authorized rather than an error.
    if (values == null || values.length == 0) {
      return authorized;
    }
    String value = values[0]; 
    // This is an exact, case-sensitive match, so "yes" or "Yes " gives false. Only the first value
    // is examined, even if more are returned.
    if (value.equals("Yes")) {
      authorized = true;
    }
    return authorized;    
  }
  
  /**
   * This method returns a unique ID.
   * @param entityType
   * @return String        the generated unique Id
   */
  public static String getID(String entityType) throws IOException, ParserConfigurationException, SAXException {
    return Bizprod.getID(entityType);
  }
  
  /**
   * This method modifies the raw input to the correct monetary equivalent.
   */
  public static String makeMoney(double anAmount) {
    // This declares no checked exceptions, so it can be called where the XML and IO exceptions of
    // the other methods cannot be handled.
    return Bizprod.makeMoney(anAmount);
  }
}
