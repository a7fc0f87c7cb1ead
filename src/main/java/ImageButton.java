import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

//ImageButton models an area made of consecutive blocks that triggers an action when activated
class ImageButton extends Drawable {
  private RadioGroup form;
  private Option submitOption;
  private Option yOption;
  /**
   * Stays -1 until setIndex is first called.
   */
  private int firstIndex = -1;
  private int itemCount = 0;
  /**
   * activate divides by this when a y option is set, so it must not be zero.
   */
  private int scale = 100;

  //Creates a new ImageButton for the given form and options
  ImageButton(RadioGroup form, Option submitOption, Option yOption) {
    this.form = form;
    this.submitOption = submitOption;
    this.yOption = yOption;
  }

  // Stores the scale, in percent, used when reporting coordinates.
  void setScale(int scale) {
    this.scale = scale;
  }
  
  //Draws a border line around the blocks of this area when there is no y option
  void paint(Graphics g, Vector items, boolean hasPointerOver) {
    if (itemCount > 0) {
      int minX = -1;
      int minY = -1;
      int maxX = 0;
      int maxY = 0;
      Block prev = null;
      
      try{
        for (int i=0; i<itemCount; i++){
          // The items are assumed to lie one after another in the vector, starting at firstIndex.
          Block item = (Block) items.elementAt(firstIndex + i);
          
          if (i==0) {
            minX = item.x;
            minY = item.y;
          } else {
            if (item.y < minY){
              minY = item.y;
            }
          }
          
          // An item lower than the previous one starts a new row, so the previous row's right edge
          // is measured.
          if (i != 0 && item.y > prev.y) {
            int width = (prev.x + prev.getWidth()) - minX;
            if (width > maxX) {
              maxX = width;
            }
            int height = (item.y + item.getHeight()) - minY;
            // This replaces maxY rather than taking the maximum; the check below raises it again
            // if needed.
            maxY = height;
          }
          if (i == itemCount - 1) {
            int width = (item.x + item.getWidth()) - minX;
            if (width > maxX) {
              maxX = width;
            }
          }
          
          
          int height = (item.y + item.getHeight()) - minY;
          if (height > maxY) {
            maxY = height;
          }
          prev = item;
        }
        
        g.setStrokeStyle(Graphics.SOLID);
        
        //Only draw when there is no y option
        if (yOption == null) {
          // drawRect spans minX to minX+maxX; the two lines add a second pixel inside the right
          // and bottom edges. For example, with minX=0 and maxX=50, the edge is at 50 and the
          // extra line at 49.
          g.drawRect(minX, minY, maxX, maxY);
          g.drawLine(minX + maxX-1, minY, minX+maxX-1, minY+maxY-1);
          g.drawLine(minX, minY + maxY-1, minX+maxX-1, minY+maxY-1);
        }
      }
      //the stored indices may no longer match the items; skip drawing then
      catch( ArrayIndexOutOfBoundsException e ){
        return;
      }
    }
  }
  
  //Activates this area: updates the options and submits the form, or resets the form when there is no submit option
  void activate(BrowserCanvas canvas, Display display, Displayable previous, int x, int y, boolean hasPointer) {
    if (form != null) {
      if (submitOption != null) {
        submitOption.setActive(true);
        if (yOption != null) {
          // Integer division: x=37 with scale=200 gives "18".
          submitOption.setValue(String.valueOf(x*100/scale));
          yOption.setValue(String.valueOf(y*100/scale));
          yOption.setActive(true);
        }
        // The options are active only while the form is submitted and are switched off afterwards.
        form.submit(canvas);
        submitOption.setActive(false);
        if (yOption != null) {
          yOption.setActive(false);
        }
      } else {
        form.reset();
      }
    }
  }
  
  //Returns the index of the first item of the ImageButton
  int getIndex() {
    return firstIndex;
  }
  
  //Returns the number of items of the ImageButton
  int getLineCount() {
    return itemCount;
  }
  
  // Adds an item; the index of the first added item is stored.
  void setIndex(int index) {
    // Every call counts an item, but only the first index is kept; later items are assumed to
    // follow it.
    itemCount++;
    if (itemCount == 1){
      this.firstIndex = index;
    }
  }
}
