import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.Product;
import org.zeroturnaround.jrebel.ide.common.build.info.BuildInfoProvider;
import org.zeroturnaround.jrebel.ide.common.build.info.LongPollingBuildInfoHandler;
import org.zeroturnaround.jrebel.ide.common.http.server.IDEPluginHTTPServer;
import org.zeroturnaround.jrebel.ide.common.http.server.RequestDelegator;
import org.zeroturnaround.jrebel.ide.common.http.server.RequestHandler;
import org.zeroturnaround.jrebel.ide.common.metrics.IdeStatsSender;
import org.zeroturnaround.jrebel.ide.common.notifications.CommonCommandHandler;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseExpiringNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.OfflineLeaseNotification;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.nps.IdeNPSShower;
import org.zeroturnaround.jrebel.ide.common.nps.NPSListener;
import org.zeroturnaround.jrebel.ide.common.ui.licenseinfo.LicenseDataPanel;

/**
 * Example host: plays the IDE plugin's part on the console. Standard input stands for the IDE's own
 * events: "build start", "build end", "click <link>" and "quit".
 */
public class IdeHost {

  /**
   * Copy-on-write, so the console loop can call these listeners while the server's threads add new
   * ones.
   */
  static final List<BuildInfoProvider.BuildStatusListener> buildListeners = new CopyOnWriteArrayList<>();

  public static void main(String[] args) throws Exception {
    // The client adapter and IDE instance are installed before the server and notifiers below are
    // made.
    JRebelClientAdapter.setInstance(new JRebelClientAdapter() {
      final JRebelClientSettings settings =
          new JRebelClientSettings(Product.INTELLIJ, "Example IDE", "EX", "1.0", "1.0.0", "1.0.0", "1.0.0");

      @Override
      public JRebelClientSettings getClientSettings() {
        return settings;
      }

      @Override
      public boolean isSetupGuideOpened() {
        return false;
      }
    });
    IdeInstance.setInstance(new IdeInstance() {
      @Override
      public List<? extends IdeModule> getModules() {
        return List.of();
      }

      @Override
      public boolean isExternalAutoconvertDisabled() {
        return false;
      }
    });
    // Prints each notification as "[area level] title: message".
    UserNotifications.getInstance().addListener((event, source, notification) -> System.out.println(
        "[" + notification.getArea() + " " + notification.getLevel() + "] " + notification.getMessage().getTitle() + ": " + notification.getMessage().getMessage()));

    String serverId = "example-ide";
    // The same id names the server and the notification handler.
    IDEPluginHTTPServer server = new IDEPluginHTTPServer(serverId, new RequestDelegator(new RequestHandler[] {
        new LongPollingBuildInfoHandler(buildListeners::add),
        new org.zeroturnaround.jrebel.ide.common.notifications.handlers.RequestHandler(serverId)}));
    server.start();
    System.out.println("Agent server: " + server.getNotificationUrl());

    new LicenseExpiringNotifier().init();
    OfflineLeaseNotification.init();
    SupportDialogOnboardingNotifier.show();
    new IdeStatsSender(() -> new com.talnolio.jrebel.remoting.metrics.RemotingMetrics() {
      @Override
      public com.talnolio.jrebel.remoting.metrics.provider.MessagingCallbackProvider getMessagingCallbackProvider() {
        return () -> message -> System.out.println("[stats] sent " + message.getEvent());
      }

      @Override
      public com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider getPropertiesProvider() {
        return () -> Map.of("ide-name", "Example IDE");
      }

      @Override
      public com.talnolio.jrebel.remoting.metrics.provider.AdditionalMetricsPropertiesProvider getRemoteServerStatsProvider() {
        return () -> Map.of("remote-servers", 0);
      }
    }).init();
    IdeNPSShower.init(0, new IdeNPSShower.Controller() {
      @Override
      public int getActiveRemoteServerCount() {
        return 0;
      }

      @Override
      public void doShow(NPSListener listener) {
        // A console cannot show the survey form: it is shown and closed at once.
        System.out.println("[nps] the survey is due");
        // Calling onShow and then onCancel reports the survey as shown and then dismissed.
        listener.onShow();
        listener.onCancel();
      }

      @Override
      public boolean canShow() {
        return true;
      }
    });

    LicensingStatus status = Watcher.getInstance().refresh();
    // With an error this prints the error text, otherwise the license.
    System.out.println("License status: " + (status.hasError() ? status.errorMessage.getText() : status.license));
    // The license panel appears only where a display exists; headless runs stay console-only.
    if (!GraphicsEnvironment.isHeadless()) {
      // Swing components are made and shown on the event dispatch thread.
      SwingUtilities.invokeLater(() -> {
        LicenseDataPanel panel = new LicenseDataPanel();
        panel.setController(() -> System.out.println("[panel] open the activation dialog"));
        JFrame frame = new JFrame("License");
        frame.add(panel);
        frame.setSize(600, 300);
        frame.setVisible(true);
      });
    }

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // The loop ends at end of input or on "quit"; whitespace around a command is ignored.
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
      line = line.trim();
      if (line.equals("build start")) {
        buildListeners.forEach(BuildInfoProvider.BuildStatusListener::started);
      } else if (line.equals("build end")) {
        buildListeners.forEach(BuildInfoProvider.BuildStatusListener::ended);
      } else if (line.startsWith("click ")) {
        // "click  x " gives the link "x".
        String link = line.substring("click ".length()).trim();
        System.out.println("handled " + link + ": " + CommonCommandHandler.handle(link));
      } else if (!line.isEmpty()) {
        System.out.println("Commands: build start | build end | click <link> | quit");
      }
    }
    server.stop();
    // Exits even while the Swing frame or other non-daemon threads are still running.
    System.exit(0);
  }
}
