package com.obdelio.xmleditapp.desktop.file;

/**
 * Activates the tab immediately following the currently selected tab. If
 * the currently selected tab is the last one this action programmatically
 * selects the first one (i.e. cycles forward between tabs).
 */
public class FollowingTabAction extends CycleTabAction {
	// -----------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------

	public FollowingTabAction() {
		// false makes CycleTabAction move forward by one index.
		super(false/* preceding */);
	}
}
