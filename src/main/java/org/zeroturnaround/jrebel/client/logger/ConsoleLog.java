package org.zeroturnaround.jrebel.client.logger;

/**
 * A log whose messages are also printed to the console of the process.
 */
public class ConsoleLog extends Log {
  private static final long serialVersionUID = 1L;

  private ConsoleLog(String name) {
    // Echo on: each message is also printed to standard output.
    super(RebelConfigurator.getContext().getLogger(name), true);
  }

  public static ConsoleLog getInstance(Class<?> clazz) {
    // A new instance on each call.
    return new ConsoleLog(clazz.getName());
  }
}
