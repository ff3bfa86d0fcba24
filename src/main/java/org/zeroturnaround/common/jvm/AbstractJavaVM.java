package org.zeroturnaround.common.jvm;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The version number is computed once per instance and cached; 0, for a version that could not be
 * read, is not cached.
 */
public abstract class AbstractJavaVM implements JavaVM {

  private Integer javaVersionNumber = null;

  @Override
  public boolean needsRebelBootstrap() {
    return isIBM();
  }

  @Override
  @NotNull
  public String getDetailedVersion() {
    Map<String, String> props = getVersionProperties();
    String vmName = props.get("java.vm.name");
    String vmVersion = props.get("java.vm.version");
    String vmInfo = props.get("java.vm.info");
    String vmVendor = props.get("java.vm.vendor");
    String osArch = props.get("os.arch");
    return JVMUtil.getDetailedJavaVersion(vmName, vmVersion, vmInfo, vmVendor, osArch);
  }

  @Override
  public boolean isIBM() {
    String vendor = getVersionProperties().get("java.vm.vendor");
    return vendor != null && vendor.contains("IBM");
  }

  @Override public boolean isJava9OrLater() {
    return getJavaVersionNumber() >= 9;
  }

  @Override public boolean isJava11OrLater() {
    return getJavaVersionNumber() >= 11;
  }

  @Override public int getJavaVersionNumber() {
    if (javaVersionNumber == null || javaVersionNumber == 0) {
      javaVersionNumber = lookupJavaVersionNumber();
    }
    return javaVersionNumber;
  }

  /**
   * Handles both version schemes: "1.8" yields 8 from the part after the dot, while "11" is parsed
   * whole. A missing or empty property yields 0.
   */
  private int lookupJavaVersionNumber() {
    Map<String, String> properties = getVersionProperties();
    String version = properties.get("java.specification.version");
    if (StringUtils.isEmpty(version)) {
      return 0;
    }
    if (version.indexOf('.') != -1) {
      String minor = version.split("\\.")[1];
      return Integer.parseInt(minor);
    }
    return Integer.parseInt(version);
  }
}
