import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A region of an image drawn at an offset from the point it is painted at. Transforms are MIDP's
 * Sprite.TRANS_* values: bit 2 mirrors x, bit 1 flips y and bit 4 swaps the axes, and the offset
 * box turns with them.
 */
public class Part {

    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public int sourceX;
    public int sourceY;
    public Image image;

    public void paint(Graphics g, int x, int y, int transform) {
        g.drawRegion(image, sourceX, sourceY, width, height, transform,
                x + PartSet.transformX(offsetX, offsetY, width, height, transform),
                y + PartSet.transformY(offsetX, offsetY, width, height, transform),
                Graphics.TOP | Graphics.LEFT);
    }
}
