package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.ProgressMonitor;

/**
 * Choices made of list items which may take time to compute: {@link #doLoadItems} is invoked once,
 * when the choices are first needed, and its result is kept.
 */
public abstract class SlowChoicesBase implements AutoCompletion.SlowChoices
{
    /**
     * When true, only the items starting with the prefix are listed; otherwise all the items are
     * listed, the first one starting with the prefix being selected.
     */
    protected final boolean slowList;

    private SetAttribute.ListItem[] items;

    protected SlowChoicesBase(boolean slowList)
    {
        this.slowList = slowList;
    }

    /**
     * Computes the items. monitor may be null.
     */
    protected abstract SetAttribute.ListItem[] doLoadItems(ProgressMonitor monitor);

    /**
     * Returns the items, computing them the first time.
     */
    public synchronized SetAttribute.ListItem[] loadItems(ProgressMonitor monitor)
    {
        if (items == null) {
            if (monitor != null)
                monitor.start();
            try {
                items = doLoadItems(monitor);
            } finally {
                if (monitor != null)
                    monitor.stop();
            }
            if (items == null)
                items = SetAttribute.NO_LIST_ITEMS;
        }
        return items;
    }

    public void getChoices(String prefix, AutoCompletion.ChoiceList result)
    {
        getChoices(prefix, result, null);
    }

    public void getChoices(String prefix, AutoCompletion.ChoiceList result,
                           ProgressMonitor monitor)
    {
        SetAttribute.ListItem[] all = loadItems(monitor);

        if (slowList) {
            AutoCompletion.minimalChoiceList(all, prefix, result);
        } else {
            new AutoCompletion.SimpleChoices(all).getChoices(prefix, result);
        }
    }

    public boolean choiceListDependsOnPrefix()
    {
        return slowList;
    }
}
