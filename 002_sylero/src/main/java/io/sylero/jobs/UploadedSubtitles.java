/*
 * Parses uploaded SRT subtitle text into ordered cue maps plus the SHA-256 of its UTF-8 bytes.
 * parse first rejects oversized text and, through validateUnicode, unsupported characters. It then
 * normalizes line endings and walks the lines cue by cue, converting timings with milliseconds and
 * enforcing order, count and text limits. Every rejection is a 400 INVALID_SUBTITLE_SRT that names
 * the failing cue's position.
 */
package io.sylero.jobs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;

record UploadedSubtitles(String sha256, List<Map<String, Object>> cues) {
    static final int PROTOCOL = 12;
    static final int SILENT_MEDIA_PROTOCOL = 13;
    static final String SOURCE = "uploaded_srt_v1";
    static final String MODEL = "uploaded-srt-v1";
    static final int MAX_BYTES = 1_048_576;
    /**
     * Hours take two to four digits, and the millisecond separator may be a comma or a period.
     */
    private static final String CLOCK =
            "([0-9]{2,4}):([0-5][0-9]):([0-5][0-9])[,\\.]([0-9]{3})";
    private static final Pattern TIMING = Pattern.compile(
            CLOCK + " *--> *" + CLOCK);

    static UploadedSubtitles parse(String raw) {
        // Every char encodes to at least one UTF-8 byte, so too many chars already means too many
        // bytes; the exact byte check follows after encoding.
        if (raw.length() > MAX_BYTES) throw invalid("Subtitle file exceeds 1 MiB");
        validateUnicode(raw);
        byte[] bytes = raw.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) throw invalid("Subtitle file exceeds 1 MiB");
        // The hash is taken from the original bytes, so the BOM and CRLF pairs removed here still
        // count toward it.
        String normalized = (raw.startsWith("\uFEFF") ? raw.substring(1) : raw)
                .replace("\r\n", "\n");
        String[] lines = normalized.split("\n", -1);
        List<Map<String, Object>> cues = new ArrayList<>();
        long previousEnd = 0;
        for (int index = 0; index < lines.length;) {
            if (lines[index].isBlank()) {
                index++;
                continue;
            }
            if (cues.size() == 10_000) throw invalid("Subtitle file exceeds 10,000 cues");
            String timestamp = lines[index++].strip();
            // A line of only digits is taken as the cue number, and the next line must then hold
            // the timing.
            if (timestamp.matches("[0-9]+") && index < lines.length) {
                timestamp = lines[index++].strip();
            }
            Matcher timing = TIMING.matcher(timestamp);
            if (!timing.matches()) {
                throw invalid("Cue " + (cues.size() + 1) + " has an invalid SRT timestamp");
            }
            long start = milliseconds(timing, 1), end = milliseconds(timing, 5);
            // previousEnd starts at 0. A cue may start exactly where the previous one ended but
            // not earlier, and it must last at least 1 ms. After a cue ending at 3000,
            // 00:00:03,000 --> 00:00:04,500 gives 3000 to 4500 and passes.
            if (start < previousEnd || end <= start) {
                throw invalid("Cue " + (cues.size() + 1) + " is overlapping, out of order or empty");
            }
            int textStart = index;
            while (index < lines.length && !lines[index].isBlank()) index++;
            StringBuilder text = new StringBuilder();
            for (int line = textStart; line < index; line++) {
                // A timing line inside the text means two cues ran together without a blank line
                // between them.
                if (TIMING.matcher(lines[line].strip()).matches()) {
                    throw invalid("Cue " + (cues.size() + 1) + " is missing a blank separator");
                }
                if (line > textStart) text.append('\n');
                text.append(lines[line]);
                // The limit counts the raw text, including joining newlines, before stripping.
                if (text.length() > 2000) {
                    throw invalid("Cue " + (cues.size() + 1) + " exceeds 2,000 text characters");
                }
            }
            String content = text.toString().strip();
            // This also catches a timing with no text lines at all, since an empty string passes
            // allMatch. It also catches lines holding only characters such as a no-break space,
            // which isBlank lets through but isSpaceChar detects.
            if (content.codePoints().allMatch(value -> Character.isWhitespace(value)
                    || Character.isSpaceChar(value))) {
                throw invalid("Cue " + (cues.size() + 1) + " has no text");
            }
            cues.add(Map.of(
                    "utterance_id", String.format(Locale.ROOT, "srt_u%06d", cues.size() + 1),
                    "start_ms", start, "end_ms", end,
                    "text", content, "source_chunk_id", "uploaded_srt"));
            previousEnd = end;
        }
        if (cues.isEmpty()) throw invalid("Subtitle file has no cues");
        try {
            String hash = HexFormat.of().formatHex(MessageDigest
                    .getInstance("SHA-256").digest(bytes));
            return new UploadedSubtitles(hash, List.copyOf(cues));
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    private static void validateUnicode(String raw) {
        // Rejects unpaired surrogates and a BOM anywhere but the start. It also rejects control
        // characters other than a newline or a carriage return directly followed by a newline, so
        // a tab or a lone carriage return fails.
        for (int index = 0; index < raw.length(); index++) {
            char character = raw.charAt(index);
            if (Character.isHighSurrogate(character)) {
                if (++index == raw.length()
                        || !Character.isLowSurrogate(raw.charAt(index))) {
                    throw invalid("Subtitle file contains malformed Unicode");
                }
            } else if (Character.isLowSurrogate(character) || Character.isISOControl(character)
                    && character != '\n' && (character != '\r'
                    || index + 1 == raw.length() || raw.charAt(index + 1) != '\n')
                    || character == '\uFEFF' && index != 0) {
                throw invalid("Subtitle file contains an unsupported character");
            }
        }
    }

    /**
     * first is 1 for the start clock and 5 for the end clock, each using four groups. 01:02:03,004
     * gives 3,600,000 + 120,000 + 3,000 + 4 = 3,723,004, and long arithmetic holds hours up to
     * 9999.
     */
    private static long milliseconds(Matcher timing, int first) {
        return Long.parseLong(timing.group(first)) * 3_600_000L
                + Long.parseLong(timing.group(first + 1)) * 60_000L
                + Long.parseLong(timing.group(first + 2)) * 1_000L
                + Long.parseLong(timing.group(first + 3));
    }

    private static JobException invalid(String message) {
        return new JobException(HttpStatus.BAD_REQUEST, "INVALID_SUBTITLE_SRT", message);
    }
}
