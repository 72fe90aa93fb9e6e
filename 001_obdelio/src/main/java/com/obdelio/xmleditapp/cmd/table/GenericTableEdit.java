package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.xmledit.control.CommandResult;
import com.obdelio.xmledit.view.DocumentView;

/**
 * The table editing command for the tables described by a
 * {@link GenericTableSpec}. Its parameter is the name of the property 
 * containing the specification, followed by the name of the operation
 * (e.g. <code>insertRowAfter</code>).
 */
public class GenericTableEdit extends TableEditCommand
{
    public GenericTableEdit()
    {
        super(null);
    }

    /**
     * Returns the factory used for specified tables.
     */
    protected TableEditorFactory createTableEditorFactory(GenericTableSpec tableSpec)
    {
        GenericTableEditorFactory factory = 
            new GenericTableEditorFactory(new GenericTableEditor(tableSpec));
        factory.tableSpec = tableSpec;
        return factory;
    }

    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
        String[] split = splitParameter(parameter);
        if (split == null) {
            return false;
        }

        String[] err = new String[1];
        GenericTableSpec tableSpec = 
            GenericTableSpec.parse(split[0], err, view.getCommandEnv());
        if (tableSpec == null) {
            return false;
        }
        tableEditorFactory = createTableEditorFactory(tableSpec);

        return super.prepare(view, split[1], x, y);
    }

    public CommandResult doExecute(DocumentView view, String parameter, 
                                   int x, int y)
    {
        String[] split = splitParameter(parameter);
        CommandResult result = super.doExecute(view, split[1], x, y);

        // The repeat parameter includes the property name.
        if (result.details instanceof String[] && 
            ((String[]) result.details).length == 2) {
            String[] details = (String[]) result.details;
            result = CommandResult.success(result.value, 
                                           split[0] + " " + details[0], 
                                           details[1]);
        }
        return result;
    }

    private static String[] splitParameter(String parameter)
    {
        if (parameter == null) {
            return null;
        }
        parameter = parameter.trim();
        int pos = parameter.indexOf(' ');
        if (pos < 0) {
            return null;
        }
        return new String[] { parameter.substring(0, pos), 
                              parameter.substring(pos + 1).trim() };
    }
}
