/*
 * Form that shows one row per attribute of an element, each row built from the left, middle and
 * right content that attribute pseudo-element rules give in the style sheet. At construction,
 * listAttributes picks the attributes to show and their merged specs, and addAttribute turns each
 * one into a field. Fields are kept sorted by attribute name so they can be found by binary
 * search. Once the form is registered, attribute events arrive through attributeValueChanged,
 * which adds, updates or removes fields and refreshes the form after any structural change.
 * commitChanges and updateField pass calls on to the value editors inside each field's three child
 * ranges.
 */
package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.CustomViewManager;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.styledgadget.Form;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.Rule;
import com.obdelio.xmledit.stylesheet.Selector;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AttributesVP extends Form
    implements StyledElementViewPart, CustomViewManager.AttributeValueEditor
{
    /**
     * The element view whose element's attributes are shown; it is returned by all of the view
     * getters.
     */
    private StyledElementView view;
    private StyledElementViewPart.Role role;

    /**
     * Orders fields by their Name id; the fields array must stay sorted by this order for the
     * binary search in addAttribute.
     */
    public static final class FieldComparator implements Comparator<Field>
    {
        public int compare(Field f1, Field f2)
        {
            Name n1 = (Name) f1.getId();
            Name n2 = (Name) f2.getId();
            return n1.compareTo(n2);
        }
    }

    public static final FieldComparator fieldCompare = new FieldComparator();

    // style is the base style of the :left, :middle and :right parts.
    public AttributesVP(Style style,
        StyledElementView view, StyledElementViewPart.Role role, 
        StyledViewFactory factory)
    {
        super(style);

        this.view = view;
        this.role = role;

        // Fields are built once here; after that they change only through attributeValueChanged.
        addAttributes(view.getElement(), factory);
    }

    private void addAttributes(Element element, StyledViewFactory factory) 
    {
        for (Object[] pair: listAttributes(element, factory))
        {
            Name name = (Name) pair[0];
            StyleSpec spec = (StyleSpec) pair[1];

            addAttribute(element, name, spec, factory);
        }
    }

    /**
     * Returns [Name, StyleSpec] pairs for the attributes to show. The first pass merges every
     * matching rule without a pseudo-element parameter into a base spec. The second pass merges
     * the matching per-attribute rules on top of a copy of that base. Pair order follows map
     * iteration and attribute order, not name order.
     */
    public static final List<Object[]> listAttributes(Element element,
        ViewFactoryBase factory) 
    {
        List<Object[]> list = new ArrayList<Object[]>();

        // Rules of the style origin at index 5.
        Rule[] rules = factory.getStyleSheet().findRules(
            element.getName())[5];

        StyleSpec baseSpec = new StyleSpec();
        boolean hasBase = false;

        // Rules are merged with put in the order the style sheet returns them.
        for (Rule rule: rules) 
        {
            Selector selector = rule.getSelector();
            
            Name pn = (Name)  selector.pseudoElementParameter;
            if (pn == null && selector.match(element))
            {
                baseSpec.put(rule.getStyleSpec());
                hasBase = true;
            }
        }

        // Keys compare by reference, so two distinct Name objects for the same attribute would get
        // separate entries; iteration order is unspecified.
        Map<Name, StyleSpec> attributeSpecMap =
            new IdentityHashMap<Name, StyleSpec>();

        for (Rule rule: rules) 
        {
            Selector selector = rule.getSelector();
            
            Name pseudoElementParameter = 
                Name.class.cast(selector.pseudoElementParameter);

            if (pseudoElementParameter != null && selector.match(element)) 
            {
                StyleSpec attributeSpec =
                    attributeSpecMap.get(pseudoElementParameter);

                if (attributeSpec == null) 
                {
                    // Each attribute's spec starts as a copy of the base spec, so rules specific
                    // to the attribute are applied over the base.
                    attributeSpec = new StyleSpec();

                    if (hasBase) 
                    { 
                        attributeSpec.put(baseSpec);
                    }
                    
                    attributeSpecMap.put(pseudoElementParameter, attributeSpec);
                }
                
                attributeSpec.put(rule.getStyleSpec());
            }
        }

        for (Map.Entry<Name, StyleSpec> entry: attributeSpecMap.entrySet()) 
        {
            Name name = entry.getKey();
            StyleSpec spec = entry.getValue();
            boolean specifiesName = false;

            // With no show-attribute, or with any keyword other than NEVER or ALWAYS, a row
            // appears only if the element has the attribute. ALWAYS shows the row even when the
            // attribute is missing.
            if (spec.showAttribute == null)
            {
                specifiesName = element.hasAttribute(name);
            }
            else
            {
                switch (spec.showAttribute.keyword)
                {
                case NEVER:
                    specifiesName = false;
                    break;
                case ALWAYS:
                    specifiesName = true;
                    break;
                default:
                    specifiesName = element.hasAttribute(name);
                    break;
                }
            }

            if (specifiesName) 
            {
                list.add(new Object[] { name, spec });
            }
        }

        // Do not add the other attributes when the base rules specify
        // "show-attribute: never".
        if (hasBase && 
            (baseSpec.showAttribute == null || 
             baseSpec.showAttribute.keyword != StyleValue.Keyword.NEVER))
        {
            // Only attributes that are actually present are listed here, so a base show-attribute
            // of ALWAYS adds nothing beyond presence.
            Iterator it = element.getAttributes();

            while (it.hasNext()) 
            {
                Attribute attr = (Attribute) it.next();
                // Attributes that have their own rules are skipped even when their spec hid them
                // with NEVER, so the base spec cannot bring them back.
                if (!attributeSpecMap.containsKey(attr.name)) 
                {
                    list.add(new Object[] { attr.name, baseSpec });
                }
            }
        }

        return list;
    }

    // Adds a field for the attribute. Returns true if a field was added.
    private boolean addAttribute(Element element, Name name, 
        StyleSpec spec, StyledViewFactory factory) 
    {
        // The form's own style is used unless the spec sets style properties, in which case an
        // inline style derived from it is shared.
        Style commonStyle = this.style;

        if (spec.specifiesStyle())
        {
            ViewParameters vp = new ViewParameters();

            Style specStyle = factory.specToStyle(spec, this.style, 
                StyleValue.Keyword.INLINE, element, vp);

            commonStyle = factory.shareStyle(specStyle);
        }

        StyledElementViewPart[] leftParts = null;
        StyledElementViewPart[] middleParts = null;
        StyledElementViewPart[] rightParts = null;

        if (spec.attributeContentLeft != null)
        {
            StyleValue content = substituteAttributeName(spec.attributeContentLeft, 
                name, element);

            // Do not register the created value editors as custom views.
            ValueEditorFactory.setValueEditorRegistered(false);

            // The finally block turns registration back on even if building the parts throws;
            // otherwise later value editors would stay unregistered.
            try
            {
                leftParts = factory.contentToViewParts(content, 
                    commonStyle, view, role);
            }
            finally
            {
                ValueEditorFactory.setValueEditorRegistered(true);
            }
        }

        if (spec.attributeContentMiddle != null)
        {
            StyleValue content = substituteAttributeName(spec.attributeContentMiddle, 
                name, element);

            ValueEditorFactory.setValueEditorRegistered(false);

            try
            {
                middleParts = factory.contentToViewParts(content, 
                    commonStyle, view, role);
            }
            finally
            {
                ValueEditorFactory.setValueEditorRegistered(true);
            }
        }

        if (spec.attributeContentRight != null)
        {
            StyleValue content = substituteAttributeName(spec.attributeContentRight, 
                name, element);

            ValueEditorFactory.setValueEditorRegistered(false);

            try
            {
                rightParts = factory.contentToViewParts(content, 
                    commonStyle, view, role);
            }
            finally
            {
                ValueEditorFactory.setValueEditorRegistered(true);
            }
        }

        // A spec without any of the three content properties yields no field.
        if (leftParts == null && middleParts == null && rightParts == null)
        {
            return false;
        }

        Field key = new Field(name);
        // A non-negative result means a field for this name already exists, so nothing is
        // inserted.
        int index = Arrays.binarySearch(fields, key, fieldCompare);
        if (index >= 0)
        {
            return false;
        }

        // Turns the negative search result into the insertion point, e.g. -3 becomes index 2,
        // which keeps fields sorted.
        index = -(index + 1);
        doInsertField(index, name, leftParts, middleParts, rightParts);

        return true;
    }

    // Replaces the attribute*() functions found in content by values
    // computed from the attribute name.
    public static final StyleValue substituteAttributeName(StyleValue content,
        Name name, Element element)
    {
        // Recurses through function arguments and lists; values that are neither are returned as
        // the same instance.
        switch (content.type)
        {
        case FUNCTION:
            // Stop recursing.
            if ("attribute".equals(content.string))
            {
                return StyleValue.createName(name);
            }
            else if ("attribute-name".equals(content.string))
            {
                // Formats the name in long form relative to element.
                String s = name.format(true/*longForm*/, element);
                return StyleValue.createString(s);
            }
            else if ("attribute-local-name".equals(content.string))
            {
                return StyleValue.createString(name.localPart);
            }
            else if ("attribute-namespace-uri".equals(content.string))
            {
                return StyleValue.createString(name.namespace.uri);
            }
            else if ("attribute-label".equals(content.string))
            {
                String s = StyleValue.nameToLabel(name.localPart);
                return StyleValue.createString(s);
            }
            else
            {
                // Cloning leaves the stylesheet's original argument array unchanged; each copied
                // argument is then replaced by its substituted form.
                StyleValue[] argArray = content.list.clone();
                StyleValue result = StyleValue.createFunction(content.string, argArray);

                for (int i = 0; i < argArray.length; ++i)
                {
                    argArray[i] = substituteAttributeName(argArray[i], name, element);
                }

                return result;
            }
        case LIST:
            // The list gets the same treatment as function arguments, copied and then substituted
            // item by item.
            StyleValue[] valueArray = content.list.clone();
            StyleValue result = StyleValue.createList(valueArray);

            for (int i = 0; i < valueArray.length; ++i)
            {
                valueArray[i] = substituteAttributeName(valueArray[i], name, element);
            }

            return result;
        default:
            return content;
        }
    }

    //-------------------------------------------------------------------------
    // StyledGadget
    //-------------------------------------------------------------------------

    public NodeView getView() { return view; }
    /**
     * All three view getters return the same element view the form was built for.
     */
    public ElementView getElementView() { return view; }
    public StyledElementView getStyledElementView() { return view; }
    public StyledElementViewPart.Role getRole() { return role; }

    //-------------------------------------------------------------------------
    // CustomViewManager.CustomView
    //-------------------------------------------------------------------------

    public void detachingViewFromModel(Document document, 
        int listenerIndex)
    {
        // Finds this document's view through the listener index to reach its factory, then undoes
        // the registration made in Attributes.createGadget.
        DocumentView documentView =  (DocumentView) 
            document.getDocumentListener(listenerIndex, true);
        StyledViewFactory styledViewFactory = (StyledViewFactory) 
            documentView.getViewFactory();

        styledViewFactory.getCustomViewManager().remove(this, view.getElement());
    }

    public void customViewAdded()
    {
    }

    public void customViewRemoved()
    {
    }

    //-------------------------------------------------------------------------
    // CustomViewManager.AttributeValueEditor
    //-------------------------------------------------------------------------
    
    public void commitChanges()
    {
        // For each field, walks the inclusive child index ranges of its left, middle and right
        // groups; a negative first index means the group is absent. Every child that is an
        // attribute value editor is told to commit.
        for (int i = 0; i < fields.length; ++i)
        {
            Field f = fields[i];

            int groupFirst;
            int groupLast;

            groupFirst = f.getLeftFirst();
            if (groupFirst >= 0)
            {
                groupLast = f.getLeftLast();
                for (int j = groupFirst; j <= groupLast; ++j)
                {
                    Gadget child = children[j];
                    if (child instanceof CustomViewManager.AttributeValueEditor)
                    {
                        CustomViewManager.AttributeValueEditor vp = 
                            (CustomViewManager.AttributeValueEditor) child;
                        vp.commitChanges();
                    }
                }
            }

            groupFirst = f.getMiddleFirst();
            if (groupFirst >= 0)
            {
                groupLast = f.getMiddleLast();
                for (int j = groupFirst; j <= groupLast; ++j)
                {
                    Gadget child = children[j];
                    if (child instanceof CustomViewManager.AttributeValueEditor)
                    {
                        CustomViewManager.AttributeValueEditor vp = 
                            (CustomViewManager.AttributeValueEditor) child;
                        vp.commitChanges();
                    }
                }
            }

            groupFirst = f.getRightFirst();
            if (groupFirst >= 0)
            {
                groupLast = f.getRightLast();
                for (int j = groupFirst; j <= groupLast; ++j)
                {
                    Gadget child = children[j];
                    if (child instanceof CustomViewManager.AttributeValueEditor)
                    {
                        CustomViewManager.AttributeValueEditor vp = 
                            (CustomViewManager.AttributeValueEditor) child;
                        vp.commitChanges();
                    }
                }
            }
        }       
    }

    /**
     * Every event is cast to AttributeEvent. A field is added or removed only when the style sheet
     * allows it; otherwise the existing field's editors are updated. A structural change triggers
     * one refresh after all events have been handled.
     */
    public void attributeValueChanged(DocumentEvent[] events)
    {
        boolean invalid = false;

        for (int i = 0; i < events.length; ++i)
        {
            AttributeEvent ev = (AttributeEvent) events[i];
            Name name = ev.getName();
            Field field = getField(name);

            switch (ev.getType())
            {
            case ATTRIBUTE_ADDED:
                if (field == null)
                {
                    if (addAttribute(name)) 
                    {
                        invalid = true;
                    }
                }
                else
                {
                    // An added attribute that already has a field, such as one shown with ALWAYS
                    // while missing, only refreshes that field's editors.
                    updateField(field, events);
                }
                break;
            case ATTRIBUTE_CHANGED:
                if (field != null)
                {
                    updateField(field, events);
                }
                break;
            case ATTRIBUTE_REMOVED:
                if (field != null)
                {
                    // If removal is refused, for example because of show-attribute ALWAYS, the
                    // field stays and its editors see the removal instead.
                    if (removeAttribute(name))
                    {
                        invalid = true;
                    }
                    else
                    {
                        updateField(field, events);
                    }
                }
                break;
            }
        }

        if (invalid)
        {
            refresh();
        }
    }

    /**
     * Asks the style sheet for this attribute's spec at event time; there is no field when no rule
     * applies or show-attribute is NEVER.
     */
    private boolean addAttribute(Name name)
    {
        // The root of the form must be a StyledDocumentView for this lookup to succeed.
        StyledViewFactory styledViewFactory = 
            ((StyledDocumentView)this.getRoot()).getStyledViewFactory();
        Element element = view.getElement();

        StyleSpec spec = findStyleSpec(styledViewFactory, element, name);

        if (spec == null)
        {
            return false;
        }

        if (spec.showAttribute != null &&
            spec.showAttribute.keyword == StyleValue.Keyword.NEVER)
        {
            return false;
        }

        return addAttribute(element, name, spec, styledViewFactory);
    }

    private static final StyleSpec findStyleSpec(StyledViewFactory styledViewFactory, 
        Element element, Name attrName)
    {
        StyleSpec spec = new StyleSpec();
        boolean specifies = styledViewFactory.getStyleSheet().findStyleSpec(
            element, attrName, spec);

        // Null means the style sheet specified nothing for this attribute on this element.
        return specifies ? spec : null;
    }

    /**
     * Forwards the events to every attribute value editor in the field's three child ranges, using
     * the same range walk as commitChanges.
     */
    private void updateField(Field field, DocumentEvent[] events)
    {
        int groupFirst;
        int groupLast;

        groupFirst = field.getLeftFirst();
        if (groupFirst >= 0)
        {
            groupLast = field.getLeftLast();
            for (int j = groupFirst; j <= groupLast; ++j)
            {
                Gadget child = children[j];
                if (child instanceof CustomViewManager.AttributeValueEditor)
                {
                    CustomViewManager.AttributeValueEditor vp = 
                        (CustomViewManager.AttributeValueEditor) child;
                    vp.attributeValueChanged(events);
                }
            }
        }
            
        groupFirst = field.getMiddleFirst();
        if (groupFirst >= 0)
        {
            groupLast = field.getMiddleLast();
            for (int j = groupFirst; j <= groupLast; ++j)
            {
                Gadget child = children[j];
                if (child instanceof CustomViewManager.AttributeValueEditor)
                {
                    CustomViewManager.AttributeValueEditor vp = 
                        (CustomViewManager.AttributeValueEditor) child;
                    vp.attributeValueChanged(events);
                }
            }
        }

        groupFirst = field.getRightFirst();
        if (groupFirst >= 0)
        {
            groupLast = field.getRightLast();
            for (int j = groupFirst; j <= groupLast; ++j)
            {
                Gadget child = children[j];
                if (child instanceof CustomViewManager.AttributeValueEditor)
                {
                    CustomViewManager.AttributeValueEditor vp = 
                        (CustomViewManager.AttributeValueEditor) child;
                    vp.attributeValueChanged(events);
                }
            }
        }
    }

    /**
     * Keeps the field when no spec applies or show-attribute is ALWAYS; otherwise the result of
     * removeField is returned.
     */
    private boolean removeAttribute(Name name)
    {
        StyledViewFactory styledViewFactory = 
            ((StyledDocumentView)this.getRoot()).getStyledViewFactory();
        Element element = view.getElement();

        StyleSpec spec = findStyleSpec(styledViewFactory, element, name);

        if (spec == null)
        {
            return false;
        }

        if (spec.showAttribute != null &&
            spec.showAttribute.keyword == StyleValue.Keyword.ALWAYS)
        {
            return false;
        }

        return removeField(name);
    }
}
