package com.obdelio.xmledit.cssext.form;

import com.obdelio.guiutil.AWTUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A horizontal bar showing a value within a range, like an HTML meter. The range may be divided
 * into a low zone (below low), a high zone (above high) and the zone between them. The bar has
 * the optimum color when the value is in the same zone as the optimum value (the middle zone when
 * there is no optimum), else the low color when the value is in a zone below that one, the high
 * color when it is above. With a thumb, the user changes the value by clicking, dragging or
 * using the arrow keys; each change fires a ChangeEvent.
 */
public class SimpleGauge extends JComponent
{
	public static final Color DEFAULT_LOW_COLOR = new Color(0xE0, 0xB0, 0x00);
	public static final Color DEFAULT_HIGH_COLOR = new Color(0xD0, 0x30, 0x30);
	public static final Color DEFAULT_OPTIMUM_COLOR = new Color(0x30, 0xA0, 0x30);

	private double minValue = 0;
	private double maxValue = 1;
	private double stepValue = Double.NaN;
	private double lowValue = Double.NaN;
	private double highValue = Double.NaN;
	private double optimumValue = Double.NaN;
	private double value = 0;

	private boolean thumb;

	private Color lowColor = DEFAULT_LOW_COLOR;
	private Color highColor = DEFAULT_HIGH_COLOR;
	private Color optimumColor = DEFAULT_OPTIMUM_COLOR;

	public SimpleGauge()
	{
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (thumb && isEnabled()) {
					requestFocusInWindow();
					userSetValue(xToValue(e.getX()));
				}
			}

			public void mouseDragged(MouseEvent e) {
				if (thumb && isEnabled())
					userSetValue(xToValue(e.getX()));
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!thumb || !isEnabled())
					return;

				// Without a step, an arrow key moves by a hundredth of the range.
				double delta = Double.isNaN(stepValue) ?
					(maxValue - minValue)/100 : stepValue;
				switch (e.getKeyCode()) {
				case KeyEvent.VK_LEFT: case KeyEvent.VK_DOWN:
					userSetValue(value - delta);
					break;
				case KeyEvent.VK_RIGHT: case KeyEvent.VK_UP:
					userSetValue(value + delta);
					break;
				case KeyEvent.VK_HOME:
					userSetValue(minValue);
					break;
				case KeyEvent.VK_END:
					userSetValue(maxValue);
					break;
				}
			}
		});
	}

	// --------------------------------------------------------------

	public static Dimension getDefaultSize()
	{
		return new Dimension(AWTUtil.px(100), AWTUtil.px(16));
	}

	public static Dimension getMinSize()
	{
		return new Dimension(AWTUtil.px(16), AWTUtil.px(6));
	}

	// --------------------------------------------------------------

	/**
	 * @exception IllegalArgumentException if min is not less than max. The value is then
	 * clamped to the new range.
	 */
	public void setRange(double min, double max)
	{
		if (!(min < max))
			throw new IllegalArgumentException("min=" + min + " >= max=" + max);

		minValue = min;
		maxValue = max;
		value = clamp(value);
		repaint();
	}

	public double getMinValue()
	{
		return minValue;
	}

	/**
	 * @param step NaN means no step
	 * @exception IllegalArgumentException if step is not NaN and not positive
	 */
	public void setStepValue(double step)
	{
		if (!Double.isNaN(step) && !(step > 0))
			throw new IllegalArgumentException("step=" + step);
		stepValue = step;
	}

	/**
	 * @param low NaN means no low zone
	 * @param high NaN means no high zone
	 * @exception IllegalArgumentException if a bound is out of range or if low &gt; high
	 */
	public void setZones(double low, double high)
	{
		checkInRange(low, "low");
		checkInRange(high, "high");
		if (!Double.isNaN(low) && !Double.isNaN(high) && low > high)
			throw new IllegalArgumentException("low=" + low + " > high=" + high);

		lowValue = low;
		highValue = high;
		repaint();
	}

	/**
	 * @param optimum NaN means the middle zone is the optimum one
	 * @exception IllegalArgumentException if optimum is out of range
	 */
	public void setOptimumValue(double optimum)
	{
		checkInRange(optimum, "optimum");
		optimumValue = optimum;
		repaint();
	}

	private void checkInRange(double v, String name)
	{
		if (!Double.isNaN(v) && (v < minValue || v > maxValue))
			throw new IllegalArgumentException(name + "=" + v + 
				" not in [" + minValue + "," + maxValue + "]");
	}

	/**
	 * @exception IllegalArgumentException if value is NaN or out of range
	 */
	public void setValue(double v)
	{
		if (Double.isNaN(v))
			throw new IllegalArgumentException("NaN");
		checkInRange(v, "value");

		if (v != value) {
			value = v;
			repaint();
			fireStateChanged();
		}
	}

	public double getValue()
	{
		return value;
	}

	public void setThumb(boolean thumb)
	{
		this.thumb = thumb;
		setFocusable(thumb);
		repaint();
	}

	/** null restores the default color. */
	public void setLowColor(Color color)
	{
		lowColor = (color == null)? DEFAULT_LOW_COLOR : color;
		repaint();
	}

	public void setHighColor(Color color)
	{
		highColor = (color == null)? DEFAULT_HIGH_COLOR : color;
		repaint();
	}

	public void setOptimumColor(Color color)
	{
		optimumColor = (color == null)? DEFAULT_OPTIMUM_COLOR : color;
		repaint();
	}

	// --------------------------------------------------------------

	public void addChangeListener(ChangeListener listener)
	{
		listenerList.add(ChangeListener.class, listener);
	}

	protected void fireStateChanged()
	{
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
			l.stateChanged(event);
	}

	// --------------------------------------------------------------

	private double clamp(double v)
	{
		return Math.max(minValue, Math.min(maxValue, v));
	}

	/**
	 * Clamps v and snaps it to the nearest min + k*step.
	 */
	private void userSetValue(double v)
	{
		v = clamp(v);
		if (!Double.isNaN(stepValue))
			v = clamp(minValue + Math.rint((v - minValue)/stepValue)*stepValue);
		setValue(v);
	}

	private double xToValue(int x)
	{
		int w = getWidth() - 2;
		if (w <= 0)
			return minValue;
		return minValue + (maxValue - minValue)*(x - 1)/w;
	}

	/**
	 * -1 = low zone, 0 = middle zone, 1 = high zone.
	 */
	private int zoneOf(double v)
	{
		if (!Double.isNaN(lowValue) && v < lowValue)
			return -1;
		if (!Double.isNaN(highValue) && v > highValue)
			return 1;
		return 0;
	}

	/**
	 * The color of the bar for the current value.
	 */
	public Color getBarColor()
	{
		int zone = zoneOf(value);
		int optimumZone = Double.isNaN(optimumValue)? 0 : zoneOf(optimumValue);

		if (zone == optimumZone)
			return optimumColor;
		else
			return (zone < optimumZone)? lowColor : highColor;
	}

	protected void paintComponent(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();

		g.setColor(isOpaque()? getBackground() : Color.white);
		g.fillRect(0, 0, w, h);

		int barW = (int) Math.rint((w - 2)*(value - minValue)/(maxValue - minValue));
		g.setColor(getBarColor());
		g.fillRect(1, 1, barW, h - 2);

		g.setColor(Color.gray);
		g.drawRect(0, 0, w - 1, h - 1);

		if (thumb) {
			int tw = Math.max(3, h/3);
			int x = 1 + barW - tw/2;
			g.setColor(isEnabled()? Color.darkGray : Color.lightGray);
			g.fillRect(x, 0, tw, h);
			if (hasFocus()) {
				g.setColor(Color.blue);
				g.drawRect(x - 1, 0, tw + 1, h - 1);
			}
		}
	}
}
