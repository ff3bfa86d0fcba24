package org.zeroturnaround.jrebel.ide.common.build.info;

/**
 * The IDE's build events.
 */
public interface BuildInfoProvider {

  void registerBuildStatusListener(BuildStatusListener listener);

  interface BuildStatusListener {

    void started();

    void ended();
  }
}
