import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a space on a page where an image should be rendered.  The image
 * is looked up by its key when painting; while it is missing, a placeholder
 * is drawn instead.
 */
class ImageCell extends Block
{
    /**
     * Volatile so a key changed from another thread is seen by the next paint.
     */
    volatile String key;
    private int width, height;
    private Hashtable images; // [String key -> Image]

    private static final Font labelFont =
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    ImageCell(Hashtable images, String key, int x, int y, int w, int h)
    {
        super(x, y);

        this.images = images;
        this.key = key;
        width = w;
        height = h;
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
        // Looked up on every paint, so an image arriving in the table later shows on the next
        // repaint.
        Image img = (Image) images.get(key);
        if (img != null)
        {
            gr.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // With focus the solid frame is skipped because the dotted focus frame below replaces
            // it.
            if (!focus)
            {
                gr.setStrokeStyle(Graphics.SOLID);
                gr.drawRect(x, y, width - 1, height - 1);
            }

            int sclip_x = gr.getClipX();
            int sclip_y = gr.getClipY();
            int sclip_w = gr.getClipWidth();
            int sclip_h = gr.getClipHeight();
            // Clips the "[Image]" label so a cell narrower than the text does not spill into
            // neighbours.
            gr.clipRect(x, y, width, height);

            gr.setFont(labelFont);
            gr.drawString("[Image]", x + 1, y + 1,
                Graphics.TOP | Graphics.LEFT);

            gr.setClip(sclip_x, sclip_y, sclip_w, sclip_h);
        }

        if (focus)
        {
            // Drawn for both the image and the placeholder, so focus is visible whichever is
            // shown.
            gr.setStrokeStyle(Graphics.DOTTED);
            gr.drawRect(x, y, width - 1, height - 1);
        }
    }
}
