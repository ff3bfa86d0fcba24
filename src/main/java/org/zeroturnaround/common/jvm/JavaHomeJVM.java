/*
 * Builds a JavaExeJVM from a Java home folder, using JVMUtil.getPathToJava to find the executable
 * inside it and keeping the home for callers. If no executable is found, the instance still runs
 * the bare java command, so callers should check isValid, which repeats that lookup.
 */
package org.zeroturnaround.common.jvm;

import java.io.File;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JavaHomeJVM extends JavaExeJVM {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JavaHomeJVM.class);

  public final File javaHome;

  public JavaHomeJVM(String javaHome) {
    this(new File(javaHome));
  }

  /** Falls back to the plain "java" command if no java executable is found in the given home. */
  public JavaHomeJVM(File javaHome) {
    super(JVMUtil.getPathToJava(javaHome).getOrElse("java"));
    log.debug("JavaHomeJVM() javaHome={}", javaHome);
    this.javaHome = javaHome;
  }

  public static boolean isValid(String javaHome) {
    return JVMUtil.getPathToJava(new File(javaHome)).isDefined();
  }

  public boolean isValid() {
    return JVMUtil.getPathToJava(getJavaHome()).isDefined();
  }

  public File getJavaHome() {
    return javaHome;
  }

}
