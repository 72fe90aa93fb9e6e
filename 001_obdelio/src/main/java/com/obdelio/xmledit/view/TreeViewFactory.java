/*
 * Builds the view objects for a tree-style document display from a TreeViewSettings object, and
 * decides how much of the display an attribute change invalidates. setDocument caches the document
 * type, which later decides for each text node whether xml:space is "preserve". That flag picks a
 * character-level view, a word-level view or an outline. Text, comment and processing-instruction
 * nodes each get a full view when the matching settings flag is on and an outline otherwise. Views
 * receive the settings when they are created, so replacing the settings triggers a full rebuild
 * from the root element.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.PreserveSpaceDefaultValue;
import com.obdelio.xmledit.edit.DirectionalityFinder;

public class TreeViewFactory extends ViewFactory
{
	/**
	 * Starts with the values set by the public TreeViewSettings constructor; setSettings swaps in
	 * another object rather than editing this one.
	 */
	protected TreeViewSettings settings = new TreeViewSettings();
        protected DocumentType docType;
        /**
         * True when the document has no real document type; hasPreserveSpace then reads xml:space
         * from the element itself instead of asking docType.
         */
        protected boolean isDummyDocType;

	//-----------------------------------------------------------------------
	// Creation
	//-----------------------------------------------------------------------

	public TreeViewFactory(DocumentView docView)
	{
		super(docView);
	}

        public void setDocument(Document doc)
        {
            super.setDocument(doc);

            // When doc is null only the superclass is updated, so docType and isDummyDocType keep
            // the values from the previous document.
            if (doc != null) {
                // A missing type property is treated as the any-document type, so docType is never
                // null once a non-null document has been set.
                docType = (DocumentType)
                    doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
                if (docType == null) { // xxx can this happen?
                    docType = AnyDocumentType.INSTANCE;
                }
                isDummyDocType = (docType instanceof AnyDocumentType);
            }
        }

        public void setSettings(TreeViewSettings settings)
        {
            this.settings = settings;
            applySettings();
        }

        public void applySettings()
        {
            // Existing views were built with the old settings, so the tree is rebuilt from the
            // root for new values to take effect; with no document nothing happens.
            if (doc != null) {
                docView.rebuildView(doc.getRootElement());
            }
        }
        public TreeViewSettings getSettings()
        {
            return settings;
        }

	//-----------------------------------------------------------------------
	// From ViewFactory
	//-----------------------------------------------------------------------

	public Effect attributeChanged(AttributeEvent event, int listenerIndex)
	{
                // TreeView displays xml:space as context information.       

                Name attrName = event.getName();       		
                // An xml:space change can move text nodes between character views, word views and
                // outlines with a different preserve flag, and these are chosen only at creation,
                // so a refresh is not enough.
                if (attrName == Name.XML_SPACE) {
                        return Effect.REBUILD;
                }

                // A null result means the attribute does not affect directionality, so the change
                // falls through to a plain refresh.
                Effect eff = directionalityAttributeChanged(
                    event.getElementSource(), attrName);
                if (eff != null) {
                        return eff;
                }

                return Effect.REFRESH;
	}

        protected Effect directionalityAttributeChanged(
            Element element, Name attrName)
        {
            // Returns REBUILD only when the bidi extension is available and the document carries a
            // directionality finder that classifies this attribute; in every other case it returns
            // null.
            if (BidiExtension.isAvailable) {
                DirectionalityFinder dirFinder = (DirectionalityFinder)
                    doc.getProperty(com.obdelio.xmledit.edit.Constants.DIRECTIONALITY_FINDER_PROPERTY);

                if (dirFinder != null && dirFinder.isDirectionalityAttribute(attrName)) {
                        return Effect.REBUILD;
                }
            }

            return null;
        }

	public ElementView createElementView(Element element, ElementView parent)
	{
		// The parent argument is not used; every element gets its own TreeView that shares the
		// factory's current settings object.
		return new TreeView(element, settings);
	}

        public TextNodeView createTextView(Text text, ElementView parent)
	{
                // Computed before the showText test because the outline branch needs the flag too.
                final boolean hasPreserveSpace = hasPreserveSpace(text);

                // Preserved text gets a CharView and other text a WordView; with text hidden an
                // outline is drawn instead, carrying the preserve flag.
                if (settings.showText) {
                        if (hasPreserveSpace) {
                                return createCharView(text, settings);
                        } else {
                                return createWordView(text, settings);
                        }
                } else {
                	return createTextNodeOutline(text, hasPreserveSpace, settings);
                }
	}

        protected boolean hasPreserveSpace(TextNode textNode)
        {
                boolean hasPreserveSpace;

                // The cast assumes the text node's parent is an Element.
                Element parent = (Element) textNode.getParent();
                if (isDummyDocType) {
                    hasPreserveSpace = AttributeUtil.hasPreserveSpace(parent);                            
                } else {
                    // The document type resolves the value for the parent, with
                    // PreserveSpaceDefaultValue.INSTANCE passed for defaulting; a null result
                    // counts as not preserving.
                    String xmlspace = docType.lookupElementAttribute(
                        parent, Name.XML_SPACE, 
                        PreserveSpaceDefaultValue.INSTANCE);
                    if (xmlspace == null) {
                        hasPreserveSpace = false;
                    } else {
                        // Surrounding whitespace is ignored but case is not: " preserve " gives
                        // true, while "Preserve" or "default" give false.
                        hasPreserveSpace = xmlspace.trim().equals("preserve");
                    }
                }

                return hasPreserveSpace;
        }

	public TextNodeView createCommentView(Comment comment, ElementView parent)
	{
                // Comments and processing instructions are always outlined with preserve set to
                // true, unlike text, whose flag comes from xml:space.
                if (settings.showComment) {
                	return createCharView(comment, settings);
                } else {
                	return createTextNodeOutline(comment, true, settings);
                }
	}

	public TextNodeView createProcessingInstructionView(
                ProcessingInstruction pi, ElementView parent)
	{
                if (settings.showPI) {
                	return createCharView(pi, settings);
                } else {
                	return createTextNodeOutline(pi, true, settings);
                }
	}

        // Bidi-aware views are created through reflection when the bidi 
        // extension is available; otherwise the plain views are used.

        protected static CharView createCharView(TextNode textNode,
                TreeViewSettings settings)
        {
            CharView charView = null;
            if (BidiExtension.charViewConstructor != null) {
                // Any exception from the reflective constructor, including one thrown inside the
                // bidi view, is swallowed and leaves charView null, so the plain CharView below is
                // used.
                try {
                    charView =
                        BidiExtension.charViewConstructor.newInstance
                        (new Object[] {textNode, settings});
                } catch (Exception e) {
                    // fall through
                }
            }

            if (charView == null) {
                charView = new CharView(textNode, settings);
            }
            return charView;
        }

        protected static WordView createWordView(TextNode textNode,
                TreeViewSettings settings)
        {
            WordView wordView = null;

            // Same fallback as createCharView: an unavailable or failing bidi constructor yields a
            // plain WordView.
            if (BidiExtension.wordViewConstructor != null) {
                try {
                    wordView =
                        BidiExtension.wordViewConstructor.newInstance
                        (new Object[] {textNode, settings});
                } catch (Exception e) {
                    // fall through
                }
            }

            if (wordView == null) {
                wordView = new WordView(textNode, settings);
            }
            return wordView;
        }

 	protected static TextNodeOutline createTextNodeOutline(TextNode textNode,
                boolean preserve, TreeViewSettings settings)
        {
        	return new TextNodeOutline(textNode, preserve, settings);                
        }
}
