/*
 * Writes confirmed caption cues as delivery files: SubRip (.srt), WebVTT (.vtt) and plain text
 * (.txt), UTF-8 without a byte order mark and with LF line endings. Times are clip-relative
 * milliseconds. Every renderer first checks what CaptionService already guarantees for stored
 * cues: each cue ends after it starts, starts no earlier than the previous end, and ends within
 * the clip duration; a breach throws IllegalArgumentException.
 */
package io.sylero.captions;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.LongFunction;

public final class CaptionSerializer {
    private CaptionSerializer() {
    }

    /** One cue as delivered: its id, start and end in clip milliseconds, and its text. */
    public record DeliveryCue(String id, long startMs, long endMs, String text) {
    }

    /** Numbered blocks "1", "00:00:01,000 --> 00:00:02,500", text, then a blank line. */
    public static byte[] renderSrt(long durationMs, List<DeliveryCue> cues) {
        return blocks(durationMs, cues, new StringBuilder(), ms -> time(ms, ','), false);
    }

    /** The WEBVTT header and a blank line, then blocks with "." before the milliseconds. */
    public static byte[] renderVtt(long durationMs, List<DeliveryCue> cues) {
        return blocks(durationMs, cues, new StringBuilder("WEBVTT\n\n"), ms -> time(ms, '.'), true);
    }

    /** The text of each cue in order, one cue per line (a multi-line cue keeps its lines). */
    public static byte[] renderTxt(long durationMs, List<DeliveryCue> cues) {
        check(durationMs, cues);
        StringBuilder out = new StringBuilder();
        for (DeliveryCue cue : cues) out.append(lines(cue.text())).append('\n');
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] blocks(long durationMs, List<DeliveryCue> cues, StringBuilder out,
            LongFunction<String> time, boolean vtt) {
        check(durationMs, cues);
        int index = 0;
        for (DeliveryCue cue : cues) {
            String text = lines(cue.text());
            // WebVTT cue text is markup: &, < and > must be escaped, which also keeps "-->" out.
            if (vtt) text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            if (!vtt) out.append(++index).append('\n');
            out.append(time.apply(cue.startMs())).append(" --> ").append(time.apply(cue.endMs()))
                    .append('\n').append(text).append("\n\n");
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void check(long durationMs, List<DeliveryCue> cues) {
        long previous = 0;
        for (DeliveryCue cue : cues) {
            if (cue.startMs() < previous || cue.endMs() <= cue.startMs() || cue.endMs() > durationMs
                    || cue.text() == null || cue.text().isBlank()) {
                throw new IllegalArgumentException("Cues must be ordered, disjoint and within the clip");
            }
            previous = cue.endMs();
        }
    }

    /**
     * CR LF and lone CR become LF, and blank lines are dropped, since a blank line would end the
     * cue block early.
     */
    private static String lines(String text) {
        return String.join("\n", text.replace("\r\n", "\n").replace('\r', '\n').lines()
                .filter(line -> !line.isBlank()).toList());
    }

    private static String time(long ms, char separator) {
        return String.format("%02d:%02d:%02d%c%03d", ms / 3_600_000, ms / 60_000 % 60,
                ms / 1000 % 60, separator, ms % 1000);
    }
}
