package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.Styled;

/**
 * A block container: its children are stacked vertically, separated by
 * their vertical margins (adjoining margins collapse to the largest one),
 * each one indented by its horizontal margins. Both horizontal margins
 * <code>auto</code> (-1) center a child. Its base lines are those of the
 * first and last children which have text lines.
 */
public class Division extends TextLineContainerBox
{
    public Division()
    {
        super();
    }

    public Division(Style style)
    {
        super(style);
    }

    protected void layoutContent(int maxWidth, int maxHeight,
                                 boolean layoutChildren)
    {
        layoutChildren(0, children.length, maxWidth, layoutChildren);
    }

    /**
     * Stacks the children first..end-1 (the others are hidden, given a
     * zero size) and sets the size of the content.
     */
    protected final void layoutChildren(int first, int end, int maxWidth,
                                        boolean layoutChildren)
    {
        int y = 0;
        int previousMargin = 0;
        int contentWidth = 0;
        firstBaseLine = -1;
        lastBaseLine = -1;

        for (int i = 0; i < children.length; ++i) {
            Gadget child = children[i];
            if (i < first || i >= end) {
                child.x = child.y = 0;
                child.width = child.height = 0;
                continue;
            }

            if (layoutChildren) {
                child.layout(getChildMaxWidth(child, maxWidth), -1, true);
            }

            int marginTop = 0, marginBottom = 0, marginLeft = 0, marginRight = 0;
            boolean center = false;
            if (child instanceof Styled) {
                Styled styled = (Styled) child;
                Style childStyle = styled.getStyle();
                marginTop = Math.max(0, styled.getMarginTop());
                marginBottom = Math.max(0, styled.getMarginBottom());
                marginLeft = Math.max(0, childStyle.marginLeft);
                marginRight = Math.max(0, childStyle.marginRight);
                center = (childStyle.marginLeft < 0 && childStyle.marginRight < 0);
            }

            y += Math.max(previousMargin, marginTop);
            child.y = y;
            if (center && maxWidth > 0) {
                child.x = Math.max(0, (maxWidth - child.width)/2);
            } else {
                child.x = marginLeft;
            }
            if (child instanceof TextLines &&
                ((TextLines) child).getFirstBaseLine() >= 0) {
                if (firstBaseLine < 0) {
                    firstBaseLine = y + ((TextLines) child).getFirstBaseLine();
                }
                lastBaseLine = y + ((TextLines) child).getLastBaseLine();
            }
            y += child.height;
            previousMargin = marginBottom;

            int right = child.x + child.width + marginRight;
            if (right > contentWidth) {
                contentWidth = right;
            }
        }

        width = (maxWidth > 0) ? Math.max(maxWidth, contentWidth) : contentWidth;
        height = y + previousMargin;
        if (height <= 0) {
            height = 1;
        }
    }
}
