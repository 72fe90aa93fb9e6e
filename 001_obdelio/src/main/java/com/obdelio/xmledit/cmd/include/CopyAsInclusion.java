/*
 * Copies a selected run of sibling nodes to the XML clipboard as an inclusion directive. prepare()
 * finds the run from the node selection, or from the caret's parent element for implicit-element
 * command kinds. It puts the two ends in document order, rejects nodes that already belong to an
 * inclusion, and keeps the first simple inclusion scheme that accepts the run. doExecute() formats
 * the inclusion with that scheme and then clears the three fields prepare() filled, so prepare()
 * must run before each execute. Two command-environment flags control advanced XPointers for
 * XInclude and whether a confirmation dialog asks first; that dialog can rewrite both flags.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.xinclude.XInclude;
import com.obdelio.xml.xinclude.XIncludeScheme;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

public final class CopyAsInclusion extends CommandBase {
	/**
	 * Key in the command environment; the setters below always store Boolean.TRUE or Boolean.FALSE
	 * under it.
	 */
	private static final String ALLOW_ADVANCED_XINCLUDE_PROP =
		CopyAsInclusion.class.getName() + ".allowAdvancedXInclude";

	private static final String WARN_ABOUT_ADVANCED_XINCLUDE_PROP =
		CopyAsInclusion.class.getName() + ".warnAboutAdvancedXInclude";

	public static void setAllowAdvancedXInclude(CommandEnv env, boolean allow) {
		env.putProperty(ALLOW_ADVANCED_XINCLUDE_PROP, allow ?
						Boolean.TRUE : Boolean.FALSE);
	}

	public static boolean getAllowAdvancedXInclude(CommandEnv env) {
		// Compared by identity with Boolean.TRUE, so an absent property reads as false.
		return (env.getProperty(ALLOW_ADVANCED_XINCLUDE_PROP) == Boolean.TRUE);
	}

	public static void setWarnAboutAdvancedXInclude(CommandEnv env, 
												boolean warn) {			
		env.putProperty(WARN_ABOUT_ADVANCED_XINCLUDE_PROP, warn ? 
						Boolean.TRUE : Boolean.FALSE);
	}

	public static boolean getWarnAboutAdvancedXInclude(CommandEnv env) {
		return (env.getProperty(WARN_ABOUT_ADVANCED_XINCLUDE_PROP) == Boolean.TRUE);
	}

	/**
	 * Ends of the sibling run found by prepare() and used by doExecute(); after a successful
	 * prepare(), firstNode is lastNode or one of its preceding siblings.
	 */
	private Node firstNode;
	private Node lastNode;
	private SimpleInclusionScheme inclusionScheme;

	public CopyAsInclusion() {
		super(false, true);
	}
	
	@Override
	public boolean prepare(DocumentView view, String kind,
						   int x, int y)
	{
		// Reset first, so that a prepare() that fails leaves no run from an earlier call.
		lastNode = null;
		firstNode = null;
		inclusionScheme = null;
		
		Document doc = view.getDocument();
		// The inclusion has to refer to the document by its source URL, so a document without one
		// cannot be copied this way.
		if (doc == null || !doc.hasProperty(Constants.SOURCE_URL_PROPERTY))
			return false;

		XInclusionScheme[] inclusionSchemes = (XInclusionScheme[])
			doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
		if (inclusionSchemes == null)
			return false;
		
		// Look for something to copy.
		//
		MarkManager markManager = view.getMarkManager();
		if (markManager == null)
			return false;
		
		NodeMark first = markManager.getSelected();
		if (first != null) {
			// With only one selected node there is no second mark, and the run is that single
			// node.
			NodeMark last = markManager.getSelected2();
			if (last == null)
				last = first;

			firstNode = first.getNode();			
			lastNode = last.getNode();			
		} else {
			TextLocation dot = markManager.getDot();
			if (dot == null)
				return false;

			TextLocation mark = markManager.getMark();
			// A text selection that is not collapsed (mark not at the dot) disables the command;
			// only a bare caret is accepted, and only for implicit-element kinds.
			if (mark != null) {
				if (mark.getTextNode() != dot.getTextNode() || 
					mark.getOffset() != dot.getOffset())
				{
					return false;
				}				
			}

			if (!isImplicitElement(kind))
				return false;

			// The element that encloses the caret becomes a one-node run.
			firstNode = lastNode = 
				dot.getTextNode().getParentElement();			
		}
		
		// Walks forward from firstNode; if lastNode is never reached, the ends are swapped.
		// Example: with siblings A, B, C and selection C then A, the walk from C never meets A, so
		// the run becomes A..C.
		if (firstNode != lastNode) {
			boolean reverse = true;
			for (Node node = firstNode; node != null; node = node.getNextSibling()) {
				if (node == lastNode) {
					reverse = false;	
					break;
				}
			}
			
			if (reverse) {
				Node tmp = firstNode;
				firstNode = lastNode;
				lastNode = tmp;	
			}	
		}

		// Visits each node from firstNode through lastNode inclusive; a single node already
		// attached to an inclusion rejects the whole run.
		for (Node node = firstNode; node != null; node = node.getNextSibling()) {
			if (node.lookupInclusion() != null) {
				// Some of these nodes are already serving as inclusion
				// targets.
				return false;
			}

			if (node == lastNode)
				break;
		}
	
		// Look for an inclusion scheme able to support this partial 
		// XMLInclusion.
		//
		inclusionScheme = findInclusionScheme(firstNode, lastNode,
											  inclusionSchemes, view);
		// The command is enabled only when some scheme accepts the run.
		return (inclusionScheme != null);
	}

	/**
	 * The kind string is searched for a substring, so one kind can carry several bracketed flags,
	 * such as this one and "[multipleInstances]".
	 */
	private static final boolean isImplicitElement(String kind) {
		return (kind != null &&
				kind.indexOf("[implicitElement]") >= 0);
	}

	@Override
	public CommandResult doExecute(DocumentView view, String kind,
								   int x, int y)
	{
		String errorMessage = null;

		try {
			// Any exception, including the RuntimeException thrown when formatting yields null,
			// becomes a failed command result carrying its reason.
			copyAsInclusion(firstNode, lastNode, inclusionScheme, 
							supportMultipleInstances(kind), view);
		} catch (Exception e) {
			errorMessage = ThrowableUtil.reason(e);
		}

		// Cleared whether the copy succeeded or failed, so each execute needs a fresh prepare().
		lastNode = null;
		firstNode = null;
		inclusionScheme = null;

		if (errorMessage != null)
			return view.commandResultFailed(errorMessage);
		else
			return CommandResult.DONE;
	}

	private static final boolean supportMultipleInstances(String kind) {
		return (kind != null &&
				kind.indexOf("[multipleInstances]") >= 0);
	}

	/**
	 * Looks for an inclusion scheme prepared to include the specified
	 * node sequence.
	 */
	public static final SimpleInclusionScheme findInclusionScheme(Node firstNode, 
													   Node lastNode,
													   DocumentView view) {
		// Reads the schemes from the document of firstNode, not from the view's document.
		Document doc = firstNode.getDocument();
		if (doc == null)
			return null;

		XInclusionScheme[] inclusionSchemes = (XInclusionScheme[])
			doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
		if (inclusionSchemes == null)
			return null;
		
		return findInclusionScheme(firstNode, lastNode, 
								   inclusionSchemes, view);
	}

	private static final SimpleInclusionScheme findInclusionScheme(
													Node firstNode, 
													Node lastNode,
													XInclusionScheme[] inclusionSchemes,
													DocumentView view) {
		// Schemes are tried in array order and entries that are not SimpleInclusionScheme are
		// skipped; the first one that accepts the run wins.
		for (XInclusionScheme inclusionScheme : inclusionSchemes) {		
			if (inclusionScheme instanceof SimpleInclusionScheme) {
				SimpleInclusionScheme scheme = 
					(SimpleInclusionScheme) inclusionScheme;

				IdentityHashMap<Object,Object> options = null;
				if (scheme instanceof XIncludeScheme) {
					if (getAllowAdvancedXInclude(view.getCommandEnv())) {
						// The advanced-XPointer option is offered only to XInclude schemes, and
						// only when the environment flag is set.
						options = ALLOW_ADVANCED_XPOINTER_OPTION;
					}
				}

				// Called with a null holder and a relative reference with no base URL, as a probe
				// of whether the run can be included; formatInclusion later passes an array to
				// receive the real inclusion.
				if (scheme.createSimpleInclusion(firstNode, lastNode, 
										   false, null, options, null))
				{
					return scheme;
				}
			}
		}

		return null;
	}

	private static final IdentityHashMap<Object, Object> 
						ALLOW_ADVANCED_XPOINTER_OPTION;

	static {
		// Built once and shared by every probe, so it must not be modified.
		ALLOW_ADVANCED_XPOINTER_OPTION = new IdentityHashMap<Object,Object>(); 
		ALLOW_ADVANCED_XPOINTER_OPTION.put(XIncludeScheme.Option.ALLOW_ADVANCED_XPOINTER,
										   Boolean.TRUE); 
	}

	/**
	 * @param inclusionScheme an inclusion scheme returned by 
	 * findInclusionScheme().
	 *
	 * @throws RuntimeException can't format inclusion
	 */	
	public static final void copyAsInclusion(Node firstNode, Node lastNode,
								SimpleInclusionScheme inclusionScheme,
								boolean supportMultipleInstances,
								DocumentView view)
		throws RuntimeException
	{
		CommandEnv commandEnv = view.getCommandEnv();

		Map<Object, Object> options = null;
		if (inclusionScheme instanceof XIncludeScheme) {
			// Unlike the probe, formatting states both options explicitly, including FALSE values;
			// schemes other than XInclude get null options.
			options = new IdentityHashMap<Object,Object>();
			options.put(XIncludeScheme.Option.ALLOW_ADVANCED_XPOINTER,
						(getAllowAdvancedXInclude(commandEnv)) ?
						Boolean.TRUE : Boolean.FALSE);
			options.put(XIncludeScheme.Option.SUPPORT_MULTIPLE_INSTANCES,
						(supportMultipleInstances) ?
						Boolean.TRUE : Boolean.FALSE);
		}

		String inclusion = formatInclusion(firstNode, lastNode, 
										   inclusionScheme, options, view);
		// A null result covers several cases: no document, no source URL, the scheme refusing the
		// run, the user declining the advanced-XPointer dialog, or no source nodes. For a run
		// /a/b[1]../a/b[3], the suffix is "\n...\n/a/b[3]"; for a single node it stays empty.
		if (inclusion == null) {
			String firstNodePath = firstNode.getXPath();

			String lastNodeSuffix = "";
			if (firstNode != lastNode)
				lastNodeSuffix = "\n...\n" + lastNode.getXPath();

			String errorMessage = Msg.msg("cannotFormatInclusion",
										  inclusionScheme.getSchemeName(),
										  firstNodePath, lastNodeSuffix);
			throw new RuntimeException(errorMessage);
		}

		// Replaces the clipboard contents, then notifies the context-change listeners.
		view.getXMLClipboard().set(inclusion);

		MarkManager markManager = view.getMarkManager();
		markManager.notifyContextChangeListeners();
	}

	/**
	 * @return null if the inclusion cannot be created or formatted.
	 * Otherwise returns a textual representation of the specified
	 * (partial) inclusion to be copied into the clipboard.
	 *
	 * @param inclusionScheme an inclusion scheme returned by 
	 * findInclusionScheme().
	 */	
	public static final String formatInclusion(Node firstNode, Node lastNode,
									 SimpleInclusionScheme inclusionScheme,
									 Map<Object, Object> options,
									 DocumentView view) {
		// Uses a relative reference but passes no base URL, unlike the overload below, which
		// supplies the view document's source URL.
		return formatInclusion(firstNode, lastNode, inclusionScheme, false,
							   null, null, options, view);
	}

	/**
	 * Same as above for an inclusion made in the document of view: its
	 * reference is relative to this document unless createAbsoluteReference
	 * is true; absoluteReference, when not null, is the reference written in
	 * the inclusion instead of the URL of the included document (XInclude).
	 * The clipboard format is never pretty-printed, whatever prettyPrint.
	 */
	public static final String formatInclusion(Node firstNode, Node lastNode,
									 SimpleInclusionScheme inclusionScheme,
									 boolean createAbsoluteReference,
									 String absoluteReference,
									 Map<Object, Object> options,
									 boolean prettyPrint,
									 DocumentView view) {
		Document viewDoc = view.getDocument();
		// No base URL is used when an absolute reference is requested, or when the view has no
		// document.
		URL baseURL = (createAbsoluteReference || viewDoc == null) ?
			null : viewDoc.getSourceURL();
		return formatInclusion(firstNode, lastNode, inclusionScheme,
							   createAbsoluteReference, baseURL,
							   absoluteReference, options, view);
	}

	private static final String formatInclusion(Node firstNode, Node lastNode,
									 SimpleInclusionScheme inclusionScheme,
									 boolean absolute, URL baseURL,
									 String absoluteReference,
									 Map<Object, Object> options,
									 DocumentView view) {
		// This is the document that gets included, which can differ from the view's document.
		Document doc = firstNode.getDocument();
		if (doc == null)
			return null;

		URL sourceURL = (URL) doc.getProperty(Constants.SOURCE_URL_PROPERTY);
		if (sourceURL == null)
			return null;

		// A one-element array serves as an out-parameter; the slot is cleared after it is read.
		SimpleInclusion[] holder = new SimpleInclusion[1];
		if (!inclusionScheme.createSimpleInclusion(firstNode, lastNode, 
									   absolute, baseURL, options, holder))
			return null;
		SimpleInclusion inclusion = holder[0];
		holder[0] = null;

		// The explicit reference replaces href only for XInclude inclusions; other inclusion types
		// keep the reference the scheme produced.
		if (absoluteReference != null && inclusion instanceof XInclude)
			((XInclude) inclusion).directive.putAttribute(
				Name.get("href"), absoluteReference);

		// The confirmation is shown only when a dialog parent exists, both flags are set, and the
		// XPointer is not a simple one.
		if (view.getDialogParent() != null) {
			CommandEnv commandEnv = view.getCommandEnv();
			if (getAllowAdvancedXInclude(commandEnv) &&
				getWarnAboutAdvancedXInclude(commandEnv) &&
				(inclusion instanceof XInclude) &&
				!((XInclude) inclusion).hasSimpleXPointer())
			{
				if (!confirmAdvancedXInclude((XInclude) inclusion, doc, view))
					return null;
			}
		}
		
		// The nodes returned here, not firstNode..lastNode themselves, are tagged with source URL,
		// inclusion and read-only before being serialized.
		Node[] sources = inclusion.copySourceNodes(firstNode, lastNode);
		if (sources == null || sources.length == 0)
			return null;			

		for (Node source : sources) {		
			// Mark the sources.
			source.putProperty(Constants.SOURCE_URL_PROPERTY, sourceURL);
			source.putProperty(Constants.INCLUSION_PROPERTY, inclusion);
			source.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
		}		

		PrefixEntry[] prefixEntries = doc.getPrefixPreferences(false);

		return ClipboardFormat.format(sources, sources.length, 
									  prefixEntries, true);
	}

	private static final boolean confirmAdvancedXInclude(XInclude xinclude, 
														 Document doc,
														 DocumentView view) {
		String message = Msg.msg("CAXI.confirmAdvancedXInclude",
								 xinclude.xpointer, 
								 URLUtil.toShortLabel(doc.getSourceURL(), 40));

		JPanel panel = new JPanel(new GridBagLayout());
		// A titled border with a null title frames the two checkboxes.
		panel.setBorder(BorderFactory.createTitledBorder((Border) null));

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets.top = 5;
		constraints.insets.left = 5;
		constraints.insets.right = 5;
		
		final JCheckBox allowAdvancedXInclude = 
			new JCheckBox(Msg.msg("allowAdvancedXInclude"));
		CommandEnv commandEnv = view.getCommandEnv();
		allowAdvancedXInclude.setSelected(getAllowAdvancedXInclude(commandEnv));
		panel.add(allowAdvancedXInclude, DialogUtil.px(constraints));

		final JCheckBox warnAboutAdvancedXInclude = 
			new JCheckBox(Msg.msg("warnAboutAdvancedXInclude"));
		warnAboutAdvancedXInclude.setSelected(getWarnAboutAdvancedXInclude(commandEnv));
		constraints.gridy++;
		// The warning checkbox is indented further (20 versus 5) beneath the checkbox it depends
		// on.
		constraints.insets.left = 20;
		constraints.insets.bottom = 5;
		panel.add(warnAboutAdvancedXInclude, DialogUtil.px(constraints));

		// Applied once before the listener is attached, so the warning box starts disabled when
		// advanced XPointers are off.
		toggleAllowAdvancedXInclude(allowAdvancedXInclude,
									warnAboutAdvancedXInclude);
		
		allowAdvancedXInclude.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					toggleAllowAdvancedXInclude(allowAdvancedXInclude,
												warnAboutAdvancedXInclude);
				}
			});

		int choice = JOptionPane.showConfirmDialog(
							DialogUtil.getDialogAnchor(view.getDialogParent()),
							new Object[] {
								message, 
								"\u00a0",
								panel
							},
							Alert.CONFIRM_LABEL,
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							new IconResource(Alert.class, "question.png"));
		
		// Both checkbox states are saved whether the user answers Yes or No. Example: unchecking
		// "allow" and answering Yes still copies this advanced inclusion, but later probes no
		// longer get the advanced option.
		setAllowAdvancedXInclude(commandEnv, allowAdvancedXInclude.isSelected());
		setWarnAboutAdvancedXInclude(commandEnv, 
									 warnAboutAdvancedXInclude.isSelected());
		
		// Any answer other than Yes, including closing the dialog, cancels the copy.
		return (choice == JOptionPane.YES_OPTION);
	}

	private static final void toggleAllowAdvancedXInclude(
									final JCheckBox allowAdvancedXInclude, 
									final JCheckBox warnAboutAdvancedXInclude) {
		if (allowAdvancedXInclude.isSelected()) {
			warnAboutAdvancedXInclude.setEnabled(true);			
		} else {
			// Unchecking "allow" also clears "warn", so turning "allow" back on leaves warnings
			// off until the user checks that box again.
			warnAboutAdvancedXInclude.setSelected(false);
			warnAboutAdvancedXInclude.setEnabled(false);
		}
	}
}
