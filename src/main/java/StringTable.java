import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's texts by key. The entry is a 16-bit count followed by that many UTF strings; a key
 * is a string's position.
 */
public class StringTable {

    private final String[] strings;

    public StringTable(int id) {
        DataInputStream in = Assets.openStream(id);
        try {
            strings = new String[in.readUnsignedShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public String get(int key) {
        return strings[key];
    }
}
