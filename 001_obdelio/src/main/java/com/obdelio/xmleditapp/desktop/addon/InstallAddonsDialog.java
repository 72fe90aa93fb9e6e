/*
 * Modal two-tab dialog: the first tab lists available add-ons to install and the second lists
 * installed add-ons to uninstall. getInstallTasks fills both panes, then blocks in setVisible
 * until ok or cancel hides the dialog, and returns the tasks field. ok first marks installed
 * add-ons that a selected upgrade replaces for removal. It then validates the selection with
 * checkDependencies, which may add required add-ons after the user confirms. Finally it builds the
 * task array with removals before additions. checkDependencies is a package-level static and holds
 * no dialog state.
 */
package com.obdelio.xmleditapp.desktop.addon;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmleditapp.desktop.App;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class InstallAddonsDialog extends DialogBase
{
    public InstallAddonsDialog(Component dialogAnchor, String title, App app) {
        // Being modal is what makes setVisible(true) in getInstallTasks block until ok or cancel.
        super(dialogAnchor, title, true/*isModal*/);

        this.app = app;

        initialize(dialogAnchor, 95/*percentOfScreenSize*/);
        setHelpId("install_addons_dialog");
        initGlassPane();
    }

    private final App app;
    private JTabbedPane tabs;
    private InstallAddonsPane addPane;
    private InstallAddonsPane removePane;

    /**
     * The install tab has index 0 and the uninstall tab index 1, matching the indexes passed to
     * setMnemonicAt. A mnemonic is set only when its upper-cased character is an ASCII letter.
     */
    protected Component createForm() {
        tabs = new JTabbedPane(SwingConstants.TOP);

        addPane = new InstallAddonsPane(false,
                                        app);
        String label = Msg.msg("install");
        tabs.add(DialogUtil.buttonLabel(label), addPane);
        char mnemonic = DialogUtil.buttonMnemonic(label);
        mnemonic = Character.toUpperCase(mnemonic);
        if (mnemonic >= 'A' && mnemonic <= 'Z') {
            tabs.setMnemonicAt(0, mnemonic);
        }

        removePane = new InstallAddonsPane(true,
                                           app);
        label = Msg.msg("uninstall");
        tabs.add(DialogUtil.buttonLabel(label), removePane);
        mnemonic = DialogUtil.buttonMnemonic(label);
        mnemonic = Character.toUpperCase(mnemonic);
        if (mnemonic >= 'A' && mnemonic <= 'Z') {
            tabs.setMnemonicAt(1, mnemonic);
        }

        return tabs;
    }

    private Addon[] tasks;

    /**
     * Each call reuses the same panes with fresh arrays and reselects the install tab. The OK
     * button becomes the default button.
     */
    public Addon[] getInstallTasks(Addon[] installedAddons,
                                   Addon[] availableAddons) {
        removePane.setAddons(installedAddons);
        addPane.setAddons(availableAddons);

        tabs.setSelectedIndex(0);
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        removePane.setDividerLocation(.5);
        addPane.setDividerLocation(.5);
        tabs.requestFocus();

        // Reset before showing, so closing the dialog any way other than through ok returns null.
        tasks = null;

        setVisible(true);
        return tasks;
    }

    /**
     * If checkDependencies fails, the dialog stays open. The FLAG_REMOVE marks set by the upgrade
     * loop remain on the installed Addon objects.
     */
    public void ok() {
        // For each available add-on selected for installation and having
        // FLAG_IS_UPGRADE set, mark the matching installed add-ons for removal.
        Addon[] oldAddons = removePane.getAddons();
        Addon[] availableAddons = addPane.getAddons();
        for (Addon available : availableAddons) {
            if ((available.flags & Addon.FLAG_ADD) == 0) {
                continue;
            }

            if ((available.flags & Addon.FLAG_IS_UPGRADE) == 0) {
                continue;
            }

            for (Addon old : oldAddons) {
                if (available.isSameAddonAs(old)) {
                    old.flags |= Addon.FLAG_REMOVE;
                }
            }
        }

        boolean ok = checkDependencies(oldAddons, availableAddons, true,
                                       InstallAddonsDialog.this);
        if (!ok) {
            // Do not dispose this dialog.
            return;
        }

        // Collected after checkDependencies, so required add-ons it flagged with FLAG_ADD are
        // included.
        ArrayList removeTasks = new ArrayList();
        for (Addon addon : oldAddons) {
            if ((addon.flags & Addon.FLAG_REMOVE) != 0) {
                removeTasks.add(addon);
            }
        }

        ArrayList addTasks = new ArrayList();
        for (Addon addon : availableAddons) {
            if ((addon.flags & Addon.FLAG_ADD) != 0) {
                addTasks.add(addon);
            }
        }

        int remove = removeTasks.size();
        int add = addTasks.size();

        // An empty selection returns null, the same result as cancel.
        if (remove + add == 0) {
            tasks = null;
        } else {
            // Removals fill the front of the array and additions the rest. Each group is sorted
            // separately by Addon's natural ordering.
            tasks = new Addon[remove + add];
            int i = 0;

            for (int j = 0; j < remove; ++j) {
                tasks[i++] = (Addon) removeTasks.get(j);
            }
            if (remove > 1) {
                Arrays.sort(tasks, 0, remove);
            }

            for (int j = 0; j < add; ++j) {
                tasks[i++] = (Addon) addTasks.get(j);
            }
            if (add > 1) {
                Arrays.sort(tasks, remove, remove + add);
            }
        }

        setVisible(false);
        dispose();
    }

    public void cancel() {
        // Clears tasks so the caller sees null after the modal wait ends.
        tasks = null;

        setVisible(false);
        dispose();
    }

    //-----------------------------------------------------------------------

    private enum State {UNKNOWN, INSTALLED, INSTALL};

    /**
     * Tracks one add-on name during a dependency check. Each setter keeps only its first value. If
     * A and B both require C, requiredBy stays at whichever of A or B was processed first. State,
     * once INSTALLED or INSTALL, never returns to UNKNOWN.
     */
    private static final class AddonEntry
    {
        public String name;
        public State state;
        public String requiredBy;
        public String excludedBy;

        public AddonEntry(String name) {
            this.name = name;
            state = State.UNKNOWN;
        }

        public void setState(State state) {
            if (this.state == State.UNKNOWN) {
                this.state = state;
            }
        }

        public void setRequiredBy(String by) {
            if (requiredBy == null) {
                requiredBy = by;
            }
        }

        public void setExcludedBy(String by) {
            if (excludedBy == null) {
                excludedBy = by;
            }
        }
    }

    /**
     * Entries start as INSTALLED for installed add-ons that are kept, or INSTALL for add-ons being
     * added. Names reached only through requires or excludes stay UNKNOWN. A conflict is a
     * required name that is unknown and cannot be installed, or an excluded name that is present
     * or required. The first loop stops at the first conflict, and the error report below then
     * lists every problem. Returns true when the selection can proceed.
     */
    static boolean checkDependencies(Addon[] currentAddons,
                                     Addon[] newAddons,
                                     boolean autoInstall,
                                     Component parent) {
        HashMap map = new HashMap();

        for (Addon addon : currentAddons) {
            if ((addon.flags & Addon.FLAG_REMOVE) == 0) {
                AddonEntry e = new AddonEntry(addon.name);
                e.setState(State.INSTALLED);
                map.put(e.name, e);
            }
        }

        // New add-ons replace current ones with the same name. addDependencies removes each entry
        // it follows, so an add-on's requirements are expanded at most once per call and cycles
        // end. For example, when A requires B and B requires A, the walk starts at A, takes B out
        // and expands it, then takes A out and expands it once; that second pass finds B already
        // gone and stops.
        HashMap addonMap = new HashMap();
        for (Addon addon : currentAddons) {
            addonMap.put(addon.name, addon);
        }
        for (Addon addon : newAddons) {
            addonMap.put(addon.name, addon);
        }

        for (Addon addon : currentAddons) {
            if ((addon.flags & Addon.FLAG_REMOVE) == 0) {
                addDependencies(addon, map, addonMap);
            }
        }

        for (Addon addon : newAddons) {
            if ((addon.flags & Addon.FLAG_ADD) != 0) {
                AddonEntry e = new AddonEntry(addon.name);
                e.setState(State.INSTALL);
                map.put(e.name, e);
            }
        }

        for (Addon addon : newAddons) {
            if ((addon.flags & Addon.FLAG_ADD) != 0) {
                addDependencies(addon, map, addonMap);
            }
        }

        ArrayList requiredDepNames = new ArrayList();
        ArrayList requiredDepAddons = new ArrayList();
        boolean conflict = false;

        for (Iterator iter = map.values().iterator(); iter.hasNext();) {
            AddonEntry e = (AddonEntry) iter.next();

            // Suppose X is being added and requires Y, which is neither installed nor selected. If
            // Y is among the available add-ons, it is queued for automatic installation. If Y is
            // absent, that is a conflict.
            if (e.requiredBy != null && e.state == State.UNKNOWN) {
                boolean found = false;
                for (Addon addon : newAddons) {
                    if (e.name.equals(addon.name)) {
                        requiredDepNames.add(e);
                        requiredDepAddons.add(addon);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    conflict = true;
                    break;
                }
            }

            if (e.excludedBy != null) {
                if (e.state != State.UNKNOWN || e.requiredBy != null) {
                    conflict = true;
                    break;
                }
            }
        }

        if (!conflict) {
            int nRequiredDep = requiredDepAddons.size();
            if (nRequiredDep == 0) {
                return true;
            }

            // Without autoInstall, unmet requirements that could be satisfied are accepted as they
            // are, with no flags changed.
            if (!autoInstall) {
                return true;
            }

            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < nRequiredDep; ++i) {
                AddonEntry e = (AddonEntry) requiredDepNames.get(i);
                if (i > 0) {
                    buf.append('\n');
                }
                buf.append(Msg.msg("requiredAddon", e.name, e.requiredBy));
            }

            // Confirming sets FLAG_ADD on each required add-on. Refusing returns false, so ok
            // keeps the dialog open.
            if (Alert.confirm(parent,
                              Msg.msg("autoInstallRequiredAddons", buf.toString()))) {
                for (int i = 0; i < nRequiredDep; ++i) {
                    Addon req = (Addon) requiredDepAddons.get(i);
                    req.flags |= Addon.FLAG_ADD;
                }
                return true;
            } else {
                return false;
            }
        }

        // Reached only on a conflict. Each problem gets its own paragraph. A missing requirement
        // that is available gets the "must install" hint. One that is installed but being removed
        // gets the "don't uninstall" hint.
        StringBuilder buf = new StringBuilder();
        int nerror = 0;

        for (Iterator iter = map.values().iterator(); iter.hasNext();) {
            AddonEntry e = (AddonEntry) iter.next();

            if (e.requiredBy != null && e.state == State.UNKNOWN) {
                if (buf.length() > 0) {
                    buf.append("\n\n");
                }

                buf.append(Msg.msg("addonIsRequiredBy", e.name, e.requiredBy));

                boolean newAddon = false;
                for (Addon addon : newAddons) {
                    if (e.name.equals(addon.name)) {
                        newAddon = true;
                        break;
                    }
                }

                if (!newAddon) {
                    boolean oldAddon = false;
                    for (Addon addon : currentAddons) {
                        if (e.name.equals(addon.name)) {
                            oldAddon = true;
                            break;
                        }
                    }

                    if (oldAddon) {
                        buf.append(' ');
                        buf.append(Msg.msg("dontUninstallAddon"));
                    }
                } else {
                    buf.append(' ');
                    buf.append(Msg.msg("mustInstallAddon"));
                }

                ++nerror;
            }

            if (e.excludedBy != null) {
                if (e.state != State.UNKNOWN) {
                    if (buf.length() > 0) {
                        buf.append("\n\n");
                    }

                    buf.append(Msg.msg("addonIsExcludedBy", e.name,
                                       e.excludedBy));
                    ++nerror;
                }
            }
        }

        Alert.showError(parent,
                        Msg.msg("installAddonConflicts",
                                Integer.toString(nerror)),
                        buf.toString(), true, 10, 50);
        return false;
    }

    /**
     * Records this add-on as the requirer or excluder of each named add-on, creating UNKNOWN
     * entries for names not yet seen. It then recurses only into required add-ons still present in
     * addonMap, so requirements of requirements are recorded. Excluded names are not followed.
     */
    private static void addDependencies(Addon addon,
                                        HashMap requirementMap,
                                        HashMap addonMap) {
        String[] required = addon.requires;
        String[] excluded = addon.excludes;

        if (required != null) {
            for (String name : required) {
                AddonEntry e = (AddonEntry) requirementMap.get(name);
                if (e == null) {
                    e = new AddonEntry(name);
                    requirementMap.put(e.name, e);
                }
                e.setRequiredBy(addon.name);
            }
        }

        if (excluded != null) {
            for (String name : excluded) {
                AddonEntry e = (AddonEntry) requirementMap.get(name);
                if (e == null) {
                    e = new AddonEntry(name);
                    requirementMap.put(e.name, e);
                }
                e.setExcludedBy(addon.name);
            }
        }

        if (required != null) {
            for (String name : required) {
                Addon depAddon = (Addon) addonMap.remove(name);
                if (depAddon != null) {
                    addDependencies(depAddon, requirementMap, addonMap);
                }
            }
        }
    }
}
