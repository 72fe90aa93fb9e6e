/*
 * Shows one opened XML document inside a scroll pane, either as a tree view when no style sheet is
 * set or as a styled view rendered from a style sheet. The constructor builds the document pane
 * and wires the wheel handler, and open() then installs bindings, view settings, the document and
 * editing options in that order. Style sheet, pane settings and text size changes all go through
 * the view's StyledViewFactory. They are written to the application's view preferences only once
 * the factory accepts them. The tree fonts and colors object is static and so is shared by every
 * Editor.
 */
package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.control.Binding;
import com.obdelio.xmledit.control.BindingSpec;
import com.obdelio.xmledit.control.UserInput;
import com.obdelio.xmledit.cssext.ImageViewportMode;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.styled.FontSpec;
import com.obdelio.xmledit.styled.Style;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.tagview.TagViewFactory;
import com.obdelio.xmledit.view.JScrollPaneSupport;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.NewElementContentInfo;
import com.obdelio.xmleditapp.config.ViewSettings;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class Editor extends JScrollPane
{
    /**
     * Owning application; it supplies the command environment, preferences, view preferences and
     * bindings used throughout, and must not be null, as setApp asserts.
     */
    protected App app;

    /**
     * Document view taken from the pane built in the constructor; every view, style and binding
     * change goes through it.
     */
    protected StyledDocumentView docView;

    /**
     * Returned when the document pane is added to this scroll pane; it is only used to switch
     * viewport width tracking.
     */
    protected JScrollPaneSupport scrollPaneSupport;

    /**
     * Set by open() and cleared by dispose(); null means the Editor has no document, which
     * getLabel() reports.
     */
    protected OpenedDocument openedDoc;
    /**
     * Null means the tree view is in use. It is updated by open(), setStyleSheet(StyleSheetInfo)
     * and changePaneSettings(), the last two only after the new style sheet has actually been set.
     */
    protected StyleSheetInfo styleSheetInfo;

    /**
     * Static, so setTreeSettings installs the same object in every Editor's factory and a change
     * to it is seen by all of them.
     */
    protected static TreeViewSettings treeViewFontsAndColors = new TreeViewSettings();

    public Editor(App app)
    {
        // setApp runs while docView is still null, so here it only stores app; the pane gets its
        // command environment from the constructor call below.
        setApp(app);

        StyledDocumentPane docPane = createStyledDocumentPane(app.getCommandEnv());
        // Makes this scroll pane the holder of the document pane's viewport.
        scrollPaneSupport = docPane.addToScrollPane(this);

        if (app.getPart("setLargerTextSizeAction") != null) {
            // Only applications having a larger text size action get the
            // wheel handler which changes text size (modifier+mouse wheel).
            docPane.addMouseWheelListener(new MouseWheelHandler(docPane));
        }

        docView = docPane.getStyledDocumentView();
    }

    /**
     * Can be called again later to move the Editor to another application, in which case the
     * existing pane is switched to the new command environment as well.
     */
    public void setApp(App app)
    {
        assert app != null;
        this.app = app;

        if (docView != null) {
            ((StyledDocumentPane) docView.getGadgetPanel()).
                setCommandEnv(app.getCommandEnv());
        }
    }

    /**
     * Overridable hook so a subclass can supply its own document pane; it is called once, from the
     * constructor.
     */
    protected StyledDocumentPane createStyledDocumentPane(CommandEnv env)
    {
        return new StyledDocumentPane(env);
    }

    /**
     * Wheel listener installed by the constructor: with the platform modifier held, a line-by-line
     * rotation changes the text size; without it the event is handed to scrollPane().
     */
    protected class MouseWheelHandler implements MouseWheelListener
    {
        private StyledDocumentPane docPane;

        /**
         * An InputEvent extended modifier mask, tested against getModifiersEx().
         */
        private int modifierMask;

        public MouseWheelHandler(StyledDocumentPane docPane)
        {
            this.docPane = docPane;

            // Meta on macOS, Ctrl elsewhere.
            modifierMask = SystemUtil.IS_MAC_OS ?
                InputEvent.META_DOWN_MASK :
                InputEvent.CTRL_DOWN_MASK;
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e)
        {
            if ((e.getModifiersEx() & modifierMask) != 0) {
                // Page-by-page (block) wheel events with the modifier held are ignored.
                if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                    int amount = e.getScrollAmount();

                    // Each such event changes the size by exactly one step, whatever the scroll
                    // amount or rotation count; for example, a rotation of -3 still only calls
                    // changeTextSize(1, 1).
                    if (amount > 0 && e.getWheelRotation() != 0) {
                        // An upward rotation enlarges the text; a downward rotation
                        // shrinks it.
                        changeTextSize(e.getWheelRotation() < 0 ? 1 : -1, 1);
                    }
                }
            } else {
                scrollPane(e);
            }
        }
    }

    /**
     * Scrolls by hand with the wheel, using the vertical bar, or the horizontal bar when the
     * vertical one is missing or hidden, and does nothing when neither is visible. Only the sign
     * of the rotation is used, not its size.
     */
    protected void scrollPane(MouseWheelEvent e)
    {
        // MouseWheelEvent.getWheelRotation(): negative value => scroll up
        // (either one line or page); positive value => scroll down.

        JScrollBar vsb = getVerticalScrollBar();

        if (vsb == null || !vsb.isVisible()) {
            vsb = getHorizontalScrollBar();

            if (vsb == null || !vsb.isVisible()) {
                return;
            }
        }

        // -1 scrolls toward the bar's minimum, 1 toward its maximum.
        int direction;
        int wheelRotation = e.getWheelRotation();
        if (wheelRotation < 0) {
            direction = -1;
        } else if (wheelRotation > 0) {
            direction = 1;
        } else {
            // No rotation.
            return;
        }

        switch (e.getScrollType()) {
        case MouseWheelEvent.WHEEL_UNIT_SCROLL: {
            // Repeats a unit step scroll-amount times, so an amount of 3 moves the bar by three
            // unit increments, each computed from the bar's current value.
            int amount = e.getScrollAmount();
            for (int i = 0; i < amount; ++i) {
                int oldVal = vsb.getValue();

                // Knowing in what direction the user wants to scroll matters.
                int increment;
                if (direction > 0) {
                    // getUnitIncrement is given the direction and its result is treated as a
                    // distance; the sign is applied here.
                    increment = vsb.getUnitIncrement(direction);
                } else /* direction < 0 */ {
                    increment = -vsb.getUnitIncrement(direction);
                }

                // With a huge increment the sum can wrap past the int limits; the checks below
                // clamp it to the bar's maximum or minimum instead.
                int newVal = oldVal + increment;

                if (increment > 0 && newVal < oldVal) {
                    // Overflow.
                    newVal = vsb.getMaximum();
                } else if (increment < 0 && newVal > oldVal) {
                    // Underflow.
                    newVal = vsb.getMinimum();
                }

                // A zero increment would leave the value unchanged on every remaining pass, so the
                // loop ends early.
                if (oldVal == newVal) {
                    return;
                }

                vsb.setValue(newVal);
            }
            break;
        }
        case MouseWheelEvent.WHEEL_BLOCK_SCROLL: {
            int oldVal = vsb.getValue();

            // Signed page step; for example, a block increment of 120 scrolled upward gives -120.
            int increment = vsb.getBlockIncrement(direction) * direction;
            int newVal = oldVal + increment;

            if (increment > 0 && newVal < oldVal) {
                // Overflow
                newVal = vsb.getMaximum();
            } else if (increment < 0 && newVal > oldVal) {
                // Underflow
                newVal = vsb.getMinimum();
            }
            vsb.setValue(newVal);
            break;
        }
        }
    }

    /**
     * Binds the Editor to a document and its pane settings; a null pane falls back to fresh tree
     * view defaults. Default bindings go in first so that a configuration with no usable bindings
     * still leaves the defaults active. The style is set before the document, so the document is
     * first shown with the final settings.
     */
    public void open(OpenedDocument openedDoc, ViewSettings.Pane pane)
    {
        this.openedDoc = openedDoc;

        if (pane == null) {
            pane = newTreePaneSettings(null);
        }

        // Must be stored before configureStyle(), which reads this field to choose between tree
        // and styled settings.
        this.styleSheetInfo = pane.styleSheetInfo;

        // 1) Assign to this Editor defaultBindings[] if any.
        Binding[] bindings = app.getDefaultBindings();
        if (bindings != null) {
            docView.setBindings(bindings);
        }

        Configuration config = openedDoc.getConfiguration();

        if (config != null) {
            // 2) Replace the just-installed default Bindings with those
            // specified by the Configuration of openedDoc.
            configureBindings(config);
        }

        // 3) Configure (styled or tree) view settings.
        configureStyle(pane);

        // 4) Set the document to show in this Editor.
        docView.setDocument(openedDoc.getDocument());

        if (config != null) {
            // 5) Configure editing from openedDoc.
            configureEditing(config);
        }
    }

    /**
     * Returns a label that identifies this Editor.
     * <p>
     * The label is built from the name of the opened document, the title
     * of the style sheet and the name of the configuration.
     *
     * @return the label
     */
    public String getLabel()
    {
        // Example: a document named "a.xml" with style sheet title "T" and no configuration gives
        // "a.xml : T : "; a missing part leaves its slot empty but keeps both separators.
        StringBuilder result = new StringBuilder();

        if (openedDoc == null) {
            // The identity hash in hex tells apart Editors that have no document.
            result.append("(newly created or disposed Editor ").
                   append(Integer.toHexString(System.identityHashCode(this))).
                   append(')');
        } else {
            result.append(openedDoc.getName()).
                   append(" : ");

            if (styleSheetInfo != null) {
                result.append(styleSheetInfo.getTitle());
            }

            result.append(" : ");

            Configuration config = openedDoc.getConfiguration();
            if (config != null) {
                result.append(config.getName());
            }
        }

        return result.toString();
    }

    public String toString()
    {
        return getLabel();
    }

    /**
     * Resets the factory to a known state from preferences, applies the tree or styled settings of
     * pane depending on whether styleSheetInfo is null, then loads and installs the style sheet.
     * The result of setStyleSheet is not checked here.
     */
    protected void configureStyle(ViewSettings.Pane pane)
    {
        Preferences prefs = app.getPreferences();

        StyledViewFactory factory = docView.getStyledViewFactory();

        // ----------------------------------------------------------------
        // First, initialize the View to a good predictable state, where
        // the specified options apply.
        // ----------------------------------------------------------------

        setStyleDefaults(factory, prefs);
        setTreeSettings(factory);

        StyleSheet styleSheet;

        if (styleSheetInfo == null) {
            setTreePaneSettings(factory, pane);

            styleSheet = null;
        } else {
            setStyledPaneSettings(factory, pane);

            styleSheet = loadStyleSheet(styleSheetInfo, app.getCommandEnv());
        }

        setStyleSheet(factory, styleSheet);
    }

    protected static final void setStyleDefaults(StyledViewFactory factory,
                                                 Preferences prefs)
    {
        // A copy is edited and installed, so the factory's current default style is not changed in
        // place.
        Style styleDefaults = factory.getDefaultStyle().copy();

        // The family is serif or sans-serif according to the "defaultFontIsSerif" preference
        // (false by default), with style 0 and the preferred size; colors default to a white
        // background and black text.
        styleDefaults.fontSpec = FontSpec.get(
            prefs.getBoolean("defaultFontIsSerif", false) ? "serif" : "sans-serif",
            0,
            FontSpec.getPreferredFontSize(prefs));
        styleDefaults.backgroundColor = prefs.
            getColor("defaultBackground", Color.white);
        styleDefaults.color = prefs.
            getColor("defaultForeground", Color.black);

        factory.setDefaultStyle(styleDefaults);
    }

    /**
     * Installs the shared static settings; see treeViewFontsAndColors.
     */
    protected static final void setTreeSettings(StyledViewFactory factory)
    {
        factory.getSettings().setFontsAndColors(treeViewFontsAndColors);
    }

    /**
     * Applies a styled pane: only the default font size changes, the image display mode is set on
     * the view, tag display is set when the factory supports tags, and the tree settings used
     * inside the styled view show every kind of node. Requires pane and its styleSheetInfo to be
     * non-null.
     */
    protected static final void setStyledPaneSettings(StyledViewFactory factory,
                                                      ViewSettings.Pane pane)
    {
        assert pane != null && pane.styleSheetInfo != null;

        Style defaultStyle = factory.getDefaultStyle().copy();

        // Preserve font family and style. Adjust font size only.
        defaultStyle.fontSpec = FontSpec.get(defaultStyle.fontSpec.family,
                                             defaultStyle.fontSpec.style,
                                             pane.textSize);
        factory.setDefaultStyle(defaultStyle);

        ImageViewportMode.setMode(((StyledDocumentView)
                                   factory.getDocumentView()),
                                  pane.displayImages);

        if (factory instanceof TagViewFactory) {
            TagViewFactory taggedFactory = (TagViewFactory) factory;
            int showTags = 0;

            // YES maps to most tags, ALL to all tags, and any other value to 0.
            switch (pane.showTags) {
            case YES:
                showTags = TagViewFactory.SHOW_MOST_TAGS;
                break;

            case ALL:
                showTags = TagViewFactory.SHOW_ALL_TAGS;
                break;

            default:
                showTags = 0;
                break;
            }

            taggedFactory.setShowTags(showTags);
        }

        // Tree settings also apply within the styled view, so their base size follows
        // pane.textSize too.
        TreeViewSettings treeViewSettings = factory.getSettings();

        setTreeViewBaseFontSize(treeViewSettings, pane.textSize);

        treeViewSettings.showAttribute = true;
        treeViewSettings.showText = true;
        treeViewSettings.showComment = true;
        treeViewSettings.showPI = true;

        // Set to null here, whereas setTreePaneSettings copies the background from the shared
        // settings.
        treeViewSettings.backgroundColor = null;
    }

    /**
     * Applies a tree pane: the base font comes from pane.textSize, and the node kinds shown come
     * from the bits of pane.treeViewDetails. For example, with only the ATTRIBUTE and TEXT bits
     * set, attributes and text show but comments and processing instructions do not. Requires a
     * pane without styleSheetInfo.
     */
    protected static final void setTreePaneSettings(StyledViewFactory factory,
                                                    ViewSettings.Pane pane)
    {
        assert pane != null && pane.styleSheetInfo == null;

        TreeViewSettings treeViewSettings = factory.getSettings();

        setTreeViewBaseFontSize(treeViewSettings, pane.textSize);

        treeViewSettings.showAttribute =
            ((pane.treeViewDetails & ViewSettings.TREE_VIEW_DETAIL_ATTRIBUTE) != 0);
        treeViewSettings.showText =
            ((pane.treeViewDetails & ViewSettings.TREE_VIEW_DETAIL_TEXT) != 0);
        treeViewSettings.showComment =
            ((pane.treeViewDetails & ViewSettings.TREE_VIEW_DETAIL_COMMENT) != 0);
        treeViewSettings.showPI =
            ((pane.treeViewDetails & ViewSettings.TREE_VIEW_DETAIL_PI) != 0);

        treeViewSettings.backgroundColor = treeViewFontsAndColors.backgroundColor;
    }

    protected static final void setTreeViewBaseFontSize(TreeViewSettings settings,
                                                        int textSize)
    {
        // Translates textSize from "visible pt" to "pt".
        settings.setBaseFontSize(TreeViewSettings.pt(textSize));
    }

    /**
     * The loader's built-in rules are reset to their defaults before each load; callers treat a
     * null result as a failed load.
     */
    protected static StyleSheet loadStyleSheet(StyleSheetInfo styleSheetInfo,
                                               CommandEnv env)
    {
        StyleSheetLoader.useDefaultBuiltInRules();
        return StyleSheetLoader.load(styleSheetInfo, env);
    }

    // Returns false if the pending changes of the document could not be
    // committed; the style sheet is then left unchanged.
    protected boolean setStyleSheet(StyledViewFactory factory,
                                    StyleSheet styleSheet)
    {
        if (!SendDocumentEvent.commitChanges(factory.getDocumentView().
                                             getDocument())) {
            return false;
        }
        factory.setStyleSheet(styleSheet);
        return true;
    }

    // -------------------------------------------------------------------

    protected void configureBindings(Configuration config)
    {
        BindingInfo bi = (BindingInfo) config.get("binding");
        if (bi == null) {
            return;
        }

        ArrayList<BindingSpec> bindingSpecs = new ArrayList<BindingSpec>();

        for (BindingSpec spec : bi.getBindingSpecs()) {
            UserInput[] userInputs = spec.getUserInputs();

            if (userInputs == null || !app.isMenuAccelerator(userInputs)) {
                bindingSpecs.add(spec);
            }
            // I.e., bindings which are menu accelerators are skipped.
        }

        int numBindingSpecs = bindingSpecs.size();
        if (numBindingSpecs > 0) {
            BindingSpec[] specs = new BindingSpec[numBindingSpecs];
            bindingSpecs.toArray(specs);

            try {
                docView.replaceBindings(specs);
            } catch (IllegalArgumentException e) {
                final String error = Msg.msg("configHasInvalidBindings",
                                             config.getName(),
                                             ThrowableUtil.reason(e));

                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            Alert.showWarning(app.getFrameHost(), error);
                        }
                    });

                // Otherwise the previous Bindings stay.
            }
        }
    }

    // -------------------------------------------------------------------

    protected void configureEditing(Configuration config)
    {
        NewElementContentInfo nec = (NewElementContentInfo)config.get("newElementContent");
        if (nec == null) {
            // Keep the default handling of new element content.
            return;
        }

        int options = nec.getCreateInstanceOptions();

        docView.getElementEditor().setCreateInstanceOptions(options);

        docView.getTextEditor().setCreateInstanceOptions(options);
    }

    // -------------------------------------------------------------------

    public void close()
    {
        app.removeEditor(this);
    }

    /**
     * Afterwards, getOpenedDocument() and getStyleSheetInfo() return null, and getLabel() reports
     * a disposed Editor.
     */
    public void dispose()
    {
        docView.setDocument(null);

        openedDoc = null;
        styleSheetInfo = null;
    }

    // -------------------------------------------------------------------

    public App getApp()
    {
        return app;
    }

    public StyledDocumentView getDocumentView()
    {
        return docView;
    }

    public StyledDocumentPane getDocumentPane()
    {
        return (StyledDocumentPane) docView.getGadgetPanel();
    }

    public StyledViewFactory getViewFactory()
    {
        return docView.getStyledViewFactory();
    }

    public OpenedDocument getOpenedDocument()
    {
        return openedDoc;
    }

    /**
     * Requires an opened document, since openedDoc is null before open() and after dispose().
     */
    public Document getDocument()
    {
        return openedDoc.getDocument();
    }

    /**
     * Returns the StyleSheetInfo of this Editor.
     * <p>If null then this Editor displays a TreeView.
     *
     * @return the StyleSheetInfo
     */
    public StyleSheetInfo getStyleSheetInfo()
    {
        return styleSheetInfo;
    }

    // True if the style sheet of this Editor is the source view style sheet.
    public boolean isSourceView()
    {
        // Compares the current style sheet's href with the fixed href of the source view style
        // sheet; a tree view is never the source view.
        return (styleSheetInfo != null &&
                "edit-source:edit_source.css".equals(styleSheetInfo.href));
    }

    public static TreeViewSettings getTreeViewFontsAndColors()
    {
        return treeViewFontsAndColors;
    }

    public void setViewportWidthTracked(boolean tracked)
    {
        scrollPaneSupport.setViewportWidthTracked(tracked);
    }

    /**
     * Zooms the text: direction > 0 enlarges, < 0 shrinks, and 0 resets to the normal size from
     * the view preferences, while step is the amount per call. The mode is chosen from the
     * factory's current style sheet, not from styleSheetInfo. Returns true only when the size
     * actually changed, and only then stores the new size in the view preferences.
     */
    public boolean changeTextSize(int direction, int step)
    {
        boolean changed = false;
        int textSize = 0;

        StyledViewFactory factory = docView.getStyledViewFactory();
        ViewPreferences vp = app.getViewPreferences();

        if (factory.getStyleSheet() == null) {
            // Using TreeView.

            TreeViewSettings settings = factory.getSettings();
            // Tree sizes are in TreeViewSettings pt units, so the limits 8 and 24 and the normal
            // size are converted with pt(), and the stored preference is converted back with
            // vpt().
            int oldTextSize = settings.getBaseFontSize();

            if (direction > 0) {
                // zoom in, i.e. increase font size
                textSize = oldTextSize + step;

                int max_pt = TreeViewSettings.pt(24);
                if (textSize > max_pt) {
                    textSize = max_pt;
                }
            } else if (direction < 0) {
                // zoom out, i.e. decrease font size
                textSize = oldTextSize - step;

                int min_pt = TreeViewSettings.pt(8);
                if (textSize < min_pt) {
                    textSize = min_pt;
                }
            } else {
                // 0: reset
                textSize = TreeViewSettings.pt(vp.getNormalTextSize(this));
            }

            // Example: at the upper limit a zoom in is clamped back to the same value, so nothing
            // is applied or saved and false is returned.
            changed = (textSize != oldTextSize);

            if (changed) {
                settings.setBaseFontSize(textSize);
                factory.applySettings();

                vp.setTextSize(this, TreeViewSettings.vpt(textSize));
            }
        } else /* styleSheet != null */ {
            // Using a styled view.

            Style defaultStyle = factory.getDefaultStyle();
            // Styled sizes are used as they are: 23 with step 2 becomes 25 and is clamped to 24,
            // while 9 shrunk by 2 becomes 8.
            int oldTextSize = defaultStyle.fontSpec.size;

            if (direction > 0) {
                // zoom in, i.e. increase font size
                textSize = oldTextSize + step;
                if (textSize > 24) {
                    textSize = 24;
                }
            } else if (direction < 0) {
                // zoom out, i.e. decrease font size
                textSize = oldTextSize - step;
                if (textSize < 8) {
                    textSize = 8;
                }
            } else {
                // 0: reset
                textSize = vp.getNormalTextSize(this);
            }

            changed = (textSize != oldTextSize);

            if (changed) {
                Style newDefaultStyle = defaultStyle.copy();

                newDefaultStyle.fontSpec = FontSpec.
                    get(defaultStyle.fontSpec.family,
                        defaultStyle.fontSpec.style,
                        textSize);

                factory.setDefaultStyle(newDefaultStyle);
                // The tree settings inside the styled view follow the new size too, before the
                // defaults are applied.
                setTreeViewBaseFontSize(factory.getSettings(), textSize);
                factory.applyStyleDefaults();

                vp.setTextSize(this, textSize);
            }
        }

        return changed;
    }

    /**
     * Change the view settings of this Editor.
     * <p>
     * If the style sheet of pane differs from the current one, it is loaded.
     * If it cannot be loaded, pane is reset to TreeView settings.
     * The view settings are then applied and, when the style sheet changed,
     * saved in the view preferences.
     *
     * @param pane the specified view settings
     */
    public void changePaneSettings(ViewSettings.Pane pane)
    {
        StyleSheet styleSheet = null;

        // A styleSheetName of "-" marks a tree view, so nothing is loaded for it.
        if (!"-".equals(pane.styleSheetName)) {
            URL newStyleSheet = pane.styleSheetInfo != null ? pane.styleSheetInfo.url : null;
            URL oldStyleSheet = styleSheetInfo != null ? styleSheetInfo.url : null;

            // Loading happens only when the URL differs from the current one; with the same URL,
            // styleSheet stays null.
            if (newStyleSheet != null && !newStyleSheet.equals(oldStyleSheet)) {
                styleSheet = loadStyleSheet(pane.styleSheetInfo, app.getCommandEnv());
                // If loading fails, the caller's pane is rewritten in place to tree defaults.
                if (styleSheet == null) {
                    // reset to TreeView
                    pane.styleSheetName = "-";
                    pane.styleSheetInfo = null;
                    pane.textSize = TreeViewSettings.getPreferredFontSize(app.getPreferences());
                    pane.treeViewDetails = ViewSettings.TREE_VIEW_ALL_DETAILS;
                    pane.displayImages = null;
                    pane.showTags = null;
                }
            }
        }

        StyledViewFactory factory = docView.getStyledViewFactory();

        if ("-".equals(pane.styleSheetName)) {
            // The specified Pane settings cause the View to use a TreeView.

            setTreePaneSettings(factory, pane);

            // The tree settings reach the factory even if the commit fails; only styleSheetInfo
            // and the saved preferences wait for success.
            if (setStyleSheet(factory, null)) {
                styleSheetInfo = null;

                app.getViewPreferences().setSettings(this, pane);
            }
        } else {
            // The specified Pane settings cause the View to use a styled view.
            setStyledPaneSettings(factory, pane);

            // With the same URL, the new pane values are reapplied to the current style sheet, and
            // neither styleSheetInfo nor the preferences change.
            if (styleSheet == null) {
                // styleSheet did not change
                factory.applyStyleDefaults();
            } else {
                if (setStyleSheet(factory, styleSheet)) {
                    styleSheetInfo = pane.styleSheetInfo;
                    app.getViewPreferences().setSettings(this, pane);
                }
            }
        }
    }

    /**
     * Set the StyleSheet of this Editor.
     * <p>
     * This method loads the StyleSheet, changes StyledViewFactory settings
     * and determines new ViewSettings.Pane if the style sheet changes, and
     * then sets the StyleSheet. A null styleSheetInfo, or one which cannot
     * be loaded, means using a TreeView.
     * <p>
     * True is returned if the StyleSheet could be set.
     */
    public boolean setStyleSheet(StyleSheetInfo styleSheetInfo)
    {
        StyleSheet styleSheet = null;
        URL newStyleSheet = null;

        // A failed load turns the request into a switch to the tree view by clearing the
        // parameter, so on success the field becomes null.
        if (styleSheetInfo != null) {
            styleSheet = loadStyleSheet(styleSheetInfo, app.getCommandEnv());
            if (styleSheet == null) {
                styleSheetInfo = null;
            } else {
                newStyleSheet = styleSheetInfo.url;
            }
        }

        StyledViewFactory factory = docView.getStyledViewFactory();
        URL oldStyleSheet = this.styleSheetInfo != null ?
                            this.styleSheetInfo.url :
                            null;

        ViewSettings.Pane pane = null;

        // Pane settings are rebuilt only on a real switch, starting from this Editor's saved
        // settings so that the pane size and same-kind values carry over; for example, moving to
        // another styled sheet keeps the text size, image and tag settings.
        if (!ObjectUtil.equals(newStyleSheet, oldStyleSheet)) {
            // Reconfigure the StyledViewFactory only if the styleSheet
            // changed.

            if (styleSheet == null) {
                // Switch to a TreeView.

                pane = newTreePaneSettings(getPaneSettings());
                setTreePaneSettings(factory, pane);
            } else {
                // Switch to a styled view.

                pane = newStyledPaneSettings(styleSheetInfo,
                                             getPaneSettings());
                setStyledPaneSettings(factory, pane);
            }
        }

        // The style sheet is set even when its URL is unchanged, so the freshly loaded sheet
        // replaces the old one; preferences are saved only when a new pane was built.
        boolean result = setStyleSheet(factory, styleSheet);

        if (result) {
            this.styleSheetInfo = styleSheetInfo;

            if (pane != null) {
                app.getViewPreferences().setSettings(this, pane);
            }
        }

        return result;
    }

    /**
     * Current pane settings of this Editor, as stored in the application's view preferences.
     */
    protected ViewSettings.Pane getPaneSettings()
    {
        return app.getViewPreferences().getSettings(this);
    }

    /**
     * Builds tree pane settings with defaults for this Editor's pane position, where position 0 is
     * passed as true. The size of oldPane is kept. Its text size and details are kept only when
     * oldPane was itself a tree pane; otherwise the text size comes from the tree view's preferred
     * font size.
     */
    protected ViewSettings.Pane newTreePaneSettings(ViewSettings.Pane oldPane)
    {
        ViewSettings.Pane pane = new ViewSettings.Pane();

        pane.styleSheetName = "-";
        pane.styleSheetInfo = null;
        pane.initDefaults(ViewPreferences.getPanePosition(this) == 0);

        if (oldPane != null) {
            // preserve pane size
            pane.size = oldPane.size;
        }

        if (oldPane != null && oldPane.styleSheetInfo == null) {
            // preserve textSize and treeViewDetails of a previous TreeView
            pane.textSize = oldPane.textSize;
            pane.treeViewDetails = oldPane.treeViewDetails;
        } else {
            pane.textSize = TreeViewSettings.getPreferredFontSize(app.getPreferences());
        }

        return pane;
    }

    /**
     * Builds styled pane settings, naming them after the style sheet's title, which requires a
     * non-null styleSheetInfo. The size of oldPane is kept. Its text size, image display and tag
     * display carry over only from a previous styled pane; otherwise the preferred FontSpec size
     * is used.
     */
    protected ViewSettings.Pane newStyledPaneSettings(
                        StyleSheetInfo styleSheetInfo, ViewSettings.Pane oldPane)
    {
        ViewSettings.Pane pane = new ViewSettings.Pane();

        pane.styleSheetInfo = styleSheetInfo;
        pane.styleSheetName = styleSheetInfo.getTitle();
        pane.initDefaults(ViewPreferences.getPanePosition(this) == 0);

        if (oldPane != null) {
            // preserve pane size
            pane.size = oldPane.size;
        }

        if (oldPane != null && oldPane.styleSheetInfo != null) {
            // preserve textSize, displayImages and showTags of a previous
            // styled view
            pane.textSize = oldPane.textSize;
            pane.displayImages = oldPane.displayImages;
            pane.showTags = oldPane.showTags;
        } else {
            pane.textSize = FontSpec.getPreferredFontSize(app.getPreferences());
        }

        return pane;
    }

    /**
     * Reapplies the preferences without reloading the style sheet: defaults and the shared tree
     * settings are reset, then the saved pane settings for the current mode are applied, and the
     * view is refreshed with applySettings() or applyStyleDefaults().
     */
    public void applyStylePreferences()
    {
        Preferences prefs = app.getPreferences();

        StyledViewFactory factory = docView.getStyledViewFactory();

        setStyleDefaults(factory, prefs);
        setTreeSettings(factory);

        if (styleSheetInfo == null) {
            setTreePaneSettings(factory, getPaneSettings());
            factory.applySettings();
        } else {
            setStyledPaneSettings(factory, getPaneSettings());
            factory.applyStyleDefaults();
        }
    }
}
