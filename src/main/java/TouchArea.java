/**
 * A screen rectangle that counts as the button code it carries while it is touched.
 */
public class TouchArea {

    public byte button;
    public int x;
    public int y;
    public int width;
    public int height;

    public static TouchArea create(byte button, int x, int y, int width, int height) {
        TouchArea area = new TouchArea();
        area.button = button;
        area.x = x;
        area.y = y;
        area.width = width;
        area.height = height;
        return area;
    }

    public boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
