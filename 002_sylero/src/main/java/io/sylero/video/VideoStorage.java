/*
 * Keeps uploaded MP4 videos in a `videos` folder under a real-path root, and can optionally mirror
 * them to a remote object store. An upload is first streamed into a temporary file in that folder.
 * While it streams, the size is counted, the first bytes are kept for a header check and a SHA-256
 * hash is computed. After that the bytes are flushed to disk, mirrored to the remote store when
 * enabled, and atomically moved to `videos/<uuid>.mp4`. Every path goes through `resolve` and
 * `verifyDirectory`, which keep storage keys to that one pattern and inside the root. I/O failures
 * become a generic storage error.
 */
package io.sylero.video;

import io.sylero.storage.OssObjects;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;
import org.springframework.web.multipart.MultipartFile;

public class VideoStorage {
    /**
     * Absolute cap of 1024*1024*1024 = 1073741824 bytes, which the configured limit may not
     * exceed.
     */
    private static final long HARD_LIMIT = 1024L * 1024 * 1024;
    /**
     * Only keys of the exact form `videos/<lowercase UUID>.mp4` are accepted, so a key can never
     * hold `..`, extra slashes or other folders.
     */
    private static final Pattern SOURCE_KEY = Pattern.compile(
            "videos/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.mp4");
    private static final Set<String> MP4_BRANDS = Set.of(
            "isom", "iso2", "iso3", "iso4", "iso5", "iso6", "mp41", "mp42", "avc1",
            "M4V ", "MSNV", "dash");

    private final Path root;
    private final Path videos;
    private final long maxSizeBytes;

    public record StoredVideo(String id, String originalFilename, String contentHash,
                              String sourceKey, long sizeBytes) {}

    private final OssObjects oss;

    public VideoStorage(Path root, long maxSizeBytes) {
        this(root, maxSizeBytes, null);
    }

    /**
     * With `oss` null, remote mirroring is off. The parameters are checked before any directory is
     * created.
     */
    public VideoStorage(Path root, long maxSizeBytes, OssObjects oss) {
        if (root == null || maxSizeBytes <= 0 || maxSizeBytes > HARD_LIMIT) {
            throw new IllegalArgumentException(
                    "Storage root and a size limit of 1..1073741824 bytes are required");
        }
        this.maxSizeBytes = maxSizeBytes;
        this.oss = oss;
        try {
            // The root is created before `toRealPath`, because that call needs an existing path.
            // Storing the real path means later `startsWith` checks compare against resolved
            // symlinks.
            Files.createDirectories(root.toAbsolutePath().normalize());
            this.root = root.toRealPath();
            videos = this.root.resolve("videos");
            Files.createDirectories(videos);
            verifyDirectory();
        } catch (IOException exception) {
            throw storageError();
        }
    }

    /**
     * Returns metadata for the stored file. A `VideoApiException` propagates unchanged, and any
     * `IOException` becomes a storage error.
     */
    public StoredVideo store(MultipartFile file) {
        if (file == null || file.isEmpty()) {
            throw new VideoApiException(HttpStatus.BAD_REQUEST, "EMPTY_VIDEO",
                    "Select a nonempty MP4 file");
        }
        String filename = displayFilename(file.getOriginalFilename());
        if (!filename.toLowerCase(Locale.ROOT).endsWith(".mp4")) {
            throw new VideoApiException(HttpStatus.UNSUPPORTED_MEDIA_TYPE,
                    "UNSUPPORTED_VIDEO", "Only MP4 uploads are supported");
        }
        // Only a fast rejection based on the declared size; the loop below enforces the limit on
        // the bytes actually read.
        if (file.getSize() > maxSizeBytes) throw tooLarge();

        String id = UUID.randomUUID().toString();
        String sourceKey = "videos/" + id + ".mp4";
        Path temporary = null;
        try {
            verifyDirectory();
            // The temp file is created in the same folder as the target so the later `ATOMIC_MOVE`
            // stays within one file system.
            temporary = Files.createTempFile(videos, ".upload-", ".tmp");
            MessageDigest digest = sha256();
            // Only the first 64 bytes are kept, which is enough for `validateHeader`, including
            // the 64-bit box size form.
            byte[] prefix = new byte[64];
            int prefixLength = 0;
            long size = 0;
            try (InputStream input = file.getInputStream();
                    OutputStream output = Files.newOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (count == 0) continue;
                    size += count;
                    // Aborts as soon as the running total passes the limit, even if the declared
                    // size was smaller. The `finally` block then deletes the partial temp file.
                    if (size > maxSizeBytes) throw tooLarge();
                    // Fills the prefix only until it holds 64 bytes. After that `copied` is 0 and
                    // the arraycopy is skipped.
                    int copied = Math.min(count, prefix.length - prefixLength);
                    if (copied > 0) {
                        System.arraycopy(buffer, 0, prefix, prefixLength, copied);
                        prefixLength += copied;
                    }
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
            }
            validateHeader(prefix, prefixLength, size);
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                // Forces file content and metadata to disk before the file is mirrored and moved
                // into place.
                channel.force(true);
            }
            Path target = resolve(sourceKey);
            // Refuses to replace an existing object under the same key.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) throw storageError();
            // The hash is lowercase hex over every byte written, and is passed both to the remote
            // put and to the returned record.
            String hash = HexFormat.of().formatHex(digest.digest());
            putRemote(sourceKey, temporary, hash);
            // On success the temp path no longer exists, so the `finally` delete finds nothing. On
            // any earlier failure the temp file is removed.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            return new StoredVideo(id, filename, hash, sourceKey, size);
        } catch (IOException exception) {
            throw storageError();
        } finally {
            if (temporary != null) {
                try { Files.deleteIfExists(temporary); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Whether bytes are mirrored to an OSS bucket.
     */
    public boolean remoteEnabled() {
        return oss != null && oss.enabled();
    }

    /**
     * Mirrors a candidate file to the remote store under a validated source key;
     * does nothing when remote storage is disabled.
     */
    public void putRemote(String sourceKey, Path candidate, String contentHash) {
        if (!remoteEnabled()) return;
        // Called only for its validation: it throws on a malformed key before anything is sent
        // remotely.
        resolve(sourceKey);
        oss.put(sourceKey, candidate, "video/mp4", contentHash);
    }

    /**
     * Returns the on-disk path for a key even when no file exists there yet. The key must match
     * the pattern, and the path must stay under the root. An existing entry must be a regular file
     * whose real path is also under the root.
     */
    public Path resolve(String sourceKey) {
        if (sourceKey == null || !SOURCE_KEY.matcher(sourceKey).matches()) {
            throw new VideoApiException(HttpStatus.BAD_REQUEST,
                    "INVALID_STORAGE_KEY", "Invalid video source reference");
        }
        try {
            verifyDirectory();
            Path target = root.resolve(sourceKey).normalize();
            if (!target.startsWith(root) || Files.isSymbolicLink(target)) throw storageError();
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                    && (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                    || !target.toRealPath().startsWith(root))) {
                throw storageError();
            }
            return target;
        } catch (IOException exception) {
            throw storageError();
        }
    }

    public void delete(StoredVideo video) {
        // Refuses a record whose key does not correspond to its own id. Deleting an absent file is
        // not an error.
        if (!video.sourceKey().equals("videos/" + video.id() + ".mp4")) throw storageError();
        try {
            Files.deleteIfExists(resolve(video.sourceKey()));
        } catch (IOException exception) {
            throw storageError();
        }
    }

    /**
     * Checked again on every operation, so the folder being replaced by a symlink or a
     * non-directory after construction is detected.
     */
    private void verifyDirectory() throws IOException {
        if (Files.isSymbolicLink(videos) || !Files.isDirectory(videos, LinkOption.NOFOLLOW_LINKS)
                || !videos.toRealPath().startsWith(root)) throw storageError();
    }

    public static String displayFilename(String raw) {
        if (raw == null) {
            throw new VideoApiException(HttpStatus.BAD_REQUEST, "INVALID_FILENAME",
                    "A display filename is required");
        }
        // Backslashes are treated as separators, so only the last path segment is kept. For
        // example `C:\clips\a.MP4` becomes `a.MP4`.
        String value = raw.replace('\\', '/');
        value = value.substring(value.lastIndexOf('/') + 1).strip();
        if (value.isBlank() || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new VideoApiException(HttpStatus.BAD_REQUEST, "INVALID_FILENAME",
                    "A valid display filename is required");
        }
        // The limit counts code points, so characters outside the BMP count once rather than as
        // two chars.
        if (value.codePointCount(0, value.length()) > 255) {
            throw new VideoApiException(HttpStatus.BAD_REQUEST, "INVALID_FILENAME",
                    "Display filename must not exceed 255 characters");
        }
        return value;
    }

    /**
     * Checks that the file starts with an MP4 `ftyp` box. Bytes 0–3 hold the box size, bytes 4–7
     * hold `ftyp`, and the major brand follows. For example, size 32 with brand `isom` at offset 8
     * passes when the file has at least 32 bytes.
     */
    public static void validateHeader(byte[] prefix, int count, long size) {
        if (size == 0) {
            throw new VideoApiException(HttpStatus.BAD_REQUEST, "EMPTY_VIDEO",
                    "Select a nonempty MP4 file");
        }
        if (count < 16 || !"ftyp".equals(
                new String(prefix, 4, 4, StandardCharsets.US_ASCII))) {
            throw invalidHeader();
        }
        long boxSize = Integer.toUnsignedLong(ByteBuffer.wrap(prefix, 0, 4).getInt());
        int brandOffset = 8;
        // A size field of 1 means a 64-bit size in bytes 8–15, which moves the brand to offset 16.
        // If fewer than 24 bytes were read, `boxSize` stays 1 and fails the minimum-size check
        // below.
        if (boxSize == 1 && count >= 24) {
            boxSize = ByteBuffer.wrap(prefix, 8, 8).getLong();
            brandOffset = 16;
        }
        // The box must be large enough to hold the header and brand, must fit within the file, and
        // must name one of the listed brands.
        if (boxSize < brandOffset + 8 || boxSize > size
                || !MP4_BRANDS.contains(new String(prefix, brandOffset, 4,
                StandardCharsets.US_ASCII))) throw invalidHeader();
    }

    private static MessageDigest sha256() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JDK SHA-256 provider is required");
        }
    }

    private static VideoApiException invalidHeader() {
        return new VideoApiException(HttpStatus.UNSUPPORTED_MEDIA_TYPE,
                "INVALID_VIDEO_HEADER",
                "File does not have a supported MP4 header; full media probing is still required");
    }

    private static VideoApiException tooLarge() {
        return new VideoApiException(HttpStatus.PAYLOAD_TOO_LARGE, "VIDEO_TOO_LARGE",
                "Video exceeds the configured upload size limit");
    }

    private static VideoApiException storageError() {
        return new VideoApiException(HttpStatus.INTERNAL_SERVER_ERROR, "STORAGE_ERROR",
                "Video storage is unavailable");
    }
}
