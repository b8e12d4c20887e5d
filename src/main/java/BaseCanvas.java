import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's full-screen canvas: runs the loop thread, turns platform events and input into the
 * codes the game reads, keeps saved records and reads levels. Input codes: the game actions UP 1,
 * LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 keep their MIDP values, the digit keys '0' to '9' are 16 to
 * 25, the left soft key is 27 and the right soft key 29. A touch area counts as its button code.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    public byte[] readBuffer;
    public int readPos;
    public byte[] writeBuffer;
    public int writePos;

    private final MIDlet midlet;
    private Thread loop;
    private volatile boolean running;
    private volatile boolean shown;
    private int frameDelay;
    private int idleDelay;
    private long lastFrame;
    private int frameTime;
    private int frame;
    private int polledFrame = -1;

    // Bits by input code. The event thread sets the latches and pollKeys takes them once a frame.
    private int heldKeys;
    private int pressedKeys;
    private int releasedKeys;
    private int tappedButtons;
    private boolean debugKeyPressed;
    private int keys;
    private int keysReleased;
    private int buttonsTapped;
    private boolean debugKey;
    private int touchedButton;

    private DataInputStream levelStream;
    private int bitBuffer;
    private int bitCount;

    public BaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public abstract void update();

    public abstract void paint2(Graphics g);

    public abstract void setScreenMetrics(int screenH, int screenW, int tileImageId, int tileSizeX, int tileSizeY, int tileDepth, int mapFlags);

    public abstract void setupMap(int cols, int rows);

    public abstract void placeTile(int col, int row, int tile);

    public abstract void spawnObjects(int type, int posX, int posY);

    /**
     * 0 starts the game, 2 and 5 tell that the canvas was hidden and shown again, and 3 quits: the
     * loop ends and the MIDlet is destroyed. Subclasses handle the events first and then call this.
     */
    public void onEvent(int event) {
        if (event == 3 && running) {
            running = false;
            midlet.notifyDestroyed();
        }
    }

    public synchronized void postEvent(int event) {
        onEvent(event);
    }

    /**
     * The loop starts the first time the canvas is shown; later shows are event 5.
     */
    public synchronized void showNotify() {
        shown = true;
        if (loop == null) {
            running = true;
            loop = new Thread(this);
            loop.start();
        } else {
            onEvent(5);
        }
    }

    public synchronized void hideNotify() {
        shown = false;
        onEvent(2);
    }

    public void run() {
        synchronized (this) {
            onEvent(0);
        }
        lastFrame = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            if (shown) {
                frameTime = (int) (now - lastFrame);
                synchronized (this) {
                    frame++;
                    update();
                }
                repaint();
                serviceRepaints();
            }
            lastFrame = now;
            try {
                Thread.sleep(shown ? frameDelay : idleDelay);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (this) {
            paint2(g);
        }
    }

    public void setFrameDelay(int millis) {
        frameDelay = millis;
    }

    public void setIdleDelay(int millis) {
        idleDelay = millis;
    }

    /**
     * Milliseconds between the start of the previous frame and this one.
     */
    public int getFrameTime() {
        return frameTime;
    }

    public void repaintScreen() {
        repaint();
    }

    private int inputCode(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 16 + keyCode - KEY_NUM0;
        }
        if (keyCode == -6) {
            return 27;
        }
        if (keyCode == -7) {
            return 29;
        }
        return getGameAction(keyCode);
    }

    protected synchronized void keyPressed(int keyCode) {
        int code = inputCode(keyCode);
        if (code > 0) {
            heldKeys |= 1 << code;
            pressedKeys |= 1 << code;
        }
        if (keyCode == KEY_POUND) {
            debugKeyPressed = true;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int code = inputCode(keyCode);
        if (code > 0) {
            heldKeys &= ~(1 << code);
            releasedKeys |= 1 << code;
        }
    }

    protected synchronized void pointerPressed(int x, int y) {
        TouchArea[] areas = new TouchArea[ButtonLayout.count((byte) 0)];
        ButtonLayout.copyTo(areas, (byte) 0);
        for (int i = 0; i < areas.length; i++) {
            if (areas[i].contains(x, y)) {
                touchedButton = areas[i].button;
                heldKeys |= 1 << touchedButton;
                pressedKeys |= 1 << touchedButton;
                tappedButtons |= 1 << touchedButton;
                return;
            }
        }
    }

    protected synchronized void pointerReleased(int x, int y) {
        if (touchedButton > 0) {
            heldKeys &= ~(1 << touchedButton);
            releasedKeys |= 1 << touchedButton;
            touchedButton = 0;
        }
    }

    /**
     * Takes one frame's input: what is held now or was pressed since the previous poll, what was
     * let go and which buttons were tapped. Later calls in the same frame keep what the first took.
     */
    public synchronized void pollKeys() {
        if (polledFrame == frame) {
            return;
        }
        polledFrame = frame;
        keys = heldKeys | pressedKeys;
        keysReleased = releasedKeys;
        buttonsTapped = tappedButtons;
        debugKey = debugKeyPressed;
        pressedKeys = 0;
        releasedKeys = 0;
        tappedButtons = 0;
        debugKeyPressed = false;
    }

    public boolean isKeyDown(byte code) {
        return (keys & 1 << code) != 0;
    }

    public boolean isKeyReleased(byte code) {
        return (keysReleased & 1 << code) != 0;
    }

    public boolean isButtonTapped(byte code) {
        return (buttonsTapped & 1 << code) != 0;
    }

    public boolean isDebugKeyPressed() {
        return debugKey;
    }

    /**
     * Returns the saved record, or null when there is none. Each id is a record store of its own.
     */
    public byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + id, false);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("save" + id, true);
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | readBuffer[readPos++] & 255;
        }
        return value;
    }

    public void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeBuffer[writePos++] = (byte) (value >> shift);
        }
    }

    /**
     * A string is its length in one byte followed by one byte per character.
     */
    public String readString() {
        int length = readBuffer[readPos++] & 255;
        String s = new String(readBuffer, readPos, length);
        readPos += length;
        return s;
    }

    public void writeString(String s) {
        byte[] bytes = s.getBytes();
        writeBuffer[writePos++] = (byte) bytes.length;
        System.arraycopy(bytes, 0, writeBuffer, writePos, bytes.length);
        writePos += bytes.length;
    }

    /**
     * Reads a level entry as a bit stream: the screen metrics (16-bit height and width, 16-bit tile
     * image id, then 8 bits each for tile width, tile height, depth and flags), 16-bit column and
     * row counts, one 8-bit tile per cell row by row, a 16-bit record count, and per record an 8-bit
     * type and 16-bit x and y before spawnObjects reads the record's own fields.
     */
    public void loadLevel(int id) {
        levelStream = Assets.openStream(id);
        bitCount = 0;
        setScreenMetrics(readBits(16), readBits(16), readBits(16), readBits(8), readBits(8), readBits(8), readBits(8));
        int cols = readBits(16);
        int rows = readBits(16);
        setupMap(cols, rows);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                placeTile(col, row, readBits(8));
            }
        }
        for (int records = readBits(16); records > 0; records--) {
            int type = readBits(8);
            int x = readBits(16);
            spawnObjects(type, x, readBits(16));
        }
        levelStream = null;
    }

    /**
     * Reads n bits, highest first; n of 0 reads nothing and gives 0.
     */
    public int readBits(int n) {
        int value = 0;
        try {
            while (n-- > 0) {
                if (bitCount == 0) {
                    bitBuffer = levelStream.readUnsignedByte();
                    bitCount = 8;
                }
                value = value << 1 | bitBuffer >> --bitCount & 1;
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        return value;
    }

    /**
     * Drops what is left of the current byte, so the next read starts on a byte boundary.
     */
    public void alignBits() {
        bitCount = 0;
    }

    public static void appendNumber(StringBuffer buffer, int number) {
        buffer.append(number);
    }
}
