/*
 * Checks imported video files and installs them in the video store in two steps. prepare streams a
 * staged source into a hidden temp file beside the final target while checking its size, SHA-256
 * and header. publish later renames that copy into place, but only if its stamp is unchanged.
 * discard deletes a copy that was never published. Every source path goes through checked, which
 * rejects symlinks and paths that leave the root; subtitle attachments are read from the same
 * attempt directory. Storage faults become 503 JobExceptions and content failures become 409
 * JobExceptions.
 */
package io.sylero.sourceimports;

import io.sylero.jobs.JobException;
import io.sylero.video.VideoConfiguration;
import io.sylero.video.VideoStorage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class SourceImportStorage {
    private final Path root;
    private final VideoStorage videos;

    /**
     * Size, modification time and file key together fingerprint a file's state, so publish can
     * tell whether the prepared file was replaced or modified after prepare.
     */
    public record Stamp(long size, FileTime modified, Object fileKey) {
    }

    /**
     * candidate is the file to install. When existing is true, the target was already present,
     * candidate equals target, and nothing gets moved.
     */
    public record Prepared(Path candidate, Path target, boolean existing, Stamp stamp) {
    }

    public SourceImportStorage(VideoConfiguration.StorageProperties properties, VideoStorage videos) {
        this.videos = videos;
        try {
            // The root is resolved to its real path once, so the startsWith checks in checked
            // compare against a symlink-free prefix; failing here makes the bean unusable with a
            // 503 error.
            this.root = properties.root().toRealPath();
        } catch (IOException failure) {
            throw unavailable();
        }
    }

    /**
     * An existing target is only verified against hash and size, never overwritten. Otherwise the
     * staged source is copied into a temp file, and on success the caller owns that file until it
     * calls publish or discard.
     */
    public Prepared prepare(String id, int attempt, String token, String videoId, String hash, long size, long maximum) {
        Path target = videos.resolve("videos/" + videoId + ".mp4");
        Path temporary = null;
        var keep = false;
        try {
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                checkFile(target, hash, size, maximum, null);
                return new Prepared(target, target, true, stamp(target));
            }
            var source = checked(root.resolve("imports/" + id + "/attempts/" + attempt + "/" + token + "/source.mp4"));
            // The temp file sits in the target's own directory, so the later ATOMIC_MOVE stays on
            // one filesystem; the ".import-" prefix is what discard looks for.
            temporary = Files.createTempFile(target.getParent(), ".import-", ".tmp");
            checkFile(source, hash, size, maximum, temporary);
            var prepared = new Prepared(temporary, target, false, stamp(temporary));
            // keep becomes true only after every check passes, so the finally block removes the
            // temp file on any failure, including validation conflicts that pass through uncaught.
            keep = true;
            return prepared;
        } catch (IOException failure) {
            throw unavailable();
        } finally {
            if (temporary != null && !keep) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Any missing, resized or unverifiable attachment yields null rather than an exception.
     */
    byte[] readSubtitle(String id, int attempt, String token, SourceImportSubtitle descriptor) {
        try {
            var source = checked(root.resolve("imports/" + id + "/attempts/" + attempt + "/" + token + "/source.subtitle"));
            if (Files.size(source) != descriptor.sizeBytes()) {
                return null;
            }
            try (var input = Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS)) {
                // One extra byte is requested so that a file which grew after the size check fails
                // the length test in verifies: with a size of 500, reading 501 bytes gives a
                // mismatch.
                var content = input.readNBytes(descriptor.sizeBytes() + 1);
                return descriptor.verifies(content) ? content : null;
            }
        } catch (IOException | JobException invalidAttachment) {
            return null;
        }
    }

    /**
     * Every input is re-derived rather than trusted. The candidate passes through checked again,
     * its stamp must match, and the target must equal what videos.resolve gives for its own file
     * name.
     */
    public void publish(Prepared prepared) {
        try {
            var candidate = checked(prepared.candidate());
            if (!stamp(candidate).equals(prepared.stamp())) {
                throw conflict("SOURCE_IMPORT_CONTENT_CHANGED");
            }
            var target = videos.resolve("videos/" + prepared.target().getFileName());
            if (!target.equals(prepared.target())) {
                throw unavailable();
            }
            if (prepared.existing()) {
                if (!candidate.equals(target)) {
                    throw unavailable();
                }
                return;
            }
            // This check comes before the move because, with ATOMIC_MOVE, whether an existing
            // target gets replaced depends on the platform.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                throw conflict("SOURCE_IMPORT_CONTENT_CHANGED");
            }
            Files.move(candidate, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            throw unavailable();
        }
    }

    /**
     * Deletes only a non-existing candidate that looks like a temp file from prepare: same
     * directory as the target and a ".import-" name. A published or pre-existing video is never
     * touched, and errors are swallowed.
     */
    public void discard(Prepared prepared) {
        if (prepared != null && !prepared.existing()) {
            try {
                var candidate = prepared.candidate();
                if (candidate.getParent().equals(prepared.target().getParent())
                        && candidate.getFileName().toString().startsWith(".import-")) {
                    Files.deleteIfExists(candidate);
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Validates in one streaming pass. The declared size must be within 1..maximum and equal the
     * on-disk size. Then 64 KiB chunks are hashed and optionally copied, with the first 64 bytes
     * kept for header validation.
     */
    private void checkFile(Path path, String expected, long expectedSize, long maximum, Path copy) throws IOException {
        path = checked(path);
        if (expectedSize < 1 || expectedSize > maximum || Files.size(path) != expectedSize) {
            throw conflict("SOURCE_IMPORT_CONTENT_INVALID");
        }
        var digest = sha256();
        var prefix = new byte[64];
        var prefixLength = 0;
        long total = 0;
        try (
                var input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS);
                var channel = copy == null ? null : FileChannel.open(copy, StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS)
        ) {
            var output = channel == null ? OutputStream.nullOutputStream() : Channels.newOutputStream(channel);
            var buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                // The running total stops the read as soon as the file grows past the size checked
                // above.
                if (total > expectedSize || total > maximum) {
                    throw conflict("SOURCE_IMPORT_CONTENT_INVALID");
                }
                // Only the first reads fill the prefix: a 65536-byte first read copies min(65536,
                // 64) = 64 bytes, and every later read copies 0.
                var length = Math.min(count, prefix.length - prefixLength);
                if (length > 0) {
                    System.arraycopy(buffer, 0, prefix, prefixLength, length);
                    prefixLength += length;
                }
                digest.update(buffer, 0, count);
                output.write(buffer, 0, count);
            }
            // HexFormat.of() produces lowercase hex, so the expected hash must be lowercase to
            // match.
            if (total != expectedSize || !HexFormat.of().formatHex(digest.digest()).equals(expected)) {
                throw conflict("SOURCE_IMPORT_CONTENT_INVALID");
            }
            try {
                VideoStorage.validateHeader(prefix, prefixLength, total);
            } catch (RuntimeException badHeader) {
                throw conflict("SOURCE_IMPORT_CONTENT_INVALID");
            }
            if (channel != null) {
                // Data and metadata are forced to disk before prepare takes the stamp that publish
                // compares against.
                channel.force(true);
            }
        }
    }

    /**
     * Normalizes to an absolute path that must lie strictly under the root. It then walks each
     * component from the root, rejecting symlinks, missing parts and parts whose real path leaves
     * the root, and finally requires a regular file. For example, root/imports/a/../b/source.mp4
     * becomes root/imports/b/source.mp4, and imports, b and source.mp4 are each checked.
     */
    private Path checked(Path path) throws IOException {
        var normalized = path.toAbsolutePath().normalize();
        if (!normalized.startsWith(root) || normalized.equals(root)) {
            throw unavailable();
        }
        var current = root;
        for (var part : root.relativize(normalized)) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current)) {
                throw conflict("SOURCE_IMPORT_UNSAFE_PATH");
            }
            if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                throw conflict("SOURCE_IMPORT_CONTENT_MISSING");
            }
            if (!current.toRealPath().startsWith(root)) {
                throw conflict("SOURCE_IMPORT_UNSAFE_PATH");
            }
        }
        if (!Files.isRegularFile(normalized, LinkOption.NOFOLLOW_LINKS)) {
            throw conflict("SOURCE_IMPORT_CONTENT_INVALID");
        }
        return normalized;
    }

    private static Stamp stamp(Path file) throws IOException {
        var value = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        return new Stamp(value.size(), value.lastModifiedTime(), value.fileKey());
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * 503 marks a storage problem, while conflict's 409 carries a specific code for content that
     * failed validation.
     */
    private static JobException unavailable() {
        return new JobException(HttpStatus.SERVICE_UNAVAILABLE, "SOURCE_IMPORT_STORAGE_UNAVAILABLE",
                "Import storage is temporarily unavailable");
    }

    private static JobException conflict(String code) {
        return new JobException(HttpStatus.CONFLICT, code, "Imported media failed source validation");
    }
}
