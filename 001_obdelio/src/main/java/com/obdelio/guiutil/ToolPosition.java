package com.obdelio.guiutil;

/**
 * Positions of a tool window relative to its anchor component, passed to
 * {@link Tool#setRelativeLocation}. A position combines the flags below;
 * for example <code>TOP|RIGHT</code> (9) places the tool at the top right
 * corner of its anchor. 0 centers the tool on its anchor.
 */
public interface ToolPosition {
    int CENTER = 0;
    int TOP = 1;
    int BOTTOM = 2;
    int LEFT = 4;
    int RIGHT = 8;
}
