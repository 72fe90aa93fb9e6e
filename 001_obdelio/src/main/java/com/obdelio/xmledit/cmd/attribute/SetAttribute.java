package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.DateTimeType;
import com.obdelio.xml.wxs.datatype.DateType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.TimeType;
import com.obdelio.xmleditapp.config.AttributeEditorInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Chooses the value of an attribute using a dialog fitting its data type: a date, time or
 * date-time picker, a file chooser for an anyURI, else a list of choices with auto-completion. The
 * choices come from the {@link ChoicesFactory} configured for the attribute (the
 * <code>attributeEditor</code> extensions of the configuration of the document), else from the
 * values enumerated by the data type, else from the IDs of the document for an IDREF(S).
 */
public final class SetAttribute
{
    private SetAttribute()
    {
    }

    /**
     * Creates the choices offered for the value of an attribute.
     */
    public interface ChoicesFactory
    {
        /**
         * True if a value which is not one of the choices may be entered.
         */
        boolean allowAnyValue();

        /**
         * True if the value is a list of white space separated items, each of them being chosen.
         */
        boolean allowWhitespace();

        /**
         * Returns the choices for attribute attrName of element, or null if there are none.
         * slowList is true when the choices are used interactively: they may then be slow to
         * compute and list only the items matching the typed prefix.
         */
        AutoCompletion.Choices createChoices(Element element, Name attrName,
                                             boolean slowList);
    }

    /**
     * A ChoicesFactory for attributes referencing an anchor, possibly in another document.
     */
    public interface RefChoicesFactory extends ChoicesFactory
    {
        /**
         * Same as {@link ChoicesFactory#createChoices}, for the anchors of document otherDoc.
         */
        AutoCompletion.Choices createChoices(Element holder, Name attrQName,
                                             URL otherDoc, boolean slowList);
    }

    /**
     * A ChoicesFactory whose choices are a plain list of items.
     */
    public interface List
    {
        ListItem[] listItems(Element element);
    }

    /**
     * A possible value, with an optional description and the location of what it references.
     */
    public static final class ListItem implements Comparable<ListItem>
    {
        public final String value;
        public final String description;
        public final URL location;

        public ListItem(String value, String description)
        {
            this(value, description, null);
        }

        public ListItem(String value, String description, URL location)
        {
            this.value = value;
            this.description = description;
            this.location = location;
        }

        public int compareTo(ListItem other)
        {
            return value.compareTo(other.value);
        }

        public boolean equals(Object other)
        {
            return (other instanceof ListItem) &&
                value.equals(((ListItem) other).value);
        }

        public int hashCode()
        {
            return value.hashCode();
        }

        /**
         * The value: what auto-completion enters.
         */
        public String toString()
        {
            return value;
        }
    }

    public static final ListItem[] NO_LIST_ITEMS = new ListItem[0];

    /**
     * Returns a short description of element: its name followed by the beginning of its text
     * content.
     */
    public static String getElementDescription(Element element)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(element.getName().format(false, element));

        String text = element.getDescription(60);
        if (text != null && text.length() > 0) {
            buffer.append(": ");
            buffer.append(text);
        }
        return buffer.toString();
    }

    /**
     * Returns the factory configured for attribute attrName of element, or null. The extensions
     * of the configuration of the document of element are searched in order; an extension for
     * another attribute, or whose element XPath does not match element, is skipped.
     */
    public static ChoicesFactory getChoicesFactory(Element element, Name attrName)
    {
        Document doc = element.getDocument();
        if (doc == null)
            return null;

        Object configName = doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
        if (!(configName instanceof String))
            return null;

        AttributeEditorInfo.Entry[] entries =
            AttributeEditorInfo.getExtensions((String) configName);
        if (entries == null)
            return null;

        for (AttributeEditorInfo.Entry entry : entries) {
            if (entry.attributeName == attrName &&
                entry.extension instanceof ChoicesFactory &&
                (entry.elementXPath == null || entry.elementXPath.match(element)))
                return (ChoicesFactory) entry.extension;
        }
        return null;
    }

    /**
     * Returns true if {@link #set} has a dialog for this attribute.
     */
    public static boolean canSet(Element element, Name attrName, DataType dataType)
    {
        return (dataType instanceof DateType ||
                dataType instanceof TimeType ||
                dataType instanceof DateTimeType ||
                dataType instanceof AnyURIType ||
                getChoices(element, attrName, dataType) != null);
    }

    /**
     * Lets the user choose the value of attribute attrName of element in a dialog. Returns the
     * chosen value, or null if the user canceled or if there is no dialog for this attribute (see
     * {@link #canSet}). The attribute itself is not modified.
     *
     * @param initialValue the current value, may be null
     */
    public static String set(Element element, Name attrName, String initialValue,
                             DataType dataType, Component parent)
    {
        String title = Msg.msg("SA.title", attrName.format(true, element));

        if (dataType instanceof DateType)
            return new SelectDateDialog(parent, title).selectDate(initialValue);
        if (dataType instanceof TimeType)
            return new SelectTimeDialog(parent, title).selectTime(initialValue);
        if (dataType instanceof DateTimeType)
            return new SelectDateTimeDialog(parent, title).selectDateTime(initialValue);

        Choices choices = getChoices(element, attrName, dataType);
        if (choices != null) {
            ChooseValueDialog dialog = new ChooseValueDialog(parent, title, choices);
            return dialog.chooseValue(initialValue);
        }

        if (dataType instanceof AnyURIType)
            return chooseURI(element, initialValue, parent);

        return null;
    }

    private static String chooseURI(Element element, String initialValue, Component parent)
    {
        URL baseURL = element.getBaseURL();
        URL current = null;
        if (initialValue != null && initialValue.length() > 0) {
            try {
                current = URLUtil.createURL(baseURL, initialValue);
            } catch (Exception ignored) {
            }
        }

        URL url = ChooseURL.chooseOpenFileURL(parent, current, null);
        if (url == null)
            return null;

        return (baseURL == null) ? url.toExternalForm() :
            URLUtil.getRawRelativePath(url, baseURL);
    }

    // -----------------------------------------------------------------------

    /**
     * The choices offered for an attribute and how they may be used.
     */
    private static final class Choices
    {
        final AutoCompletion.Choices choices;
        final boolean allowAnyValue;
        final boolean allowWhitespace;

        Choices(AutoCompletion.Choices choices, boolean allowAnyValue,
                boolean allowWhitespace)
        {
            this.choices = choices;
            this.allowAnyValue = allowAnyValue;
            this.allowWhitespace = allowWhitespace;
        }
    }

    private static Choices getChoices(Element element, Name attrName, DataType dataType)
    {
        ChoicesFactory factory = getChoicesFactory(element, attrName);
        if (factory != null) {
            AutoCompletion.Choices choices =
                factory.createChoices(element, attrName, true);
            if (choices != null)
                return new Choices(choices, factory.allowAnyValue(),
                                   factory.allowWhitespace());
        }

        if (dataType == null)
            return null;

        Data[] values = dataType.getEnumeratedValues();
        if (values != null) {
            ListItem[] items = new ListItem[values.length];
            for (int i = 0; i < values.length; ++i)
                items[i] = new ListItem(values[i].formatData(element), null);
            if (items.length > 1)
                Arrays.sort(items);
            return new Choices(new AutoCompletion.MinimalChoices(items), false, false);
        }

        if (dataType instanceof IDREFType || dataType instanceof IDREFSType) {
            Document doc = element.getDocument();
            if (doc == null)
                return null;
            ListItem[] items = IDChoicesFactory.collectItems(doc);
            return new Choices(new AutoCompletion.MinimalChoices(items), false,
                               dataType instanceof IDREFSType);
        }

        return null;
    }

    /**
     * A text field with auto-completion above the list of choices.
     */
    private static final class ChooseValueDialog extends DialogBase
    {
        private final Choices choices;
        private JTextField field;
        private JList<Object> list;
        private AutoCompletion autoCompletion;
        private String result;

        ChooseValueDialog(Component parent, String title, Choices choices)
        {
            super(parent, title, true);
            this.choices = choices;
            initialize(parent, OK_CANCEL_BUTTONS | RESIZABLE);
        }

        protected Component createForm()
        {
            JPanel form = new JPanel(new BorderLayout(0, 5));

            field = new JTextField(40);
            field.setActionCommand("ok");
            field.addActionListener(this);
            String label = Msg.msg("SA.value");
            JLabel fieldLabel = new JLabel(DialogUtil.buttonLabel(label));
            DialogUtil.setDisplayedMnemonic(fieldLabel, label);
            fieldLabel.setLabelFor(field);

            JPanel top = new JPanel(new BorderLayout(5, 0));
            top.add(fieldLabel, BorderLayout.WEST);
            top.add(field, BorderLayout.CENTER);
            form.add(top, BorderLayout.NORTH);

            list = new JList<Object>();
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setVisibleRowCount(12);
            form.add(DialogUtil.createScrollPane(list), BorderLayout.CENTER);

            autoCompletion = new AutoCompletion(field);
            autoCompletion.setList(list);
            autoCompletion.setChoices(choices.choices);
            return form;
        }

        String chooseValue(String initialValue)
        {
            result = null;
            if (initialValue != null)
                autoCompletion.setEntry(initialValue);
            autoCompletion.suggest();

            pack();
            setLocationRelativeTo(dialogAnchor);
            field.requestFocus();
            setVisible(true);
            return result;
        }

        public void ok()
        {
            String value = field.getText().trim();
            if (!checkValue(value)) {
                DialogUtil.badField(field);
                return;
            }

            result = value;
            setVisible(false);
            dispose();
        }

        public void cancel()
        {
            result = null;
            setVisible(false);
            dispose();
        }

        /**
         * An empty value is refused. So is a value which is not one of the choices, or which
         * contains white space, unless the choices allow it.
         */
        private boolean checkValue(String value)
        {
            if (value.length() == 0)
                return false;

            String[] items;
            if (choices.allowWhitespace) {
                items = StringUtil.split(value);
            } else {
                for (int i = value.length() - 1; i >= 0; --i) {
                    if (Character.isWhitespace(value.charAt(i)))
                        return false;
                }
                items = new String[] { value };
            }

            if (choices.allowAnyValue)
                return true;

            AutoCompletion.ChoiceList list = new AutoCompletion.ChoiceList();
            for (String item : items) {
                choices.choices.getChoices(item, list);
                boolean found = false;
                for (Object choice : list.list) {
                    if (item.equals(AutoCompletion.toString(choice))) {
                        found = true;
                        break;
                    }
                }
                if (!found)
                    return false;
            }
            return true;
        }
    }
}
