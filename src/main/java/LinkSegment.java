import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** A drawable object that makes a range of lines a selectable link.
 */
public class LinkSegment
extends Drawable
{
	/** URL for the link to follow.
	 */
	private String url;

	/** Index into the <code>BrowserCanvas.lines</code> vector for the first
	 * line/block in the link.
	 */
	private int firstBlock=-1;

	/** The number of consecutive lines in the <code>BrowserCanvas.lines</code> 
	 * vector, beginning at <code>firstBlock</code>, occupied by the link.
	 */
	private int blockCount=0;

	/** The scaling factor (as a percentage) used when reporting
	 * coordinates; 100 by default. */
	private int scale=100;

	/** Flag to send coordinates or not. */
	private boolean sendCoordinates=false;

	LinkSegment(String url)
	{
		this.url=url;
	}

	/** Assigns the send coordinates state.
	 */
	void setSendCoordinates(boolean sendCoordinates)
	{
		this.sendCoordinates=sendCoordinates;
	}

	/** Assigns the scale to use when reporting coordinates. */
	void setScale(int scale)
	{
		this.scale=scale;
	}

	/** Draws nothing.
	 */
	void paint(Graphics g,Vector lines,boolean highlight)
	{
	}

	/** Follows the link when it is selected.
	 *
	 * @param c the current browser component
	 * @param d the current display
	 * @param parent the current displayable
	 * @param x the click x position within the link
	 * @param y the click y position within the link
	 * @param pointer true if a pointer action was received, false if a key
	 *   action was received
	 */
	void activate(BrowserCanvas c,Display d,Displayable parent,int x,int y,boolean pointer)
	{
		// Follow the link, appending the scaled position if requested.
		c.savePendingPath();
		// The position is scaled back from the displayed size to percent of the original. For
		// example, x 50 at scale 200 reports 25. A scale of 0 would throw ArithmeticException.
		if (sendCoordinates)
			c.loadPage(url+'?'+(x*100/scale)+','+(y*100/scale));
		else
			c.loadPage(url);
	}

	/**Returns the link's first line index.
	 */
	int getIndex()
	{
		return firstBlock;
	}

	/**Returns the number of lines that the link spans.
	 */
	int getLineCount()
	{
		return blockCount;
	}

	/** Adds a line to the link. The first added index becomes the
	 * start index.
	 * @param index the line number, beginning with 0 for the first line
	 * @see #firstBlock
	 * @see #blockCount
	 */
	void setIndex(int index)
	{
		// Only the first index is stored. Later indices are assumed to follow it, because the
		// range is start index plus count.
		if (blockCount++==0)
			firstBlock=index;
	}
}
