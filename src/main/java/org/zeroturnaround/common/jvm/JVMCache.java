package org.zeroturnaround.common.jvm;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Process-wide cache of JavaVM objects keyed by the path string as given. All access is
 * synchronized, since the map is a plain HashMap.
 */
public class JVMCache {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JVMCache.class);

  private static JVMCache instance = new JVMCache();

  private final Map<String, JavaVM> byPath = new HashMap<String, JavaVM>();

  private JVMCache() {
  }

  public static synchronized JVMCache getInstance() {
    return instance;
  }

  @NotNull
  public synchronized JavaVM getJavaExeJVM(String pathToJava) {
    // An entry is replaced only when the file on disk is newer than when it was inspected; an
    // older or equal timestamp keeps the cached instance and its cached properties.
    JavaVM vm = byPath.get(pathToJava);
    if (vm == null) {
      vm = new JavaExeJVM(pathToJava);
      byPath.put(pathToJava, vm);
    } else if (!"java".equals(pathToJava)) { // plain "java" has no file whose modification could be checked
      // lastModified may have changed, e.g. because java binary was upgraded.
      // If it has changed, we create a new JavaVM and keep the new one instead.
      try {
        File newJava = new File(pathToJava).getCanonicalFile();
        if (vm.lastModified() < newJava.lastModified()) {
          vm = new JavaExeJVM(pathToJava);
          byPath.put(pathToJava, vm);
        }
      } catch (IOException ignore) {}
    }
    return vm;
  }

  @NotNull
  public synchronized JavaVM getJavaHomeJVM(String javaHome) {
    log.debug("JVMCache.getJavaHomeJVM() path=" + javaHome);
    JavaVM vm = byPath.get(javaHome);
    if (vm == null) {
      vm = new JavaHomeJVM(javaHome);
      byPath.put(javaHome, vm);
    } else {
      // lastModified may have changed, e.g. because java binary was upgraded.
      // If it has changed, we create a new JavaVM and keep the new one instead.
      JavaHomeJVM newVM = new JavaHomeJVM(javaHome);
      if (vm.lastModified() < newVM.lastModified()) {
        vm = newVM;
        byPath.put(javaHome, vm);
      }
    }
    return vm;
  }
}
