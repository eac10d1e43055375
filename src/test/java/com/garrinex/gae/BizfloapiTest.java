/*
 * Tests the workflow facade on a leave process started by a Customer. It covers subject and
 * originator lookup, messages on two paths read back as history, values and pending recipients,
 * and access checks before and after archiving.
 */
package com.garrinex.gae;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BizfloapiTest extends StoreTest {

  /**
   * The originator is created first so that OriginatorID refers to a real Customer; OK:: is then
   * cut off to return the instance id.
   */
  String startLeave() throws Exception {
    String ann = BizproapiTest.customer("Ann", "ann@example.com");
    String result = Bizfloapi.initiateProcessInstance("leave", "Customer", ann, "Leave request");
    assertTrue(result.startsWith("OK::"), result);
    return result.substring(4);
  }

  @Test
  void startProcess() throws Exception {
    String id = startLeave();
    assertEquals("Leave request", Bizfloapi.getSubject(id));
    // The originator is the first Customer created, so its EntityID is expected to be 1.
    assertArrayEquals(new String[] {"Customer", "1", "Ann", "ann@example.com"}, Bizfloapi.getOriginator(id));
  }

  @Test
  void messages() throws Exception {
    String id = startLeave();
    assertEquals("", Bizfloapi.getPendingState(id, "hr"));
    String[] captions = {"Days", "Reason"};
    assertEquals("OK::" + id, Bizfloapi.updateProcessInstanceSilent(id, "hr", "ann@example.com", captions, new String[] {"3", "trip"}, "boss@example.com"));
    assertEquals("OK::" + id, Bizfloapi.updateProcessInstance(id, "hr", "boss@example.com", captions, new String[] {"2", "shorter"}, "hr@example.com"));
    Bizfloapi.updateProcessInstanceSilent(id, "pay", "ann@example.com", new String[] {"Days"}, new String[] {"2"}, "boss@example.com");
    // Only the non-silent update sends mail, so exactly one message is expected after the three
    // updates.
    assertEquals(1, mail.getReceivedMessages().length);
    String text = received("hr@example.com", "Leave request");
    assertTrue(text.contains("Days: 2") && text.contains("Reason: shorter"), text);
    String[] past = Bizfloapi.getPastMessages(id, "hr");
    assertEquals(2, past.length);
    assertTrue(past[0].startsWith("ann@example.com::boss@example.com::") && past[0].endsWith("::Days=3::Reason=trip"), past[0]);
    assertArrayEquals(new String[] {"3", "2"}, Bizfloapi.getMessageValues(id, "hr", "Days"));
    assertEquals("hr@example.com", Bizfloapi.getPendingState(id, "hr"));
    // hr's newest message now goes to the hr address, so only the pay path is pending for the
    // boss; a different appid matches nothing.
    assertArrayEquals(new String[] {id + "::pay"}, Bizfloapi.getPendingParameters("leave", "Customer", "boss@example.com"));
    assertEquals(0, Bizfloapi.getPendingParameters("travel", "Customer", "boss@example.com").length);
  }

  @Test
  void authenticateAndArchive() throws Exception {
    String id = startLeave();
    System.setProperty("bizflo.user", "ann@example.com");
    assertTrue(Bizfloapi.authenticateActiveProcessInstance(id));
    Bizfloapi.updateProcessInstanceSilent(id, "hr", "ann@example.com", new String[] {"Days"}, new String[] {"3"}, "boss@example.com");
    // Once a message exists, the originator is no longer a newest recipient and is refused.
    assertFalse(Bizfloapi.authenticateActiveProcessInstance(id));
    System.setProperty("bizflo.user", "boss@example.com");
    assertTrue(Bizfloapi.authenticateActiveProcessInstance(id));
    assertFalse(Bizfloapi.authenticateArchivedProcessInstance(id));
    Bizfloapi.archiveProcess(id);
    assertFalse(Bizfloapi.authenticateActiveProcessInstance(id));
    assertTrue(Bizfloapi.authenticateArchivedProcessInstance(id));
    System.setProperty("bizflo.user", "other@example.com");
    assertFalse(Bizfloapi.authenticateArchivedProcessInstance(id));
    assertEquals("Leave request", Bizfloapi.getSubject(id));
    // Archived instances reject new messages.
    assertTrue(Bizfloapi.updateProcessInstanceSilent(id, "hr", "boss@example.com", new String[0], new String[0], "ann@example.com").startsWith("ERROR::"));
  }
}
