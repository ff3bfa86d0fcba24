package org.zeroturnaround.jrebel.ide.common.framework.hybris;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;
import testsupport.TestHost;

class HybrisDetectionUtilTest {
  static { TestHost.install(); }

  private static final ProgressMonitor MONITOR = new ProgressMonitor() {
    @Override
    public boolean isCancelled() {
      return false;
    }

    @Override
    public void subTask(String name) {
    }
  };

  @TempDir
  Path module;

  /**
   * Builds the smallest layout the detector looks at: hybris/bin/platform with hybrisserver.sh,
   * and resources/ant/compiling.xml whose build target holds one jar task. Then it asks whether
   * the temp module counts as a hybris module with rebel.xml excluded.
   */
  private boolean detect(String jarAttributes) throws Exception {
    Path platform = Files.createDirectories(module.resolve("hybris/bin/platform"));
    Files.writeString(platform.resolve("hybrisserver.sh"), "#!/bin/sh\n");
    Path ant = Files.createDirectories(platform.resolve("resources/ant"));
    // Only the jar element's attributes differ between the tests, so each result depends on them
    // alone.
    Files.writeString(ant.resolve("compiling.xml"), "<project><target name=\"build\"><jar destfile=\"x.jar\" " + jarAttributes + "/></target></project>");
    return HybrisDetectionUtil.isHybrisModuleWithRebelXmlExcluded(HybrisDetectionUtil.IO_FILE, module.toFile(), MONITOR);
  }

  @Test
  void jarExcludingRebelXmlIsFound() throws Exception {
    assertTrue(detect("excludes=\"**/rebel.xml\""));
  }

  @Test
  void jarWithoutTheExclusionIsNot() throws Exception {
    assertFalse(detect("basedir=\"classes\""));
  }
}
