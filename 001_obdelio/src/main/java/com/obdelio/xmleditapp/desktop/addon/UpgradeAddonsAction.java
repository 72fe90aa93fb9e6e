/*
 * Works out which installed addons to replace and which to remove outright, asks the user to
 * confirm, and returns the resulting task list to the InstallAddonsAction machinery.
 * getInstallTasks works in passes. First it sets FLAG_REMOVE on local addons that have an eligible
 * replacement and FLAG_ADD on that replacement. Next it sets FLAG_REMOVE on obsolete, disallowed
 * or duplicate local addons. It then shows an HTML report through confirm and createReport, checks
 * dependencies, and gathers the flagged addons. The flags are written into the Addon objects
 * passed in, so the caller's arrays keep these marks after the call.
 */
package com.obdelio.xmleditapp.desktop.addon;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class UpgradeAddonsAction extends InstallAddonsAction {
    /**
     * Labels from the most recent getInstallTasks call, trimmed to the exact number of entries and
     * shown in the confirmation report.
     */
    private String[] upgradedAddonLabels;
    private String[] discardedAddonLabels;
    
    protected Addon[] getInstallTasks(
        Addon[] localAddons, Addon[] newAddons, String dialogTitle)
    {
        // Cleared on entry so the flag stays off when there is nothing to do. It is set again
        // before confirm is shown, so choosing "later" leaves it true.
        app.getPreferences().remove("autoUpgradeAddonsPending");
        
        // Mark addons to be upgraded: 
        
        upgradedAddonLabels = new String[newAddons.length];
        // Each new addon adds at most one label, so newAddons.length is enough room even when
        // several local addons match.
        int count1 = 0;
        
        for (Addon newAddon : newAddons) {
            boolean upgrade = false;
            Addon localAddon = null;
            
            // A new addon qualifies only with FLAG_IS_UPGRADE set and FLAG_CANNOT_UPGRADE clear. A
            // matching local addon with FLAG_CANNOT_REMOVE set is left in place.
            if ((newAddon.flags & Addon.FLAG_IS_UPGRADE) != 0 &&
                (newAddon.flags & Addon.FLAG_CANNOT_UPGRADE) == 0) {
                // Every removable local addon that matches is flagged, but localAddon keeps only
                // the last match and the label is built from it.
                for (Addon addon : localAddons) {
                    if (newAddon.isSameAddonAs(addon)) {
                        if ((addon.flags & Addon.FLAG_CANNOT_REMOVE) == 0) {
                            upgrade = true;
                            localAddon = addon;
                            
                            assert (addon.flags & Addon.FLAG_USER_INSTALL) != 0;
                            // FLAG_REMOVE marks a local addon for removal. It also keeps the discard
                            // pass below from listing this addon a second time.
                            addon.flags |= Addon.FLAG_REMOVE;
                        }
                    }
                }
            }
            
            if (upgrade) {
                // FLAG_ADD marks a new addon for installation. It is collected into the result
                // further down.
                newAddon.flags |= Addon.FLAG_ADD;
                // Produces labels such as "foo 1.0 → 1.2", built by label from the old and new
                // addon.
                upgradedAddonLabels[count1++] = label(localAddon, newAddon);
            }
        }
        
        upgradedAddonLabels = ArrayUtil.trimToSize(
            upgradedAddonLabels, count1);
        
        // Mark addons to be simply removed: 
        
        discardedAddonLabels = new String[localAddons.length];
        int count2 = 0;
        
        // Local addons already flagged in the upgrade pass are skipped, so a replaced addon is
        // never also listed as discarded.
        for (Addon addon : localAddons) {
            if ((addon.flags & Addon.FLAG_REMOVE) == 0) {
                if (((addon.flags & Addon.FLAG_IS_OBSOLETE) != 0 ||
                     (addon.flags & Addon.FLAG_NOT_ALLOWED) != 0 ||
                     (addon.flags & Addon.FLAG_IS_DUPLICATE) != 0) &&
                    (addon.flags & Addon.FLAG_CANNOT_REMOVE) == 0) {
                    assert (addon.flags & Addon.FLAG_USER_INSTALL) != 0;
                    addon.flags |= Addon.FLAG_REMOVE;
                    
                    discardedAddonLabels[count2++] = label(addon, null);
                }
            }
        }
        
        discardedAddonLabels = ArrayUtil.trimToSize(
            discardedAddonLabels, count2);
        
		JFrame frameHost = app.getFrameHost();
        
        // Nothing was marked in either pass, so the user is told and no task list is returned.
        if (count1 == 0 && count2 == 0) {
            Alert.showInfo(frameHost, Msg.msg("noAddonsToBeUpgraded"));
            return null;
        } else {
            app.getPreferences().putBoolean("autoUpgradeAddonsPending", true);
            
            if (!confirm(frameHost, upgradedAddonLabels, discardedAddonLabels)) {
                return null;
            }
        }
        
        // Ensure that all dependencies have been resolved: 
        
        if (!InstallAddonsDialog.checkDependencies(
                localAddons, newAddons, false, frameHost)) {
            return null;
        } 
        
        // Removal tasks come first, then additions. Each group is sorted on its own with
        // Arrays.sort, which relies on the natural ordering of Addon. For example, 2 removals and
        // 3 additions give a 5-slot array: slots 0–1 are sorted among themselves, and so are slots
        // 2–4.
        ArrayList<Addon> list1 = new ArrayList<Addon>();
        for (Addon addon : localAddons) {
            if ((addon.flags & Addon.FLAG_REMOVE) != 0) {
                list1.add(addon);
            }
        }
        
        ArrayList<Addon> list2 = new ArrayList<Addon>();
        for (Addon addon : newAddons) {
            if ((addon.flags & Addon.FLAG_ADD) != 0) {
                list2.add(addon);
            }
        }
        
        // Stays null when neither list has an entry, which callers read the same way as a cancel.
        Addon[] results = null;
        
        int count3 = list1.size();
        int count4 = list2.size();
        if ((count3 + count4) != 0) {
            results = new Addon[count3 + count4];
            int k = 0;
            
            for (int i = 0; i < count3; ++i) {
                results[k++] = list1.get(i);
            }
            if (count3 > 1) {
                Arrays.sort(results, 0, count3);
            }
            
            for (int i = 0; i < count4; ++i) {
                results[k++] = list2.get(i);
            }
            if (count4 > 1) {
                Arrays.sort(results, count3, count3 + count4);
            }   
        }
        
        return results;
    }
    
    /**
     * Builds the report text for one addon: name, version and optional editor requirement. When
     * toAddon is given, an arrow and the new version follow.
     */
    private static final String label(Addon fromAddon, Addon toAddon)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(fromAddon.name);
        appendVersion(fromAddon, buffer);
        
        if (toAddon != null) {
            buffer.append(" \u2192 "); // U+2192.
            appendVersion(toAddon, buffer);
        }
        
        return buffer.toString();
    }
    
    private static final void appendVersion(Addon addon, StringBuilder buffer)
    {
        // Adds a leading space so the version is separated from the name or the arrow placed
        // before it.
        buffer.append(' ');
        buffer.append(addon.version.toString());
        
        // Adds e.g. " [ObdeLio XML Editor v9.5+]" when an editor version is set. The "+" appears
        // only when xxeVersionPlus is true.
        if (addon.xxeVersion != null) {
            buffer.append(" [");
            buffer.append("ObdeLio XML Editor");
            buffer.append(" v");
            buffer.append(addon.xxeVersion.toString());
            if (addon.xxeVersionPlus) {
                buffer.append('+');
            }
            buffer.append(']');
        }
    }
    
    /**
     * Shows the report in a modal option dialog with the buttons "later" and "ok", in that order,
     * and returns true only when "ok" is pressed.
     */
    private static boolean confirm(Component anchor, 
        String[] upgradedAddonLabels, String[] discardedAddonLabels)
    {
        String html = createReport(
            Msg.msg("addonsToBeUpgraded"), upgradedAddonLabels, 
            Msg.msg("addonsToBeDiscarded"), discardedAddonLabels);
        
        Object[] specificContent = Alert.createHTMLContent(
            Msg.msg("confirmAddonsUpgrade"),
            html, DialogUtil.pxDimension(600, 400));
        
        String cancelCaption = Msg.msg("later");
        String okCaption = Msg.msg("ok");
        
        // showOptionDialog returns the index of the chosen button, or CLOSED_OPTION (-1) when the
        // dialog is dismissed, so closing the window counts as "later".
        int answer = JOptionPane.showOptionDialog(
            DialogUtil.getDialogAnchor(anchor),
            specificContent, Alert.CONFIRM_LABEL,
            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
            new IconResource(Alert.class, "question.png"),
            new String[] {cancelCaption, okCaption}, okCaption);
        
        // Index of okCaption.
        return (answer == 1);
    }
    
    /**
     * Builds an HTML page with at most two sections, each a heading followed by a bullet list. An
     * empty section is left out entirely. Titles and labels go through XMLText.escapeXML, so
     * characters such as < or & in addon names cannot break the markup.
     */
    private static String createReport(
        String upgradedAddonTitle, String[] upgradedAddonLabels,
        String discardedAddonTitle, String[] discardedAddonLabels)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<html><body text='black' bgcolor='white'>\n");
        
        if (upgradedAddonLabels.length > 0) {
            buffer.append("<h5>");
            XMLText.escapeXML(upgradedAddonTitle, buffer);
            buffer.append("</h5>\n");
            
            buffer.append("<ul>\n");
            for (String label : upgradedAddonLabels) {
                buffer.append("<li>");
                XMLText.escapeXML(label, buffer);
                buffer.append('\n');
            }
            buffer.append("</ul>\n");
        }
        
        if (discardedAddonLabels.length > 0) {
            buffer.append("<h5>");
            XMLText.escapeXML(discardedAddonTitle, buffer);
            buffer.append("</h5>\n");
            
            buffer.append("<ul>\n");
            for (String label : discardedAddonLabels) {
                buffer.append("<li>");
                XMLText.escapeXML(label, buffer);
                buffer.append('\n');
            }
            buffer.append("</ul>\n");
        }
        
        buffer.append("</body></html>");
        return buffer.toString();
    }
}
