/*
 * Paints a form text field as a box holding the option's current value. In password mode each
 * character is masked with an asterisk, and one line is drawn per newline-separated segment until
 * the box height runs out. The text is read from the option again on every paint.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

class TextFieldItem extends Block
{
    private Option option;
    private int width, height;
    private Font font;
    private int echoMode;

    TextFieldItem(Option option, int x, int y, int w, int h, int echoMode,
        Font font)
    {
        super(x, y);

        this.option = option;
        width = w;
        height = h;
        this.font = font;
        this.echoMode = echoMode;
    }

    int getHeight()
    {
        return height;
    }

    int getWidth()
    {
        return width;
    }

    void paint(Graphics gr, boolean focus)
    {
        // Nothing is drawn without a font, since line spacing depends on it.
        if (font == null)
            return;

        gr.setFont(font);
        gr.setStrokeStyle((focus ? Graphics.DOTTED : Graphics.SOLID));
        gr.drawRect(x, y, width - 1, height);

        String s = option.getValue();
        if (s == null || s.length() <= 0)
            return;

        // Saves the caller's clip so the text can be confined to the box and the clip restored
        // afterward.
        int sclip_x = gr.getClipX();
        int sclip_y = gr.getClipY();
        int sclip_w = gr.getClipWidth();
        int sclip_h = gr.getClipHeight();
        gr.clipRect(x, y, width, height);

        if (echoMode == TextField.PASSWORD)
        {
            char[] sarray = new char[s.length()];
            for (int i = 0; i < sarray.length; i++)
            {
                sarray[i] = '*';
            }

            s = new String(sarray);
        }

        int n, yy = y;
        // Each pass draws the text up to the next newline and steps down one font height; for
        // "ab\n\ncd" it draws "ab", skips the empty middle line, then draws "cd" on the third
        // line.
        for (int i = 0; i < s.length(); i = n + 1)
        {
            n = s.indexOf('\n', i);
            if (n < 0)
            {
                gr.drawSubstring(s, i, s.length() - i, x + 1, yy,
                    Graphics.TOP | Graphics.LEFT);
                break;
            }

            if (n - i > 0)
                gr.drawSubstring(s, i, n - i, x + 1, yy,
                    Graphics.TOP | Graphics.LEFT);

            yy += font.getHeight();
            // Stops once the next line would start at or below the box's bottom edge.
            if (yy >= y + height)
                break;
        }

        gr.setClip(sclip_x, sclip_y, sclip_w, sclip_h);
    }
}
