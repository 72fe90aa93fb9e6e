/*
 * Modal dialog that lets the user change the link target and link text of one image-map area,
 * while showing its shape icon and coordinates as a read-only label. A caller invokes editArea,
 * which fills the form from the given area, shows the dialog and then returns result, which ok or
 * cancel has set before disposing the window. ok never changes the passed area: copyArea builds a
 * fresh area of the same shape with the edited link values and the original's properties. The
 * static getShapeIcon and appendShapeCoords helpers are package-private, so other classes of the
 * package can use them too.
 */
package com.obdelio.xmleditapp.cmd.imagemap;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AreaEditor extends DialogBase
{
    /**
     * When true, link text is mandatory once a target is given, so ok rejects it empty, and
     * createForm adds a hint under the text field.
     */
    private final boolean linkHasText;
    private JLabel shapeLabel;
    private JTextField linkTargetField;
    private JButton chooseTargetButton;
    private JTextField linkTextField;
    /**
     * Area passed to editArea; copyArea reads its shape, geometry and properties when building the
     * result.
     */
    private ImageMap.Area editedArea;
    /**
     * Null when the caller supplied none; chooseTarget then does nothing and editArea disables the
     * chooser button.
     */
    private LinkTargetChooser linkTargetChooser;
    /**
     * Set by ok or cancel and returned by editArea; null means the edit was canceled.
     */
    private ImageMap.Area result;

    /**
     * Lazily filled by getShapeIcon, indexed by AreaShape ordinal and shared by every dialog
     * instance.
     */
    private static Icon shapeIcons[];

    public AreaEditor(Component parent, String title, boolean linkHasText)
    {
        super(parent, title, true);

        this.linkHasText = linkHasText;

        initialize(parent, 90);
        setHelpId("image_map_area_editor");
    }

    /**
     * One GridBagConstraints object is reused row by row, and each step changes only the fields
     * that differ from the previous component, so moving a block carries stale insets, fill or
     * width into the wrong cell. Rows: the shape label across both columns, the target label, the
     * target field with the chooser button beside it, the target hint, the text label, the text
     * field, and the text hint only when linkHasText.
     */
    protected Component createForm()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();

        g.insets.top =
        g.insets.left =
        g.insets.right = 5;
        g.anchor = GridBagConstraints.WEST;
        {
            shapeLabel = new JLabel("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
            shapeLabel.setHorizontalTextPosition(JLabel.TRAILING);
            shapeLabel.setVerticalTextPosition(JLabel.CENTER);
            shapeLabel.setIconTextGap(AWTUtil.px(5));

            // The NONE icon shows until editArea sets the area's own icon; it is also the disabled
            // icon, so the label looks the same when disabled.
            Icon icon = getShapeIcon(ImageMap.AreaShape.NONE);
            shapeLabel.setIcon(icon);
            shapeLabel.setDisabledIcon(icon);

            g.gridx = g.gridy = 0;
            g.gridwidth = 2;
            panel.add(shapeLabel, DialogUtil.px(g));
        }
        {
            String text = Msg.msg("AE.linkTarget");
            JLabel label = new JLabel(DialogUtil.buttonLabel(text));
            DialogUtil.setDisplayedMnemonic(label, text);
            g.gridy++;
            g.insets.top = 20;
            panel.add(label, DialogUtil.px(g));

            // The target field stretches in column 0 (weightx 1), while the button in column 1
            // keeps its preferred size.
            linkTargetField = new JTextField(50);
            g.gridy++;
            g.gridwidth = 1;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.weightx = 1;
            g.insets.top = 2;
            g.insets.right = 0;
            panel.add(linkTargetField, DialogUtil.px(g));
            label.setLabelFor(linkTargetField);

            IconResource icon = new IconResource(AreaEditor.class,
                                                 "chooseTarget.png");
            chooseTargetButton = new JButton(icon);
            chooseTargetButton.setDisabledIcon(icon);
            DialogUtil.setIconic(chooseTargetButton);
            chooseTargetButton.setToolTipText(Msg.msg("AE.chooseLinkTarget"));
            chooseTargetButton.addActionListener(this);
            chooseTargetButton.setActionCommand("chooseTarget");
            g.gridx++;
            g.fill = GridBagConstraints.NONE;
            g.weightx = 0;
            g.insets.left = 2;
            g.insets.right = 5;
            panel.add(chooseTargetButton, DialogUtil.px(g));

            text = Msg.msg("AE.linkTargetHint");
            HintLabel hintLabel = new HintLabel(text);
            g.gridx = 0;
            g.gridy++;
            g.gridwidth = 2;
            g.insets.left = 5;
            panel.add(hintLabel, DialogUtil.px(g));
        }
        {
            String text = Msg.msg("AE.linkTextContent");
            JLabel label = new JLabel(DialogUtil.buttonLabel(text));
            DialogUtil.setDisplayedMnemonic(label, text);
            g.gridy++;
            g.insets.top = 20;
            panel.add(label, DialogUtil.px(g));

            linkTextField = new JTextField(50);
            g.gridy++;
            g.fill = GridBagConstraints.HORIZONTAL;
            g.weightx = 1;
            g.insets.top = 2;
            // The bottom margin goes on whichever component ends the form: this text field, or the
            // hint added below when linkHasText.
            if (!linkHasText) g.insets.bottom = 5;
            panel.add(linkTextField, DialogUtil.px(g));
            label.setLabelFor(linkTextField);

            if (linkHasText) {
                text = Msg.msg("AE.linkTextHint");
                HintLabel hintLabel = new HintLabel(text);
                g.gridy++;
                g.insets.bottom = 5;
                panel.add(hintLabel, DialogUtil.px(g));
            }
        }

        return panel;
    }

    /**
     * Passes the trimmed current target to the chooser and writes back its answer; a null answer
     * leaves the field as the user typed it.
     */
    public void chooseTarget()
    {
        if (linkTargetChooser == null) return;

        String linkTarget = linkTargetField.getText().trim();
        linkTarget = linkTargetChooser.chooseLinkTarget(this, linkTarget);

        if (linkTarget == null) return;
        linkTargetField.setText(linkTarget);
    }

    public void ok()
    {
        // Surrounding blanks are dropped, and an all-blank target means the area has no link.
        String linkTarget = linkTargetField.getText().trim();
        if (linkTarget.length() == 0) linkTarget = null;

        // Link text is read only when there is a target, so clearing the target also drops any
        // typed text.
        String linkText = null;
        if (linkTarget != null) {
            linkText = XMLText.collapseWhiteSpace(linkTextField.getText());
            if (linkText.length() == 0) linkText = null;

            // Required text is missing: the field is flagged and the method returns before setting
            // result, so the dialog stays open for correction.
            if (linkHasText && linkText == null) {
                DialogUtil.badField(linkTextField);
                return;
            }
        }

        // A new area is built and editedArea itself is left unchanged.
        result = copyArea(editedArea, linkTarget, linkText);

        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        // Clearing result makes editArea return null, which callers treat as canceled.
        result = null;

        setVisible(false);
        dispose();
    }

    /**
     * Fills the form from area, shows the dialog and returns result once setVisible(true) comes
     * back, which relies on ok or cancel having run by then. The chooser button is only disabled
     * here and never re-enabled.
     */
    public ImageMap.Area editArea(ImageMap.Area area,
                     LinkTargetChooser linkTargetChooser)
    {
        editedArea = area;

        Icon icon = getShapeIcon(area.shape);
        shapeLabel.setIcon(icon);
        shapeLabel.setDisabledIcon(icon);
        // The coordinates are cut to 55 characters by shortenText, so a large polygon does not
        // widen the dialog.
        shapeLabel.setText(getShapeCoords(area, 55));

        linkTargetField.setText(area.linkTarget == null ? "" :
                                area.linkTarget);
        linkTextField.setText(area.linkText == null ? "" :
                              area.linkText);

        this.linkTargetChooser = linkTargetChooser;
        if (linkTargetChooser == null) chooseTargetButton.setEnabled(false);

        // Enter activates the first dialog button, and pack sizes the window to the filled-in form
        // before it is positioned.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        linkTargetField.requestFocus();
        setVisible(true);

        return result;
    }

    /**
     * Rebuilds an area of the same concrete type by passing the original's rectangle, bounds or
     * polygon to the new constructor with the new link values; any other shape becomes a plain
     * Area. putProperties then carries the original's properties over to the new area.
     */
    private static ImageMap.Area copyArea(ImageMap.Area area,
                                          String linkTarget, String linkText)
    {
        ImageMap.Area newArea;

        switch (area.shape) {
        case RECTANGLE:
            {
                ImageMap.RectangleArea theArea = (ImageMap.RectangleArea)area;
                newArea = new ImageMap.RectangleArea(theArea.rectangle,
                                                     linkTarget, linkText);
            }
            break;
        case CIRCLE:
            {
                ImageMap.CircleArea theArea = (ImageMap.CircleArea)area;
                newArea = new ImageMap.CircleArea(theArea.bounds,
                                                  linkTarget, linkText);
            }
            break;
        case POLYGON:
            {
                ImageMap.PolygonArea theArea = (ImageMap.PolygonArea)area;
                newArea = new ImageMap.PolygonArea(theArea.polygon,
                                                   linkTarget, linkText);
            }
            break;
        default:
            newArea = new ImageMap.Area(linkTarget, linkText);
        }

        newArea.putProperties(area);
        return newArea;
    }

    // Package-private.
    static Icon getShapeIcon(ImageMap.AreaShape shape)
    {
        if (shapeIcons == null) {
            // The array length assumes NONE has the highest AreaShape ordinal; a shape declared
            // after it would index past the end.
            shapeIcons = new Icon[ImageMap.AreaShape.NONE.ordinal()+1];
            shapeIcons[ImageMap.AreaShape.RECTANGLE.ordinal()] =
                new IconResource(AreaEditor.class, "shape_rectangle.png");
            shapeIcons[ImageMap.AreaShape.CIRCLE.ordinal()] =
                new IconResource(AreaEditor.class, "shape_circle.png");
            shapeIcons[ImageMap.AreaShape.POLYGON.ordinal()] =
                new IconResource(AreaEditor.class, "shape_polygon.png");
            shapeIcons[ImageMap.AreaShape.NONE.ordinal()] =
                new IconResource(AreaEditor.class, "shape_none.png");
        }

        return shapeIcons[shape.ordinal()];
    }

    /**
     * The leading <html> makes a JLabel render the appended markup.
     */
    private static String getShapeCoords(ImageMap.Area area, int maxLength)
    {
        StringBuilder b = new StringBuilder("<html>");
        appendShapeCoords(area, maxLength, b);
        return b.toString();
    }

    // Package-private.
    static void appendShapeCoords(ImageMap.Area area, int maxLength,
                                  StringBuilder b)
    {
        if (area.shape == ImageMap.AreaShape.NONE) {
            b.append("<i style=\"font-weight: none;\">");
        } else {
            b.append("<tt style=\"font-size: 90%;\">");
        }

        String coords;

        switch (area.shape) {
        case RECTANGLE:
            {
                b.append("rect ");
                coords = ImageMap.toHTMLRectangleCoords
                    (((ImageMap.RectangleArea)area).rectangle);
            }
            break;
        case CIRCLE:
            {
                b.append("circle ");
                coords = ImageMap.toHTMLCircleCoords
                    (((ImageMap.CircleArea)area).bounds);
            }
            break;
        case POLYGON:
            {
                b.append("poly ");
                coords = ImageMap.toHTMLPolygonCoords
                    (((ImageMap.PolygonArea)area).polygon);
            }
            break;
        default:
            coords = Msg.msg("AE.entireImage");
        }

        coords = shortenText(coords, maxLength);
        // Escaping comes after shortening, so a cut can never split an entity such as "&amp;".
        XMLText.escapeXML(coords, b);

        if (area.shape == ImageMap.AreaShape.NONE) {
            b.append("</i>");
        } else {
            b.append("</tt>");
        }
    }

    /**
     * Keeps a quarter of maxLength from the start, then an ellipsis, then the rest from the end,
     * so the result has exactly maxLength characters. For maxLength 55 and an 80-character text: p
     * = 13 and q = 41, giving 13 + 1 + 41 = 55. Text no longer than maxLength is returned
     * unchanged.
     */
    static String shortenText(String text, int maxLength)
    {
        int len = text.length();

        if (len > maxLength) {
            int p = maxLength/4; // We display the beginning...
            // A small limit such as 3 would give p = 0; forcing 1 keeps at least one leading
            // character.
            if (p == 0) p = 1;
            int q = maxLength-p-1; // ...and the end of the text.
            text = text.substring(0, p) + "\u2026" +
                text.substring(len-q);
        }

        return text;
    }
}
