/*
 * Turns an optional base64url title header into an .mp4 display filename, returning the fallback
 * when decoding, cleaning or the portability check fails.
 */
package io.sylero.sourceimports;

import io.sylero.video.SourceMediaFilename;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Pattern;

final class SourceImportTitle {
    static final String HEADER = "X-SyleRo-Source-Title";
    private static final int MAX_CODEPOINTS = 120;
    /**
     * There is no '=', so padded input falls back; 640 characters decode to at most 480 bytes.
     */
    private static final Pattern ENCODED = Pattern.compile("[A-Za-z0-9_-]{1,640}");
    /**
     * Each run of separators, reserved characters, '%', control or format characters or whitespace
     * collapses into a single space.
     */
    private static final Pattern UNSAFE = Pattern.compile("[\\\\/<>:\"|?*%\\p{C}\\p{Z}\\s]+");
    private static final Pattern EDGE = Pattern.compile("^[ .]+|[ .]+$");

    private SourceImportTitle() {
    }

    static String filename(String encoded, String fallback, String hash) {
        if (encoded == null || !ENCODED.matcher(encoded).matches()) {
            return fallback;
        }
        String decoded;
        try {
            decoded = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(Base64.getUrlDecoder().decode(encoded))).toString();
        } catch (IllegalArgumentException | CharacterCodingException invalid) {
            return fallback;
        }

        var cleaned = UNSAFE.matcher(decoded).replaceAll(" ");
        // Truncation counts code points, so a surrogate pair is never split: 130 code points are
        // cut to the first 120.
        var length = Math.min(cleaned.codePointCount(0, cleaned.length()), MAX_CODEPOINTS);
        var title = EDGE.matcher(cleaned.substring(0, cleaned.offsetByCodePoints(0, length))).replaceAll("");
        // Strips repeated extensions in any case, so "clip.MP4.mp4" becomes "clip".
        while (title.toLowerCase(Locale.ROOT).endsWith(".mp4")) {
            title = EDGE.matcher(title.substring(0, title.length() - 4)).replaceAll("");
        }
        if (title.isEmpty()) {
            return fallback;
        }
        var displayed = title + ".mp4";
        // The title is kept only if SourceMediaFilename.portable returns it unchanged.
        return displayed.equals(SourceMediaFilename.portable(displayed, hash)) ? displayed : fallback;
    }
}
