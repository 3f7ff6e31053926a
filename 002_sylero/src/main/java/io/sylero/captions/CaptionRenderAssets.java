/*
 * Validates and stores the inputs a caption render needs as hash-named files under the storage
 * root. There are two inputs: one fixed font file, checked against an exact size and SHA-256, and
 * a canonical JSON document built from a caption snapshot's cues. Both end in publish, which
 * writes the bytes to a key derived from their digest or, if that file already exists, re-verifies
 * it instead of overwriting it. Both public methods are synchronized on the bean, so their
 * publishes never interleave. Every failure reaches callers as a JobException carrying an HTTP
 * status and an error code.
 */
package io.sylero.captions;

import io.sylero.clips.ClipRequestService;
import io.sylero.jobs.JobException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

@Component
public class CaptionRenderAssets {
    /**
     * Used only to turn the cue document into a tree before canonical serialization.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();
    private final Path root;
    private final Path font;

    public CaptionRenderAssets(
            @Value("${sylero.storage.root:../storage}") Path root,
            @Value("${sylero.captions.render-font-path:data/fonts/noto-sans-cjk-sc-2.004/NotoSansCJKsc-Regular.otf}") Path font) {
        // Normalized here; publish still resolves the real path so a symlinked root is compared by
        // its real location.
        this.root = root.toAbsolutePath().normalize();
        this.font = font.toAbsolutePath().normalize();
    }

    public synchronized Map<String, Object> font() {
        try {
            // The cheap size check runs before the whole file is read into memory.
            if (!Files.isRegularFile(font) || Files.size(font) != 16437364L) {
                throw unavailable();
            }
            byte[] bytes;
            try (InputStream input = Files.newInputStream(font)) {
                // Asking for one byte more than expected means a file that grew after the size
                // check comes back too long and is rejected below.
                bytes = input.readNBytes(16437365);
            }
            if (bytes.length != 16437364L || !hash(bytes).equals("2c76254f6fc379fddfce0a7e84fb5385bb135d3e399294f6eeb6680d0365b74b")) {
                throw unavailable();
            }
            // The key embeds the digest, so the same font bytes always map to the same stored
            // object.
            var key = "caption-render/fonts/2c76254f6fc379fddfce0a7e84fb5385bb135d3e399294f6eeb6680d0365b74b.otf";
            publish(key, bytes, "2c76254f6fc379fddfce0a7e84fb5385bb135d3e399294f6eeb6680d0365b74b");
            return Map.of(
                    "profile_id", "noto-sans-cjk-sc-2.004",
                    "family", "Noto Sans CJK SC",
                    "key", key,
                    "sha256", "2c76254f6fc379fddfce0a7e84fb5385bb135d3e399294f6eeb6680d0365b74b",
                    "size_bytes", 16437364L);
        } catch (IOException error) {
            // Any I/O failure, including a mismatching file already present at the key, becomes
            // the same 503 font error.
            throw unavailable();
        }
    }

    public synchronized Map<String, Object> cues(CaptionModels.Snapshot snapshot) {
        if (snapshot.cues().isEmpty()) {
            throw new JobException(HttpStatus.BAD_REQUEST, "CAPTION_RENDER_EMPTY", "Select a nonempty confirmed caption revision");
        }
        var output = new ArrayList<Map<String, Object>>();
        long previous = 0;
        long textBytes = 0;
        try {
            for (var cue : snapshot.cues()) {
                // Cues must number at most 10,000, start no earlier than the previous cue's end,
                // last a positive time and end within the source duration. For example, 0–1000
                // followed by 900–2000 is rejected as an overlap, while 0–1000 followed by
                // 1000–2000 is accepted.
                if (output.size() >= CaptionMapper.MAX_CUES || cue.startMs() < previous || cue.endMs() <= cue.startMs() || cue.endMs() > snapshot.source().durationMs()) {
                    throw new IllegalArgumentException();
                }
                // Timing is compared at 10 ms precision: start 1003 and end 1009 both give 100 and
                // are rejected, while start 1009 and end 1011 give 100 and 101 and pass.
                if (cue.endMs() / 10 <= cue.startMs() / 10) {
                    throw new JobException(HttpStatus.BAD_REQUEST, "CAPTION_RENDER_TIMING_UNSUPPORTED", "A caption becomes empty at the supported subtitle timing precision");
                }
                previous = cue.endMs();
                // Running byte total across all cues, checked against 2 MiB (2,097,152) after each
                // cue is added.
                textBytes += CaptionMapper.textBytes(cue.text(), CaptionMapper.MAX_TEXT_CHARACTERS_PER_CUE);
                // Reject DEL and C1 control characters.
                if (cue.text().codePoints().anyMatch(code -> code >= 127 && code <= 159)) {
                    throw new IllegalArgumentException();
                }
                if (textBytes > CaptionMapper.MAX_TOTAL_TEXT_BYTES) {
                    throw new IllegalArgumentException();
                }
                // A TreeMap keeps each cue's keys in sorted order within the document that is
                // hashed.
                output.add(new TreeMap<>(Map.of(
                        "id", cue.id(),
                        "start_ms", cue.startMs(),
                        "end_ms", cue.endMs(),
                        "text", cue.text())));
            }
        } catch (IllegalArgumentException error) {
            throw new JobException(HttpStatus.BAD_REQUEST, "CAPTION_RENDER_INVALID_INPUT", "Caption text or timing is invalid");
        }
        // The key is the hash of this canonical form, so identical cue lists and durations always
        // reuse one stored file.
        var canonical = ClipRequestService.canonicalJson(JSON.valueToTree(Map.of(
                "schema_version", 1,
                "duration_ms", snapshot.source().durationMs(),
                "cues", output))).getBytes(StandardCharsets.UTF_8);
        // The 8 MiB limit is 8,388,608 bytes of serialized JSON.
        if (canonical.length > 8 * 1024 * 1024) {
            throw new JobException(HttpStatus.BAD_REQUEST, "CAPTION_RENDER_INVALID_INPUT", "Caption input exceeds the file size limit");
        }
        var sha256 = hash(canonical);
        var key = "caption-render/cues/" + sha256 + ".json";
        try {
            publish(key, canonical, sha256);
        } catch (IOException error) {
            throw new JobException(HttpStatus.CONFLICT, "CAPTION_RENDER_SOURCE_UNAVAILABLE", "Caption render inputs could not be stored");
        }
        return Map.of(
                "revision", snapshot.revision(),
                "content_hash", snapshot.contentHash(),
                "cues_key", key,
                "cues_sha256", sha256,
                "duration_ms", snapshot.source().durationMs());
    }

    /**
     * Writes bytes to root/key only if the final path and its real parent directory stay inside
     * the real root, so keys with ".." or symlinked subdirectories that lead outside are refused.
     * Existing content is never replaced; it must match the expected hash and size.
     */
    private void publish(String key, byte[] bytes, String expected) throws IOException {
        Files.createDirectories(root);
        var base = root.toRealPath();
        var target = base.resolve(key).normalize();
        if (!target.startsWith(base)) {
            throw new IOException();
        }
        Files.createDirectories(target.getParent());
        if (!target.getParent().toRealPath().startsWith(base)) {
            throw new IOException();
        }
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            verify(target, expected, bytes.length);
            return;
        }
        // The temporary file sits in the target directory so the move is a rename within one
        // directory, and force(true) flushes the data before it becomes visible under the key.
        var temporary = Files.createTempFile(target.getParent(), ".render-", ".tmp");
        try {
            try (var channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                var data = ByteBuffer.wrap(bytes);
                while (data.hasRemaining()) {
                    channel.write(data);
                }
                channel.force(true);
            }
            try {
                // With ATOMIC_MOVE, whether an existing target is replaced or the move fails is
                // implementation specific; a concurrent writer that got there first is handled by
                // verifying its file.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (FileAlreadyExistsException exists) {
                verify(target, expected, bytes.length);
            } catch (AtomicMoveNotSupportedException unsupported) {
                try {
                    // The fallback move has no REPLACE_EXISTING, so an existing target raises
                    // FileAlreadyExistsException and is verified rather than overwritten.
                    Files.move(temporary, target);
                } catch (FileAlreadyExistsException exists) {
                    verify(target, expected, bytes.length);
                }
            }
            // Runs on every path, so success always means the bytes now under the key hash to the
            // expected value.
            verify(target, expected, bytes.length);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; otherwise
            // it removes the leftover.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * NOFOLLOW_LINKS makes a symlink at the path fail the regular-file check. Reading size + 1
     * bytes catches a file that grew after the size check.
     */
    private static void verify(Path path, String expected, long size) throws IOException {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) != size) {
            throw new IOException();
        }
        try (var input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            var content = input.readNBytes(Math.toIntExact(size) + 1);
            if (content.length != size || !hash(content).equals(expected)) {
                throw new IOException();
            }
        }
    }

    /**
     * Lowercase hex SHA-256, which the callers compare against lowercase constants and embed in
     * keys.
     */
    public static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * A 503 error, shared by every font check and I/O failure in font().
     */
    private static JobException unavailable() {
        return new JobException(HttpStatus.SERVICE_UNAVAILABLE, "CAPTION_RENDER_FONT_UNAVAILABLE",
                "The configured fixed subtitle font is unavailable or failed integrity validation");
    }
}
