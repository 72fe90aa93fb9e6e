/*
 * Edits a DITA map reference element through a Swing dialog: its href (a file path plus an
 * optional topic id fragment), its navigation title and whether that title is locked. A caller
 * builds an Info with fromTopicref, passes it to editTopicref, which fills the form, shows the
 * dialog and returns the Info built by ok(), or null after cancel(); toTopicref turns that Info
 * back into an element. Picking or creating a file clears the id list and schedules a delayed
 * updateForm, which loads the referenced document through the document cache, collects its topics
 * and fills the id combo and the info fields. The selectingId flag keeps the combo's own action
 * events from rescheduling updates while the code itself repopulates it.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.InfoBorder;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

public final class EditTopicrefDialog extends DialogBase
    implements Constants
{
    /**
     * Value holder for the editable parts of a topicref. It is copied into the form by
     * editTopicref and rebuilt from the form by ok().
     */
    public static final class Info
    {
        public Name topicrefName;
        public String href;
        public String navtitle;
        public boolean locktitle;

        /**
         * Reads href, navtitle and locktitle from an existing element. Absent, empty or
         * placeholder values come out as null so the form shows empty fields.
         */
        public static Info fromTopicref(Element topicref)
        {
            Info info = new Info();

            info.topicrefName = topicref.getName();
            info.href = topicref.getAttribute(HREF_NAME);
            if (info.href != null) {
		// Both an empty href and the literal "???" are normalized to null, so the path field
		// starts empty rather than showing them.
		if (info.href.length() == 0 ||
		    "???".equals(info.href)) {
		    info.href = null;
		}
	    }

            info.navtitle = DITAHelp.getNavtitleText(topicref);
            if (info.navtitle == null) {
                // The attribute is only a fallback, used when DITAHelp finds no navtitle element
                // text; an empty attribute also counts as absent.
                info.navtitle = topicref.getTokenAttribute(NAVTITLE_NAME, null);
		if (info.navtitle != null && info.navtitle.length() == 0) {
		    info.navtitle = null;
		}
            }

            info.locktitle = DITAHelp.hasLocktitle(topicref);

            return info;
        }

        /**
         * Builds a new element rather than changing the one Info was read from. useAttrForNavtitle
         * picks between a navtitle attribute and a topicmeta/navtitle child. The tri-state
         * defaultLocktitle decides whether locktitle is written at all.
         */
        public Element toTopicref(boolean useAttrForNavtitle,
            Boolean defaultLocktitle)
        {
            Element topicref = new Element(topicrefName);

            if (href != null) {
                topicref.putAttribute(HREF_NAME, href);
            }

            if (navtitle != null) {
                if (useAttrForNavtitle) {
                    topicref.putAttribute(NAVTITLE_NAME, navtitle);
                } else {
                    Element topicmeta = new Element(TOPICMETA_NAME);
                    topicref.appendChild(topicmeta);

                    Element navtitle = new Element(NAVTITLE_NAME);
                    navtitle.appendChild(new Text(this.navtitle));
                    topicmeta.appendChild(navtitle);
                }
            }
            // With defaultLocktitle TRUE or null, nothing is written even when locktitle is set.
            // Example: locktitle true and defaultLocktitle FALSE gives locktitle="yes".
            if (locktitle && defaultLocktitle == Boolean.FALSE) {
                // @locktitle does NOT have a default value -> must explicitly
		// write @locktitle="yes".
                topicref.putAttribute(LOCKTITLE_NAME, "yes");
            }

            return topicref;
        }

        /**
         * topicrefName is compared by reference with ==, while href and navtitle are compared by
         * value, null-tolerant.
         */
        public boolean equals(Object obj)
        {
            if (obj != null && obj instanceof Info) {
                Info info = (Info) obj;
                return this.topicrefName == info.topicrefName &&
                    ObjectUtil.equals(this.href, info.href) &&
                    ObjectUtil.equals(this.navtitle, info.navtitle) &&
                    this.locktitle == info.locktitle;
            } else {
                return false;
            }
        }
    }

    /**
     * One topic found in the referenced document, shown in the id combo. Equality looks only at
     * id, so an entry built from an href fragment matches the entry later collected for the same
     * id; sorting uses the displayed text, where a null id shows as "-".
     */
    private static final class IdComboEntry implements Comparable<IdComboEntry>
    {
        public final String id;
        public String type;
	public String title;
        public String navtitle;

        public IdComboEntry(String id)
        {
            this.id = id;
        }

	public boolean equals(Object obj)
	{
	    if (obj != null && obj instanceof IdComboEntry) {
		return ObjectUtil.equals(this.id, ((IdComboEntry) obj).id);
	    } else {
		return false;
	    }
	}

        public String toString()
        {
            return (id == null) ? "-" : id;
        }

        public int compareTo(IdComboEntry that)
        {
            return this.toString().compareTo(that.toString());
        }
    }

    /**
     * Shared placeholder with a null id, meaning "no fragment"; ok() appends no "#" when an entry
     * with a null id is selected.
     */
    private static final IdComboEntry NO_ID_ENTRY = new IdComboEntry(null);

    // ---

    private JButton createButton;
    private JTextField pathField;
    private HintLabel hrefHint;
    private JButton openButton;

    /**
     * True while code repopulates or selects in the id combo, so topicIdSelected ignores the
     * action events this fires instead of scheduling yet another update.
     */
    private boolean selectingId;
    private DefaultComboBoxModel<IdComboEntry> idComboModel;
    private JComboBox<IdComboEntry> idCombo;

    private JTextField typeField;
    private JTextField titleField;

    private JTextField navtitleField;
    private JCheckBox locktitleToggle;
    private JTextField defaultNavtitleField;

    // ---

    private Name topicrefName;
    /**
     * Set by editTopicref; createFile, openFile, getSelectedURL and setSelectedURL all dereference
     * it, so editTopicref must run before any of them.
     */
    private DocumentView docView;

    /**
     * Stays null unless ok() accepts the form; editTopicref returns it after setVisible(true).
     */
    private Info result;

    // ---

    private static final String[] MDITA_EXTENSIONS = {"md", "markdown", 
		"mdown", "mkdn", "mdwn", "mkd", "rmd"};

    private static final String[] HDITA_EXTENSIONS = {"html", "htm", 
		"shtml", "xhtml", "xhtm", "xht"};
    
    public EditTopicrefDialog(Component parent, String title)
    {
        super(parent, title, 91);

        setHelpId("map_toolbar__edit_topicref_dialog");
        initGlassPane();
    }

    /**
     * Builds two titled panels, the topic reference card at NORTH and the navigation title card at
     * SOUTH. Card 1 rows: file label and create button; path field over two columns with the
     * browse button in the third; href hint; id label and combo; type field in column 0 and title
     * field in columns 1 to 2.
     */
    protected Component createForm()
    {
        JPanel contents;
        contents = new JPanel(DialogUtil.pxBorderLayout(5, 10));
        contents.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        // Card 1: Topic Reference.

        JPanel topicrefForm;
        topicrefForm = new JPanel(new GridBagLayout());
        topicrefForm.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("ETD.topicReference")));
        contents.add(topicrefForm, BorderLayout.NORTH);

        // Card 2: Navigation Title.

        JPanel navtitleForm;
        navtitleForm = new JPanel(new GridBagLayout());
        navtitleForm.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("ETD.navigationTitle")));
        contents.add(navtitleForm, BorderLayout.SOUTH);

        //
        // Card 1: Topic Reference.
        //

        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is reused for every row and keeps whatever was last set, so each
        // row explicitly resets gridx, gridwidth, fill, weightx and insets it needs.
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;

        // ---

	Box fileBox = Box.createHorizontalBox();
	c.gridx = 0;
	c.gridy = 0;
	c.gridwidth = 3;
	c.insets.right = 5;
	topicrefForm.add(fileBox, DialogUtil.px(c));

        String fileName = Msg.msg("ETD.file");
        JLabel fileLabel = new JLabel(DialogUtil.buttonLabel(fileName));
        DialogUtil.setDisplayedMnemonic(fileLabel, fileName);
	fileBox.add(fileLabel);

	fileBox.add(DialogUtil.pxHorizontalStrut(5));

	String createText = Msg.msg("ETD.createFile");
	IconResource createIcon = new IconResource(EditTopicrefDialog.class,
	    "create.png");
	createButton = new JButton(DialogUtil.buttonLabel(createText), 
	    createIcon);
	createButton.setDisabledIcon(createIcon);
	DialogUtil.setMnemonic(createButton, createText);
	createButton.setActionCommand("createFile");
	createButton.addActionListener(this);
	fileBox.add(createButton);

        pathField = new JTextField(50);
        c.gridx = 0;
        c.gridy += 1;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 1;
	c.insets.right = 0;
        topicrefForm.add(pathField, DialogUtil.px(c));

	fileLabel.setLabelFor(pathField);

        IconResource browseIcon = new IconResource(EditTopicrefDialog.class,
            "browse.png");
        openButton = new JButton(browseIcon);
        openButton.setDisabledIcon(browseIcon);
        DialogUtil.setIconic(openButton);
        openButton.setToolTipText(Msg.msg("ETD.openFile"));
        openButton.setActionCommand("openFile");
        openButton.addActionListener(this);
        c.gridx += 2;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
	c.insets.right = 5;
        topicrefForm.add(openButton, DialogUtil.px(c));

	// Built without a base URL at first; editTopicref replaces the text once the document's source
	// URL is known.
	hrefHint = new HintLabel(hrefHint(null));
	c.gridx = 0;
        c.gridy += 1;
        c.gridwidth = 3;
        c.insets.top = 1;
        topicrefForm.add(hrefHint, DialogUtil.px(c));

	// ---

	Box idBox = Box.createHorizontalBox();
        c.gridy += 1;
	c.insets.top = 20;
	topicrefForm.add(idBox, DialogUtil.px(c));

        String idName = Msg.msg("ETD.topicId");
        JLabel idLabel = new JLabel(DialogUtil.buttonLabel(idName));
        DialogUtil.setDisplayedMnemonic(idLabel, idName);
	idBox.add(idLabel);

	idBox.add(DialogUtil.pxHorizontalStrut(5));

        idComboModel = new DefaultComboBoxModel<IdComboEntry>();
        idComboModel.addElement(NO_ID_ENTRY);
        idCombo = new JComboBox<IdComboEntry>(idComboModel);
        // The action command string matches the topicIdSelected method.
        idCombo.setActionCommand("topicIdSelected");
        idCombo.addActionListener(this);
	idBox.add(idCombo);

	idLabel.setLabelFor(idCombo);

	// ---

	typeField = new JTextField(10);
	configureInfoField(typeField);
        c.gridx = 0;
        c.gridy += 1;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.right = 0;
	c.insets.bottom = 5;
        topicrefForm.add(typeField, DialogUtil.px(c));

        titleField = new JTextField(50);
	configureInfoField(titleField);
        c.gridx += 1;
        c.gridwidth = 2;
        c.weightx = 1.0;
	c.insets.right = 5;
        topicrefForm.add(titleField, DialogUtil.px(c));

        //
        // Card 2: Navigation Title.
        //

        GridBagConstraints c2 = new GridBagConstraints();
        c2.insets.top = 5;
        c2.insets.left = 5;
        c2.insets.right = 5;
        c2.anchor = GridBagConstraints.WEST;

        // ---

        navtitleField = new JTextField(50);
        c2.gridx = 0;
        c2.gridy = 0;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.0;
        navtitleForm.add(navtitleField, DialogUtil.px(c2));

	HintLabel navtitleHint = new HintLabel(
	    Msg.msg("ETD.leaveEmptyHint", "navtitle"));
	c2.gridy += 1;
        c2.fill = GridBagConstraints.NONE;
        c2.weightx = 0.0;
        c2.insets.top = 1;
	navtitleForm.add(navtitleHint, DialogUtil.px(c2));

        String locktitleName = Msg.msg("ETD.overridesDefaultNavigationTitle");
        locktitleToggle = new JCheckBox(
            DialogUtil.buttonLabel(locktitleName));
        DialogUtil.setMnemonic(locktitleToggle, locktitleName);
        c2.gridy += 1;
        c2.insets.top = 20;
        navtitleForm.add(locktitleToggle, DialogUtil.px(c2));

	defaultNavtitleField = new JTextField(50);
	configureInfoField(defaultNavtitleField);
        c2.gridy += 1;
        c2.insets.top = 1;
        // The larger left inset indents the default navtitle field under the locktitle checkbox it
        // belongs to.
        c2.insets.left = 25;
	c2.insets.bottom = 5;
        c2.fill = GridBagConstraints.HORIZONTAL;
        c2.weightx = 1.0;
        navtitleForm.add(defaultNavtitleField, DialogUtil.px(c2));

	// ---

	return contents;
    }

    /**
     * Produces two bullet lines: a "leave empty" hint for href and a relative-href hint naming the
     * base URL, shortened to at most 50 characters. A fixed placeholder string stands in when
     * there is no base URL.
     */
    private String hrefHint(URL baseURL)
    {
	String baseForm;
	if (baseURL == null) {
	    baseForm = "??????????????????????????????????????????????????";
	} else {
	    baseForm = URLUtil.toShortDisplayForm(baseURL, 50);
	}

	StringBuilder sbuf = new StringBuilder();

	sbuf.append("\u2022 ");
	sbuf.append(Msg.msg("ETD.leaveEmptyHint", "href"));

	sbuf.append("\n\u2022 ");
	sbuf.append(Msg.msg("ETD.relativeHrefHint", baseForm));
	
	return sbuf.toString();
    }

    /**
     * Applied to the type, title and default navtitle fields, which show data taken from the
     * referenced document: plain font via AWTUtil plus the InfoBorder styling.
     */
    private void configureInfoField(JTextField field)
    {
	int style = Font.PLAIN;

	Font font = field.getFont();
	field.setFont(AWTUtil.pxDeriveFont(font, style, -1));
	InfoBorder.configureField(field);
    }

    /**
     * Runs the "XXE.new" command against docView. The path is set only when the command reports
     * done and returns a Document that has a source URL; otherwise the form is left untouched.
     */
    public void createFile()
    {
	CommandResult result = CommandBase.doExecuteByName(docView,
	    "XXE.new", " DITA - - [createOnly]", -1, -1); 
	if (! CommandResult.isDone(result)) {
	    return;
	}
	
	if (result.value != null && result.value instanceof Document) {
	    URL url = ((Document) result.value).getSourceURL();
	    if (url != null) {
		setSelectedURL(url);
	    }
	}
    }

    /**
     * Starts browsing at the current path's URL, or at the edited document's own URL when the path
     * is empty. The active filter is the last extension table containing the current extension.
     * Example: "a.xml" matches the topic and the map tables, so the map filter wins. With no
     * match, the element name decides: mapref gives maps, ditavalref gives ditaval, anything else
     * gives topics.
     */
    public void openFile()
    {
        URL selectedURL = getSelectedURL();
        URL startDir = selectedURL;
        String currentExtension = null;
        if (startDir == null) {
            startDir = docView.getDocument().getSourceURL();
        } else {
            currentExtension = URLUtil.getExtension(startDir);
            if (currentExtension != null) {
                currentExtension = currentExtension.toLowerCase();
            }
        }

        ChooseFileOptions options = new ChooseFileOptions();
        options.filterList = new ArrayList<FileFilter>();
        FileFilter defaultFilter = null;

        String[][] tables = {
            {"dita", "xml"},
            {"ditamap", "bookmap", "xml"},
            {"ditaval"},
	    MDITA_EXTENSIONS,
	    HDITA_EXTENSIONS
        };
        for (String[] table : tables) {
            FilterByExtension filter = new FilterByExtension(table);
            options.filterList.add(filter);
            if (currentExtension != null &&
                StringList.contains(table, currentExtension)) {
                defaultFilter = filter;
            }
        }
        if (defaultFilter == null) {
            if (topicrefName == MAPREF_NAME) {
                defaultFilter = (FileFilter) options.filterList.get(1);
            } else if (topicrefName == DITAVALREF_NAME) {
                defaultFilter = (FileFilter) options.filterList.get(2);
            } else {
                defaultFilter = (FileFilter) options.filterList.get(0);
            }
        }
        options.activeFilter = defaultFilter;

        URL url = ChooseURL.chooseOpenFileURL(this, startDir, options);
        // Re-choosing the same file skips setSelectedURL, which would otherwise clear the id combo
        // and the navtitle typed so far.
        if (url != null && !url.equals(selectedURL)) {
            setSelectedURL(url);
        }
    }

    /**
     * Resolves the trimmed path against the edited document's URL and strips any fragment. An
     * empty path or a malformed URL yields null, which ok() treats as invalid when the text is
     * non-empty.
     */
    private URL getSelectedURL()
    {
        URL url = null;

        String path = pathField.getText().trim();
        if (path.length() > 0) {
            URL baseURL = docView.getDocument().getSourceURL();
            try {
                url = URLUtil.createURL(baseURL, path);
                if (url.getRef() != null) {
                    url = URLUtil.setRawFragment(url, null);
                }
            } catch (MalformedURLException ignored) {
            }
        }

        return url;
    }

    /**
     * Writes the path relative to the edited document's URL when it has one, otherwise as an
     * absolute URL. It then resets the id combo to the placeholder, clears the info fields and the
     * navtitle field, and schedules a reload.
     */
    private void setSelectedURL(URL url)
    {
        URL baseURL = docView.getDocument().getSourceURL();
        String path;
        if (baseURL != null) {
            path = URLUtil.getRawRelativePath(url, baseURL);
        } else {
            path = url.toExternalForm();
        }
        pathField.setText(path);

        // Guarded so the combo events caused by this reset do not schedule a second update.
        selectingId = true;
        idComboModel.removeAllElements();
        idComboModel.addElement(NO_ID_ENTRY);
        idCombo.setSelectedIndex(0);
        selectingId = false;
	typeField.setText("");
	titleField.setText("");
        navtitleField.setText("");
	defaultNavtitleField.setText("");

        updateFormLater();
    }

    /**
     * Called for the combo's "topicIdSelected" command. It reloads so the info fields reflect the
     * newly chosen topic.
     */
    public void topicIdSelected()
    {
        if (!selectingId) {
            updateFormLater();
        }
    }

    /**
     * Schedules a single call to updateForm() after a short delay.
     */
    private void updateFormLater()
    {
        // Each call creates its own one-shot timer and earlier ones are not cancelled, so two
        // quick calls lead to two updateForm runs.
        Timer timer = new Timer(250, this);
        timer.setRepeats(false);
        timer.setActionCommand("updateForm");
        timer.start();
    }

    /**
     * selectingId stays true during doUpdateForm because it reselects a combo item; the finally
     * block restores the flag and the cursor even if loading throws.
     */
    public void updateForm()
    {
        waitCursor(true);
        selectingId = true;
        try {
            doUpdateForm();
        } finally {
            selectingId = false;
            waitCursor(false);
        }
    }

    /**
     * Loads the referenced document from the cache and lists its topics in the combo. It starts
     * with a null-id entry that copies the first topic's type, titles and navtitle, for an href
     * with no fragment. A prior selection is kept when an entry with the same id is still present;
     * otherwise the null-id entry is selected.
     */
    private void doUpdateForm()
    {
        Document doc = null;

        URL url = getSelectedURL();
        if (url != null) {
            String extension = URLUtil.getExtension(url);
            // A URL with no extension is still loaded; Markdown and HTML files are skipped, so
            // they show no topics.
            if (extension == null ||
		(!StringList.containsIgnoreCase(MDITA_EXTENSIONS, extension) &&
		!StringList.containsIgnoreCase(HDITA_EXTENSIONS, extension))) {

		try {
		    doc = DocumentCache.getCache().getDocument(url);
		} catch (Exception ignored) {
		}
	    }
        }

	ArrayList<IdComboEntry> topics = null;
	if (doc != null) {
	    topics = new ArrayList<IdComboEntry>();
	    collectTopics(doc.getRootElement(), topics);
	    // A document with no usable topics is handled like one that failed to load. Only the info
	    // fields are cleared, and the combo keeps its current entries.
	    if (topics.size() == 0) {
		topics = null;
	    }	    
	}

	if (topics == null) {
	    typeField.setText("");
	    titleField.setText("");
	    defaultNavtitleField.setText("");
	    return;
	}

	// Taken before sorting, so the null-id entry reflects the first topic in document order.
	// Example: topics "b" then "a" are listed as a, b, yet the null-id entry shows b's data.
	IdComboEntry first = topics.get(0);
	IdComboEntry dummy = new IdComboEntry(null);
	dummy.type = first.type;
	dummy.title = first.title;
	dummy.navtitle = first.navtitle;

	if (topics.size() > 1) {
	    Collections.sort(topics);
	}

	// May be the bare entry editTopicref created from the href fragment; id-only equality maps it
	// onto the loaded entry with full data.
	IdComboEntry formerSelected = (IdComboEntry) idCombo.getSelectedItem(); 
	IdComboEntry selected = null;
	
	idComboModel.removeAllElements();
	idComboModel.addElement(dummy);
	for (IdComboEntry entry: topics) {
	    if (entry.equals(formerSelected)) {
		selected = entry;
	    }

	    idComboModel.addElement(entry);
	}

	if (selected == null) {
	    selected = dummy;
	}
	idCombo.setSelectedItem(selected);

	typeField.setText(selected.type == null ? "" : selected.type);
	titleField.setText(selected.title == null ? "" : selected.title);
	defaultNavtitleField.setText(selected.navtitle == null ? 
				     "" : selected.navtitle);
    }

    /**
     * Walks the tree depth-first in document order and collects each topic-class element whose id
     * is a valid XML name. The title counts only as the first child element, titlealts only as the
     * second, and navtitle only as titlealts' first child. Navtitle falls back to the title.
     * Recursion continues into children even when an element itself is skipped.
     */
    private static void collectTopics(Element elem, List<IdComboEntry> topics)
    {
	if (DITAHelp.hasClass(elem, "topic/topic")) {
	    IdComboEntry entry = new IdComboEntry(elem.getAttribute(ID_NAME));
	    
	    if (entry.id != null && XMLText.isName(entry.id)) {
		entry.type = elem.getName().localPart;

		Element titleElem = elem.getChildElement(0);
		if (titleElem != null && 
		    DITAHelp.hasClass(titleElem, "topic/title")) {

		    entry.title = titleElem.getAllText(true);
		}

		Element titlealtsElem = elem.getChildElement(1);
		if (titlealtsElem != null && 
		    DITAHelp.hasClass(titlealtsElem, "topic/titlealts")) {

		    Element navtitleElem = titlealtsElem.getChildElement(0); 
		    if (navtitleElem != null &&
			DITAHelp.hasClass(navtitleElem, "topic/navtitle")) {
			
			entry.navtitle = navtitleElem.getAllText(true);
		    }
		}	
		
		if (entry.navtitle == null) {
		    entry.navtitle = entry.title;
		}

		topics.add(entry);
	    }
	}

	for (Node n = elem.getFirstChild();
	     n != null; n = n.getNextSibling()) {
	    
	    if (n.getType() == Node.Type.ELEMENT) {
		collectTopics((Element) n, topics);
	    }
	}
    }

    /**
     * An empty path gives a null href and drops any selected id. A non-empty path that does not
     * parse marks the field bad and returns with result null, so the dialog stays open. Otherwise
     * the selected id is appended as a quoted fragment.
     */
    public void ok()
    {
        result = new Info();
        result.topicrefName = topicrefName;

        result.href = pathField.getText().trim();
        if (result.href.length() == 0) {
            result.href = null;
        } else {
            // Refuse to accept unparseable URLs.
            if (getSelectedURL() == null) {
                DialogUtil.badField(pathField);
                result = null;
                return;
            }

            IdComboEntry entry = (IdComboEntry) idCombo.getSelectedItem();
            if (entry != null && entry.id != null) {
                result.href += "#" + URIComponent.quoteFragment(entry.id);
            }
        }

        // Whitespace is collapsed first, so a navtitle of only spaces becomes null.
        result.navtitle = XMLText.collapseWhiteSpace(navtitleField.getText());
        if (result.navtitle.length() == 0) {
            result.navtitle = null;
        }

        result.locktitle = locktitleToggle.isSelected();

        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;
        setVisible(false);
        dispose();
    }

    /**
     * Prepares every control from info and then shows the dialog. When href cannot be changed it
     * is not split, so the path field stays empty and the path, browse, create and id controls are
     * disabled.
     */
    public Info editTopicref(Info info, boolean canChangeHref,
        Boolean defaultLocktitle, DocumentView docView)
    {
        topicrefName = info.topicrefName;
        this.docView = docView;

        boolean editable = canChangeHref;
        createButton.setEnabled(
	    canChangeHref && 
	    docView.getCommandRegistry().isRegistered("XXE.new"));
        pathField.setEnabled(editable);
        openButton.setEnabled(editable);
        idCombo.setEnabled(editable);

        // DITAHelp.splitHref fills this array; index 0 is used as the path and index 1 as the
        // topic id.
        String[] components = new String[3];
        if (editable && info.href != null) {
            DITAHelp.splitHref(info.href, components);
        }
        pathField.setText((components[0] == null) ? "" : components[0]);
        hrefHint.setText(hrefHint(docView.getDocument().getSourceURL()));

        selectingId = true;
        idComboModel.removeAllElements();
        idComboModel.addElement(NO_ID_ENTRY);
        // The fragment id becomes a bare entry with no type or title; the delayed update replaces
        // it with the loaded entry through id equality.
        if (components[1] != null) {
            idComboModel.addElement(new IdComboEntry(components[1]));
        }
        // Selects the last entry: the fragment entry if one was added, otherwise the placeholder.
        idCombo.setSelectedIndex(idComboModel.getSize() - 1);
        selectingId = false;

        navtitleField.setText((info.navtitle == null) ? "" : info.navtitle);

        // Checkbox states: not editable gives unchecked and disabled; FALSE shows info.locktitle
        // and is enabled; TRUE is checked and disabled; null is unchecked and disabled. Only the
        // enabled FALSE case can make toTopicref write locktitle.
        if (!editable) {
            locktitleToggle.setSelected(false);
            locktitleToggle.setEnabled(false);
        } else if (defaultLocktitle == Boolean.FALSE) {
            locktitleToggle.setSelected(info.locktitle);
            locktitleToggle.setEnabled(true);
        } else if (defaultLocktitle == Boolean.TRUE) {
            locktitleToggle.setSelected(true);
            locktitleToggle.setEnabled(false);
        } else { // defaultLocktitle == null
            locktitleToggle.setSelected(false);
            locktitleToggle.setEnabled(false);
        }

        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        if (editable) {
            pathField.requestFocus();
        } else {
            navtitleField.requestFocus();
        }

        // Loading is scheduled only when there is a path to read topics from.
        if (components[0] != null) {
            updateFormLater();
        }

        // Cleared before showing so a closed dialog returns null unless ok() set a new value.
        result = null;
        setVisible(true);
        return result;
    }
}
