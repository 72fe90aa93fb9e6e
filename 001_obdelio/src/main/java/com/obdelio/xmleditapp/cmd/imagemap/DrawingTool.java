/*
 * Lists the four tools: selection plus one for each drawable area shape.
 */
package com.obdelio.xmleditapp.cmd.imagemap;

// Package-private.
enum DrawingTool
{
    SELECT, RECTANGLE, CIRCLE, POLYGON;
}
