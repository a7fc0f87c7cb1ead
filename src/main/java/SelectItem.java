import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Paints a drop-down box and, when activated, edits the group's selection in a full-screen List.
 */
class SelectItem extends Drawable implements CommandListener
{
	private ListOption group;
	private int index;
	private Font font;
	
	private List list = null;
	private Displayable returnScreen = null;
	private Display display = null;
	
	SelectItem(ListOption group, int index, Font font)
	{
		this.group = group;
		this.index = index;
		this.font = font;
	}
	
	void paint(Graphics g, Vector blocks, boolean selected)
	{
		try
		{
		// draw an empty box with a round marker on the right
			g.setStrokeStyle(selected ? Graphics.DOTTED : Graphics.SOLID);

			Block b = (Block)blocks.elementAt(index);
		
			g.setFont(font);
			// The rightmost square of side height is kept for the marker; a 100x20 block gets an
			// 80-wide label area and a marker at x+80.
			g.drawRect(b.x, b.y, b.getWidth() - b.getHeight() - 1,
					   b.getHeight());
		
			// retrieve label of currently selected item and draw it
			String s = group.getSelectedLabel( );
			if (s != null)
			{
				// The clip is saved and restored so a long label is cut at the marker without
				// clipping later painting.
				int oldX = g.getClipX( );
				int oldY = g.getClipY( );
				int oldWidth = g.getClipWidth( );
				int oldHeight = g.getClipHeight( );
			
				g.clipRect(b.x, b.y, b.getWidth() - b.getHeight(),
					   b.getHeight( ));
				g.drawString(s, b.x, b.y, Graphics.TOP | Graphics.LEFT);
			
				g.setClip(oldX, oldY, oldWidth, oldHeight);
			}
		
			// draw a box for the marker
			g.drawRect(b.x + b.getWidth() - b.getHeight(), b.y, b.getHeight() - 1,
				   b.getHeight());
			g.fillArc(b.x + b.getWidth() - b.getHeight() + 2, b.y + 2,
				  b.getHeight() - 4, b.getHeight() - 4, 0, 360);
		}
		catch (ArrayIndexOutOfBoundsException ignore) {}
	}
	
	void activate(BrowserCanvas canvas, Display display, Displayable returnScreen, int x, int y, boolean linked)
	{
		// create a list and add the options with the proper type
		list = new List(null, group.isMultiple() ? Choice.MULTIPLE :
											   Choice.EXCLUSIVE);
		// Options are appended in group order, so list index i maps to option i in commandAction.
		for (Enumeration e = group.getOptions().elements(); e.hasMoreElements(); )
			list.append(((Request)e.nextElement()).getText(), null);
		
		if (group.isMultiple())
		{
			// mark every option that is currently selected
			int n = 0;
			for (Enumeration e = group.getOptions().elements(); e.hasMoreElements(); ++n)
				list.setSelectedIndex(n, ((Request)e.nextElement()).isSelected());
		}
		else
			list.setSelectedIndex(group.getSelectedIndex(), true);
		
		// set up commands and listeners on the select item
		list.addCommand(new Command("OK", Command.OK, 1));
		list.addCommand(new Command("Cancel", Command.CANCEL, 69));
		list.setCommandListener(this);
		
		// These are kept only until commandAction, which returns to this screen.
		this.returnScreen = returnScreen;
		this.display = display;
		display.setCurrent(list);
	}
	
	public void commandAction(Command cmd, Displayable d)
	{
		// Only an OK-type command commits changes; Cancel returns without touching the options.
		boolean ok = cmd.getCommandType() == Command.OK;
		
		if (ok)
		{
			if (group.isMultiple( ))
			{
				// multiple select needs to set all the flags on the options if
				// ok is selected
				for (int i = 0; i < list.size( ); ++i)
					try { ((Request)group.getOptions( ).elementAt(i)).setSelected(list.isSelected(i)); }
					catch (ArrayIndexOutOfBoundsException ignore) {}
			}
			else
				group.setSelectedIndex(list.getSelectedIndex( ));
		}
		
		display.setCurrent(returnScreen);
		returnScreen = null;
		// The references are dropped so the list can be collected; each activate builds a new one.
		list = null;
		display = null;
	}
	
	int getIndex()
	{
		return index;
	}
	
	int getLineCount()
	{
		return 1;
	}
	
	void setIndex(int index)
	{
	}
}
