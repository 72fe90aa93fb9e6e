package com.obdelio.xmledit.cssext.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

/**
 * The EnhancedFieldVP that EnhancedField registers to the CustomViewManager. It unregisters
 * itself when its view is detached from the document.
 */
public class RegisteredEnhancedFieldVP extends EnhancedFieldVP {
    public RegisteredEnhancedFieldVP(Style style, 
                                     StyledElementView sview,
                                     StyledElementViewPart.Role role,
                                     ValueEditorRenderer renderer,
                                     Name behaviorProperty) {
        super(style, sview, role, renderer, behaviorProperty);
    }

    public void detachingViewFromModel(Document doc, int listenerIndex) {
        RegisteredValueEditorVP.unregister(this, doc, listenerIndex);
    }
}
