import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//TextItem models a string of text with absolute position and dimension
 
class TextItem extends Block {

  /**
   * Colors are 0xRRGGBB; the highlighted text is drawn white on a black box.
   */
  private static final int colorWhite = 0xffffff;
  private static final int colorBlack = 0;
  private String text;
  private Font font;
  private int color;
  
  //Creates a new TextItem 
  TextItem(String text, int x, int y, Font font, int color) {
    super(x,y);
    this.text = text;
    this.font = font;
    this.color = color;
  }
     
  //Return the height of the TextItem
  int getHeight() {
    return font.getHeight();
  }
  
  //Return the width of the TextItem
  int getWidth() {
    return font.stringWidth(text);
  }

  //Draws the string in the specified color and font on the given absolute location and sets the selection cursor if necessary.
  void paint(Graphics g, boolean hasPointerOver) {
    // The caller's color is restored afterwards; the font is left as set here.
    int oldColor = g.getColor();
    
    g.setFont(font);
    if ( hasPointerOver ) {

      
      //Sets the cursor colors ...
      g.setColor(colorBlack);
      
      // Starts one pixel left of and above the text. For example, with x=10 and a width of 20,
      // columns 9 to 29 are filled.
      g.fillRect(x-1, y-1, getWidth() +1 ,getHeight() +1);
      
      g.setColor(colorWhite);
    } else {
      
      // String color should be given color
      g.setColor(color);
    }
    
    // The TOP|LEFT anchor makes x,y the top-left corner, matching getWidth and getHeight.
    g.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
    g.setColor(oldColor);
  }
}
