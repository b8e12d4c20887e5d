import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of a PartSet: group a is animation a and its cells are the frames. A cell
 * names a span and the offset it is drawn at, and its low byte is how long it shows.
 */
public class Animator {

    private final PartSet partSet;
    private int animation;
    private int frame;
    private int time;

    public Animator(PartSet partSet) {
        this.partSet = partSet;
    }

    public void setAnimation(int animation) {
        this.animation = animation;
        this.frame = 0;
        this.time = 0;
    }

    public int getAnimation() {
        return animation;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        this.time = 0;
    }

    /**
     * Moves time on by tick. Returns false once the last frame has run its time, and stays there:
     * the animation does not loop by itself.
     */
    public boolean advance(int tick) {
        time += tick;
        int duration;
        while (time >= (duration = partSet.cellDurations[cell()] & 255)) {
            if (frame + 1 >= partSet.getCellCount(animation)) {
                return false;
            }
            time -= duration;
            frame++;
        }
        return true;
    }

    private int cell() {
        return (partSet.groupHeader[animation] >>> 16) + frame;
    }

    private int span() {
        return partSet.cellRefs[cell()] >>> 22;
    }

    private int cellX(int transform) {
        int ref = partSet.cellRefs[cell()];
        return PartSet.transformX((ref << 10) >> 22, (ref << 20) >> 22, 0, 0, transform);
    }

    private int cellY(int transform) {
        int ref = partSet.cellRefs[cell()];
        return PartSet.transformY((ref << 10) >> 22, (ref << 20) >> 22, 0, 0, transform);
    }

    /**
     * The number of hit boxes of the current frame's span.
     */
    public int getNumFrames() {
        return partSet.getSpanCount(span());
    }

    /**
     * Fills out with the current frame's boxes of one group, moved by the cell's offset.
     */
    public int getBounds(int transform, Hitbox[] out, int group) {
        int count = partSet.fillFrames(span(), transform, out, group);
        int dx = cellX(transform);
        int dy = cellY(transform);
        for (int i = 0; i < count; i++) {
            out[i].translate(dx, dy);
        }
        return count;
    }

    public int getBounds(int transform, Hitbox[] out) {
        return getBounds(transform, out, -1);
    }

    public void paint(Graphics g, int x, int y, int transform) {
        partSet.paintSpan(g, span(), x + cellX(transform), y + cellY(transform), transform);
    }
}
