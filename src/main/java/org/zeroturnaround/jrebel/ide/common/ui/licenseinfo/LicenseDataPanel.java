/*
 * Swing panel that shows the current license state and rebuilds itself whenever the license
 * watcher reports a change. Each refresh starts a daemon thread running doBusiness. That thread
 * reads the last licensing status off the event thread and pushes every UI change through blocking
 * SwingUtils helpers, so the steps apply in order. A static CURRENT_EXECUTING slot allows only one
 * such worker across all panel instances: a refresh requested while one runs is dropped, and the
 * worker clears the slot in finally. Rows go into a GridBagLayout grid through add_SwingSafe,
 * which returns the next row index. The activation link acts through the controller given to
 * setController.
 */
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.LicenseSource;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.ui.offline.LicServerPanel;
import org.zeroturnaround.jrebel.ide.common.utils.Icons;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Displays current license status for JRebel.
 * 
 */
public final class LicenseDataPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  public static final Icon VALID_ICON = Icons.getIcon("errorsOK");
  public static final Icon ERROR_ICON = Icons.getIcon("errorsFound");

  /**
   * Static, so shared by every panel: it holds the running worker thread, or null when none is
   * active.
   */
  public static final AtomicReference<Thread> CURRENT_EXECUTING = new AtomicReference<Thread>();

  /** @param text must contain HTML */
  private static class TextAndIcon {
    final String text;
    final Icon icon;

    private TextAndIcon(String text, Icon icon) {
      this.text = text;
      this.icon = icon;
    }
  }

  /**
   * The same layout object backs grid, so constraints must be set through gbl before a component
   * is added to grid.
   */
  private final GridBagLayout gbl = new GridBagLayout();
  private final JPanel grid = new JPanel(gbl);
  private final JPanel rightPanel = new JPanel(new FlowLayout());
  /**
   * The new license passed in is ignored; refresh re-reads the watcher's last status.
   */
  private final Watcher.Listener licenseListener = license -> SwingUtils.safeSwingOperation(new Runnable() {
    public void run() {
      refresh();
    }
  });

  /**
   * Volatile because it is set from one thread and read at click time on the event thread; it may
   * be null, in which case clicks do nothing.
   */
  private volatile LicenseDataPanelController controller;
  public void setController(LicenseDataPanelController controller) {
    this.controller = controller;
  }
  public LicenseDataPanelController getController() {
    return controller;
  }

  public LicenseDataPanel() {
    // Mouse events are enabled on the panel itself.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    refresh();
    // Registered after the first refresh; dispose must be called to unregister, otherwise the
    // listener stays registered with the watcher.
    Watcher.getInstance().listenForLicenseChange(licenseListener);
  }

  public void dispose() {
    Watcher.getInstance().removeLicenseChangeListener(licenseListener);
  }

  private void refresh() {
    final Thread t = new Thread(new Runnable() {
      public void run() {
        doBusiness();
      }
    }, "rebel-LicenseDataPanelThread");
    // Daemon, so an in-flight load does not keep the JVM alive.
    t.setDaemon(true);

    // If another worker already holds the slot, this thread is never started and the refresh is
    // dropped; a change arriving during a load is not re-rendered by that call.
    if (CURRENT_EXECUTING.compareAndSet(null, t)) {
      t.start();
    }
  }

  private void doBusiness() {
    try {
      // first, show "Acquiring license data..." placeholder
      SwingUtils.safeSwingOperationBlocking(new Runnable() {
        public void run() {
          removeAll();
          setLayout(new BorderLayout());
          ImageIcon imgIcon = Icons.getAnimatedIcon("progressicon.gif");
          JLabel indicator = new JLabel("Acquiring license data...", imgIcon, SwingConstants.CENTER);
          imgIcon.setImageObserver(indicator);
          add(indicator, BorderLayout.CENTER);
          // grid and rightPanel are reused across refreshes, so they are emptied here before being
          // filled again.
          revalidate();

          grid.removeAll();
          rightPanel.removeAll();
          repaint();
        }
      });

      // then, continue with loading the license status
      final LicensingStatus status = Watcher.getInstance().getLastLicensingStatus();

      // first check for pending state
      if (status.hasActivationStatus() && status.getActivationStatus().isPending()) {
        log.debug("Detected pending state [" + status.getActivationStatus().getMessage() + ']');
        this.setCenterAndActivateLabel_SwingSafe(status.getActivationStatus().getMessage().getText(), status.hasLicense());
        return;
      }
      // then other checks
      this.safeRemoveAll();
      this.safeAdd(grid, BorderLayout.WEST);
      if (status.hasValidLicenseType()) {
        this.safeAdd(rightPanel, BorderLayout.EAST);
        this.safeAddToParent(rightPanel, makeActivateLabel(status.hasLicense()));

        String type = LicenseInfoFormatter.translateLicenseType(status.license.getLicenseType());
        String source = LicenseInfoFormatter.translateLicenseSource(status.license.getLicenseSource());
        Calendar validTo = status.license.getValidUntil();
        // For server licenses the evaluation expiry below uses the license server's own end date
        // rather than the client lease date.
        Calendar licenseValidUntil = status.hasServerLicense() ? status.license.getLicenseServerLicenseValidUntil() : status.license.getValidUntil();

        String registered = null;

        // Row counter: each add_SwingSafe call fills row y and returns y + 1.
        int y = 0;
        // Three status cases: valid; an error that is not expiry, shown as the server's error
        // line; otherwise EXPIRED or NOT VALID.
        if (status.isValid()) {
          y = add_SwingSafe(y, HtmlUtils.html(HtmlUtils.fat("License: ")), new TextAndIcon(HtmlUtils.html(HtmlUtils.fat("VALID")), VALID_ICON));
        } else if (status.hasError() && !status.isExpired()) {
          y = add_SwingSafe(y, statusErrorLine(status.errorMessage));
        } else {
          String valid = status.isExpired() ? "EXPIRED" : "NOT VALID";
          y = add_SwingSafe(y, HtmlUtils.html(HtmlUtils.fat("License: ")), new TextAndIcon(HtmlUtils.html(HtmlUtils.fat(valid)), ERROR_ICON));
        }
        y = add_SwingSafe(y, HtmlUtils.html(HtmlUtils.fat("License type: ")), type);
        y = add_SwingSafe(y, HtmlUtils.html(HtmlUtils.fat("License source: ")), source);
        if ((registered = status.license.getLicenseeName()) != null) {
          y = add_SwingSafe(y, HtmlUtils.html(HtmlUtils.fat("Licensed to: ")), registered);
        }
        // Offline leases show the seat expiry, non-server licenses show "Expires", and online
        // server seats show neither here.
        if (isValidExpirationCalendar(validTo)) {
          String expiryDate;
          if (status.license.isOfflineLease()) {
            expiryDate = LicenseUtils.getExpiryDateDisplayStringForOfflineLease(validTo.getTime());
            y = add_SwingSafe(y, HtmlUtils.html(HtmlUtils.fat("Offline seat expires: ")), expiryDate);
          } else if (!status.hasServerLicense()) {
            expiryDate = LicenseUtils.getExpiryDateDisplayStringForDedicatedLicense(validTo.getTime());
            y = add_SwingSafe(y, HtmlUtils.html(HtmlUtils.fat("Expires: ")), expiryDate);
          }
        }
        // Server-backed evaluation licenses additionally show when the server's license ends.
        if (status.hasServerLicense() && status.license.isLicenseServerIsEvaluationLicense() && isValidExpirationCalendar(licenseValidUntil)) {
          String expiryDate = LicenseUtils.getExpiryDateDisplayStringForDedicatedLicense(licenseValidUntil.getTime());
          y = add_SwingSafe(y, HtmlUtils.html(HtmlUtils.fat("Expires: ")), expiryDate);
        }

        // The filler row takes up the spare space so the real rows pack to the top-left.
        addEndRow_SwingSafe(y);

        if (status.license.getLicenseSource() == LicenseSource.SERVER) {
          // The controller is captured as it is at this moment and may still be null.
          this.setBottomComponent_SwingSafe(new LicServerPanel(controller, status));
        }
      } else {
        // Without a valid license type, one flow row shows either the error with its link or a
        // not-activated note, followed by the activate link.
        SwingUtils.safeSwingOperationBlocking(new Runnable() {
          public void run() {
            JPanel panel = new JPanel(new FlowLayout());
            if (status != null && status.hasError()) {
              panel.add(statusError(status.errorMessage));
            } else {
              panel.add(new JLabel("JRebel is not activated. "));
            }
            panel.add(makeActivateLabel(false));
            add(panel);
          }
        });
      }

      // Non-blocking final relayout; the worker does not wait for it before releasing the slot.
      SwingUtils.safeSwingOperation(new Runnable() {
        public void run() {
          revalidate();
          doLayout();
          repaint();
        }
      });
    } finally {
      // Clears the slot only if this thread owns it, so a worker that was never started cannot
      // clear another's slot.
      CURRENT_EXECUTING.compareAndSet(Thread.currentThread(), null);
    }
  }

  /**
   * Long.MIN_VALUE and Long.MAX_VALUE act as "no expiry", so such dates are not displayed.
   */
  private static boolean isValidExpirationCalendar(Calendar validTo) {
    return validTo != null && validTo.getTimeInMillis() != Long.MIN_VALUE && validTo.getTimeInMillis() != Long.MAX_VALUE;
  }

  private JLabel statusError(LicensingMessage message) {
    final JHtmlLabel l = new JHtmlLabel(statusErrorText(message));
    l.addLinkListener((source, link) -> WebLink.browseAsync(link));
    return l;
  }

  /**
   * Builds the description followed by the web link's HTML; with no link, only the description is
   * returned.
   */
  private String statusErrorText(LicensingMessage message) {
    String error = message.getDescription();
    if (message.getWebLink() != null) {
      error += " " + message.getWebLink().getHtml();
    }
    return error;
  }

  /**
   * One left-aligned row: bold description with the error icon, then an optional call to action,
   * then an optional clickable link.
   */
  private JComponent statusErrorLine(LicensingMessage message) {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.add(_wrap(HtmlUtils.html(HtmlUtils.fat(message.getDescription())), ERROR_ICON));
    if (message.getCallToAction() != null) {
      panel.add(new JLabel(message.getCallToAction()));
    }
    if (message.getWebLink() != null) {
      JHyperLabel webLink = new JHyperLabel(message.getWebLink().getDescription(), message.getWebLink().getLink().toString());
      webLink.addHyperlabelActionListener(new JHyperLabel.HyperLabelActionListener() {
        @Override
        public void hyperlabelClicked(String s) {
          WebLink.browseAsync(s);
        }
      });
      panel.add(webLink);
    }
    return panel;
  }

  ////////////////////// SWING-SAFE reusable helpers ///////////////////////////
  /**
   * Helper that will perform task in Swing thread
   * (waits for completion if invoked from non-Swing thread).
   */
  private void safeRemoveAll() {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      @Override
      public void run() {
        removeAll();
        revalidate();
        repaint();
      }
    });
  }

  /**
   * Helper that will perform task in Swing thread
   * (waits for completion if invoked from non-Swing thread).
   */
  private void safeAddToParent(final JComponent parent, final JComponent child) {
    SwingUtils.safeSwingOperationBlocking(() -> parent.add(child));
  }

  /**
   * Helper that will perform task in Swing thread
   * (waits for completion if invoked from non-Swing thread).
   */
  private void safeAdd(final JComponent compo, final Object layout) {
    SwingUtils.safeSwingOperationBlocking(() -> add(compo, layout));
  }

  /** Link that opens the activation dialog through the current controller. */
  private JComponent makeActivateLabel(final boolean alreadyActivated) {
    JHyperLabel result = new JHyperLabel(alreadyActivated ? "Change license" : "Activate now", new JHyperLabel.HyperLabelActionListener() {
      @Override
      public void hyperlabelClicked(@SuppressWarnings("unused") final String s) {
        // The controller is read at click time, so one set after the panel is built still takes
        // effect.
        LicenseDataPanelController theController = controller;
        if (theController != null) {
          theController.doOpenActivationDialog();
        }
      }
    });
    result.setVerticalAlignment(JLabel.TOP);
    return result;
  }

  /**
   * alignLeft selects LEFT, otherwise RIGHT; the label is always top-aligned.
   */
  private static JComponent _wrap(String text, boolean alignLeft) {
    final JLabel label = new JLabel(text);
    label.setVerticalAlignment(JLabel.TOP);
    label.setHorizontalAlignment(alignLeft ? JLabel.LEFT : JLabel.RIGHT);
    return label;
  }

  private JComponent _wrap(String text, Icon icon) {
    final JLabel label = new JLabel(text);
    label.setVerticalAlignment(JLabel.TOP);
    label.setIcon(icon);
    return label;
  }

  private void setCenterAndActivateLabel_SwingSafe(final String text, final boolean alreadyActivated) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      public void run() {
        removeAll();
        add(_wrap(text, true), BorderLayout.CENTER);
        // rightPanel was emptied by the placeholder step, so it holds only this one link.
        rightPanel.add(makeActivateLabel(alreadyActivated));
        add(rightPanel, BorderLayout.EAST);
        revalidate();
        repaint();
      }
    });
  }

  private void setBottomComponent_SwingSafe(final JComponent component) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      public void run() {
        add(component, BorderLayout.SOUTH);
        revalidate();
        repaint();
      }
    });
  }

  /**
   * Helper that will perform task in Swing thread
   * (waits for completion if invoked from non-Swing thread).
   */
  private void addEndRow_SwingSafe(final int y) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      public void run() {
        Insets insets = new Insets(0, 0, 0, 0);
        // Spans the remaining columns with weight 1.0 both ways and BOTH fill, which pushes
        // earlier rows up and left.
        GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, y, GridBagConstraints.REMAINDER, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 0, 0);
        JPanel p = new JPanel();
        gbl.setConstraints(p, c);
        grid.add(p);
      }
    });
  }

  /**
   * Helper that will perform task in Swing thread
   * (waits for completion if invoked from non-Swing thread).
   */
  private int add_SwingSafe(final int y, final Object... objs) {
    SwingUtils.safeSwingOperationBlocking(new Runnable() {
      public void run() {
        for (int x = 0; x < objs.length; x++) {
          Object obj = objs[x];
          JComponent component;
          if (obj instanceof JComponent) {
            component = (JComponent) obj;
          } else if (obj instanceof String) {
            component = _wrap((String) obj, true);
          } else if (obj instanceof TextAndIcon) {
            component = _wrap(((TextAndIcon) obj).text, ((TextAndIcon) obj).icon);
          } else {
            throw new IllegalArgumentException("Unsupported object " + obj);
          }
          int anchor = GridBagConstraints.CENTER;
          if (x == 0) {
            anchor = GridBagConstraints.EAST;
          } else if (x == objs.length - 1) {
            anchor = GridBagConstraints.WEST;
          }
          int gridwidth = (x == objs.length - 1) ? GridBagConstraints.REMAINDER : 1;
          // A 15-pixel left inset separates adjacent cells.
          Insets insets = new Insets(0, 15, 0, 0);
          GridBagConstraints c = new GridBagConstraints(GridBagConstraints.RELATIVE, y, gridwidth, 1, 1.0, 0.0, anchor, GridBagConstraints.HORIZONTAL, insets, 0, 0);
          gbl.setConstraints(component, c);
          grid.add(component);
        }
      }
    });
    return y + 1;
  }

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseDataPanel.class);
}
