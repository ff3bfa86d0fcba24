package org.zeroturnaround.jrebel.ide.common.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.javarebel.LicenseFixtures;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import testsupport.TestHost;

/**
 * Tests share the global preferences and the user home folder, so each one clears its keys before
 * and after it runs.
 */
class SupportTicketTest {
  static { TestHost.install(); }

  private final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();

  @BeforeEach
  @AfterEach
  void clean() {
    // The keys are cleared on both sides, so the usage count starts at zero and reads 1 and then 2
    // below.
    for (String key : new String[] { "send-time", "total-usage-count", "zip-size-kb", "issue", "send-result" }) {
      prefs.remove("ide-support." + key);
    }
    System.clearProperty("stubs.support.key.test-ide");
  }

  /**
   * A negative size keeps the file's length, so a new file stays empty. A time of zero or less
   * keeps the file's modification time.
   */
  private static File file(File dir, String name, long size, long modified) throws Exception {
    File file = new File(dir, name);
    try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
      if (size >= 0) out.setLength(size);
    }
    if (modified > 0) file.setLastModified(modified);
    return file;
  }

  @Test
  void providerListsExistingLogsInOrderWithSizesAndTheLicenseEmail(@TempDir File dir) throws Exception {
    File home = JRebelConfiguration.getUserHomeDir();
    long now = System.currentTimeMillis();
    File ideLog = file(dir, "idea.log", 1536, 0);
    SupportFormInfoProvider provider = new SupportFormInfoProvider() {
      public String getTooltipHowToChangeLogLevel() { return "Settings | JRebel"; }
      public File getIdeLogFile() { return ideLog; }
      protected String getIdeDebuggerLogName() { return "debugger.log"; }
    };
    // no debugger.log itself; of its rotations the two newest count
    List<File> made = List.of(file(home, "debugger.1.log", 1, now - 30_000), file(home, "debugger.3.log", 1, now - 10_000),
        file(home, "debugger.2.log", 1, now - 20_000), file(home, "jrebel.7.log", 1, 0));
    System.setProperty("rebel.log.file", file(dir, "custom.log", 500, 0).getPath());
    try {
      // Order: the file named by rebel.log.file, the two logs in home, the IDE log, debugger
      // rotations newest first (3 before 2, while the oldest is dropped), then jrebel.7.log.
      File[] expected = { new File(dir, "custom.log"), file(home, "jrebel.log", -1, 0), file(home, "jrebel-licensing.log", -1, 0),
          ideLog, made.get(1), made.get(2), made.get(3) };
      assertEquals(Arrays.asList(expected), Arrays.asList(provider.getLogFiles()));
    } finally {
      System.clearProperty("rebel.log.file");
      made.forEach(File::delete);
    }
    // 500 bytes stays in bytes, 1536 / 1024 gives 1.5 KB, and 1,572,864 / (1024 * 1024) gives 1.5
    // MB.
    assertEquals(List.of("500 B", "1.5 KB", "1.5 MB"), List.of(provider.getHumanReadableSize(new File(dir, "custom.log")),
        provider.getHumanReadableSize(ideLog), provider.getHumanReadableSize(file(dir, "big", 1_572_864, 0))));

    try {
      Watcher.getInstance().refresh(); // the License Server stand-in refuses: no license
      // With no license the e-mail is an empty string, not null.
      assertEquals("", provider.getEmail());
      // a license built behind the signature check, as if the License Server had answered
      Watcher.getInstance().getLicensing().doActivationAction(
          key -> LicenseFixtures.serverLicense(new JSONObject().put("email", "ada@example.com")), "key");
      assertEquals("ada@example.com", provider.getEmail());
    } finally {
      // Refreshing again drops the fixture license, so later tests start without one.
      Watcher.getInstance().refresh();
    }
  }

  @Test
  void senderUploadsZipThenMetadataAndRecordsEachSend(@TempDir Path dir) throws Exception {
    System.setProperty("stubs.support.key.test-ide", "s3cret");
    File bucket = new File(TestHost.stubs().getDataDir(), "support/jr-support-tickets-test");
    // The folder may hold files from earlier runs, so only names added by this send are compared.
    List<String> before = bucket.isDirectory() ? Arrays.asList(bucket.list()) : List.of();
    byte[] noise = new byte[6000];
    // The fixed seed gives the same random bytes on every run. Random bytes hardly compress, so
    // the zip stays above 5 KB.
    new Random(1).nextBytes(noise);
    File[] files = { Files.write(dir.resolve("a.log"), noise).toFile(), Files.writeString(dir.resolve("b.txt"), "hello").toFile() };

    assertTrue(new SupportDataSender(new SupportDataSender.IDE("test-ide", "s3cret")).send(new SupportFormData("ada@example.com", "It broke", files)));
    List<String> added = new ArrayList<>(Arrays.asList(bucket.list()));
    added.removeAll(before);
    // After sorting, the zip comes before its metadata file, because the zip's name is a prefix of
    // name + ".json".
    added.sort(null);
    assertEquals(2, added.size());
    File zip = new File(bucket, added.get(0));
    assertEquals(added.get(0) + ".json", added.get(1));
    try (ZipFile zipFile = new ZipFile(zip)) {
      assertEquals(List.of("a.log", "b.txt"), zipFile.stream().map(e -> e.getName()).toList());
      assertEquals("hello", new String(zipFile.getInputStream(zipFile.getEntry("b.txt")).readAllBytes()));
    }
    JSONObject metadata = new JSONObject(Files.readString(new File(bucket, added.get(1)).toPath()));
    assertEquals("It broke", metadata.getString("comment"));
    // "IU" is the product code in TestHost.settings.
    assertEquals("IU", metadata.getString("ide-product"));
    assertEquals(1, prefs.getLong("ide-support.total-usage-count", 0));
    // The recorded size is the zip length divided by 1024, rounded down. For example, a 6100-byte
    // zip records 5.
    assertEquals(zip.length() / 1024, prefs.getLong("ide-support.zip-size-kb", 0));
    assertEquals("true", prefs.get("ide-support.send-result"));
    assertNull(prefs.get("ide-support.issue"));

    assertFalse(new SupportDataSender(new SupportDataSender.IDE("test-ide", "wrong")).send(new SupportFormData("ada@example.com", "Again", files)));
    // A refused send still counts as a use. The issue then holds the HTTP status.
    assertEquals(2, prefs.getLong("ide-support.total-usage-count", 0));
    assertEquals("false", prefs.get("ide-support.send-result"));
    assertTrue(prefs.get("ide-support.issue").contains("HTTP 401"), prefs.get("ide-support.issue"));
  }
}
