package com.obdelio.xmledit.gadget;

import com.obdelio.util.StringUtil;

import java.awt.Point;
import java.lang.reflect.Array;
import java.util.EventObject;

/**
An application-specific event.
*/
public class AppEvent extends EventObject
{
    /**
    A couple (key, value).
    */
    public static class Info
    {
        public Info(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }

        public String getKey()
        {
            return key;
        }

        public Object getValue()
        {
            return value;
        }

        private String key;
        private Object value;
    }

    /**
     * Shared by every instance that carries no couples; a zero-length array has nothing that can
     * be changed.
     */
    protected static final Info[] NO_INFO = new Info[0];

    protected String name;
    protected int x;
    protected int y;
    protected boolean hasPoint;

    /**
    Initializes this AppEvent.

    <p>When this method is called, <code>hasPoint()</code> returns
    <code>false</code>, and <code>getX()</code> and <code>getY()</code>
    return <code>-1</code>.
    */
    public AppEvent(Object source, String name)
    {
        super(source);

        this.name = name;

        // -1 is the value getX() and getY() document for an event without a point.
        x = y = -1;
        hasPoint = false;
    }

    /**
    Initializes this AppEvent.

    <p>The specified point is passed to <code>setPoint()</code>.
    */
    public AppEvent(Object source, String name, int x, int y)
    {
        super(source);

        this.name = name;
        setPoint(x, y);
    }

    /**
    Returns the name of this AppEvent.
    */
    public String getName()
    {
        return name;
    }

    /**
    Tells whether a point has been associated with this AppEvent.
    */
    public boolean hasPoint()
    {
        return hasPoint;
    }

    /**
    Gets the x coordinates of the point associated with this AppEvent.

    @return Returns -1 when {@link #hasPoint} is <code>false</code>.
    */
    public int getX()
    {
        return x;
    }

    /**
    Gets the y coordinates of the point associated with this AppEvent.

    @return Returns -1 when {@link #hasPoint} is <code>false</code>.
    */
    public int getY()
    {
        return y;
    }

    /**
    Gets the point associated with this AppEvent.

    @param point coordinates of the point associated with this AppEvent
    are copied into it.

    @return Returns <code>true</code> if a point is associated with this
    AppEvent, <code>false</code> otherwise.
    */
    public boolean getPoint(Point point)
    {
        if (hasPoint) {
            point.x = x;
            point.y = y;

            return true;
        } else {
            // The out parameter is overwritten even when there is no point, so the caller never
            // keeps its old coordinates.
            point.x = point.y = -1;
            return false;
        }
    }

    /**
    Gets the point associated with this AppEvent.

    @return Returns null if no point is associated with this
    AppEvent.
    */
    public Point getPoint()
    {
        // A new Point is built on each call, so callers may modify the result.
        return hasPoint ? new Point(x, y) : null;
    }

    /**
    Defines the point to be associated with this AppEvent.
    */
    public void setPoint(int x, int y)
    {
        this.x = x;
        this.y = y;

        hasPoint = true;
    }

    /**
    Translates the point (if any) associated with this AppEvent.
    */
    public void translatePoint(int dx, int dy)
    {
        if (hasPoint) {
            x += dx;
            y += dy;
        }
    }

    /**
    Returns an array of <code>(key, value)</code> couples associated
    with this AppEvent.
    */
    public Info[] getInfo()
    {
        // The base class carries no couples. Subclasses override this to feed getInfo(String),
        // substituteVariables() and toString().
        return NO_INFO;
    }

    /**
    Returns the first value associated with the specified key.

    <p>Searches the array returned by <code>getInfo()</code> and seeks
    an element having the specified key.
    */
    public Object getInfo(String key)
    {
        Info[] info = getInfo();

        // When keys repeat, the first match wins. Null is returned both for an absent key and for
        // a couple whose value is null.
        for (Info i : info) {
            if (key.equals(i.getKey())) {
                return i.getValue();
            }
        }

        return null;
    }

    /**
    Substitutes the data associated with this AppEvent into the
    specified text.

    <p>Left unchanged are variables whose value cannot be determined.
    */
    public String substituteVariables(String text)
    {
        // Text without "%{" is returned as is, without calling getInfo().
        if (text.indexOf("%{") >= 0) {
            Info[] info = getInfo();

            // Each couple replaces its own "%{key}" in turn, so a variable whose key is not among
            // the couples stays in the text as written.
            for (Info couple : info) {
                StringBuilder variable = new StringBuilder();
                variable.append("%{");
                variable.append(couple.getKey());
                variable.append('}');
                
                Object value = couple.getValue();
                String substitute;

                // A null value makes its variable disappear from the text.
                if (value == null) {
                    substitute = "";
                } else if (value.getClass().isArray()) {
                    StringBuilder s = new StringBuilder();

                    // Array elements are joined with single spaces. Reflection also covers
                    // primitive arrays; for example, int[]{1, 2} gives "1 2".
                    for (int i = 0, n = Array.getLength(value); i < n; ++i) {
                        Object element = Array.get(value, i);
                        if (i > 0) {
                            s.append(' ');
                        }
                        if (element != null) {
                            s.append(element.toString());
                        }
                    }

                    substitute = s.toString();
                } else {
                    substitute = value.toString();
                }

                // The output of one replacement is the input of the next, so a substitute that
                // itself contains "%{key}" can be expanded by a later couple.
                text = StringUtil.replaceAll(text, variable.toString(), substitute);
            }
        }

        return text;
    }

    public String toString()
    {
        StringBuilder s = new StringBuilder(getClass().getName());
        s.append("[source=");
        s.append(source);
        
        s.append(",name=");
        s.append(name);

        if (hasPoint) {
            s.append(",x=");
            s.append(x);
            s.append(",y=");
            s.append(y);
        }

        Info[] info = getInfo();
        
        for (Info i : info) {
            s.append(",\"");
            s.append(i.getKey());
            s.append("\"=");
            s.append(i.getValue());
        }

        s.append(']');
        
        return s.toString();
    }
}
