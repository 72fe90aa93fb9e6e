package com.obdelio.xmleditapp.cmd.macro;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xed.Script;
import com.obdelio.xml.xed.ScriptCache;
import com.obdelio.xml.xed.ScriptExprContext;
import com.obdelio.xml.xed.ScriptLoadException;
import com.obdelio.xml.xed.ScriptLoader;
import com.obdelio.xml.xpath.BooleanExpr;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.NodeSetExpr;
import com.obdelio.xml.xpath.NodeSetVariant;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.PathPattern;
import com.obdelio.xml.xpath.Pattern;
import com.obdelio.xml.xpath.StringExpr;
import com.obdelio.xml.xpath.StringVariant;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.control.Command;
import com.obdelio.xmledit.control.CommandRegistry;
import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;

import java.io.IOException;
import java.net.URL;

/**
 * A macro: a command made of a tree of elementary items (invocations of
 * other commands, choices, sequences, tests, variable assignments,
 * scripts, etc).
 */
public final class MacroCommand extends CommandBase {
	/**
	 * Variable <code>$selected</code>.
	 */
	private static final String SELECTED_XPATH = "$selected";

	/**
	 * Variable <code>$selectedElement</code>.
	 */
	private static final String SELECTED_ELEMENT_XPATH = "$selectedElement";

	/**
	 * Variable <code>$implicitElement</code>.
	 */
	private static final String IMPLICIT_ELEMENT_XPATH = "$implicitElement";

	/**
	 * Variable <code>$selectedNode</code>.
	 */
	private static final String SELECTED_NODE_XPATH = "$selectedNode";

	/**
	 * Variable <code>$implicitNode</code>.
	 */
	private static final String IMPLICIT_NODE_XPATH = "$implicitNode";

	/**
	 * Variable <code>$dot</code>.
	 * <p>The text node containing the dot, if any.
	 */
	private static final String DOT_XPATH = "$dot";

	/**
	 * Variable <code>$mark</code>.
	 * <p>The text node containing the mark, if any.
	 */
	private static final String MARK_XPATH = "$mark";

	/**
	 * Variable <code>$selected2</code>.
	 */
	private static final String SELECTED2_XPATH = "$selected2";

	/**
	 * Variable <code>$clickedNode</code>.
	 */
	private static final String CLICKED_NODE_XPATH = "$clickedNode";

	/**
	 * Variable <code>$clickedElement</code>.
	 */
	private static final String CLICKED_ELEMENT_XPATH = "$clickedElement";

	/**
	 * Macro item type.
	 */
	public enum ItemType {
		/**
		 * An Invocation item.
		 * @see Invocation Invocation
		 */
		INVOCATION,

		/**
		 * A Choice item.
		 * @see Choice Choice
		 */
		CHOICE,

		/**
		 * A Sequence item.
		 * @see Sequence Sequence
		 */
		SEQUENCE,

		/**
		 * A Pass item.
		 * @see Pass Pass
		 */
		PASS,

		/**
		 * A Fail item.
		 * @see Fail Fail
		 */
		FAIL,

		/**
		 * A Match item.
		 * @see Match Match
		 */
		MATCH,

		/**
		 * A Test item.
		 * @see Test Test
		 */
		TEST,

		/**
		 * A Get item.
		 * @see Get Get
		 */
		GET,

		/**
		 * A Set item.
		 * @see Set Set
		 */
		SET,

		/**
		 * A RunScript item.
		 * @see RunScript RunScript
		 */
		SCRIPT
	}

	/**
	 * An elementary item which can be used inside a macro command.
	 *
	 * <p>A macro is represented as a tree of items. GroupItem and TestItem
	 * items contain nested items.
	 */
	public static abstract class Item {
		/**
		 * This item's type.
		 * @see #getType getType
		 */
		protected ItemType type;

		protected Item(ItemType type) {
			this.type = type;
		}

		/**
		 * Creates a copy of this item (or of this subtree).
		 * @return a copy of this item or null if it cannot be copied
		 */
		public abstract Item copy();

		/**
		 * Each entry is replaced in place, so callers must pass a cloned array. The loop stops at
		 * the first item that cannot be copied, and in that case the whole copy is discarded.
		 */
		protected static boolean makeCopies(Item[] items) {
			for (int i = 0, n = items.length; i < n; i++) {
				items[i] = items[i].copy();
				if (items[i] == null) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Returns the type of this item.
		 * @return the type of this item
		 */
		public ItemType getType() {
			return type;
		}

		/**
		 * Checks whether this item or this tree of items can be executed.
		 * Some properties, like the existence of a command of a given name,
		 * can vary at runtime. Therefore, this method must actually check
		 * them.
		 * @return true if this item or this tree of items can be executed
		 *  right now
		 */
		public boolean prepare(ExecContext context) {
			// Trace output goes to standard error and wraps doPrepare.
			if (context.trace) {
				System.err.print(prefix(true, context.macroName, type));
				System.err.println("checking...");
			}

			boolean b = doPrepare(context);

			if (context.trace) {
				System.err.print(prefix(false, context.macroName, type));
				if (b) {
					System.err.println("can execute");
				} else {
					System.err.println("CANNOT EXECUTE");
				}
			}

			return b;
		}

		/**
		 * Executes this this item or this tree of items.
		 * <p>Must only be called if the <code>prepare</code> method
		 * returned <code>true</code>.
		 * @see ExecContext#lastResult
		 */
		public void execute(ExecContext context) {
			if (context.trace) {
				System.err.print(prefix(true, context.macroName, type));
				System.err.println("executing...");
			}

			doExecute(context);

			if (context.trace) {
				System.err.print(prefix(false, context.macroName, type));
				// A result that is not done is reported as stopped, canceled or failed. Its status
				// is not shown.
				if (CommandResult.isDone(context.lastResult)) {
					if (context.lastResult.value == null) {
						System.err.println("executed");
					} else {
						System.err.println("execution result='" +
							context.lastResult.value.toString() + "'");
					}
				} else {
					System.err.println("EXECUTION STOPPED, " +
									   "CANCELED OR FAILED");
				}
			}
		}

		/**
		 * Builds a trace prefix such as -->name:command: for the start of a step or
		 * <--name:command: for its end.
		 */
		private static final String prefix(boolean start,
										   String macroName, ItemType type) {
			StringBuilder sb = new StringBuilder();
			if (start) {
				sb.append("-->");
			} else {
				sb.append("<--");
			}
			if (macroName != null) {
				sb.append(macroName);
			}
			sb.append(':');
			switch (type) {
			case INVOCATION:
				sb.append("command");
				break;
			case CHOICE:
				sb.append("choice");
				break;
			case SEQUENCE:
				sb.append("sequence");
				break;
			case PASS:
				sb.append("pass");
				break;
			case FAIL:
				sb.append("fail");
				break;
			case MATCH:
				sb.append("match");
				break;
			case TEST:
				sb.append("test");
				break;
			case GET:
				sb.append("get");
				break;
			case SET:
				sb.append("set");
				break;
			case SCRIPT:
				sb.append("script");
				break;
			default:
				break;
			}
			sb.append(": ");

			return sb.toString();
		}

		/**
		 * An item that does not override this method can never be prepared.
		 */
		protected boolean doPrepare(ExecContext context) {
			return false;
		}

		protected void doExecute(ExecContext context) {
		}

		/**
		 * Stores the last result as a macro variable just before a '%' template is substituted. A
		 * done result contributes its value, or "" if it has none; otherwise the status name is
		 * used.
		 */
		protected static void updateMacroVars(ExecContext context) {
			String lastResult;

			if (CommandResult.isDone(context.lastResult)) {
				lastResult = (context.lastResult.value == null) ? "" :
					context.lastResult.value.toString();
			} else {
				lastResult = context.lastResult.status.toString();
			}

			context.macroVars[ExecContext.LAST_RESULT_INDEX] = lastResult;
		}
	}

	/**
	 * Executes a command.
	 */
	public static final class Invocation extends Item {
		/**
		 * Name of the command.
		 */
		private String commandName;

		/**
		 * The parameter to be passed to the command. May contain
		 * <code>%</code> variables.
		 * <p>May be null if no parameter to be passed to the command.
		 */
		private String parameter;

		// ---

		private CommandBase preparedCmd;
		private String substitutedParam;

		/**
		 * Creates a new Invocation instance.
		 */
		public Invocation(String commandName, String parameter) {
			super(ItemType.INVOCATION);
			this.commandName = commandName;
			this.parameter = parameter;
		}

		public Invocation copy() {
			return new Invocation(commandName, parameter);
		}

		/**
		 * Returns the command name.
		 */
		public String getCommandName() {
			return commandName;
		}

		/**
		 * Returns the parameter.
		 */
		public String getParameter() {
			return parameter;
		}

		protected boolean doPrepare(ExecContext context) {
			// Both fields are reset first so that a failed prepare never leaves the command or
			// parameter of an earlier run for doExecute.
			substitutedParam = null;
			preparedCmd = null;

			Command cmd = context.docView.getCommandRegistry().getCommand(commandName);
			// A command that is not a CommandBase is treated as not found, because prepareCommand
			// and doExecute are called on it directly.
			if (cmd == null || !(cmd instanceof CommandBase)) {
				if (context.trace) {
					System.err.println("   COMMAND '" + commandName +
									   "' NOT FOUND");
				}
				return false;
			}

			preparedCmd = (CommandBase)cmd;

			// A parameter without '%' is passed as is. Otherwise it is substituted at prepare
			// time, so it sees the last result that exists when this item is prepared.
			if (parameter != null) {
				// Cache
				if (parameter.indexOf('%') < 0) {
					substitutedParam = parameter;
				} else {
					updateMacroVars(context);

					substitutedParam = StringUtil.substituteVars(parameter,
						ExecContext.MACRO_VAR_NAMES,
						context.macroVars,
						context.macroArgs, context.macroAllArgs,
						true);
				}
			}

			if (context.trace) {
				System.err.println("   " + cmd(commandName, substitutedParam));
			}

			return preparedCmd.prepareCommand(
				context.docView, substitutedParam, context.mouseX, context.mouseY);
		}

		/**
		 * Requires the doPrepare that ran just before it, since it uses the command and parameter
		 * that doPrepare stored.
		 */
		protected void doExecute(ExecContext context) {
			if (context.trace) {
				System.err.println("   " + cmd(commandName, substitutedParam));
			}

			context.lastResult = preparedCmd.doExecute(
				context.docView, substitutedParam, context.mouseX, context.mouseY);

			// Clear the fields.
			preparedCmd = null;
			substitutedParam = null;
		}

		private static final String cmd(String name, String param) {
			StringBuilder sb = new StringBuilder();
			sb.append(name);
			if (param != null) {
				sb.append(' ');

				// The parameter is quoted with whichever quote it does not contain, so the trace
				// stays readable. For example, a parameter of a"b prints as 'a"b'.
				char quote = (param.indexOf('"') < 0) ? '"' : '\'';
				sb.append(quote);
				sb.append(param);
				sb.append(quote);
			}

			return sb.toString();
		}
	}

	/**
	 * Base class of the items which only test their nested items and are
	 * never executed.
	 */
	public static abstract class TestItem extends Item {
		/**
		 * The nested items.
		 */
		protected Item[] items;

		protected TestItem(ItemType type, Item[] items) {
			super(type);
			this.items = items;
		}

		/**
		 * Returns the nested items.
		 * @return a variable length array of items
		 */
		public Item[] getItems() {
			return items;
		}

		/**
		 * Test items only take part in prepare, so execute does nothing, prints no trace and
		 * leaves lastResult unchanged.
		 */
		public void execute(ExecContext context) {
			// Should never happen.
		}
	}

	/**
	 * Passes if all its nested items can be prepared.
	 */
	public static final class Pass extends TestItem {
		/**
		 * Creates a new Pass instance.
		 */
		public Pass(Item[] items) {
			super(ItemType.PASS, items);
		}

		public Pass copy() {
			Pass copy = new Pass(items.clone());
			if (!makeCopies(copy.items)) {
				copy = null;
			}
			return copy;
		}

		/**
		 * Passes only if every nested item can be prepared. With no nested items it always passes.
		 */
		protected boolean doPrepare(ExecContext context) {
			for (Item item : items) {
				if (!item.prepare(context)) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Passes if one of its nested items cannot be prepared.
	 */
	public static final class Fail extends TestItem {
		/**
		 * Creates a new Fail instance.
		 */
		public Fail(Item[] items) {
			super(ItemType.FAIL, items);
		}

		public Fail copy() {
			Fail copy = new Fail(items.clone());
			if (!makeCopies(copy.items)) {
				copy = null;
			}
			return copy;
		}

		/**
		 * Passes as soon as one nested item cannot be prepared. With no nested items it never
		 * passes.
		 */
		protected boolean doPrepare(ExecContext context) {
			for (Item item : items) {
				if (!item.prepare(context)) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * A GroupItem item is an Item item which is bound to recursively represent
	 * nested items.
	 */
	public static abstract class GroupItem extends Item {
		/**
		 * The nested items.
		 */
		protected Item[] items;

		protected GroupItem(ItemType type, Item[] items) {
			super(type);
			this.items = items;
		}

		/**
		 * Returns the nested items.
		 * @return a variable length array of items
		 */
		public Item[] getItems() {
			return items;
		}
    }

	/**
	 * Executes not all, but just one of its nested items.
	 *
	 * The particular item is the first one returning TRUE from its
	 * <code>prepare</code> method.
	 *
	 * <p>Choice of item is made at <code>prepare</code> time.
	 */
	public static final class Choice extends GroupItem {
		private Item chosenItem;

		/**
		 * Creates a new Choice instance.
		 */
		public Choice(Item[] items) {
			super(ItemType.CHOICE, items);
			chosenItem = null;
		}

		public Choice copy() {
			Choice copy = new Choice(items.clone());
			if (!makeCopies(copy.items)) {
				copy = null;
			}
			return copy;
		}

		/**
		 * The first item whose prepare succeeds is remembered for doExecute. Items after it are
		 * never prepared.
		 */
		protected boolean doPrepare(ExecContext context) {
			for (Item item : items) {
				if (item.prepare(context)) {
					chosenItem = item;
					return true;
				}
			}

			return false;
		}

		protected void doExecute(ExecContext context) {
			// This relies on doPrepare having just succeeded; without that chosenItem is null. It
			// is cleared so that a stale choice is never reused.
			chosenItem.execute(context);
			chosenItem = null;
		}
	}

	/**
	 * Executes its nested items in order, as long as each one can be
	 * prepared and its execution is done.
	 */
	public static final class Sequence extends GroupItem {
		/**
		 * Creates a new Sequence instance.
		 */
		public Sequence(Item[] items) {
			super(ItemType.SEQUENCE, items);
		}

		public Sequence copy() {
			Sequence copy = new Sequence(items.clone());
			if (!makeCopies(copy.items)) {
				copy = null;
			}
			return copy;
		}

		/**
		 * Only the first item is checked before execution. The remaining items are prepared one at
		 * a time in doExecute, after the items before them have run, so they see the document and
		 * the last result as those items left them. An empty sequence can never be prepared.
		 */
		protected boolean doPrepare(ExecContext context) {
			if (items.length == 0) {
				return false;
			}

			Item first = items[0];
			return first.prepare(context);
		}

		protected void doExecute(ExecContext context) {
			for (int i = 0, n = items.length; i < n; i++) {
				Item item = items[i];

				// Item 0 was prepared by doPrepare and must not be prepared twice. If a later item
				// cannot be prepared, the sequence stops quietly and lastResult stays the one of
				// the previous item.
				if (i > 0) {
					if (!item.prepare(context)) {
						break;
					}
				}

				item.execute(context);

				// Execution continues only while each item ends with a done result.
				if (!CommandResult.isDone(context.lastResult)) {
					// Either the execution was explicitly stopped, canceled
					// or failed.
					break;
				}
			}
		}
	}

	/**
	 * A XPathItem item is an Item item which must check its <i>context</i>.
	 */
	public static abstract class XPathItem extends Item {
		/**
		 * XPath expression describing the item's <i>context</i>. May be a
		 * template. May be null if it has not been explicitly specified.
		 */
		protected String contextXPath;

		// ---

		protected PrefixToNamespace prefixToNS;

		protected NodeSetExpr contextExpr;
		protected XNode contextNode;

		protected XPathItem(ItemType type, String context,
							PrefixToNamespace prefixToNS)
			throws ParseException {
			super(type);

			// Only the literal "/" is treated as the document. Any other spelling of the root is
			// parsed as an ordinary expression.
			if ("/".equals(context)) {
				// A null context means the document itself.
				context = null;
			}

			this.contextXPath = context;
			this.prefixToNS = prefixToNS;

			if (context != null) {
				// The names of the built-in variables are swapped for the shared constants so that
				// doPrepare can compare them by reference with ==. A context equal to one of these
				// names never gets a contextExpr, and it is never substituted or parsed.
				if (SELECTED_XPATH.equals(context)) {
					this.contextXPath = SELECTED_XPATH;
				} else if (SELECTED_ELEMENT_XPATH.equals(context)) {
					this.contextXPath = SELECTED_ELEMENT_XPATH;
				} else if (IMPLICIT_ELEMENT_XPATH.equals(context)) {
					this.contextXPath = IMPLICIT_ELEMENT_XPATH;
				} else if (SELECTED_NODE_XPATH.equals(context)) {
					this.contextXPath = SELECTED_NODE_XPATH;
				} else if (IMPLICIT_NODE_XPATH.equals(context)) {
					this.contextXPath = IMPLICIT_NODE_XPATH;
				} else if (DOT_XPATH.equals(context)) {
					this.contextXPath = DOT_XPATH;
				} else if (MARK_XPATH.equals(context)) {
					this.contextXPath = MARK_XPATH;
				} else if (SELECTED2_XPATH.equals(context)) {
					this.contextXPath = SELECTED2_XPATH;
				} else if (CLICKED_ELEMENT_XPATH.equals(context)) {
					this.contextXPath = CLICKED_ELEMENT_XPATH;
				} else if (CLICKED_NODE_XPATH.equals(context)) {
					this.contextXPath = CLICKED_NODE_XPATH;
				} else if (context.indexOf('%') < 0) {
					// Cache.

					contextExpr = ExprParser.parseNodeSetExpr(
						context, prefixToNS);
				}
			}
		}

		/**
		 * Returns the XPath expression describing this
		 * item's <i>context</i>.
		 * @return an XPath expression, maybe a template
		 */
		public String getContext() {
			return contextXPath;
		}

		/**
		 * Returns the mapping between namespace prefixes and namespace URLs.
		 * @return the mapping, or null if no XML namespace prefix must be
		 *  known
		 */
		public PrefixToNamespace getPrefixToNamespace() {
			return prefixToNS;
		}

		protected boolean doPrepare(ExecContext context) {
			contextNode = null;

			Document contextDoc = context.docView.getDocument();

			if (this.contextXPath == null) {
				contextNode = contextDoc;
				return true;
			}

			// These == tests depend on the constructor having stored the constant itself. A
			// contextXPath set from any other String with the same text would fall through and be
			// parsed as an XPath expression.
			if (this.contextXPath == SELECTED_XPATH) {
				contextNode = ExecContext.getSelectedNode(context.docView, true);
				return (contextNode != null);
			} else if (this.contextXPath == SELECTED2_XPATH) {
				contextNode = ExecContext.getSelectedNode(context.docView, false);
				return (contextNode != null);
			} else if (this.contextXPath == SELECTED_ELEMENT_XPATH) {
				contextNode = context.docView.getSelectedElement(false);
				return (contextNode != null);
			} else if (this.contextXPath == IMPLICIT_ELEMENT_XPATH) {
				contextNode = context.docView.getSelectedElement(true);
				return (contextNode != null);
			} else if (this.contextXPath == SELECTED_NODE_XPATH) {
				contextNode = context.docView.getSelectedNode(false);
				return (contextNode != null);
			} else if (this.contextXPath == IMPLICIT_NODE_XPATH) {
				contextNode = context.docView.getSelectedNode(true);
				return (contextNode != null);
			} else if (this.contextXPath == DOT_XPATH) {
				TextLocation dot =
					context.docView.getMarkManager().getDot();
				if (dot != null) {
					contextNode = dot.getTextNode();
				}
				return (contextNode != null);
			} else if (this.contextXPath == MARK_XPATH) {
				TextLocation mark =
					context.docView.getMarkManager().getMark();
				if (mark != null) {
					contextNode = mark.getTextNode();
				}
				return (contextNode != null);
			} else if (this.contextXPath == CLICKED_ELEMENT_XPATH ||
					   this.contextXPath == CLICKED_NODE_XPATH) {
				contextNode = context.docView.viewToModel(
					context.mouseX, context.mouseY);

				// For $clickedElement, a click on a non-element node such as text resolves to its
				// parent element. $clickedNode keeps the node as found.
				if (contextNode != null &&
					this.contextXPath == CLICKED_ELEMENT_XPATH &&
					!(contextNode instanceof Element)) {
					contextNode = ((Node)contextNode).getParentElement();
				}

				return (contextNode != null);
			}

			String contextXPath = this.contextXPath;
			NodeSetExpr contextExpr = this.contextExpr;

			// A null contextExpr means the context is a template containing '%'. It is substituted
			// with the current macro variables and parsed again on every prepare, so a syntax
			// error only shows up here, as a failed prepare.
			if (contextExpr == null) {
				updateMacroVars(context);

				contextXPath = StringUtil.substituteVars(contextXPath,
					ExecContext.MACRO_VAR_NAMES,
					context.macroVars,
					context.macroArgs, context.macroAllArgs,
					true);

				try {
					contextExpr = ExprParser.parseNodeSetExpr(
						contextXPath, prefixToNS);
				} catch (ParseException e) {
					if (context.trace) {
						System.err.println("   cannot parse context='" +
										   contextXPath + "': " +
										   ThrowableUtil.reason(e));
					}
					return false;
				}
			}

			try {
				// Only the first node of the resulting node set is used, and an empty result makes
				// prepare fail.
				contextNode = contextExpr.eval(contextDoc, context).next();
			} catch (EvalException e) {
				if (context.trace) {
					System.err.println("   cannot evaluate context='" +
									   contextXPath + "': " +
									   ThrowableUtil.reason(e));
				}
				return false;
			}

			// A context that resolves to a node of another document is rejected, so later
			// evaluation always runs inside the document being edited.
			if (contextNode != null && contextNode.document() != contextDoc) {
				contextNode = null;

				if (context.trace) {
					System.err.println("   context='" +
									   contextXPath + "' is not inside document '" +
									   contextDoc.getSourceURL() + "'");
				}
				return false;
			}

			return (contextNode != null);
		}
	}

	/**
	 * Checks whether a particular node matches (or does not match in case of an
	 * anti-pattern) some pattern.
	 */
	public static class Match extends XPathItem {
		private String patternXPath;

		private PathPattern pattern;

		/**
		 * Whether the pattern must not be matched (as opposed to "whether
		 * the pattern must be matched").
		 */
		private	boolean antiPattern;

		/**
		 * Creates a new Match instance.
		 */
		public Match(String contextXPath, String patternXPath,
					 boolean antiPattern, PrefixToNamespace prefixToNS)
			throws ParseException {
			super(ItemType.MATCH, contextXPath, prefixToNS);

			this.patternXPath = patternXPath;
			this.antiPattern = antiPattern;

			if (patternXPath.indexOf('%') < 0) {
				// Cache.

				pattern = ExprParser.parsePattern(patternXPath, prefixToNS);
			}
		}

		public Match copy() {
			Match copy = null;

			try {
				copy = new Match(contextXPath,
								 patternXPath, antiPattern, prefixToNS);
			} catch (ParseException e) {
				// Should never happen.
			}

			return copy;
		}

		/**
		 * Returns the XPath expression describing the pattern to be matched (or
		 * not matched in case of anti-pattern).
		 * @return an XPath expression, maybe a template
		 * @see ExprParser#parsePattern ExprParser.parsePattern
		 */
		public String getPattern() {
			return patternXPath;
		}

		/**
		 * Returns true if the pattern must not be matched (as opposed to
		 * "returns true if pattern must be matched").
		 * @return true if anti-pattern
		 */
		public boolean isAntiPattern() {
			return antiPattern;
		}

		protected boolean doPrepare(ExecContext context) {
			if (!super.doPrepare(context)) {
				return false;
			}

			// The context node is taken from the field and the field is cleared. This keeps the
			// node from being held after prepare, because these items need it only here.
			XNode contextNode = this.contextNode;
			this.contextNode = null;

			String patternXPath = this.patternXPath;
			Pattern pattern = this.pattern;

			if (pattern == null) {
				updateMacroVars(context);

				patternXPath = StringUtil.substituteVars(patternXPath,
					ExecContext.MACRO_VAR_NAMES,
					context.macroVars,
					context.macroArgs, context.macroAllArgs,
					true);

				try {
					pattern = ExprParser.parsePattern(patternXPath, prefixToNS);
				} catch (ParseException e) {
					if (context.trace) {
						System.err.println("   cannot parse pattern='" +
										   patternXPath + "': " +
										   ThrowableUtil.reason(e));
					}
					return false;
				}
			}

			boolean b;

			try {
				b = pattern.matches(contextNode, context);
			} catch (EvalException e) {
				if (context.trace) {
					System.err.println("   cannot match pattern='" +
									   patternXPath + "': " +
									   ThrowableUtil.reason(e));
				}
				return false;
			}

			return antiPattern ? !b : b;
		}

		public void execute(ExecContext context) {
		}
	}

	/**
	 * Checks for some condition. The test is passed if it returns TRUE.
	 */
	public static class Test extends XPathItem {
		private String expressionXPath;
		private BooleanExpr expression;

		/**
		 * Creates a new Test instance.
		 */
		public Test(String contextXPath, String expressionXPath,
					PrefixToNamespace prefixToNS)
			throws ParseException {
			super(ItemType.TEST, contextXPath, prefixToNS);

			this.expressionXPath = expressionXPath;

			if (expressionXPath.indexOf('%') < 0) {
				// Cache.

				expression = ExprParser.parseBooleanExpr(
					expressionXPath, prefixToNS);
			}
		}

		public Test copy() {
			Test copy = null;

			try {
				copy = new Test(contextXPath, expressionXPath, prefixToNS);
			} catch (ParseException e) {
				// Should never happen.
			}

			return copy;
		}

		/**
		 * Returns the XPath expression describing this Test item.
		 * @return an XPath expression
		 * @see ExprParser#parseBooleanExpr ExprParser.parseBooleanExpr
		 */
		public String getExpression() {
			return expressionXPath;
		}

		protected boolean doPrepare(ExecContext context) {
			if (!super.doPrepare(context)) {
				return false;
			}

			XNode contextNode = this.contextNode;
			this.contextNode = null;

			String expressionXPath = this.expressionXPath;
			BooleanExpr expression = this.expression;

			if (expression == null) {
				updateMacroVars(context);

				expressionXPath = StringUtil.substituteVars(expressionXPath,
					ExecContext.MACRO_VAR_NAMES,
					context.macroVars,
					context.macroArgs, context.macroAllArgs,
					true);

				try {
					expression = ExprParser.parseBooleanExpr(
						expressionXPath, prefixToNS);
				} catch (ParseException e) {
					if (context.trace) {
						System.err.println("   cannot parse expression='" +
										   expressionXPath + "': " +
										   ThrowableUtil.reason(e));
					}
					return false;
				}
			}

			try {
				return expression.eval(contextNode, context);
			} catch (EvalException e) {
				if (context.trace) {
					System.err.println("   cannot evaluate expression='" +
									   expressionXPath + "': " +
									   ThrowableUtil.reason(e));
				}
				return false;
			}
		}

		public void execute(ExecContext context) {
		}
	}

	/**
	 * Evaluates a string expression. The value of this expression becomes
	 * the result of the execution of this item.
	 */
	public static class Get extends XPathItem {
		private String expressionXPath;
		private StringExpr expression;

		private String value;

		/**
		 * Creates a new Get instance.
		 */
		public Get(String contextXPath, String expressionXPath,
				   PrefixToNamespace prefixToNS)
			throws ParseException {
			super(ItemType.GET, contextXPath, prefixToNS);

			this.expressionXPath = expressionXPath;

			if (expressionXPath.indexOf('%') < 0) {
				// Cache.

				expression = ExprParser.parseStringExpr(
					expressionXPath, prefixToNS);
			}
		}

		public Get copy() {
			Get copy = null;

			try {
				copy = new Get(contextXPath, expressionXPath, prefixToNS);
			} catch (ParseException e) {
				// Should never happen.
			}

			return copy;
		}

		/**
		 * Returns the XPath expression describing this Get item.
		 * @return an XPath expression
		 * @see ExprParser#parseStringExpr ExprParser.parseStringExpr()
		 */
		public String getExpression() {
			return expressionXPath;
		}

		protected boolean doPrepare(ExecContext context) {
			if (!super.doPrepare(context)) {
				return false;
			}

			XNode contextNode = this.contextNode;
			this.contextNode = null;

			String expressionXPath = this.expressionXPath;
			StringExpr expression = this.expression;

			if (expression == null) {
				updateMacroVars(context);

				expressionXPath = StringUtil.substituteVars(expressionXPath,
					ExecContext.MACRO_VAR_NAMES,
					context.macroVars,
					context.macroArgs, context.macroAllArgs,
					true);

				try {
					expression = ExprParser.parseStringExpr(
						expressionXPath, prefixToNS);
				} catch (ParseException e) {
					if (context.trace) {
						System.err.println("   cannot parse expression='" +
										   expressionXPath + "': " +
										   ThrowableUtil.reason(e));
					}
					return false;
				}
			}

			// The value is computed at prepare time and handed over as the result at execution.
			value = null;

			try {
				value = expression.eval(contextNode, context);
			} catch (EvalException e) {
				if (context.trace) {
					System.err.println("   cannot evaluate expression='" +
									   expressionXPath + "': " +
									   ThrowableUtil.reason(e));
				}
				return false;
			}

			return true;
		}

		protected void doExecute(ExecContext context) {
			// The value is cleared once used, so a later execute without a prepare yields a done
			// result with no value.
			context.lastResult = CommandResult.done(value);
			value = null;
		}
	}

	/**
	 * Evaluates an expression and assigns the value to a variable.
	 */
	public static class Set extends XPathItem {
		/**
		 * The name of the variable to which the expression must be assigned.
		 */
		private Name varName;

		/**
		 * XPath expression whose value must be assigned to the variable.
		 * May be a template.
		 */
		private String expressionXPath;
		private VariantExpr expression;

		/**
		 * True if variable value is a literal text string, as opposed to a
		 * dynamic XPath expression.
		 */
		private boolean plainString;

		// ---

		private Variant value;

		/**
		 * Creates a new Set instance.
		 */
		public Set(Name varName, String contextXPath,
				   String expressionXPath, boolean plainString,
				   PrefixToNamespace prefixToNS)
			throws ParseException {
			super(ItemType.SET, contextXPath, prefixToNS);

			this.varName = varName;
			this.expressionXPath = expressionXPath;
			this.plainString = plainString;

			// A plain string is never parsed. A templated expression is parsed at each prepare,
			// and only a fixed expression is parsed once here.
			if (!plainString && expressionXPath.indexOf('%') < 0) {
				// Cache.

				expression = ExprParser.parseVariantExpr(
					expressionXPath, prefixToNS);
			}
		}

		public Set copy() {
			Set copy = null;

			try {
				copy = new Set(varName, contextXPath,
							   expressionXPath, plainString, prefixToNS);
			} catch (ParseException e) {
				// Should never happen.
			}

			return copy;
		}

		/**
		 * Returns the name of the variable to which the expression must be
		 * assigned.
		 * @return the name of the variable
		 */
		public Name getVariableName() {
			return varName;
		}

		/**
		 * Returns the XPath expression describing the value that must be
		 * assigned to the variable.
		 * @return an XPath expression
		 * @see ExprParser#parseVariantExpr ExprParser.parseVariantExpr
		 */
		public String getExpression() {
			return expressionXPath;
		}

		/**
		 * Returns true if variable value is a literal text string, as
		 * opposed to a dynamic XPath expression.
		 * @return true if purely text
		 */
		public boolean isPlainString() {
			return plainString;
		}

		protected boolean doPrepare(ExecContext context) {
			if (!super.doPrepare(context)) {
				return false;
			}

			XNode contextNode = this.contextNode;
			this.contextNode = null;

			// The literal text, after any '%' substitution, becomes a string value. No XPath
			// evaluation takes place for it.
			if (plainString) {
				String value;

				if (this.expressionXPath.indexOf('%') < 0) {
					value = this.expressionXPath;
				} else {
					updateMacroVars(context);

					value = StringUtil.substituteVars(this.expressionXPath,
						ExecContext.MACRO_VAR_NAMES,
						context.macroVars,
						context.macroArgs, context.macroAllArgs,
						true);
				}

				this.value = new StringVariant(value);
			} else {
				String expressionXPath = this.expressionXPath;
				VariantExpr expression = this.expression;

				if (expression == null) {
					updateMacroVars(context);

					expressionXPath = StringUtil.substituteVars(expressionXPath,
						ExecContext.MACRO_VAR_NAMES,
						context.macroVars,
						context.macroArgs, context.macroAllArgs,
						true);

					try {
						expression = ExprParser.parseVariantExpr(
							expressionXPath, prefixToNS);
					} catch (ParseException e) {
						if (context.trace) {
							System.err.println("   cannot parse expression='" +
											   expressionXPath + "': " +
											   ThrowableUtil.reason(e));
						}
						return false;
					}
				}

				value = null;

				try {
					value = expression.eval(contextNode, context);
				} catch (EvalException e) {
					if (context.trace) {
						System.err.println("   cannot evaluate expression='" +
										   expressionXPath + "': " +
										   ThrowableUtil.reason(e));
					}
					return false;
				}
			}

			return true;
		}

		protected void doExecute(ExecContext context) {
			try {
				// A node set is made permanent before being stored in the variable, where it
				// outlives the evaluation that produced it. If this fails the item reports FAILED
				// and leaves the variable unchanged.
				if (value instanceof NodeSetVariant) {
					value = ((NodeSetVariant)value).makePermanent();
				}
			} catch (EvalException e) {
				if (context.trace) {
					System.err.println("   internal error: " +
									   "cannot make node set which results from " +
									   "the evaluation of expression='" +
									   expressionXPath + "' permanent: " +
									   ThrowableUtil.detailedReason(e));
				}
				context.lastResult = CommandResult.FAILED;
				value = null;
				return;
			}

			// A value the context refuses for this variable makes the item fail instead of
			// throwing.
			try {
				context.setVariable(varName, value);
			} catch (IllegalArgumentException e) {
				if (context.trace) {
					System.err.println("   cannot set variable '" +
									   varName + "' to value '" + value +
									   "': " + ThrowableUtil.reason(e));
				}
				context.lastResult = CommandResult.FAILED;
				value = null;
				return;
			}

			context.lastResult = CommandResult.DONE;
			value = null;
		}
	}

	/**
	 * Runs a script.
	 *
	 * <p>The arguments, if any, are passed to the script as global variables
	 * named <code>script-argument0</code>, ...
	 * <code>script-argument9</code>. After the script has run, the global
	 * variables <code>script-result</code>, <code>script-selected</code>,
	 * <code>script-selected2</code>, <code>script-dot</code>,
	 * <code>script-dot-offset</code>, <code>script-mark</code> and
	 * <code>script-mark-offset</code>, if set by the script, are used to
	 * update the result and the selection.
	 */
	public static final class RunScript extends XPathItem {
		/**
		 * The number of argument slots, numbered 0 to 9.
		 */
		public static final int ARGUMENT_COUNT = 10;

		/**
		 * The script to run.
		 */
		private Script script;

		/**
		 * The arguments to apply to the script before running it.
		 */
		private String[] argumentXPaths;

		// ---

		private static final int SELECTED_MASK = 1 << 0;
		private static final int SELECTED2_MASK = 1 << 1;
		private static final int DOT_MASK = 1 << 2;
		private static final int MARK_MASK = 1 << 3;

		/**
		 * Creates a new RunScript instance.
		 */
		public RunScript(Script script, String contextXPath,
						 String[] argumentXPaths,
						 PrefixToNamespace prefixToNS)
			throws ParseException {
			super(ItemType.SCRIPT, contextXPath, prefixToNS);

			this.script = script;
			this.argumentXPaths = argumentXPaths;
		}

		public RunScript copy() {
			RunScript copy = null;

			try {
				// The copy shares the Script object and the argument array with this item.
				copy = new RunScript(script,
									 contextXPath, argumentXPaths, prefixToNS);
			} catch (ParseException e) {
			}

			return copy;
		}

		public static Script loadScript(String source, URL sourceURL,
										PrefixEntry[] prefixes)
			throws ScriptLoadException {
			// Declare the non-empty namespace prefixes in a header
			// prepended to the script source.
			//
			if (prefixes != null) {
				// Only prefixes with a non-empty name are declared. For example, prefix x mapped
				// to urn:x adds the line namespace x = "urn:x"; and a blank line follows the
				// declarations.
				StringBuilder headers = new StringBuilder();

				for (PrefixEntry prefix : prefixes) {
					if (prefix.prefix.length() > 0) {
						headers.append("namespace ");
						headers.append(prefix.prefix);
						headers.append(" = \"");
						headers.append(prefix.namespace.uri);
						headers.append("\";\n");
					}
				}

				// The source is left untouched when no prefix had a name.
				if (headers.length() > 0) {
					headers.append('\n');
					headers.append(source);
					source = headers.toString();
				}
			}

			return new ScriptLoader().load(source, sourceURL);
		}

		/**
		 * Loads the script found at specified URL.
		 *
		 * <p>If <code><i>url</i></code> contains a non-empty fragment, the
		 * fragment is considered to name a command defined in the script
		 * found at the URL without its fragment, and the returned script
		 * includes that script and invokes this command.
		 * Otherwise, this method is equivalent to
		 * {@link ScriptCache#load ScriptCache.load(url, null)}.
		 */
		public static Script loadScript(URL url)
			throws ScriptLoadException, IOException {
			// For lib.xed#run the script built is include "lib.xed"; followed by run(); on the
			// next line. Such a script is built fresh on each call rather than taken from
			// ScriptCache.
			String frag = URLUtil.getFragment(url);

			if (frag != null) {
				URL baseURL = URLUtil.setRawFragment(url, null);

				frag = frag.trim();
				if (frag.length() > 0) {
					StringBuilder sb = new StringBuilder();
					sb.append("include \"");
					sb.append(baseURL.toExternalForm());
					sb.append("\";\n");
					sb.append(frag);
					sb.append("();\n");

					return new ScriptLoader().load(sb.toString(), url);
				}
			}

			// This path is taken both when there is no fragment and when the fragment is blank;
			// the blank case passes the URL with its fragment unchanged.
			return ScriptCache.load(url, null);
		}

		/**
		 * Returns the script.
		 */
		public Script getScript() {
			return script;
		}

		/**
		 * Returns the arguments.
		 */
		public String[] getArguments() {
			return argumentXPaths;
		}

		protected void doExecute(ExecContext context) {
			final boolean trace = context.trace;
			if (trace) {
				System.err.println("    " + script.getURL());
			}

			Document doc = context.docView.getDocument();
			ScriptExprContext scriptContext = new ScriptExprContext(doc);

			// Assign values to argument variables.
			if (argumentXPaths != null) {
				// When argumentXPaths is not null it must hold at least ARGUMENT_COUNT entries,
				// and null entries are skipped. For example, entry 3 becomes the global variable
				// script-argument3.
				for (int i = 0; i < ARGUMENT_COUNT; i++) {
					String argXPath = argumentXPaths[i];
					if (argXPath != null) {
						setArgument(scriptContext, i, argXPath, context);
					}
				}
			}

			Console console = new Console() {
				// Script messages appear only when tracing.
				public void showMessage(String message, MessageType type) {
					if (trace) {
						System.err.println("    " + type + ": " + message);
					}
				}
			};

			// The script's edits are bracketed as one edit of the document. endEdit runs after
			// both the normal path and the Exception path.
			doc.beginEdit();
			try {
				script.run(contextNode, scriptContext, console);

				// Get "script-result"...
				getResult(scriptContext, context);
			} catch (Exception e) {
				if (trace) {
					System.err.println("    cannot run script: " +
									   ThrowableUtil.reason(e));
				}
				context.lastResult = CommandResult.FAILED;
			} finally {
				doc.endEdit();
			}

			// Get "script-selected", "script-selected2", "script-dot" and
			// "script-mark".
			if (CommandResult.isDone(context.lastResult)) {
				// The selection is changed only when the script run, and the reading of its
				// result, ended done.
				updateSelection(scriptContext, context);
			}

			// The context node is kept from prepare until this point because setArgument,
			// getResult and updateSelection all evaluate against it.
			contextNode = null;
		}

		private void setArgument(ScriptExprContext scriptContext,
								 int index, String argXPath, ExecContext context) {
			updateMacroVars(context);

			argXPath = StringUtil.substituteVars(argXPath,
				ExecContext.MACRO_VAR_NAMES,
				context.macroVars,
				context.macroArgs, context.macroAllArgs,
				true);

			VariantExpr expr = null;
			try {
				expr = ExprParser.parseVariantExpr(argXPath, prefixToNS);
			} catch (ParseException e) {
				if (context.trace) {
					System.err.println("    cannot parse argument" + index +
									   "='" + argXPath  + "': " +
									   ThrowableUtil.reason(e));
				}
				// An argument that cannot be parsed or evaluated is skipped, which leaves its
				// script variable unset; the script still runs.
				return;
			}

			Variant value;
			try {
				// Arguments are substituted, parsed and evaluated at execution time against the
				// context node resolved by prepare.
				value = expr.eval(contextNode, context);
			} catch (EvalException e) {
				if (context.trace) {
					System.err.println("    cannot evaluate argument" + index +
									   "='" + argXPath  + "': " +
									   ThrowableUtil.reason(e));
				}
				return;
			}

			scriptContext.setGlobalVariable(Name.get("script-argument" + index), value);
		}

		private void getResult(ScriptExprContext scriptContext,
							   ExecContext context) {
			try {
				Variant value = scriptContext.getGlobalVariable(
					Name.get("script-result"), contextNode);

				// If the script leaves script-result unset, lastResult keeps whatever an earlier
				// item put there.
				if (value != null) {
					context.lastResult = CommandResult.done(value.convertToString());
				}
			} catch (EvalException e) {
				if (context.trace) {
					System.err.println("   cannot get script-result: " +
									   ThrowableUtil.reason(e));
				}
			}
		}

		private void updateSelection(ScriptExprContext scriptContext,
									 ExecContext context) {
			// A bit is set when the script defines the variable at all. A defined value that is
			// not a node set leaves the node null, and the matching mark is then removed.
			int flags = 0;

			Node selected = null;
			Node selected2 = null;
			TextNode dot = null;
			int dotOffset = -1;
			TextNode mark = null;
			int markOffset = -1;

			try {
				Variant value = scriptContext.getGlobalVariable(
					Name.get("script-selected"), contextNode);

				if (value != null) {
					if (value.isNodeSet()) {
						// Only the first node of the node set is used. An empty node set or a
						// wrong node type leads to an exception that the catch below only traces.
						selected = (Node)value.convertToNodeSet().next();
					}

					flags |= SELECTED_MASK;
				}
			} catch (Exception e) {
				if (context.trace) {
					System.err.println("   cannot get script-selected: " +
									   ThrowableUtil.reason(e));
				}
			}

			try {
				Variant value = scriptContext.getGlobalVariable(
					Name.get("script-selected2"), contextNode);

				if (value != null) {
					if (value.isNodeSet()) {
						selected2 = (Node)value.convertToNodeSet().next();
					}

					flags |= SELECTED2_MASK;
				}
			} catch (Exception e) {
				if (context.trace) {
					System.err.println("   cannot get script-selected2: " +
									   ThrowableUtil.reason(e));
				}
			}

			try {
				Variant value = scriptContext.getGlobalVariable(
					Name.get("script-dot"), contextNode);

				if (value != null) {
					if (value.isNodeSet()) {
						dot = (TextNode)value.convertToNodeSet().next();
					}

					flags |= DOT_MASK;
				}
			} catch (Exception e) {
				if (context.trace) {
					System.err.println("   cannot get script-dot: " +
									   ThrowableUtil.reason(e));
				}
			}

			try {
				Variant value = scriptContext.getGlobalVariable(
					Name.get("script-dot-offset"), contextNode);

				if (value != null) {
					// The number is truncated toward zero. An unset offset stays -1 and is later
					// clamped to 0.
					dotOffset = (int)value.convertToNumber();
				}
			} catch (Exception e) {
				if (context.trace) {
					System.err.println("   cannot get script-dot-offset: " +
									   ThrowableUtil.reason(e));
				}
			}

			try {
				Variant value = scriptContext.getGlobalVariable(
					Name.get("script-mark"), contextNode);

				if (value != null) {
					if (value.isNodeSet()) {
						mark = (TextNode)value.convertToNodeSet().next();
					}

					flags |= MARK_MASK;
				}
			} catch (Exception e) {
				if (context.trace) {
					System.err.println("   cannot get script-mark: " +
									   ThrowableUtil.reason(e));
				}
			}

			try {
				Variant value = scriptContext.getGlobalVariable(
					Name.get("script-mark-offset"), contextNode);

				if (value != null) {
					markOffset = (int)value.convertToNumber();
				}
			} catch (Exception e) {
				if (context.trace) {
					System.err.println("   cannot get script-mark-offset: " +
									   ThrowableUtil.reason(e));
				}
			}

			// Check all values received.

			Document doc = context.docView.getDocument();

			if (selected != null && selected.getDocument() != doc) {
				// Nodes of another document are dropped with their flag. These lines print even
				// when tracing is off.
				System.err.println("   unusable script-selected");

				selected = null;
				flags &= ~SELECTED_MASK;
			}

			if (selected2 != null) {
				boolean usable = true;

				if (selected2.getDocument() != doc) {
					usable = false;
				} else {
					// A second selection is kept only if it has the same parent as the new first
					// selection. If the script set no first selection, it is accepted alone.
					if (selected != null) {
						usable = (selected2.getParent() == selected.getParent());
					}
				}

				if (!usable) {
					System.err.println("   unusable script-selected2");

					selected2 = null;
					flags &= ~SELECTED2_MASK;
				}
			}

			if (dot != null && dot.getDocument() != doc) {
				System.err.println("   unusable script-dot");

				dot = null;
				flags &= ~DOT_MASK;
			}

			if (dot != null) {
				// Offsets are clamped to the text node. For example, on a text of length 5, an
				// offset of 12 becomes 5 and -3 becomes 0.
				if (dotOffset < 0) {
					dotOffset = 0;
				} else if (dotOffset > dot.getTextLength()) {
					dotOffset = dot.getTextLength();
				}
			}

			if (mark != null && mark.getDocument() != doc) {
				System.err.println("   unusable script-mark");

				mark = null;
				flags &= ~MARK_MASK;
			}

			if (mark != null) {
				if (markOffset < 0) {
					markOffset = 0;
				} else if (markOffset > mark.getTextLength()) {
					markOffset = mark.getTextLength();
				}
			}

			// Apply any changes.

			if (selected != null || selected2 != null ||
				dot != null || mark != null) {
				// This block is reached only when at least one node is non-null. A script that
				// only unsets or clears selections therefore changes nothing.
				MarkManager markMgr = context.docView.getMarkManager();
				// All mark changes are made between beginMark and endMark, and endMark runs even
				// if a change throws. They are applied in this order: SELECTED2, SELECTED, MARK,
				// DOT.
				markMgr.beginMark();
				try {
					if ((flags & SELECTED2_MASK) != 0) {
						if (selected2 == null) {
							markMgr.remove("SELECTED2");
						} else {
							markMgr.set("SELECTED2", selected2);
						}
					}

					if ((flags & SELECTED_MASK) != 0) {
						if (selected == null) {
							markMgr.remove("SELECTED");
						} else {
							markMgr.set("SELECTED", selected);
						}
					}

					if ((flags & MARK_MASK) != 0) {
						if (mark == null) {
							markMgr.remove("MARK");
						} else {
							markMgr.set("MARK", mark,
										markOffset, false);
						}
					}

					if ((flags & DOT_MASK) != 0) {
						// The dot is only ever moved, never removed.
						if (dot != null) {
							markMgr.set("DOT", dot, dotOffset, true);
						}
					}
				} finally {
					markMgr.endMark();
				}
			}
		}
	}

	// ---

	private final GroupItem group;
	private final URL configURL;
	private final boolean repeatable;
	private final boolean undoable;
	private String label;
	private boolean trace;

	private ExecContext execContext;

	/**
	 * Constructor.
	 *
	 * @param group root Group item
	 * @param configURL URL of the configuration file from which the macro
	 *  was loaded
	 * @param repeatable true if the macro is marked repeatable
	 * @param undoable true if the macro is marked undoable
	 * @param label label to use in the GUI instead of the default value
	 *  produced from the command name
	 */
	public MacroCommand(GroupItem group, URL configURL, boolean repeatable,
						boolean undoable, String label) {
		// The macro's repeatable flag is also handed to the base class.
		super(repeatable, true);

		this.group = group;
		this.configURL = configURL;
		this.repeatable = repeatable;
		this.undoable = undoable;
		this.label = label;

		// Each instance, copies included, owns its own context, because prepare stores state there
		// for the next doExecute.
		this.execContext = new ExecContext();
	}

	public MacroCommand copy() {
		MacroCommand copy;

		// If any item of the tree cannot be copied, group.copy() returns null and the whole macro
		// copy is null. The trace flag is carried over.
		copy = new MacroCommand((GroupItem)group.copy(), configURL,
								repeatable, undoable, label);
		if (copy.group == null) {
			copy = null;
		} else {
			copy.trace = this.trace;
		}

		return copy;
	}

	/**
	 * Returns the group item representing the internal structure of this
	 * macro. Can be modified.
	 * @return a GroupItem item
	 */
	public GroupItem getGroup() {
		return group;
	}

	/**
	 * Returns the configuration file from which this macro was loaded.
	 * @return the URL of the configuration file
	 */
	public URL getConfigurationURL() {
		return configURL;
	}

	/**
	 * Returns true if this macro is marked as <i>repeatable</i>.
	 * @return true if repeatable
	 */
	public boolean isRepeatable() {
		return repeatable;
	}

	/**
	 * Returns true if this macro is marked as <i>undoable</i>.
	 * @return true if undoable
	 */
	public boolean isUndoable() {
		return undoable;
	}

	/**
	 * Labels this macro.
	 * @param label name to use in the user interface instead of the name
	 *  produced from the command's name
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Returns this macro's label.
	 * @return this macro's label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Enables some extra tracing.
	 */
	public void setTrace(boolean value) {
		this.trace = value;
	}

	/**
	 * Returns the tracing flag.
	 */
	public boolean getTrace() {
		return trace;
	}

	// ---

	/**
	 * Checks whether this macro may be executed right now.
	 */
	public boolean prepare(DocumentView docView, String parameter,
						   int mouseX, int mouseY) {
		// The registered name is looked up once and then reused in trace output and labels.
		if (execContext.macroName == null) {
			execContext.macroName = docView.getCommandRegistry().getName(this);
		}

		// If the context cannot be reset for this view and parameter, the macro cannot run. The
		// tree is then not checked at all.
		if (!execContext.resetForPrepare(configURL, docView,
										 parameter, mouseX, mouseY)) {
			return false;
		}

		if (trace) {
			System.err.println("----------");
			execContext.trace = true;
		} else {
			execContext.trace = false;
		}

		// Preparing the root group may leave state in items, such as a chosen branch or a computed
		// value, that the following doExecute consumes.
		boolean prepared = group.prepare(execContext);

		if (trace) {
			System.err.println("----------");
		}

		return prepared;
	}

	/**
	 * Executes this macro.
	 */
	public CommandResult doExecute(DocumentView docView, String parameter,
								   int mouseX, int mouseY) {
		if (trace) {
			System.err.println("==========");
		}

		// Execute using a copy of the prepared context.
		ExecContext ec = execContext.copyForExecute();

		UndoManager undoMgr = null;
		String label = null;

		// All edits made by the macro are merged into one undo step, labeled like the macro.
		if (undoable) {
			undoMgr = ec.docView.getUndoManager();

			if (undoMgr != null) {
				undoMgr.beginMerge();
			}
		}

		// The instance flag is cleared while the macro runs. Afterwards it takes the value of
		// ec.trace, so any change made to the context's flag during execution carries over.
		trace = false;

		try {
			group.execute(ec);
		} catch (Throwable e) {
			// The undo merge is closed before rethrowing, so a failing item never leaves it open.
			if (undoMgr != null) {
				undoMgr.endMerge(guiLabel(docView));
			}

			this.trace = ec.trace;
			throw e;
		}

		if (undoMgr != null) {
			label = guiLabel(docView);
			undoMgr.endMerge(label);
		}

		this.trace = ec.trace;

		if (trace) {
			System.err.println("==========");
		}

		CommandResult execResult = ec.lastResult;

		if (!CommandResult.isDone(execResult)) {
			// A missing result counts as a failure. A result that is not done never carries repeat
			// information.
			if (execResult == null) {
				execResult = CommandResult.FAILED;
			}
			execResult = new CommandResult(
				execResult.status, execResult.value, null);
		} else {
			// For repeat-last
			String[] repeatInfo = null;
			// Repeat information is the parameter and the GUI label, and it is given only for
			// repeatable macros that ended done.
			if (repeatable) {
				if (label == null) {
					label = guiLabel(docView);
				}
				repeatInfo = new String[]{ parameter, label };
			}

			execResult = new CommandResult(
				CommandResult.Status.DONE, execResult.value, repeatInfo);
		}

		return execResult;
	}

	/**
	 * The label is chosen in this order: the explicit label, the cached macro name, the registry
	 * name, and finally "(macro)".
	 */
	private String guiLabel(DocumentView docView) {
		// If a label has been explicitly specified use it.

		if (label != null) {
			return label;
		}

		// Try to get the name of this macro.

		String name;

		if (execContext.macroName != null) {
			name = execContext.macroName;
		} else {
			name = docView.getCommandRegistry().getName(this);
		}

		if (name == null) {
			return "(macro)";
		}

		return macroNameToLabel(name);
	}

	/**
	 * Converts a macro name to a GUI label. When the name has no
	 * namespace part and starts with a short prefix followed by a dot
	 * (e.g. "xxx.Foo"), this prefix is dropped.
	 */
	private static final String macroNameToLabel(String name) {
		// Only names without a namespace part have their prefix trimmed.
		String[] parts = CommandRegistry.splitName(name);
		name = parts[1];

		if (parts[0] == null) {
			// Trim short prefix.

			int lastDot = name.indexOf('.');
			// The split is at the first dot, and there must be text on both sides of it.
			if (lastDot > 0 && lastDot < name.length() - 1) {
				String prefix = name.substring(0, lastDot);
				String suffix = name.substring(lastDot + 1);

				int prefixLen = prefix.length();
				int suffixLen = suffix.length();

				// The prefix is dropped only if it has at most 6 characters, the suffix is at
				// least as long, both contain a letter, and the suffix has no further dot. For
				// example, db5.insertSection becomes insertSection. toolbox.Foo and x.y.z are kept
				// whole.
				if (prefixLen <= 6 && suffixLen >= prefixLen &&
					countLetters(prefix, prefixLen) > 0 &&
					countLetters(suffix, suffixLen) > 0 &&
					suffix.indexOf('.') < 0) {
					name = suffix;
				}
			}
		}

		return StyleValue.nameToLabel(name);
	}

	/**
	 * Counts letters among the first length characters of name.
	 */
	private static final int countLetters(String name, int length) {
		int count = 0;

		for (int i = 0; i < length; i++) {
			if (Character.isLetter(name.charAt(i))) {
				count++;
			}
		}

		return count;
	}
}
