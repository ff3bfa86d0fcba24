package com.talnolio.javarebel.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import testsupport.TestHost;

class RebelConfTest {
  static { TestHost.install(); }

  @Test
  void propertiesFileIsReadAndSystemPropertyWins() throws Exception {
    // The file sits in the user home and is deleted in finally so no other test reads it.
    File file = new File(JRebelConfiguration.getUserHomeDir(), "jrebel.properties");
    Files.writeString(file.toPath(), "rebel.test.setting=from-file\n");
    try {
      assertEquals("from-file", RebelConf.getString("rebel.test.setting", null));
      // A system property of the same name overrides the file; it is cleared in finally so it does
      // not leak into other tests.
      System.setProperty("rebel.test.setting", "from-system");
      assertEquals("from-system", RebelConf.getString("rebel.test.setting", null));
    } finally {
      System.clearProperty("rebel.test.setting");
      Files.delete(file.toPath());
    }
  }

  @Test
  void customProfileResolvesAndUnknownProfileIsRefused() throws Exception {
    Environment environment = EnvironmentConf.getActiveEnvironment();
    // The active environment is the custom profile stubs, whose headless URL is taken from
    // rebel.profile.stubs.headless.url.
    assertEquals("stubs", environment.getName());
    assertEquals(System.getProperty("rebel.profile.stubs.headless.url"), environment.getHeadlessUrl());

    // The validator is private, so it is reached by reflection; STAGING comes back as staging.
    Method validate = EnvironmentConf.class.getDeclaredMethod("validateAndNormalizeEnvironmentName", String.class);
    validate.setAccessible(true);
    assertEquals("staging", validate.invoke(null, "STAGING"));
    // Reflection wraps the thrown exception, so the message is checked on its cause.
    InvocationTargetException refused = assertThrows(InvocationTargetException.class, () -> validate.invoke(null, "nosuch"));
    assertEquals("No such environment: nosuch", refused.getCause().getMessage());
  }

  @Test
  void homeFolderFallsBackToBaseWhenMetadataPathCannotBeWritten() {
    // The build points rebel.metadata.path under a file, where no folder can be made.
    File base = new File(System.getProperty("rebel.base")).getAbsoluteFile();
    // Both the preferred metadata folder and the user home fall back to the absolute rebel.base.
    assertEquals(base, RebelFileLayout.getPreferredMetaDataDir());
    assertEquals(base, JRebelConfiguration.getUserHomeDir());
  }
}
