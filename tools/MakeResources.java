/*
 * Each resource file is built as a list of byte-array frames and handed to write, which puts a
 * count, offsets and sizes ahead of the data. Script frames are chained Code objects, which script
 * packs behind a table of entry offsets. Maps pass each character through cell to get tile,
 * overlay and collision bytes, and images go through png. The first image png encodes fixes the
 * shared 19-byte prefix in a static field, and every later image must match it.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files /0 .. /5 into the folder it is given (the built classes), in the
 * layout SpriteResource reads, from the scripts and maps below. Run by the Maven build after
 * compiling, with the built classes on the class path for Bank's instruction numbers. Every image
 * is a blank placeholder of flat colours, stored without the 19 bytes that all PNG files under 256
 * pixels wide share; those 19 bytes are /0 frame 0.
 */
public class MakeResources {

    // Tile sheet cells, one flat colour each: the column is the tile byte.
    static final int FLOOR = 0, WALL = 1, CHEST = 2, LEVER = 3, GATE = 4, MARK = 5, RUG = 6, CANOPY = 7;
    /**
     * The index matches the constants above, and tileSheet paints colour i at x = 16 * i, so tile
     * byte 3 is the yellow cell at x 48.
     */
    static final int[] TILE_COLOURS = { 0x6a9a40, 0x606060, 0x8a5a20, 0xd0c020, 0x802020, 0x3050c0, 0x905090, 0x205020 };

    /**
     * Null until the first png call, then shared by every image of every file written in this run.
     */
    static byte[] prefix;

    public static void main(String[] args) throws IOException {
        // The output folder; it is not checked or created.
        File out = new File(args[0]);
        // prefix() only makes a throwaway 1-by-1 image when no image has been encoded yet.
        write(out, "0", prefix(), global());
        write(out, "1", image(0xe0e0ff, 16 * 8, 16), image(0xf0f0f0, 16 * 4, 24), image(0x806040, 32 * 4, 16));
        write(out, "2", image(0x4060e0, 96, 48), image(0x806040, 96, 48));
        // The empty frames keep the numbering, so the tile sheet is frame 7 and the paint and key
        // code is frame 8.
        write(out, "3", talk(), image(0x203060, 124, 30), image(0xc02020, 64, 32), new byte[0],
                image(0x302010, 128, 128), new byte[0], new byte[0], tileSheet(), code(),
                image(0xc0a060, 36, 18), image(0x405030, 128, 128), image(0xa0a0a0, 60, 15));
        // Each chapter takes three frames: tile maps, collision, then script. So chapter one is
        // frames 0 to 2 and chapter two frames 3 to 5.
        write(out, "4", tileMaps(CHAPTER_ONE), collision(CHAPTER_ONE), chapterOne(),
                tileMaps(CHAPTER_TWO), collision(CHAPTER_TWO), chapterTwo());
        write(out, "5", oldMan(), wolf());
    }

    // The global script: frame 0 the game's tables and texts, frame 1 a new game.
    static byte[] global() {
        Code tables = new Code();
        for (int level = 0; level < 20; level++) {
            // Level 0 gives 100, 50, 12, 5, 10 and level 19 gives 480, 145, 69, 43, 2100. Each
            // value goes out as a 16-bit word, so it must stay under 65536.
            int[] row = { 100 + 20 * level, 50 + 5 * level, 12 + 3 * level, 5 + 2 * level, 5 * (level + 1) * (level + 2) };
            for (int col = 0; col < 5; col++) {
                tables.op(Bank.TABLE, 0, level, col).w(row[col]);
            }
        }
        int[] wolf = { 60, 20, 2, 1, 0 };
        for (int col = 0; col < 5; col++) {
            tables.op(Bank.TABLE, 1, 0, col).w(wolf[col]);
        }
        // Each item takes a name text and a description text, and table 2 row n sets item n's
        // value in column n.
        tables.op(Bank.ITEM, 0).t("草药").t("可以恢复三十点生命")
                .op(Bank.TABLE, 2, 0, 0).w(30)
                .op(Bank.ITEM, 1).t("干粮").t("可以恢复二十点体力")
                .op(Bank.TABLE, 2, 1, 1).w(20)
                .op(Bank.ITEM, 2).t("玉佩").t("一块温润的玉佩")
                .op(Bank.TABLE, 2, 2, 2).w(1)
                .op(Bank.STRING, 0).t("新的游戏")
                .op(Bank.STRING, 1).t("继续游戏")
                .op(Bank.STRING, 2).t("游戏帮助")
                .op(Bank.STRING, 3).t("退出游戏")
                .op(Bank.END);
        return script(tables, new Code().op(Bank.CHAPTER, 1).op(Bank.END));
    }

    // Talk frame 0: the logo, the title menu, then the game it picks; RET 1 ends the game.
    static byte[] talk() {
        // Entry 3 ends the game before RESETUNITS. Entry 2 falls through to FIELD with neither a
        // new game nor a load.
        return script(new Code().op(Bank.PANEL).op(Bank.CLEAR, 1).op(Bank.PICTURE, 2, 32, 48)
                .op(Bank.FADEOUT, 0).op(Bank.WAIT).w(1000)
                .op(Bank.TITLE, 1)
                .when(1, '=', 3, new Code().op(Bank.RET, 1))
                .op(Bank.RESETUNITS)
                .when(1, '=', 0, new Code().op(Bank.NEWGAME))
                .when(1, '=', 1, new Code().op(Bank.LOADGAME))
                .op(Bank.FIELD).op(Bank.RET, 0));
    }

    // Frame 0 is paint, 1 a key pressed, 2 a key released.
    static byte[] code() {
        return script(new Code().op(Bank.REDRAW).op(Bank.OVERLAY).op(Bank.END),
                new Code().op(Bank.KEYDOWN).op(Bank.END),
                new Code().op(Bank.KEYUP).op(Bank.END));
    }

    static final String[] CHAPTER_ONE = {
        "################",
        "#..............#",
        "#.C..rr........#",
        "#..............#",
        "#...t..........#",
        "#.L............#",
        "#.......3......#",
        "#..............#",
        "########G#######",
        "#.......4......#",
        "#..............#",
        "################",
    };

    // Frame 0 sets the chapter up; frames 1 to 4 are its trigger tiles.
    static byte[] chapterOne() {
        // Units 0 to 2 each get the same SETUNIT, SPAWN, KIND, PLACE and FACE sequence.
        Code setup = new Code().op(Bank.STRING, 9).t("第一章 初入江湖").op(Bank.CLEARUNITS)
                .op(Bank.SETUNIT, 0, 0, 2, 16, 16).op(Bank.SPAWN, 0, 0x10).op(Bank.KIND, 0, 0)
                .op(Bank.PLACE, 0, 3, 3).op(Bank.FACE, 0, 1)
                .op(Bank.SETUNIT, 1, 1, 1, 16, 24).op(Bank.SPAWN, 1, 0x11).op(Bank.KIND, 1, 1)
                .op(Bank.PLACE, 1, 8, 7).op(Bank.FACE, 1, 1)
                .op(Bank.SETUNIT, 2, 2, 1, 32, 16).op(Bank.SPAWN, 2, 0x11).op(Bank.KIND, 2, 2)
                .op(Bank.PLACE, 2, 12, 3).op(Bank.FACE, 2, 2)
                .op(Bank.VIEW, 0, 0).op(Bank.END);
        // Variable 10 starts at 0 and is set to 1 inside the body, so item 1 is given only on the
        // first opening.
        Code chest = new Code().when(10, '=', 0, new Code().op(Bank.ADDITEM, 1, 1).op(Bank.SET, 10).w(1))
                .op(Bank.END);
        // Column 8, row 8 is the G in CHAPTER_ONE, whose collision byte 0xe0 is cleared to 0 here.
        Code lever = new Code().op(Bank.SCROLL, 4, 4).op(Bank.COLLISION, 8, 8, 0)
                .op(Bank.TEXT).t("远处传来一声响动，铁门打开了。").op(Bank.SCROLL, 0, 1).op(Bank.END);
        // The field resumes a 5 at once, so the first RET 5 only hands over to its resume and the
        // old man takes one tile a frame.
        Code stepAside = new Code().op(Bank.RET, 5).op(Bank.PLACE, 1, 9, 7).op(Bank.RET, 5)
                .op(Bank.PLACE, 1, 10, 7).op(Bank.RET, 5).op(Bank.FACE, 1, 4).op(Bank.END);
        // No END follows, since CHAPTER 2 moves on to the next chapter.
        Code gate = new Code().op(Bank.TEXT).t("穿过铁门，前方便是山外。").op(Bank.FADEIN, 1)
                .op(Bank.CHAPTER, 2);
        // The frame order must match the trigger numbers from cell: the chest's 0x11 runs frame 1,
        // the lever's 0x12 frame 2, '3' gives 0x13 for frame 3 and '4' gives 0x14 for frame 4.
        return script(setup, chest, lever, stepAside, gate);
    }

    /**
     * The '1' marks trigger 1, which runs the end frame.
     */
    static final String[] CHAPTER_TWO = {
        "##########",
        "#........#",
        "#...1....#",
        "#........#",
        "#..r..t..#",
        "#........#",
        "#........#",
        "#........#",
        "#........#",
        "##########",
    };

    static byte[] chapterTwo() {
        Code setup = new Code().op(Bank.STRING, 9).t("第二章 山外青山").op(Bank.CLEARUNITS)
                .op(Bank.PLACE, 0, 4, 8).op(Bank.VIEW, 0, 2).op(Bank.FADEOUT, 1)
                .op(Bank.WALK, 0, 4, 6).op(Bank.END);
        // The same RET 1 that ends the game from the title menu.
        Code end = new Code().op(Bank.TEXT).t("少年的旅程暂告一段落，敬请期待。").op(Bank.RET, 1);
        return script(setup, end);
    }

    // Unit type 1: frame 1 look, frame 2 talk.
    static byte[] oldMan() {
        return script(new Code().op(Bank.END),
                new Code().op(Bank.TEXT).t("一位白发苍苍的老人。").op(Bank.END),
                new Code().op(Bank.CLEARMESSAGES, 0)
                        .op(Bank.ADDMESSAGE, 0).t("问路").t("出了铁门便是山外。")
                        .op(Bank.ADDMESSAGE, 0).t("求药").t("这株草药你拿去吧。")
                        .op(Bank.ADDMESSAGE, 0).t("休息").t("歇一歇再赶路吧。")
                        .op(Bank.MESSAGEBOX, 0).t("")
                        .when(0, '=', 1, new Code().op(Bank.ADDITEM, 0, 1))
                        .when(0, '=', 2, new Code().op(Bank.RESTORE))
                        .op(Bank.END));
    }

    // Unit type 2: frame 1 look, frame 2 fight; a loss gives 7 to the field, a win removes the wolf.
    static byte[] wolf() {
        return script(new Code().op(Bank.END),
                new Code().op(Bank.TEXT).t("一只凶恶的野狼。").op(Bank.END),
                new Code().op(Bank.FIGHT, 0, 3)
                        .when(3, '=', 7, new Code().op(Bank.RET, 7))
                        .when(3, '=', 8, new Code().op(Bank.SPAWN, 2, 0).op(Bank.ADDITEM, 2, 1))
                        .op(Bank.END));
    }

    /**
     * A map character gives its tile, its overlay and its collision byte: # wall, . floor, C the
     * chest (trigger 1), L the lever (trigger 2), a digit a marked trigger tile of that number, G
     * the closed gate, r a rug drawn under units, t a canopy drawn over them.
     */
    static int[] cell(char c) {
        switch (c) {
        case '#': return new int[] { WALL, 0, 0x80 };
        case 'C': return new int[] { CHEST, 0, 0x11 };
        case 'L': return new int[] { LEVER, 0, 0x12 };
        case 'G': return new int[] { FLOOR, GATE, 0xe0 };
        case 'r': return new int[] { FLOOR, RUG, 0x40 };
        case 't': return new int[] { FLOOR, CANOPY, 0x60 };
        case '.': return new int[] { FLOOR, 0, 0 };
        // Digits land here, so '3' gives tile MARK with collision 0x13.
        default: return new int[] { MARK, 0, 0x10 | (c - '0') };
        }
    }

    // Width, height, the base layer, then the overlay layer.
    static byte[] tileMaps(String[] rows) {
        ByteArrayOutputStream out = size(rows);
        for (int layer = 0; layer < 2; layer++) {
            for (String row : rows) {
                for (char c : row.toCharArray()) {
                    // The whole base layer is written before any overlay byte.
                    out.write(cell(c)[layer]);
                }
            }
        }
        return out.toByteArray();
    }

    static byte[] collision(String[] rows) {
        ByteArrayOutputStream out = size(rows);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                out.write(cell(c)[2]);
            }
        }
        return out.toByteArray();
    }

    static ByteArrayOutputStream size(String[] rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Width and height are 16-bit little-endian, so each must be under 256. CHAPTER_ONE gives
        // 16, 0, 12, 0. All rows must be as long as the first.
        int[] header = { rows[0].length(), 0, rows.length, 0 };
        for (int b : header) {
            out.write(b);
        }
        return out;
    }

    /** Script code for one frame: opcodes with their b, w and t operands. */
    static class Code {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Code op(int op, int... bytes) {
            // ByteArrayOutputStream.write keeps only the low 8 bits of each int.
            out.write(op);
            for (int b : bytes) {
                out.write(b);
            }
            return this;
        }

        Code w(int value) {
            // Little-endian, reusing op to write two plain bytes: 1000 gives 0xe8 then 0x03.
            return op(value & 255, (value >> 8) & 255);
        }

        Code t(String text) {
            // One length byte, so the UTF-8 text must be under 256 bytes. Each Chinese character
            // takes three, so 新的游戏 is 12. An empty text is a single 0.
            byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
            out.write(utf8.length);
            out.write(utf8, 0, utf8.length);
            return this;
        }

        // IF: the body runs only when gameVars[var] compares true with value.
        Code when(int var, char compare, int value, Code body) {
            byte[] code = body.out.toByteArray();
            // The compare char is written as its code ('=' is 61). The one-byte body length must
            // stay under 256, and it tells how far to jump when the test fails.
            op(Bank.IF, var, compare).w(value).op(code.length);
            out.write(code, 0, code.length);
            return this;
        }
    }

    // A frame count, an entry offset per frame, then the frames' code.
    static byte[] script(Code... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(frames.length);
        // Offsets count from the start of the script, past the count byte and two bytes per frame.
        // With two frames, the first starts at 5 and the second at 5 plus the first's size.
        int entry = 1 + 2 * frames.length;
        for (Code frame : frames) {
            out.write(entry & 255);
            out.write(entry >> 8);
            entry += frame.out.size();
        }
        for (Code frame : frames) {
            out.write(frame.out.toByteArray(), 0, frame.out.size());
        }
        return out.toByteArray();
    }

    static byte[] tileSheet() throws IOException {
        BufferedImage sheet = new BufferedImage(128, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(TILE_COLOURS[i]));
            g.fillRect(i * 16, 0, 16, 16);
        }
        return png(sheet);
    }

    static byte[] image(int colour, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, width, height);
        return png(image);
    }

    // The PNG file without its first 19 bytes, which must be the same in every image.
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        byte[] file = out.toByteArray();
        // The first image sets the prefix. Any later image whose first 19 bytes differ stops the
        // build.
        if (prefix == null) {
            prefix = Arrays.copyOf(file, 19);
        } else if (!Arrays.equals(prefix, Arrays.copyOf(file, 19))) {
            throw new IOException("a PNG file that starts unlike the others");
        }
        // Only the bytes after the prefix are stored, so a reader must put /0 frame 0 back in
        // front.
        return Arrays.copyOfRange(file, 19, file.length);
    }

    static byte[] prefix() throws IOException {
        if (prefix == null) {
            image(0, 1, 1);
        }
        return prefix;
    }

    // A 2-byte frame count, the frames' 2-byte offsets, then their 2-byte sizes, then the frames.
    static void write(File folder, String name, byte[]... frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Unlike script, offsets here start at 0 after the size table. Frames of 10 and 20 bytes
        // give count 2, offsets 0 and 10, then sizes 10 and 20. Every file and frame must be under
        // 65536 bytes.
        out.write(frames.length & 255);
        out.write(frames.length >> 8);
        int offset = 0;
        for (byte[] frame : frames) {
            out.write(offset & 255);
            out.write(offset >> 8);
            offset += frame.length;
        }
        for (byte[] frame : frames) {
            out.write(frame.length & 255);
            out.write(frame.length >> 8);
        }
        for (byte[] frame : frames) {
            out.write(frame, 0, frame.length);
        }
        // The file is named by the bare digit, with no extension, and is overwritten if present.
        try (FileOutputStream file = new FileOutputStream(new File(folder, name))) {
            out.writeTo(file);
        }
    }
}
