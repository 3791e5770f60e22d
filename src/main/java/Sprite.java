import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame cut from a sheet of equal frames: the width x height cell at grid column col, row
 * row of the image.
 */
public class Sprite
{
    // Set by the canvas when it is made.
    public static PuzzleCanvas canvas;

    private Image image;
    private int frameX;
    private int frameY;
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;

    public Sprite(Image image, int col, int row, byte width, byte height, int offsetX, int offsetY)
    {
        this.image = image;
        this.width = width;
        this.height = height;
        this.frameX = col * width;
        this.frameY = row * height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** Paints the frame alone with its top-left at x, y; the clip is left as it was found. */
    public void draw(Graphics g, int x, int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        x += offsetX;
        y += offsetY;
        g.clipRect(x, y, width, height);
        g.drawImage(image, x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
