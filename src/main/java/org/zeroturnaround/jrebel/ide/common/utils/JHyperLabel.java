package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * A label shown as a link (the text is HTML); a click tells its listeners the link's target.
 */
public class JHyperLabel extends JLabel {
  private static final long serialVersionUID = 1L;

  public interface HyperLabelActionListener {
    /** @param link the label's target, null for a label made with a listener */
    void hyperlabelClicked(String link);
  }

  private final String link;
  private final List<HyperLabelActionListener> listeners = new ArrayList<>();

  public JHyperLabel(String text, String link) {
    // The text goes into the HTML as given; the empty href only makes it render as a link.
    super("<html><a href=\"\">" + text + "</a></html>");
    this.link = link;
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        for (HyperLabelActionListener listener : listeners) {
          // Every click reports the target given at construction, not an href from the markup.
          listener.hyperlabelClicked(JHyperLabel.this.link);
        }
      }
    });
  }

  public JHyperLabel(String text, HyperLabelActionListener listener) {
    // The cast picks the String constructor; a bare null would be ambiguous between the two.
    this(text, (String) null);
    addHyperlabelActionListener(listener);
  }

  public void addHyperlabelActionListener(HyperLabelActionListener listener) {
    listeners.add(listener);
  }
}
