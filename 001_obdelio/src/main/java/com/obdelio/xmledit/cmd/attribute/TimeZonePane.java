/*
 * Builds a panel for an optional UTC offset: a check box enables a sign choice, hour and minute
 * spinners, and a button that fills them from the default time zone. `setInfo` and `getInfo` move
 * the state in and out as a three-int array of sign, hour and minute. `toggleTimeZone` is the
 * single place that enables or disables the offset controls from the check box. It runs at the end
 * of construction, after each check box click and after `setInfo`. The panel listens to its own
 * check box and button and routes them through `actionPerformed` by action command.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TimeZone;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

class TimeZonePane extends JPanel
                   implements ActionListener {	
   public TimeZonePane()
   {
      super(new GridBagLayout());
   
      // The panel uses a two-row grid. Row 0 is the check box spanning all 6 columns. Row 1 holds
      // "UTC", the sign box, hour, ":", minute and the local-zone button in columns 0 to 5. The
      // same constraints object is reused, so each insets or gridwidth change carries over to
      // every later `add` until it is set again.
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.WEST;
      c.insets.top = 2;
      c.insets.left = 2;

      String label = Msg.msg("TZP.addTimeZone");

      tzToggle = new JCheckBox(DialogUtil.buttonLabel(label));
      DialogUtil.setMnemonic(tzToggle, label);
      tzToggle.setSelected(false);
      tzToggle.addActionListener(this);
      tzToggle.setActionCommand("toggleTimeZone");
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 6;
      c.insets.right = 2;
      add(tzToggle, DialogUtil.px(c));

      JLabel tzLabel1 = new JLabel("UTC");

      c.gridy = 1;
      c.gridwidth = 1;
      c.insets.right = 0;
      add(tzLabel1, DialogUtil.px(c));
   
      Box box = Box.createHorizontalBox();
      c.gridx = 1;
      c.insets.left = 4;
      add(box, DialogUtil.px(c));

      tzSignPlus = new JRadioButton("+");
      box.add(tzSignPlus);

      tzSignMinus = new JRadioButton("-");
      box.add(tzSignMinus);

      // Grouping the two radio buttons makes them mutually exclusive. Preselecting "+" means a
      // sign is always selected.
      tzSignGroup = new ButtonGroup();
      tzSignGroup.add(tzSignPlus);
      tzSignGroup.add(tzSignMinus);
      tzSignPlus.setSelected(true);

      // Hours are limited to 0..23 and minutes to 0..59 through the spinner arrows. The "00"
      // editor pattern shows 5 as "05".
      SpinnerNumberModel hourModel = new SpinnerNumberModel(0, 0, 23, 1);
      tzHourField = new JSpinner(hourModel);
      tzHourField.setEditor(new JSpinner.NumberEditor(tzHourField, "00"));
      c.gridx = 2;
      add(tzHourField, DialogUtil.px(c));

      JLabel colonLabel = new JLabel(":");
      c.gridx = 3;
      add(colonLabel, DialogUtil.px(c));

      SpinnerNumberModel minuteModel = new SpinnerNumberModel(0, 0, 59, 1);
      tzMinuteField = new JSpinner(minuteModel);
      tzMinuteField.setEditor(new JSpinner.NumberEditor(tzMinuteField, "00"));
      c.gridx = 4;
      add(tzMinuteField, DialogUtil.px(c));

      IconResource icon = new IconResource(TimeZonePane.class, 
                                           "localTimeZone.png");
      localTZButton = new JButton(icon);
      localTZButton.setDisabledIcon(icon);
      DialogUtil.setIconic(localTZButton);
      localTZButton.setToolTipText(Msg.msg("TZP.localTimeZone"));
      localTZButton.addActionListener(this);	
      localTZButton.setActionCommand("localTimeZone");
      c.gridx = 5;
      c.insets.left = 16;
      c.insets.right = 2;
      add(localTZButton, DialogUtil.px(c));
   
      // The check box starts unselected, so this call leaves every offset control disabled until
      // the user ticks it.
      toggleTimeZone();
   }

   // -----------------------------------------------------------------------
   // ActionListener
   // -----------------------------------------------------------------------

   public void actionPerformed(ActionEvent e)
   {
      // The command strings must match those set on `tzToggle` and `localTZButton` in the
      // constructor. An unknown command is ignored.
      String command = e.getActionCommand();

      if ("toggleTimeZone".equals(command)) {
         toggleTimeZone();
      } else if ("localTimeZone".equals(command)) {
         localTimeZone();
      }
   }

   // -----------------------------------------------------------------------

   private void toggleTimeZone()
   {
      // Only the check box state decides this. Values in the spinners are kept while disabled and
      // come back when it is ticked again.
      boolean enable = tzToggle.isSelected();

      tzSignPlus.setEnabled(enable);
      tzSignMinus.setEnabled(enable);
      tzHourField.setEnabled(enable);
      tzMinuteField.setEnabled(enable);
      localTZButton.setEnabled(enable);
   }

   /**
    * Converts the default zone's current millisecond offset, including any daylight saving in
    * effect now, into sign, hours and minutes. For example, -12600000 gives sign -1, then
    * 12600000/3600000 = 3 hours with 1800000 left, and 1800000/60000 = 30 minutes. Any leftover
    * seconds are dropped by the integer division.
    */
   private void localTimeZone()
   {
      TimeZone timeZone = TimeZone.getDefault();
      int offset = timeZone.getOffset(System.currentTimeMillis());

      // A zero offset counts as positive and selects "+".
      int sign = (offset >= 0) ? 1 : -1;
      offset = Math.abs(offset);

      int hour = offset/3600000;
      offset %= 3600000;

      int minute = offset/60000;

      if (sign >= 0) {
         tzSignPlus.setSelected(true);
      } else {
         tzSignMinus.setSelected(true);
      }

      tzHourField.setValue(Integer.valueOf(hour));
      tzMinuteField.setValue(Integer.valueOf(minute));
   }

   // -----------------------------------------------------------------------

   public void setInfo(int[] info)
   {
      // Expects at least three elements laid out as `getInfo` returns them. A zero sign unticks
      // the check box, and the same zero then selects "+" below, because only negative values
      // choose "-".
      tzToggle.setSelected(info[0] != 0);
   
      if (info[0] >= 0) {
         tzSignPlus.setSelected(true);
      } else {
         tzSignMinus.setSelected(true);
      }
   
      // The values are placed into the spinners whether or not the time zone is enabled, so a
      // later tick shows them.
      tzHourField.setValue(Integer.valueOf(info[1]));
      tzMinuteField.setValue(Integer.valueOf(info[2]));

      // Needed so the enabled state of the controls follows the check box value just set.
      toggleTimeZone();	
   }

   /**
    * When the check box is unticked, all three elements stay 0, which is how "no time zone" is
    * reported. Otherwise element 0 is +1 or -1 and elements 1 and 2 are the spinner values.
    */
   public int[] getInfo()
   {
      // info: 0 -> (no timezone, +timezone, -timezone)
      //       1 and 2 -> hour and minute offsets
      int[] info = new int[3];
      
      if (tzToggle.isSelected()) {
         info[0] = tzSignPlus.isSelected() ? +1 : -1;
         // The casts rely on the `SpinnerNumberModel`s built with `int` values holding `Integer`s.
         info[1] = ((Integer) tzHourField.getValue()).intValue();
         info[2] = ((Integer) tzMinuteField.getValue()).intValue();
      }

      return info;
   }

   // UI _______________________________________________________________________

   private JCheckBox tzToggle;
   /**
    * The group is kept so "+" and "-" stay exclusive for the panel's lifetime.
    */
   private ButtonGroup tzSignGroup;
   private JRadioButton tzSignPlus, tzSignMinus;
   private JSpinner tzHourField, tzMinuteField;
   private JButton localTZButton;
}
