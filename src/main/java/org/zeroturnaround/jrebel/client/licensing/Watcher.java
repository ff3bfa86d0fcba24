package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.LicensingImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.Licensing;

/**
 * Keeps the last licensing status and tells the listeners about new ones. The license is checked
 * when the Watcher is made and on refresh().
 */
public class Watcher {

  private static Watcher instance;

  private final JRebelLicensingImpl licensing;
  /**
   * Copy-on-write lists, so a listener may add or remove listeners while being notified; each
   * notification runs over a snapshot.
   */
  private final List<Listener> changeListeners = new CopyOnWriteArrayList<>();
  private final List<Listener> realStatusListeners = new CopyOnWriteArrayList<>();
  /**
   * Volatile, as the getters read it without the lock.
   */
  private volatile LicensingStatus lastStatus;

  private Watcher(JRebelLicensingImpl licensing) {
    this.licensing = licensing;
  }

  public static synchronized Watcher getInstance() {
    if (instance == null) {
      // Set before the first check, which hands its status back to this instance.
      instance = new Watcher(new JRebelLicensingImpl(new LicensingImpl()));
      instance.refresh();
    }
    return instance;
  }

  /** Checks the license now. */
  public LicensingStatus refresh() {
    // The check publishes through update, so lastStatus and the listeners are updated before this
    // returns.
    return licensing.checkStatus();
  }

  /**
   * Synchronized so each status is stored, compared and announced in publish order. Listeners run
   * on the publishing thread with the lock held.
   */
  synchronized void update(LicensingStatus status) {
    LicensingStatus previous = lastStatus;
    lastStatus = status;
    // On the first update previous is null and equals gives false, so change listeners always hear
    // the first status.
    if (!status.equals(previous)) {
      changeListeners.forEach(listener -> listener.statusChanged(status));
    }
    // A pending activation is still stored and still reaches change listeners.
    if (!(status.hasActivationStatus() && status.getActivationStatus().isPending())) {
      realStatusListeners.forEach(listener -> listener.statusChanged(status));
    }
  }

  public LicensingStatus getLastLicensingStatus() {
    return lastStatus;
  }

  /** Null when the last status has no license. */
  public Licensing.SDKLicenseInfo getLastLicensingInfo() {
    return lastStatus == null ? null : lastStatus.license;
  }

  public JRebelLicensing getLicensing() {
    return licensing;
  }

  /** The listener hears each status that differs from the one before. */
  public void listenForLicenseChange(Listener listener) {
    changeListeners.add(listener);
  }

  public void removeLicenseChangeListener(Listener listener) {
    changeListeners.remove(listener);
  }

  /** The listener hears each status except a pending activation. */
  public void listenForRealLicenseStatus(Listener listener) {
    realStatusListeners.add(listener);
  }

  public interface Listener {
    void statusChanged(LicensingStatus status);
  }
}
