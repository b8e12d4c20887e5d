/*
 * Builds the binary resource banks the game loads, one file RP<bank>.rp per bank under the output
 * folder. Each bank method gathers its entries as byte arrays in index order and hands them to
 * writeBank. Images are single-colour PNGs, and fonts are glyph sheets with a region per
 * character. Part sets are written column by column with the count and signed encodings, and
 * levels are packed bit by bit through Bits. level shares the static records and pathX with its
 * helpers, so levels are built one at a time, and out must be set before any bank is written.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data banks /RP<bank>.rp: fonts, texts, placeholder images, part sets and
 * levels, in the layouts ImageBank, Assets, PartSet.load, StringTable and BaseCanvas.loadLevel
 * read. Art is a blank placeholder, one colour per image; the fonts are rendered from the system's
 * sans-serif font. Run from the project: java tools/MakeBanks.java src/main/resources
 */
public class MakeBanks {

    /**
     * Output folder, set once by main before any bank is written.
     */
    static String out;

    public static void main(String[] args) throws IOException {
        // Headless mode lets Font, BufferedImage and ImageIO run without a display.
        System.setProperty("java.awt.headless", "true");
        out = args.length > 0 ? args[0] : "src/main/resources";
        bank1();
        bank4();
        bank7();
        bank8();
        // Levels 1 to 3 go in banks 6, 9 and 10, each with its own ground tile colour.
        level(6, 1, new Color(70, 150, 50));
        level(9, 2, new Color(150, 120, 60));
        level(10, 3, new Color(120, 120, 130));
    }

    // ---- bank file: flag byte (bit 0: 4-byte sizes), u16 count, sizes, a flag byte per entry,
    // the data length and the data.
    static void writeBank(int bank, List<byte[]> entries) throws IOException {
        // Builds the whole file in memory and writes it at once. Flag 1 selects 4-byte sizes, and
        // writeChar makes the count a u16, so at most 65535 entries. Example: entries of 3 and 5
        // bytes give 1 + 2 + 8 size bytes + 2 flag bytes + 4 for the total + 8 data = 25 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(1);
        d.writeChar(entries.size());
        int length = 0;
        for (byte[] e : entries) {
            d.writeInt(e.length);
            length += e.length;
        }
        // One zero flag byte per entry.
        d.write(new byte[entries.size()]);
        // The summed length of all entries comes before their data, which follows back to back in
        // index order.
        d.writeInt(length);
        for (byte[] e : entries) {
            d.write(e);
        }
        // The folder must already exist; try-with-resources closes the file even when the write
        // fails.
        try (FileOutputStream f = new FileOutputStream(out + "/RP" + bank + ".rp")) {
            f.write(bytes.toByteArray());
        }
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static BufferedImage solid(int w, int h, Color c) {
        // Every image here is one w by h rectangle filled wholly with c.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    static byte[] image(int w, int h, Color c) throws IOException {
        return png(solid(w, h, c));
    }

    /** A parts entry: count, per part offset x/y and region x/y/w/h, then the shared PNG. */
    static byte[] parts(BufferedImage image, int[][] list) throws IOException {
        // A 2-byte part count, then six shorts per part in the order given. The PNG takes the rest
        // of the entry with no length of its own.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(list.length);
        for (int[] p : list) {
            for (int v : p) {
                d.writeShort(v);
            }
        }
        d.write(png(image));
        return bytes.toByteArray();
    }

    /** Solid parts {w, h, offsetX, offsetY}, all cut from the top left of one image. */
    static byte[] solidParts(Color c, int[][] sizes) throws IOException {
        // Every region starts at 0,0, so the sheet is as wide as the widest part and as tall as
        // the tallest, at least 1 by 1. Example: 20x32, 24x22 and 32x10 give a 32 by 32 sheet.
        int w = 1, h = 1;
        int[][] list = new int[sizes.length][];
        for (int i = 0; i < sizes.length; i++) {
            int[] s = sizes[i];
            w = Math.max(w, s[0]);
            h = Math.max(h, s[1]);
            // Reorders {w, h, offsetX, offsetY} into the parts layout {offsetX, offsetY, 0, 0, w,
            // h}.
            list[i] = new int[] {s[2], s[3], 0, 0, s[0], s[1]};
        }
        return parts(solid(w, h, c), list);
    }

    // ---- bank 1: fonts, menu images and the string table
    static void bank1() throws IOException {
        // Twenty-one slots, empty where the bank has nothing (3 and 6 to 9), so each used entry
        // keeps its index.
        List<byte[]> e = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            e.add(new byte[0]);
        }
        // Three font sizes; entry 0 has size 12 with a line height of 16.
        e.set(0, font(12, 16));
        e.set(1, font(8, 10));
        e.set(2, font(10, 13));
        e.set(4, image(160, 80, new Color(240, 140, 40)));
        e.set(5, image(12, 8, new Color(60, 60, 60)));
        e.set(10, image(200, 120, new Color(90, 170, 90)));
        e.set(11, image(200, 120, new Color(200, 120, 60)));
        e.set(12, image(16, 16, new Color(120, 120, 120)));
        e.set(13, image(160, 8, new Color(250, 220, 90)));
        e.set(14, image(20, 40, new Color(250, 250, 250)));
        e.set(15, image(20, 40, new Color(250, 250, 250)));
        e.set(16, image(120, 10, new Color(250, 220, 90)));
        e.set(17, image(120, 16, new Color(240, 140, 40)));
        e.set(18, image(240, 320, new Color(110, 190, 230)));
        e.set(19, image(12, 8, new Color(60, 60, 60)));
        // The string table is the last entry, index 20.
        e.set(20, strings());
        writeBank(1, e);
    }

    /**
     * Glyphs for the characters 32 to 126 side by side, each as wide as its advance and the
     * outline: black with a white outline, so text reads on light and dark screens.
     */
    static byte[] font(int size, int lineHeight) throws IOException {
        // Regions run left to right in character order, so character c is part c - 32, with offset
        // 0,0 and the full line height.
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int[][] list = new int[95][];
        int x = 0;
        for (int c = 32; c < 127; c++) {
            // Two pixels beyond the advance leave room for the one-pixel outline on each side.
            int w = fm.charWidth(c) + 2;
            list[c - 32] = new int[] {0, 0, x, 0, w, lineHeight};
            x += w;
        }
        BufferedImage sheet = new BufferedImage(x, lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        // Centres ascent plus descent within the line height, then moves down by the ascent to the
        // baseline.
        int baseline = (lineHeight - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
        for (int c = 32; c < 127; c++) {
            String glyph = String.valueOf((char) c);
            g.setColor(Color.WHITE);
            // The white copy is drawn nine times, at the 3 by 3 shifts d % 3 and d / 3 around the
            // black copy's spot at x + 1 and the baseline, which rings it with one pixel of white.
            for (int d = 0; d < 9; d++) {
                g.drawString(glyph, list[c - 32][2] + d % 3, baseline - 1 + d / 3);
            }
            g.setColor(Color.BLACK);
            g.drawString(glyph, list[c - 32][2] + 1, baseline);
        }
        g.dispose();
        return parts(sheet, list);
    }

    static byte[] strings() throws IOException {
        // Fifty-five slots; unused ones stay empty so every key keeps its index.
        String[] s = new String[55];
        java.util.Arrays.fill(s, "");
        s[1] = "Do you want to leave the game?";
        s[6] = "Back";
        s[7] = "Ok";
        s[8] = "Back";
        s[9] = "Next";
        s[10] = "Yes";
        s[11] = "No";
        s[14] = "Skip";
        s[15] = "New Game";
        s[16] = "Help";
        s[17] = "About";
        s[18] = "Exit";
        s[25] = "Resume";
        s[26] = "Main Menu";
        s[31] = "Run along the path before the view leaves you behind.\n"
                + "Right runs on, Left runs back. Up and Down change lane.\n"
                + "Fire digs ahead. Beside a mound, Fire shovels it away.\n"
                + "Cross holes on a bridge, and be quick: it gives way.\n"
                + "Movers cost health. Running costs stamina; rest to get it back.\n"
                + "The right soft key pauses.";
        s[32] = "A small running game for phones with a 240 by 320 screen.\n"
                + "Three levels, two runners, one long valley.\n"
                + "Your progress is kept on the phone.";
        s[39] = "The spring fair is at the end of the valley, and the road there is long. "
                + "Pick a runner and reach each checkpoint in time.";
        s[40] = "Bunny runs steadily and tires slowly.";
        s[41] = "Naina runs fast but tires sooner.";
        s[42] = "That run is over. Try the level again?";
        s[43] = "You were left behind. Try the level again?";
        s[44] = "Welcome! The view moves on by itself: keep up with it.";
        s[46] = "Bunny: Right runs, Left runs back, Up and Down change lane.";
        s[47] = "Bunny: Fire digs ahead. When the hint shows, Fire shovels a mound away.";
        s[48] = "Cross the hole on the bridge before it gives way. Good luck!";
        s[49] = "Naina: Right runs, Left runs back, Up and Down change lane.";
        s[50] = "Naina: Fire digs ahead. When the hint shows, Fire shovels a mound away.";
        s[52] = "Well done! You have run every level.";
        s[53] = "You reached the";
        s[54] = "Press Ok to go on.";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        // A short count, then each string as writeUTF writes it, a 2-byte length and modified
        // UTF-8, which limits a text to 65535 encoded bytes.
        d.writeShort(s.length);
        for (String t : s) {
            d.writeUTF(t);
        }
        return bytes.toByteArray();
    }

    // ---- bank 4: character select
    static void bank4() throws IOException {
        // The numbers in the comments below are the bank times 1024 plus the index: 4 << 10 is
        // 4096.
        Color bunny = new Color(250, 250, 250), naina = new Color(200, 60, 160);
        List<byte[]> e = new ArrayList<>();
        e.add(image(40, 40, bunny));                  // 4096 face
        e.add(image(30, 22, bunny));                  // 4097 standing
        e.add(image(40, 18, bunny));                  // 4098 running
        e.add(image(40, 18, bunny));                  // 4099 running on
        e.add(image(200, 22, new Color(80, 170, 70)));  // 4100 grass
        e.add(image(16, 40, new Color(200, 170, 110))); // 4101 left sign
        e.add(image(40, 40, naina));                  // 4102 face
        e.add(image(30, 22, naina));                  // 4103 standing
        e.add(image(40, 18, naina));                  // 4104 running
        e.add(image(40, 18, naina));                  // 4105 running on
        e.add(image(16, 40, new Color(200, 170, 110))); // 4106 right sign
        e.add(image(160, 50, new Color(120, 200, 120))); // 4107 hill
        e.add(image(50, 18, new Color(130, 90, 50)));   // 4108 shovel
        e.add(image(50, 18, new Color(130, 90, 50)));   // 4109 shovel
        writeBank(4, e);
    }

    // ---- part sets, written as PartSet.load reads them
    static class Span {
        /**
         * Each ref is {part, dx, dy}.
         */
        int[][] parts;  // {part, dx, dy}
        /**
         * Each box is {x, y, w, h, group}; group 0 is the body and group 1 the reach.
         */
        int[][] boxes;  // {x, y, w, h, group}

        Span(int part, int[][] boxes) {
            // Every span made here draws one part at offset 0,0.
            this.parts = new int[][] {{part, 0, 0}};
            this.boxes = boxes;
        }
    }

    static void count(DataOutputStream d, int v) throws IOException {
        // Unsigned value: one byte below 255, else a 255 marker and a u16, so 255 itself takes
        // three bytes. Values must stay within 0 to 65535. Example: 40 is one byte; 300 is FF 01
        // 2C.
        if (v >= 255) {
            d.writeByte(255);
            d.writeChar(v);
        } else {
            d.writeByte(v);
        }
    }

    static void signed(DataOutputStream d, int v) throws IOException {
        // One byte for -127 to 127, else the marker -128 and a short, so -128 itself takes three
        // bytes. Example: -10 is one byte; 300 is 80 01 2C.
        if (v > -128 && v < 128) {
            d.writeByte(v);
        } else {
            d.writeByte(-128);
            d.writeShort(v);
        }
    }

    /** Groups are animations: per cell {span, dx, dy, duration}. */
    static byte[] partSet(Span[] spans, int[][][] groups) throws IOException {
        // Writes column by column, not cell by cell. First come the group sizes, a signed 0 per
        // group and every cell's duration, then all span indices, all dx and all dy across the
        // groups in order. Spans follow the same way: part counts, flip bytes, part indices, dx
        // and dy. Then come box counts and one column per box field, and a closing u16 of 0.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(0);
        d.writeChar(groups.length);
        List<int[]> cells = new ArrayList<>();
        for (int[][] g : groups) {
            // Cells are gathered into one flat list in group order for the columns that follow.
            count(d, g.length);
            for (int[] c : g) {
                cells.add(c);
            }
        }
        for (int[][] g : groups) {
            signed(d, 0);
        }
        for (int[] c : cells) {
            count(d, c[3]);
        }
        // Field 0 is the span index, unsigned; fields 1 and 2 are dx and dy, signed.
        for (int field = 0; field < 3; field++) {
            for (int[] c : cells) {
                if (field == 0) {
                    count(d, c[0]);
                } else {
                    signed(d, c[field]);
                }
            }
        }
        d.writeChar(spans.length);
        List<int[]> refs = new ArrayList<>();
        for (Span s : spans) {
            count(d, s.parts.length);
            for (int[] p : s.parts) {
                refs.add(p);
            }
        }
        // One flip byte per four refs, rounded up: five refs take two bytes.
        for (int i = 0; i < refs.size(); i += 4) {
            count(d, 0);  // no part is flipped
        }
        for (int field = 0; field < 3; field++) {
            for (int[] p : refs) {
                if (field == 0) {
                    count(d, p[0]);
                } else {
                    signed(d, p[field]);
                }
            }
        }
        List<int[]> boxes = new ArrayList<>();
        // Box counts per span; the boxes go into one flat list in span order.
        for (Span s : spans) {
            count(d, s.boxes.length);
            for (int[] b : s.boxes) {
                boxes.add(b);
            }
        }
        for (int[] b : boxes) {
            signed(d, b[0]);
        }
        for (int[] b : boxes) {
            signed(d, b[1]);
        }
        for (int[] b : boxes) {
            count(d, b[2]);
        }
        for (int[] b : boxes) {
            count(d, b[3]);
        }
        for (int[] b : boxes) {
            count(d, b[4]);
        }
        d.writeChar(0);
        return bytes.toByteArray();
    }

    static int[][] cells(int span, int n, int duration) {
        // n identical cells of one span, with no offset and each lasting duration; cells(9, 3,
        // 200) is three 200-unit cells of span 9.
        int[][] c = new int[n][];
        for (int i = 0; i < n; i++) {
            c[i] = new int[] {span, 0, 0, duration};
        }
        return c;
    }

    // Body boxes (group 0) lie where the move goes: ahead when running, above or below when
    // changing lane, so a blocker stops only the move into it. Reach boxes are group 1.
    static final int[] REACH = {-12, -12, 24, 14, 1};
    /**
     * Starts at the hero's x instead of 12 to its left, so the reach lies only ahead; running,
     * digging ahead and sliding use it.
     */
    static final int[] REACH_AHEAD = {0, -12, 24, 14, 1};

    // ---- bank 7: the two heroes
    static void bank7() throws IOException {
        // A span's index is its place in this array; each names a part, 0 to 2, of sizes below and
        // carries a group 0 body box and a group 1 reach box.
        Span[] spans = {
            new Span(0, new int[][] {{-8, -10, 16, 10, 0}, REACH}),        // 0 standing
            new Span(0, new int[][] {{2, -10, 12, 10, 0}, REACH_AHEAD}),   // 1 running
            new Span(0, new int[][] {{-6, -20, 12, 10, 0}, REACH}),        // 2 lane up
            new Span(0, new int[][] {{-6, 0, 12, 10, 0}, REACH}),          // 3 lane down
            new Span(1, new int[][] {{2, -10, 12, 10, 0}, REACH_AHEAD}),   // 4 digging ahead
            new Span(1, new int[][] {{-8, -10, 16, 10, 0}, REACH}),        // 5 shovelling
            new Span(2, new int[][] {{-8, -10, 16, 10, 0}, REACH}),        // 6 falling
            new Span(2, new int[][] {{-8, -10, 16, 10, 0}, REACH}),        // 7 knocked down
            new Span(1, new int[][] {{2, -10, 12, 10, 0}, REACH_AHEAD}),   // 8 sliding
            new Span(1, new int[][] {{-8, -10, 16, 10, 0}, REACH}),        // 9 out of breath
        };
        // Two 100-unit cells of span 1, the second drawn 2 pixels higher.
        int[][] run = {{1, 0, 0, 100}, {1, 0, -2, 100}};
        // The group index is the animation number; run serves 0 and 1, and the cells of 6 and 7
        // are alike.
        int[][][] animations = {
            run,                                      // 0 run
            run,                                      // 1 run on rough ground
            cells(0, 1, 200),                         // 2 (unused) stand
            cells(9, 3, 200),                         // 3 out of breath
            cells(4, 5, 80),                          // 4 dig ahead
            cells(5, 4, 100),                         // 5 shovel
            cells(6, 4, 100),                         // 6 fall into a hole
            cells(6, 4, 100),                         // 7 fall through a bridge
            cells(8, 3, 100),                         // 8 slide
            cells(7, 4, 100),                         // 9 knocked back
            cells(2, 1, 100),                         // 10 lane up
            cells(3, 1, 100),                         // 11 lane down
            {{0, 0, 0, 200}, {0, 0, -1, 200}},        // 12 stand
        };
        // Each part is {w, h, offsetX, offsetY}; the offsets put the bottom centre at the sprite's
        // origin, e.g. -10, -32 for the 20 by 32 part.
        int[][] sizes = {{20, 32, -10, -32}, {24, 22, -12, -22}, {32, 10, -16, -10}};
        List<byte[]> e = new ArrayList<>();
        // Both heroes share spans and animations; only their part images, entries 2 and 3, differ
        // in colour.
        e.add(partSet(spans, animations));
        e.add(partSet(spans, animations));
        e.add(solidParts(new Color(250, 250, 250), sizes));
        e.add(solidParts(new Color(200, 60, 160), sizes));
        writeBank(7, e);
    }

    // ---- bank 8: movers, objects and scenery
    static void bank8() throws IOException {
        // Sets and images are kept apart so that all twelve sets come first, entries 0 to 11, and
        // their images follow in the same order, 12 to 23.
        List<byte[]> sets = new ArrayList<>(), parts = new ArrayList<>();
        // 8192: span 0 and 6 stand in the way, spans 1 to 5 are the mover's frames.
        int[] moverBox = {-8, -10, 16, 10, 0};
        Span[] coinSpans = {
            new Span(0, new int[][] {{-10, -10, 20, 10, 0}}),
            new Span(1, new int[][] {moverBox}), new Span(2, new int[][] {moverBox}),
            new Span(1, new int[][] {moverBox}), new Span(2, new int[][] {moverBox}),
            new Span(1, new int[][] {moverBox}),
            new Span(3, new int[][] {{-12, -10, 24, 10, 0}}),
        };
        // A long loop: the frame in which it restarts leaves the mover off its lane.
        int[][] mover = new int[16][];
        for (int i = 0; i < mover.length; i++) {
            // Sixteen 250-unit cells alternating span 1 and 2.
            mover[i] = new int[] {1 + i % 2, 0, 0, 250};
        }
        // Both groups play the same sixteen-cell loop.
        sets.add(partSet(coinSpans, new int[][][] {mover, mover}));
        parts.add(solidParts(new Color(250, 200, 0), new int[][] {
            {20, 20, -10, -20}, {16, 16, -8, -16}, {18, 12, -9, -12}, {24, 16, -12, -16}}));
        // 8193: blockers 0 to 3, the mound 4 and its dug state 5, the bridge plank 6 and 7.
        Span[] objectSpans = {
            new Span(0, new int[][] {{-14, -10, 28, 10, 0}}),
            new Span(1, new int[][] {{-8, -10, 16, 10, 0}}),
            new Span(2, new int[][] {{-12, -10, 24, 10, 0}}),
            new Span(3, new int[][] {{-10, -10, 20, 10, 0}}),
            new Span(4, new int[][] {{-14, -10, 28, 10, 0}, {-30, -12, 60, 14, 1}}),
            new Span(5, new int[][] {}),
            new Span(6, new int[][] {{-16, -10, 32, 10, 0}}),
            new Span(7, new int[][] {{-16, -10, 32, 10, 0}}),
        };
        // Animations 0 and 1 are plank spans 6 and 7, and 2 and 3 are mound spans 4 and 5. Span 4
        // adds a 60-wide group 1 box around its 28-wide body.
        sets.add(partSet(objectSpans, new int[][][] {
            cells(6, 1, 250), cells(7, 1, 250), cells(4, 1, 250), cells(5, 1, 250)}));
        // Eight parts in span order; 6 and 7 are the plank's frames, 6 and 3 pixels tall.
        parts.add(solidParts(new Color(130, 80, 40), new int[][] {
            {28, 16, -14, -16}, {16, 26, -8, -26}, {24, 14, -12, -14}, {20, 22, -10, -22},
            {28, 18, -14, -18}, {28, 5, -14, -5}, {32, 6, -16, -6}, {32, 3, -16, -2}}));
        // 8194 to 8203: bricks, clouds, trees, fences, rocks, bushes, crates, flowers, hills, signs.
        int[][][] scenery = {
            {{48, 16, -24, -16}},
            {{60, 20, -30, -20}, {40, 14, -20, -14}},
            {{30, 70, -15, -70}},
            {{48, 14, -24, -14}},
            {{20, 10, -10, -10}},
            {{26, 14, -13, -14}, {18, 10, -9, -10}},
            {{24, 24, -12, -24}},
            {{6, 10, -3, -10}},
            {{120, 40, -60, -40}},
            {{16, 26, -8, -26}, {16, 26, -8, -26}},
        };
        // One colour per scenery kind, in the order of scenery.
        Color[] colors = {
            new Color(170, 70, 50), new Color(250, 250, 250), new Color(30, 110, 40),
            new Color(160, 110, 60), new Color(140, 140, 140), new Color(60, 150, 60),
            new Color(190, 130, 60), new Color(240, 120, 180), new Color(100, 180, 90),
            new Color(220, 200, 150),
        };
        for (int i = 0; i < scenery.length; i++) {
            Span[] spans = new Span[scenery[i].length];
            // One plain span per part, with no boxes; the set has no animations.
            for (int j = 0; j < spans.length; j++) {
                spans[j] = new Span(j, new int[][] {});
            }
            sets.add(partSet(spans, new int[0][][]));
            parts.add(solidParts(colors[i], scenery[i]));
        }
        sets.addAll(parts);
        writeBank(8, sets);
    }

    // ---- levels: entry 0 the tile image, entry 1 the level
    static final int COLS = 336, ROWS = 40, TILE = 16, PATH_Y = 560, GROUND_ROW = 33;

    /**
     * Packs values most significant bit first. current holds the bits of the unfinished byte, and
     * used counts them, 0 to 7. records counts what record has written, for the level's count
     * field.
     */
    static class Bits {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int current, used, records;

        void write(int n, int v) {
            while (n-- > 0) {
                // Takes bit n of v after the decrement, so the top of the n bits goes first, and
                // bits of v above n are dropped. Example: write(3, 6) appends 1, 1, 0.
                current = current << 1 | v >> n & 1;
                if (++used == 8) {
                    bytes.write(current);
                    current = 0;
                    used = 0;
                }
            }
        }

        void align() {
            // Pads with zero bits to the next byte; does nothing when already aligned.
            while (used != 0) {
                write(1, 0);
            }
        }
    }

    /**
     * Shared by record, point, object, mover and scenery; level makes a new one for each level.
     */
    static Bits records;

    static void record(int type, int x, int y) {
        // Every record opens with an 8-bit type and a 16-bit x and y, 40 bits written unaligned.
        records.records++;
        records.write(8, type);
        records.write(16, x);
        records.write(16, y);
    }

    static void point(int tracker, int index, int kind, int x, int y) {
        // Type 2 with five 16-bit fields, kind, index, tracker and two zeros, then padding to a
        // byte; the other records are written without padding.
        record(2, x, y);
        for (int v : new int[] {kind, index, tracker, 0, 0}) {
            records.write(16, v);
        }
        records.align();
    }

    /** Record 0: a 3-bit sprite index and a 16-bit object id, in the lane the id picks. */
    static void object(int id, int sprite, int x) {
        // Objects sit at PATH_Y; the id decides the lane.
        record(0, x, PATH_Y);
        records.write(3, sprite);
        records.write(16, id);
    }

    /** Record 1 id 1: one mover in a random lane, heading back along the path from point phase. */
    static void mover(int x, int phase) {
        record(1, x, PATH_Y);
        // Three 16-bit fields follow: id 1, 0 and the path point index where the mover starts.
        records.write(16, 1);
        records.write(16, 0);
        records.write(16, phase);
    }

    static void scenery(int type, int bits, int sprite, int x, int y) {
        // The sprite field is bits wide; with bits 0, nothing follows the header.
        record(type, x, y);
        records.write(bits, sprite);
    }

    static int[] pathX;

    static int phaseAt(int x) {
        // The index of the first path point at or past x, so x must not exceed the last point,
        // 5100.
        int i = 0;
        while (pathX[i] < x) {
            i++;
        }
        return i;
    }

    static void level(int bank, int number, Color ground) throws IOException {
        // The hero's path: a point every 200 pixels, a hole with a bridge, and the end point.
        int holeX = new int[] {0, 760, 1160, 960}[number];
        List<int[]> path = new ArrayList<>();
        // Points run every 200 from 240. Before the first point beyond the hole go a kind 3 point
        // at holeX and a kind 0 point at holeX + 40. Level 1: 240, 440, 640, then 760 (kind 3),
        // 800 and 840, 1040 and on to 5040.
        for (int x = 240; x < 5100; x += 200) {
            if (x > holeX - 40 && x < holeX + 80) {
                continue;
            }
            // Reading the last point needs one before the hole, which holeX above 240 ensures.
            if (x > holeX && path.get(path.size() - 1)[0] < holeX) {
                path.add(new int[] {holeX, 3});
                path.add(new int[] {holeX + 40, 0});
            }
            path.add(new int[] {x, 0});
        }
        // The end point, kind 7.
        path.add(new int[] {5100, 7});
        pathX = new int[path.size()];
        for (int i = 0; i < pathX.length; i++) {
            pathX[i] = path.get(i)[0];
        }

        records = new Bits();
        for (int i = 0; i < path.size(); i++) {
            // Tracker 0 is the hero's path, all at y 560; tracker 1 gets two points at y 620, x
            // 240 and 5256.
            point(0, i, path.get(i)[1], path.get(i)[0], PATH_Y);
        }
        point(1, 0, 0, 240, 620);
        point(1, 1, 0, COLS * TILE - 120, 620);

        // The bridge: two planks in the middle lane over the hole.
        record(0, holeX + 10, PATH_Y);
        // Same layout object writes: sprite 6 and id 14, at 770 for level 1.
        records.write(3, 6);
        records.write(16, 14);

        int[][] layout = LAYOUTS[number - 1];
        for (int[] o : layout) {
            switch (o[0]) {
                case 'B': object(o[1], o[2], o[3]); break;  // blocker: id picks the lane
                // A mover starts from the first path point at or past its x: 1000 in level 1 gives
                // index 6, the point at 1040.
                case 'M': mover(o[1], phaseAt(o[1])); break;
                case 'D': object(o[1], 0, o[2]); break;     // mound to dig: 3 middle, 9 bottom
                default: break;
            }
        }
        // A group every 700 pixels from 300 while x < 5376: x 300 to 5200, eight groups. x / 700 %
        // 2 alternates sprites, and the first record's y is 380, 400 or 420 by x / 700 % 3. Ground
        // records sit at 528.
        for (int x = 300; x < COLS * TILE; x += 700) {
            scenery(5, 5, x / 700 % 2, x + 100, 380 + x / 700 % 3 * 20);
            scenery(12, 0, 0, x + 350, GROUND_ROW * TILE);
            scenery(6, 0, 0, x, GROUND_ROW * TILE);
            scenery(7, 0, 0, x + 200, GROUND_ROW * TILE);
            scenery(9, 3, x / 700 % 2, x + 450, GROUND_ROW * TILE);
            scenery(11, 0, 0, x + 520, GROUND_ROW * TILE);
            scenery(8, 0, 0, x + 600, GROUND_ROW * TILE);
            scenery(13, 1, x / 700 % 2, x + 280, GROUND_ROW * TILE);
            scenery(4, 0, 0, x + 640, GROUND_ROW * TILE);
            // Level 3 alone adds a type 10 record to each group.
            if (number == 3) {
                scenery(10, 0, 0, x + 150, GROUND_ROW * TILE);
            }
        }

        Bits level = new Bits();
        // Three shorts, 320, 240 and bank << 10 (6144 for bank 6), then four bytes: the tile width
        // and height and two zeros.
        for (int v : new int[] {320, 240, bank << 10}) {
            level.write(16, v);
        }
        for (int v : new int[] {TILE, TILE, 0, 0}) {
            level.write(8, v);
        }
        level.write(16, COLS);
        level.write(16, ROWS);
        // One byte per tile, rows top to bottom: 1 from row 33 down, except in the hole. In level
        // 1, columns 47 to 49, x 752 to 800, stay 0.
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                boolean hole = col * TILE >= holeX - 8 && col * TILE < holeX + 40;
                level.write(8, row >= GROUND_ROW && !hole ? 1 : 0);
            }
        }
        // Every write up to here is a whole number of bytes, so the padded record bits can be
        // copied straight after the count.
        level.write(16, records.records);
        records.align();
        level.bytes.write(records.bytes.toByteArray());

        List<byte[]> e = new ArrayList<>();
        // Entry 0 is the ground tile, entry 1 the level.
        e.add(image(TILE, TILE, ground));
        e.add(level.bytes.toByteArray());
        writeBank(bank, e);
    }

    // Per level: {'B', record 0 id, sprite, x} blockers (ids 2 top, 1 middle, 4 bottom),
    // {'M', x} movers, {'D', id, x} mounds to dig (id 3 middle, 9 bottom).
    static final int[][][] LAYOUTS = {
        {
            {'B', 2, 0, 480}, {'D', 3, 600},
            {'M', 1000}, {'M', 1100}, {'M', 1200}, {'M', 1300}, {'M', 1400}, {'M', 1500},
            {'M', 1600}, {'B', 4, 1, 1450}, {'D', 9, 1800}, {'B', 1, 2, 2200}, {'B', 2, 3, 2600},
            {'D', 3, 3000}, {'B', 4, 0, 3700}, {'B', 1, 1, 4100},
            {'D', 3, 4500}, {'M', 4700},
        },
        {
            {'B', 1, 0, 520}, {'D', 3, 800}, {'M', 1400}, {'M', 1600},
            {'B', 2, 2, 1800}, {'D', 9, 2100}, {'M', 2400}, {'B', 1, 3, 2700},
            {'M', 3000}, {'D', 3, 3300}, {'B', 4, 1, 3600}, {'M', 3900},
            {'B', 1, 2, 4200}, {'D', 3, 4600}, {'M', 4800},
        },
        {
            {'D', 3, 560}, {'B', 2, 0, 720}, {'M', 1300}, {'B', 1, 1, 1500},
            {'M', 1700}, {'D', 9, 1900}, {'B', 4, 3, 2200}, {'M', 2500},
            {'B', 1, 0, 2800}, {'D', 3, 3100}, {'M', 3400}, {'B', 2, 2, 3700},
            {'M', 4000}, {'B', 1, 3, 4300}, {'D', 3, 4600}, {'M', 4850},
        },
    };
}
