/*
 * Produces a single-window VCDIFF delta: encode indexes every source position that has 4 bytes
 * after it in hash chains, then walks the target greedily. At each position it emits a COPY for
 * the longest match among the nearest candidates, or else lets the byte join a pending ADD. Source
 * and target share one address space, with source addresses first and target positions offset by
 * sourceLength, the numbering the decoder uses for COPY. Instructions, literal bytes and addresses
 * collect in three buffers that are assembled after the walk and prefixed with the file and window
 * header. The instance fields hold the state of one encode call.
 */
package com.obdelio.xmleditapp.cmd.diff.vcdiff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes a target as a delta against a source in the VCDIFF format
 * (RFC 3284), using the default code table and a single window. Matches
 * are searched in the source and in the part of the target already
 * encoded.
 */
public final class VcdiffEncoder
{
    /**
     * MIN_MATCH is both the number of bytes hashed and the shortest COPY emitted. HASH_BITS gives
     * 65536 buckets, and MAX_CANDIDATES bounds each chain walk.
     */
    private static final int MIN_MATCH = 4;
    private static final int HASH_BITS = 16;
    private static final int MAX_CANDIDATES = 32;

    private ByteAccess source;
    private ByteAccess target;
    private int sourceLength;
    /**
     * head[h] is the last address inserted with hash h, or -1. chain[a] is the address inserted
     * before a with the same hash, so a walk visits the nearest addresses first.
     */
    private int[] head;
    private int[] chain;

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private final ByteArrayOutputStream inst = new ByteArrayOutputStream();
    private final ByteArrayOutputStream addr = new ByteArrayOutputStream();

    /**
     * Writes to out a delta which, applied to source, gives target (the
     * argument order of {@link VcdiffDecoder#decode}).
     */
    public void encode(ByteAccess source, ByteAccess target, OutputStream out)
        throws IOException
    {
        this.source = source;
        this.target = target;
        sourceLength = source.length();
        int targetLength = target.length();

        head = new int[1 << HASH_BITS];
        java.util.Arrays.fill(head, -1);
        chain = new int[sourceLength + targetLength];
        data.reset();
        inst.reset();
        addr.reset();

        // Only positions with 4 bytes available are inserted, because hash reads 4 bytes from its
        // address.
        for (int i = 0; i + MIN_MATCH <= sourceLength; ++i) {
            insert(i);
        }

        int addStart = 0;
        int pos = 0; // In target.
        while (pos < targetLength) {
            int here = sourceLength + pos;
            int bestAddress = -1;
            int bestLength = 0;

            // The last 3 target bytes are never searched; they always end up in the final ADD.
            if (pos + MIN_MATCH <= targetLength) {
                int candidates = 0;
                // Target positions enter the chains only after pos has passed them, so every
                // candidate is below here, as the decoder's address check requires.
                for (int c = head[hash(here)];
                     c >= 0 && candidates < MAX_CANDIDATES;
                     c = chain[c], ++candidates) {
                    // Bytes are compared directly because a shared hash does not guarantee equal
                    // bytes; a collision can give a short or empty match, hence the MIN_MATCH test
                    // below.
                    int length = matchLength(c, pos);
                    if (length > bestLength) {
                        bestLength = length;
                        bestAddress = c;
                    }
                }
            }

            if (bestLength >= MIN_MATCH) {
                // Pending literal bytes are emitted before the COPY, so the instructions follow
                // target order.
                addInstruction(addStart, pos);
                copyInstruction(bestAddress, bestLength, here);
                // Positions covered by the copy are indexed too, so later matches can point into
                // them.
                for (int i = 0; i < bestLength; ++i) {
                    insertTarget(pos + i);
                }
                pos += bestLength;
                addStart = pos;
            } else {
                insertTarget(pos);
                ++pos;
            }
        }
        addInstruction(addStart, targetLength);

        // The window body is laid out in the order decodeWindow reads it: target length, delta
        // indicator, the three section lengths, then the sections.
        ByteArrayOutputStream delta = new ByteArrayOutputStream();
        writeInt(delta, targetLength);
        delta.write(0); // Delta_Indicator: no secondary compression.
        writeInt(delta, data.size());
        writeInt(delta, inst.size());
        writeInt(delta, addr.size());
        data.writeTo(delta);
        inst.writeTo(delta);
        addr.writeTo(delta);

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(VcdiffDecoder.MAGIC);
        header.write(0); // Hdr_Indicator.
        // A non-empty source becomes one segment covering all of it at position 0; otherwise the
        // window indicator is 0 and every COPY reads from the target.
        if (sourceLength > 0) {
            header.write(VcdiffDecoder.VCD_SOURCE);
            writeInt(header, sourceLength);
            writeInt(header, 0);
        } else {
            header.write(0);
        }
        // The delta length is known only once the body is built, which is why the body is
        // assembled before the header.
        writeInt(header, delta.size());

        header.writeTo(out);
        delta.writeTo(out);

        // Dropping these references frees the inputs and tables between calls; encode rebuilds
        // them each time.
        this.source = null;
        this.target = null;
        head = null;
        chain = null;
    }

    private byte byteAt(int address)
    {
        return (address < sourceLength) ? 
            source.get(address) : target.get(address - sourceLength);
    }

    private int hash(int address)
    {
        int h = 0;
        for (int i = 0; i < MIN_MATCH; ++i) {
            h = (h * 31) + (byteAt(address + i) & 0xFF);
        }
        // The bits above bit 16 are folded into the low 16, giving an index into head.
        return (h ^ (h >>> HASH_BITS)) & ((1 << HASH_BITS) - 1);
    }

    private void insert(int address)
    {
        int h = hash(address);
        chain[address] = head[h];
        head[h] = address;
    }

    private void insertTarget(int pos)
    {
        if (pos + MIN_MATCH <= target.length()) {
            insert(sourceLength + pos);
        }
    }

    /**
     * Number of bytes, starting at address, equal to the target bytes
     * starting at pos. A match in the source stops at the end of the source.
     */
    private int matchLength(int address, int pos)
    {
        // A target match may run past pos into the bytes being matched, which the decoder
        // reproduces byte by byte; a source match stops at the end of the source.
        int limit = target.length() - pos;
        if (address < sourceLength) {
            limit = Math.min(limit, sourceLength - address);
        }
        int length = 0;
        while (length < limit && 
               byteAt(address + length) == target.get(pos + length)) {
            ++length;
        }
        return length;
    }

    private void addInstruction(int start, int end)
    {
        int size = end - start;
        if (size <= 0) {
            return;
        }
        // Sizes 1 to 17 use code 1 + size, for example size 5 uses code 6. Larger sizes use code 1
        // (size 0) followed by the size.
        if (size <= 17) {
            inst.write(1 + size);
        } else {
            inst.write(1);
            writeInt(inst, size);
        }
        for (int i = start; i < end; ++i) {
            data.write(target.get(i));
        }
    }

    private void copyInstruction(int address, int size, int here)
    {
        // Mode 0 (VCD_SELF) or 1 (VCD_HERE), whichever gives the smaller number.
        int mode = 0;
        int value = address;
        // For example, here = 1000 and address = 990 give mode 1 with value 10 instead of 990.
        if (here - address < address) {
            mode = 1;
            value = here - address;
        }

        // Mode 0 codes start at 19 and mode 1 codes at 35. Size 4 in mode 0 gives 20, and size 18
        // in mode 1 gives 50; other sizes use the size-0 code plus an explicit size.
        int code = 19 + 16 * mode;
        if (size <= 18) {
            inst.write(code + size - 3);
        } else {
            inst.write(code);
            writeInt(inst, size);
        }
        writeInt(addr, value);
    }

    private static void writeInt(ByteArrayOutputStream out, int value)
    {
        // Five base-128 digits hold 35 bits, enough for any int. For example, 300 is written as
        // 0x82 0x2C.
        byte[] digits = new byte[5];
        int i = digits.length;
        digits[--i] = (byte) (value & 0x7F);
        value >>>= 7;
        while (value != 0) {
            digits[--i] = (byte) ((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(digits, i, digits.length - i);
    }
}
