package com.talnolio.javarebel.conf;

public class Environment {

  private final String name;
  private final String headlessUrl;
  private final String zeroturnaroundComUrl;

  Environment(String name, String headlessUrl, String zeroturnaroundComUrl) {
    this.name = name;
    this.headlessUrl = headlessUrl;
    this.zeroturnaroundComUrl = zeroturnaroundComUrl;
  }

  public String getName() {
    return name;
  }

  public String getHeadlessUrl() {
    return headlessUrl;
  }

  public String getZeroturnaroundComUrl() {
    return zeroturnaroundComUrl;
  }

}
