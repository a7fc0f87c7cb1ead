/*
 * Base for interactive page elements that paint by looking up their Block by index, respond to
 * activation at a point, and report index and line count.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

abstract class Drawable
{
	void setScale(int scale)
	{
	}
	
	abstract void paint(Graphics g, Vector blocks, boolean selected);
	abstract void activate(BrowserCanvas canvas, Display display, Displayable returnScreen, int x, int y, boolean linked);
	abstract int getIndex();
	abstract int getLineCount();
	abstract void setIndex(int index);
}
