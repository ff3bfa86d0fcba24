package org.zeroturnaround.common.args;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class ArgValueAgentWithPathsTest {

  /**
   * Only fromString is used; each call gives a separate value.
   */
  private static final ArgValueAgentWithPaths PARSER = new ArgValueAgentWithPaths("", new String[0]);

  @Test
  void agentPathWithExtraPathsRoundTrips() {
    // The agent path holds a space, so it is quoted; extra paths follow = and are split on the
    // platform path separator. asString must give back the exact text, quotes included.
    String text = "\"/opt/my tools/lib64.so\"=/jdk11/bin" + File.pathSeparator + "/jdk8/bin";
    ArgValueAgentWithPaths value = (ArgValueAgentWithPaths) PARSER.fromString(text);

    assertEquals("/opt/my tools/lib64.so", value.value.getLeft());
    assertArrayEquals(new String[] {"/jdk11/bin", "/jdk8/bin"}, value.value.getRight());
    assertEquals(text, value.asString(ArgFormatter.PLAIN));
  }

  @Test
  void withoutEqualsThereAreNoExtraPaths() {
    // Without = the whole text is the agent path, and the extra paths are an empty array, not
    // null.
    ArgValueAgentWithPaths value = (ArgValueAgentWithPaths) PARSER.fromString("/opt/lib64.so");

    assertEquals(0, value.value.getRight().length);
    assertEquals("/opt/lib64.so", value.asString(ArgFormatter.PLAIN));
  }
}
