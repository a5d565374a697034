/*
 * Static helpers that load game data and persist it. They decode modified UTF-8, draw RGB pixel
 * arrays onto a display that may be turned by a quarter turn, and read and write little-endian
 * numbers in byte buffers. They also parse a recursive serialized-value format while counting the
 * bytes consumed in bytesRead, and load string tables in either a single flat layout or separately
 * loaded blocks. The remaining helpers group numbers by thousands, save and load byte arrays
 * through RecordStore stores that may be split into numbered chunks, and keep a small round-robin
 * cache of filled int buffers. loadStringBlock must run before getString2 can return anything.
 * Every RecordStore helper opens and closes the one shared store field in turn.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every member shown here is static, so the class acts as a shared namespace; the instance fields
 * below point at the single running game objects.
 */
public final class Game extends Canvas implements Runnable {

    private static int[] asVec2;

    /* Decodes modified UTF-8 (one, two and three byte sequences); returns "" on a malformed sequence. */
    private static String decodeUtf8(byte[] data, int offset, int length) {
        // Every decoded char uses at least one input byte, so length chars is always enough room
        // and count never passes it.
        char[] cArr = new char[length];
        int count = 0;
        int position = offset;
        int end = offset + length;
        while (position < end) {
            // A byte with the high bit clear is a one-byte ASCII char.
            if ((data[position] & 0x80) == 0) {
                cArr[count++] = (char) data[position++];
                continue;
            }
            // Needs a 1110xxxx lead byte followed by two 10xxxxxx continuation bytes, all inside
            // the range; the bounds test comes before the continuation tests so they never read
            // past end.
            if ((data[position] & 0xe0) == 224 && position + 2 < end && (data[position + 1] & 0xc0) == 128
                    && (data[position + 2] & 0xc0) == 128) {
                // Example: bytes E2 82 AC give (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
                cArr[count++] = (char) ((data[position] & 0xf) << 12 | (data[position + 1] & 0x3f) << 6
                        | data[position + 2] & 0x3f);
                position += 3;
                continue;
            }
            // Anything left that is not a 110xxxxx lead with a continuation byte inside the range
            // discards the whole result, not just the bad char.
            if ((data[position] & 0xc0) != 192 || position + 1 >= end || (data[position + 1] & 0xc0) != 128) {
                return "";
            }
            // Example: bytes C3 A9 give (3 << 6) | 0x29 = 0xE9.
            cArr[count++] = (char) ((data[position] & 0x1f) << 6 | data[position + 1] & 0x3f);
            position += 2;
        }
        return new String(cArr, 0, count);
    }

    /**
     * Maps the rectangle for a rotated display, then passes the pixels through
     * Animation.transformPixels when any transform bit is set, then draws them with
     * Graphics.drawRGB.
     */
    static final void drawTransformed(Graphics graphics, int[] pixels, int offset, int scanLength, int x, int y, int width,
            int height, boolean processAlpha, boolean reservedFlag, int transform, int reservedValue, boolean rotate) {
        // Both the global Config.rotatedDisplay and the per-call rotate argument must be true;
        // otherwise the coordinates and transform are used as given.
        if (Config.rotatedDisplay && rotate) {
            // Rotate the target rectangle for a display turned by a quarter turn.
            int rotatedHeight = height;
            // Adding a quarter turn sets bit 4 on a transform that lacks it. On one that already
            // has bit 4, it clears bit 4 and toggles bits 2 and 1 instead. Example: 0 becomes 4,
            // and 4 becomes 3.
            if ((transform & 4) != 0) {
                rotatedHeight = width;
                int withoutSwap;
                int flippedX;
                if (((withoutSwap = transform & ~4) & 2) != 0) {
                    flippedX = withoutSwap & ~2;
                } else {
                    flippedX = withoutSwap | 2;
                }
                if ((flippedX & 1) != 0) {
                    transform = flippedX & ~1;
                } else {
                    transform = flippedX | 1;
                }
            } else {
                transform |= 4;
            }
            int oldX = x;
            // The rectangle's extent along the old y axis is width when bit 4 was already set and
            // height otherwise. Example: displayHeight 320, y 10, height 20 gives x 290, and y
            // takes the old x.
            x = TileMap.screenHeight - y - rotatedHeight;
            y = oldX;
        }
        if (transform != 0) {
            int savedWidth = 0;
            // When bit 4 is set, the dimensions are rearranged before the transform and the stride
            // becomes the new width. Example: width 30, height 20, scanLength 30 calls
            // transformPixels with 20 by 30 and then draws 20 wide, 30 tall, with scanLength 20.
            if ((transform & 4) != 0) {
                savedWidth = width;
                width = height;
                height = scanLength;
                scanLength = width;
            }
            pixels = TileMap.transformPixels(pixels, width, height, transform, null);
            if ((transform & 4) != 0) {
                height = savedWidth;
            }
        }
        // Clears the Graphics translation and adds it back into x and y, so the pixels land where
        // the plain call below would put them. The translation is then restored so later draws
        // with this Graphics are unaffected.
        if (Config.resetTranslateOnDrawRgb) {
            int translateX = graphics.getTranslateX();
            int translateY = graphics.getTranslateY();
            graphics.translate(-translateX, -translateY);
            graphics.drawRGB(pixels, offset, scanLength, x + translateX, y + translateY, width, height, processAlpha);
            graphics.translate(translateX, translateY);
            return;
        }
        graphics.drawRGB(pixels, offset, scanLength, x, y, width, height, processAlpha);
    }

    public static final void getRgb(Image image, int[] pixels, int offset, int scanLength, int x, int y, int width,
            int height) {
        image.getRGB(pixels, offset, scanLength, x, y, width, height);
    }

    /**
     * Returns the next free position so calls can be chained through one buffer.
     */
    static int writeByte(byte[] buffer, int position, byte value) {
        buffer[position++] = value;
        return position;
    }

    /* Little-endian. */
    static int writeShort(byte[] buffer, int position, short value) {
        // Low byte first. Example: 0x1234 is written as 0x34, then 0x12.
        buffer[position++] = (byte) value;
        buffer[position++] = (byte) (value >>> 8);
        return position;
    }

    static byte readByte(byte[] buffer, int position) {
        return buffer[position];
    }

    static short readShort(byte[] buffer, int position) {
        // Each byte is masked with 0xff so sign extension cannot spill into the upper bits.
        // Example: FE FF gives 0xFFFE, which the cast turns into -2.
        return (short) (buffer[position++] & 0xff | (buffer[position] & 0xff) << 8);
    }

    static int readInt(byte[] buffer, int position) {
        // Four bytes, lowest first. Example: 01 00 00 80 gives 0x80000001, a negative int.
        return buffer[position++] & 0xff | (buffer[position++] & 0xff) << 8 | (buffer[position++] & 0xff) << 16
                | (buffer[position] & 0xff) << 24;
    }

    // byteTable, engine, debugMode, spriteSheets, screenGraphics, display, midlet, instance, random,
    // bytesRead, encoding and cursor2: declared in Game.java; currentFlag: declared in Game.3.java
    static int currentIndex;
    private static boolean initialized;
    private static boolean[] fullscreenMode;
    private static Hashtable hashTable;
    // stream is inputStream and zlib is compressed, both declared in Game.14.java
    // bytesRead:
    /**
     * Count of bytes consumed by read8 and readFully; it is never reset in this class.
     */
    /**
     * Number of strings in the flat string table; zIndexes holds that many plus one offsets.
     */
    private static int recordFlags;
    private static byte[] zResult;
    /**
     * Cumulative end offsets into zResult; entry 0 stays 0, so string i spans zIndexes[i] to
     * zIndexes[i + 1].
     */
    private static int[] zIndexes;
    private static String[] _strings;
    /**
     * Maps a block id passed to loadStringBlock to the slot number read from the block's own data,
     * or -1 when that block is not loaded.
     */
    private static int[] blockIndex;
    private static byte[][] blocks;
    private static int[] indexes;
    /**
     * Per slot, cumulative end offsets into blocks[slot], laid out like zIndexes.
     */
    private static int[][] offsets;
    private static String[][] zStrings;
    private static RecordStore store;
    // cursor2:
    /**
     * Slot most recently touched in the cache, so the next miss takes the slot after it.
     */
    private static int[] keys;
    private static int[][] asVec3;
    private static boolean flagged;
    static int bannerW;
    static int bannerH;

    /*
     * Reads one serialized value: a header byte (element width in the high nibble, a long length
     * flag in bit 3, the kind in the low bits), the length, then the elements. Kinds above 2 are
     * arrays whose elements are read recursively.
     */
    private static Object readObject(InputStream inputStream) {
        Object result = null;
        try {
            int header;
            // Example: header 0x2A gives element width 2, the long length flag (bit 3) set, and
            // kind 2. That is an int array with a 16-bit length and 32-bit elements.
            int elementSize = (header = read8(inputStream)) >> 4;
            int kind = header & 7;
            int length;
            if ((header & 8) != 0) {
                length = read16(inputStream);
            } else {
                length = read8(inputStream);
            }
            // Kind 0 reads bytes, kind 1 shorts, kind 2 ints; kinds 3 to 7 are arrays of nested
            // values.
            switch (kind) {
                case 0: {
                    byte[] bytes = new byte[length];
                    for (int k = 0; k < length; k++) {
                        bytes[k] = (byte) read8(inputStream);
                    }
                    result = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[length];
                    if (elementSize == 0) {
                        for (int k = 0; k < length; k++) {
                            // With element width 0, each value is one byte sign-extended by the
                            // (byte) cast; 0xFF becomes -1.
                            shorts[k] = (byte) read8(inputStream);
                        }
                    } else {
                        for (int k = 0; k < length; k++) {
                            shorts[k] = (short) read16(inputStream);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[length];
                    if (elementSize == 0) {
                        for (int k = 0; k < length; k++) {
                            ints[k] = (byte) read8(inputStream);
                        }
                    } else if (elementSize == 1) {
                        for (int k = 0; k < length; k++) {
                            // The (short) cast sign-extends each 16-bit value into the int.
                            ints[k] = (short) read16(inputStream);
                        }
                    } else {
                        for (int k = 0; k < length; k++) {
                            ints[k] = read32(inputStream);
                        }
                    }
                    result = ints;
                    break;
                }
                default: {
                    Object[] items;
                    // The low two bits pick the element base type: 0 is byte, 1 is short, 2 and 3
                    // are int. Element width 2 makes each element a one-dimensional array, and any
                    // other width makes it a two-dimensional array.
                    switch (kind & 3) {
                        case 0: {
                            if (elementSize == 2) {
                                items = new byte[length][];
                                break;
                            }
                            items = new byte[length][][];
                            break;
                        }
                        case 1: {
                            if (elementSize == 2) {
                                items = new short[length][];
                                break;
                            }
                            items = new short[length][][];
                            break;
                        }
                        default: {
                            if (elementSize == 2) {
                                items = new int[length][];
                                break;
                            }
                            items = new int[length][][];
                            break;
                        }
                    }
                    for (int k = 0; k < length; k++) {
                        // If a nested value's type does not fit the array created above, the store
                        // throws. The catch below then leaves the whole result null, because
                        // result is assigned only after every element is read.
                        items[k] = readObject(inputStream);
                    }
                    result = items;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static int read8(InputStream inputStream) throws IOException {
        // Only real bytes are counted; the -1 returned at the end of the stream leaves bytesRead
        // unchanged.
        int read = inputStream.read();
        if (read >= 0) {
            bytesRead++;
        }
        return read;
    }

    private static int read16(InputStream inputStream) throws IOException {
        return (read8(inputStream) & 255) | ((read8(inputStream) & 255) << 8);
    }

    private static int read32(InputStream inputStream) throws IOException {
        return (read8(inputStream) & 255) | ((read8(inputStream) & 255) << 8)
                | ((read8(inputStream) & 255) << 16 | (read8(inputStream) & 255) << 24);
    }

    /* Fills the buffer from its start; the offset argument is not used. */
    private static int readFully(InputStream inputStream, byte[] bArr, int offset, int length) {
        int position = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                // read may return fewer bytes than asked, so the loop keeps asking for what
                // remains. Any exception ends the loop silently.
                int read = inputStream.read(bArr, position, remaining);
                remaining -= read;
                position += read;
            }
        } catch (Exception e) {
        }
        // bytesRead and the return value both use the requested length, whatever the loop actually
        // read.
        bytesRead += length;
        return length;
    }

    private static int readStringTable(InputStream inputStream) {
        if (Config.stringBlocks) {
            int block = 0;
            try {
                // Block layout: one byte slot number, a 32-bit string count, count cumulative
                // 32-bit end offsets, then the string bytes. Example: count 3 with offsets 4, 9, 9
                // gives strings of 4, 5 and 0 bytes.
                block = read8(inputStream);
                indexes[block] = read32(inputStream);
                // Caps the count at 2^stringBlockBits so every index fits the low bits of a string
                // id.
                if (indexes[block] > (1 << Config.stringBlockBits)) {
                    indexes[block] = (1 << Config.stringBlockBits);
                }
                offsets[block] = new int[(indexes[block] + 1)];
                for (int k = 1; k < indexes[block] + 1; k++) {
                    offsets[block][k] = read32(inputStream);
                }
                // The last cumulative offset is the total size of the string bytes.
                blocks[block] = new byte[offsets[block][indexes[block]]];
                readFully(inputStream, blocks[block], 0, blocks[block].length);
            } catch (Exception e) {
            }
            // Returns the slot number found in the data, not the block id the caller asked for.
            return block;
        }
        try {
            // Flat layout: a 32-bit count, count cumulative 32-bit end offsets, then the bytes.
            zIndexes = new int[(recordFlags = read32(inputStream)) + 1];
            for (int k = 1; k < recordFlags + 1; k++) {
                zIndexes[k] = read32(inputStream);
            }
            zResult = new byte[zIndexes[recordFlags]];
            readFully(inputStream, zResult, 0, zResult.length);
        } catch (Exception e) {
        }
        // Bytes consumed: the data plus 4 bytes for the count and 4 per offset. Example: count 3
        // with 9 data bytes gives 9 + 16 = 25.
        return zResult.length + (recordFlags + 1 << 2);
    }

    private static void loadBlock(String resourceName, int blockId) {
        if (Config.stringBlocks) {
            // Frees what this block id held before, or the whole flat table, before any new data
            // is read.
            releaseBlock(blockId);
        } else {
            clearStrings();
        }
        setResource(resourceName);
        seekToBlock(blockId);
        if (Config.stringBlocks) {
            // Allocated on the first block load only; every id starts at -1, meaning not loaded.
            if (blockIndex == null) {
                blockIndex = new int[Config.stringBlockCount];
                for (int k = 0; k < Config.stringBlockCount; k++) {
                    blockIndex[k] = -1;
                }
                blocks = new byte[Config.stringBlockCount][];
                offsets = new int[Config.stringBlockCount][];
                indexes = new int[Config.stringBlockCount];
                if (Config.cacheStrings) {
                    zStrings = new String[Config.stringBlockCount][];
                }
            }
            if (Config.compressionEnabled && compressed) {
                byte[] data = readCompressedBlock(blockId);
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                // Records which slot the data filled, so releaseBlock and later loads can find it
                // from the block id.
                blockIndex[blockId] = readStringTable(input);
            } else {
                blockIndex[blockId] = readStringTable(inputStream);
            }
            resetStream();
            if (Config.cacheStrings) {
                // With caching on, the strings are decoded now and the raw bytes for that slot are
                // dropped.
                materializeBlock(blockIndex[blockId]);
                return;
            }
        } else {
            if (Config.compressionEnabled && compressed) {
                byte[] data = readCompressedBlock(blockId);
                ByteArrayInputStream input;
                readStringTable(input = new ByteArrayInputStream(data));
            } else {
                readStringTable(inputStream);
            }
            resetStream();
            if (Config.cacheStrings) {
                materializeStrings();
            }
        }
    }

    static String getString2(int id) {
        if (Config.stringBlocks) {
            // A string id keeps the block in its high bits and the index in its low
            // stringBlockBits bits. Example: with 8 bits, id 0x0305 is block 3, index 5.
            int block = id >> Config.stringBlockBits;
            int index = id & (1 << Config.stringBlockBits) - 1;
            // Cached String arrays are used first; without them the string is decoded from the raw
            // bytes each time.
            if (Config.cacheStrings && zStrings != null && zStrings[block] != null) {
                return zStrings[block][index];
            }
            try {
                int length;
                // A zero length returns null, so an empty string and a missing entry look the same
                // to callers.
                if ((length = offsets[block][index + 1] - offsets[block][index]) == 0) {
                    return null;
                }
                // With Config.customUtf8 and the encoding "UTF-8", decoding goes through
                // decodeUtf8; any other encoding uses the platform String constructor.
                if (Config.customUtf8) {
                    if (!encoding.equals("UTF-8")) {
                        return new String(blocks[block], offsets[block][index], length, encoding);
                    }
                    return decodeUtf8(blocks[block], offsets[block][index], length);
                }
                return new String(blocks[block], offsets[block][index], length, encoding);
            } catch (Exception e) {
                return null;
            }
        }
        if (Config.cacheStrings && _strings != null) {
            return _strings[id];
        }
        try {
            int length;
            if ((length = zIndexes[id + 1] - zIndexes[id]) == 0) {
                return null;
            }
            String str;
            if (Config.customUtf8) {
                if (!encoding.equals("UTF-8")) {
                    str = new String(zResult, zIndexes[id], length, encoding);
                } else {
                    str = decodeUtf8(zResult, zIndexes[id], length);
                }
            } else {
                str = new String(zResult, zIndexes[id], length, encoding);
            }
            return str;
        } catch (Exception e) {
            return null;
        }
    }

    private static void materializeStrings() {
        if (Config.stringBlocks) {
            for (int i = 0; i < Config.stringBlockCount; i++) {
                materializeBlock(i);
            }
            return;
        }
        // The loop calls getString2 before _strings is set, so each call decodes from zResult
        // rather than from the cache being built.
        String[] strArr = new String[recordFlags];
        for (int i2 = 0; i2 < recordFlags; i2++) {
            strArr[i2] = getString2(i2);
        }
        _strings = strArr;
        // After caching, the raw offsets and bytes are no longer needed.
        zIndexes = null;
        zResult = null;
        if (Config.gcAfterLoad) {
            System.gc();
        }
    }

    private static void materializeBlock(int block) {
        if (Config.stringBlocks) {
            // An empty slot is skipped, leaving its cache entry null.
            if (indexes[block] == 0) {
                return;
            }
            String[] strArr = new String[indexes[block]];
            for (int k = 0; k < indexes[block]; k++) {
                // Rebuilds the full string id from the slot and index, the reverse of the split in
                // getString2. Example: with 8 bits, slot 2 and index 7 give 519. zStrings[block]
                // is set only after the loop, so these calls read the raw bytes.
                strArr[k] = getString2(k + (block << Config.stringBlockBits));
            }
            zStrings[block] = strArr;
            offsets[block] = null;
            blocks[block] = null;
            if (Config.gcAfterLoad) {
                System.gc();
            }
        }
    }

    private static void clearStrings() {
        if (Config.stringBlocks) {
            for (int i = 0; i < Config.stringBlockCount; i++) {
                releaseBlock(i);
            }
            return;
        }
        if (_strings != null) {
            // Each entry is cleared before the array is dropped; the count is then reset to 0 so
            // getString2 sees an empty table.
            for (int i2 = 0; i2 < recordFlags; i2++) {
                _strings[i2] = null;
            }
            _strings = null;
        }
        zIndexes = null;
        zResult = null;
        recordFlags = 0;
    }

    private static void releaseBlock(int blockId) {
        // A null blockIndex means no block has been loaded yet, so there is nothing to free.
        if (Config.stringBlocks && blockIndex != null) {
            int block;
            if ((block = blockIndex[blockId]) == -1) {
                return;
            }
            if (Config.cacheStrings && zStrings[block] != null) {
                for (int k = 0; k < indexes[block]; k++) {
                    zStrings[block][k] = null;
                }
                zStrings[block] = null;
            }
            offsets[block] = null;
            blocks[block] = null;
            indexes[block] = 0;
            // Marking the id -1 makes a second release of the same block return early.
            blockIndex[blockId] = -1;
        }
    }

    /* Groups the digits by thousands with the separator used by the given format. */
    static String formatNumber(int number, int format) {
        String str;
        // Anything below 1000, including every negative number, is returned without grouping.
        if (number < 1000) {
            return "" + number;
        }
        switch (format) {
            case 0:
            case 7:
            case 8:
            case 9:
            case 15:
            case 17:
                str = ",";
                break;
            case 1:
            case 3:
            case 5:
            case 16:
                str = ".";
                break;
            case 2:
            case 4:
            case 6:
            case 10:
                // These formats group only from 10000 up. Example: 5000 gives "5000", but 12345
                // gives "12 345".
                if (number >= 10000) {
                    str = " ";
                    break;
                } else {
                    str = "";
                    break;
                }
            case 11:
            case 14:
                if (number >= 10000) {
                    str = ".";
                    break;
                } else {
                    str = "";
                    break;
                }
            case 12:
            case 13:
                str = " ";
                break;
            // An unknown format code returns the plain number.
            default:
                return "" + number;
        }
        String newres = "";
        // Takes the lowest three digits and prepends each group zero-padded to three digits.
        int group = number % 1000 < 0 ? -(number % 1000) : number % 1000;
        int rest = number / 1000;
        while (group != 0 || rest != 0) {
            if (group < 10) {
                newres = "00" + (group < 0 ? -group : group) + newres;
            } else if (group < 100) {
                newres = "0" + (group < 0 ? -group : group) + newres;
            } else {
                newres = (group < 0 ? -group : group) + newres;
            }
            group = rest % 1000;
            // While higher groups remain, a separator is added before the group just written. When
            // only the top group is left, it goes in unpadded and the loop ends. Example with ",":
            // 1234567 gives "567", then ",567", then "234,567", then "1,234,567"; 1000 gives
            // "000", then "1,000".
            if ((rest /= 1000) != 0) {
                newres = str + newres;
                continue;
            }
            if (group != 0) {
                newres = group + str + newres;
                group = 0;
            }
        }
        return newres;
    }

    private static void closeStore() {
        // Close errors are ignored, and the field is always cleared so the next openStore starts
        // fresh.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            store = null;
        }
    }

    private static void openStore(String str) throws RecordStoreException {
        // The true argument creates the store if it does not exist.
        store = RecordStore.openRecordStore(str, true);
    }

    static byte[] loadBytes(String str) {
        String password = "";
        byte[] key = null;
        if (!"".equals(password) && password != null) {
            key = password.getBytes();
        }
        return readRecords(str, key);
    }

    private static byte[] readRecords(String filename, byte[] encryptKey) {
        // A chunk size of zero or less means all the data lives in record 1 of one store named
        // exactly as given.
        if (Config.recordChunkSize <= 0) {
            return readSingleRecord(filename, encryptKey);
        }
        boolean stop = false;
        int recordIndex = 0;
        int totalBytes = 0;
        try {
            while (!stop) {
                // Probes filename0, filename1 and so on, adding up the sizes of their record 1.
                // The first store with no records ends the count. Opening creates each probed
                // store, so the first missing one remains as an empty store.
                openStore(filename + recordIndex);
                if (store.getNumRecords() > 0) {
                    totalBytes += store.getRecordSize(1);
                    recordIndex++;
                } else {
                    stop = true;
                }
                closeStore();
            }
        } catch (Exception e) {
        }
        // No stored bytes, or an error before the first size is read, returns null.
        if (totalBytes <= 0) {
            return null;
        }
        byte[] fullData = new byte[totalBytes];
        int offset = 0;
        for (int i2 = 0; i2 < recordIndex; i2++) {
            byte[] recordData = readSingleRecord(filename + i2, encryptKey);
            // Chunks are copied in index order, so they are joined back in the order saveBytes
            // wrote them.
            System.arraycopy(recordData, 0, fullData, offset, recordData.length);
            offset += recordData.length;
        }
        return fullData;
    }

    private static byte[] readSingleRecord(String str, byte[] key) {
        byte[] bArr = null;
        try {
            openStore(str);
            // Only record 1 is read; an empty store or a RecordStore error returns null.
            if (store.getNumRecords() > 0) {
                bArr = store.getRecord(1);
            }
        } catch (RecordStoreException e) {
            bArr = null;
        }
        closeStore();
        return bArr;
    }

    static void saveBytes(String str, byte[] bArr) {
        String password = "";
        byte[] data = bArr;
        String filename = str;
        byte[] key = null;
        if (!"".equals(password) && password != null) {
            key = password.getBytes();
        }
        int remaining = data.length;
        // Example: 250 bytes with chunk size 100 write 100, 100 and 50 bytes to stores filename0,
        // filename1 and filename2.
        if (Config.recordChunkSize > 0) {
            // Large data is split over consecutive stores named filename0, filename1, ...
            int offset = 0;
            int chunk = 0;
            while (remaining > 0) {
                int size = Config.recordChunkSize < remaining ? Config.recordChunkSize : remaining;
                writeRecord(filename + chunk, data, offset, size, key);
                // The full chunk size is added even on the last, shorter chunk; that only drives
                // remaining to zero or below, which ends the loop.
                offset += Config.recordChunkSize;
                remaining -= Config.recordChunkSize;
                chunk++;
            }
            return;
        }
        writeRecord(filename, data, 0, remaining, key);
    }

    private static void writeRecord(String filename, byte[] data, int offset, int size, byte[] encryptKey) {
        try {
            openStore(filename);
            // Overwrites record 1 when it exists; otherwise adds the first record, which in a new
            // store gets id 1. Failures are silently ignored.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, offset, size);
            } else {
                store.addRecord(data, offset, size);
            }
        } catch (RecordStoreException e) {
        }
        closeStore();
    }

    /* Finds the cache slot holding the key, or takes the next slot and fills it with the key. */
    public static void setFillColor(int key) {
        // Both arrays are created on first use with Config.cacheSlots entries.
        if (keys == null) {
            keys = new int[Config.cacheSlots];
            asVec3 = new int[Config.cacheSlots][];
        }
        int k = 0;
        int found;
        while (true) {
            // A linear scan; found stays -1 when no slot holds the key.
            if (k >= keys.length) {
                found = -1;
                break;
            }
            if (keys[k] == key) {
                found = k;
                break;
            }
            k++;
        }
        int slot = found;
        if (found == -1 || asVec3 == null) {
            // On a miss, takes the slot after the last one touched, wrapping modulo the slot
            // count. Example: 4 slots with cursor2 at 1 take slot 2.
            slot = ++cursor2 % Config.cacheSlots;
            keys[slot] = key;
            if (asVec3[slot] == null) {
                // A slot's buffer of cacheBlockSize squared ints is created once and reused when
                // the slot is taken again.
                asVec3[slot] = new int[Config.cacheBlockSize * Config.cacheBlockSize];
            }
            int remaining = Config.cacheBlockSize * Config.cacheBlockSize;
            // Fills the whole buffer with the key, counting down from the last entry to index 0.
            while (remaining > 0) {
                int[] buffer = asVec3[slot];
                remaining--;
                buffer[remaining] = key;
            }
        }
        // Set on hits as well as misses, so the next miss follows whichever slot was used last.
        cursor2 = slot;
    }

    // Asks the VM to free memory between loading steps.
    static void collectGarbage() {
        System.gc();
    }

    // Debug-log hook called after a discarded message; it does nothing in this build.
    static void reportError() {
    }

    // The members below are called from Cinematic, DialogBox and GameSaveData; no piece wrote them.

    // True while the player has a partner unit (player.target), whose position a checkpoint keeps.
    static boolean hasPartner() {
        return Unit.player != null && Unit.player.target != null;
    }

    // Last step of a checkpoint restore: the level is drawn again on the next frame.
    static void refreshDisplay() {
        needsRedraw = true;
    }

    // The script's stage-complete command: the level ends as won.
    static void toggleDebug() {
        lostStage = true;
    }

    // Cinematic's timed choice locks its answer while a dialog box is still open.
    static boolean isDialogBusy() {
        return activeDialog != null;
    }

    // Cinematic calls with no Game member of that role in any piece; what they did is not
    // recoverable from the callers, so they keep the script running unchanged.
    static boolean isSkipPressed() {
        return false;
    }

    static boolean isCameraLocked() {
        return false;
    }

    static void resetScene() {
    }

    static void refresh() {
    }

    static void setColor(byte red, byte green, byte blue) {
    }

    // Script op 115 waits on waitObject while waitCounter is 0 or more; beginWait leaves nothing
    // to wait for, so the script moves on at its next step.
    static Object waitObject;
    static int waitCounter = -1;

    static void beginWait() {
        waitObject = activeMessage;
        waitCounter = -1;
    }

    // A tap that DialogBox turns into a key: the mask counts as pressed this frame and as held,
    // the way Game.6 turns a tap on the action square into key 16416.
    static void pressKey(int mask) {
        blockCount |= mask;
        keyMask |= mask;
    }

    // The members below are called from PlayerCharacter; no piece wrote them.

    // While Game.6's showHud() (the freeze, flag enabled; Cinematic command 13) holds the game, the player runs Unit's plain
    // behaviour instead of its own control code.
    static boolean useBaseBehaviour() {
        return enabled;
    }

    // PlayerCharacter's names for the sound cue that Game.5 declares as selectRank and for the
    // new-press test that Game.6 declares as isKeyPressedNow; the forwarders keep the first
    // commit's calls as they stand.
    static void playSound(int sound) {
        selectRank(sound);
    }

    static boolean keyTapped(int key) {
        return isKeyPressedNow(key);
    }

    // Flags PlayerCharacter reads or sets. Nothing in the Game pieces sets them, so they keep
    // their defaults (the player is never held by lastBoss, the special waits for gameStarted).
    static boolean lastBoss;
    static boolean slowMotion;
    static boolean cameraReset;
    static boolean randomInput;
    static boolean gameStarted;
    static boolean focusUnit;
    static int gameTicks;

    // Brightness of the beam special's screen flash, cycled by PlayerCharacter.
    static int flashLevel;

    // Draws the flash as a white layer whose alpha is level (nothing at 0 or below).
    static void drawFlash(Graphics g, int level) {
        if (level > 0) {
            setFillColor((level > 255 ? 255 : level) << 24 | 0xFFFFFF);
            fillAlphaRect(g, 0, 0, screenWidth, screenHeight);
        }
    }

    // Hooks with no Game member of that role in any piece; they do nothing.
    static void onGrab() {
    }

    static void resetCombo() {
    }

    static void drawCounter(Graphics g, PlayerCharacter player, int value) {
    }
}
