/*
 * Dialog for typing an XPath node-set expression in an editable combo box filled from a history
 * that all instances share. getInfo sets the hint from the default namespace and the context
 * node's name, shows the dialog and returns the Info stored by ok, or null if cancel ran or ok
 * never succeeded. ok accepts only a non-empty expression that parseNodeSetExpr compiles, then
 * moves it to the front of the history. XPathSearch also calls parseNodeSetExpr to compile
 * expressions given without the dialog.
 */
package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.ParseException;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class XPathSearchDialog extends DialogBase {
    /**
     * Pairs the typed text with its compiled form so the caller need not parse it again.
     */
    public static final class Info {
	public final String expression;
	public final NodeSetExpr selector;

	public Info(String expression, NodeSetExpr selector) {
	    this.expression = expression;
	    this.selector = selector;
	}
    }

    private DefaultComboBoxModel<String> expressionModel;
    private JComboBox<String> expression;
    private HintLabel hint;

    private NamespacePrefixMap nsPrefixMap;
    private Info result;
    /**
     * Static, so the history outlives each dialog; most recent first, at most 15 entries.
     */
    private static String searchHistory[] = StringList.EMPTY_LIST;

    public XPathSearchDialog(Component parent) {
	super(parent, Msg.msg("XSD.title"), 27);
    }

    protected Component createForm() {
	JPanel panel = new JPanel(new GridBagLayout());	

	GridBagConstraints gbc = new GridBagConstraints();
	gbc.insets.top = 5;
	gbc.insets.left = 5;
	gbc.insets.right = 5;
	gbc.anchor = GridBagConstraints.WEST;
		
	// Row 0

	String msg = Msg.msg("XSD.expression");
	JLabel label = new JLabel(DialogUtil.buttonLabel(msg));
	DialogUtil.setDisplayedMnemonic(label, msg);
	
	gbc.gridx = 0; gbc.gridy = 0; panel.add(label, DialogUtil.px(gbc));

	// Row 1

	expressionModel = new DefaultComboBoxModel<String>(searchHistory);

	expression = new JComboBox<String>(expressionModel);

	Font font = expression.getFont();
	// Same size as the default font, but monospaced.
	expression.setFont(new Font("Monospaced", Font.PLAIN, font.getSize()));

	expression.setEditable(true);
	JTextField textField = getExpressionField();
	textField.setColumns(80);

	gbc.gridy++;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1.0;
	gbc.insets.top = 1;
	panel.add(expression, DialogUtil.px(gbc));

	// Row 2

	hint = new HintLabel("???");
	
	gbc.gridy++;
	gbc.fill = 0;
	gbc.weightx = 0f;
	gbc.insets.top = 10;
	gbc.insets.bottom = 5;
	panel.add(hint, DialogUtil.px(gbc));	

	label.setLabelFor(expression);

	return panel;
    }

    private JTextField getExpressionField() {
	return DialogUtil.getTextField(expression);
    }

    /**
     * On empty or unparsable input the field is marked bad and the dialog stays open.
     */
    public void ok() {
	JTextField textField = getExpressionField();
	String expr = textField.getText().trim();

	if (expr.length() == 0) {
	    DialogUtil.badField(textField);
	    return;
	}

	// The default namespace is allowed here, unlike XPathSearch's "{uri}" path.
	NodeSetExpr selector = parseNodeSetExpr(expr, nsPrefixMap, true);
	if (selector == null) {
	    DialogUtil.badField(textField);
	    return;
	}

	saveHistory(expr);

	result = new Info(expr, selector);

	setVisible(false); dispose();
    }

    /**
     * A ParseException is swallowed, so callers treat a null result as a syntax error.
     */
    static NodeSetExpr parseNodeSetExpr(String expr, 
					PrefixToNamespace nsPrefixMap,
					boolean allowDefaultNS) {
	ExprParser parser = new ExprParser(expr, 0, expr.length(), nsPrefixMap);
	parser.setAllowDefaultNS(allowDefaultNS);

	NodeSetExpr selector = null;
	try {
	    selector = parser.parseNodeSetExpr();
	} catch (ParseException exc) {
	    ; // Bad user input: ignored
	}

	return selector;
    }

    /**
     * Builds a new array with s first, then the current entries minus copies of s, capped at 15
     * and trimmed; e.g. history [b, a] with s "a" gives [a, b].
     */
    private void saveHistory(String s) {
	searchHistory = new String[15];

	int i = 0;
	searchHistory[i++] = s;

	for (int j = 0, n = expressionModel.getSize(); j < n; ++j) {
	    String ss = expressionModel.getElementAt(j);
	    if (!ss.equals(s)) {
		searchHistory[i++] = ss;
		if (i == searchHistory.length) {
		    break;
		}
	    }
	}

	if (i != searchHistory.length) {
	    searchHistory = ArrayUtil.trimToSize(searchHistory, i);
	}
    }

    public void cancel() {
	result = null;
	setVisible(false); dispose();
    }

    public Info getInfo(NamespacePrefixMap nsPrefixMap, String contextName) {
	this.nsPrefixMap = nsPrefixMap;

	String defaultNS = null;
	if (nsPrefixMap != null) {
	    // The empty prefix gives the in-scope default namespace, if any.
	    Namespace ns = nsPrefixMap.prefixToNamespace("");
	    if (ns != null) {
		defaultNS = ns.uri;
	    }
	}

	StringBuilder s = new StringBuilder();

	// Bullets are used only when both hints are present; a single hint is shown as plain text.
	boolean extraBullet = (defaultNS != null && contextName != null);

	if (defaultNS != null) {
	    if (extraBullet) {
		s.append("\u2022 ");
	    }
	    s.append(Msg.msg("XSD.defaultNSHint", defaultNS));
	}

	if (contextName != null) {
	    if (extraBullet) {
		s.append("\n\u2022 ");
	    }
	    s.append(Msg.msg("XSD.contextNodeHint", contextName));
	}

	hint.setText(s.toString());

	// Enter activates the first dialog button.
	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();

	setLocationRelativeTo(dialogAnchor);

	getExpressionField().requestFocus();

	setVisible(true);

	return result;
    }
}
