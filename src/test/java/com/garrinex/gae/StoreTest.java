package com.garrinex.gae;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import jakarta.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/** Each test gets a fresh data folder and a GreenMail SMTP server on a free loopback port. */
abstract class StoreTest {

  @TempDir
  Path data;

  GreenMail mail;

  @BeforeEach
  void start() {
    System.setProperty("bizpro.data", data.toString());
    mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    mail.start();
    System.setProperty("mail.smtp.host", "127.0.0.1");
    System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
    System.setProperty("mail.from", "office@example.com");
  }

  /** The text of the mail to that recipient with that subject; fails when none arrived. */
  String received(String to, String subject) throws Exception {
    for (MimeMessage message : mail.getReceivedMessages()) {
      if (message.getAllRecipients()[0].toString().equals(to) && message.getSubject().equals(subject)) {
        return (String) message.getContent();
      }
    }
    return fail("no mail to " + to + " on " + subject);
  }

  @AfterEach
  void stop() {
    mail.stop();
  }
}
