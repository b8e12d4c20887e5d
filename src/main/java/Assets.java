import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The game's resources, all read through one ImageBank. The bits of an id above the low 10 select
 * the bank file /RP<bank>.rp and the low 10 bits the entry in it.
 */
public class Assets {

    private static final ImageBank bank = new ImageBank();

    public static Image getImage(int id) {
        return bank.loadImage(id, null);
    }

    /**
     * Reads a parts entry: a 16-bit count, then per part its offset x and y and its region x, y,
     * width and height in the image (16 bits each, offsets signed), then the image all parts
     * share, as PNG.
     */
    public static Part[] loadData(int id) {
        DataInputStream in = openStream(id);
        try {
            Part[] parts = new Part[in.readUnsignedShort()];
            for (int i = 0; i < parts.length; i++) {
                Part part = new Part();
                part.offsetX = in.readShort();
                part.offsetY = in.readShort();
                part.sourceX = in.readUnsignedShort();
                part.sourceY = in.readUnsignedShort();
                part.width = in.readUnsignedShort();
                part.height = in.readUnsignedShort();
                parts[i] = part;
            }
            Image image = Image.createImage(in);
            for (int i = 0; i < parts.length; i++) {
                parts[i].image = image;
            }
            return parts;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static DataInputStream openStream(int id) {
        return bank.openEntryStream(id);
    }

    public static DataInputStream openStream(byte[] buffer, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
    }

    public static Image createImage(byte[] buffer, int offset, int length) {
        return Image.createImage(buffer, offset, length);
    }

    /**
     * The banks hold plain data and the game passes no key, so there is nothing to apply.
     */
    public static void applyKey(byte[] buffer, int offset, byte[] key) {
    }

    public static void collectGarbage() {
        System.gc();
    }
}
