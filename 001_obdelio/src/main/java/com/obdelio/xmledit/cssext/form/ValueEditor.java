/*
 * Chooses a form control for an element's text, or for one of its attributes, from the schema data
 * type alone and ignores any style parameters. createGadget lets the base factory build the editor
 * and then marks it stretchable along x when a text-like renderer has no positive column count.
 * The static createRenderer tests in a fixed order: enumerated values first, where their count
 * picks a check box, radio buttons or a combo box. Next come list types with enumerated items,
 * then URI, numeric, date/time and binary types, and finally a multi-line area for
 * whitespace-preserving element data or a plain text field. When given a map, it also records the
 * control type and every parameter it set, under string keys such as "controlType" and "columns".
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyDataType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ListDataType;
import com.obdelio.xml.wxs.datatype.AnyURIType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.ByteType;
import com.obdelio.xml.wxs.datatype.DateTimeType;
import com.obdelio.xml.wxs.datatype.DoubleType;
import com.obdelio.xml.wxs.datatype.FloatType;
import com.obdelio.xml.wxs.datatype.GDayType;
import com.obdelio.xml.wxs.datatype.GMonthDayType;
import com.obdelio.xml.wxs.datatype.GMonthType;
import com.obdelio.xml.wxs.datatype.GYearMonthType;
import com.obdelio.xml.wxs.datatype.GYearType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xml.wxs.datatype.IntType;
import com.obdelio.xml.wxs.datatype.LongType;
import com.obdelio.xml.wxs.datatype.ShortType;
import com.obdelio.xml.wxs.datatype.TimeType;
import com.obdelio.xmledit.gadget.ComponentImageRenderer;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.util.Map;

public class ValueEditor
    extends ValueEditorFactory
{
    public ValueEditor()
    {
    }

    public Gadget createGadget(StyledElementView view, 
        StyledElementViewPart.Role role, Style style, StyleValue[] parameters, 
        StyledViewFactory viewFactory)
    {
        // The base factory returns null, or the editor built by createValueEditorVP or
        // createRegisteredValueEditorVP, which both return ValueEditorVP.
        ValueEditorVP editor = (ValueEditorVP)super.createGadget(
            view, role, style, parameters, viewFactory);
        
        if (editor != null) {
            ComponentImageRenderer renderer = editor.getRenderer();
            
            // A text field, enhanced field or text area with no positive column count has no fixed
            // width, so the editor may stretch. The plain TextFieldRenderer fallback below keeps
            // columns at -1 and therefore stretches.
            if ((renderer instanceof TextFieldRenderer &&
                    ((TextFieldRenderer)renderer).columns <= 0) ||
                (renderer instanceof EnhancedFieldRenderer &&
                    ((EnhancedFieldRenderer)renderer).columns <= 0) ||
                (renderer instanceof TextAreaRenderer &&
                    ((TextAreaRenderer)renderer).columns <= 0)) {
                editor.setXStretchable(true);
            }
        }

        return editor;   
    }
    
    protected String[] getParameterNames()
    {
        // With no known names, the base factory treats every identifier other than "attribute" as
        // a style property.
        return StringUtil.EMPTY_LIST;
    }
    
    protected ValueEditorRenderer createRenderer(
        StyleValue[] parameters, Style style, StyledViewFactory viewFactory,
        Element context, Name attrName)
    {
        // parameters and style play no part in the choice, because the renderer depends only on
        // the data type. attrName is the attribute being edited, or null for element content.
        return createRenderer(context, attrName, null);
    }
    
    /**
     * Creates a renderer suitable for editing the data of elem or the value
     * of its attribute attrName, based on the data type. When out is not
     * null, the control type and its parameters are stored into it.
     */
    public static final ValueEditorRenderer createRenderer(
        Element elem, Name attrName, Map<String, Object> out)
    {
        DataType dataType = DocumentTypeUtil.getDataType(elem, attrName);
        // With no data type, element content gets no renderer and therefore no gadget, while an
        // attribute is still edited as AnyDataType.
        if (dataType == null) {
            if (attrName == null) {
                return null;
            } else {
                dataType = AnyDataType.INSTANCE;
            }
        }
        
        ValueEditorRenderer renderer = null;
        
        // An enumeration takes precedence over every type-specific test below.
        Data[] values = dataType.getEnumeratedValues();
        if (values != null) {
            switch (values.length) {
            // An empty enumeration leaves renderer null, so the fallback at the end picks a text
            // area or a text field.
            case 0:
                break;

            case 1:
                // A single allowed value becomes a check box whose label and checked value are
                // both that value, with removeValue set. The map reports the same three settings.
                CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
                renderer = checkBoxRenderer;
                String value = values[0].formatData(elem);
                checkBoxRenderer.label = value;
                checkBoxRenderer.checkedValue = value;
                checkBoxRenderer.removeValue = true;
                if (out != null) {
                    out.put("controlType", "check-box");
                    out.put("label", value);
                    out.put("checked-value", value);
                    out.put("remove-value", Boolean.TRUE);
                }
                break;

            // Two or three values become single-choice radio buttons laid out by the longest
            // label. Two values go in one row when the longest is under 20 characters, otherwise
            // in one column; for three values the limit is 15. E.g. "yes" and "no" give maxLength
            // 3 and rows = 1, while three labels whose longest has 18 characters give columns = 1.
            case 2: case 3: {
                RadioButtonsRenderer rbs = new RadioButtonsRenderer();
                renderer = rbs;
                ListItem[] items = new ListItem[values.length];
                
                int maxLength = 0;
                for (int i = 0; i < values.length; i++) {
                    String s = values[i].formatData(elem);
                    int len = s.length();
                    if (len > maxLength) {
                        maxLength = len;
                    }
                    items[i] = new ListItem(s);
                }
                
                rbs.items = items;
                rbs.multiple = false;

                if (values.length == 2) {
                    if (maxLength < 20) {
                        rbs.rows = 1;
                    } else {
                        rbs.columns = 1;
                    }
                } else {
                    if (maxLength < 15) {
                        rbs.rows = 1;
                    } else {
                        rbs.columns = 1;
                    }
                }
                
                if (out != null) {
                    out.put("controlType", "radio-buttons");
                    out.put("values", items);
                    out.put("selection", "single");
                    // Only a positive rows or columns value is written to the map.
                    if (rbs.rows > 0) {
                        out.put("rows", rbs.rows);
                    }
                    if (rbs.columns > 0) {
                        out.put("columns", rbs.columns);
                    }
                }
                break; }
                
            // Four or more values become a combo box with no layout settings.
            default: {
                ComboBoxRenderer comboBoxRenderer = new ComboBoxRenderer();
                renderer = comboBoxRenderer;
                ListItem[] items = new ListItem[values.length];

                for (int i = 0; i < values.length; i++) {
                    String s = values[i].formatData(elem);
                    items[i] = new ListItem(s);
                }
                
                comboBoxRenderer.items = items;
                if (out != null) {
                    out.put("controlType", "combo-box");
                    out.put("values", items);
                }
                break; }
            }
        } else if (dataType instanceof ListDataType) {
            // For a list type, the choice depends on the enumerated values of its item type, and
            // the selection allows several items.
            values = ((ListDataType)dataType).getItemDataType()
                .getEnumeratedValues();
            if (values != null) {
                switch (values.length) {
                // Zero or one enumerated item, or none at all, leaves renderer null for the
                // fallback.
                case 0:
                case 1:
                    break;

                // Two to four items become multiple-selection radio buttons.
                case 2: case 3: case 4: {
                    RadioButtonsRenderer rbs = new RadioButtonsRenderer();
                    renderer = rbs;
                    ListItem[] items = new ListItem[values.length];

                    int maxLength = 0;
                    for (int i = 0; i < values.length; i++) {
                        String s = values[i].formatData(elem);
                        int len = s.length();
                        if (len > maxLength) {
                            maxLength = len;
                        }
                        items[i] = new ListItem(s);
                    }
                    
                    rbs.items = items;
                    rbs.multiple = true;
                    
                    // Three items go in one row when the longest is under 15 characters, otherwise
                    // in one column. Two or four items get 2 columns when the longest is under 20
                    // characters, otherwise 1. E.g. four items whose longest has 8 characters give
                    // columns = 2.
                    if (values.length == 3) {
                        if (maxLength < 15) {
                            rbs.rows = 1;
                        } else {
                            rbs.columns = 1;
                        }
                    } else {
                        if (maxLength < 20) {
                            rbs.columns = 2;
                        } else {
                            rbs.columns = 1;
                        }
                    }
                    
                    if (out != null) {
                        out.put("controlType", "radio-buttons");
                        out.put("values", items);
                        out.put("selection", "multiple");
                        if (rbs.rows > 0) {
                            out.put("rows", rbs.rows);
                        }
                        if (rbs.columns > 0) {
                            out.put("columns", rbs.columns);
                        }
                    }
                    break; }

                // Five or more items become a multiple-selection list.
                default: {
                    ListRenderer list = new ListRenderer();
                    renderer = list;
                    ListItem[] items = new ListItem[values.length];

                    for (int i = 0; i < values.length; i++) {
                        String s = values[i].formatData(elem);
                        items[i] = new ListItem(s);
                    }
                    
                    list.items = items;
                    list.multiple = true;
                    if (out != null) {
                        out.put("controlType", "list");
                        out.put("values", items);
                        out.put("selection", "multiple");
                    }
                    break; }
                }
            }
        } else if (dataType instanceof AnyURIType) {
            // anyURI is edited in a file-name field fixed at 40 columns.
            renderer = new FileNameFieldRenderer();
            ((FileNameFieldRenderer)renderer).columns = 40;
            if (out != null) {
                out.put("controlType", "file-name-field");
                out.put("columns", ((FileNameFieldRenderer)renderer).columns);
            }
        } else if (dataType instanceof ByteType) {
            // The numeric tests run from narrowest to widest type, so if one of these type classes
            // extends another, the narrower test is reached first. The same applies to the
            // dateTime, time and date order below.
            renderer = new NumberFieldRenderer();
            ((NumberFieldRenderer)renderer).dataType = "byte";
            if (out != null) {
                out.put("controlType", "number-field");
                out.put("data-type", ((NumberFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof ShortType) {
            renderer = new NumberFieldRenderer();
            ((NumberFieldRenderer)renderer).dataType = "short";
            if (out != null) {
                out.put("controlType", "number-field");
                out.put("data-type", ((NumberFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof IntType) {
            renderer = new NumberFieldRenderer();
            ((NumberFieldRenderer)renderer).dataType = "int";
            if (out != null) {
                out.put("controlType", "number-field");
                out.put("data-type", ((NumberFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof LongType) {
            renderer = new NumberFieldRenderer();
            ((NumberFieldRenderer)renderer).dataType = "long";
            if (out != null) {
                out.put("controlType", "number-field");
                out.put("data-type", ((NumberFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof FloatType) {
            renderer = new NumberFieldRenderer();
            ((NumberFieldRenderer)renderer).dataType = "float";
            if (out != null) {
                out.put("controlType", "number-field");
                out.put("data-type", ((NumberFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof DoubleType) {
            renderer = new NumberFieldRenderer();
            ((NumberFieldRenderer)renderer).dataType = "double";
            if (out != null) {
                out.put("controlType", "number-field");
                out.put("data-type", ((NumberFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof DateTimeType) {
            renderer = new DateFieldRenderer();
            ((DateFieldRenderer)renderer).dataType = "dateTime";
            if (out != null) {
                out.put("controlType", "date-field");
                out.put("data-type", ((DateFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof TimeType) {
            renderer = new DateFieldRenderer();
            ((DateFieldRenderer)renderer).dataType = "time";
            if (out != null) {
                out.put("controlType", "date-field");
                out.put("data-type", ((DateFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof com.obdelio.xml.wxs.datatype.DateType) {
            renderer = new DateFieldRenderer();
            ((DateFieldRenderer)renderer).dataType = "date";
            if (out != null) {
                out.put("controlType", "date-field");
                out.put("data-type", ((DateFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof GDayType) {
            renderer = new DateFieldRenderer();
            ((DateFieldRenderer)renderer).dataType = "gDay";
            if (out != null) {
                out.put("controlType", "date-field");
                out.put("data-type", ((DateFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof GMonthDayType) {
            renderer = new DateFieldRenderer();
            ((DateFieldRenderer)renderer).dataType = "gMonthDay";
            if (out != null) {
                out.put("controlType", "date-field");
                out.put("data-type", ((DateFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof GMonthType) {
            renderer = new DateFieldRenderer();
            ((DateFieldRenderer)renderer).dataType = "gMonth";
            if (out != null) {
                out.put("controlType", "date-field");
                out.put("data-type", ((DateFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof GYearMonthType) {
            renderer = new DateFieldRenderer();
            ((DateFieldRenderer)renderer).dataType = "gYearMonth";
            if (out != null) {
                out.put("controlType", "date-field");
                out.put("data-type", ((DateFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof GYearType) {
            renderer = new DateFieldRenderer();
            ((DateFieldRenderer)renderer).dataType = "gYear";
            if (out != null) {
                out.put("controlType", "date-field");
                out.put("data-type", ((DateFieldRenderer)renderer).dataType);
            }
        } else if (dataType instanceof HexBinaryType ||
                   dataType instanceof Base64BinaryType) {
            // Hex and Base64 binary both get a text area that wraps lines.
            renderer = new TextAreaRenderer();
            ((TextAreaRenderer)renderer).wrap = TextAreaRenderer.Wrap.LINE;
            if (out != null) {
                out.put("controlType", "text-area");
                out.put("wrap", "line");
            }
        }
        
        // Fallback for every data type not matched above, including empty or too-small
        // enumerations.
        if (renderer == null) {
            // Element data whose white space is preserved: multi-line text
            if (attrName == null &&
                (dataType instanceof com.obdelio.xml.wxs.datatype.DataType &&
                 ((com.obdelio.xml.wxs.
                     datatype.DataType)dataType).hasFacet(
                     com.obdelio.xml.wxs.datatype.DataType.WHITE_SPACE)
                 &&
                 ((com.obdelio.xml.wxs.
                     datatype.DataType)dataType).getWhiteSpace() ==
                 	com.obdelio.xml.wxs.datatype.DataType.WhiteSpace.PRESERVE)) {
                renderer = new TextAreaRenderer();
                ((TextAreaRenderer)renderer).wrap = TextAreaRenderer.Wrap.NONE;
                if (out != null) {
                    out.put("controlType", "text-area");
                    out.put("wrap", "none");
                }
            } else {
                // This text field keeps its default columns, so createGadget makes its editor
                // stretchable.
                renderer = new TextFieldRenderer();
                if (out != null) {
                    out.put("controlType", "text-field");
                }
            }
        }
        
        return renderer;
    }
}
