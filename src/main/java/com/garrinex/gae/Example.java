/*
 * Runs one pass through both facades: set the currency, create a customer, credit its account,
 * print a select box, then start a process instance and post one message on path hr.
 */
package com.garrinex.gae;

/** Makes a few facade calls on the data folder named by bizpro.data and prints their results. */
public class Example {

  public static void main(String[] args) throws Exception {
    Bizproapi.setCurrency("INR");
    String id = Bizproapi.createObject("Customer", new String[] {"Name", "Email"}, new String[] {"Ann", "ann@example.com"});
    System.out.println("created Customer " + id + " at " + Bizproapi.whenCreated("Customer", id));
    System.out.println("balance after credit: " + Bizproapi.updateAccount("Customer", id, "credit", "250", "deposit") + " " + Bizproapi.getCurrency());
    System.out.println("select box: " + Bizproapi.getSelection2("Customer", "Name"));
    // The four-character OK:: prefix is cut off to get the instance's EntityID.
    String process = Bizfloapi.initiateProcessInstance("leave", "Customer", id, "Leave request").substring(4);
    System.out.println("process " + process + ": " + Bizfloapi.getSubject(process));
    Bizfloapi.updateProcessInstanceSilent(process, "hr", "ann@example.com", new String[] {"Days"}, new String[] {"3"}, "boss@example.com");
    System.out.println("pending on: " + Bizfloapi.getPendingState(process, "hr"));
  }
}
