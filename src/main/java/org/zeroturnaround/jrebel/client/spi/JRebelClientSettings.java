package org.zeroturnaround.jrebel.client.spi;

/**
 * What the IDE plugin tells about itself and the IDE it runs in.
 */
public class JRebelClientSettings {

  /**
   * Immutable: every field is set once in the constructor.
   */
  private final Product product;
  private final String ideName;
  private final String ideProduct;
  private final String ideVersion;
  private final String idePlatformVersion;
  private final String idePluginVersion;
  private final String coreVersion;

  /**
   * The values are kept as given, nulls included.
   */
  public JRebelClientSettings(Product product, String ideName, String ideProduct, String ideVersion,
                              String idePlatformVersion, String idePluginVersion, String coreVersion) {
    this.product = product;
    this.ideName = ideName;
    this.ideProduct = ideProduct;
    this.ideVersion = ideVersion;
    this.idePlatformVersion = idePlatformVersion;
    this.idePluginVersion = idePluginVersion;
    this.coreVersion = coreVersion;
  }

  public Product getProduct() {
    return product;
  }

  public String getIdeName() {
    return ideName;
  }

  public String getIdeProduct() {
    return ideProduct;
  }

  public String getIdeVersion() {
    return ideVersion;
  }

  public String getIdePlatformVersion() {
    return idePlatformVersion;
  }

  public String getIdePluginVersion() {
    return idePluginVersion;
  }

  public String getCoreVersion() {
    return coreVersion;
  }
}
