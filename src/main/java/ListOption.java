import java.util.Enumeration;
import java.util.Vector;

/**
 * A select control whose entries are Request objects, each with its own selected flag.
 */
public class ListOption extends Option
{
	private Vector options;
	private boolean multiple;
	
	ListOption(String name, boolean multiple)
	{
		super(name, null, true);
		this.multiple = multiple;
		options = new Vector();
	}
	
	public boolean isMultiple( ) { return multiple; }
	
	public String getValue( )
	{
		// returns the value of the selected option when submitting a form
		int index = getSelectedIndex( );
        if (index < 0) return null;
		
		// return the value of the option selected at index
		return ((Request)options.elementAt(index)).getValue( );
	}
	
	public String getSelectedLabel( )
	{
		// An empty list returns null before the multiple check, so it never shows "(multiple)".
		if (options.isEmpty( )) return null;
		
		// multiple should return "(multiple)"
		if (multiple)
			return "(multiple)";
		
		// single selection should return the selected item or default to first
		return ((Request)options.elementAt(getSelectedIndex( ))).getText( );
	}
	
	/**
	 * Passing null as skip clears every entry.
	 */
	void clearOthers(Request skip)
	{
		for (Enumeration e = options.elements( ); e.hasMoreElements( ); )
		{
			Request r = (Request)e.nextElement( );
			if (r != skip)
				r.setSelected(false);
		}
	}
	
	public Vector getOptions( ) { return options; }
    
    public int getSelectedIndex( )
    {
        int n = 0;
        for (Enumeration e = options.elements( ); e.hasMoreElements( ); ++n)
            if (((Request)e.nextElement( )).isSelected( )) return n;
        
        // If nothing is selected, single selection reports the first entry, 0. Multiple selection or
        // an empty list reports -1.
        return multiple ? -1 : options.isEmpty( ) ? -1 : 0;
    }
    
    /**
     * This does not clear other entries. getSelectedIndex returns the lowest selected index.
     */
    public void setSelectedIndex(int index)
    {
        if (index == -1)
            clearOthers(null);
        else
            ((Request)options.elementAt(index)).setSelected(true);
    }
	
	public void reset( )
	{
		// reset every option to its initial state
		for (Enumeration e = options.elements( ); e.hasMoreElements( ); )
			((Request)e.nextElement( )).reset( );
	}
}
