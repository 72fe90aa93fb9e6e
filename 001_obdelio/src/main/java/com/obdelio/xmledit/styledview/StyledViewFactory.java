/*
 * Builds the styled views that render an XML document: element views such as paragraphs, tables,
 * trees and inline groups, text node views, and the parts produced by the CSS content property.
 * createStyledElementView chooses a view class from the computed display keyword, registers
 * counter actions, then turns the main, collapsed, ::before and ::after content into view parts
 * before calling initView. The generated-content converters handle counters, images, quotes,
 * tables, paragraphs and gadgets; gadget factory classes are found by reflection in a package list
 * shared by all instances. That list and its name-to-class cache are guarded by one static lock,
 * and both are changed only by the static initializer and addFactoryPackageName.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.ComponentImageRenderer;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styled.CounterState;
import com.obdelio.xmledit.styled.ListStyle;
import com.obdelio.xmledit.styled.SimpleCounterState;
import com.obdelio.xmledit.styled.StockImage;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styled.ViewFactoryBase;
import com.obdelio.xmledit.styled.ViewFactoryUtil;
import com.obdelio.xmledit.styled.ViewParameters;
import com.obdelio.xmledit.styledgadget.TableBody;
import com.obdelio.xmledit.styledview.StyledElementViewPart.Role;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.stylesheet.StyleValue.Keyword;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.TextNodeView;
import com.obdelio.xmledit.view.TextNodeViewPart;
import com.obdelio.xmledit.view.TreeView;

import java.awt.Component;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Default factory for StyledElementView and StyledTextNodeView.
 */
public class StyledViewFactory extends ViewFactoryBase {
    /**
     * Name of system property whose value is a list of names of packages
     * wherein to look for classes implementing StyledElementViewFactory,
     * GadgetFactory, GadgetFactory2 etc. Package names are separated by a
     * ';' character. A default value is provided for this property; it defines
     * a list of packages from ObdeLio XML Editor. Setting this system property
     * has the effect of prepending custom package names to this initial list.
     */
    public static final String FACTORY_PACKAGE_NAMES_PROPERTY = "XXE_FACTORY_PACKAGE_NAMES";

    /**
     * Packages that are always searched. When the system property is set, these are appended after
     * the packages it names.
     */
    private final static String[] DEFAULT_FACTORY_PACKAGE_NAMES = new String[] {
        "com.obdelio.xmledit.cssext",
        "com.obdelio.xmledit.cssext.edit",
        "com.obdelio.xmledit.cssext.form"
    };

    /**
     * Guards factoryPackageNames and factoryNameToClass. A lookup and a change to the package list
     * never interleave.
     */
    private final static Object FACTORY_CLASS_LOCK = new Object();
    /**
     * Searched in order; the first package holding a matching class wins. addFactoryPackageName
     * replaces this array with a new one and never edits it in place.
     */
    private static String[] factoryPackageNames;
    /**
     * Cache from Java class name, such as "AddBox", to the class found. It holds only successful
     * lookups, so a name that was not found is searched again on every call.
     */
    private final static HashMap<String,Class<?>> factoryNameToClass;

    static {
        // The property value is a ';'-separated list of package names.
        String s = System.getProperty(FACTORY_PACKAGE_NAMES_PROPERTY);

        // Without the property, the default array is used as is and is not copied.
        if(s == null) {
            factoryPackageNames = DEFAULT_FACTORY_PACKAGE_NAMES;
        } else {
            // Honor system property.

            factoryPackageNames = StringUtil.split(s, ';');

            // Names from the property come first. Each default package that the property does not
            // already list is appended after them. Example: "a.b;com.obdelio.xmledit.cssext" gives
            // a.b, then cssext, then cssext.edit, then cssext.form.
            for(String defaultName : DEFAULT_FACTORY_PACKAGE_NAMES) {
                // Checking first means a default already listed by the property keeps its place
                // and is not added twice.
                if(!StringList.contains(factoryPackageNames, defaultName)) {
                    factoryPackageNames = StringList.append(factoryPackageNames,
                                                            defaultName);
                }
            }
        }

        // Built after the package list so that the cache starts empty for the final search order.
        factoryNameToClass = new HashMap<String,Class<?>>();
    }

    /**
     * Package name to prepend to the list of package names wherein XXE
     * looks for classes implementing GadgetFactory interfaces etc.
     *
     * <p>If you do not want to set a system property, you can call
     * <code>addFactoryPackageName("&lt;my package name&gt;")</code> prior to
     * render a document.
     */
    public static final void addFactoryPackageName(String packageName) {
        // The package list and cache change together under the lock, so a concurrent
        // findFactoryClass sees either the old state or the new one.
        synchronized(FACTORY_CLASS_LOCK) {
            // Adding a name that is already listed does nothing, not even clear the cache.
            if(!StringList.contains(factoryPackageNames, packageName)) {
                // Prepending gives the new package priority over all earlier ones, custom or
                // default.
                factoryPackageNames = StringList.prepend(factoryPackageNames,
                                                         packageName);

                // Cached lookups may now resolve to other classes.
                factoryNameToClass.clear();
            }
        }
    }

    /**
     * Returns the list of package names wherein content() looks for classes
     * implementing StyledElementViewFactory, GadgetFactory etc.
     */
    public static final String[] getFactoryPackageNames() {
        // Returns the live array. Callers read it; the lock only makes sure the latest assignment
        // is seen.
        synchronized(FACTORY_CLASS_LOCK) {
            return factoryPackageNames;
        }
    }

    /**
     * Finds (or loads and returns) the class associated to name. Name is
     * assumed to be in dash-separated format, for example, "add-box". In
     * order to load the class associated to name, content() looks for a
     * class in packages whose names are returned by {@link
     * #getFactoryPackageNames}. The default value of the system property
     * {@value FACTORY_PACKAGE_NAMES_PROPERTY} contains names of packages
     * from ObdeLio XML Editor.
     *
     * <p>Hence if name is "add-box", findFactoryClass("add-box") searches for
     * class "AddBox" in packages from {@code factoryPackageNames}.
     *
     * @return the class associated to name; or null if such a class cannot
     * be found or loaded
     */
    public static final Class<?> findFactoryClass(String name) {
        // The dash-separated name becomes a capitalized Java class name, for example "add-box"
        // becomes "AddBox". The cache is keyed on this converted name, not on the original.
        String className = ViewFactoryUtil.toJavaName(name, true);

        Class<?> result;
        // The whole lookup and search runs under the lock, so two threads cannot load and cache
        // the same name at once.
        synchronized(FACTORY_CLASS_LOCK) {
            result = factoryNameToClass.get(className);

            // A cache miss starts a full search. This happens on the first use, after the cache is
            // cleared, or for any name that was never found.
            if(result == null) {
                // Class has not been yet loaded. Now search for it in the
                // factory packages.

                for(String packageName : getFactoryPackageNames()) {
                    StringBuilder b = new StringBuilder();
                    // An empty package name gives the bare class name, with no leading dot.
                    if(packageName.length() > 0) {
                        b.append(packageName);
                        b.append('.');
                    }
                    b.append(className);

                    // Any loading failure, such as ClassNotFoundException or a linkage error
                    // wrapped in an Exception, is ignored, and the next package is tried.
                    try {
                        result = Class.forName(b.toString());
                    } catch(Exception e) {
                    }

                    // Example: with packages "a.b" then "com.obdelio.xmledit.cssext", the name
                    // "add-box" tries "a.b.AddBox" first. If that fails, it loads and caches
                    // "com.obdelio.xmledit.cssext.AddBox".
                    if(result != null) {
                        factoryNameToClass.put(className, result);
                        break;
                    }
                }
            }
        }

        // null means no package holds the class. Nothing is cached in that case.
        return result;
    }

    /**
     * Intern table mapping each renderer to its first equal instance. Equal renderers then share
     * one object until the style sheet is reset.
     */
    private HashMap<ComponentImageRenderer,ComponentImageRenderer>
        sharedRenderers;

    public StyledViewFactory(DocumentView documentView) {
        super(documentView);

        // Each factory has its own table, because it is tied to one DocumentView.
        sharedRenderers = new HashMap<ComponentImageRenderer,
                                      ComponentImageRenderer>();
    }

    @Override
    protected void resetStyleSheetState() {
        // Renderers shared under the old style sheet are dropped, so views built for the new sheet
        // do not reuse them.
        super.resetStyleSheetState();
        sharedRenderers.clear();
    }

    /**
     * Returns a renderer equal to the given one, using equals and hashCode. The first renderer
     * offered for a value becomes the shared instance and is returned to every later caller that
     * offers an equal renderer.
     */
    public ComponentImageRenderer shareRenderer(
            ComponentImageRenderer renderer) {
        // Key and value are the same object, so the lookup returns the stored instance rather than
        // just testing whether it is present.
        ComponentImageRenderer shared = sharedRenderers.get(renderer);
        if(shared == null) {
            shared = renderer;
            sharedRenderers.put(renderer, renderer);
        }
        return shared;
    }

    @Override
    protected boolean elementHasEmbeddedEditor(Element element) {
        // An element that has an embedded editor in the custom view manager counts as having an
        // embedded editor here.
        return customViewManager.hasElementEditorFor(element);
    }

    @Override
    protected TextNodeView createStyledTextView(Style style, Text text,
                                                ElementView parentView) {
        // Only an InlineGroupView parent keeps a non-baseline vertical alignment for its text.
        if(style.verticalAlign != Style.VerticalAlign.BASELINE &&
           !(parentView instanceof InlineGroupView)) {
            // Vertical-align has no effect on inline-level boxes generated
            // by text.

            style = style.copy();
            style.verticalAlign = Style.VerticalAlign.BASELINE;
            // The changed copy is interned again, so text nodes with equal adjusted styles end up
            // sharing one instance.
            style = shareStyle(style);
        }

        TextNodeView view = null;

        // A parent that implements TextNodeViewFactory may build its own text view. It returns
        // null to fall back to the default.
        if(parentView instanceof TextNodeViewFactory) {
            view = ((TextNodeViewFactory) parentView)
                       .createTextNodeView(text, style, this);
        }

        if(view == null) {
            view = new ParagraphTextView(style, text);
        }

        return view;
    }

    /**
     * Builds the view for a text node that has pseudo-element styling. It returns null when
     * display is none, so the node is not shown.
     */
    @Override
    protected TextNodeView createStyledTextNodeView(Style style,
                                                    ViewParameters viewParams,
                                                    StyleSpec pseudoElementSpec,
                                                    TextNode textNode,
                                                    ElementView parentView) {
        boolean needsCustomView;

        boolean blockLevel;
        // Only BLOCK and INLINE_BLOCK count as block-level. Every other display, apart from NONE,
        // is treated as inline and always needs a custom view.
        switch(viewParams.display) {
        case NONE:
            return null; // Skip textNode.

        case BLOCK:
        case INLINE_BLOCK:
            // A plain BLOCK is the only block-level case that does not need a custom view.
            needsCustomView = (viewParams.display == Keyword.INLINE_BLOCK);
            blockLevel = true;
            break;
        default:
            needsCustomView = true;
            blockLevel = false;
            break;
        }

        TextNodeView view = null;

        // Without a content property the node shows its own text. Block-level nodes get a
        // pseudo-element view; inline ones get a plain paragraph text view.
        if(pseudoElementSpec.content == null) {
            if(blockLevel) {
                view = createPseudoElementView(style, textNode, needsCustomView);
            } else {
                view = createParagraphTextView(style, textNode);
            }
        } else {
            // Generated content.

            PseudoElementCustomView customView =
                createPseudoElementCustomView(style, textNode, needsCustomView);
            // The generated-content view is returned even when no parts were produced. In that
            // case initView is simply not called on it.
            view = customView;

            TextNodeViewPart[] parts =
                contentToTextNodeViewParts(pseudoElementSpec.content, style,
                                           customView);
            // contentToTextNodeViewParts returns null, not an empty array, when the content
            // produced nothing.
            if(parts != null) {
                customView.initView(parts, this);
            }
        }

        return view;
    }

    /**
     * Override hook for subclasses. This class creates a plain PseudoElementView.
     */
    protected TextNodeView createPseudoElementView(Style style,
                                                   TextNode textNode,
                                                   boolean needsCustomView) {
        return new PseudoElementView(style, textNode, needsCustomView);
    }

    protected TextNodeView createParagraphTextView(Style style,
                                                   TextNode textNode) {
        return new ParagraphTextView(style, textNode);
    }

    /**
     * Override hook for subclasses. It is used only when the node has a content property.
     */
    protected PseudoElementCustomView createPseudoElementCustomView(
                                                        Style style,
                                                        TextNode textNode,
                                                        boolean needsCustomView) {
        return new PseudoElementCustomView(style, textNode, needsCustomView);
    }

    /**
     * Drops counter actions previously registered for the element, before its view is rebuilt.
     * Without a style sheet no unregistration is done.
     */
    @Override
    public ElementView createElementView(Element element,
                                         ElementView parentView) {
        if(styleSheet != null) {
            unregisterCounterActions(element);
        }

        return super.createElementView(element, parentView);
    }

    /**
     * Sends children of a tree view to tree nodes. All other elements go to
     * createStyledElementView.
     */
    @Override
    protected ElementView createElementView(Style style,
                                            ViewParameters viewParams,
                                            StyleSpec spec,
                                            Style beforeStyle,
                                            ViewParameters beforeParams,
                                            StyleSpec beforeSpec,
                                            Style afterStyle,
                                            ViewParameters afterParams,
                                            StyleSpec afterSpec,
                                            Element element,
                                            ElementView parentView) {
        // Inside a tree view, elements are displayed as tree nodes, except
        // the table columns of a column group.

        if(parentView != null && parentView.isTreeView() &&
           (!(parentView instanceof ColumnGroupView) ||
            viewParams.display != Keyword.TABLE_COLUMN)) {
            // Table columns inside a ColumnGroupView are the only exception: they keep their
            // styled column view, so a column group inside a tree can still lay out its columns.
            return createTreeElementView(element, parentView);
        }

        return createStyledElementView(style, viewParams, spec,
                                       beforeStyle, beforeParams, beforeSpec,
                                       afterStyle, afterParams, afterSpec,
                                       element, parentView);
    }

    @Override
    protected ElementView createStyledElementView(Style style,
                                                  ViewParameters viewParams,
                                                  StyleSpec spec,
                                                  Style beforeStyle,
                                                  ViewParameters beforeParams,
                                                  StyleSpec beforeSpec,
                                                  Style afterStyle,
                                                  ViewParameters afterParams,
                                                  StyleSpec afterSpec,
                                                  Element element,
                                                  ElementView parentView) {
        ListStyle listStyle = null;
        Image listBullet = null;
        // Each display keyword except NONE assigns a view, because CUSTOM falls back to a tree
        // view when its factory fails.
        StyledElementView view; // Not null _unless_ style.display == NONE.

        // For a tree, INLINE is used only when the parent is a StyledElementView whose display is
        // inline. Otherwise the tree is block-level.
        Keyword display = Keyword.BLOCK; // For TREE default.
        switch(viewParams.display) {
        case NONE:
            return null; // Skip element.

        case LIST_ITEM:
            // A list item with its own ::before keeps that content and gets no automatic marker.
            if(beforeSpec == null) {
                // No ::before content: an implicit list marker is generated.

                listStyle = style.listStyle;
                if(listStyle == null) {
                    listStyle = ListStyle.DEFAULT_LIST_STYLE;
                }

                // Numbered list styles give no image here. The marker is then built from a counter
                // in toListMarkerViewParameters.
                listBullet = getListBullet(listStyle, style);

                // The marker keeps the item's unadjusted style. Only the item's own style gets the
                // margin change made for the marker.
                beforeStyle = style;
                // The marker width is passed as -1 when there is no bullet image, which means a
                // numbered style.
                style = adjustMarginForListMarker(listStyle,
                    (listBullet == null) ? -1 : listBullet.getWidth(null),
                                                  style);
            }
            // Fall through.
        case BLOCK:
        case INLINE_BLOCK:
            // Paragraph views serve list items, blocks and inline blocks. collapsible selects the
            // collapsible variant.
            view = createParagraphView(viewParams.collapsible, element, style);
            break;

        case TREE:
            if(parentView != null &&
               parentView instanceof StyledElementView) {
                display = ((StyledElementView) parentView).getDisplay()
                                                          .toKeyword();
            }

            view = new StyledTreeView(element, display == Keyword.INLINE,
                                      style);
            break;

        case INLINE_TREE:
            view = new StyledTreeView(element, true, style);
            break;

        // display: custom reads a factory class name and its arguments from the customDisplaySpec
        // declaration.
        case CUSTOM:
            view = createStyledElementView(element, style,
                                           viewParams.customDisplaySpec);
            if(view == null) {
                // Bad luck. Could not fulfill viewParams.display == "custom".
                // Fallback to "tree".

                if(parentView != null &&
                   parentView instanceof StyledElementView) {
                    display = ((StyledElementView) parentView).getDisplay()
                                                              .toKeyword();
                }

                view = new StyledTreeView(element, display == Keyword.INLINE,
                                          style);
            }
            break;
        // Any display keyword not listed, such as INLINE, becomes an inline group. Java matches
        // the cases below whatever the position of default.
        default:
            view = createInlineGroupView(element, style);
            break;

        case TABLE:
        case INLINE_TABLE:
            view = createTableView(viewParams.collapsible, element, style);
            break;

        case TABLE_COLUMN_GROUP:
            view = new ColumnGroupView(element, style);
            break;

        case TABLE_COLUMN:
            view = new ColumnView(element, style);
            break;

        case TABLE_ROW_GROUP:
        case TABLE_HEADER_GROUP:
        case TABLE_FOOTER_GROUP:
            view = createRowGroupView(element, style);
            break;

        case TABLE_ROW:
            view = createRowView(element, style);
            break;

        case TABLE_CELL:
            view = createCellView(element, style);
            break;

        case SUBTABLE:
            view = createSubtableView(element, style);
            break;

        case TABLE_CAPTION:
            view = createCaptionView(element, style);
            break;

        // The display is rewritten to INLINE on the shared parameters, so initView sees an inline
        // view and not a marker.
        case MARKER:
            viewParams.display = Keyword.INLINE;

            view = createInlineGroupView(element, style);
            break;
        }

        // Register counter actions before the view is initialized.
        registerCounterActions(element, spec, beforeSpec, afterSpec);

        // A tree view is initialized with its parameters only. Any content spec, ::before, ::after
        // or tool tip computed for the element is never converted.
        if(view instanceof TreeView) {
            // Tool tip, collapsed content and generated content are ignored
            // for tree views.

            view.initView(viewParams, null,
                          null, null, null, this);

            return view;
        }

        if(spec.toolTipContent != null) {
            // The tool tip is evaluated once, here, against the element's content.
            viewParams.toolTip = contentToToolTip(spec.toolTipContent,
                                                  element);
        }

        if(spec.collapsedContent != null) {
            // Collapsed content is built with the STANDARD_VIEW role, and the main content with
            // CUSTOM_VIEW. The role is handed to every part created.
            viewParams.collapsedContent =
                contentToViewParts(spec.collapsedContent, style,
                                   view, Role.STANDARD_VIEW);
        }

        if(spec.content != null) {
            viewParams.content =
                contentToViewParts(spec.content, style,
                                   view, Role.CUSTOM_VIEW);
        }

        if(beforeSpec != null) {
            // A ::before with display: none produces no parts, but its spec still blocks the
            // implicit list marker above.
            if(beforeSpec.content != null &&
               beforeParams.display != Keyword.NONE) {
                beforeParams.content =
                    contentToViewParts(beforeSpec.content, beforeStyle,
                                       view, Role.START_LABEL);
            }

            // Nothing generated.
            if(beforeParams.content == null) {
                beforeParams = null;
                beforeStyle = null;
            }
        } else if(listStyle != null) {
            // Insert an implicit list marker.

            beforeParams = new ViewParameters();

            // Fills beforeParams with the marker display and parts. spec.listItemCounter may
            // supply a custom counter.
            toListMarkerViewParameters(listStyle, listBullet,
                                       spec.listItemCounter,
                                       beforeStyle, view, beforeParams);
        }

        // Mirrors the ::before handling, but ::after has no implicit fallback.
        if(afterSpec != null) {
            if(afterSpec.content != null &&
               afterParams.display != Keyword.NONE) {
                afterParams.content =
                    contentToViewParts(afterSpec.content, afterStyle,
                                       view, Role.END_LABEL);
            }

            // Nothing generated.
            if(afterParams.content == null) {
                afterParams = null;
                afterStyle = null;
            }
        }

        // This is the only initView call for non-tree views. It must come after all content parts
        // exist, since they are passed in through the parameters.
        view.initView(viewParams, beforeParams,
                      beforeStyle, afterParams,
                      afterStyle, this);

        return view;
    }

    ///////////////////////////////////////////////////////////////////////////

    protected CaptionView createCaptionView(Element element, Style style) {
        return new CaptionView(element, style);
    }

    /**
     * The collapsible flag comes from the view parameters. It selects CollapsibleTableView, the
     * same way createParagraphView selects a collapsible paragraph.
     */
    protected TableView createTableView(boolean collapsible, Element element,
                                        Style style) {
        if(collapsible) {
            return new CollapsibleTableView(element, style);
        } else {
            return new TableView(element, style);
        }
    }

    protected SubtableView createSubtableView(Element element, Style style) {
        return new SubtableView(element, style);
    }

    protected RowGroupView createRowGroupView(Element element, Style style) {
        return new RowGroupView(element, style);
    }

    protected RowView createRowView(Element element, Style style) {
        return new RowView(element, style);
    }

    protected CellView createCellView(Element element, Style style) {
        return new CellView(element, style);
    }

    protected ParagraphView createParagraphView(boolean collapsible,
                                                Element element, Style style) {
        if(collapsible) {
            return new CollapsibleParagraphView(element, style);
        } else {
            return new ParagraphView(element, style);
        }
    }

    protected InlineGroupView createInlineGroupView(Element element, Style style) {
        return new InlineGroupView(element, style);
    }

    ///////////////////////////////////////////////////////////////////////////

    private StyledElementView createStyledElementView(Element element,
                                                      Style style,
                                                      StyleValue[] declaration) {
        // An empty declaration or a non-string first value cannot name a class.
        if(declaration.length < 1 ||
           declaration[0].type != StyleValue.Type.STRING) {
            reportError("missing or invalid StyledElementViewFactory class name",
                        null);
            return null;
        }
        final String className = declaration[0].string;

        Class<?> factoryClass;
        try {
            // The class name is loaded directly, without the factory package search that
            // findFactoryClass uses.
            factoryClass = Class.forName(className);
        } catch(Exception e) {
            reportError("cannot load StyledElementViewFactory class " + className, e);
            return null;
        }

        StyledElementViewFactory factory;
        // This needs a public no-argument constructor. A failed cast to the interface is caught
        // here as well, because Throwable is caught.
        try {
            factory = (StyledElementViewFactory)
                          factoryClass
                             .getDeclaredConstructor()
                             .newInstance();
        } catch(Throwable e) {
            reportError("cannot create an instance of StyledElementViewFactory class " + className, e);
            return null;
        }

        // Example: ["my.Factory", a, b] gives parameters [a, b]. A bare ["my.Factory"] gives an
        // empty array, not null.
        StyleValue[] parameters = new StyleValue[declaration.length - 1];
        if(parameters.length > 0) {
            System.arraycopy(declaration, 1,
                             parameters, 0, parameters.length);
        }

        try {
            return factory.createStyledElementView(element, style,
                                                   parameters, this);
        } catch(Exception e) {
            reportError("cannot invoke createStyledElementView(Element, Style, StyleValue[], StyledViewFactory) for instance of class " + className,
                        e);
            return null;
        }
    }

    /**
     * Returns the image for an unordered marker, or null for the five numbered types. A list-style
     * image always replaces the stock glyph for NONE, CIRCLE, SQUARE and DISC.
     */
    private final static Image getListBullet(ListStyle listStyle, Style style) {
        Image result = null;

        switch(listStyle.type) {
        case DECIMAL:
        case LOWER_ALPHA: case UPPER_ALPHA:
        case LOWER_ROMAN: case UPPER_ROMAN:
            // Numbered: no bullet image.
            break;

        case NONE:
            if(listStyle.image != null) {
                result = listStyle.image;
            } else {
                // NONE still returns an image, an invisible stock glyph. A null here would be read
                // as a numbered list, and the marker would get a number.
                result = StockImage.get("invisible");
            }
            break;

        case CIRCLE:
            if(listStyle.image != null) {
                result = listStyle.image;
            } else {
                // Stock glyphs take the item's color and background color. Content-property glyphs
                // pass a null background instead.
                result = StockImage.get("circle", style.color,
                                        style.backgroundColor);
            }
            break;

        case SQUARE:
            if(listStyle.image != null) {
                result = listStyle.image;
            } else {
                result = StockImage.get("filled-square", style.color,
                                        style.backgroundColor);
            }
            break;

        // DISC is also the fallback for any type not listed above.
        case DISC:
        default:
            if(listStyle.image != null) {
                result = listStyle.image;
            } else {
                result = StockImage.get("disc", style.color,
                                        style.backgroundColor);
            }
            break;
        }

        return result;
    }

    // Called only when the element has no ::before style.
    private final void toListMarkerViewParameters(ListStyle listStyle,
                                                  Image listBullet,
                                                  StyleValue counter,
                                                  Style style,
                                                  StyledElementView view,
                                                  ViewParameters viewParams) {
        // listBullet==null indicates that listStyle.type is a numbered
        // style.
        StyledElementViewPart bullet = null;

        // True when the marker is a number followed by an implicit dot.
        boolean implicit = true;

        // Set only when a counter from the style sheet produced parts. It then replaces both the
        // bullet and the separator.
        StyledElementViewPart[] contentList = null;

        if(listBullet != null) {
            // Image bullets are not followed by a dot.
            implicit = false;

            bullet = new ImageLabelVP(style, listBullet, view, Role.START_LABEL);
        } else {
            Keyword listStyleType = null;

            // Chooses the counter numbering style. Any numbered type other than the alpha and
            // roman ones falls back to DECIMAL.
            switch(listStyle.type) {
            case LOWER_ALPHA:
                listStyleType = Keyword.LOWER_ALPHA;

                break;

            case UPPER_ALPHA:
                listStyleType = Keyword.UPPER_ALPHA;

                break;

            case LOWER_ROMAN:
                listStyleType = Keyword.LOWER_ROMAN;

                break;

            case UPPER_ROMAN:
                listStyleType = Keyword.UPPER_ROMAN;

                break;

            default:
                listStyleType = Keyword.DECIMAL;

                break;
            }

            // A counter from spec.listItemCounter gets the list style type injected, so it is
            // formatted like the list, for example as lower-roman.
            if(counter != null) {
                contentList =
                    contentToViewParts(injectListStyleType(counter, StyleValue.createIdentifier(listStyleType)),
                                       style,
                                       view,
                                       Role.START_LABEL);
            }

            // Also reached when the counter produced nothing. In that case it falls back to a
            // simple counter named "n".
            if(contentList == null) {
                SimpleCounterState state = new SimpleCounterState("n",
                                                                  listStyleType,
                                                                  ".");

                SimpleCounterVP counterVP =
                    new SimpleCounterVP(style, state, view, Role.START_LABEL);
                // The simple counter is registered with the custom view manager for the element,
                // with false passed where the simple-counter path passes isHierarchical.
                customViewManager.add(counterVP, false, view.getElement());

                bullet = counterVP;
            }
        }

        // Inside markers are inline content. The separator includes a trailing space, giving for
        // example "3. " for a numbered style, or the bullet plus " " for an image.
        if(listStyle.positionIsInside) {
            viewParams.display = Keyword.INLINE;

            if(contentList != null) {
                viewParams.content = contentList;
            } else {
                viewParams.content = new StyledElementViewPart[] {
                    bullet,
                    new TextLabelVP(style, implicit ? ". " : " ",
                                    view, Role.START_LABEL),
                };
            }
        } else {
            // Outside markers use the MARKER display, which createStyledElementView later handles
            // as an inline group. A numbered marker becomes [counter, "."] and an image marker is
            // the bullet alone.
            viewParams.display = Keyword.MARKER;

            if(contentList != null) {
                viewParams.content = contentList;
            } else {
                if(implicit) {
                    viewParams.content = new StyledElementViewPart[] {
                        bullet,
                        new TextLabelVP(style, ".", view, Role.START_LABEL),
                    };
                } else {
                    viewParams.content = new StyledElementViewPart[] {
                        bullet,
                    };
                }
            }
        }
    }

    // ========== Content property

    // Used only for PseudoElementCustomView.

    @SuppressWarnings("fallthrough")
    private TextNodeViewPart[] contentToTextNodeViewParts(
                                    StyleValue value,
                                    Style style,
                                    TextNodeView view) {
        // Box properties such as margins are removed from the style, because they belong to the
        // view and not to each generated part.
        style = resetBox(style);

        TextNode textNode = view.getTextNode();

        StyleValue[] list;
        // A list or a content(...) function is spread item by item. Any other value is treated as
        // a one-item list.
        switch(value.type) {
        case LIST:
            list = value.list;
            break;

        // Any function other than content() falls through to default and is kept whole as a single
        // item.
        case FUNCTION:
            if("content".equals(value.string)) {
                list = value.list;
                break;
            }
            // Fallback.

        default:
            list = new StyleValue[] { value };
            break;
        }

        // The array is sized to the number of items. Text from consecutive items is merged into
        // one part, so each item adds at most one part apart from a text flush, and the count
        // never exceeds the size.
        TextNodeViewPart[] contents = new TextNodeViewPart[list.length];
        int nContent = 0;

        // Collects adjacent text. Before any image or gadget part is added, the text is written
        // out as its own part, so document order is kept.
        StringBuilder text = new StringBuilder();

        for(StyleValue item : list) {
            // Evaluate functions first.

            if(item.type == StyleValue.Type.FUNCTION) {
                // callFunction may turn the function into a plain value. A result that is still
                // FUNCTION is handled by name in the FUNCTION case below.
                item = callFunction(item, textNode);
            }

            switch(item.type) {
            case URI: { // <uri>
                Image image = null;

                URL url = null;
                try {
                    // A malformed URI leaves url null. The item then shows the stock no-image
                    // placeholder instead of being dropped.
                    url = URLUtil.createURL(item.string);
                } catch(MalformedURLException e) {
                }
                if(url != null) {
                    image = ImageResource.get(url);
                }
                if(image == null) {
                    image = StockImage.get("no-image-small");
                }

                if(image != null) {
                    if(text.length() > 0) {
                        contents[nContent++] =
                            new ParagraphTextTVP(style, text.toString(),
                                                 view);
                        text = new StringBuilder();
                    }

                    contents[nContent++] = new ImageLabelTVP(style, image, view);
                }
            }
            break;

            case STRING:
                text.append(item.string);
                break;

            // An XPath that evaluates to null adds no text.
            case XPATH:
                String s = evalXPath(item.xpath, textNode);
                if(s != null) {
                    text.append(s);
                }
                break;

            // Types not handled above are treated as identifiers, by their keyword.
            default: {
                //  <identifier> <glyph>
                switch(item.keyword) {
                case DISC:
                case CIRCLE:
                case SQUARE: {
                    Image image = null;
                    switch(item.keyword) {
                    case DISC:
                        image = StockImage.get("disc", style.color, null);
                        break;
                    case CIRCLE:
                        image = StockImage.get("circle", style.color, null);
                        break;
                    case SQUARE:
                        image = StockImage.get("filled-square", style.color, null);
                        break;
                    default:
                        break;
                    }

                    if(image != null) {
                        if(text.length() > 0) {
                            contents[nContent++] =
                                new ParagraphTextTVP(style, text.toString(),
                                                     view);
                            text = new StringBuilder();
                        }

                        contents[nContent++] = new ImageLabelTVP(style, image,
                                                                 view);
                    }
                    break;
                }

                case OPEN_QUOTE:
                case CLOSE_QUOTE:
                    // The quote character comes from the parent element of the text node, with
                    // close-quote choosing the closing character.
                    text.append(ViewFactoryUtil.nativeQuote(
                        textNode.getParentElement(),
                        item.keyword == Keyword.CLOSE_QUOTE, 0));
                    break;

                default:
                    break;
                }
            }
            break;

            case FUNCTION:
                TextNodeViewPart content = null;

                // Known function names are matched here. Every other name is looked up as a
                // GadgetFactory2 class through findFactoryClass.
                if("icon".equals(item.string)) {
                    Image image = ViewFactoryUtil.iconToImage(item.list, style);
                    if(image != null) {
                        content = new ImageLabelTVP(style, image, view);
                    }
                } else if("text-content".equals(item.string)) {
                    // Inserts the node's own text at this point in the content.
                    text.append(textNode.getText());
                } else if("processing-instruction-target".equals(item.string)) {
                    // Adds text only when the node is a processing instruction. For other nodes
                    // the item contributes nothing.
                    if(textNode.getType() == Node.Type.PROCESSING_INSTRUCTION) {
                        text.append( ((ProcessingInstruction) textNode).getTarget() );
                    }
                } else if("gadget".equals(item.string)) {
                    // Errors in item.list are reported by
                    // gadgetContentToTextNodeViewPart.

                    content = gadgetContentToTextNodeViewPart(null, item.list,
                                                              style, view);
                } else {
                    // A function name mapped to a factory class?

                    GadgetFactory2 factory = functionNameToGadgetFactory2(item.string);
                    // An unknown function name adds nothing and is not reported.
                    if(factory != null) {
                        content = gadgetContentToTextNodeViewPart(factory,
                                                                  item.list,
                                                                  style, view);
                    }
                }

                if(content != null) {
                    if(text.length() > 0) {
                        contents[nContent++] =
                            new ParagraphTextTVP(style, text.toString(), view);
                        text = new StringBuilder();
                    }

                    contents[nContent++] = content;
                }
            }
        }

        // Text left after the last item becomes the final part.
        if(text.length() > 0) {
            contents[nContent++] = new ParagraphTextTVP(style, text.toString(),
                                                        view);
        }

        TextNodeViewPart[] result = null;

        // Returns null rather than an empty array. The array is trimmed only when some items added
        // no part.
        if(nContent > 0) {
            result = nContent == contents.length ? contents :
                                                   new TextNodeViewPart[nContent];

            if(result != contents) {
                System.arraycopy(contents, 0, result, 0, nContent);
            }
        }

        return result;
    }

    /**
     * Maps a content function name, such as "add-box", to a new GadgetFactory2. It returns null
     * when no class is found, or when the class cannot be built or does not implement
     * GadgetFactory2.
     */
    private static final GadgetFactory2 functionNameToGadgetFactory2(String functionName) {
        GadgetFactory2 result = null;

        Class<?> factoryClass = findFactoryClass(functionName);
        if(factoryClass != null) {
            try {
                result = (GadgetFactory2) factoryClass
                             .getDeclaredConstructor()
                             .newInstance();
            } catch(Throwable e) {
                // class does not implement GadgetFactory2
            }
        }

        return result;
    }

    /**
     * Creates a gadget part for a text node view. A given factory receives the whole declaration
     * as parameters. Without a factory, the first value names the class and the rest are its
     * parameters. Every failure is reported and gives null.
     */
    private TextNodeViewPart gadgetContentToTextNodeViewPart(
                                 GadgetFactory2 gadgetFactory,
                                 StyleValue[] declaration,
                                 Style style, TextNodeView view) {
        StyleValue[] parameters;
        String className;

        if(gadgetFactory != null) {
            className = gadgetFactory.getClass().getName();
            parameters = declaration;
        } else {
            // Omitted form:
            // "gadget",[FACTORY-CLASS-NAME, PARAMS...]

            if(declaration.length < 1 ||
               declaration[0].type != StyleValue.Type.STRING) {
                reportError("missing or invalid GadgetFactory2 class name",
                            null);
                return null;
            }
            className = declaration[0].string;

            Class<?> factoryClass;
            try {
                // The class in the omitted form is loaded by its full name, without the factory
                // package search.
                factoryClass = Class.forName(className);
            } catch(Exception e) {
                reportError("cannot load GadgetFactory2 class " + className, e);
                return null;
            }

            try {
                gadgetFactory = (GadgetFactory2)
                                    factoryClass
                                       .getDeclaredConstructor()
                                       .newInstance();
            } catch(Throwable e) {
                reportError("cannot create an instance of GadgetFactory2 class " + className, e);
                return null;
            }

            parameters = new StyleValue[declaration.length - 1];
            if(parameters.length > 0) {
                System.arraycopy(declaration, 1, parameters, 0,
                                 parameters.length);
            }
        }

        Gadget gadget;
        try {
            gadget = gadgetFactory.createGadget(view, style,
                                                parameters, this);
        } catch(Exception e) {
            // The message says the method has an int parameter, but this call passes no role,
            // unlike the element variant.
            reportError("cannot invoke createGadget(TextNodeView, int, Style, StyleValue[], StyledViewFactory) for instance of class " + className,
                        e);
            return null;
        }

        TextNodeViewPart result;
        try {
            // A gadget that is not a TextNodeViewPart throws ClassCastException, which is caught
            // here, reported, and gives null.
            result = (TextNodeViewPart) gadget;
        } catch(Exception e) {
            reportError("gadget class " + gadget.getClass().getName() +
                        " does not implement interface TextNodeViewPart",
                        e);
            return null;
        }

        return result;
    }

    // ========== Content property

    @SuppressWarnings("fallthrough")
    public final StyledElementViewPart[] contentToViewParts(StyleValue value,
                                                            Style style,
                                                            StyledElementView view,
                                                            Role role) {
        // Nested lists are converted using the style as passed in.
        Style originalStyle = style;

        // Generated content uses a copy of style without box properties.
        style = resetBox(style);

        // I.e. our element.
        Element element = view.getElement();

        // Same unpacking as the text node variant: a list or content(...) is spread, and anything
        // else is a single item.
        StyleValue[] list;
        switch(value.type) {
        case LIST:
            list = value.list;
            break;

        case FUNCTION:
            if("content".equals(value.string)) {
                list = value.list;
                break;
            }
            // Fallback.

        default:
            list = new StyleValue[] { value };
            break;
        }

        // Starting size is one slot per item. Only a nested list can add more parts than items,
        // and that case grows the array.
        StyledElementViewPart[] contents = new StyledElementViewPart[list.length];
        int nContent = 0;

        StringBuilder text = new StringBuilder();

        for(StyleValue item : list) {
            // Evaluate functions first.

            if(item.type == StyleValue.Type.FUNCTION) {
                // Functions are evaluated against the element, for example to compute attribute or
                // XPath values, before the type switch.
                item = callFunction(item, element);
            }

            switch(item.type) {
            // A nested list is converted with the original style, because the recursive call
            // removes box properties again itself.
            case LIST: {
                StyledElementViewPart[] nested =
                    contentToViewParts(item, originalStyle, view, role);
                if(nested != null) {
                    if(text.length() > 0) {
                        contents[nContent++] =
                            new TextLabelVP(style, text.toString(),
                                            view, role);
                        text = new StringBuilder();
                    }

                    // The array grows by the nested count. Example: 3 slots holding 1 part plus 2
                    // nested parts gives 5 slots, with nContent set to 3.
                    StyledElementViewPart[] grown =
                        new StyledElementViewPart[contents.length + nested.length];
                    System.arraycopy(contents, 0, grown, 0, nContent);
                    System.arraycopy(nested, 0, grown, nContent, nested.length);
                    contents = grown;
                    nContent += nested.length;
                }
            }
            break;

            case URI: { // <uri>
                Image image = null;

                URL url = null;
                try {
                    url = URLUtil.createURL(item.string);
                } catch(MalformedURLException e) {
                }
                if(url != null) {
                    image = ImageResource.get(url);
                }
                // A missing or unreadable image is replaced by the placeholder, so the content
                // still shows that an image was expected.
                if(image == null) {
                    image = StockImage.get("no-image-small");
                }

                if(image != null) {
                    if(text.length() > 0) {
                        contents[nContent++] =
                            new TextLabelVP(style, text.toString(),
                                            view, role);
                        text = new StringBuilder();
                    }

                    contents[nContent++] =
                        new ImageLabelVP(style, image, view, role);
                }
            }
            break;

            case STRING:
                text.append(item.string);
                break;

            case XPATH:
                String result = evalXPath(item.xpath, element);
                if(result != null) {
                    text.append(result);
                }
                break;

            // An attribute that is absent contributes nothing. It adds no text at all.
            case ATTRIBUTE: {
                String value2 = element.getAttribute(item.name);
                if(value2 != null) {
                    text.append(value2);
                }
            }
            break;

            // Counter parts interrupt the text, so text collected before them becomes its own
            // label first.
            case COUNTER:
            case COUNTERS: {
                StyledElementViewPart counterPart =
                    counterContentToViewPart(item, style, view, role);
                if(counterPart != null) {
                    if(text.length() > 0) {
                        contents[nContent++] =
                            new TextLabelVP(style, text.toString(),
                                            view, role);
                        text = new StringBuilder();
                    }

                    contents[nContent++] = counterPart;
                }
            }
            break;

            default: {
                //  <identifier> <glyph>
                switch(item.keyword) {
                case DISC:
                case CIRCLE:
                case SQUARE: {
                    Image image = null;
                    switch(item.keyword) {
                    case DISC:
                        image = StockImage.get("disc", style.color, null);
                        break;
                    case CIRCLE:
                        image = StockImage.get("circle", style.color, null);
                        break;
                    case SQUARE:
                        image = StockImage.get("filled-square", style.color, null);
                        break;
                    default:
                        break;
                    }

                    if(image != null) {
                        if(text.length() > 0) {
                            contents[nContent++] =
                                new TextLabelVP(style, text.toString(),
                                                view, role);
                            text = new StringBuilder();
                        }

                        contents[nContent++] =
                            new ImageLabelVP(style, image, view, role);
                    }
                    break;
                }

                case OPEN_QUOTE:
                case CLOSE_QUOTE:
                    // Open and close quotes use the element's own quote characters.
                    text.append(ViewFactoryUtil.nativeQuote(element,
                            item.keyword == Keyword.CLOSE_QUOTE, 0));
                    break;

                default:
                    break;
                }
            }
            break;

            case FUNCTION:
                StyledElementViewPart content = null;

                // Function names are matched before the generic factory lookup. A factory class
                // whose dashed name equals one of these names is therefore never consulted.
                if("icon".equals(item.string)) {
                    content = iconContentToViewPart(item.list, style, view, role);
                } else if("simple-counter".equals(item.string) ||
                          "simple-counters".equals(item.string)) {
                    content = simpleCounterContentToViewPart(item, style,
                                                             view, role);
                } else if("component".equals(item.string)) {
                    content = componentContentToViewPart(item.list, style,
                                                         view, role);
                } else if("rows".equals(item.string)) {
                    content = rowsContentToViewPart(item.list, style, view, role);
                } else if("row".equals(item.string)) {
                    content = rowContentToViewPart(item.list, style, view, role);
                } else if("cell".equals(item.string)) {
                    content = cellContentToViewPart(item.list, style, view, role);
                } else if("division".equals(item.string)) {
                    content = divisionContentToViewPart(item.list, style,
                                                        view, role);
                } else if("paragraph".equals(item.string)) {
                    content = paragraphContentToViewPart(item.list, style,
                                                         view, role);
                } else if("element-label".equals(item.string)) {
                    // These element functions add plain text, which joins neighboring text in one
                    // label, instead of adding separate parts.
                    text.append(StyleValue.nameToLabel(element.getLocalName()));
                } else if("element-local-name".equals(item.string)) {
                    text.append(element.getLocalName());
                } else if("element-name".equals(item.string)) {
                    text.append(element.getName().format(false, element));
                } else if("element-namespace-uri".equals(item.string)) {
                    text.append(element.getNamespace().uri);
                } else if("decode-uri".equals(item.string)) {
                    // Text is added by appendDecodedURI and appendProperty, which are given the
                    // builder.
                    appendDecodedURI(element, item, text);
                } else if("property".equals(item.string)) {
                    appendProperty(element, item, text);
                } else if("gadget".equals(item.string)) {
                    // Errors in item.list are reported by
                    // gadgetContentToViewPart.

                    content = gadgetContentToViewPart(null, item.list, style,
                                                      view, role);
                } else {
                    // A function name mapped to a factory class?

                    GadgetFactory factory = functionNameToGadgetFactory(item.string);
                    // An unknown function name, or a class that is not a GadgetFactory,
                    // contributes nothing and is not reported.
                    if(factory != null) {
                        content = gadgetContentToViewPart(factory, item.list,
                                                          style, view, role);
                    }
                }

                if(content != null) {
                    if(text.length() > 0) {
                        contents[nContent++] =
                            new TextLabelVP(style, text.toString(), view, role);
                        text = new StringBuilder();
                    }

                    contents[nContent++] = content;
                }
            }
        }

        if(text.length() > 0) {
            contents[nContent++] = new TextLabelVP(style, text.toString(),
                                                   view, role);
        }

        StyledElementViewPart[] result = null;

        if(nContent > 0) {
            // As in the text node variant, the result is null when nothing was produced, and the
            // array is trimmed only when it has spare slots.
            result = nContent == contents.length ? contents :
                                                   new StyledElementViewPart[nContent];

            if(result != contents) {
                System.arraycopy(contents, 0, result, 0, nContent);
            }
        }

        return result;
    }

    // ---------- GadgetFactory utilities

    private static final GadgetFactory functionNameToGadgetFactory(String functionName) {
        // Element counterpart of functionNameToGadgetFactory2. The lookup is the same, but the
        // result must implement GadgetFactory.
        GadgetFactory result = null;

        Class<?> factoryClass = findFactoryClass(functionName);
        if(factoryClass != null) {
            try {
                result = (GadgetFactory) factoryClass
                             .getDeclaredConstructor()
                             .newInstance();
            } catch(Throwable e) {
                // class does not implement GadgetFactory
            }
        }

        return result;
    }

    // ---------- Specialized content()
    // Factory functions called from contentToViewParts. A null result is
    // simply not added to the content.

    private StyledElementViewPart counterContentToViewPart(StyleValue counter,
                                                           Style style,
                                                           StyledElementView view,
                                                           Role role) {
        // A counter value that CounterState cannot parse produces no part.
        CounterState state = CounterState.fromStyleValue(counter);
        if(state == null) {
            return null;
        }

        // Register the counter with the custom view manager.
        CounterVP result =
            new CounterVP(style, state, view, role);
        // The part is registered with the custom view manager under its counter name. That
        // registration is what links it to the counter's state.
        customViewManager.add(result, result.getName(), view.getElement());

        return result;
    }

    private StyledElementViewPart simpleCounterContentToViewPart(StyleValue counter,
                                                                 Style style,
                                                                 StyledElementView view,
                                                                 Role role) {
        // Handles both simple-counter and simple-counters. The parsed state may be hierarchical.
        SimpleCounterState state = SimpleCounterState.fromStyleValue(counter);
        if(state == null) {
            return null;
        }

        // Register the counter with the custom view manager.
        SimpleCounterVP result =
            new SimpleCounterVP(style, state, view, role);
        // Registration is keyed on whether the counter is hierarchical, instead of on a name as
        // for CSS counters.
        customViewManager.add(result, result.isHierarchical(),
                              view.getElement());

        return result;
    }

    private StyledElementViewPart iconContentToViewPart(StyleValue[] icon,
                                                        Style style,
                                                        StyledElementView view,
                                                        Role role) {
        // An optional 4th argument is a tool tip.
        String tooltip = null;
        // The tool tip is read only when there are exactly four arguments. With three or fewer,
        // the image has no tool tip.
        if(icon.length == 4) {
            tooltip = icon[3].stringValue();
        }

        Image image = ViewFactoryUtil.iconToImage(icon, style);
        // An icon that cannot be turned into an image produces no part.
        if(image == null) {
            return null;
        }

        ImageLabelVP result = new ImageLabelVP(style, image, view, role);

        if(tooltip != null) {
            result.setToolTip(tooltip);
        }

        return result;
    }

    /**
     * Implements component(CLASS, PARAMS...). A ComponentFactory builds a component that is
     * wrapped in a ComponentBoxVP. Each failure is reported and gives null.
     */
    private StyledElementViewPart componentContentToViewPart(StyleValue[] declaration,
                                                             Style style,
                                                             StyledElementView view,
                                                             Role role) {
        if(declaration.length < 1 ||
           declaration[0].type != StyleValue.Type.STRING) {
            reportError("missing or invalid ComponentFactory class name",
                        null);
            return null;
        }

        String className = declaration[0].string;

        // Set by the factory: whether the component is stretchable
        // horizontally and vertically.
        boolean[] stretchable = { false, false };

        StyleValue[] parameters = new StyleValue[declaration.length - 1];
        if(parameters.length > 0) {
            System.arraycopy(declaration, 1,
                             parameters, 0, parameters.length);
        }

        Class<?> factoryClass;
        try {
            factoryClass = Class.forName(className);
        } catch(Exception e) {
            reportError("cannot load ComponentFactory class " + className, e);
            return null;
        }

        ComponentFactory factory;
        try {
            factory = (ComponentFactory)
                        factoryClass
                           .getDeclaredConstructor()
                           .newInstance();
        } catch(Throwable e) {
            reportError("cannot create an instance of ComponentFactory class " + className, e);
            return null;
        }

        Component result;
        try {
            // The factory gets the element, not the view, along with the style and this factory.
            result = factory.createComponent(view.getElement(), style,
                                             parameters, this, stretchable);
        } catch(Exception e) {
            reportError("cannot invoke createComponent(Element, Style, StyleValue[], StyledViewFactory, boolean[]) for instance of " + className,
                        e);
            return null;
        }

        ComponentBoxVP componentPart = new ComponentBoxVP(style, result,
                                                          view, role);
        // Entry 0 controls horizontal stretching and entry 1 vertical.
        componentPart.setXStretchable(stretchable[0]);
        componentPart.setYStretchable(stretchable[1]);

        return componentPart;
    }

    /**
     * Element counterpart of gadgetContentToTextNodeViewPart. A factory found by function name
     * receives the whole declaration, while the gadget(CLASS, ...) form uses its first value as
     * the class name. The role is also passed to createGadget.
     */
    private StyledElementViewPart gadgetContentToViewPart(GadgetFactory gadgetFactory,
                                                          StyleValue[] declaration,
                                                          Style style,
                                                          StyledElementView view,
                                                          Role role) {
        StyleValue[] parameters;
        String className;

        if(gadgetFactory != null) {
            className = gadgetFactory.getClass().getName();
            parameters = declaration;
        } else {
            // Omitted form:
            // "gadget",[FACTORY-CLASS-NAME, PARAMS...]

            if(declaration.length < 1 ||
               declaration[0].type != StyleValue.Type.STRING) {
                reportError("missing or invalid GadgetFactory class name",
                            null);
                return null;
            }
            className = declaration[0].string;

            Class<?> factoryClass;
            try {
                factoryClass = Class.forName(className);
            } catch(Exception e) {
                reportError("cannot load GadgetFactory class " + className, e);
                return null;
            }

            try {
                gadgetFactory = (GadgetFactory)
                                    factoryClass
                                       .getDeclaredConstructor()
                                       .newInstance();
            } catch(Throwable e) {
                reportError("cannot create an instance of GadgetFactory class " + className, e);
                return null;
            }

            parameters = new StyleValue[declaration.length - 1];
            if(parameters.length > 0) {
                System.arraycopy(declaration, 1, parameters, 0,
                                 parameters.length);
            }
        }

        Gadget gadget;
        try {
            // The role tells the gadget whether it is main content, collapsed content or a
            // ::before or ::after label.
            gadget = gadgetFactory.createGadget(view, role, style,
                                                parameters, this);
        } catch(Exception e) {
            reportError("cannot invoke createGadget(StyledElementView, int, Style, StyleValue[], StyledViewFactory) for instance of class " + className,
                        e);
            return null;
        }

        StyledElementViewPart result;
        try {
            // A gadget that is not a StyledElementViewPart is reported and gives null, so nothing
            // is added to the content.
            result = (StyledElementViewPart) gadget;
        } catch(Exception e) {
            reportError("gadget class " + gadget.getClass().getName() +
                        " does not implement interface StyledElementViewPart",
                        e);
            return null;
        }

        return result;
    }

    // [rows, [row, CELL0, ...], ..., SPEC0]
    private StyledElementViewPart rowsContentToViewPart(StyleValue[] declaration,
                                                        Style style,
                                                        StyledElementView view,
                                                        Role role) {
        int nRow;

        // Counts leading row functions, stopping at the first item that is not one. Example: [row,
        // row, SPEC...] gives nRow = 2.
        for(nRow = 0; nRow < declaration.length; ++nRow) {
            StyleValue item = declaration[nRow];
            if(item.type != StyleValue.Type.FUNCTION ||
               !("row".equals(item.string))) {
                break;
            }
        }

        // A declaration that does not start with a row yields no table.
        if(nRow == 0) {
            return null;
        }

        StyleSpec rowsSpec = null;

        // Style declarations follow the rows.
        if(nRow < declaration.length) {
            // The style values start at index nRow, right after the last row.
            rowsSpec = ViewFactoryUtil.valueListToStyleSpec(declaration,
                                                            nRow);
        }

        TableBodyVP result = new TableBodyVP(style, view, role);

        for(int i = 0; i < nRow; ++i) {
            StyleValue[] rowDecls = declaration[i].list;

            TableBody.Cell[] cells = contentToRow(rowDecls, rowsSpec,
                                                  style, view, role);
            // One invalid row drops the whole table, because a partial table is never returned.
            if(cells == null) {
                return null;
            }

            result.addRow(cells);
        }

        return result;
    }

    // [row, [cell, ...], ..., SPEC1]
    private StyledElementViewPart rowContentToViewPart(StyleValue[] declaration,
                                                       Style style,
                                                       StyledElementView view,
                                                       Role role) {
        // A lone row has no shared spec from a rows() declaration, so null is passed.
        TableBody.Cell[] cells = contentToRow(declaration, null,
                                              style, view, role);
        if(cells == null) {
            return null;
        }

        TableBodyVP result = new TableBodyVP(style, view, role);
        result.addRow(cells);

        return result;
    }

    /**
     * Builds the cells of one row. Its spec is merged on top of rowsSpec, the spec shared by all
     * rows of the table. It returns null if the row has no cells or any cell fails.
     */
    private TableBody.Cell[] contentToRow(StyleValue[] declaration,
                                          StyleSpec rowsSpec,
                                          Style style,
                                          StyledElementView view,
                                          Role role) {
        int nCell;

        for(nCell = 0; nCell < declaration.length; ++nCell) {
            StyleValue item = declaration[nCell];
            // As in rowsContentToViewPart, only the leading cell(...) items count, and the rest is
            // style.
            if(item.type != StyleValue.Type.FUNCTION ||
               !("cell".equals(item.string))) {
                break;
            }
        }

        if(nCell == 0) {
            return null;
        }

        StyleSpec rowSpec = null;

        // [row, [cell, CONTENT0], ..., SPEC1]
        if(nCell < declaration.length) {
            rowSpec = ViewFactoryUtil.valueListToStyleSpec(declaration,
                                                           nCell);
        }

        // Without a spec of its own, a row uses rowsSpec unchanged.
        if(rowSpec != null) {
            if(rowsSpec == null) {
                rowsSpec = rowSpec;
            } else {
                // The shared spec is copied before the merge, so this row's values do not leak
                // into later rows.
                rowsSpec = rowsSpec.copy();
                rowsSpec.put(rowSpec);
            }
        }

        TableBody.Cell[] cells = new TableBody.Cell[nCell];

        for(int i = 0; i < nCell; ++i) {
            StyleValue[] cellDecls = declaration[i].list;

            cells[i] = contentToCell(cellDecls, rowsSpec, style, view, role);
            // A single failed cell makes the whole row fail.
            if(cells[i] == null) {
                return null;
            }
        }

        return cells;
    }

    // [cell, CONTENT0, SPEC1]
    private StyledElementViewPart cellContentToViewPart(StyleValue[] declaration,
                                                        Style style,
                                                        StyledElementView view,
                                                        Role role) {
        // A lone cell is wrapped in a one-row, one-cell table body.
        TableBody.Cell cell = contentToCell(declaration, null, style, view, role);
        if(cell == null) {
            return null;
        }

        TableBodyVP result = new TableBodyVP(style, view, role);

        TableBody.Cell[] cells = new TableBody.Cell[] { cell };

        result.addRow(cells);

        return result;
    }

    /**
     * Builds one table cell. Element 0 is the content and any further values are its style spec,
     * merged over rowSpec. The cell's style also fills the span and width fields read from the
     * view parameters.
     */
    private TableBody.Cell contentToCell(StyleValue[] declaration,
                                         StyleSpec rowSpec,
                                         Style style,
                                         StyledElementView view,
                                         Role role) {
        // An empty declaration has no content item.
        if(declaration.length < 1) {
            return null;
        }

        StyleSpec cellSpec = null;

        // [cell, CONTENT0, SPEC1]
        if(declaration.length > 1) {
            cellSpec = ViewFactoryUtil.valueListToStyleSpec(declaration,
                                                            1);
        }

        if(cellSpec != null) {
            if(rowSpec == null) {
                rowSpec = cellSpec;
            } else {
                // The row's spec is copied so the cell's values stay local to this cell.
                rowSpec = rowSpec.copy();
                rowSpec.put(cellSpec);
            }
        }

        Element element = view.getElement();

        ViewParameters viewParams = new ViewParameters();

        Style cellStyle = style;

        // specToStyle also fills viewParams with column span, row span, width and start column.
        // Without a spec, those fields keep their defaults in ViewParameters.
        if(rowSpec != null) {
            cellStyle = specToStyle(rowSpec, style, Keyword.INLINE,
                                    element, viewParams);
        }

        // The style is interned so that equal cell styles share one instance.
        cellStyle = shareStyle(cellStyle);

        StyledElementViewPart[] content =
            contentToViewParts(declaration[0], cellStyle, view, role);
        // A cell whose content produces nothing fails, and with it the whole row and table.
        if(content == null) {
            return null;
        }

        // The cell content does not have the box properties of the cell.
        Style contentStyle = resetBox(cellStyle);

        StyledElementViewPart cellContent;

        // Several parts are wrapped in a word-wrapping paragraph. A single part is used directly,
        // after its style is replaced with the box-free copy.
        if(content.length > 1) {
            cellContent = contentToParagraph(content, contentStyle, view, role);
        } else {
            cellContent = content[0];
            cellContent.setStyle(contentStyle);
        }

        TableBody.Cell cell = new TableBody.Cell();
        // Every content part is cast to Gadget, because TableBody cells hold gadgets.
        cell.gadget = (Gadget) cellContent;
        cell.style = cellStyle;

        cell.columnSpan = viewParams.columnSpan;
        cell.rowSpan = viewParams.rowSpan;
        cell.widthSpec1 = viewParams.width;
        cell.widthSpec1IsPercent = viewParams.widthIsPercent;
        cell.widthSpec2 = viewParams.proportionalWidth;
        cell.startColumn = viewParams.startColumn;

        return cell;
    }

    // [division, CONTENT0, SPEC1]
    private StyledElementViewPart divisionContentToViewPart(StyleValue[] declaration,
                                                            Style style,
                                                            StyledElementView view,
                                                            Role role) {
        if(declaration.length < 1) {
            return null;
        }

        Style divisionStyle = style;

        if(declaration.length > 1) {
            // The span and width parameters filled by specToStyle are not used for divisions.
            StyleSpec cellSpec = ViewFactoryUtil.valueListToStyleSpec(declaration,
                                                                      1);
            if(cellSpec != null) {
                Element element = view.getElement();

                ViewParameters viewParams = new ViewParameters();

                divisionStyle = specToStyle(cellSpec, style, Keyword.INLINE,
                                            element, viewParams);
            }
        }

        divisionStyle = shareStyle(divisionStyle);

        StyledElementViewPart[] content =
            contentToViewParts(declaration[0], divisionStyle, view, role);
        // Without content there is no division, even if a style was given.
        if(content == null) {
            return null;
        }

        DivisionVP cellContent =
            new DivisionVP(divisionStyle, view, role);

        for(StyledElementViewPart subContent : content) {
            // Each content part becomes a child gadget as is, with no word wrapping, unlike
            // paragraphs.
            cellContent.addChild( (Gadget) subContent );
        }

        return cellContent;
    }

    // [paragraph, CONTENT0, SPEC1]
    private StyledElementViewPart paragraphContentToViewPart(StyleValue[] declaration,
                                                             Style style,
                                                             StyledElementView view,
                                                             Role role) {
        if(declaration.length < 1) {
            return null;
        }

        Style paragraphStyle = style;

        if(declaration.length > 1) {
            StyleSpec paragraphSpec = ViewFactoryUtil.valueListToStyleSpec(declaration,
                                                                           1);
            if(paragraphSpec != null) {
                Element element = view.getElement();

                ViewParameters viewParams = new ViewParameters();

                paragraphStyle = specToStyle(paragraphSpec, style,
                                             Keyword.INLINE,
                                             element, viewParams);
            }
        }

        paragraphStyle = shareStyle(paragraphStyle);

        StyledElementViewPart[] content =
            contentToViewParts(declaration[0], paragraphStyle, view, role);
        if(content == null) {
            return null;
        }

        // The paragraph keeps its own style, box properties included. Its parts were built with
        // that style after the box properties were removed.
        return contentToParagraph(content, paragraphStyle, view, role);
    }

    /**
     * Wraps each part with ViewBase.wordWrapTextLabel before adding it. This lets text labels
     * break across lines inside the paragraph, and is shared by cells and paragraph().
     */
    private ParagraphVP contentToParagraph(StyledElementViewPart[] content,
                                           Style paragraphStyle,
                                           StyledElementView view,
                                           Role role) {
        ParagraphVP paragraph = new ParagraphVP(paragraphStyle, view, role);

        for(StyledElementViewPart subContent : content) {
            paragraph.addChild(ViewBase.wordWrapTextLabel(subContent, view, role));
        }

        return paragraph;
    }
}
