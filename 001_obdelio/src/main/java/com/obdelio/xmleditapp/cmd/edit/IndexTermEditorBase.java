/*
 * A modal dialog base for editing an index term: up to three term levels, each with an optional
 * sort-as key. A subclass's edit implementation calls editTerm, which stores the term, invoker and
 * document, clears the cached lists and fills the six text fields; the subclass implements edit
 * and ok, while cancel clears result. The term, range-name and ID choosers load their lists
 * lazily. The lists come from the document and from every other member of its DocumentSet, and
 * they are cached in loadedTerms, loadedRangeNames and loadedIDs until the next editTerm call.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.ItemsSelector;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class IndexTermEditorBase extends DialogBase {
	public IndexTermEditorBase(Component parent, int features) {
		super(parent, "", true); // modal

		// Kept as a bit mask; only NO_HELP_BUTTON is tested here.
		this.features = features;

		// Dialog option flags.
		int options = 26;
		
		// The 0x40 option bit is added only when the caller did not pass NO_HELP_BUTTON.
		if ((features & NO_HELP_BUTTON) == 0) {
			options |= 0x40;
		}
		
		initialize(parent, options);
		initGlassPane();
	}

	/**
	 * Uses the default list icon and tooltip, then wraps the form in a titled border with 5-pixel
	 * padding.
	 */
	protected JPanel createTermForm() {
		JPanel wMain = createTermForm(new IconResource(IndexTermEditor.class,
					       "list.png"),
			Msg.msg("ITE.pickToolTip"));

		wMain.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(
				Msg.msg("IT.field.term")),
			DialogUtil.pxEmptyBorder(5, 5, 5, 5)));
		
		return wMain;
	}
	
	/**
	 * Row 0 holds term1, bullet, term2, bullet, term3 and the pick button at gridx 1 to 6; row 1
	 * holds "(sortAs" at gridx 0, the three sort-as fields at gridx 1, 3 and 5, and ")" at gridx
	 * 6, so each sort-as field sits under its term field. The constraints object is reused, so
	 * fill, weightx and insets carry over until they are reset.
	 */
	protected JPanel createTermForm(IconResource chooserIcon, String pickText) {
		JPanel wMain = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets.left = 2;

		// y0
		
		c.gridx = 0;
		c.gridy = 0;

		term1Field = new JTextField(12);

		++c.gridx;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		wMain.add(term1Field, DialogUtil.px(c));

		JLabel lDelim = new JLabel("\u2022" /* "bullet" */);
		
		++c.gridx;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		wMain.add(lDelim, DialogUtil.px(c));

		term2Field = new JTextField(12);

		++c.gridx;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		wMain.add(term2Field, DialogUtil.px(c));

		lDelim = new JLabel("\u2022" /* "bullet" */);

		++c.gridx;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		wMain.add(lDelim, DialogUtil.px(c));

		term3Field = new JTextField(12);

		++c.gridx;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		wMain.add(term3Field, DialogUtil.px(c));

		pickTermButton = new JButton(chooserIcon);
		pickTermButton.setDisabledIcon(chooserIcon);
		DialogUtil.setIconic(pickTermButton);
		pickTermButton.setToolTipText(pickText);
		pickTermButton.setActionCommand("pickTerm");
		pickTermButton.addActionListener(this);

		++c.gridx;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		wMain.add(pickTermButton, DialogUtil.px(c));

		// y1

		JLabel lPrefix = new JLabel("(" + Msg.msg("IT.field.sortAs"));
		Font f = lPrefix.getFont();
		f = AWTUtil.pxDeriveFont(f, Font.PLAIN, -1);
		lPrefix.setFont(f);
		
		// The top inset of 5 is set once and applies to every component in row 1.
		++c.gridy;
		c.gridx = 0;
		c.insets.top = 5;
		c.insets.left = 0;
		wMain.add(lPrefix, DialogUtil.px(c));

		sortAs1Field = new JTextField(12);
		// The derived font is shared by all three sort-as fields; the ")" label reuses the prefix
		// label's derived font.
		Font fieldFont = sortAs1Field.getFont();
		fieldFont = AWTUtil.pxDeriveFont(fieldFont, Font.PLAIN, -1);
		sortAs1Field.setFont(fieldFont);
		
		++c.gridx;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets.left = 2;
		wMain.add(sortAs1Field, DialogUtil.px(c));

		sortAs2Field = new JTextField(12);
		sortAs2Field.setFont(fieldFont);

		// Adding 2 skips the bullet column; HORIZONTAL fill and weightx 1 are still in effect from
		// sortAs1Field.
		c.gridx += 2;
		wMain.add(sortAs2Field, DialogUtil.px(c));

		sortAs3Field = new JTextField(12);
		sortAs3Field.setFont(fieldFont);

		c.gridx += 2;
		wMain.add(sortAs3Field, DialogUtil.px(c));

		JLabel lSuffix = new JLabel(")");
		lSuffix.setFont(f);

		++c.gridx;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		wMain.add(lSuffix, DialogUtil.px(c));

		return wMain;
	}

	/**
	 * The current fields, with blanks as null, form the preselected item. A null choice leaves the
	 * fields untouched; otherwise missing levels are written back as empty text.
	 */
	public void pickTerm() {
		Term term = chooseTerm(new Term(fieldText(term1Field), 
						fieldText(term2Field), 
						fieldText(term3Field)));
		if (term == null) {
			return;
		}
		
		term1Field.setText(term.term1);
		term2Field.setText(term.term2 == null ? "" : term.term2);
		term3Field.setText(term.term3 == null ? "" : term.term3);
	}

	/**
	 * Collapses white space with XMLText.collapseWhiteSpace and returns null instead of an empty
	 * string, so a field holding only spaces counts as absent.
	 */
	protected static final String fieldText(JTextField wField) {
		String text = XMLText.collapseWhiteSpace(wField.getText());
		
		if (text.length() == 0) {
			text = null;
		}
		
		return text;
	}

	/**
	 * Returns the Term picked from the cached list, or null when nothing is chosen.
	 */
	protected Term chooseTerm(Term term) {
		loadIndexTerms();

		ChooserDialog dlg = new ChooserDialog(this, 
			Msg.msg("ITE.chooseIndexTerm"), 20, 12 + 32 + 1);

		return (Term) dlg.selectItem(loadedTerms, false, term);
	}

	/**
	 * Runs only while loadedTerms is null, so it loads once per editTerm call; the wait cursor is
	 * reset in finally even if listing throws.
	 */
	protected void loadIndexTerms() {
		if (loadedTerms == null) {
			waitCursor(true);

			try {
				Set<Term> terms = new HashSet<Term>();
				Set<String> rangeNames = new HashSet<String>();
				
				IndexTerm[] itList = listIndexTerms();

				for (IndexTerm it : itList) {
					// Entries without term1 add no Term but can still add a range name below.
					if (it.term1 != null) {
						String s2 = null;
						String s3 = null;

						if (it.term2 != null) {
							s2 = it.term2;

							// term3 is kept only when term2 is present, matching Term, whose
							// hashCode and toString ignore term3 without term2.
							if (it.term3 != null) {
								s3 = it.term3;
							}
						}

						Term term = new Term(it.term1, s2, s3);
						// The HashSet removes duplicates, for instance the same term found in two
						// set members, through Term.equals and hashCode.
						terms.add(term);
					}

					if (it.type == IndexTerm.Type.START_RANGE) {
						String rangeName = it.rangeName;
						if (rangeName != null) {
							rangeNames.add(rangeName);
						}
					}
				}

				loadedTerms = new Term[terms.size()];
				terms.toArray(loadedTerms);

				if (loadedTerms.length > 1) {
					// Sorts by Term.compareTo, so "a" comes before "a,b", which comes before
					// "a,b,c".
					Arrays.sort(loadedTerms);
				}

				loadedRangeNames = new String[rangeNames.size()];
				rangeNames.toArray(loadedRangeNames);

				if (loadedRangeNames.length > 1) {
					Arrays.sort(loadedRangeNames);
				}
			} finally {
				waitCursor(false);
			}
		}
	}

	/**
	 * Never returns null: with no invoker or document, or when nothing is found, the result is an
	 * empty array. Members whose load throws IOException, or which yield null, are skipped;
	 * duplicates are kept here and removed by loadIndexTerms.
	 */
	protected IndexTerm[] listIndexTerms() {
		IndexTerm[] itList = null;

		if (invoker != null && document != null) {
			itList = invoker.listIndexTerms(document);

			// Any other member?
			URL[] otherURLs = getOtherMemberURLs(document);

			if (otherURLs != null) {
				// Collect all IndexTerm's found in source + other members.
				// Duplicates possible @ seams.

				List<IndexTerm> collector = new ArrayList<IndexTerm>();

				if (itList != null) {
					Collections.addAll(collector, itList);
				}

				DocumentCache dcache = DocumentCache.getCache();

				for (URL otherURL : otherURLs) {
					Document other = null;

					try {
						other = dcache.get(otherURL);
					} catch (IOException ignored) {
					}

					if (other != null) {
						IndexTerm[] xList = invoker.listIndexTerms(other);

						if (xList != null) {
							Collections.addAll(collector, xList);
						}
					}
				}

				itList = new IndexTerm[collector.size()];
				collector.toArray(itList);
			}
		}

		if (itList == null) {
			itList = new IndexTerm[0];
		}

		return itList;
	}

	/**
	 * Returns the DocumentSet member URLs other than doc's own source URL, or null when doc has no
	 * set. Example: members [a, b, c] with source b gives [a, c], trimmed from length 3 to 2.
	 */
	protected static final URL[] getOtherMemberURLs(Document doc) {
		URL[] otherURLs = null;

		DocumentSet wildcard = 
			(DocumentSet) doc.getProperty(DocumentSet.DOCUMENT_SET_PROPERTY);

		if (wildcard != null) {
			URL[] urls = wildcard.getMemberURLs();

			otherURLs = new URL[urls.length];

			int count = 0;
			URL skip = doc.getSourceURL();
			boolean skipped = false;

			for (URL url : urls) {
				if (url.equals(skip)) {
					skipped = true;
				} else {
					otherURLs[count++] = url;
				}
			}

			// A result of null also covers a source URL that is not among the members, so that
			// document is not merged with the set.
			if (count == 0 || !skipped) {
				otherURLs = null;
			} else {
				if (count != otherURLs.length) {
					otherURLs = ArrayUtil.trimToSize(otherURLs, count);
				}
			}
		}

		return otherURLs;
	}

	/**
	 * Passes the split idList as the preselection; returns the chosen IDs joined by single spaces,
	 * or null when the selector returns null or an empty selection.
	 */
	protected String chooseZone(String idList) {
		loadIDs();

		String[] selectedIDs = null;
		
		if (idList != null) {
			selectedIDs = XMLText.splitList(idList);
		}

		Object[] chosenIDs = 
			ItemsSelector.selectItems(this, Msg.msg("ITE.chooseIDs"), 
				loadedIDs, selectedIDs);

		if (chosenIDs == null || chosenIDs.length == 0) {
			return null;
		}

		return ItemsSelector.joinItems(' ', chosenIDs);
	}

	protected void loadIDs() {
		if (loadedIDs == null) {
			waitCursor(true);

			try {
				loadedIDs = doLoadIds();
			} finally {
				waitCursor(false);
			}
		}
	}

	/**
	 * IDs are read only when the document has an actual DocumentType, and other members are read
	 * with that same type. Only the multi-member case is deduplicated through a set. The result is
	 * never null and is sorted when it holds more than one ID.
	 */
	protected String[] doLoadIds() {
		String[] list = null;

		if (document != null) {
			DocumentType type = DocumentTypeUtil.getDocumentType(document);

			if (DocumentTypeUtil.isActualDocumentType(type)) {
				list = DocumentTypeUtil.getIds(document, type);

				// Any other member?
				URL[] otherURLs = getOtherMemberURLs(document);

				if (otherURLs != null) {
					// Collect all ID's found in source + other members.
					Set<String> ids = new HashSet<String>();

					if (list != null) {
						Collections.addAll(ids, list);
					}

					DocumentCache dcache = DocumentCache.getCache();

					for (URL otherURL : otherURLs) {
						Document other = null;

						try {
							other = dcache.get(otherURL);
						} catch (IOException ignored) {
						}

						if (other != null) {
							String[] otherList = 
								DocumentTypeUtil.getIds(other, type);

							if (otherList != null) {
								Collections.addAll(ids, otherList);
							}
						}
					}

					list = new String[ids.size()];
					ids.toArray(list);
				}
			}
		}

		if (list == null) {
			list = StringUtil.EMPTY_LIST;
		}

		if (list.length > 1) {
			Arrays.sort(list);
		}
		
		return list;
	}

	/**
	 * loadIndexTerms fills loadedRangeNames as well, so range names share the term cache.
	 */
	protected String chooseRange(String rangeName) {
		loadIndexTerms();

		ChooserDialog dlg = new ChooserDialog(this, 
			Msg.msg("ITE.chooseRangeName"), 15, 20);

		return (String) dlg.selectItem(loadedRangeNames, false, rangeName);
	}

	public abstract IndexTerm edit(IndexTerm it, boolean ins, 
		EditIndexTermBase invoker, Document doc);

	/**
	 * Must run before any chooser, because the choosers read invoker and document. Clearing the
	 * three caches makes the next chooser reload for this document. The title depends on ins, and
	 * null term parts show as empty fields.
	 */
	protected void editTerm(IndexTerm it, boolean ins,
		EditIndexTermBase invoker, Document doc) {
		assert(it != null);

		editedIndexTerm = it;
		inserting = ins;
		this.invoker = invoker;
		this.document = doc;

		loadedTerms = null;
		loadedRangeNames = null;
		loadedIDs = null;

		String title;

		if (ins) {
			title = Msg.msg("ITE.insertIndexTerm");
		} else {
			title = Msg.msg("ITE.editIndexTerm");
		}

		setTitle(title);

		term1Field.setText(it.term1 == null ? "" : it.term1);
		term2Field.setText(it.term2 == null ? "" : it.term2);
		term3Field.setText(it.term3 == null ? "" : it.term3);

		sortAs1Field.setText(it.sortAs1 == null ? "" : it.sortAs1);
		sortAs2Field.setText(it.sortAs2 == null ? "" : it.sortAs2);
		sortAs3Field.setText(it.sortAs3 == null ? "" : it.sortAs3);
	}

	@Override
	public abstract void ok();

	// not abstract
	@Override
	public void cancel() {
		// A null result after cancel tells a caller that no term was produced.
		result = null;

		setVisible(false);
		dispose();
	}
	
	/**
	 * term1 must be non-null, because hashCode, equals and compareTo dereference it. The delimiter
	 * passed to toString(String) goes between the levels that are present.
	 */
	protected static final class Term implements Comparable<Term> {
		public Term(String s1, String s2, String s3) {
			term1 = s1;
			term2 = s2;
			term3 = s3;
		}

		@Override
		public int hashCode() {
			// XOR of the level hashes; term3 is mixed in only when term2 is present.
			int hash = term1.hashCode();

			if (term2 != null) {
				hash ^= term2.hashCode();

				if (term3 != null) {
					hash ^= term3.hashCode();
				}
			}

			return hash;
		}

		@Override
		public boolean equals(Object other) {
			if (other == null || !(other instanceof Term)) {
				return false;
			}

			Term t = (Term) other;

			return (term1.equals(t.term1) &&
				ObjectUtil.equals(term2, t.term2) &&
				ObjectUtil.equals(term3, t.term3));
		}

		@Override
		public String toString() {
			return toString(TERM_SEPARATOR);
		}

		/**
		 * Example: Term("a", "b", null) with " · " gives "a · b"; a Term with only term1 prints
		 * just term1.
		 */
		public String toString(String delim) {
			if (term2 == null) {
				return term1;
			}

			StringBuilder buf = new StringBuilder(term1);
			buf.append(delim);
			buf.append(term2);

			if (term3 != null) {
				buf.append(delim);
				buf.append(term3);
			}

			return buf.toString();
		}

		/**
		 * Compares level by level with String.compareTo; at each level a null sorts before any
		 * non-null value.
		 */
		@Override
		public int compareTo(Term o) {
			int cmp = term1.compareTo(o.term1);

			if (cmp != 0) {
				return cmp;
			} else if (term2 != null) {
				if (o.term2 != null) {
					cmp = term2.compareTo(o.term2);
				} else {
					cmp = 1;
				}
			} else {
				if (o.term2 != null) {
					cmp = -1;
				} else {
					cmp = 0;
				}
			}

			if (cmp != 0) {
				return cmp;
			} else if (term3 != null) {
				if (o.term3 != null) {
					cmp = term3.compareTo(o.term3);
				} else {
					cmp = 1;
				}
			} else {
				if (o.term3 != null) {
					cmp = -1;
				} else {
					cmp = 0;
				}
			}

			return cmp;
		}

		public final String term1;
		public final String term2;
		public final String term3;
	}
	
	/**
	 * Single-click selection and the custom renderer apply to both term and range-name lists.
	 */
	protected static final class ChooserDialog extends ItemSelectorDialog {
		public ChooserDialog(Component parent, String title, 
			int rows, int columns) {

			super(parent, title, rows, columns);

			list.setCellRenderer(new ItemRenderer());

			setSingleClick(true);
			setPressSpaceToAppend(false);
		}

		/**
		 * The select flag is stored in allowAny and passed to setItems; every caller shown passes
		 * false.
		 */
		@Override
		public Object selectItem(Object[] items, boolean select, 
			Object selectedItem) {

			allowAny = select;
			setItems(items, allowAny, selectedItem);
			return selectItem();
		}
	}

	protected static final class ItemRenderer extends ZebraRenderer {
		@Override
		public Component getListCellRendererComponent(
			JList<?> list, Object value, int index, 
			boolean isSelected, boolean cellHasFocus) {
			
			// Terms are shown with the mid-dot delimiter rather than toString's space, and any
			// other value is passed through unchanged.
			if (value != null && value instanceof Term) {
				value = ((Term)value).toString(TERM_DELIMITER2);
			}

			super.getListCellRendererComponent(
				list, value, index, isSelected, cellHasFocus);

			return this;
		}
	}

	/**
	 * Bit tested in features by the constructor.
	 */
	public static final int NO_HELP_BUTTON = 0x00010000;

	public final int features;

	protected JTextField term1Field;
	protected JTextField term2Field;
	protected JTextField term3Field;
	protected JButton pickTermButton;

	protected JTextField sortAs1Field;
	protected JTextField sortAs2Field;
	protected JTextField sortAs3Field;

	protected IndexTerm editedIndexTerm;
	protected boolean inserting;
	protected EditIndexTermBase invoker;
	protected Document document;

	protected IndexTerm result;

	/**
	 * A null cache means not yet loaded; editTerm resets all three caches.
	 */
	protected Term[] loadedTerms;
	protected String[] loadedRangeNames;
	protected String[] loadedIDs;

	/**
	 * TERM_SEPARATOR is used by Term.toString(), and TERM_DELIMITER2 is used by ItemRenderer.
	 */
	protected static final String TERM_SEPARATOR = " ";
	protected static final String TERM_DELIMITER1 = "\u2022"; // "bullet"
	protected static final String TERM_DELIMITER2 = " \u00b7 "; // mid dot
}
