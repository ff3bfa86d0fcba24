package org.zeroturnaround.jrebel.ide.common.utils;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons from the resources folder "icons" beside this class.
 */
public class Icons {

  /** @param name a PNG image's name without the extension, e.g. "errorsOK" */
  public static Icon getIcon(String name) {
    // The path is relative to this class's package; a name without a PNG there gives a null URL.
    return new ImageIcon(Icons.class.getResource("icons/" + name + ".png"));
  }

  /**
   * A new icon on each call, since an animation repaints through the image observer that the
   * caller sets on it.
   *
   * @param fileName the image's file name, e.g. "progressicon.gif"
   */
  public static ImageIcon getAnimatedIcon(String fileName) {
    return new ImageIcon(Icons.class.getResource("icons/" + fileName));
  }
}
