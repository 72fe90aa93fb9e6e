/*
 * Closeable tab that shows a ComparePane; its label comes from the pane, and closing it removes
 * the tab through the pane's app.
 */
package com.obdelio.xmleditapp.desktop.review;

import com.obdelio.xmleditapp.desktop.CloseableTab;

class CompareTab extends CloseableTab
{
	public CompareTab(ComparePane comparePane)
	{
		super(comparePane.getLabel(), comparePane.getIcon(),
			comparePane, true, true, false);

		if (toolTip == null) {
			toolTip = Msg.msg("CT.compareTwoRevisions");
		}
	}

	public ComparePane getComparePane()
	{
		return (ComparePane)component;
	}

	public String getLabel()
	{
		return getComparePane().getLabel();
	}

	public String getToolTip()
	{
		return toolTip;
	}

	public void closeAction()
	{
		getComparePane().getApp().removeTab(this);
	}

	/**
	 * Static, so it is loaded from the messages on the first construction and shared by every tab.
	 */
	private static String toolTip;
}
