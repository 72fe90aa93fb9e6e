package com.obdelio.xmledit.styled;

/** Per element pair of (name, reset-increment value defined by the {@code counter-reset} and {@code counter-increment} CSS properties for that counter name).
 * <p>
 * Library users are very unlikely to ever use this class.
 */
public final class CounterAction {
    /** Means that no value is specified. */
    public static final int NO_VALUE = Integer.MIN_VALUE;

    public String counterName; // never null.
    /**
     * Because NO_VALUE is Integer.MIN_VALUE, a real reset or increment of that exact value cannot
     * be expressed.
     */
    public int resetValue; // NO_VALUE means: no reset.
    public int incrementValue; // NO_VALUE means: no increment.

    /**
     * Creates a CounterAction.
     *
     * @param counterName Name of the counter.
     * @param resetValue Reset value.
     * @param incrementValue Increment value.
     */
    public CounterAction(String counterName, int resetValue, int incrementValue) {
        this.counterName = counterName;
        this.resetValue = resetValue;
        this.incrementValue = incrementValue;
    }

    /**
     * Returns a String representation of this CounterAction.
     * <p>
     * The value returned by this method is mostly useful for debugging.
     *
     * @return A String representation of this CounterAction.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Only the specified parts are emitted. With neither a reset nor an increment, the result
        // is an empty string.
        if (resetValue != NO_VALUE) {
            sb.append("counter-reset: ");
            sb.append(counterName);
            sb.append(' ');
            sb.append(resetValue);
            sb.append(';');
        }

        if (incrementValue != NO_VALUE) {
            sb.append("counter-increment: ");
            sb.append(counterName);
            sb.append(' ');
            sb.append(incrementValue);
            sb.append(';');
        }

        return sb.toString();
    }
}
