package org.zeroturnaround.common.args;

/**
 * The value of a command-line argument, read from and written back to its text.
 */
abstract class ArgValue<T> {

  protected final T value;

  ArgValue(T value) {
    this.value = value;
  }

  public abstract String asString(ArgFormatter formatter);

  /**
   * Parses text into a value of the same kind as this one.
   */
  public abstract ArgValue<T> fromString(String value);
}
