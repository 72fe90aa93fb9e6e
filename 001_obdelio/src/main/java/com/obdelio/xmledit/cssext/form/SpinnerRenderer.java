/*
 * Implements the spinner form control for an element or attribute value, so a number can be typed
 * or stepped. setParameters reads name/value pairs from the style value array. It fixes the number
 * type, the optional bounds, the step and a starting value that lies inside the bounds.
 * createSpinner builds a SpinnerNumberModel of that type and a NumberEditor shaped by the pattern,
 * the locale and the column count. getTemplate caches one such spinner, while doCreateComponent
 * builds a fresh, listening spinner for each editor. setValue and getValue convert between the
 * spinner's Number and the XML Schema lexical form of the chosen type.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.ByteValue;
import com.obdelio.xml.wxs.datatype.DoubleValue;
import com.obdelio.xml.wxs.datatype.FloatValue;
import com.obdelio.xml.wxs.datatype.IntValue;
import com.obdelio.xml.wxs.datatype.LongValue;
import com.obdelio.xml.wxs.datatype.ShortValue;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 An implementation of the ObdeLio form elements/attributes spinner
 style extension.
*/
public final class SpinnerRenderer extends ValueEditorRenderer
{
	/**
	 * Type of every Number this renderer makes; set by setParameters, with DOUBLE when data-type
	 * is missing or unknown.
	 */
	public NumberType numberType;

	// In case of an empty value, the init value is 0 brought within
	// the range defined by minValue and maxValue.

	/**
	 Can be <code>null</code> if 'min' parameter missing or incorrect.
	*/
	public Number minValue;

	/**
	 Can be <code>null</code> if 'max' parameter missing or incorrect.
	*/
	public Number maxValue;

	/**
	 * Set by setParameters from 'step', with 1 as the default; a step <= 0 becomes 1. hashCode and
	 * sameSpinnerRenderer dereference it, so setParameters must run before either is used.
	 */
	public Number stepSize;
	public String pattern;
	public String language;
	public String country;
	public String variant;
	/**
	 * 0 or less means no column count was given; createNumberEditor then derives one from the
	 * bounds or uses 10.
	 */
	public int columns;

	/**
	 * Value the spinner starts with, and the value setValue restores when it is given null; always
	 * of the same boxed class as the bounds and the step.
	 */
	private Number initValue;
	/**
	 * Built once by getTemplate and reused; doCreateComponent never hands this instance out.
	 */
	private JSpinner template;

	// ---

	public SpinnerRenderer()
	{
		super("spinner");
	}

	public void setParameters(
		StyleValue[] value, Style resolvedStyle, StyledViewFactory factory,
		Element element, Name attributeName)
	{
		super.setParameters(
			value, resolvedStyle, factory,
			element, attributeName);

		String dataType = "double";
		double min = Double.NaN;
		double max = Double.NaN;
		double step = 1;

		// Rounds down to an even count so each name slot has a value slot: 5 values give 4, and
		// the trailing value is ignored.
		int length = value.length / 2 * 2;

		for (int i = 0; i < length; i += 2) {
			StyleValue p = value[i];

			// A name slot that is not an identifier stops the loop. No later pair is read, but
			// the code after the loop still sets numberType, the bounds, initValue and stepSize.
			if (p.type != StyleValue.Type.IDENTIFIER) {
				break;
			}

			String pname = p.string;
			p = value[i+1];

			if ("min".equals(pname)) {
				// A missing or unreadable bound stays NaN, which later means unbounded (a null
				// minValue or maxValue).
				min = p.doubleValue(element, Double.NaN);
			} else if ("max".equals(pname)) {
				max = p.doubleValue(element, Double.NaN);
			} else if ("step".equals(pname)) {
				step = p.doubleValue(element, 1);
				if (step <= 0) {
					step = 1;
				}
			} else if ("data-type".equals(pname)) {
				dataType = p.stringValue(element);
			} else if ("pattern".equals(pname)) {
				pattern = p.stringValue(element);
			} else if ("language".equals(pname)) {
				language = p.stringValue(element);
			} else if ("country".equals(pname)) {
				country = p.stringValue(element);
			} else if ("variant".equals(pname)) {
				variant = p.stringValue(element);
			} else if ("columns".equals(pname)) {
				columns = p.intValue(element, 0);
				if (columns < 0) {
					columns = 0;
				}
			}
		}

		// Contradictory bounds are both dropped, not swapped: min=10, max=2 leaves the spinner
		// unbounded.
		if (!Double.isNaN(min) && !Double.isNaN(max)) {
			if (min > max) {
				min = Double.NaN;
				max = Double.NaN;
			}
		}

		// fromString yields null for a name it does not know, hence the fallback below.
		numberType = NumberType.fromString(dataType);
		if (numberType == null) {
			numberType = NumberType.DOUBLE;
		}

		// Chooses 0 when 0 is in range, else the bound nearest 0. For example: min=2, max=10 gives
		// 2; min=-3, max=-1 gives -1; only max=-5 gives -5; min=-3, max=8 gives 0. The result must
		// lie inside the bounds, because SpinnerNumberModel rejects an initial value outside them.
		double init;
		if (Double.isNaN(min)) {
			if (Double.isNaN(max)) {
				init = 0.0;
			} else {
				if (max >= 0) {
					init = 0.0;
				} else {
					init = max;
				}
			}
		} else {
			if (min <= 0) {
				if (!Double.isNaN(max) && max < 0) {
					init = max;
				} else {
					init = 0.0;
				}
			} else {
				init = min;
			}
		}

		// Cleared first so that a bound left out of this call is null rather than kept from an
		// earlier call.
		minValue = null;
		maxValue = null;

		// Each branch boxes init, the bounds and the step in the same wrapper class, which the
		// casts in createSpinner depend on. The casts narrow the double values, so a step of 0.5
		// becomes 0 for the integer types.
		switch (numberType) {
		case BYTE :
			initValue = Byte.valueOf((byte) init);
			if (!Double.isNaN(min)) {
				minValue = Byte.valueOf((byte) min);
			}
			if (!Double.isNaN(max)) {
				maxValue = Byte.valueOf((byte) max);
			}
			stepSize = Byte.valueOf((byte) step);
			break;
		case SHORT :
			initValue = Short.valueOf((short) init);
			if (!Double.isNaN(min)) {
				minValue = Short.valueOf((short) min);
			}
			if (!Double.isNaN(max)) {
				maxValue = Short.valueOf((short) max);
			}
			stepSize = Short.valueOf((short) step);
			break;
		case INT :
			initValue = Integer.valueOf((int) init);
			if (!Double.isNaN(min)) {
				minValue = Integer.valueOf((int) min);
			}
			if (!Double.isNaN(max)) {
				maxValue = Integer.valueOf((int) max);
			}
			stepSize = Integer.valueOf((int) step);
			break;
		case LONG :
			initValue = Long.valueOf((long) init);
			if (!Double.isNaN(min)) {
				minValue = Long.valueOf((long) min);
			}
			if (!Double.isNaN(max)) {
				maxValue = Long.valueOf((long) max);
			}
			stepSize = Long.valueOf((long) step);
			break;
		case FLOAT :
			initValue = Float.valueOf((float) init);
			if (!Double.isNaN(min)) {
				minValue = Float.valueOf((float) min);
			}
			if (!Double.isNaN(max)) {
				maxValue = Float.valueOf((float) max);
			}
			stepSize = Float.valueOf((float) step);
			break;
		default :
			initValue = Double.valueOf(init);
			if (!Double.isNaN(min)) {
				minValue = Double.valueOf(min);
			}
			if (!Double.isNaN(max)) {
				maxValue = Double.valueOf(max);
			}
			stepSize = Double.valueOf(step);
		}
	}

	public int hashCode()
	{
		// Hashes exactly the fields compared by sameSpinnerRenderer, skipping null fields, so
		// equal renderers hash equally.
		int hash = super.hashCode() ^ numberType.hashCode();
		if (minValue != null) hash ^= minValue.hashCode();
		if (maxValue != null) hash ^= maxValue.hashCode();
		hash ^= stepSize.hashCode();
		if (pattern != null) hash ^= pattern.hashCode();
		if (language != null) hash ^= language.hashCode();
		if (country != null) hash ^= country.hashCode();
		if (variant != null) hash ^= variant.hashCode();
		return hash ^ columns;
	}

	public boolean equals(Object obj)
	{
		// The null test is redundant with instanceof but harmless.
		if (obj == null || !(obj instanceof SpinnerRenderer)) {
			return false;
		}

		return sameSpinnerRenderer((SpinnerRenderer) obj);
	}

	protected boolean sameSpinnerRenderer(SpinnerRenderer other)
	{
		// Bounds and text parameters may be null, hence ObjectUtil.equals; numberType is an enum,
		// so == is enough.
		return sameValueEditorRenderer(other) &&
			numberType == other.numberType &&
			ObjectUtil.equals(minValue, other.minValue) &&
			ObjectUtil.equals(maxValue, other.maxValue) &&
			this.stepSize.equals(other.stepSize) &&
			ObjectUtil.equals(pattern, other.pattern) &&
			ObjectUtil.equals(language, other.language) &&
			ObjectUtil.equals(country, other.country) &&
			ObjectUtil.equals(variant, other.variant) &&
			columns == other.columns;
	}

	// --- Component creation

	@Override
	public Component getTemplate()
	{
		// Created lazily on first request; later calls return the same spinner.
		if (template == null) {
			template = createSpinner();
		}

		return template;
	}

	private JSpinner createSpinner()
	{
		// Initialize model.
		SpinnerNumberModel model;
		// Swing's SpinnerNumberModel treats a null minimum or maximum as no bound, so a missing
		// 'min' or 'max' leaves that side open.
		switch (numberType) {
		case BYTE :
			model = new SpinnerNumberModel(
				(Byte) initValue,
				(Byte) minValue,
				(Byte) maxValue,
				(Byte) stepSize);
			break;
		case SHORT :
			model = new SpinnerNumberModel(
				(Short) initValue,
				(Short) minValue,
				(Short) maxValue,
				(Short) stepSize);
			break;
		case INT :
			model = new SpinnerNumberModel(
				(Integer) initValue,
				(Integer) minValue,
				(Integer) maxValue,
				(Integer) stepSize);
			break;
		case LONG :
			model = new SpinnerNumberModel(
				(Long) initValue,
				(Long) minValue,
				(Long) maxValue,
				(Long) stepSize);
			break;
		case FLOAT :
			model = new SpinnerNumberModel(
				(Float) initValue,
				(Float) minValue,
				(Float) maxValue,
				(Float) stepSize);
			break;
		default :
			model = new SpinnerNumberModel(
				(Double) initValue,
				(Double) minValue,
				(Double) maxValue,
				(Double) stepSize);
		}

		JSpinner spinner = new JSpinner(model);
		// The editor is installed after the spinner exists because NumberEditor reads the
		// spinner's model.
		spinner.setEditor(createNumberEditor(spinner));

		return spinner;
	}

	// Creates the number editor of the spinner, using the pattern,
	// the locale and the number of columns specified by the parameters.
	private JSpinner.NumberEditor createNumberEditor(final JSpinner spinner)
	{
		JSpinner.NumberEditor editor;
		if (pattern == null) {
			// Without a pattern, NumberEditor uses the default decimal pattern of the default
			// locale.
			editor = new JSpinner.NumberEditor(spinner);
		} else {
			editor = new JSpinner.NumberEditor(spinner, pattern);
		}
		DecimalFormat format = editor.getFormat();

		Locale locale;
		// The locale is used only when a language is given; if FormUtil.getLocale returns null,
		// the format keeps its existing symbols.
		if (language != null) {
			locale = FormUtil.getLocale(language, country, variant);
		} else {
			locale = null;
		}
		if (locale != null) {
			format.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(locale));
		}

		// Compute number of columns.

		int cols = columns;
		// Only when no column count was given and both bounds exist: the wider formatted bound
		// sets the width. For example, formatted bounds of 4 and 5 characters give 5 columns.
		if (cols <= 0 && minValue != null && maxValue != null) {
			String min;
			String max;

			if (numberType.isInteger()) {
				min = format.format(minValue.longValue());
				max = format.format(maxValue.longValue());
			} else {
				min = format.format(minValue.doubleValue());
				max = format.format(maxValue.doubleValue());
			}

			cols = Math.max(min.length(), max.length());
		}
		if (cols <= 0) {
			// Fallback when columns was not given and a bound is missing.
			cols = 10;
		}
		editor.getTextField().setColumns(cols);

		return editor;
	}

	@Override
	protected Component doCreateComponent(final ValueEditorVP editor)
	{
		// Each editor gets its own spinner, so the listeners below are bound to that editor alone.
		final JSpinner spinner = createSpinner();

		spinner.addChangeListener(
			new ChangeListener() {
				public void stateChanged(ChangeEvent e)
				{
					// settingValue is TRUE only inside setValue, so programmatic updates are not
					// written back. Each change made by the user is marked and then committed at
					// once.
					if (!Boolean.TRUE.equals(spinner.getClientProperty("settingValue"))) {
						setCommitNeeded(editor, spinner, true);
						commit(editor, spinner, true);
					}
				}
			});

		spinner.addFocusListener(
			new FocusAdapter() {
				public void focusLost(FocusEvent e)
				{
					// Commits on focus loss only if an edit is still pending.
					if (isCommitNeeded(editor, spinner)) {
						editor.autoCommit(e);
					}
				}
			});

		// Starts the guard flag FALSE, so the first user change is committed.
		spinner.putClientProperty("settingValue", Boolean.FALSE);

		return spinner;
	}

	// ---

	// Note: value == null means "current init value".
	protected boolean setValue(ValueEditorVP editor, Component gadget,
		String value)
	{
		JSpinner spinner = (JSpinner) gadget;
		boolean ok = false;

		// Raised so the change listener ignores the setValue calls below; it is lowered again on
		// every path before the return.
		spinner.putClientProperty("settingValue", Boolean.TRUE);

		if (value != null) {
			// The text is trimmed, then parsed with the XML Schema parser for numberType. Any
			// exception from parsing or from spinner.setValue leaves the spinner as it was, and
			// false is returned.
			value = value.trim();

			try {
				Number obj;
				switch (numberType) {
				case BYTE :
					obj = ByteValue.parseByte(value).getByte();
					break;
				case SHORT :
					obj = ShortValue.parseShort(value).getShort();
					break;
				case INT :
					obj = IntValue.parseInt(value).getInt();
					break;
				case LONG :
					obj = LongValue.parseLong(value).getLong();
					break;
				case FLOAT :
					obj = FloatValue.parseFloat(value).getFloat();
					break;
				default :
					obj = DoubleValue.parseDouble(value).getDouble();
				}
				spinner.setValue(obj);
				ok = true;
			} catch (Exception ex) {}
		} else {
			try {
				// A null value resets to initValue and still returns false.
				spinner.setValue(initValue);
			} catch (Exception ex) {
				// This should never happen !
			}
		}

		spinner.putClientProperty("settingValue", Boolean.FALSE);
		return ok; // Whether value != null and is valid.
	}

	protected String getValue(ValueEditorVP editor, Component gadget)
	{
		JSpinner spinner = (JSpinner) gadget;
		// The spinner's Number is narrowed to numberType before formatting, so the text always has
		// that type's lexical form.
		Number obj = (Number) spinner.getValue();
		String value;

		switch (numberType) {
		case BYTE :
			value = new ByteValue(obj.byteValue()).toString();
			break;
		case SHORT :
			value = new ShortValue(obj.shortValue()).toString();
			break;
		case INT :
			value = new IntValue(obj.intValue()).toString();
			break;
		case LONG :
			value = new LongValue(obj.longValue()).toString();
			break;
		case FLOAT :
			value = new FloatValue(obj.floatValue()).toString();
			break;
		default :
			value = new DoubleValue(obj.doubleValue()).toString();
		}

		return value;
	}

	protected void showError(ValueEditorVP editor, Component gadget)
	{
		// After the error is shown, configure sets the gadget up again.
		super.showError(editor, gadget);

		// Reconfigure the gadget after showing the error.
		configure(editor, gadget);
	}

	// ---

	protected void setFont(ValueEditorVP editor, Component gadget, Font font)
	{
		// Styles are applied to the editor's inner text field, not to the spinner, because the
		// text field is what draws the number.
		getTextField(gadget).setFont(font);
	}

	protected void setForeground(ValueEditorVP editor, Component gadget, Color color)
	{
		JTextField gadgetTextField = getTextField(gadget);

		if (color == null) { // Use stock color.
			// A null color means the look-and-feel default: foreground when the flag is true,
			// background when it is false.
			color = getStockColor(gadgetTextField, true);
		}

		gadgetTextField.setForeground(color);
	}

	protected void setBackground(ValueEditorVP editor, Component gadget, Color color)
	{
		JTextField gadgetTextField = getTextField(gadget);

		if (color == null) { // Use stock color.
			color = getStockColor(gadgetTextField, false);
		}

		gadgetTextField.setBackground(color);
	}

	private static JTextField getTextField(Component gadget)
	{
		// The cast holds because createSpinner always installs a NumberEditor, which is a
		// DefaultEditor.
		JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor)
			((JSpinner) gadget).getEditor();

		return editor.getTextField();
	}

	// ---

	public int getFirstBaseLine(ComponentImageBox imageBox)
	{
		return FormUtil.getBaseLine((ValueEditorVP) imageBox);
	}

	public int getLastBaseLine(ComponentImageBox imageBox)
	{
		// A spinner shows a single line, so its last baseline is the same as its first.
		return getFirstBaseLine(imageBox);
	}
}
