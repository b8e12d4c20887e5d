import java.util.Vector;

/**
 * The touch areas of the current screen, by layout. The game uses layout 0 only, and add puts an
 * area there.
 */
public class ButtonLayout {

    private static final Vector[] layouts = {new Vector()};

    public static void add(TouchArea area) {
        layouts[0].addElement(area);
    }

    public static void clear(byte layout) {
        layouts[layout].removeAllElements();
    }

    public static int count(byte layout) {
        return layouts[layout].size();
    }

    public static void copyTo(TouchArea[] areas, byte layout) {
        layouts[layout].copyInto(areas);
    }
}
