package com.obdelio.xmledit.styled;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.util.Arrays;

/**
 * Represents a CSS linear-gradient.
 */
public final class BackgroundGradient
    implements BackgroundPaint
{
    /**
     * Angle measured counterclockwise from "pointing right", in radians
     * between [-PI, PI].
     * To convert an angle expressed in degrees (as defined by CSS gradient
     * syntax) to angle used by BackgroundGradient use the static
     * angleFromCSSDeg( double ) method.
     */
    public final double angle;
    
    /**
     * Stop positions in [0, 1], one per color and in the same order.
     */
    public final float[] fractions;

    public final Color[] colors;

    /**
     * Lazily evaluated LinearGradientPaint object,
     * used by the getPaint( int, int ) method.
     */
    private int gradientW;   // -1 means any width
    /**
     * -1 on an axis means the cached paint does not depend on that size and can be reused for any
     * value of it.
     */
    private int gradientH;   // -1 means any height
    private LinearGradientPaint gradient;

    //--------------------------------------------------------------------
    // Constructors.
    //--------------------------------------------------------------------

    /**
     * @param angle in radians.
     * @param colors array with at least 2 entries.
     * @param fractions array with same length as colors parameter.
     */
    public BackgroundGradient(double angle, float[] fractions, Color[] colors)
    {
        // The arrays are kept without copying, and the cached paint and equals rely on them
        // staying unchanged. The angle is normalized here, so 3*PI/2 is stored as about -PI/2.
        assert colors.length >= 2; 
        assert fractions.length == colors.length;
        
        // Normalizes angle to [-PI, PI].
        this.angle = Math.atan2(Math.sin(angle), Math.cos(angle));
        this.fractions = fractions;
        this.colors = colors;
    }

    //--------------------------------------------------------------------
    // Angle conversions between CSS gradient syntax and BackgroundGradient.
    //--------------------------------------------------------------------

    /**
     * CSS: angle is measured clockwise from "pointing top"
     * and is expressed in degrees.
     *
     * BackgroundGradient: angle is measured counterclockwise from
     * "pointing right" and is expressed in radians.
     *
     * @param angle in degrees.
     * @return the equivalent angle expressed in radians as defined
     * by BackgroundGradient.
     */
    public static double angleFromCSSDeg(double angle)
    {
        // CSS 0deg ("to top") gives PI/2 and 90deg ("to right") gives 0. The result is not
        // normalized until it reaches the constructor.
        return Math.PI/2 - Math.toRadians(angle);
    }
    
    /**
     * @param angle in grads (1 grad = 1/400 of circle = 0.9 degree).
     * @return the equivalent angle expressed in radians as defined
     * by BackgroundGradient.
     */
    public static double angleFromCSSGrad(double angle)
    {
        // For example, 100grad (90 degrees) gives 0.
        return Math.PI/2 - angle*Math.PI/200;
    }

    /**
     * @param angle in radians.
     * @return the equivalent angle expressed in radians as defined
     * by BackgroundGradient.
     */
    public static double angleFromCSSRad(double angle)
    {
        // The CSS angle still turns clockwise from top, hence the subtraction from PI/2.
        return Math.PI/2 - angle;
    }

    /**
     * @param angle the BackgroundGradient's angle to convert.
     * @return the equivalent angle expressed in degrees as defined
     * by CSS gradient syntax.
     */
    public static double angleToCSSDeg(double angle)
    {
        // Inverse of angleFromCSSDeg. For example, PI/2 gives 0deg and -PI/2 gives 180deg.
        return Math.toDegrees(Math.PI/2 - angle);
    }
    
    //--------------------------------------------------------------------
    
    /**
     * Creates a BackgroundGradient corresponding to the given StyleValue.
     *
     * Example of ill-formed gradient expressions that won't be converted
     * into a BackgroundGradient object by this method.
     *
     * <pre>
     * background-image: linear-gradient(90deg);
     * background-image: linear-gradient(to top);
     * background-image: linear-gradient(yellow 5% 50%, #000);
     * background-image: linear-gradient(to bottom, top);
     * background-image: linear-gradient(to red, green, blue);
     * </pre>
     *
     * @param image a StyleValue describing a gradient, that is,
     * having type FUNCTION and string <code>linear-gradient</code>.
     * @return the gradient or null if image is not a valid gradient.
     */
    public static BackgroundGradient fromStyleValue(StyleValue image)
    {
        // i walks through params: first an optional direction or angle, then the color stops.
        BackgroundGradient bg = null;

        if(image.type == StyleValue.Type.FUNCTION &&
           "linear-gradient".equals(image.string)) {

            StyleValue[] params = image.list;
            int n;
            if(params == null || ((n = params.length) < 2)) {
                // background-image: linear-gradient();
                // background-image: linear-gradient(yellow);
            } else {
                double angle = Double.NaN;
                // Sized for the worst case of one stop per parameter and trimmed once m is known.
                float[] fractions = new float[n];
                Color[] colors = new Color[n];
                int m = 0;
                int i = 0;
                StyleValue colorValue, value;

                //

                value = params[i];
                // After "to", one or two side keywords are consumed. Corners map to fixed diagonal
                // angles (such as PI/4 for "to top right") whatever the box's aspect ratio. For an
                // opposing pair such as "left right", the second keyword wins. A non-side keyword,
                // or "to" as the last parameter, leaves angle as NaN and the gradient is rejected.
                if(value.type == StyleValue.Type.IDENTIFIER &&
                   "to".equals(value.string)) {

                    // background-image: linear-gradient(to bottom, green)

                    if(++i < n) {            
                        colorValue = params[i];
                        // NO_VALUE stands in when "to" has a single keyword, so no index goes past
                        // the end.
                        value = i+1 < n ? params[i+1] : StyleValue.NO_VALUE;

                        if(colorValue.keyword == StyleValue.Keyword.TOP) {
                            ++i;
                            if(value.keyword == StyleValue.Keyword.TOP) {
                                ++i;
                                angle = Math.PI/2;
                            } else if(value.keyword ==
                                      StyleValue.Keyword.BOTTOM) {
                                ++i;
                                angle = -Math.PI/2;
                            } else if(value.keyword ==
                                      StyleValue.Keyword.LEFT) {
                                ++i;
                                angle = 3*Math.PI/4;
                            } else if(value.keyword ==
                                      StyleValue.Keyword.RIGHT) {
                                ++i;
                                angle = Math.PI/4;
                            } else {
                                angle = Math.PI/2;
                            }
                        } else if(colorValue.keyword ==
                                  StyleValue.Keyword.BOTTOM) {
                            ++i;
                            if(value.keyword == StyleValue.Keyword.TOP) {
                                ++i;
                                angle = Math.PI/2;
                            } else if(value.keyword == StyleValue.Keyword.BOTTOM) {
                                ++i;
                                angle = -Math.PI/2;
                            } else if(value.keyword == StyleValue.Keyword.LEFT) {
                                ++i;
                                angle = -3*Math.PI/4;
                            } else if(value.keyword == StyleValue.Keyword.RIGHT) {
                                ++i;
                                angle = -Math.PI/4;
                            } else {
                                angle = -Math.PI/2;
                            }
                        } else if(colorValue.keyword ==
                                  StyleValue.Keyword.LEFT) {
                            ++i;
                            if(value.keyword == StyleValue.Keyword.TOP) {
                                ++i;
                                angle = 3*Math.PI/4;
                            } else if(value.keyword ==
                                      StyleValue.Keyword.BOTTOM) {
                                ++i;
                                angle = -3*Math.PI/4;
                            } else if(value.keyword ==
                                      StyleValue.Keyword.LEFT) {
                                ++i;
                                angle = Math.PI;
                            } else if(value.keyword ==
                                      StyleValue.Keyword.RIGHT) {
                                ++i;
                                angle = 0;
                            } else {
                                angle = Math.PI;
                            }
                        } else if(colorValue.keyword ==
                                  StyleValue.Keyword.RIGHT) {
                            ++i;
                            if(value.keyword == StyleValue.Keyword.TOP) {
                                ++i;
                                angle = Math.PI/4;
                            } else if(value.keyword ==
                                      StyleValue.Keyword.BOTTOM) {
                                ++i;
                                angle = -Math.PI/4;
                            } else if(value.keyword ==
                                      StyleValue.Keyword.LEFT) {
                                ++i;
                                angle = Math.PI;
                            } else if(value.keyword ==
                                      StyleValue.Keyword.RIGHT) {
                                ++i;
                                angle = 0;
                            } else {
                                angle = 0;
                            }
                        }
                    }
                } else if(value.type == StyleValue.Type.ANGLE_DEG) {
                    angle = angleFromCSSDeg(value.number);
                    ++i;
                } else if(value.type == StyleValue.Type.ANGLE_GRAD) {
                    angle = angleFromCSSGrad(value.number);
                    ++i;
                } else if(value.type == StyleValue.Type.ANGLE_RAD) {
                    angle = angleFromCSSRad(value.number);
                    ++i;
                } else {
                    // 'to bottom'
                    angle = -Math.PI/2;
                }

                //

                while(i < n) {
                    // Stops at the first parameter that is not a color and ignores the rest. For
                    // example, in "yellow 5% 50%" the 50% ends the loop with only one stop.
                    colorValue = params[i].asColor();
                    if(colorValue == null) {
                        break;
                    }

                    ++i;

                    double fraction = -1;
                    if(i < n) {
                        value = params[i];
                        // The percentage is consumed even when out of [0, 100]. Such a stop keeps
                        // -1 and gets interpolated later.
                        if(value.type == StyleValue.Type.PERCENTAGE) {
                            ++i;
                            if(value.number >= 0 && value.number <= 100) {
                                fraction = value.number/100.0;
                            }
                        } else {
                            // Lengths are skipped.
                            if(value.asLength() != null) {
                                // A length is consumed, and the stop is treated as having no
                                // position.
                                ++i;
                            }
                        }
                    }

                    colors[m] = colorValue.color;
                    fractions[m] = (float) fraction;
                    ++m;
                }

                //

                if(Double.isNaN(angle) || m < 2) {
                    // Invalid gradient.
                } else {
                    // Needed when the direction or the positions took parameters, so the arrays
                    // are exactly one slot per stop.
                    if(m != n) {
                        float[] f = new float[m];
                        System.arraycopy(fractions, 0, f, 0, m);
                        fractions = f;
                        colors = ArrayUtil.trimToSize(colors, m);
                    }

                    // Now fractions are either >= 0 or -1. The fractions
                    // equal to -1 are computed below.

                    // Start and end fractions must default to 0% and 100%
                    // respectively.
                    if(fractions[0] < 0) {
                        fractions[0] = 0;
                    }
                    if(fractions[m-1] < 0) {
                        fractions[m-1] = 1;
                    }

                    // A fraction smaller than a preceding one is reset
                    // to -1.
                    float fraction = fractions[0];
                    // For example, [0, 0.6, 0.4, 1] becomes [0, 0.6, -1, 1].
                    for(i = 1; i < m; ++i) {
                        if(fractions[i] >= 0) {
                            if(fractions[i] < fraction) {
                                fractions[i] = -1;
                            } else {
                                fraction = fractions[i];
                            }
                        }
                    }

                    // Replacing every fraction of value -1 with a definite
                    // fraction value (in [0, 1]).

                    fraction = fractions[0];
                    int before, after;
                    before = after = 0;

                    // before tracks the last definite stop and after the next one. For example,
                    // [0, -1, -1, 0.9] becomes [0, 0.3, 0.6, 0.9].
                    for(i = 1; i < m; ++i) {
                        if(fractions[i] >= 0) {
                            fraction = fractions[i];
                            before = i;
                        } else {
                            // interpolate.

                            float end = 0;
                            after = -1;
                            for(int j = i+1; j < m; ++j) {
                                if(fractions[j] >= 0) {
                                    end = fractions[j];
                                    after = j;
                                    break;
                                }
                            }

                            // The else branch is reached when the last stop was reset by the
                            // ordering pass. For example, [0, 0.8, 0.5] becomes [0, 0.8, 0.8].
                            if(after > i) {
                                fractions[i] = fraction +
                                    (i-before)*((end - fraction)/(after - before));
                            } else {
                                // No definite fraction follows.
                                fractions[i] = fraction;
                            }
                        }
                    }

                    // LinearGradientPaint doesn't accept two equal
                    // fractions.
                    for(i = 1; i < m; ++i) {
                        // Each stop is compared with its possibly nudged predecessor. For example,
                        // [0, 0.8, 0.8] becomes [0, 0.8, 0.8001].
                        if(fractions[i] <= fractions[i-1]) {
                            fraction = fractions[i-1];
                            fraction += 0.0001F;
                            fractions[i] = fraction;
                        }
                    }

                    // Stops pushed past 1 are moved back below 1, keeping
                    // them increasing.
                    if(fractions[m-1] > 1) {
                        fractions[m-1] = 1;
                        for(i = m-2; i >= 0 && fractions[i] >= fractions[i+1]; --i) {
                            fractions[i] = fractions[i+1] - 0.0001F;
                        }
                    }

                    bg = new BackgroundGradient(angle, fractions, colors);
                }
            }
        }

        return bg;
    }

    //--------------------------------------------------------------------
    // equals and hashCode.
    //--------------------------------------------------------------------

    public int hashCode()
    {
        // Folds the angle's bits like Double.hashCode and mixes in the array contents. The cached
        // paint fields are left out, as in equals.
        long bits = Double.doubleToLongBits(this.angle);

        return (int) (bits ^ (bits >>> 32))
            ^ Arrays.hashCode(this.fractions)
            ^ Arrays.hashCode(this.colors);
    }

    /**
     * Arrays are compared by content. The cached paint and sizes play no part.
     */
    public boolean equals(Object o)
    {
        boolean equal = false;

        if(o != null && o instanceof BackgroundGradient) {
            BackgroundGradient g = (BackgroundGradient) o;
            equal =
                this.angle == g.angle &&
                Arrays.equals(this.fractions, g.fractions) &&
                Arrays.equals(this.colors, g.colors);
        }

        return equal;
    }

    //--------------------------------------------------------------------

    public String toString()
    {
        int n = this.colors.length;
        StringBuilder sb = new StringBuilder("BackgroundGradient[angle=");
        sb.append(this.angle);
        sb.append(" (");
        sb.append(angleToCSSDeg(this.angle));
        sb.append("deg)");

        sb.append(", fractions=[");
        for(int i = 0; i < n; ++i) {
            if(i > 0) {
                sb.append(',');
            }
            sb.append(this.fractions[i]);
        }

        sb.append("], colors=[");
        for(int i = 0; i < n; ++i) {
            if(i > 0) {
                sb.append(',');
            }
            sb.append(AWTUtil.toHexString(this.colors[i]));
        }

        sb.append("]]");
        return sb.toString();
    }

    /**
     * @return a linear-gradient function StyleValue equivalent to this
     * gradient.
     */
    public StyleValue toStyleValue()
    {
        int n = this.colors.length;
        // The angle, then a color and a percentage per stop. For example, 2 colors give 5
        // parameters.
        StyleValue[] params = new StyleValue[1 + 2*n];

        StyleValue angle = StyleValue.createNumber(
            angleToCSSDeg(this.angle));
        // Typed as degrees so that fromStyleValue reads it back through angleFromCSSDeg.
        angle.type = StyleValue.Type.ANGLE_DEG;
        params[0] = angle;

        n = 0;
        for(int i = 0, m = this.colors.length; i < m; ++i) {
            params[++n] = StyleValue.createColor(this.colors[i]);
            // For example, a fraction of 0.25 is written as 25%.
            params[++n] = StyleValue.createPercentage(
                100*this.fractions[i]);
        }

        return StyleValue.createFunction("linear-gradient", params);
    }

    //--------------------------------------------------------------------

    /**
     * Evaluates the LinearGradientPaint object.
     *
     * @param w width of the painted area
     * @param h height of the painted area
     * @return the paint or null if w or h is not &gt; 0 or if the
     * paint cannot be created.
     */
    public Paint getPaint(int w, int h)
    {
        Paint paint = null;

        // Non-positive sizes return null and leave the cache untouched.
        if(w > 0 && h > 0) {
            // Rebuilds when there is no paint yet, or when the size changed on an axis the cached
            // paint depends on.
            if(this.gradient == null ||
               (this.gradientW >= 0 && this.gradientW != w) ||
               (this.gradientH >= 0 && this.gradientH != h)) {

                float x1, y1, x2, y2;
                int tmpW = w;
                int tmpH = h;
                // These are exact comparisons. Any other angle, however close, goes through the
                // corner projection below.
                if(this.angle == 0) {
                    x1 = 0;
                    y1 = 0;
                    // Endpoints sit on the first and last pixel columns. With w = 1 they coincide
                    // and no paint is made.
                    x2 = w-1;
                    y2 = 0;
                    
                    // A horizontal gradient does not depend on height, so the paint is reused for
                    // any height.
                    tmpH = -1;
                } else if(this.angle == Math.PI || this.angle == -Math.PI) {
                    // Both PI and -PI point left, and the normalization can yield either.
                    x1 = w-1;
                    y1 = 0;
                    x2 = 0;
                    y2 = 0;
                    
                    tmpH = -1;
                } else if(this.angle == Math.PI/2) {
                    x1 = 0;
                    // PI/2 points up, and raster y grows downward, so the gradient runs from the
                    // bottom row to the top row.
                    y1 = h-1;
                    x2 = 0;
                    y2 = 0;
                    
                    tmpW = -1;
                } else if(this.angle == -Math.PI/2) {
                    x1 = 0;
                    y1 = 0;
                    x2 = 0;
                    y2 = h-1;
                    
                    tmpW = -1;
                } else {
                    // As in CSS, 0% and 100% pass through the corners opposite along the
                    // direction, so the whole area is covered.
                    float wf = w/2F;
                    float hf = h/2F;
                    double startX, startY, endX, endY;
                    
                    // Corners in Cartesian coordinates (y pointing up)
                    // relative to the center of the area.
                    if(this.angle > Math.PI/2) {
                        // Start: bottom right, end: top left.
                        startX = wf;
                        startY = -hf;
                        endX = -wf;
                        endY = hf;
                    } else if(this.angle > 0) {
                        // Start: bottom left, end: top right.
                        startX = -wf;
                        startY = -hf;
                        endX = wf;
                        endY = hf;
                    } else if(this.angle < -Math.PI/2) {
                        // Start: top right, end: bottom left.
                        startX = wf;
                        startY = hf;
                        endX = -wf;
                        endY = -hf;
                    } else {
                        // Start: top left, end: bottom right.
                        startX = -wf;
                        startY = hf; 
                        endX = wf;
                        endY = -hf;
                    }

                    // Project the corners onto the gradient line.
                    double endDist = Math.cos(this.angle)*endX +
                        Math.sin(this.angle)*endY;
                    double startDist = Math.cos(this.angle)*startX +
                        Math.sin(this.angle)*startY;

                    // cos(-a) equals cos(a) and -sin(-a) equals sin(a), so each point is its
                    // distance times the unit direction from the center.
                    double ex = Math.cos(-this.angle)*endDist;
                    double ey = -Math.sin(-this.angle)*endDist;
                    double sx = Math.cos(-this.angle)*startDist;
                    double sy = -Math.sin(-this.angle)*startDist;

                    // Cartesian to raster conversion.
                    double rx2 = ex + wf;
                    // Raster y grows downward, hence the negation.
                    double ry2 = -ey + hf;
                    double rx1 = sx + wf;
                    double ry1 = -sy + hf;

                    // For example, with w=200, h=100 and angle PI/4, the corners project to (25,
                    // 125) and (175, -25). Endpoints may lie outside the area.
                    x1 = (float) Math.rint(rx1);
                    y1 = (float) Math.rint(ry1);
                    x2 = (float) Math.rint(rx2);
                    y2 = (float) Math.rint(ry2);
                }

                // Cleared first so that a failed creation leaves no stale paint and is retried on
                // the next call.
                this.gradient = null;
                this.gradientW = -1;
                this.gradientH = -1;
                
                // LinearGradientPaint needs distinct start and end points.
                if(x1 != x2 || y1 != y2) {
                    // LinearGradientPaint rejects fractions that are not increasing or lie outside
                    // [0, 1]. Such a gradient then paints nothing.
                    try {
                        this.gradient = new LinearGradientPaint(
                            x1, y1, x2, y2, this.fractions, this.colors);
                        // Horizontal and vertical cases mark one axis as -1. Diagonals depend on
                        // both sizes.
                        this.gradientW = tmpW;
                        this.gradientH = tmpH;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            paint = this.gradient;
        }

        return paint;
    }
}
