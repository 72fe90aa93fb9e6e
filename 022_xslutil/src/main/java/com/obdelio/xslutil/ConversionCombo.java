package com.obdelio.xslutil;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Lets the user choose a conversion of a ConversionSet. Adding, replacing or removing a
 * conversion through this combo box also updates the set.
 */
public final class ConversionCombo extends JComboBox<Conversion>
{
    private ConversionSet conversionSet;

    public ConversionCombo()
    {
	setRenderer(new DefaultListCellRenderer() {
		public Component getListCellRendererComponent(JList<?> list,
		    Object value, int index, boolean isSelected,
		    boolean cellHasFocus) {
		    JLabel label = (JLabel) super.getListCellRendererComponent(
			list, value, index, isSelected, cellHasFocus);
		    if (value instanceof Conversion) {
			Conversion c = (Conversion) value;
			StringBuilder text = new StringBuilder();
			if (c.category != null)
			    text.append(c.category).append(" / ");
			text.append(c.name);
			if (c.description != null)
			    text.append(" - ").append(c.description);
			label.setText(text.toString());
			label.setIcon((c.icon != null)? c.icon : c.categoryIcon);
		    }
		    return label;
		}
	    });
    }

    /**
     * Lists the conversions of set and selects selected, or the first conversion if selected is
     * null.
     */
    public void initConversionSet(ConversionSet set, Conversion selected)
    {
	conversionSet = set;
	fill(selected);
    }

    /**
     * Returns the selected conversion, or null if there is none.
     */
    public Conversion getSelected()
    {
	return (Conversion) getSelectedItem();
    }

    /**
     * Puts conversion in the set, replacing the one having the same name, and selects it.
     */
    public void addOrReplaceConversion(Conversion conversion)
    {
	conversionSet.put(conversion);
	fill(conversion);
    }

    public void removeConversion(Conversion conversion)
    {
	conversionSet.remove(conversion.name);
	fill(null);
    }

    /**
     * Replaces the conversions of the set by stockConversions. The selected conversion stays
     * selected if a stock conversion has its name.
     */
    public void restoreStockConversions(ConversionSet stockConversions)
    {
	Conversion selected = getSelected();

	String[] names = conversionSet.getNames();
	for (int i = 0; i < names.length; ++i)
	    conversionSet.remove(names[i]);
	conversionSet.putAll(stockConversions);

	fill((selected == null)? null : conversionSet.get(selected.name));
    }

    private void fill(Conversion selected)
    {
	Conversion[] conversions = conversionSet.getAll();
	setModel(new DefaultComboBoxModel<Conversion>(conversions));

	if (selected != null)
	    setSelectedItem(selected);
	else if (conversions.length > 0)
	    setSelectedIndex(0);
    }
}
