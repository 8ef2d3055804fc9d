/*
 * Runs the byte-coded scripts that drive the game. load copies a script into a fixed buffer and
 * reads its frame table, and ExecuteFrame and resumeScript each hand a start position to run. run
 * then decodes instructions with b, w and t until END, RET or CHAPTER returns. Between calls the
 * bank keeps only the buffer, the frame count and the position saved by RET, which is why start
 * resets, loads and runs in one step. Everything else an instruction changes lives in GameScreen
 * or on the canvas.
 */
import java.io.UnsupportedEncodingException;

/**
 * Script layout: a 1-byte frame count, then a 2-byte little-endian entry offset per frame, counted
 * from the script's start, then the code. Each instruction is an opcode byte, numbered as the
 * constants below, followed by its operands: b one unsigned byte, w a signed 16-bit little-endian
 * value, t a length byte and that many UTF-8 bytes. Instructions act on BJGame.canvas and
 * GameScreen's static tables.
 */
public class Bank {

    public static final int END = 0;
    public static final int RET = 1;           // b value
    public static final int IF = 2;            // b var, b op, w value, b skip
    public static final int SET = 3;           // b var, w value
    public static final int TABLE = 4;         // b table, b row, b col, w value
    public static final int STRING = 5;        // b i, t
    public static final int ITEM = 6;          // b id, t name, t text
    public static final int CHAPTER = 7;       // b n
    public static final int REDRAW = 8;
    public static final int OVERLAY = 9;
    public static final int KEYDOWN = 10;
    public static final int KEYUP = 11;
    public static final int TITLE = 12;        // b var
    public static final int RESETUNITS = 13;
    public static final int NEWGAME = 14;
    public static final int LOADGAME = 15;
    public static final int FIELD = 16;
    public static final int HELP = 17;
    public static final int TEXT = 18;         // t
    public static final int FIGHT = 19;        // b monster, b var
    public static final int ADDITEM = 20;      // b id, b k
    public static final int ADDMESSAGE = 21;   // b panel, t, t
    public static final int CLEARMESSAGES = 22; // b panel
    public static final int MESSAGEBOX = 23;   // b panel, t
    public static final int SETUNIT = 24;      // b slot, b image, b frames, b size, b height
    public static final int SPAWN = 25;        // b slot, b packed
    public static final int FACE = 26;         // b slot, b value
    public static final int KIND = 27;         // b slot, b value
    public static final int PLACE = 28;        // b slot, b x, b y
    public static final int CLEARUNITS = 29;
    public static final int COLLISION = 30;    // b x, b y, b value
    public static final int VIEW = 31;         // b x, b y
    public static final int SCROLL = 32;       // b x, b y
    public static final int WALK = 33;         // b slot, b x, b y
    public static final int FADEIN = 34;       // b
    public static final int FADEOUT = 35;      // b
    public static final int CLEAR = 36;        // b
    public static final int PICTURE = 37;      // b frame, b x, b y
    public static final int WAIT = 38;         // w ms
    public static final int PANEL = 39;
    public static final int RESTORE = 40;

    private int endResult;
    private byte[] script;
    /**
     * Stays zero until a load, so a bank that was never loaded, or was reset, answers endResult to
     * both ExecuteFrame and resumeScript.
     */
    private int frameCount = 0;
    private int resumePosition = 0;

    /**
     * endResult is what a frame gives back at END, or when the bank holds no such frame. capacity
     * is the most script bytes the bank holds.
     */
    public Bank(int endResult, int capacity) {
        this.endResult = endResult;
        // load copies into this array, so a script longer than capacity makes System.arraycopy
        // throw.
        script = new byte[capacity];
    }

    /**
     * Only the counters are cleared and the old bytes stay, but with frameCount at zero nothing
     * can run until the next load.
     */
    public void reset() {
        frameCount = 0;
        resumePosition = 0;
    }

    // Copies a script in and points the resume position at its frame 0.
    public void load(byte[] data, int off, int len) {
        System.arraycopy(data, off, script, 0, len);
        // The count byte is read unsigned, so a script can hold up to 255 frames.
        frameCount = script[0] & 255;
        resumePosition = entry(0);
    }

    public int start(byte[] data, int off, int len, int frame) {
        reset();
        load(data, off, len);
        return ExecuteFrame(frame);
    }

    /**
     * paint and keyPressed may run frames on two threads at once, so the running position stays
     * local to the call and is stored only by RET, for resumeScript.
     */
    public int ExecuteFrame(int frame) {
        // Frames past the table give endResult. With a one-frame table, ExecuteFrame(1) returns
        // endResult without reading any code.
        if (frame >= frameCount) {
            return endResult;
        }
        return run(entry(frame));
    }

    // Runs on from the instruction after the last RET, or from frame 0 after a load.
    public int resumeScript() {
        if (frameCount == 0) {
            return endResult;
        }
        return run(resumePosition);
    }

    private int entry(int frame) {
        // Frame f's offset sits at bytes 1+2f and 2+2f. In {1, 3, 0, ...}, frame 0 reads 3 and 0,
        // giving offset 3, the byte just after the table.
        return BJGame.combineBytes(script[1 + frame * 2], script[2 + frame * 2]);
    }

    /**
     * at is a one-element array so that each helper moves the caller's position forward. The & 255
     * gives 0 to 255.
     */
    private int b(int[] at) {
        return script[at[0]++] & 255;
    }

    private short w(int[] at) {
        // The position moves first, and the two bytes just passed are read back. The cast to short
        // makes the value signed, so 65535 comes back as -1.
        at[0] += 2;
        return (short) BJGame.combineBytes(script[at[0] - 2], script[at[0] - 1]);
    }

    private String t(int[] at) {
        // The length counts bytes, not characters, so a character that UTF-8 writes as three bytes
        // uses three of the at most 255.
        int length = b(at);
        at[0] += length;
        try {
            return new String(script, at[0] - length, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private int run(int position) {
        GameScreen g = BJGame.canvas;
        int[] at = { position };
        while (true) {
            // A byte that matches no case is passed over like a one-byte instruction, and the next
            // byte is read as an opcode.
            switch (b(at)) {
            case END:
                return endResult;
            case RET:
                int result = b(at);
                // The saved position is just past RET's value byte. In BankTest, RET 4 sits at
                // offsets 7 and 8, so the resume starts at 9 with the next SET.
                resumePosition = at[0];
                return result;
            case IF:
                // The skip byte is read after the test, so the skipped bytes follow it.
                int test = g.compareVar(b(at), (byte) b(at), w(at));
                int skip = b(at);
                if (test != 0) {
                    at[0] += skip;
                }
                break;
            case SET:
                // The variable index is 0 to 255, and the value is signed 16-bit.
                GameScreen.gameVars[b(at)] = w(at);
                break;
            case TABLE:
                int table = b(at);
                // Table 0 is stats and 1 is monsterStats; every other value writes itemEffects.
                int[][] rows = table == 0 ? GameScreen.stats
                        : table == 1 ? GameScreen.monsterStats : GameScreen.itemEffects;
                // Row, column and value are read in that order, again by left-to-right evaluation.
                rows[b(at)][b(at)] = w(at);
                break;
            case STRING:
                GameScreen.strings[b(at)] = t(at);
                break;
            case ITEM:
                g.setItemInfo(b(at), t(at), t(at));
                break;
            case CHAPTER:
                // The bank now holds the new chapter, so a resume runs its frame 0.
                GameScreen.chapter = (byte) b(at);
                // Unlike RET, this does not store at[0], so nothing after CHAPTER in the old
                // script runs. The fixed 5 is what start returns to BankTest after a chapter
                // change.
                g.loadChapter();
                return 5;
            case REDRAW:
                g.redraw();
                break;
            case OVERLAY:
                g.drawDialogFrame();
                break;
            case KEYDOWN:
                g.handleKeyInput();
                break;
            case KEYUP:
                g.endAction();
                break;
            case TITLE:
                g.runCommandMenu(b(at));
                break;
            case RESETUNITS:
                g.resetUnits();
                break;
            case NEWGAME:
                g.initGame();
                break;
            case LOADGAME:
                g.loadOrNewGame();
                break;
            case FIELD:
                g.runField();
                break;
            case HELP:
                g.showHelp();
                break;
            case TEXT:
                g.showScrollingText(0, t(at));
                break;
            case FIGHT:
                g.fightMonster(b(at), b(at));
                break;
            case ADDITEM:
                g.addItem(b(at), b(at));
                break;
            case ADDMESSAGE:
                g.addMessage(b(at), t(at), t(at));
                break;
            case CLEARMESSAGES:
                g.clearMessages(b(at));
                break;
            case MESSAGEBOX:
                g.runMessageBox(b(at), t(at));
                break;
            case SETUNIT:
                // Five operand bytes follow, in the order slot, image, frames, size, height.
                g.setUnit(b(at), b(at), b(at), b(at), b(at));
                break;
            case SPAWN:
                g.spawnUnit(b(at), b(at));
                break;
            case FACE:
                g.setUnitFrame(b(at), b(at));
                break;
            case KIND:
                g.setUnitKind(b(at), b(at));
                break;
            case PLACE:
                g.setUnitPosition(b(at), b(at), b(at));
                break;
            case CLEARUNITS:
                // CLEARUNITS, PANEL and RESTORE read no operands and always pass zeros.
                g.clearUnits(0);
                break;
            case COLLISION:
                g.setCollision(b(at), b(at), b(at));
                break;
            case VIEW:
                g.setViewPosition(b(at), b(at));
                break;
            case SCROLL:
                g.scrollTo(b(at), b(at));
                break;
            case WALK:
                g.walkUnitTo(b(at), b(at), b(at));
                break;
            case FADEIN:
                g.fadeIn(b(at));
                break;
            case FADEOUT:
                g.fadeOut(b(at));
                break;
            case CLEAR:
                g.clearScreen(b(at));
                break;
            case PICTURE:
                g.drawImageFromBank(b(at), b(at), b(at));
                break;
            case WAIT:
                // The delay is signed, so at most 32767 ms can be asked for in one WAIT.
                g.refreshAndWait(w(at));
                break;
            case PANEL:
                g.loadPanelImage(0);
                break;
            case RESTORE:
                g.resetStatsOnLevel(0, 0);
                break;
            }
        }
    }
}
