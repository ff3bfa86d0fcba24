/*
 * Picks one IDENotifications for the whole process during class initialization: it loads a named
 * implementation reflectively and, if that class is absent, uses an instance whose methods do
 * nothing, so getInstance never returns null.
 */
package org.zeroturnaround.javarebel;

public class IDENotificationsFactory {

  private static final IDENotifications INSTANCE;
  static {
      IDENotifications inst = null;
      try {
          // A missing class is expected here and leaves inst null for the fallback below.
          Class<?> clazz = Class.forName("com.talnolio.javarebel.notify.IDENotificationsImpl");
          inst = (IDENotifications) clazz.newInstance();
      } catch (final ClassNotFoundException e) {
          //ignore
      } catch (final InstantiationException e) {
          e.printStackTrace();
          // Rethrowing from the static block makes class initialization fail, so any later use of
          // this factory throws an error.
          throw new RuntimeException(e);
      } catch (final IllegalAccessException e) {
          e.printStackTrace();
          throw new RuntimeException(e);
      }
      if (inst == null) {
          // no implementation available: notifications are silently dropped
          inst = new IDENotifications() {
              @Override
              public void notify(String title, String message, IDENotificationLevel level, IDENotificationType type) {
              }

              @Override
              public void consoleNotify(String title, String message, IDENotificationLevel level, IDENotificationType type) {
              }
          };
      }
      INSTANCE = inst;
  }

  public static IDENotifications getInstance() {
      return INSTANCE;
  }

}
