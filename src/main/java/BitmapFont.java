import javax.microedition.lcdui.Graphics;

/**
 * A font drawn from glyph parts: part i is the character 32 + i, and its width is how far the
 * pen moves. Characters without a glyph are drawn as '?'.
 */
public class BitmapFont {

    private Part[] glyphs;

    public static BitmapFont create(Part[] glyphs) {
        BitmapFont font = new BitmapFont();
        font.glyphs = glyphs;
        return font;
    }

    private Part glyph(char c) {
        return c >= 32 && c - 32 < glyphs.length ? glyphs[c - 32] : glyphs['?' - 32];
    }

    /**
     * The anchor's HCENTER or RIGHT bit places x at the middle or the end of the string; the top
     * of the glyphs is at y.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        for (int i = 0; i < s.length(); i++) {
            Part part = glyph(s.charAt(i));
            part.paint(g, x, y, 0);
            x += part.width;
        }
    }

    public int stringWidth(String s) {
        return substringWidth(s, 0, s.length());
    }

    public int stringHeight(String s) {
        return glyphs[0].height;
    }

    public int substringWidth(String s, int start, int length) {
        int width = 0;
        for (int i = start; i < start + length; i++) {
            width += glyph(s.charAt(i)).width;
        }
        return width;
    }
}
