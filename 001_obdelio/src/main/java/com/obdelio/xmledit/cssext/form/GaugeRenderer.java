/*
 * Shows a numeric attribute value as a SimpleGauge whose range, zones, colors and size come from
 * style parameters. setParameters first resets every setting to its default, then applies the
 * recognized name/value pairs. createGauge turns those settings into a gauge, used both for a
 * cached template and for each editing component. User changes to an editing gauge are committed
 * at once, while setValue and getValue convert between the attribute text and the gauge's double
 * value. equals and hashCode cover every setting, so renderers with the same configuration compare
 * equal.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cssext.StyleValueUtil;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Corresponds to value editor factory "gauge".
 *
 */
public final class GaugeRenderer extends ValueEditorRenderer 
{
	/**
	 * Range of the gauge; defaults are 0 and 1.
	 */
	public double minValue;
	public double maxValue;
	/**
	 * NaN means the parameter was not given; stepValue, lowValue, highValue and optimumValue
	 * default to it.
	 */
	public double stepValue;

	public double lowValue;
	public double highValue;
	public double optimumValue;

	public boolean hasThumb;

	public Color lowColor;
	public Color highColor;
	public Color optimumColor;

	public int gaugeWidth;
	public int gaugeHeight;

	private SimpleGauge template;

	public GaugeRenderer()
	{
		super("gauge");
	}

	// --------------------------------------------------------------

	public void setParameters(
		StyleValue[] parameters, Style style,
		StyledViewFactory svf, Element context, Name attrName)
	{
		super.setParameters(parameters, style, svf, context, 
			attrName);

		// Reset first so a reused renderer keeps nothing from an earlier call.
		minValue = 0;
		maxValue = 1;
		stepValue = Double.NaN;

		lowValue = Double.NaN;
		highValue = Double.NaN;
		optimumValue = Double.NaN;

		hasThumb = false;

		lowColor = null;
		highColor = null;
		optimumColor = null;

		Dimension defaultSize = SimpleGauge.getDefaultSize();
		gaugeWidth = defaultSize.width;
		gaugeHeight = defaultSize.height;

		int len = (parameters.length/2)*2;

		for (int i = 0; i < len; i += 2) {
			StyleValue p = parameters[i];
			if (p.type != StyleValue.Type.IDENTIFIER)
				return; // Invalid parameters.

			String name = p.string;
			StyleValue value = parameters[i+1];

			if ("min".equals(name))
				minValue = value.doubleValue(context, 0);
			else if ("max".equals(name))
				maxValue = value.doubleValue(context, 1);

			else if ("step".equals(name))
				stepValue = value.doubleValue(context, Double.NaN);

			else if ("low".equals(name))
				lowValue = value.doubleValue(context, Double.NaN);
			else if ("high".equals(name))
				highValue = value.doubleValue(context, Double.NaN);
			else if ("optimum".equals(name))
				optimumValue = value.doubleValue(context, Double.NaN);

			else if ("thumb".equals(name))
				hasThumb = value.booleanValue(context, false);

			else if ("low-color".equals(name))
				lowColor = value.colorValue(context);
			else if ("high-color".equals(name))
				highColor = value.colorValue(context);
			else if ("optimum-color".equals(name))
				optimumColor = value.colorValue(context);

			else if ("width".equals(name)) {
				// Sizes smaller than SimpleGauge's minimum are ignored and the default stays; -1
				// is what a failed pixel conversion returns here.
				int w = StyleValueUtil.styleValueToPixels(value, context,
					svf, style, -1);
				Dimension minSize = SimpleGauge.getMinSize();
				if (w >= minSize.width)
					gaugeWidth = w;
			} else if ("height".equals(name)) {
				int h = StyleValueUtil.styleValueToPixels(value, context,
					svf, style, -1);
				Dimension minSize = SimpleGauge.getMinSize();
				if (h >= minSize.height)
					gaugeHeight = h;
			}
		}
	}

	// --------------------------------------------------------------

	public int hashCode()
	{
		int h = super.hashCode();

		h ^= hashCode(minValue);
		h ^= hashCode(maxValue);
		h ^= hashCode(stepValue);

		h ^= hashCode(lowValue);
		h ^= hashCode(highValue);
		h ^= hashCode(optimumValue);

		if (hasThumb)
			h ^= 1;

		if (lowColor != null)
			h ^= lowColor.hashCode();
		if (highColor != null)
			h ^= highColor.hashCode();
		if (optimumColor != null)
			h ^= optimumColor.hashCode();

		h ^= gaugeWidth;
		h ^= gaugeHeight;

		return h;
	}

	/**
	 * Mixes the high and low halves of the IEEE bit pattern, as Double.hashCode does, so NaN
	 * hashes consistently and agrees with Double.compare in sameGaugeRenderer, where NaN equals
	 * NaN.
	 */
	private static final int hashCode(double d)
	{
		long l = Double.doubleToLongBits(d);
		return (int)(l ^ (l >>> 32));
	}

	public boolean equals(Object obj)
	{
		if (obj != null && obj instanceof GaugeRenderer)
			return sameGaugeRenderer((GaugeRenderer)obj);
		else
			return false;
	}

	protected boolean sameGaugeRenderer(GaugeRenderer other)
	{
		if (!sameValueEditorRenderer(other))
			return false;
 
		// Double.compare treats two NaNs as equal, so renderers that both omit step or zones still
		// compare equal.
		return 
			Double.compare(minValue, other.minValue) == 0 &&
			Double.compare(maxValue, other.maxValue) == 0 &&
			Double.compare(stepValue, other.stepValue) == 0 &&

			Double.compare(lowValue, other.lowValue) == 0 &&
			Double.compare(highValue, other.highValue) == 0 &&
			Double.compare(optimumValue, other.optimumValue) == 0 &&

			hasThumb == other.hasThumb &&

			ObjectUtil.equals(lowColor, other.lowColor) &&
			ObjectUtil.equals(highColor, other.highColor) &&
			ObjectUtil.equals(optimumColor, other.optimumColor) &&

			gaugeWidth == other.gaugeWidth &&
			gaugeHeight == other.gaugeHeight;
	}

	// --------------------------------------------------------------

	public Component getTemplate()
	{
		// Built lazily on first request and cached.
		if (template == null)
			template = createGauge();

		return template;
	}

	private SimpleGauge createGauge()
	{
		SimpleGauge gauge = new SimpleGauge();

		// These setters can throw IllegalArgumentException, and the first that does skips the ones
		// after it; e.g. a rejected range leaves step, zones and optimum unset, while thumb,
		// colors and size below are still applied.
		try {
			gauge.setRange(minValue, maxValue);
			gauge.setStepValue(stepValue);
			gauge.setZones(lowValue, highValue);
			gauge.setOptimumValue(optimumValue);
		} catch (IllegalArgumentException ignored) {
		}

		gauge.setThumb(hasThumb);

		gauge.setLowColor(lowColor);
		gauge.setHighColor(highColor);
		gauge.setOptimumColor(optimumColor);

		// Minimum, preferred and current size are all fixed to the configured size.
		Dimension size = new Dimension(gaugeWidth, gaugeHeight);
		gauge.setMinimumSize(size);
		gauge.setPreferredSize(size);
		gauge.setSize(size);

		return gauge;
	}

	protected Component doCreateComponent(ValueEditorVP vp)
	{
		final ValueEditorVP editor = vp;
		final SimpleGauge gauge = createGauge();

		// Commits on each user change, not while setValue() runs.
		gauge.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent event) {
			// Skips commits triggered by setValue, which sets this property to TRUE around its
			// update.
			if (!Boolean.TRUE.equals(gauge.getClientProperty("settingValue"))) {
				setCommitNeeded(editor, gauge, true);
				commit(editor, gauge, true);
			}
		}});

		gauge.putClientProperty("settingValue", Boolean.FALSE);

		return gauge;
	}

	protected boolean setValue(
		ValueEditorVP vp, Component component, String value)
	{
		SimpleGauge gauge = (SimpleGauge)component;

		boolean ok = false;
	
		gauge.putClientProperty("settingValue", Boolean.TRUE);

		if (value != null) {
			try {
				// NumberFormatException from parseDouble is an IllegalArgumentException, so
				// unreadable text is caught too and returns false.
				gauge.setValue(Double.parseDouble(value.trim()));
				ok = true;
			} catch (IllegalArgumentException ignored) {
			}
		} else {
			try {
				// A missing value shows the gauge at its minimum but still reports false.
				gauge.setValue(gauge.getMinValue());
			} catch (IllegalArgumentException ignored) {
			}
		}

		gauge.putClientProperty("settingValue", Boolean.FALSE);

		return ok;
	}

	/**
	 * Returns the Double.toString form, so a stored "3" reads back as "3.0".
	 */
	protected String getValue(ValueEditorVP vp, Component component)
	{
		// Cf. setValue().
		return Double.toString(((SimpleGauge)component).getValue());
	}

	// --------------------------------------------------------------

	public int getFirstBaseLine(ComponentImageBox box)
	{
		// The box is the value editor view itself; the gauge is treated as a single text line, so
		// the last baseline equals the first.
		return FormUtil.getBaseLine((ValueEditorVP)box);
	}

	public int getLastBaseLine(ComponentImageBox box)
	{
		return getFirstBaseLine(box);
	}
}
