import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lays a text out in lines no wider than a given width, breaking at spaces and at '\n', and
 * draws the lines as one block.
 */
public class TextRenderer {

    private BitmapFont font;
    private final Vector lines = new Vector();
    private int width;

    /**
     * The game hands itself in; the layout needs nothing from it.
     */
    public TextRenderer(GameCanvas canvas) {
    }

    public void setText(BitmapFont font, String text, int maxWidth) {
        this.font = font;
        lines.removeAllElements();
        width = 0;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrap(text.substring(start, end), maxWidth);
            start = end + 1;
        }
    }

    // A word wider than maxWidth stands on a line of its own.
    private void wrap(String paragraph, int maxWidth) {
        String line = "";
        int start = 0;
        while (start <= paragraph.length()) {
            int end = paragraph.indexOf(' ', start);
            if (end < 0) {
                end = paragraph.length();
            }
            String word = paragraph.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > maxWidth) {
                addLine(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        addLine(line);
    }

    private void addLine(String line) {
        lines.addElement(line);
        width = Math.max(width, font.stringWidth(line));
    }

    /**
     * x is the left edge of the block. With the anchor's HCENTER or RIGHT bit each line is centred
     * in the block or set against its right edge.
     */
    public void draw(Graphics g, int x, int y, int anchor) {
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int lineX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lineX += (width - font.stringWidth(line)) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lineX += width - font.stringWidth(line);
            }
            font.drawString(g, line, lineX, y + i * getLineHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getLineHeight() {
        return font.stringHeight("");
    }

    public int getLineCount() {
        return lines.size();
    }
}
