/*
 * Draws a checkbox or radio button for an Option, taking position and size from the Block at its
 * fixed index in the vector passed to paint. Activation flips a BooleanOption's checked state or
 * selects a RadioOption.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class ControlEntry extends Drawable
{
	private Option owner;
	private int index;
	
	ControlEntry(Option owner, int index)
	{
		this.owner = owner;
		this.index = index;
	}
	
	void paint(Graphics g, Vector blocks, boolean selected)
	{
		// An index past the end of blocks throws ArrayIndexOutOfBoundsException, which the catch
		// absorbs, so the control is simply not drawn.
		try
		{
			g.setStrokeStyle(Graphics.SOLID);
			
			// draw an X inside the checkbox or fill the radio button, if necessary
			Block b = (Block)blocks.elementAt(index);
			
			if (owner instanceof BooleanOption && ((BooleanOption)owner).isChecked())
			{
				// Both diagonals corner to corner form the X of a checked box.
				g.drawLine(b.x, b.y, b.x + b.getWidth(), b.y + b.getHeight());
				g.drawLine(b.x, b.y + b.getHeight(), b.x + b.getWidth(), b.y);
			}
			else if (owner instanceof RadioOption && ((RadioOption)owner).isSelected())
				g.fillArc(b.x + 2, b.y + 2, b.getWidth() - 4, b.getHeight() - 4, 0, 360);
			
			if (owner instanceof RadioOption)
				g.drawArc(b.x, b.y, b.getWidth(), b.getHeight(), 0, 360);
			
			// The dotted style set here also applies to the radio circle drawn above only on later
			// paints, since the arc is already drawn.
			if (selected)
				g.setStrokeStyle(Graphics.DOTTED);
			
			// Checkboxes always get a square outline, dotted when selected; radio buttons get a
			// dotted square only when selected.
			if (selected || owner instanceof BooleanOption)
				g.drawRect(b.x, b.y, b.getWidth(), b.getHeight());
		}
		catch (ArrayIndexOutOfBoundsException ignore) {}
	}
	
	void activate(BrowserCanvas canvas, Display display, Displayable returnScreen, int x, int y, boolean linked)
	{
		if (owner instanceof BooleanOption)
			((BooleanOption)owner).setChecked(!((BooleanOption)owner).isChecked());
		else
			((RadioOption)owner).setSelected(true);
	}
	
	int getIndex()
	{
		return index;
	}
	
	int getLineCount()
	{
		return 1;
	}
	
	/**
	 * Ignores its argument, so the index given to the constructor is kept.
	 */
	void setIndex(int index)
	{
	}
}
