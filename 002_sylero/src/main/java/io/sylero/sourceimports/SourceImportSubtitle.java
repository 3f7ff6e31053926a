/*
 * Describes and checks a subtitle attachment. parse turns a descriptor header into a record, and
 * verifies then requires bytes of exactly that size and SHA-256 that are valid UTF-8 and hold at
 * least one well-formed SRT or WebVTT timed cue. fingerprint hashes a raw header string, passing
 * null through.
 */
package io.sylero.sourceimports;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

record SourceImportSubtitle(String format, String language, String sha256, int sizeBytes) {
    static final String HEADER = "X-SyleRo-Source-Subtitle";
    private static final int MAX_BYTES = 1024 * 1024;
    /**
     * The format is "format;language;sha256;size", for instance "vtt;en-us;" followed by 64
     * lowercase hex digits and ";2048". The size is limited to seven digits, so parseInt cannot
     * overflow.
     */
    private static final Pattern DESCRIPTOR = Pattern.compile("(srt|vtt);([a-z0-9]+(?:-[a-z0-9]+)*);([0-9a-f]{64});([1-9][0-9]{0,6})");
    private static final String SHORT_CLOCK = "[0-5][0-9]:[0-5][0-9]";
    /**
     * SRT accepts a comma or a dot before the milliseconds and needs hours; VTT makes hours
     * optional and requires a dot.
     */
    private static final String SRT_CLOCK = "[0-9]{2,4}:" + SHORT_CLOCK + "[,\\.][0-9]{3}";
    private static final String VTT_CLOCK = "(?:[0-9]{2,4}:)?" + SHORT_CLOCK + "\\.[0-9]{3}";
    private static final Pattern SRT_TIMING =
            Pattern.compile("(" + SRT_CLOCK + ") *--> *(" + SRT_CLOCK + ")");
    private static final Pattern VTT_TIMING =
            Pattern.compile("(" + VTT_CLOCK + ")[ \\t]+-->[ \\t]+(" + VTT_CLOCK + ")(?:[ \\t]+.*)?");

    static SourceImportSubtitle parse(String header) {
        // 112 is the longest descriptor the pattern can accept: 3 + 1 + 35 + 1 + 64 + 1 + 7.
        if (header == null || header.length() > 112) {
            return null;
        }
        var fields = DESCRIPTOR.matcher(header);
        if (!fields.matches()) {
            return null;
        }
        var language = fields.group(2);
        var size = Integer.parseInt(fields.group(4));
        if (language.length() < 2 || language.length() > 35 || size > MAX_BYTES) {
            return null;
        }
        return new SourceImportSubtitle(fields.group(1), language, fields.group(3), size);
    }

    boolean verifies(byte[] content) {
        // content may be one byte longer than declared when it comes from readSubtitle, which is
        // why the length is compared first.
        if (content.length != sizeBytes || !sha256(content).equals(sha256)) {
            return false;
        }
        try {
            var text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString();
            // Only one leading byte-order mark is stripped; any other BOM makes hasTimedCue fail.
            return hasTimedCue(text.startsWith("\uFEFF") ? text.substring(1) : text);
        } catch (CharacterCodingException invalid) {
            return false;
        }
    }

    /**
     * Rules: no control characters other than CR and LF (plus tab for VTT), no bare CR in SRT, and
     * a WEBVTT first line without an arrow for VTT. Every line containing "-->" must be a valid
     * timing with start before end, followed by a non-blank line, and at least one such cue must
     * exist.
     */
    private boolean hasTimedCue(String text) {
        var vtt = format.equals("vtt");
        if (text.chars().anyMatch(code ->
                code == 0xFEFF || Character.isISOControl(code)
                        && code != '\n' && code != '\r' && (!vtt || code != '\t'))) {
            return false;
        }
        if (!vtt && hasBareCarriageReturn(text)) {
            return false;
        }
        // The limit of -1 keeps trailing empty strings, so a timing on the last line before a
        // final newline still faces the next-line check and fails.
        var lines = text.split("\\r\\n|\\n|\\r", -1);
        if (vtt && (!lines[0].matches("WEBVTT(?:[ \\t].*)?") || lines[0].contains("-->"))) {
            return false;
        }
        var timing = vtt ? VTT_TIMING : SRT_TIMING;
        var found = false;
        for (var i = 0; i < lines.length; i++) {
            var line = lines[i].strip();
            if (vtt && line.startsWith("X-TIMESTAMP-MAP")) {
                return false;
            }
            if (!line.contains("-->")) {
                continue;
            }
            var cue = timing.matcher(line);
            if (!cue.matches()
                    || milliseconds(cue.group(1)) >= milliseconds(cue.group(2))
                    || i + 1 == lines.length || lines[i + 1].isBlank()) {
                return false;
            }
            found = true;
        }
        return found;
    }

    private static boolean hasBareCarriageReturn(String text) {
        for (var i = text.indexOf('\r'); i >= 0; i = text.indexOf('\r', i + 1)) {
            if (i + 1 == text.length() || text.charAt(i + 1) != '\n') {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds every field but the last into seconds: "01:02:03,456" becomes 3723 s and 3723456 ms,
     * and "02:03.456" gives 123456 ms.
     */
    private static long milliseconds(String clock) {
        var units = clock.split("[:,.]");
        long seconds = 0;
        for (var i = 0; i < units.length - 1; i++) {
            seconds = seconds * 60 + Integer.parseInt(units[i]);
        }
        return seconds * 1_000 + Integer.parseInt(units[units.length - 1]);
    }

    static String fingerprint(String header) {
        return header == null ? null : sha256(header.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256(byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
