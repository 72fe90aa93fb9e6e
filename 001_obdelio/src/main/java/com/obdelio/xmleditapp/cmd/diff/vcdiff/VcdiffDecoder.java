/*
 * Rebuilds a target by applying a VCDIFF delta to a source: decode checks the file header, then
 * calls decodeWindow for each window until the stream ends, and every window appends its output to
 * the same target. Each window's data, instruction and address sections are read whole into memory
 * and consumed by three streams in step. Each instruction code selects up to two operations from
 * CODE_TABLE. The near and same address caches are instance fields, cleared at the start of each
 * window and updated by decodeAddress after every COPY, so a decoder instance handles one decode
 * at a time.
 */
package com.obdelio.xmleditapp.cmd.diff.vcdiff;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a delta in the VCDIFF format (RFC 3284) using the default code
 * table. Secondary compression and application-defined code tables are not
 * supported.
 */
public final class VcdiffDecoder
{
    /**
     * Every delta must begin with these four bytes; VcdiffEncoder writes this same array.
     */
    static final byte[] MAGIC = { (byte) 0xD6, (byte) 0xC3, (byte) 0xC4, 0 };

    /**
     * Operation kinds stored in CODE_TABLE entries; NOOP marks an unused second half of an entry.
     */
    static final int NOOP = 0;
    static final int ADD = 1;
    static final int RUN = 2;
    static final int COPY = 3;

    /**
     * Window indicator bits: VCD_SOURCE takes the COPY segment from source and VCD_TARGET from
     * output already decoded; when both bits are set, decodeWindow uses source.
     */
    static final int VCD_SOURCE = 0x01;
    static final int VCD_TARGET = 0x02;

    /**
     * The near cache holds 4 addresses filled round-robin; the same cache holds 3 blocks of 256
     * addresses.
     */
    private static final int NEAR = 4;
    private static final int SAME = 3;

    /** The default code table of RFC 3284, section 5.6. [code] is inst1,
        size1, mode1, inst2, size2, mode2. */
    private static final int[][] CODE_TABLE = new int[256][];

    static {
        // The filling order fixes each code's value: code 0 is RUN, codes 1 to 18 are ADD of sizes
        // 0 to 17, code 19 is COPY size 0 in mode 0 and codes 20 to 34 are COPY sizes 4 to 18 in
        // mode 0. VcdiffEncoder depends on these positions.
        int i = 0;
        CODE_TABLE[i++] = new int[] { RUN, 0, 0, NOOP, 0, 0 };
        // A size of 0 in an entry means that the real size follows in the instruction stream.
        for (int size = 0; size <= 17; ++size) {
            CODE_TABLE[i++] = new int[] { ADD, size, 0, NOOP, 0, 0 };
        }
        for (int mode = 0; mode <= 8; ++mode) {
            CODE_TABLE[i++] = new int[] { COPY, 0, mode, NOOP, 0, 0 };
            for (int size = 4; size <= 18; ++size) {
                CODE_TABLE[i++] = new int[] { COPY, size, mode, NOOP, 0, 0 };
            }
        }
        // Paired ADD+COPY codes: modes 0 to 5 get copy sizes 4 to 6, and modes 6 to 8 only size 4.
        for (int mode = 0; mode <= 5; ++mode) {
            for (int addSize = 1; addSize <= 4; ++addSize) {
                for (int copySize = 4; copySize <= 6; ++copySize) {
                    CODE_TABLE[i++] = 
                        new int[] { ADD, addSize, 0, COPY, copySize, mode };
                }
            }
        }
        for (int mode = 6; mode <= 8; ++mode) {
            for (int addSize = 1; addSize <= 4; ++addSize) {
                CODE_TABLE[i++] = new int[] { ADD, addSize, 0, COPY, 4, mode };
            }
        }
        // These last nine entries bring the count to 1 + 18 + 144 + 72 + 12 + 9 = 256, one entry
        // for every byte value.
        for (int mode = 0; mode <= 8; ++mode) {
            CODE_TABLE[i++] = new int[] { COPY, 4, mode, ADD, 1, 0 };
        }
    }

    /**
     * Address caches read and written only by decodeAddress; nextSlot is the near slot written
     * next.
     */
    private final int[] near = new int[NEAR];
    private int nextSlot;
    private final int[] same = new int[SAME * 256];

    /**
     * Applies the delta read from in to source and appends the result to
     * target.
     *
     * @exception IOException if the delta cannot be read or is not valid
     */
    public void decode(ByteAccess source, InputStream in, ByteAccess target)
        throws IOException
    {
        for (int i = 0; i < 4; ++i) {
            if ((byte) readByte(in) != MAGIC[i]) {
                throw new IOException("not a VCDIFF delta");
            }
        }
        // Only indicator 0 is accepted, so no secondary compressor or custom code table is
        // declared.
        int hdrIndicator = readByte(in);
        if (hdrIndicator != 0) {
            throw new IOException(
                "unsupported VCDIFF header indicator " + hdrIndicator);
        }

        int winIndicator;
        // This uses in.read rather than readByte because end of stream here is the normal end of
        // the delta, not truncation.
        while ((winIndicator = in.read()) >= 0) {
            decodeWindow(winIndicator, source, in, target);
        }
    }

    private void decodeWindow(int winIndicator, ByteAccess source, 
                              InputStream in, ByteAccess target)
        throws IOException
    {
        int targetStart = target.length();

        ByteAccess segmentBytes = null;
        int segmentLength = 0;
        int segmentPosition = 0;
        // With neither bit set, segmentBytes stays null and segmentLength stays 0. Any accepted
        // COPY address is then at least 0 = segmentLength, so it reads from target and the null is
        // never dereferenced.
        if ((winIndicator & (VCD_SOURCE | VCD_TARGET)) != 0) {
            segmentBytes = ((winIndicator & VCD_SOURCE) != 0) ? source : target;
            segmentLength = readInt(in);
            segmentPosition = readInt(in);
            // For example, a segment of length 50 at position 60 needs at least 110 bytes in the
            // chosen buffer.
            if (segmentPosition + segmentLength > segmentBytes.length()) {
                throw new IOException("source segment out of range");
            }
        }

        // Each section is read by its own length, so this value is only skipped.
        readInt(in); // Length of the delta encoding.
        int windowLength = readInt(in);
        int deltaIndicator = readByte(in);
        if (deltaIndicator != 0) {
            throw new IOException("unsupported VCDIFF secondary compression");
        }
        int dataLength = readInt(in);
        int instLength = readInt(in);
        int addrLength = readInt(in);
        byte[] data = readBytes(in, dataLength);
        byte[] inst = readBytes(in, instLength);
        byte[] addr = readBytes(in, addrLength);
        InputStream dataIn = new ByteArrayInputStream(data);
        InputStream instIn = new ByteArrayInputStream(inst);
        InputStream addrIn = new ByteArrayInputStream(addr);

        // The caches start empty in every window, so addresses cached in one window never decode
        // addresses in the next.
        for (int i = 0; i < NEAR; ++i) {
            near[i] = 0;
        }
        nextSlot = 0;
        for (int i = 0; i < same.length; ++i) {
            same[i] = 0;
        }

        int code;
        // The window ends when the instruction section is used up; leftover bytes in data or addr
        // are not checked.
        while ((code = instIn.read()) >= 0) {
            int[] entry = CODE_TABLE[code];
            // j takes the values 0 and 3, the two halves of an entry, which run in that order.
            for (int j = 0; j < 6; j += 3) {
                int type = entry[j];
                if (type == NOOP) {
                    continue;
                }
                int size = entry[j + 1];
                if (size == 0) {
                    size = readInt(instIn);
                }

                switch (type) {
                case ADD:
                    target.append(readBytes(dataIn, size), 0, size);
                    break;
                case RUN:
                    {
                        // RUN takes a single byte from the data section and appends it size times.
                        byte b = (byte) readByte(dataIn);
                        for (int k = 0; k < size; ++k) {
                            target.append(b);
                        }
                    }
                    break;
                default: // COPY
                    {
                        // here is the address of the next output byte in a space where the segment
                        // comes first, followed by this window's output. For example, a 100-byte
                        // segment with 5 bytes produced gives here = 105.
                        int here = segmentLength + (target.length() - targetStart);
                        int address = decodeAddress(addrIn, entry[j + 2], here);
                        // A COPY may only refer to bytes that already exist, which is every
                        // address below here.
                        if (address < 0 || address >= here) {
                            throw new IOException("invalid COPY address " + address);
                        }
                        for (int k = 0; k < size; ++k, ++address) {
                            // An address at or past segmentLength reads this window's output,
                            // which can include bytes appended earlier in this same COPY. For
                            // example, with "ab" just produced and a copy of size 4 from the first
                            // of them, the output grows by "abab".
                            if (address < segmentLength) {
                                target.append(
                                    segmentBytes.get(segmentPosition + address));
                            } else {
                                // May overlap the bytes being produced.
                                target.append(target.get(
                                    targetStart + address - segmentLength));
                            }
                        }
                    }
                    break;
                }
            }
        }

        // The declared window length is the only check that the instructions produced the whole
        // window.
        if (target.length() - targetStart != windowLength) {
            throw new IOException("VCDIFF target window has wrong length");
        }
    }

    /**
     * Mode 0 reads an absolute address, mode 1 an offset back from here, modes 2 to 5 an offset
     * added to a near slot, and modes 6 to 8 a single byte indexing one of the three same blocks.
     */
    private int decodeAddress(InputStream addrIn, int mode, int here)
        throws IOException
    {
        int address;
        if (mode == 0) {
            address = readInt(addrIn);
        } else if (mode == 1) {
            address = here - readInt(addrIn);
        } else if (mode < 2 + NEAR) {
            address = near[mode - 2] + readInt(addrIn);
        } else {
            address = same[(mode - 2 - NEAR) * 256 + readByte(addrIn)];
        }

        // Every decoded address updates both caches whatever its mode, so the cache contents
        // depend on the whole sequence of COPY instructions in the window.
        near[nextSlot] = address;
        nextSlot = (nextSlot + 1) % NEAR;
        // The same cache is indexed by address modulo 768, for example address 1000 goes to slot
        // 232.
        same[address % same.length] = address;
        return address;
    }

    private static int readByte(InputStream in)
        throws IOException
    {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("truncated VCDIFF delta");
        }
        return b;
    }

    private static byte[] readBytes(InputStream in, int count)
        throws IOException
    {
        byte[] bytes = new byte[count];
        int offset = 0;
        // The loop is needed because read may return fewer bytes than asked for.
        while (offset < count) {
            int read = in.read(bytes, offset, count - offset);
            if (read < 0) {
                throw new EOFException("truncated VCDIFF delta");
            }
            offset += read;
        }
        return bytes;
    }

    /**
     * Reads an integer: base 128 digits, most significant first, all but
     * the last one having their high bit set.
     */
    private static int readInt(InputStream in)
        throws IOException
    {
        // The value is built in a long and checked after each digit, so an oversized number fails
        // before it wraps. For example, the bytes 0x81 0x00 give 1, then 1 × 128 + 0 = 128.
        long value = 0;
        int b;
        do {
            b = readByte(in);
            value = (value << 7) | (b & 0x7F);
            if (value > Integer.MAX_VALUE) {
                throw new IOException("VCDIFF integer too large");
            }
        } while ((b & 0x80) != 0);
        return (int) value;
    }
}
