/*
 * One clickable region of an image map, shaped as a rectangle, circle, polygon or whole-image
 * default, linked to sibling areas through nextArea. When selected, paint outlines the region
 * offset by the Block at its index. Activating with linked true walks the chain starting at the
 * parent, or at this area if it has no parent, and activates the first area containing the point
 * with linked false, which loads that area's href through the canvas.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class MapArea extends Drawable
{
	static final short SHAPE_RECT = 0;
	static final short SHAPE_CIRCLE = 1;
	static final short SHAPE_POLY = 2;
	static final short SHAPE_DEFAULT = 4;
	
	private String href;
	private int index;
	private short shape;
	private int[] coords;
	private MapArea parent;
	
	private MapArea nextArea = null;
	
	MapArea(MapArea parent, String href, short shape, int[] coords)
	{
		this.parent = parent;
		this.href = href;
		this.shape = shape;
		this.coords = coords;
		// Stays -1 until setIndex is called; paint then finds no Block and draws nothing.
		this.index = -1;
	}
	
	void setNextArea(MapArea area)
	{
		nextArea = area;
	}
	
	void paint(Graphics g, Vector blocks, boolean selected)
	{
		// outline the area relative to its image block if it is selected
		if (selected)
		{
			g.setStrokeStyle(Graphics.DOTTED);
		
			try
			{
				Block b = (Block)blocks.elementAt(index);
				
				int x = b.x;
				int y = b.y;

				switch (shape)
				{
					case SHAPE_RECT:
						// Rect coords are x1, y1, x2, y2; for 10, 20, 50, 40 this draws a 40 by 20
						// box.
						g.drawRect(x + coords[0], y + coords[1], coords[2] - coords[0],
									   coords[3] - coords[1]);
						break;
	
					case SHAPE_CIRCLE:
						// Circle coords are centre x, centre y and radius; the bounding box starts
						// one radius up and left of the centre and spans twice the radius.
						g.drawArc(x + coords[0] - coords[2], y + coords[1] - coords[2],
									  2 * coords[2], 2 * coords[2], 0, 360);
						break;
						
					case SHAPE_POLY:
						// Coords are x,y pairs; 8 values give 4 points and 4 segments, the last
						// one closing the outline back to the first point.
						for (int i = 0, j = coords.length / 2 - 1; i < coords.length / 2; j = i++)
							g.drawLine(x + coords[j * 2], y + coords[j * 2 + 1],
										   x + coords[i * 2], y + coords[i * 2 + 1]);
						break;
						
					case SHAPE_DEFAULT:
						// Outlines the whole block one pixel outside its edges.
						g.drawRect(x - 1, y - 1, b.getWidth() + 1, b.getHeight() + 1);
				}
			}
			catch (ArrayIndexOutOfBoundsException ignore) {}
		}
	}
	
	private int square(int x)
	{
		return x * x;
	}
	
	boolean contains(int x, int y)
	{
		switch (shape)
		{
			case SHAPE_RECT:
				return x >= coords[0] && x <= coords[2] &&
							y >= coords[1] && y <= coords[3];
				
			case SHAPE_CIRCLE:
				// Compares squared distances so no square root is needed; centre 0,0 with radius 5
				// contains 3,4 because 9 + 16 <= 25.
				return square(coords[0] - x) + square(coords[1] - y) <= square(coords[2]);
				
			case SHAPE_POLY:
				// Even-odd test: each edge whose crossing of the horizontal line at y lies right
				// of x toggles inside, so an odd count means the point is inside.
				boolean inside = false;
				for (int i = 0, j = coords.length / 2 - 1; i < coords.length / 2; j = i++)
				{
					// The half-open range on y counts a vertex shared by two edges only once and
					// skips horizontal edges, which also keeps the division below from dividing by
					// zero.
					if ((coords[i * 2 + 1] <= y && y < coords[j * 2 + 1] ||
						 coords[j * 2 + 1] <= y && y < coords[i * 2 + 1]))
						if (x < (coords[j * 2] - coords[i * 2]) * (y - coords[i * 2 + 1]) /
									(coords[j * 2 + 1] - coords[i * 2 + 1]) + coords[i * 2])
							inside = !inside;
				}
				return inside;
				
			case SHAPE_DEFAULT:
				// A default area contains every point, so in a chain it matches any point that
				// reaches it.
				return true;
		}
		// Any other shape value, such as 3, contains nothing.
		return false;
	}
	
	void activate(BrowserCanvas canvas, Display display, Displayable returnScreen, int x, int y, boolean linked)
	{
		if (linked)
		{
			MapArea area = parent == null ? this : parent;
			while (area != null)
			{
				if (area.contains(x, y))
				{
					area.activate(canvas, display, returnScreen, x, y, false);
					return;
				}
				
				area = area.nextArea;
			}
		}
		else if (href != null)
		{
			canvas.savePendingPath();
			canvas.loadPage(href);
		}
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
		this.index = index;
	}
}
