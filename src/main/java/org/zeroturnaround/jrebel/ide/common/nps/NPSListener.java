package org.zeroturnaround.jrebel.ide.common.nps;

/**
 * Told by the host what happened to the NPS form it shows.
 */
public interface NPSListener {

  /** The form is displayed. */
  void onShow();

  /** The form was closed without a score. */
  void onCancel();

  /** The user sent a score, 0 to 10. */
  void onSelected(int score);
}
