/*
 * Abstract box with a top-left position; subclasses supply its size and painting.
 */
import javax.microedition.lcdui.Graphics;

abstract class Block
{
	protected int x;
	protected int y;
	
	Block(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	abstract int getHeight();
	abstract int getWidth();
	abstract void paint(Graphics g, boolean selected);
}
