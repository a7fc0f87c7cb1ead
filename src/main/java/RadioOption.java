/**
 * Holds info about a radio button on a page, contained in a &lt;form&gt; tag.
 */
public class RadioOption extends Option
{
    private boolean initialSelected;
    private RadioGroup group;

    RadioOption(RadioGroup group, String name, String value, boolean init)
    {
        // The value given here is the submitted value; init both sets the starting selection and
        // records it for reset().
        super(name, value, init);

        this.group = group;
        this.initialSelected = init;
    }

    /**
     * Returns <code>true</code> if it represents a selected radio button,
     * <code>false</code> otherwise.
     */
    public boolean isSelected()
    {
        return isUsable();
    }

    /**
     * Selects (or deselects) the radio button depending on the specified
     * parameter value.  Selecting it deselects the other radio buttons with
     * the same name in its group.
     * @param b <code>true</code> to select this radio button,
     *     <code>false</code> to deselect it.
     */
    public void setSelected(boolean b)
    {
        setActive(b);

        // Only selecting triggers deselection; a button created without a group never affects
        // others.
        if (b && group != null)
            group.deselectOthers(this);
    }

    /**
     * Initializes the radio button to the corresponding default (i.e.,
     * initial) setting, as defined in the original web page.
     */
    public void reset()
    {
        // Resetting a selected-by-default button also deselects the others with the same name.
        setSelected(initialSelected);
    }
} // End of RadioOption
