package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.AttributeSet;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * A label of HTML text whose links can be clicked: a click on a link tells the listeners its href.
 */
public class JHtmlLabel extends JLabel {
  private static final long serialVersionUID = 1L;

  public interface LinkListener {
    void linkClicked(JHtmlLabel source, String link);
  }

  private final List<LinkListener> listeners = new ArrayList<>();

  public JHtmlLabel(String html) {
    super(html);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Only clicks on a link reach the listeners; a click elsewhere on the label does nothing.
        String link = getLinkAt(e.getPoint());
        if (link != null) {
          for (LinkListener listener : listeners) {
            listener.linkClicked(JHtmlLabel.this, link);
          }
        }
      }
    });
  }

  public void addLinkListener(LinkListener listener) {
    listeners.add(listener);
  }

  /** The href of the link under the point, or null when the point is not on a link. */
  private String getLinkAt(Point point) {
    // The look and feel renders HTML text through this view; plain text has none.
    View view = (View) getClientProperty(BasicHTML.propertyKey);
    // Without an HTML view the text is plain and cannot hold a link.
    if (view == null || !(view.getDocument() instanceof HTMLDocument)) {
      return null;
    }
    // The view lays out only within the text rectangle, so points on the icon or in the insets are
    // not links.
    Rectangle textBounds = getTextBounds();
    if (!textBounds.contains(point)) {
      return null;
    }
    // Maps the point to a character offset in the document; the bias array is required by the
    // call, and its result is not read.
    int offset = view.viewToModel(point.x, point.y, textBounds, new Position.Bias[1]);
    // A character inside an anchor carries the A tag as an attribute holding the anchor's own
    // attributes; other text has none.
    AttributeSet anchor = (AttributeSet) ((HTMLDocument) view.getDocument()).getCharacterElement(offset).getAttributes().getAttribute(HTML.Tag.A);
    // An anchor with no href gives null, which counts as no link.
    return anchor == null ? null : (String) anchor.getAttribute(HTML.Attribute.HREF);
  }

  /** Where the label paints its text, laid out as the label's UI does. */
  private Rectangle getTextBounds() {
    Insets insets = getInsets();
    Rectangle viewBounds = new Rectangle(insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom);
    Rectangle iconBounds = new Rectangle();
    Rectangle textBounds = new Rectangle();
    // Must use the same alignment, text position and gap as the label's painting, or clicks map to
    // the wrong characters.
    SwingUtilities.layoutCompoundLabel(this, getFontMetrics(getFont()), getText(), getIcon(), getVerticalAlignment(), getHorizontalAlignment(),
        getVerticalTextPosition(), getHorizontalTextPosition(), viewBounds, iconBounds, textBounds, getIconTextGap());
    return textBounds;
  }
}
