/*
 * Checks XML Schema unique, key and keyref identity constraints across a document in one call to
 * check. check resets the per-run state and runs the inherited traverse; handleElement is the
 * per-element callback where each declared constraint is evaluated. apply turns the selector's
 * results into one KeySequence per selected element, built from typed field values. Unique and key
 * sequences are pooled by constraint name in definedKeysByName. Keyref sequences are only recorded
 * during the walk and matched after it ends, so a key may be declared before or after the keyref
 * that uses it. Any reported violation clears checked, which check returns.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;

/*
 *	<xs:unique>
 *	<xs:key>
 *	<xs:keyref>
 */
final class IdentityConstraintChecker extends ElementHandler {
    /**
     * Context passed to every schema declaration lookup in apply; it is set only while check runs.
     */
    private Element validationRoot;
    private ValidationErrors errors;

    /**
     * Scratch map cleared at the start of each checkUnique or checkKey call, so duplicates are
     * detected only among the sequences one constraint selects under one element.
     */
    private HashMap<KeySequence, KeySequence> uniques;
    /**
     * Keyed by Name identity, so a keyref finds its key only when its referencedKey is the same
     * Name instance as the key's name. Each entry holds every complete sequence any unique or key
     * of that name produced anywhere in the document.
     */
    private IdentityHashMap<Name, HashMap<KeySequence, KeySequence>> definedKeysByName;
    /**
     * Keyref sequences deferred until traversal has finished and every key has been collected.
     */
    private ArrayList<KeyrefRecord> keyrefRecords;

    /**
     * Set true at the start of check and cleared by each reported violation; it becomes the result
     * of check.
     */
    private boolean checked;

    /**
     * Holds the complete sequences selected by one keyref on one element, together with the name
     * of the key they must match.
     */
    private static final class KeyrefRecord {
        public final Name referencedKey;
        public final KeySequence[] keySequences;

        public KeyrefRecord(Name referencedKey, KeySequence[] keySequences) {
            this.referencedKey = referencedKey;
            this.keySequences = keySequences;
        }
    }

    public IdentityConstraintChecker(Schema schema) {
        super(schema);
    }

    /**
     * root and validationRoot go to traverse; validationRoot also serves as the lookup context for
     * declarations in apply.
     */
    public boolean check(Element root, Element validationRoot,
            ValidationErrors errors) {
        this.validationRoot = validationRoot;
        this.errors = errors;

        uniques = new HashMap<KeySequence, KeySequence>();
        definedKeysByName =
            new IdentityHashMap<Name, HashMap<KeySequence, KeySequence>>();
        keyrefRecords = new ArrayList<KeyrefRecord>();

        checked = true;
        traverse(root, validationRoot);

        // A keyref sequence passes only if an equal sequence was stored under the referenced name.
        // If no unique or key of that name produced a complete sequence, keys is null and every
        // sequence in the record is reported.
        for (int r = 0, rcount = keyrefRecords.size(); r < rcount; ++r) {
            KeyrefRecord record = keyrefRecords.get(r);
            KeySequence[] keyref = record.keySequences;
            HashMap<KeySequence, KeySequence> keys = 
                definedKeysByName.get(record.referencedKey);

            for (int i = 0; i < keyref.length; ++i) {
                KeySequence ks = keyref[i];

                if (keys == null || !keys.containsKey(ks)) {
                    // cvc-identity-constraint.4.3
                    errors.append(
                        ks.selected, "cvc-identity-constraint.4.3",
                        Msg.msg("badKeyref", ks.toString()));
                    checked = false;
                }
            }
        }

        // Cleared so that no document objects stay reachable after check returns; the next call
        // builds fresh maps.
        this.validationRoot = null;
        this.errors = null;

        uniques = null;
        definedKeysByName = null;
        keyrefRecords = null;

        return checked;
    }

    /**
     * Always returns null. Elements without a declaration or without constraints are skipped.
     * Constraints are handled in declaration order, which is harmless because keyrefs are only
     * matched at the end of check.
     */
    protected Object handleElement(final Element elem0,
            final ElementDeclaration decl, final Type elemType) {
        if (decl == null) {
            return null;
        }

        IdentityConstraint[] ics = decl.getIdentityConstraints();
        if (ics == null || ics.length == 0) {
            return null;
        }

        for (int i = 0; i < ics.length; ++i) {
            IdentityConstraint ic = ics[i];

            KeySequence[] keySequences = apply(ic, elem0);

            switch (ic.type) {
            case UNIQUE:
                checkUnique(ic.name, keySequences);
                break;
            case KEY:
                checkKey(ic.name, keySequences);
                break;
            case KEYREF:
                recordKeyref(ic.referencedKey, keySequences);
                break;
            default:
                // An unrecognised constraint type aborts the run with an exception instead of a
                // validation error.
                throw new RuntimeException(
                    "unknown IdentityConstraint type " + ic.type);
            }
        }

        return null;
    }

    /**
     * Each selected node is cast to Element, so the selector must yield only elements. Each
     * KeySequence has one Value slot per field. A slot stays null when its field selects nothing
     * or only nodes that yield no value.
     */
    private KeySequence[] apply(final IdentityConstraint ic, final Element elem) {
        XNode[] selected = ic.selector.select(elem);

        KeySequence[] keySequences = new KeySequence[selected.length];
        XPath[] fields = ic.fields;

        for (int s = 0; s < selected.length; ++s) {
            Element elem2 = (Element)selected[s];
            Value[] value = new Value[fields.length];

            for (int f = 0; f < fields.length; ++f) {
                XNode[] nodes = fields[f].select(elem2, true);
                value[f] = null;

                if (nodes.length == 0) {
                    continue;
                }

                boolean invalid = false;
                boolean dup = false;

                // A field may contribute at most one value. The first non-null value fills the
                // slot; a second one sets dup and stops the scan. For example, a field selecting
                // two attributes that both have values produces badField2.
                for (int n = 0; n < nodes.length; ++n) {
                    Value thisValue = null;
                    Type thisType = null;
                    DataType thisDataType = null;

                    // An attribute's declaration is found through its owning element. An
                    // undeclared attribute that has a value is invalid. A declared attribute with
                    // no value takes the declaration's default value.
                    if (nodes[n] instanceof Attribute) {
                        Attribute a = (Attribute)nodes[n];
                        AttributeDeclaration ad =
                            schema.findAttributeDeclaration(
                                a.element, validationRoot, a.name);

                        if (ad == null) {
                            // An undeclared attribute without a value is neither invalid nor a
                            // contributor.
                            if (a.value != null) {
                                invalid = true;
                            }
                        } else {
                            DataType dt = ad.dataType;

                            if (a.value == null) {
                                thisValue = ad.defaultValue;
                            } else {
                                try {
                                    thisValue = dt.valueOf(a.value, a.element);
                                } catch (InvalidDataException e) {
                                    invalid = true;
                                }
                            }
                        }
                    } else {
                        Element e2 = (Element)nodes[n];

                        ElementDeclaration ed =
                            schema.findElementDeclaration(e2, validationRoot);

                        // An element node is invalid if it has no declaration, no text, or a type
                        // without a simple data type.
                        if (ed == null) {
                            invalid = true;
                        } else {
                            thisType = ed.type;
                            thisDataType = thisType.getDataType();

                            String text = e2.getText();

                            if (text == null) {
                                invalid = true;
                            } else if (thisDataType == null) {
                                invalid = true;
                            } else {
                                // Whitespace-only text falls back to the declared default; if that
                                // default is null, the node contributes nothing.
                                if (text.trim().length() == 0) {
                                    thisValue = (Value)ed.defaultValue;
                                } else {
                                    try {
                                        thisValue =
                                            thisDataType.valueOf(text, e2);
                                    } catch (InvalidDataException e) {
                                         invalid = true;
                                    }
                                }                                
                            }
                        }
                    }

                    // Nodes without a value count toward neither dup nor the filled slot.
                    if (thisValue == null) {
                        continue;
                    }

                    if (value[f] == null) {
                        value[f] = thisValue;
                    } else {
                        dup = true;
                        break;
                    }
                }

                // invalid takes precedence over dup, so each field reports at most one error per
                // selected element.
                if (invalid) {
                    // cvc-identity-constraint.3
                    errors.append(
                        elem2, "cvc-identity-constraint.3",
                        Msg.msg("badField1", 
                            fields[f].toString(elem2), 
                            ic.name.format(false, elem2)));
                    checked = false;
                } else if (dup) {
                    // cvc-identity-constraint.3
                    errors.append(
                        elem2, "cvc-identity-constraint.3",
                        Msg.msg("badField2", 
                            fields[f].toString(elem2), 
                            ic.name.format(false, elem2)));
                    checked = false;
                }
            }

            // The sequence is built and returned even when a field reported an error.
            KeySequence keySequence = new KeySequence(elem2, value);
            keySequences[s] = keySequence;
        }

        return keySequences;
    }

    /**
     * Incomplete sequences are skipped without error. A non-null result from put means an equal
     * sequence was already selected under this element, which is reported as 4.1. Every complete
     * sequence, including duplicates, is added to the document-wide set for its name, where
     * keyrefs look it up.
     */
    private void checkUnique(Name name, KeySequence[] keySequences) {
        uniques.clear();

        for (int i = 0; i < keySequences.length; ++i) {
            KeySequence ks = keySequences[i];

            if (!ks.isComplete()) {
                // Ignored.
            }  else {
                if (uniques.put(ks, ks) != null) {
                    // cvc-identity-constraint.4.1
                    errors.append(
                        ks.selected, "cvc-identity-constraint.4.1",
                        Msg.msg("notUnique", ks.toString()));
                    checked = false;
                }

                HashMap<KeySequence, KeySequence> defined =
                    definedKeysByName.get(name);
                if (defined == null) {
                    defined = new HashMap<KeySequence, KeySequence>();
                    definedKeysByName.put(name, defined);
                }
                defined.put(ks, ks);
            }
        }
    }

    /**
     * Works like checkUnique, except that an incomplete sequence is a 4.2.1 error and is never
     * added to the key set.
     */
    private void checkKey(Name name, KeySequence[] keySequences) {
        uniques.clear();

        for (int i = 0; i < keySequences.length; ++i) {
            KeySequence ks = keySequences[i];

            if (!ks.isComplete()) {
                // cvc-identity-constraint.4.2.1
                errors.append(
                    ks.selected, "cvc-identity-constraint.4.2.1",
                    Msg.msg("badKey", name.format(false, ks.selected)));
                checked = false;
            }  else {
                if (uniques.put(ks, ks) != null) {
                    // cvc-identity-constraint.4.2.2
                    errors.append(
                        ks.selected, "cvc-identity-constraint.4.2.2",
                        Msg.msg("notAKey", ks.toString()));
                    checked = false;
                }

                HashMap<KeySequence, KeySequence> defined =
                    definedKeysByName.get(name);
                if (defined == null) {
                    defined = new HashMap<KeySequence, KeySequence>();
                    definedKeysByName.put(name, defined);
                }
                defined.put(ks, ks);
            }
        }
    }

    /**
     * Incomplete sequences are dropped without error, and nothing is recorded when none are
     * complete. For example, three selected sequences with one incomplete yield a compacted array
     * of two.
     */
    private void recordKeyref(Name name, KeySequence[] keySequences) {
        KeySequence[] keyref = new KeySequence[keySequences.length];
        int count = 0;

        for (int i = 0; i < keySequences.length; ++i) {
            KeySequence ks = keySequences[i];

            if (ks.isComplete()) {
                keyref[count++] = ks;
            }
        }

        if (count == 0) {
            return;
        }

        if (count != keyref.length) {
            KeySequence[] keyref2 = new KeySequence[count];
            System.arraycopy(keyref, 0, keyref2, 0, count);
            keyref = keyref2;
        }

        keyrefRecords.add(new KeyrefRecord(name, keyref));
    }
}
