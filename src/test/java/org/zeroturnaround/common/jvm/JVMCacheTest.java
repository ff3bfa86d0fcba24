package org.zeroturnaround.common.jvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import testsupport.TestHost;

class JVMCacheTest {
  static { TestHost.install(); }

  @Test
  void javaHomeIsInspectedByRunningItsJava() {
    // The version comes from running the java under java.home, so it must equal the running
    // runtime's feature version.
    JavaVM vm = JVMCache.getInstance().getJavaHomeJVM(System.getProperty("java.home"));

    assertEquals(Runtime.version().feature(), vm.getJavaVersionNumber());
    assertTrue(vm.isJava11OrLater());
    assertTrue(vm.getDetailedVersion().startsWith(System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version")));
    assertTrue(JavaHomeJVM.isValid(System.getProperty("java.home")));
  }

  @Test
  void folderWithoutJavaFallsBackToPlainJava() throws Exception {
    String empty = Files.createTempDirectory("no-java").toString();

    // With no java executable in the folder, the path falls back to the bare name java and the
    // folder is not a valid Java home.
    assertEquals("java", new JavaHomeJVM(empty).pathToJavaExe());
    assertFalse(JavaHomeJVM.isValid(empty));
  }

  @Test
  void failedRunGivesNoVersionAndIsRunAgain() throws Exception {
    Path home = Files.createTempDirectory("broken-java");
    Path java = Files.createDirectories(home.resolve("bin")).resolve("java");
    // A script that prints a JVM start error and exits 1 makes the run fail; it needs /bin/sh.
    Files.writeString(java, "#!/bin/sh\necho 'Error: Could not create the Java Virtual Machine.' >&2\nexit 1\n");
    assertTrue(java.toFile().setExecutable(true));
    JavaVM vm = new JavaHomeJVM(home.toString());

    // A failed run gives version 0, which counts as below 9.
    assertEquals(0, vm.getJavaVersionNumber());
    assertFalse(vm.isJava9OrLater());

    // The failed result is not kept: once the script prints java.specification.version = 11 on
    // stderr, the next call runs it again and reads 11.
    Files.writeString(java, "#!/bin/sh\necho '    java.specification.version = 11' >&2\n");
    assertEquals(11, vm.getJavaVersionNumber());
  }
}
