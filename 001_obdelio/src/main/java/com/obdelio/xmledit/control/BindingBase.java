package com.obdelio.xmledit.control;

/**
The base class for all types used to bind actions to user inputs.

@see CommandRegistry
*/
public abstract class BindingBase {
    // Creates a binding triggered by a user input sequence;
    // appEventName is null.
    protected BindingBase(UserInput[] userInputs) {
        // No validation happens here. Each subclass constructor calls check() once its own fields
        // are set, since the overrides read those fields.
        this.userInputs = userInputs;
        appEventName = null;
    }

    // This constructor creates an object whose userInputs member is null
    // and whose appEventName is a name for this binding.
    protected BindingBase(String appEventName) {
        this.appEventName = appEventName;
        userInputs = null;
    }

    /**
     * After either constructor exactly one of userInputs and appEventName is non-null. This makes
     * sure that the present one is usable.
     */
    protected void check() throws IllegalArgumentException {
        if (userInputs == null) {
            if (appEventName == null || appEventName.length() == 0) {
                throw new IllegalArgumentException(
                        "missing or empty app. event name");
            }
        } else {
            if (userInputs.length == 0) {
                throw new IllegalArgumentException(
                        "empty user input sequence");
            }

            // A mouse event id of 508 marks a keyboard input.
            if (userInputs[0].getMouseEventId() != 508) {
                // A mouse trigger is a single input. For example, two inputs whose first id is not
                // 508 are refused.
                if (userInputs.length > 1) {
                    throw new IllegalArgumentException("cannot bind " +
                            "an action to a sequence of mouse inputs");
                }
            } else {
                // All inputs of a keyboard sequence must be keyboard inputs.

                for (int i = 0; i < userInputs.length; ++i) {
                    if (userInputs[i].getMouseEventId() != 508) {
                        throw new IllegalArgumentException("cannot mix " +
                                "mouse and keyboard inputs in the same sequence");
                    }
                }
            }
        }
    }

    // Accessors
    //---------------------------------------------------------------------

    /**
    Returns the user input sequence that triggers this binding.
    Returns null if the trigger of this binding is an application event.
    */
    public UserInput[] getUserInputs() { return userInputs; }

    /**
    Returns the name of the application event that triggers this binding.
    Returns null if the trigger of this binding is not an application event.
    */
    public String getAppEventName() { return appEventName; }

    /**
    Returns true if this binding is an application event binding.
    */
    public boolean isAppEventBinding() { return appEventName != null; }

    /**
    Returns true if the trigger of this binding is a sequence of
    keyboard inputs.
    */
    public boolean isKeyBinding() {
        // userInputs[0] exists because check() refused an empty sequence.
        return userInputs != null &&
                userInputs[0].getMouseEventId() == 508;
    }

    /**
    Returns true if the trigger of this binding is a user input sequence
    (see <a href="Binding.html#about-user-input-sequence">Binding</a> for
    details) that contains a single UserInput with a mouse event id
    other than 508.
    */
    public boolean isMouseBinding() {
        return userInputs != null &&
                userInputs[0].getMouseEventId() != 508;
    }

    // Hashcode, equality, comparison
    //---------------------------------------------------------------------

    public int hashCode() {
        // When userInputs is null, check() has made sure appEventName is non-empty, so a checked
        // binding never dereferences null here.
        return (userInputs == null) ? appEventName.hashCode() : 
            BindingBase.hashCode(userInputs);
    }

    public boolean equals(Object object) {
        // Any BindingBase subclass is accepted, so a Binding and a BindingSpec with the same
        // trigger are equal. Only the trigger is compared, never the bound action.
        return (object != null && object instanceof BindingBase) ?
                hasSameTrigger((BindingBase) object) : false;
    }

    public boolean hasSameTrigger(BindingBase other) {
        // An app event binding never matches an input sequence binding, even when the event name
        // equals the sequence's string form.
        return (userInputs == null) ?
                !(other.appEventName == null) &&
                        appEventName.equals(other.appEventName) :
                !(other.userInputs == null) &&
                        BindingBase.equals(userInputs, other.userInputs);
    }

    /**
    Gets a string representation of this binding's trigger.
    */
    public String triggerToString() {
        return (userInputs == null) ? appEventName :
                BindingBase.toString(userInputs);
    }

    /**
    Computes a hash code for the specified sequence of user inputs.
    */
    public static int hashCode(UserInput[] userInputs) {
        int hash = 0;

        if (userInputs != null) {
            for (int i = 0; i < userInputs.length; ++i) {
                // XOR ignores order, so {a, b} and {b, a} share a hash but are not equal. Two
                // equal inputs cancel each other out. Equal arrays still hash equally, as equals
                // requires.
                hash = hash ^ userInputs[i].hashCode();
            }
        }

        return hash;
    }

    /**
    Checks whether two UserInput arrays are equivalent.
    */
    public static boolean equals(UserInput[] uiArray1,
            UserInput[] uiArray2) {

        if (uiArray1 == null) {
            return uiArray2 == null;
        }
        if (uiArray2 == null) {
            return false;
        }
        if (uiArray1.length != uiArray2.length) {
            return false;
        }

        // The comparison is element-wise and ordered, so the same inputs in a different order are
        // not equal.
        for (int i = 0; i < uiArray1.length; ++i) {
            if (!uiArray1[i].equals(uiArray2[i])) {
                return false;
            }
        }

        return true;
    }

    /**
    Gets a string representation of the specified array of user inputs.
    */
    public static String toString(UserInput[] uiArray) {
        if (uiArray == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < uiArray.length; ++i) {
            // Inputs are separated by a single space: three inputs give "x y z", with each part
            // written by UserInput.toString(sb).
            if (i > 0) {
                sb.append(' ');
            }
            uiArray[i].toString(sb);
        }

        return sb.toString();
    }

    // Private
    //---------------------------------------------------------------------

    protected UserInput[] userInputs;
    protected String appEventName;
}
