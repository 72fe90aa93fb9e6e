package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.CommandEnv;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Specifies the elements of a kind of simple table: the table bodies, the
 * rows (optionally with their role) and the cells, and optionally the
 * attributes giving the row and column spans of cells.
 * <p>
 * The specification is the value of a property, a list of
 * <i>key</i>=<i>value</i> pairs separated by whitespace, names having
 * the form <code>local</code> or <code>{uri}local</code>. Example:
 * <pre>table=simpletable row=sthead:header row=strow cell=stentry</pre>
 * Keys: <code>table</code>, <code>row</code> (value
 * <i>name</i>[<code>:header</code>|<code>:body</code>|<code>:footer</code>]),
 * <code>cell</code>, <code>rowSpan</code> and <code>columnSpan</code> (attribute
 * names). <code>table</code>, <code>row</code> and <code>cell</code> are 
 * required and may be repeated.
 */
public final class GenericTableSpec
{
    private final Name[] tableBodyNames;
    private final Name[] rowNames;
    private final Role[] rowRoles;
    private final Name[] cellNames;
    /*package*/ final Name rowSpanAttribute;
    /*package*/ final Name columnSpanAttribute;

    private GenericTableSpec(Name[] tableBodyNames, Name[] rowNames, 
                             Role[] rowRoles, Name[] cellNames,
                             Name rowSpanAttribute, Name columnSpanAttribute)
    {
        this.tableBodyNames = tableBodyNames;
        this.rowNames = rowNames;
        this.rowRoles = rowRoles;
        this.cellNames = cellNames;
        this.rowSpanAttribute = rowSpanAttribute;
        this.columnSpanAttribute = columnSpanAttribute;
    }

    /**
     * Parses the specification which is the value of specified property.
     *
     * @return the specification or null if the property is not set or
     * cannot be parsed; err[0] then contains the reason why.
     */
    public static GenericTableSpec parse(String propertyName, String[] err,
                                         CommandEnv env)
    {
        String value = env.getSystemProperty(propertyName);
        if (value == null) {
            err[0] = Msg.msg("noTableSpec", propertyName);
            return null;
        }

        ArrayList<Name> tableBodies = new ArrayList<Name>();
        ArrayList<Name> rows = new ArrayList<Name>();
        ArrayList<Role> roles = new ArrayList<Role>();
        ArrayList<Name> cells = new ArrayList<Name>();
        Name rowSpan = null;
        Name columnSpan = null;

        StringTokenizer tokens = new StringTokenizer(value);
        while (tokens.hasMoreTokens()) {
            String token = tokens.nextToken();
            int pos = token.indexOf('=');
            String key = (pos > 0) ? token.substring(0, pos) : "";
            String name = token.substring(pos + 1);

            Role role = null;
            if ("row".equals(key)) {
                int colon = name.lastIndexOf(':');
                if (colon > name.lastIndexOf('}') && !name.startsWith("xml:")) {
                    try {
                        role = Role.valueOf(name.substring(colon + 1).toUpperCase());
                    } catch (IllegalArgumentException ignored) {
                        err[0] = Msg.msg("invalidTableSpec", propertyName, token);
                        return null;
                    }
                    name = name.substring(0, colon);
                }
            }

            Name parsed = Name.fromString(name);
            if (parsed == null) {
                err[0] = Msg.msg("invalidTableSpec", propertyName, token);
                return null;
            }

            if ("table".equals(key)) {
                tableBodies.add(parsed);
            } else if ("row".equals(key)) {
                rows.add(parsed);
                roles.add(role);
            } else if ("cell".equals(key)) {
                cells.add(parsed);
            } else if ("rowSpan".equals(key)) {
                rowSpan = parsed;
            } else if ("columnSpan".equals(key)) {
                columnSpan = parsed;
            } else {
                err[0] = Msg.msg("invalidTableSpec", propertyName, token);
                return null;
            }
        }

        if (tableBodies.isEmpty() || rows.isEmpty() || cells.isEmpty()) {
            err[0] = Msg.msg("incompleteTableSpec", propertyName);
            return null;
        }

        return new GenericTableSpec(tableBodies.toArray(new Name[0]),
                                    rows.toArray(new Name[0]),
                                    roles.toArray(new Role[0]),
                                    cells.toArray(new Name[0]),
                                    rowSpan, columnSpan);
    }

    public Name[] getTableBodyNames()
    {
        return tableBodyNames.clone();
    }

    public boolean isTableBody(Element element)
    {
        return indexOf(tableBodyNames, element) >= 0;
    }

    public boolean isRow(Element element)
    {
        return indexOf(rowNames, element) >= 0;
    }

    public boolean isCell(Element element)
    {
        return indexOf(cellNames, element) >= 0;
    }

    /**
     * Returns the role of specified row, Role.BODY if the specification
     * gives it none; null if element is not a row.
     */
    public Role getRowRole(Element element)
    {
        int index = indexOf(rowNames, element);
        if (index < 0) {
            return null;
        }
        return (rowRoles[index] != null) ? rowRoles[index] : Role.BODY;
    }

    private static int indexOf(Name[] names, Element element)
    {
        Name name = element.getName();
        for (int i = 0; i < names.length; ++i) {
            if (names[i] == name) {
                return i;
            }
        }
        return -1;
    }
}
