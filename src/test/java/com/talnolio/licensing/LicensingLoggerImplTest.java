package com.talnolio.licensing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import testsupport.TestHost;

class LicensingLoggerImplTest {
  static { TestHost.install(); }

  @Test
  void messageLandsInLicensingLogAndMainLog() throws Exception {
    // A random marker keeps lines from earlier runs in the same log files from passing the check.
    String marker = UUID.randomUUID().toString();
    LicensingLoggerFactory.getInstance("Licensing-Test").info("lease refused: {}", marker);

    File home = JRebelConfiguration.getUserHomeDir();
    // One call must reach both the licensing log and the main log.
    assertTrue(Files.readString(new File(home, "jrebel-licensing.log").toPath()).contains("lease refused: " + marker));
    assertTrue(Files.readString(new File(home, "jrebel.log").toPath()).contains("lease refused: " + marker));
  }
}
