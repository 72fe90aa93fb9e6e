/*
 * Implements a document set for an assembly, whose members are the URLs found in xml:base
 * attributes of the document produced by processing that assembly. update reads the output choice
 * stored by SelectOutput and the profile of the opened document's configuration. It then runs
 * AppProcessor into a temporary html file and, on success, replaces the member set with URLs
 * gathered by walking the result recursively. When processing fails, the previous members are kept
 * and update returns false. getSpecificationURL returns the assembly's source URL captured at
 * construction.
 */
package com.obdelio.xmleditext.assembly;

import com.obdelio.domutil.ConsoleHelper2;
import com.obdelio.domutil.DOMUtil;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.CommandEnv;
import com.obdelio.xmledit.edit.ConsoleCommandEnv;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.validate.CheckDocThread;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.OpenedDocument;
import com.obdelio.xmleditapp.docset.DocumentSetBase;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class TopicSet extends DocumentSetBase
{
	private final Document assembly;
	private final URL assemblyURL;

	/**
	 * The set and the array hold the same URLs; the array is rebuilt from the set after each
	 * successful update, and both are empty before the first one.
	 */
	private Set<URL> memberURLSet; // All
	private URL[] memberURLs;

	TopicSet(Document assembly)
	{
		this.assembly = assembly;
		this.assemblyURL = assembly.getSourceURL();

		this.memberURLSet = new HashSet<URL>();
		this.memberURLs = URLUtil.EMPTY_LIST;
	}
	
	public URL getSpecificationURL()
	{
		return assemblyURL;
	}

	public Set<URL> getMemberURLSet()
	{
		return memberURLSet;
	}

	public URL[] getMemberURLs()
	{
		return memberURLs;
	}

	public boolean update(Console console)
	{
		ConsoleHelper2 consoleHelper = new ConsoleHelper2(console);
		consoleHelper.setVerbosity(Console.MessageType.INFO);

		CommandEnv baseEnv = DocumentView.getCommandEnv(assembly, true);
 		// Wraps the document's command environment so that messages go to the given console at
 		// INFO verbosity.
 		CommandEnv cmdEnv = new ConsoleCommandEnv(baseEnv, consoleHelper);

		String[] output = SelectOutput.loadSelectedOutput(
			cmdEnv.getUserPreferences(), assemblyURL);
		// null when there is no App, no opened document or no configuration.
		String[] profile = getProfile(assembly, cmdEnv);

		org.w3c.dom.Document doc = null;

		try {
			// Any exception is shown as an error message; doc then stays null and update returns
			// false.
			doc = doUpdate(assemblyURL, output, profile, cmdEnv);
		} catch (Exception e) {
			console.showMessage(ThrowableUtil.reason(e),
				Console.MessageType.ERROR);
		}

		if (doc == null)
			return false;

		// A fresh set replaces the old one, so URLs no longer referenced drop out.
		memberURLSet = new HashSet<URL>();
		addMemberURLs(doc.getDocumentElement(), memberURLSet);

		// The array order follows HashSet iteration and is unspecified.
		memberURLs = memberURLSet.toArray(URLUtil.EMPTY_LIST);

		return true;
	}

	private static String[] getProfile(Document assembly, CommandEnv commandEnv)
	{
		// Becomes null when the environment's application is not an App.
		App app = (App.getApp(commandEnv) instanceof App a)? a : null;
		if (app == null)
			return null;

		OpenedDocument openedDocument = app.getOpenedDocument(assembly);
		if (openedDocument == null)
			return null;

		Configuration c = openedDocument.getConfiguration();
		if (c == null)
			return null;

		return CheckAssembly.getProfile(assembly, c);
	}

	private static org.w3c.dom.Document doUpdate(URL assemblyURL,
		String[] output /* struct + format */,
		String[] profile, CommandEnv cmdEnv)
		throws IOException
	{
		AppProcessor processor = new AppProcessor(cmdEnv);

		// When output is null the setters are skipped; when it is non-null, null elements are
		// passed through as they are.
		if (output != null) {
			processor.setProcessedStructId(output[0]);
			processor.setOutputFormat(output[1]);
		}

		processor.setProfile(profile);

		// The processed result is written to this temporary file, while the returned DOM is what
		// gets scanned for members.
		File tmpFile = CheckDocThread.getTmpFile(assemblyURL, "html");
		return processor.process(assemblyURL, FileUtil.fileToURL(tmpFile));
	}
	
	private static void addMemberURLs(Element e, Set<URL> memberURLSet)
	{
		// Walks descendants depth-first; the root element's own xml:base is not examined, since
		// the walk starts from its children.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element childElement = (Element)n;

				String xmlBaseValue = DOMUtil.getNonEmptyAttribute(
					childElement, XMLConstants.XML_NS_URI, "base");

				if (xmlBaseValue != null) {
					URL url = null;

					try {
						// First tries the value as an absolute URL; if that fails, resolves it
						// against the parent's base URL.
						url = URLUtil.createURL(xmlBaseValue);
					} catch (MalformedURLException ex) {
						// bogus URL reference.
					}

					if (url == null) {
						Node parent = childElement.getParentNode();
						if (parent != null) {
							URL baseURL = DOMUtil.getBaseURL(parent);
							if (baseURL != null) { // Try to resolve.
								try {
									url = URLUtil.createURL(baseURL, xmlBaseValue);
								} catch (MalformedURLException ex) {
									// bogus URL reference.
								}
							}
						}
					}

					if (url != null) {
						// The fragment is dropped, so "file:/a/t.xml#s1" and "file:/a/t.xml" count
						// as one member.
						if (url.getRef() != null) {
							url = URLUtil.setRawFragment(url, null);
						}

						memberURLSet.add(url);
					}
				}

				// Recursion continues whether or not this element had an xml:base.
				addMemberURLs(childElement, memberURLSet);
			}
		}
	}
}
