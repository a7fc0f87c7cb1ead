import java.util.Enumeration;
import java.util.Vector;

/**
 * Groups radio buttons in a form together so that selecting one automatically
 * deselects the others.
 * <p>
 * A <code>RadioGroup</code> instance wraps the elements associated with the
 * same &lt;form&gt; tag in a page.
 */
public class RadioGroup
{
    private String submitUrl, submitMethod, submitName, submitTarget;
    private Vector options, radioButtons;

    RadioGroup(String url, String method, String name, String target)
    {
        submitUrl = url;
        submitMethod = method;
        submitName = name;
        submitTarget = target;

        options = new Vector();
        radioButtons = new Vector();
    }

    // Deselects all other radio buttons sharing the same name and within the
    // same <form> tag.
    void deselectOthers(RadioOption current)
    {
        for (Enumeration e = radioButtons.elements(); e.hasMoreElements(); )
        {
            RadioOption ro = (RadioOption) e.nextElement();
            // Compares with equals on getName(), so every radio button in this list must have a
            // non-null name, or this throws.
            if (ro != current && ro.getName().equals(current.getName()))
                ro.setSelected(false);
        }
    }

    // Adds a radio button to this group; it is also added as an option.
    void addRadioButton(RadioOption rb)
    {
        // Stored in both vectors: radioButtons only for deselection, options so it is also
        // submitted and reset.
        radioButtons.addElement(rb);
        addOption(rb);
    }

    // Adds an option whose value is submitted with the form.
    void addOption(Option o)
    {
        options.addElement(o);
    }

    // Trims the internal buffers to size for memory efficiency.
    void trimToSize()
    {
        options.trimToSize();
        radioButtons.trimToSize();
    }

    /**
     * Performs the action of this <code>RadioGroup</code>: submitting the form
     * and loading the result in the specified &lt;form target=...&gt; window.
     * @param b the browser that receives the results
     */
    public void submit(BrowserCanvas b)
    {
        Vector form = new Vector(options.size());

        // Processes fields and puts results in "form"
        for (Enumeration e = options.elements(); e.hasMoreElements(); )
        {
            Option o = (Option) e.nextElement();
            // Unchecked checkboxes, deselected radio buttons and unnamed fields are left out of
            // the submission entirely.
            if (!o.isUsable())
            {
                continue;
            }
            else if (o instanceof ListOption && ((ListOption) o).isMultiple())
            {
                // For multi-select selection boxes, all selected items are
                // submitted, each with its value
                String name = o.getName();
                ListOption lo = (ListOption) o;
                for (Enumeration e2 = lo.getOptions().elements();
                    e2.hasMoreElements();)
                {
                    Request item = (Request) e2.nextElement();
                    // Only items reporting isSelected() are sent, one FormField per item, all under
                    // the select box's name.
                    if (item.isSelected())
                        form.addElement(new FormField(name, item.getValue()));
                }
            }
            else
            {
                // An option with neither a default nor a user-entered value is sent empty.
                form.addElement(new FormField(o.getName(),
                    o.getValue() == null ? "" : o.getValue()));
            }
        }

        FormField[] form2 = new FormField[form.size()];
        form.copyInto(form2);
        form = null;

        // Saves the pending path before loading, so the form result is loaded only after that
        // state is recorded.
        b.savePendingPath();
        b.loadForm(submitUrl, submitMethod, submitName, form2, submitTarget);
    }

    /**
     * Resets the value of each option in this group to the corresponding
     * default value defined in the original HTML page.
     */
    public void reset()
    {
        for (Enumeration e = options.elements(); e.hasMoreElements(); )
        {
            Option o = (Option) e.nextElement();
            o.reset();
        }
    }
} // End of RadioGroup
