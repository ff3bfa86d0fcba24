package org.zeroturnaround.jrebel.client.feature.external;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationEvent;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import testsupport.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SharedRebelXmlGenerationTest {
  static { TestHost.install(); }

  /**
   * The listener is registered once for the class, so this list collects notifications from every
   * test in it.
   */
  private static final List<String> shown = new CopyOnWriteArrayList<>();

  static {
    UserNotifications.getInstance().addListener((event, source, n) -> {
      // Only notifications whose title mentions settings are kept.
      if (event == NotificationEvent.SHOWN && n.getMessage().getTitle().contains("settings")) {
        shown.add(n.getArea() + " " + n.getLevel() + " " + n.getMessage().getTitle() + ": " + n.getMessage().getMessage());
      }
    });
  }

  @Test
  void summariesWriteTheConsoleAndNotifyWithTheProductsWord() {
    SharedRebelXmlGenerationMetricsTest.Module module = new SharedRebelXmlGenerationMetricsTest.Module("web", true, null, 0);
    // Saved so the finally block can restore it after the switch to Eclipse.
    JRebelClientSettings intellij = TestHost.settings;
    PrintStream out = System.out;
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    // Console output is captured with autoflush so every line reaches the buffer; System.out is
    // restored in finally.
    System.setOut(new PrintStream(console, true));
    try {
      // true means the IDE direction and false the external one, as the expected lines show.
      SharedRebelXmlGeneration.logConvertedModule(module, true);
      SharedRebelXmlGeneration.notifyExternalConvertSummary(List.of(module, module), 2);
      // Under Eclipse the messages say project where IntelliJ says module.
      TestHost.settings = new JRebelClientSettings(Product.ECLIPSE, "Eclipse", "java", "4.29", "4.29", "2023.2.0", "2023.2.0");
      SharedRebelXmlGeneration.logFailedToConvertModule(module, false);
      // One module attempted and none converted is reported as an error naming 1 project.
      SharedRebelXmlGeneration.notifyIdeConvertSummary(List.of(module), 0);
      // An empty list must produce no notification.
      SharedRebelXmlGeneration.notifyIdeConvertSummary(List.of(), 0);
    } finally {
      System.setOut(out);
      TestHost.settings = intellij;
    }
    // Only console lines mentioning rebel.xml are compared, in call order.
    assertEquals(List.of("Module web switched to IDE rebel.xml generation.",
        "2 modules switched to external rebel.xml generation.",
        "Failed to switch project web to external rebel.xml generation."),
        console.toString().lines().filter(line -> line.contains("rebel.xml")).collect(Collectors.toList()));
    String details = "<br><br><a href=\"openJRebelConsole\">More details</a>";
    assertEquals(List.of(
        "IDE INFO JRebel module settings updated: 2 modules were successfully configured to use external rebel.xml generation." + details,
        "IDE ERROR JRebel project settings not updated: Failed to update rebel.xml generation settings for 1 project." + details),
        shown);
  }
}
