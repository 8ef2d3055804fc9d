/*
 * Reads a packed resource named "/" plus resourceId. Its layout is a little-endian 16-bit frame
 * count, a table of 2-byte frame offsets, a table of 2-byte frame sizes, then the frame bytes. The
 * constructor loads only the two tables. readFrame and readFrames reopen the stream, skip to a
 * frame and pass the buffer to BJGame.canvas.xorBuffer, and getFrameImage turns one frame into an
 * Image. loadResource instead keeps the whole body after the tables in extraData, which unload
 * later releases.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteResource {

    public int resourceId;
    public short frameCount = 0;
    public byte[] offsets;
    public byte[] sizes;
    public byte[] extraData = null;

    public SpriteResource(int id) {
        offsets = null;
        sizes = null;
        resourceId = id;
        // Ids of zero or below read nothing, leaving frameCount 0 and both tables null.
        if (resourceId > 0) {
            readHeader();
        }
    }

    /**
     * Clears only after loadResource has set extraData; tables read by readHeader alone are kept.
     * Once cleared, frameCount is 0 and every frame read returns null.
     */
    public void unload() {
        if (extraData != null) {
            extraData = null;
            frameCount = 0;
            offsets = null;
            sizes = null;
            System.gc();
        }
    }

    public void readHeader() {
        StringBuffer path = new StringBuffer();
        path.append("/");
        path.append(resourceId);
        try {
            // Any exception, including the one a null stream for a missing resource causes, is
            // swallowed and leaves whichever fields were set so far.
            InputStream in = getClass().getResourceAsStream(path.toString());
            byte countLow = (byte) (in.read() & 255);
            byte countHigh = (byte) (in.read() & 255);
            frameCount = (short) BJGame.combineBytes(countLow, countHigh);
            // Each table holds two bytes per frame, so a count of 3 gives two 6-byte tables.
            offsets = new byte[frameCount * 2];
            sizes = new byte[frameCount * 2];
            in.read(offsets);
            in.read(sizes);
            in.close();
            in = null;
        } catch (Exception e) {
            ;
        }
    }

    public void loadResource() {
        unload();
        StringBuffer path = new StringBuffer();
        path.append("/");
        path.append(resourceId);
        // When readResource returns null, the fields stay as they were after unload.
        byte[] data = BJGame.canvas.readResource(path.toString());
        if (data == null) {
            return;
        }
        int length = data.length;
        int pos = 0;
        frameCount = (short) BJGame.combineBytes(data[pos], data[pos + 1]);
        pos += 2;
        offsets = new byte[frameCount * 2];
        sizes = new byte[frameCount * 2];
        int chunk = frameCount * 2;
        System.arraycopy(data, pos, offsets, 0, chunk);
        pos += chunk;
        chunk = frameCount * 2;
        System.arraycopy(data, pos, sizes, 0, chunk);
        pos += chunk;
        // Everything after the tables becomes extraData; with 3 frames the body starts at 2 + 6 +
        // 6 = 14.
        chunk = length - pos;
        extraData = new byte[chunk];
        System.arraycopy(data, pos, extraData, 0, chunk);
        path = null;
        data = null;
        System.gc();
    }

    // Reads one frame into a buffer that leaves 'reserved' free bytes at its start.
    public byte[] readFrame(int frame, int reserved) {
        // A frame at or past frameCount returns null, and so does every frame when no header was
        // read.
        if (frame >= frameCount) {
            return null;
        }
        // Frame data follows the 2-byte count and the offset and size tables.
        int dataStart = frameCount * 4 + 2;
        // Entries are little-endian pairs, so frame 2 uses bytes 4 and 5 of each table. With 3
        // frames dataStart is 14, and an offset of 100 means skipping 114 bytes.
        byte offsetLow = offsets[frame * 2];
        byte offsetHigh = offsets[frame * 2 + 1];
        int offset = BJGame.combineBytes(offsetLow, offsetHigh);
        byte sizeLow = sizes[frame * 2];
        byte sizeHigh = sizes[frame * 2 + 1];
        int size = BJGame.combineBytes(sizeLow, sizeHigh);
        StringBuffer path = new StringBuffer();
        path.append("/");
        path.append(resourceId);
        byte[] data = null;

        try {
            InputStream in = getClass().getResourceAsStream(path.toString());
            in.skip(dataStart + offset);
            // The first reserved bytes stay zero and the frame fills the rest; with reserved 19
            // and size 200 the buffer is 219 bytes.
            data = new byte[size + reserved];
            in.read(data, reserved, size);
            in.close();
            in = null;
        } catch (Exception e) {
            ;
        }

        // This runs whether or not reading succeeded, and xorBuffer gets the buffer with reserved
        // as its start index.
        BJGame.canvas.xorBuffer(data, reserved);
        path = null;
        return data;
    }

    // Reads 'count' consecutive frames in one buffer that leaves 'reserved' free bytes at its start.
    public byte[] readFrames(int frame, int count, int reserved) {
        if (frame >= frameCount) {
            return null;
        }
        int dataStart = frameCount * 4 + 2;
        byte offsetLow = offsets[frame * 2];
        byte offsetHigh = offsets[frame * 2 + 1];
        int offset = BJGame.combineBytes(offsetLow, offsetHigh);
        byte sizeLow = sizes[frame * 2];
        byte sizeHigh = sizes[frame * 2 + 1];
        int size = BJGame.combineBytes(sizeLow, sizeHigh);
        StringBuffer path = new StringBuffer();
        path.append("/");
        path.append(resourceId);
        byte[] data = null;

        try {
            InputStream in = getClass().getResourceAsStream(path.toString());
            in.skip(dataStart + offset);

            // Only the first frame's offset is used, so the requested frames must be stored back
            // to back and frame + count - 1 must stay below frameCount. For example, sizes 10, 20
            // and 30 with count 3 read 60 bytes.
            for (int i = 1; i < count; ++i) {
                byte nextLow = sizes[(frame + i) * 2];
                byte nextHigh = sizes[(frame + i) * 2 + 1];
                int nextSize = BJGame.combineBytes(nextLow, nextHigh);
                size += nextSize;
            }

            data = new byte[size + reserved];
            in.read(data, reserved, size);
            in.close();
            in = null;
        } catch (Exception e) {
            ;
        }

        BJGame.canvas.xorBuffer(data, reserved);
        path = null;
        return data;
    }

    public Image getFrameImage(int frame) {
        System.gc();
        // createImage decodes the whole buffer from index 0, including the 19 bytes reserved ahead
        // of the frame.
        byte[] data = readFrame(frame, 19);
        if (data == null) {
            return null;
        }
        Image image = null;

        try {
            // A decoding failure is swallowed and yields a null Image, just as a missing frame
            // does.
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            ;
        }

        data = null;
        System.gc();
        return image;
    }
}
