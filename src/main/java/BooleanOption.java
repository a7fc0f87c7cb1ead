/**
 * An option with an on/off state, such as a checkbox.
 */
public class BooleanOption extends Option
{
    private boolean initialValue;

    BooleanOption(String n, String dv, boolean initialValue)
    {
        // The initial checked state also serves as the active flag, so a checkbox starts out
        // usable only when initially checked.
        super(n, dv, initialValue);

        this.initialValue = initialValue;
    }

    /**
     * Returns <code>true</code> if this option is checked and usable,
     * <code>false</code> otherwise.
     */
    public boolean isChecked()
    {
        // An unnamed checkbox reports unchecked even after setChecked(true).
        return isUsable();
    }

    /**
     * Checks or unchecks this option depending on the specified parameter
     * value.
     * @param b <code>true</code> to check this option,
     *     <code>false</code> to uncheck it.
     */
    public void setChecked(boolean b)
    {
        setActive(b);
    }

    /**
     * Initializes this option to the corresponding default (i.e., initial)
     * setting, as defined in the original web page.
     */
    public void reset()
    {
        // Restores the page's initial state rather than the value default handled by
        // Option.reset().
        setChecked(initialValue);
    }
} // End of BooleanOption
