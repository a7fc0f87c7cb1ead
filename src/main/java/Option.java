/**
 * The base class that holds info about the options on a page that represent
 * one hidden field, a text field, a radio button, or a selection box.
 */
public class Option
{
    private String name, defaultValue, value;

    // Radio buttons and checkboxes use 'active' as their checked or selected
    // state; only active options with a name are usable.
    private boolean active;

    Option(String n, String dv, boolean active)
    {
        name = n;
        defaultValue = dv;
        value = dv;
        this.active = active;
    }

    /**
     * Radio buttons, checkboxes and other fields all pass through here; an unnamed or inactive
     * option is never submitted.
     */
    boolean isUsable()
    {
        return active && name != null;
    }

    void setActive(boolean a)
    {
        active = a;
    }

    /**
     * Returns the name of this option.  This can be <code>null</code>.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the value of this option.  This can be <code>null</code>.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Sets the value of this option, usually based on user input.
     * @param v the new value
     * @exception NullPointerException if v is <code>null</code>
     */
    public void setValue(String v)
    {
        if (v == null)
            throw new NullPointerException();
        // The first non-null value becomes the default when none was given, so reset() then
        // returns to it rather than to null.
        if (defaultValue == null)
            defaultValue = v;

        value = v;
    }

    /**
     * Resets the value of this option to its default value.  This is called
     * by <code>RadioGroup.reset()</code>.
     */
    public void reset()
    {
        value = defaultValue;
    }
} // End of Option
