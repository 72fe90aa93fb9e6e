/*
 * Tests the VCDIFF encoder and decoder. A round trip must rebuild the target from the source and
 * the encoded delta, including with an empty source or an empty target. A hand-built delta checks
 * the decoder's RUN instruction, its near and same cache addresses, and its failure on truncated
 * input.
 */
package com.obdelio.xmleditapp.cmd.diff.vcdiff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class VcdiffTest {
    /**
     * Encodes target against source, then decodes the delta with the same source and returns the
     * bytes produced.
     */
    private static byte[] roundTrip(byte[] source, byte[] target) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new VcdiffEncoder().encode(new ByteAccess(source, false),
                                   new ByteAccess(target, false), out);
        ByteAccess decoded = new ByteAccess();
        new VcdiffDecoder().decode(new ByteAccess(source, false),
                                   new ByteArrayInputStream(out.toByteArray()), decoded);
        return decoded.getBytes();
    }

    @Test
    void decodingTheEncodedDeltaGivesTheTargetBack() throws IOException {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 200; ++i) {
            text.append("<para>Paragraph number ").append(i).append(".</para>\n");
        }
        byte[] source = text.toString().getBytes(StandardCharsets.UTF_8);
        // The source is 200 lines of 32 bytes plus their digits, 6890 bytes in all; the edits
        // leave most of it reachable by copies, so the delta stays under 200 bytes.
        text.insert(1000, "<note>inserted</note>").delete(5000, 5300)
            .append("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"); // Copies overlapping the target.
        byte[] target = text.toString().getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new VcdiffEncoder().encode(new ByteAccess(source, false),
                                   new ByteAccess(target, false), out);
        assertTrue(out.size() < 200, "delta of " + out.size() + " bytes");

        assertArrayEquals(target, roundTrip(source, target));
        // With an empty source, everything must come from the delta itself; with an empty target,
        // the output is empty.
        assertArrayEquals(target, roundTrip(new byte[0], target));
        assertArrayEquals(new byte[0], roundTrip(source, new byte[0]));
    }

    @Test
    void decoderReadsNearAndSameCacheAddressesAndRuns() throws IOException {
        byte[] source = "0123456789".getBytes(StandardCharsets.US_ASCII);
        byte[] data = { 'x' };
        // RUN 3 of 'x'; COPY 4 from address 2 (mode 0); COPY 4 near[0]+0 (mode 2);
        // COPY 4 same[2] (mode 6, byte 2).
        byte[] inst = { 0, 3, (byte) (19 + 1), (byte) (19 + 32 + 1), (byte) (19 + 96 + 1) };
        byte[] addr = { 2, 0, 2 };
        ByteArrayOutputStream delta = new ByteArrayOutputStream();
        delta.write(new byte[] { (byte) 0xD6, (byte) 0xC3, (byte) 0xC4, 0, 0, 1, 10, 0 });
        // Its last three values equal the lengths of data, inst and addr, and its first value, 15,
        // equals the length of the expected output.
        byte[] body = { 15, 0, 1, 5, 3 };
        // The lengths add up to 5 + 1 + 5 + 3 = 14, which goes out as the single byte that
        // write(int) writes.
        delta.write(body.length + data.length + inst.length + addr.length);
        delta.write(body);
        delta.write(data);
        delta.write(inst);
        delta.write(addr);

        ByteAccess target = new ByteAccess();
        new VcdiffDecoder().decode(new ByteAccess(source, false),
                                   new ByteArrayInputStream(delta.toByteArray()), target);
        // Trace: three x's, then 2345 copied from address 2; near[0], set to 2 by that copy, plus
        // 0 gives 2 again; same[2] also resolves to 2. That makes 3 + 4 + 4 + 4 = 15 bytes.
        assertArrayEquals("xxx234523452345".getBytes(StandardCharsets.US_ASCII),
                          target.getBytes());

        // Dropping the last address byte must raise IOException instead of yielding partial
        // output.
        byte[] truncated = java.util.Arrays.copyOf(delta.toByteArray(), delta.size() - 1);
        assertThrows(IOException.class, () -> new VcdiffDecoder().decode(
            new ByteAccess(source, false), new ByteArrayInputStream(truncated), new ByteAccess()));
    }
}
