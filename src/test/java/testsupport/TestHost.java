package testsupport;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.Product;
import stubs.StubServer;

/**
 * Plays the IDE plugin in tests: installs its adapter, and starts the stub program once on the
 * port that the build names.
 */
public final class TestHost extends JRebelClientAdapter {

  /**
   * Tests may replace these settings from any thread. The product code "IU" shows up in the
   * support metadata.
   */
  public static volatile JRebelClientSettings settings =
      new JRebelClientSettings(Product.INTELLIJ, "IntelliJ IDEA", "IU", "2023.1", "231.8109", "2023.1.2-SNAPSHOT", "2023.2.0");
  public static volatile boolean setupGuideOpened;

  private static StubServer stubs;

  static {
    // The adapter is set while this class initialises. The empty install() only triggers that
    // initialisation.
    JRebelClientAdapter.setInstance(new TestHost());
  }

  /** Call first in each test class, before the library's classes are loaded. */
  public static void install() {
  }

  public static synchronized StubServer stubs() {
    if (stubs == null) {
      try {
        // stubs.port must be set, because a missing property gives null, and unboxing null throws.
        // The data folder sits beside rebel.base.
        stubs = StubServer.start(Integer.getInteger("stubs.port"), new File(System.getProperty("rebel.base"), "../stubs-data"));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return stubs;
  }

  /** Stops the stub program, so that nothing listens; the next stubs() starts it again. */
  public static synchronized void stopStubs() {
    if (stubs != null) {
      stubs.stop();
      stubs = null;
    }
  }

  @Override
  public JRebelClientSettings getClientSettings() {
    return settings;
  }

  @Override
  public boolean isSetupGuideOpened() {
    return setupGuideOpened;
  }
}
