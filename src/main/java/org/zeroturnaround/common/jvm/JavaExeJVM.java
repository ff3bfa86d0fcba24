/*
 * Describes a JVM by its java executable and learns its system properties by running that
 * executable with -XshowSettings:properties -version, then parsing standard error. The constructor
 * canonicalizes the path and, unless it is the bare java command, records the file's modification
 * time and whether a j9vm folder sits beside it. Property values gather in javaProps, and the
 * executable runs again only when a requested key is not cached yet. A failed run is logged and
 * yields an empty map, so nothing is cached and the next request tries again.
 */
package org.zeroturnaround.common.jvm;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JavaExeJVM extends AbstractJavaVM {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JavaExeJVM.class);

  /**
   * Configurable through RebelConf, with a default of 3 seconds; for example, a value of 5 gives
   * 5000 ms below.
   */
  private static final int SYSTEM_PROP_EVAL_TIMEOUT_SECONDS = RebelConf.getInteger("rebel.ide.jvm_eval.timeout_seconds", 3);
  private static final int SYSTEM_PROP_EVAL_TIMEOUT_MS_NORMAL = (int) TimeUnit.SECONDS.toMillis(SYSTEM_PROP_EVAL_TIMEOUT_SECONDS);
  /**
   * The fixed 10 second limit used only by cacheJvmProperties, for runs that may be slow.
   */
  private static final int SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG = (int) TimeUnit.SECONDS.toMillis(10);

  private final String pathToJava;
  private final Map<String, String> javaProps = new HashMap<String, String>();
  private final long lastModified;
  private final boolean hasJ9VMFolder;
  /**
   * Keeps repeated failures from filling the log with the same stack trace.
   */
  private boolean hasLoggedStacktraceForEval = false;

  /** The path is canonicalized unless it is the plain "java" command. */
  public JavaExeJVM(String pathToJavaExe) {
    pathToJava = getCanonicalPath(pathToJavaExe);
    long lastModified = 0;
    boolean hasJ9VMFolder = false;
    log.debug("JavaExeJVM: pathToJava={}", pathToJava);
    // The bare command has no file to inspect, so lastModified stays 0 and hasJ9VMFolder stays
    // false.
    if (!"java".equals(pathToJava)) {
      File javaFile = new File(pathToJava);
      lastModified = javaFile.lastModified();
      hasJ9VMFolder = new File(javaFile.getParent(), "j9vm").exists();
    }
    this.lastModified = lastModified;
    this.hasJ9VMFolder = hasJ9VMFolder;
    log.debug("JavaExeJVM: hasJ9VMFolder={}", hasJ9VMFolder);
  }

  private static String getCanonicalPath(String pathToJava) {
    if ("java".equals(pathToJava)) {
      return "java";
    }

    try {
      return new File(pathToJava).getCanonicalFile().getPath();
    } catch (IOException e) {
      log.warn(e);
      return pathToJava;
    }
  }

  @Override
  @NotNull
  public String pathToJavaExe() {
    return pathToJava;
  }

  @Override
  public long lastModified() {
    return lastModified;
  }

  @Override
  public boolean isIBM() {
    // True when the folder is present, even if the reported vendor string says otherwise.
    return hasJ9VMFolder || super.isIBM();
  }

  @Override
  @NotNull
  public Map<String, String> getVersionProperties() {
    // Returns the cached map without running java when cacheJvmProperties has already stored every
    // key.
    return evaluateSystemProperties(JVMUtil.JVM_PROPERTIES);
  }

  @Override
  public void cacheJvmProperties() {
    log.debug("Trying to look up jvm properties with longer timeout of {} ms", SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG);
    evaluateSystemProperties(JVMUtil.JVM_PROPERTIES, SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG);
  }

  @NotNull
  public Map<String, String> evaluateSystemProperties(@NotNull List<String> properties) {
    return evaluateSystemProperties(properties, SYSTEM_PROP_EVAL_TIMEOUT_MS_NORMAL);
  }

  /** Runs the java executable only if some of the requested properties are not cached yet. */
  @NotNull
  public Map<String, String> evaluateSystemProperties(@NotNull List<String> properties, int timeOutInMs) {
    // If JVM_PROPERTIES is cached, a request for any subset of it returns without running java;
    // one missing key runs it for the whole requested list. The returned map is the full cache and
    // may hold more keys than were asked for.
    if (javaProps.keySet().containsAll(properties)) {
      return javaProps;
    }
    javaProps.putAll(execJavaAndReadMap(properties, timeOutInMs));
    return javaProps;
  }

  private Map<String, String> getJvmSystemProperties(@NotNull List<String> properties, int timeOutInMs) throws IOException {
    // -version makes the JVM exit right after printing, and the settings listing goes to standard
    // error, which is why errorOutput is parsed.
    List<String> allArgs = Arrays.asList(pathToJava, "-XshowSettings:properties", "-version");
    log.debug("JavaExeJVM.evaluateSystemProperties command= {}", allArgs);
    log.debug("Using timeout of {} ms", timeOutInMs);
    SafeExec.ExecResult result = new SafeExec("UTF-8")
      .setTimeOutInMs(timeOutInMs)
      .setWorkDir(getJavaWorkDir())
      .exec(allArgs.toArray(new String[0]));
    log.info("Resolving system props finished with exitCode: {}", result.exitCode);
    // Every requested key starts as "", so after a successful run a key that was not printed is
    // cached as "" and is not looked up again.
    HashMap<String, String> map = new HashMap<String, String>();
    for (String prop : properties) {
      map.put(prop, "");
    }
    // Parse std error for system properties
    for (String line : result.errorOutput.split("\n")) {
      // For the line "    java.specification.version = 11", the trimmed key is
      // java.specification.version and the value is "11".
      String[] parts = line.split("=");
      String key = parts[0].trim();
      // Only requested keys are kept; other printed properties are ignored.
      if (parts.length > 1 && map.containsKey(key)) {
        map.put(key, parts[1].trim());
      }
    }
    // A run that failed or printed none of the keys is not cached, so the next call runs java again.
    if (result.exitCode != 0 || map.values().stream().allMatch(String::isEmpty)) {
      throw new IOException("No system properties read, exit code " + result.exitCode);
    }
    return map;
  }

  @Nullable
  private File getJavaWorkDir() {
    if ("java".equals(pathToJava)) {
      return null;
    }
    return new File(pathToJava).getParentFile();
  }

  @NotNull
  private Map<String, String> execJavaAndReadMap(@NotNull List<String> properties, int timeOutInMs) {
    // Timed in finally so the duration is logged on both success and failure.
    long start = System.currentTimeMillis();
    try {
      return getJvmSystemProperties(properties, timeOutInMs);
    } catch (Exception e) {
      String messageFormat = "Unable to read system properties, path: `{}`, props: {}";
      if (hasLoggedStacktraceForEval) {
        log.warn(messageFormat, pathToJava, properties);
      } else {
        log.warn(messageFormat, pathToJava, properties, e);
        // The stack trace is logged only once per instance.
        hasLoggedStacktraceForEval = true;
      }
    } finally {
      long took = System.currentTimeMillis() - start;
      log.info("Evaluating jvm properties took {} ms", took);
    }
    // Returned on any failure; putAll then adds nothing, leaving the keys uncached.
    return Collections.emptyMap();
  }
}
