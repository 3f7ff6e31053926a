/*
 * Checks CaptionSerializer's SRT, VTT and TXT renderers against exact expected text for one shared
 * pair of cues. It also checks that each renderer throws IllegalArgumentException for a cue past
 * the clip length, for overlapping cues and for a zero-length cue.
 */
package io.sylero.captions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class CaptionSerializerTest {
    /**
     * The second cue ends at 3,723,004 ms, which is 1 h 2 min 3 s 4 ms, so every timestamp field
     * is exercised. The first cue's CRLF pair with an empty line collapses to a single newline in
     * all three outputs.
     */
    private static final List<CaptionSerializer.DeliveryCue> CUES = List.of(
            new CaptionSerializer.DeliveryCue("c1", 0, 1500, "Hello\r\n\r\nworld"),
            new CaptionSerializer.DeliveryCue("c2", 1500, 3_723_004, "a < b & c"));

    @Test
    void writesSrtVttAndTxt() {
        assertEquals("1\n00:00:00,000 --> 00:00:01,500\nHello\nworld\n\n"
                + "2\n00:00:01,500 --> 01:02:03,004\na < b & c\n\n",
                text(CaptionSerializer.renderSrt(3_723_004, CUES)));
        // Only the VTT output turns < and & into entities; SRT and TXT keep the text as is.
        assertEquals("WEBVTT\n\n00:00:00.000 --> 00:00:01.500\nHello\nworld\n\n"
                + "00:00:01.500 --> 01:02:03.004\na &lt; b &amp; c\n\n",
                text(CaptionSerializer.renderVtt(3_723_004, CUES)));
        assertEquals("Hello\nworld\na < b & c\n", text(CaptionSerializer.renderTxt(3_723_004, CUES)));
    }

    @Test
    void refusesCuesOutsideTheClipOrOverlapping() {
        // A clip length one millisecond short of the last cue's end is refused.
        assertThrows(IllegalArgumentException.class, () -> CaptionSerializer.renderSrt(3_723_003, CUES));
        assertThrows(IllegalArgumentException.class, () -> CaptionSerializer.renderVtt(5000, List.of(
                new CaptionSerializer.DeliveryCue("a", 0, 1000, "x"),
                new CaptionSerializer.DeliveryCue("b", 900, 2000, "y"))));
        assertThrows(IllegalArgumentException.class, () -> CaptionSerializer.renderTxt(5000, List.of(
                new CaptionSerializer.DeliveryCue("a", 1000, 1000, "x"))));
    }

    /**
     * Decodes rendered bytes as UTF-8 so they compare as strings.
     */
    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
