/** An option of a select box: the text shown, the value submitted and whether it is selected.
 */
public class Request
{
	/** The select box, or <code>null</code>.
	 */
	private ListOption listBox;

	/** The text shown for the option.
	 */
	private String text;

	/** The value submitted for the option.
	 */
	private String value;

	/** The selected state given at construction, restored by {@link #reset}.
	 */
	private boolean initiallySelected;

	/** True if the option is selected.
	 */
	private boolean selected;

	public Request(ListOption listBox,String text,String value,boolean initiallySelected)
	{
		this.listBox=listBox;
		setText(text);
		setValue(value);
		this.initiallySelected=initiallySelected;

		// Set the initial selected state.
		setSelected(initiallySelected);
	}

	/** Returns true if the option is selected.
	 */
	public boolean isSelected()
	{
		return selected;
	}

	/** Assigns the selected state, and clears the other options as needed.
	 * @param selected true if the option is selected
	 * @see #selected
	 */
	public void setSelected(boolean selected)
	{
		this.selected=selected;
		// In a single select, the entry that becomes selected clears the others.
		if (selected && listBox!=null && (!listBox.isMultiple()))
			listBox.clearOthers(this);
	}

	/**Returns the option text.
	 */
	public String getText()
	{
		return text;
	}

	/** Assigns the option text. This does not update the value.
	 * @param text the text (cannot be <code>null</code>)
	 * @throws NullPointerException if a null text is passed
	 */
	public void setText(String text)
	{
		if (text==null)
			throw new NullPointerException();
		this.text=text;
	}

	/** Returns the current value.
	 */
	public String getValue()
	{
		return value;
	}

	/** Assigns the new value for the option.
	 * @param value the new value text (cannot be <code>null</code>)
	 * @throws NullPointerException if a null value is passed
	 */
	public void setValue(String value)
	{
		if (value==null)
			throw new NullPointerException();
		this.value=value;
	}

	/** Restores the selected state given at construction.
	 */
	public void reset()
	{
		// Going back to the construction state may clear the other options again.
		setSelected(initiallySelected);
	}
}
