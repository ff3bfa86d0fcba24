package org.zeroturnaround.jrebel.ide.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import testsupport.TestHost;

class JHtmlLabelTest {
  static { TestHost.install(); }

  @Test
  void onlyAClickOnTheLinkTextReportsItsHref() {
    List<String> links = new ArrayList<>();
    SwingUtils.safeSwingOperationBlocking(() -> {
      JHtmlLabel label = new JHtmlLabel("<html>Seat refused.<a href=\"https://example.org/renew\">Renew</a> later</html>");
      label.addLinkListener((source, link) -> links.add(source == label ? link : "wrong source"));
      // Sizing the label to its preferred size lays out the text at the widths that FontMetrics
      // measures.
      label.setSize(label.getPreferredSize());
      FontMetrics metrics = label.getFontMetrics(label.getFont());
      int linkStart = metrics.stringWidth("Seat refused.");
      int linkEnd = linkStart + metrics.stringWidth("Renew");
      // The clicks fall 1 px before the link, at its middle, 1 px after it, and at the label's
      // end. Only the middle one may report.
      for (int x : new int[] {linkStart - 1, (linkStart + linkEnd) / 2, linkEnd + 1, label.getWidth() - 1}) {
        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, x, label.getHeight() / 2, 1, false));
      }
    });
    assertEquals(List.of("https://example.org/renew"), links);
  }
}
