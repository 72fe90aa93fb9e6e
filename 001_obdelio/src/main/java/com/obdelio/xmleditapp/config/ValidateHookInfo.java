/*
 * Loads and saves validation hooks of two kinds in one map that keeps insertion order. One kind is
 * a named hook built from a class element; the other is a Schematron hook keyed by "schematron "
 * plus its location URL. load chooses the path by element name. Both paths remove an existing key
 * before putting, so a redefinition moves to the end of the order. save writes each hook back as a
 * schematron or validateHook element according to its runtime class, and getValidateHooks returns
 * the hooks in map order.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmleditapp.validatehook.ValidateHook;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * LoadSave for &lt;configuration:validateHook name="N"&gt;&lt;class&gt;...&lt;/class&gt;
 * &lt;/validateHook&gt; and for &lt;configuration:schematron location="rules.sch"
 * phase="P"/&gt; (see {@link SchematronInfo}): the hooks run when a document is validated. A
 * later hook having the same name, or a Schematron having the same location, replaces the
 * earlier one.
 */
public final class ValidateHookInfo extends Info
{
    public static final Name VALIDATE_HOOK_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "validateHook");
    public static final Name SCHEMATRON_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "schematron");
    public static final Name PHASE_ATTRIBUTE = Name.get(Namespace.NONE, "phase");

    /**
     * Key: the hook name, or "schematron " followed by the location of the Schematron.
     */
    private final LinkedHashMap<String, ValidateHook> hooks =
        new LinkedHashMap<String, ValidateHook>();

    @Override
    public ValidateHookInfo copy()
    {
        ValidateHookInfo copy = new ValidateHookInfo();
        // The new map holds the same ValidateHook instances.
        copy.hooks.putAll(hooks);
        return copy;
    }

    public ValidateHook[] getValidateHooks()
    {
        return hooks.values().toArray(new ValidateHook[hooks.size()]);
    }

    @Override
    public boolean load(Element element, LoadContext context, List<LoadError> errors)
    {
        // Schematron elements take a separate path and need no name attribute.
        if (element.getName() == SCHEMATRON_ELEMENT) {
            return loadSchematron(element, errors);
        }

        String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0) {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "name");
            return false;
        }

        Element child = element.getChildElement(0);
        // The first child element must be a class element; otherwise the hook is rejected as
        // invalid.
        if (child == null || child.getName() != CLASS_ELEMENT) {
            LoadError.add(errors, element, "invalidElement", "validateHook");
            return false;
        }

        // ValidateHook.class is passed as the expected type, and a null result means the instance
        // could not be made.
        ValidateHook hook = InfoUtil.parseInstance(child, true, false, null,
                                                   ValidateHook.class, errors);
        if (hook == null) {
            return false;
        }

        // LinkedHashMap.put on an existing key keeps the old position, so removing first places
        // the redefined hook last.
        hooks.remove(name);
        hooks.put(name, hook);
        return true;
    }

    private boolean loadSchematron(Element element, List<LoadError> errors)
    {
        Location location = Location.parse(element, errors);
        if (location == null) {
            return false;
        }

        String phase = element.getTokenAttribute(PHASE_ATTRIBUTE, null);
        // An empty phase counts as absent, so save then omits the attribute.
        if (phase != null && phase.length() == 0) {
            phase = null;
        }

        // The key uses the resolved URL, so two location attributes that resolve to the same URL
        // replace each other.
        String key = "schematron " + location.url;
        hooks.remove(key);
        hooks.put(key, new SchematronHook(location, null, phase));
        return true;
    }

    @Override
    public boolean save(NamespaceToPrefixes n2p, Element parent)
    {
        for (java.util.Map.Entry<String, ValidateHook> entry : hooks.entrySet()) {
            ValidateHook hook = entry.getValue();
            Element e;

            // The runtime class picks the element type; every other hook is written as
            // validateHook, with its map key as the name.
            if (hook instanceof SchematronHook) {
                SchematronHook schematron = (SchematronHook) hook;
                e = new Element(SCHEMATRON_ELEMENT);
                e.putAttribute(LOCATION_ATTRIBUTE, schematron.schematronLocation.systemId);
                if (schematron.phaseString != null) {
                    e.putAttribute(PHASE_ATTRIBUTE, schematron.phaseString);
                }
            } else {
                e = new Element(VALIDATE_HOOK_ELEMENT);
                e.putAttribute(NAME_ATTRIBUTE, entry.getKey());
                InfoUtil.saveInstance(hook, e);
            }
            parent.appendChild(e);
        }
        // Returns false only when there are no hooks, in which case nothing was appended.
        return !hooks.isEmpty();
    }
}
