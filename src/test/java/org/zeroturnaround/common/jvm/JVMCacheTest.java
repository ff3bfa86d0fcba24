package org.zeroturnaround.common.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import testsupport.TestHost;

class JVMCacheTest {
  static { TestHost.install(); }

  @Test
  void javaHomeIsInspectedByRunningItsJava() {
    JavaVM vm = JVMCache.getInstance().getJavaHomeJVM(System.getProperty("java.home"));

    assertEquals(Runtime.version().feature(), vm.getJavaVersionNumber());
    assertTrue(vm.isJava11OrLater());
    assertTrue(vm.getDetailedVersion().startsWith(System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version")));
    assertTrue(JavaHomeJVM.isValid(System.getProperty("java.home")));
  }

  @Test
  void folderWithoutJavaFallsBackToPlainJava() throws Exception {
    String empty = Files.createTempDirectory("no-java").toString();

    assertEquals("java", new JavaHomeJVM(empty).pathToJavaExe());
    assertFalse(JavaHomeJVM.isValid(empty));
  }
}
