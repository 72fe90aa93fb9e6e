/*
 * Describes a menu as a label plus an array of child item descriptions, which may include nested
 * menus, and copy makes a deep copy of that tree.
 */
package com.obdelio.xmledit.control;

public final class CommandMenuSpec extends CommandItemSpec
{
    public CommandMenuSpec(String label, CommandItemSpec[] items)
    {
        super(label, null, null);
        this.items = items;
    }

    public CommandMenuSpec copy()
    {
        return (CommandMenuSpec) doCopy();
    }

    @Override
    protected CommandItemSpec doCopy()
    {
        final CommandMenuSpec using;

        try {
            using = (CommandMenuSpec) clone();
        } catch (CloneNotSupportedException cnse) {
            // A refused clone yields null, which copy() passes straight on to its caller.
            return null;
        }

        using.items = new CommandItemSpec[items.length];

        for (int i = 0; i < items.length; ++i) {
            using.items[i] = items[i].doCopy();
        }

        return using;
    }

    public CommandItemSpec[] items;
}
