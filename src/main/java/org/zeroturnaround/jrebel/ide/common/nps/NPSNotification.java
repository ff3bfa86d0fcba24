/*
 * A modeless, undecorated dialog tied to a parent window that asks for a score from 0 to 10. The
 * constructor builds four stacked rows, packs the dialog, places it and listens to the parent so
 * it follows the parent's moves and resizes. Picking a radio button only sets a pending choice.
 * Clicking Send feedback turns that choice into the value getRating returns. Every way of closing
 * goes through dispose, which also detaches the parent listener, and subclasses supply the icons
 * and the position.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.NPSStartup;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * ToolTip like dialog.
 */
public abstract class NPSNotification extends JDialog {

  /**
   * The identifier of an icon.
   */
  public enum IconID {
    JREBEL_WHITE_THEME_ICON,
    CLOSE_VIEW_ECLIPSE,
  }

  private static final long serialVersionUID = -5102601349134379740L;

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NPSNotification.class);

  /**
   * Fill of the content pane. The inner panels are non-opaque, so it shows behind every row.
   */
  private static final Color BACKGROUND_GREEN = new Color(149, 193, 31);
  private static final Color DESCRIPTION_GREEN = new Color(68, 88, 14);
  private static final Color SUBMIT_GREEN = new Color(48, 63, 10);

  /**
   * Owner of the dialog, and the component whose moves and resizes trigger relocation.
   */
  protected final Window parent;

  /**
   * Selected radio button.
   */
  private final AtomicInteger selectedRadiobutton = new AtomicInteger(-1);

  /**
   * Selected user rating.
   */
  private final AtomicInteger selectedRating = new AtomicInteger(-1);

  /**
   * Kept in a field so dispose can remove this exact instance from the parent.
   */
  private final ComponentListener npsComponentListener = new ComponentAdapter() {
    @Override
    public void componentMoved(ComponentEvent e) {
      relocateNotification();
    }

    @Override
    public void componentResized(ComponentEvent e) {
      relocateNotification();
    }
  };

  /**
   * getIconForID and relocateNotification run inside this constructor, before any subclass
   * constructor body, so overrides cannot rely on fields set there.
   */
  public NPSNotification(@NotNull Window parent) {
    super(parent, ModalityType.MODELESS);

    this.parent = parent;

    setUndecorated(true);
    setResizable(false);
    makeContent();
  }

  public abstract Icon getIconForID(IconID id);

  /**
   * Get user selected rating from notification.
   *
   * @return rating entered by user.
   */
  public int getRating() {
    // Returns -1 until Send feedback is clicked with a choice made. Closing through the icon
    // resets it to -1.
    return selectedRating.get();
  }

  /**
   * Create notification content, all components and layouts.
   */
  private void makeContent() {
    Container contentPane = getContentPane();
    contentPane.setLayout(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    // A fixed column with RELATIVE rows stacks each added panel below the previous one, in the
    // order they are added.
    constraints.gridy = GridBagConstraints.RELATIVE;
    constraints.weightx = 100;
    constraints.weighty = 100;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    // add main title with rebel logo
    contentPane.add(createTitleArea(), constraints);

    // add radio button panel
    contentPane.add(createRatingButtonsArea(), constraints);

    // add description
    contentPane.add(createGradeDescription(), constraints);

    // This is set after the first three adds, so only the last row gets the 8-pixel bottom margin.
    constraints.insets = createInsets(0, 0, 8, 0);
    // add button for sending rating
    contentPane.add(createBottomButtonPanel(), constraints);

    // Packing first means the dialog already has its final size when relocateNotification is first
    // called.
    pack();
    createWindowShape();
  }

  private void createWindowShape() {
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent windowEvent) {
        // Routes a close request through the overridden dispose, so the parent listener is
        // detached too.
        dispose();
      }
    });

    getContentPane().setBackground(BACKGROUND_GREEN);
    setBackground(DESCRIPTION_GREEN);

    relocateNotification();

    // Registered after the first placement; dispose removes it again.
    parent.addComponentListener(npsComponentListener);
  }

  /**
   * Calculates and defines position of notification on the screen.
   */
  protected abstract void relocateNotification();

  private JPanel createTitleArea() {
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = GridBagConstraints.RELATIVE;
    constraints.gridy = 0;
    constraints.weightx = 100;
    constraints.fill = GridBagConstraints.BOTH;
    // Insets run top, left, bottom, right, so the logo gets 8 above and to the left and 16 to its
    // right.
    constraints.insets = createInsets(8, 8, 0, 16);
    constraints.anchor = GridBagConstraints.WEST;

    // Logo
    JLabel rebelIcon = new JLabel();
    rebelIcon.setIcon(getIconForID(IconID.JREBEL_WHITE_THEME_ICON));
    result.add(rebelIcon, constraints);

    // With weights of 100, 1000 and 1 for logo, title and close icon, nearly all extra width goes
    // to the title.
    constraints.weightx = 1000;
    constraints.insets = createInsets(8, 8, 0, 8);

    // Title text
    JLabel label = new JLabel();
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    label.setForeground(Color.WHITE);
    label.setText("<html>How likely would you be to recommend<br/>JRebel to a friend or colleague?</html>");
    constraints.anchor = GridBagConstraints.CENTER;
    result.add(label, constraints);

    // add close button
    constraints.weightx = 1;
    constraints.anchor = GridBagConstraints.NORTHEAST;
    constraints.insets = createInsets(0, 16, 0, 8);

    JLabel exitButton = new JLabel(getIconForID(IconID.CLOSE_VIEW_ECLIPSE));
    exitButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    exitButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Both values go back to -1, so getRating reports no rating after this close even if a
        // button was picked.
        selectedRadiobutton.set(-1);
        selectedRating.set(-1);
        dispose();
      }
    });
    result.add(exitButton, constraints);

    return result;
  }

  @Override
  public void dispose() {
    super.dispose();

    // Without this removal, later parent moves would keep calling relocateNotification on the
    // closed dialog.
    parent.removeComponentListener(npsComponentListener);
  }

  private JPanel createRatingButtonsArea() {
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.NONE;
    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.CENTER;

    ButtonGroup buttonGroup = new ButtonGroup();
    // Eleven buttons, scored 0 to 10, sit in one row. The shared ButtonGroup keeps at most one of
    // them selected.
    for (int i = 0; i <= 10; i++) {
      // Only the outer buttons get 16-pixel side margins: button 0 on the left and button 10 on
      // the right.
      switch (i) {
      case 0:
        constraints.insets = createInsets(8, 16, 8, 0);
        break;
      case 10:
        constraints.insets = createInsets(8, 0, 8, 16);
        break;
      default:
        constraints.insets = createInsets(8, 0, 8, 0);
        break;
      }
      // Copied into a final local so each listener captures its own score, not the loop counter.
      final int buttonRating = i;

      JRadioButton radioButton = new JRadioButton(String.valueOf(buttonRating));
      buttonGroup.add(radioButton);

      radioButton.setMargin(null);
      radioButton.setBorder(null);
      radioButton.setOpaque(false);
      radioButton.setVerticalTextPosition(SwingConstants.TOP);
      radioButton.setHorizontalTextPosition(SwingConstants.CENTER);
      radioButton.setForeground(Color.BLACK);
      radioButton.setBackground(Color.WHITE);
      radioButton.setFocusPainted(false);

      radioButton.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // Choosing a new button also fires DESELECTED on the old one. Skipping those events
          // keeps the pending value at the new score.
          if (e.getStateChange() != ItemEvent.SELECTED) {
            return;
          }

          selectedRadiobutton.set(buttonRating);
        }
      });

      result.add(radioButton, constraints);
    }

    return result;
  }

  private JPanel createGradeDescription() {
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = GridBagConstraints.RELATIVE;
    constraints.gridy = 0;
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;

    JLabel notLikely = new JLabel("Not likely at all");
    notLikely.setFont(notLikely.getFont().deriveFont(Font.BOLD));
    notLikely.setForeground(DESCRIPTION_GREEN);
    notLikely.setHorizontalAlignment(SwingConstants.LEFT);
    // The 16-pixel outer margins line these labels up with buttons 0 and 10.
    constraints.insets = createInsets(0, 16, 16, 0);
    result.add(notLikely, constraints);

    JLabel veryLikely = new JLabel("Very likely");
    veryLikely.setFont(veryLikely.getFont().deriveFont(Font.BOLD));
    veryLikely.setHorizontalAlignment(SwingConstants.RIGHT);
    veryLikely.setForeground(DESCRIPTION_GREEN);
    constraints.insets = createInsets(0, 0, 16, 16);
    result.add(veryLikely, constraints);

    return result;
  }

  private JPanel createBottomButtonPanel() {
    JPanel result = new JPanel(new GridBagLayout());
    result.setOpaque(false);

    GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.EAST;
    constraints.gridx = GridBagConstraints.RELATIVE;
    constraints.gridy = 0;

    // "Submit" button
    {
      final JLabel sendLabel = new JLabel("Send feedback");
      sendLabel.setHorizontalAlignment(SwingConstants.CENTER);
      sendLabel.setVerticalAlignment(SwingConstants.CENTER);
      sendLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(SUBMIT_GREEN, 1),
          BorderFactory.createEmptyBorder(4, 4, 4, 4)));
      sendLabel.setForeground(SUBMIT_GREEN);

      sendLabel.setFont(sendLabel.getFont().deriveFont(Font.BOLD));

      sendLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      sendLabel.addMouseListener(new MouseAdapter() {

        @Override
        public void mouseClicked(MouseEvent e) {
          // Only a left click with a choice made counts. With nothing picked, the pending value is
          // still -1 and the click does nothing.
          if (e.getButton() != MouseEvent.BUTTON1 || selectedRadiobutton.get() < 0) {
            return;
          }

          // Turns the pending choice into the result. For example, picking 9 and then clicking
          // here makes getRating return 9.
          selectedRating.set(selectedRadiobutton.get());
          dispose();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
          sendLabel.setForeground(Color.BLACK);
        }

        @Override
        public void mouseExited(MouseEvent e) {
          sendLabel.setForeground(SUBMIT_GREEN);

        }
      });

      constraints.anchor = GridBagConstraints.EAST;
      constraints.insets = createInsets(0, 0, 0, 8);
      result.add(sendLabel, constraints);
    }

    // "Don't show again" button
    {
      final JLabel labelNeverShow = new JLabel("Don't show again");
      labelNeverShow.setHorizontalAlignment(SwingConstants.CENTER);
      labelNeverShow.setVerticalAlignment(SwingConstants.CENTER);
      labelNeverShow.setForeground(SUBMIT_GREEN);
      labelNeverShow.setFont(labelNeverShow.getFont().deriveFont(Font.PLAIN));
      labelNeverShow.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      labelNeverShow.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          if (e.getButton() != MouseEvent.BUTTON1) {
            return;
          }
          log.debug("User asked never to see the NPS notification again");
          // Stores the never-show flag through the NPSStartup preference. The rating is not set
          // here, so getRating stays -1.
          NPSStartup.getPrefNeverShow().setValue(true);
          dispose();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
          labelNeverShow.setForeground(Color.BLACK);
        }

        @Override
        public void mouseExited(MouseEvent e) {
          labelNeverShow.setForeground(SUBMIT_GREEN);
        }
      });
      // WEST here versus EAST for the send label pushes the two labels apart within the row.
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = createInsets(0, 8, 0, 0);
      result.add(labelNeverShow, constraints);
    }

    return result;
  }

  /**
   * Every Insets in the layout comes from here, so an override changes all margins. The send
   * label's inner padding comes from an empty border instead.
   */
  protected Insets createInsets(int top, int left, int bottom, int right) {
    return new Insets(top, left, bottom, right);
  }

}
