/*
 * Shows the web search services as an ordered list in a preferences sheet and lets the user add,
 * edit, remove, reset and drag-reorder them. fillPane(Preferences) loads the list from the
 * "WebSearch.services" key, or from the default specs when that key is absent. validatePane writes
 * the list back in display order as flat name/URI pairs. applyPreferences then asks the web search
 * menu items part to pick up the change. initApp must run before fillPane, resetServices or
 * applyPreferences, because they all read the app field.
 */
package com.obdelio.xmleditapp.desktop.help;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.guiutil.ReorderJList;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.cmd.help.WebSearch;
import com.obdelio.xmleditapp.cmd.help.WebSearchService;
import com.obdelio.xmleditapp.desktop.App;
import com.obdelio.xmleditapp.desktop.AppPart;
import com.obdelio.xmleditapp.desktop.AppPreferencesSheet;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Preferences sheet for adding/editing web search services.
 */
public class WebSearchOptions extends AppPreferencesSheet
{
    /**
     * Set by initApp. fillPane(Preferences), resetServices and applyPreferences dereference it, so
     * it must be set before the sheet is filled.
     */
    private App app;

    private DefaultListModel<WebSearchService> serviceListModel;
    private JList<WebSearchService> serviceList;
    private JButton addServiceButton;
    private JButton editServiceButton;
    private JButton removeServiceButton;
    private JButton resetServicesButton;

    public WebSearchOptions()
    {
        super("webSearch", Msg.msg("webSearch.title"));
    }

    @Override protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new GridBagLayout());

        // One listener serves all four buttons and dispatches on the action command string each
        // button is given below; any other command is ignored.
        ActionListener listener =
            new ActionListener() {
                @Override public void actionPerformed(ActionEvent e)
                {
                    String command = e.getActionCommand();

                    if ("addService".equals(command)) {
                        addService();
                    } else if ("editService".equals(command)) {
                        editService();
                    } else if ("removeService".equals(command)) {
                        removeService();
                    } else if ("resetServices".equals(command)) {
                        resetServices();
                    }
                }
            };

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.top = 5;
        gc.insets.left = 5;
        gc.anchor = GridBagConstraints.NORTHWEST;

        JLabel lbl = new JLabel(Msg.msg("webSearch.serviceList"));
        gc.gridx = 0;
        gc.gridy = 0;
        gc.gridwidth = 2;
        gc.insets.right = 5;
        pane.add(lbl, DialogUtil.px(gc));

        serviceListModel = new DefaultListModel<WebSearchService>();
        serviceList = new JList<WebSearchService>(serviceListModel);
        serviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The prototype's 40-character name fixes the list's cell size up front, so the list keeps
        // a stable width instead of measuring every service name.
        WebSearchService prototype =
            new WebSearchService(
                "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx", "");
        serviceList.setPrototypeCellValue(prototype);
        serviceList.setVisibleRowCount(10);
        serviceList.setCellRenderer(new ServiceRenderer());
        serviceList.addListSelectionListener(
            new ListSelectionListener() {
                @Override public void valueChanged(ListSelectionEvent e)
                {
                    // Skips events fired while a selection gesture is still in progress, so the
                    // Edit/Remove buttons follow only the settled selection.
                    if (e.getValueIsAdjusting()) {
                        return;
                    }

                    boolean enabled = (serviceList.getSelectedIndex() >= 0);
                    editServiceButton.setEnabled(enabled);
                    removeServiceButton.setEnabled(enabled);
                }
            }
        );
        serviceList.addMouseListener(
            new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e)
                {
                    // locationToIndex returns -1 only for an empty list. editService acts on the
                    // current selection, which the first click of the double-click has already
                    // set.
                    if (e.getClickCount() == 2 &&
                        serviceList.locationToIndex(e.getPoint()) >= 0) {
                        editService();
                    }
                }
            }            
        );
        // Drag-and-drop changes the model order, and validatePane saves services in exactly that
        // order.
        ReorderJList.initDnD(serviceList);

        JScrollPane scroller = DialogUtil.createScrollPane(serviceList);
        // The scroll pane spans four rows in column 0, so the four buttons below stack beside it
        // in column 1.
        gc.gridy++;
        gc.gridwidth = 1;
        gc.gridheight = 4;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gc.insets.top = 2;
        gc.insets.right = 0;
        pane.add(scroller, DialogUtil.px(gc));

        addServiceButton = new JButton(Msg.msg("webSearch.addService"));
        addServiceButton.setActionCommand("addService");
        addServiceButton.addActionListener(listener);
        gc.gridx++;
        gc.weightx = 0.0;
        gc.gridheight = 1;
        gc.insets.left = 2;
        gc.insets.right = 5;
        pane.add(addServiceButton, DialogUtil.px(gc));

        editServiceButton = new JButton(Msg.msg("webSearch.editService"));
        editServiceButton.setActionCommand("editService");
        editServiceButton.addActionListener(listener);
        gc.gridy++;
        pane.add(editServiceButton, DialogUtil.px(gc));

        removeServiceButton = new JButton(Msg.msg("webSearch.removeService"));
        removeServiceButton.setActionCommand("removeService");
        removeServiceButton.addActionListener(listener);
        gc.gridy++;
        pane.add(removeServiceButton, DialogUtil.px(gc));

        resetServicesButton = new JButton(Msg.msg("webSearch.resetServices"));
        resetServicesButton.setActionCommand("resetServices");
        resetServicesButton.addActionListener(listener);
        gc.gridy++;
        pane.add(resetServicesButton, DialogUtil.px(gc));

        HintLabel hint = new HintLabel(Msg.msg("webSearch.reorderServicesHint"));
        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        gc.insets.left = 5;
        gc.insets.bottom = 5;
        pane.add(hint, DialogUtil.px(gc));

        return pane;
    }

    /**
     * Renders each service as its name with an icon to the left. Values that are not
     * WebSearchService are shown as they are, with no icon.
     */
    private static final class ServiceRenderer extends DefaultListCellRenderer
    {
        public ServiceRenderer()
        {
            setHorizontalTextPosition(SwingConstants.RIGHT);
            setIconTextGap(AWTUtil.px(5));
        }

        @Override public Component getListCellRendererComponent(
            JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
        {
            WebSearchService service;
            Object name;
            IconResource icon;

            if (value == null || !(value instanceof WebSearchService)) {
                name = value;
                icon = null;
            } else {
                service = (WebSearchService) value;
                name = service.name;
                // The icon is chosen from the request URI, not from the service name.
                icon = WebSearchMenuItems.getServiceIcon(service.requestURI);
            }

            // The superclass call sets the text and resets the icon for non-Icon values, so the
            // service icon must be set after it.
            super.getListCellRendererComponent(
                list, name, index, isSelected, cellHasFocus);
            setIcon(icon);
            // The disabled icon is set too, so the icon still shows when the list is disabled.
            setDisabledIcon(icon);
            return this;
        }
    }

    public void addService()
    {
        WebSearchServiceEditor editor =
            createEditor(DialogUtil.dialogTitle(
                             Msg.msg("webSearch.addService")));
        // A null result means the user cancelled the editor, and the list is left untouched.
        WebSearchService newService = editor.edit(null);

        if (newService == null) {
            return;
        }

        addOrReplaceService(newService);
    }

    private WebSearchServiceEditor createEditor(String title)
    {
        return new WebSearchServiceEditor(getPane(), title);
    }

    /**
     * Matches names case-insensitively: the first match is replaced in place and keeps its
     * position, otherwise the service is appended. With [Google, Wiktionary], adding "wiktionary"
     * replaces index 1, while adding "Bing" appends at index 2 (the old size n). The affected row
     * is then selected, scrolled into view and the Edit/Remove buttons are enabled.
     */
    private void addOrReplaceService(WebSearchService newService)
    {
        int added = -1;
        String newServiceName = newService.name;
        int n = serviceListModel.getSize();

        for (int i = 0; i < n; ++i) {
            WebSearchService service = serviceListModel.getElementAt(i);

            if (service.name.equalsIgnoreCase(newServiceName)) {
                serviceListModel.setElementAt(newService, i);
                added = i;
                break;
            }
        }

        if (added < 0) {
            serviceListModel.addElement(newService);
            added = n;
        }

        serviceList.setSelectedIndex(added);
        serviceList.ensureIndexIsVisible(added);
        editServiceButton.setEnabled(true);
        removeServiceButton.setEnabled(true);
    }

    public void editService()
    {
        WebSearchService oldService = serviceList.getSelectedValue();
        // The index is read with the value so the original row can be removed if the service is
        // renamed.
        int oldIndex = serviceList.getSelectedIndex();

        if (oldService == null) {
            return;
        }

        WebSearchServiceEditor editor =
            createEditor(DialogUtil.dialogTitle(
                             Msg.msg("webSearch.editService")));
        WebSearchService newService = editor.edit(oldService);

        if (newService == null) {
            return;
        }

        // A rename removes the old row first, so addOrReplaceService then appends the service or
        // overwrites another row with the same new name. With [Google, Bing], renaming Google to
        // "Search" gives [Bing, Search]. An unchanged name, ignoring case, is replaced in place.
        if (!newService.name.equalsIgnoreCase(oldService.name)) {
            serviceListModel.removeElementAt(oldIndex);
        }
        addOrReplaceService(newService);
    }

    public void removeService()
    {
        int index = serviceList.getSelectedIndex();

        if (index < 0) {
            return;
        }

        serviceListModel.removeElementAt(index);
        serviceList.clearSelection();
        // After the removal, scrolls to the removed position so the neighbouring rows stay in
        // view.
        serviceList.ensureIndexIsVisible(index);
        editServiceButton.setEnabled(false);
        removeServiceButton.setEnabled(false);
    }

    /**
     * Replaces only the displayed list with the defaults; nothing is stored until validatePane
     * runs.
     */
    public void resetServices()
    {
        String[] specs = WebSearch.getDefaultServiceSpecs(app.getCommandEnv());
        fillPane(specs);
    }

    @Override public void focusPane()
    {
        addServiceButton.requestFocus();
    }

    @Override public void fillPane(Preferences prefs)
    {
        String[] specs = prefs.getStrings("WebSearch.services", null);

        if (specs == null) {
            specs = WebSearch.getDefaultServiceSpecs(app.getCommandEnv());
        }

        fillPane(specs);
    }

    /**
     * Converts the specs with WebSearch.toServices and replaces the whole model. It then clears
     * the selection, scrolls to the top and disables Edit/Remove, because nothing is selected.
     */
    private void fillPane(String[] specs)
    {
        WebSearchService[] services = WebSearch.toServices(specs);

        serviceListModel.removeAllElements();
        for (WebSearchService service : services) {
            serviceListModel.addElement(service);
        }

        serviceList.clearSelection();
        serviceList.ensureIndexIsVisible(0);
        editServiceButton.setEnabled(false);
        removeServiceButton.setEnabled(false);
    }

    /**
     * Flattens the list in display order into pairs: two services give [name0, uri0, name1, uri1].
     * Field checks happen in the editor dialog, so this always returns true.
     */
    @Override public boolean validatePane(Preferences prefs)
    {
        int n = serviceListModel.getSize();
        String[] specs = new String[2 * n];

        for (int i = 0; i < n; ++i) {
            WebSearchService service = serviceListModel.getElementAt(i);
            specs[2 * i] = service.name;
            specs[2 * i + 1] = service.requestURI;
        }

        prefs.putStrings("WebSearch.services", specs);
        return true;
    }

    @Override public void applyPreferences(Preferences prefs)
    {
        // Forwards only to the part registered as "webSearchMenuItems" when it is a
        // WebSearchMenuItems; otherwise nothing happens.
        AppPart part = app.getPart("webSearchMenuItems");

        if (part != null && (part instanceof WebSearchMenuItems)) {
            part.applyPreferences();
        }
    }

    @Override public void initApp(App app)
    {
        this.app = app;
    }

    @Override public App getApp()
    {
        return app;
    }
}
