package org.zeroturnaround.common.jvm;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Read-only view of a Java installation: its executable, vendor and version details.
 */
public interface JavaVM {

  /**
   * @return path to java executable that corresponds to this jvm
   */
  @NotNull
  String pathToJavaExe();

  /**
   * @return true if the Java VM comes from IBM
   */
  boolean isIBM();

  /**
   * @return true if this jvm needs the rebel bootstrap
   */
  boolean needsRebelBootstrap();

  /**
   * @return last modified time of the java executable
   */
  long lastModified();

  boolean isJava9OrLater();

  boolean isJava11OrLater();

  @NotNull
  String getDetailedVersion();

  @NotNull
  Map<String, String> getVersionProperties();

  int getJavaVersionNumber();

  /**
   * Loads the version properties ahead of time, possibly with a longer timeout, so later lookups
   * can use the cached values.
   */
  void cacheJvmProperties();
}
