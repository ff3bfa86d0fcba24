package org.zeroturnaround.jrebel.ide.common.nps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import testsupport.Probes;
import testsupport.TestHost;

/** IdeNPSShower and the NPSNotification dialog, joined as a host joins them; needs a display (Xvfb). */
class NPSSurveyTest {
  static { TestHost.install(); }

  private final Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
  private JFrame frame;

  /** The dialog as a host subclasses it: blank icons, placed at the parent's top right corner. */
  static class HostNotification extends NPSNotification {
    HostNotification(Window parent) {
      super(parent);
    }

    @Override
    public Icon getIconForID(IconID id) {
      // A blank 16x16 transparent image for every icon.
      return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }

    @Override
    protected void relocateNotification() {
      // Top right: x is the parent's x plus its width minus the dialog's width.
      setLocation(parent.getX() + parent.getWidth() - getWidth(), parent.getY());
    }
  }

  /** The host's controller: shows the dialog over its frame and reports what the user did. */
  class Host implements IdeNPSShower.Controller {
    /**
     * These fields are read and written on different threads, hence volatile.
     */
    volatile boolean canShow;
    final AtomicInteger asked = new AtomicInteger();
    volatile HostNotification shown;

    public int getActiveRemoteServerCount() {
      return 2;
    }

    public boolean canShow() {
      asked.incrementAndGet();
      return canShow;
    }

    public void doShow(NPSListener listener) {
      HostNotification dialog = new HostNotification(frame);
      dialog.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
          // A rating below 0 means no score was chosen, so closing counts as a cancel.
          if (dialog.getRating() < 0) listener.onCancel(); else listener.onSelected(dialog.getRating());
        }
      });
      dialog.setVisible(true);
      listener.onShow();
      shown = dialog;
    }
  }

  @BeforeEach
  void display() throws Exception {
    // Skips the test, not fails it, when there is no display.
    assumeFalse(GraphicsEnvironment.isHeadless());
    // A never-show preference left from another run would stop the survey appearing.
    prefs.remove("nps.never-show");
    EventQueue.invokeAndWait(() -> {
      frame = new JFrame();
      frame.setBounds(0, 0, 800, 600);
      frame.setVisible(true);
    });
  }

  @AfterEach
  void close() throws Exception {
    if (frame != null) EventQueue.invokeAndWait(frame::dispose);
  }

  /**
   * Depth-first search for a label or button with exactly this text. Returns null if there is
   * none.
   */
  private static Component find(Container container, String text) {
    for (Component child : container.getComponents()) {
      if (child instanceof JLabel l && text.equals(l.getText())
          || child instanceof AbstractButton b && text.equals(b.getText())) return child;
      Component found = child instanceof Container c ? find(c, text) : null;
      if (found != null) return found;
    }
    return null;
  }

  private static void click(NPSNotification dialog, String text) throws Exception {
    EventQueue.invokeAndWait(() -> {
      Component c = find(dialog.getContentPane(), text);
      // Score numbers are labels, not buttons, so they get a synthesized left-button click.
      if (c instanceof AbstractButton b) b.doClick();
      else c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
    });
    // Runs after events queued by the click, so the assertions see their effect.
    EventQueue.invokeAndWait(() -> { });
  }

  @Test
  void surveyDueIsShownAndChosenScoreReachesIntake() throws Exception {
    TestHost.stubs();
    // First start 8 days ago and no earlier display make the survey due.
    prefs.putLong("nps.first-start-time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
    prefs.remove("nps.last-display-time");
    IdeNPSShower.getInstance();
    ListAppender<ILoggingEvent> log = new ListAppender<>();
    log.start();
    ((Logger) LoggerFactory.getLogger(IdeNPSShower.class)).addAppender(log);
    Host host = new Host();

    IdeNPSShower.init(0, host);
    // it cannot show yet: asked again in a minute
    Probes.await(() -> List.copyOf(log.list).stream()
        .anyMatch(e -> e.getFormattedMessage().equals("Request to show NPS in 60000ms")));
    // Asked exactly once; the retry after 60000 ms has not run yet.
    assertEquals(1, host.asked.get());
    // it can now; the test asks at once instead of waiting for the retry
    host.canShow = true;
    // Asks at once instead of waiting for the scheduled retry.
    IdeNPSShower.getInstance().showNotification(0);
    Probes.await(() -> host.shown != null);
    // Back to false so a pending retry cannot show a second dialog.
    host.canShow = false;
    // The display time is stored when the dialog is shown.
    assertTrue(prefs.get("nps.last-display-time") != null);

    // The "nps" event log is shared, so only events after this count are checked.
    int before = Probes.events("nps").size();
    click(host.shown, "7");
    click(host.shown, "Send feedback");
    assertEquals(7, host.shown.getRating());
    assertFalse(host.shown.isDisplayable());
    Probes.await(() -> Probes.events("nps").size() > before);
    // Score from the click, server count 2 from the controller, and the ide value. similar ignores
    // key order.
    JSONObject expected = new JSONObject(Map.of("score", 7, "active-remote-servers", 2, "ide", "intellij idea202312"));
    assertTrue(expected.similar(Probes.events("nps").get(before)));
  }

  @Test
  void sendNeedsScoreAndDontShowAgainSetsNeverShow() throws Exception {
    HostNotification[] dialog = new HostNotification[1];
    EventQueue.invokeAndWait(() -> {
      dialog[0] = new HostNotification(frame);
      dialog[0].setVisible(true);
    });
    // Sending without a score leaves the dialog open.
    click(dialog[0], "Send feedback");
    assertTrue(dialog[0].isDisplayable());

    click(dialog[0], "Don't show again");
    assertFalse(dialog[0].isDisplayable());
    // Closed through "Don't show again" with no score chosen, the rating stays -1.
    assertEquals(-1, dialog[0].getRating());
    assertTrue(NPSStartup.getPrefNeverShow().getValue());
    // Removed so the preference does not stop the survey in other tests.
    prefs.remove("nps.never-show");
  }
}
