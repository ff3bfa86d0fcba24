package org.zeroturnaround.common.jvm;

import io.vavr.control.Option;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

class JVMUtil {

  /** The properties that AbstractJavaVM reads. */
  static final List<String> JVM_PROPERTIES = Arrays.asList(
      "java.vm.name", "java.vm.version", "java.vm.info", "java.vm.vendor", "os.arch", "java.specification.version");

  /**
   * Tried in this order, so bin/java wins over jre/bin/java when both exist.
   */
  private static final String[] JAVA_EXECUTABLES = {"bin/java", "bin/java.exe", "jre/bin/java", "jre/bin/java.exe"};

  /** E.g. "OpenJDK 64-Bit Server VM 17.0.2+8 (mixed mode) Eclipse Adoptium amd64"; blank parts are left out. */
  static String getDetailedJavaVersion(String vmName, String vmVersion, String vmInfo, String vmVendor, String osArch) {
    // Example: name "A", blank version, info "x", vendor "V", arch "amd64" gives "A (x) V amd64".
    String info = StringUtils.isBlank(vmInfo) ? null : "(" + vmInfo + ")";
    return Stream.of(vmName, vmVersion, info, vmVendor, osArch)
        .filter(StringUtils::isNotBlank)
        .collect(Collectors.joining(" "));
  }

  /** The java executable under the Java home, if there is one. */
  static Option<String> getPathToJava(File javaHome) {
    // The first candidate that is a regular file; none gives an empty Option.
    return Option.ofOptional(Arrays.stream(JAVA_EXECUTABLES)
        .map(path -> new File(javaHome, path))
        .filter(File::isFile)
        .map(File::getPath)
        .findFirst());
  }
}
