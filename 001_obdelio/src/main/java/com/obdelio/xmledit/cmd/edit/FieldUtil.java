package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.NameClass;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;

import java.util.Arrays;
import java.util.List;

/**
 * Finds, among the fields allowed somewhere, the one that a named element or an element template
 * would fill.
 */
final class FieldUtil {
    private FieldUtil() {
    }

    /**
     * Returns the field named name, else the first field whose name class contains name, else
     * null.
     */
    public static Field findField(List<Field> fields, Name name) {
        for (Field field : fields) {
            if (field.getFieldName() == name) {
                return field;
            }
        }

        for (Field field : fields) {
            if (field.getFieldName() == null) {
                NameClass nameClass = field.getFieldNameClass();
                if (nameClass != null && nameClass.containsName(name)) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Returns the field that template would fill in parent, or null. The templates are those of
     * the document of parent.
     */
    public static Field findField(List<Field> fields, ElementTemplate template,
                                  Element parent) {
        Document doc = parent.getDocument();
        ElementTemplates templates = (doc == null) ? null :
            (ElementTemplates) doc.getProperty(
                Constants.ELEMENT_TEMPLATES_PROPERTY);

        return checkTemplate(template, fields, parent, templates);
    }

    public static Field checkTemplate(ElementTemplate template, Field[] fields,
                                      Element context,
                                      ElementTemplates templates) {
        return checkTemplate(template, Arrays.asList(fields), context,
                             templates);
    }

    /**
     * Returns the field that template would fill in context, or null if the parent XPath of the
     * template does not match context or if no field accepts the name of its element. When several
     * fields accept this name, the first one for which the template element is valid is preferred.
     */
    public static Field checkTemplate(ElementTemplate template,
                                      List<Field> fields,
                                      Element context,
                                      ElementTemplates templates) {
        XPath parentXPath = template.getParentXPath();
        if (parentXPath != null && !parentXPath.match(context)) {
            return null;
        }

        Name name = template.getElementName();
        Field first = null;
        ElementType type = DocumentTypeUtil.getElementType(context);
        Structure structure = null;

        for (Field field : fields) {
            Name fieldName = field.getFieldName();
            if (fieldName == null) {
                NameClass nameClass = field.getFieldNameClass();
                if (nameClass == null || !nameClass.containsName(name)) {
                    continue;
                }
            } else if (fieldName != name) {
                continue;
            }

            if (first == null) {
                first = field;
            }
            if (type == null) {
                break;
            }

            ElementType childType = type.getChildElementType(field, name);
            if (childType == null || childType instanceof AnyElementType) {
                continue;
            }

            if (structure == null) {
                structure = new Structure();
            }
            Element element = (templates == null) ?
                template.getElement() : template.getElement(templates);
            if (childType.getStructure(element, true, structure)) {
                return field;
            }
        }

        return first;
    }
}
