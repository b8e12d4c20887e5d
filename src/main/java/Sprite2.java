import javax.microedition.lcdui.Graphics;

/**
 * One span of a PartSet: its parts are drawn together and its points are its hit boxes. The
 * bounds are those at transform 0 and turn with the transform.
 */
public class Sprite2 extends Sprite {

    private final PartSet partSet;
    private final int index;
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public Sprite2(PartSet partSet, int index, int[] bounds) {
        this.partSet = partSet;
        this.index = index;
        this.x = bounds[0];
        this.y = bounds[1];
        this.width = bounds[2];
        this.height = bounds[3];
    }

    public int getOffsetX(int transform) {
        return PartSet.transformX(x, y, width, height, transform);
    }

    public int getOffsetY(int transform) {
        return PartSet.transformY(x, y, width, height, transform);
    }

    public int getWidth(int transform) {
        return (transform & 4) != 0 ? height : width;
    }

    public int getHeight(int transform) {
        return (transform & 4) != 0 ? width : height;
    }

    public int getNumFrames() {
        return partSet.getSpanCount(index);
    }

    public int getBounds(int transform, Hitbox[] out, int group) {
        return partSet.fillFrames(index, transform, out, group);
    }

    public void paint(Graphics g, int x, int y, int transform) {
        partSet.paintSpan(g, index, x, y, transform);
    }
}
