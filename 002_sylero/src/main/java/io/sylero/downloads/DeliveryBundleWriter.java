/*
 * Builds downloadable ZIP packages in a private delivery-tmp folder under the storage root:
 * caption bundles hold each clip's MP4 plus four sidecar files, and video bundles hold the
 * selected MP4s. Every package ends with a README and a key-sorted JSON manifest of entry sizes
 * and SHA-256 hashes. Both kinds validate their input, then hand a body lambda to prepareArchive,
 * which takes a concurrency slot, reserves disk quota, writes a .part file through a size- and
 * deadline-bounded digesting stream, and atomically renames it to .zip. The returned Prepared
 * handle owns the file, its quota and its slot until close, called by the caller or by the
 * scheduled expiry. reservedBytes and inFlight change only under quotaGuard.
 */
package io.sylero.downloads;

import io.sylero.exports.ExportModels;
import io.sylero.exports.ExportVideoModels;
import io.sylero.jobs.JobException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.json.JsonMapper;

/** Streams grouped SRT/VTT/TXT/JSON delivery packages with quota, digest and timeout controls. */
public class DeliveryBundleWriter implements AutoCloseable {
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * Name pattern of files this class creates, the stem plus a 36-character UUID text; inventory
     * counts and deleteOwned removes only names matching it, so any other file in the folder is
     * left alone.
     */
    private static final String OWNED = "caption-pack-[0-9a-f-]{36}\\.(part|zip)";
    /** ZIP and manifest metadata allowance per package. */
    private static final long OVERHEAD = 16 * 1024 * 1024L;

    /**
     * Real path of root/delivery-tmp; verifyDirectory re-checks it before every build and delete.
     */
    private final Path directory;
    /**
     * Caps the summed media and sidecar bytes (through addSize), and with OVERHEAD the archive
     * bytes written (through BoundedOutput).
     */
    private final long maxBytes;
    /**
     * Ceiling on bytes in leftover owned files plus all live reservations, enforced in inventory.
     */
    private final long temporaryQuota;
    /**
     * How long a published archive lives before expiry closes it, and the age after which
     * inventory deletes unreferenced owned files.
     */
    private final long lifetimeSeconds;
    private final long buildSeconds;
    /**
     * One permit per build or live Prepared, released only in Prepared.close or a failed build, so
     * an unclosed package keeps occupying a slot.
     */
    private final Semaphore slots;
    private final ScheduledThreadPoolExecutor cleanup;
    /**
     * Published archives not yet closed; inventory never deletes these as stale.
     */
    private final ConcurrentMap<Path, Prepared> active = new ConcurrentHashMap<>();
    /**
     * Paths whose bytes are already counted in reservedBytes; inventory skips them so they are not
     * counted a second time by file size.
     */
    private final Set<Path> inFlight = ConcurrentHashMap.newKeySet();
    private final Object quotaGuard = new Object();
    private long reservedBytes;

    public record Sidecar(String extension, String contentType, byte[] bytes) {}
    /**
     * One loaded caption clip; validateItem requires exactly four sidecars with distinct
     * extensions srt, vtt, txt and json.
     */
    public record Item(String clipId, long captionRevision, String title, String contentHash,
                       ExportModels.Content video, List<Sidecar> sidecars, Map<String, Object> source) {}
    /**
     * What is known before loading; mediaBytes sizes the initial reservation and must later equal
     * the loaded video size.
     */
    public record Plan(String clipId, long captionRevision, long mediaBytes) {}
    /**
     * inputBytes tracks declared media plus sidecar bytes, capped by addSize; reserved is the
     * quota held, starting at media plus OVERHEAD (100 MiB of media reserves 116 MiB) and growing
     * as each item's sidecars are reserved.
     */
    private static final class Reservation { private long inputBytes, reserved; private Reservation(long mediaBytes) { inputBytes = mediaBytes; reserved = mediaBytes + OVERHEAD; } }

    public final class Prepared implements AutoCloseable {
        private final Path path;
        private final long sizeBytes;
        private final String hash;
        private final long reservation;
        private final String filename;
        /**
         * Makes close idempotent, so the expiry task and the caller can both call it while file,
         * quota and slot are released once.
         */
        private final AtomicBoolean closed = new AtomicBoolean();
        /**
         * Set by prepareArchive after construction; volatile so a close on another thread sees the
         * scheduled task.
         */
        private volatile ScheduledFuture<?> expiry;
        private Prepared(Path path, long sizeBytes, String hash, long reservation, String filename) {
            this.path = path; this.sizeBytes = sizeBytes; this.hash = hash; this.reservation = reservation; this.filename = filename;
        }
        public Path path() { return path; }
        public long sizeBytes() { return sizeBytes; }
        public String hash() { return hash; }
        public String filename() { return filename; }
        /**
         * The file is deleted before the path leaves inFlight, so a concurrent inventory either
         * skips the path or finds it gone and never counts its bytes twice.
         */
        @Override public void close() {
            if (!closed.compareAndSet(false, true)) return;
            ScheduledFuture<?> task = expiry; if (task != null) task.cancel(false);
            active.remove(path); deleteOwned(path);
            synchronized (quotaGuard) {
                inFlight.remove(path);
                reservedBytes -= reservation;
            }
            slots.release();
        }
    }

    /**
     * Writes every entry of one archive; it receives the Reservation so it can grow quota
     * mid-build, and the deadline for its own checks.
     */
    @FunctionalInterface private interface ArchiveBody { void write(ZipOutputStream output, Reservation reservation, long deadline) throws IOException; }

    public DeliveryBundleWriter(Path storageRoot, long maxBytes, int concurrency, long temporaryQuota,
                                long buildSeconds, long lifetimeSeconds) {
        // Accepted ranges: maxBytes from 1 byte to 8 GiB, concurrency 1 to 8, a quota that fits at
        // least one full package with overhead, build time 1 to 900 seconds, and a lifetime from
        // the build time up to one hour.
        if (maxBytes < 1 || maxBytes > 8L * 1024 * 1024 * 1024 || concurrency < 1 || concurrency > 8
                || temporaryQuota < maxBytes + OVERHEAD || buildSeconds < 1 || buildSeconds > 900
                || lifetimeSeconds < buildSeconds || lifetimeSeconds > 3600)
            throw new IllegalArgumentException("Invalid delivery limits");
        this.maxBytes = maxBytes; this.temporaryQuota = temporaryQuota; this.buildSeconds = buildSeconds;
        this.lifetimeSeconds = lifetimeSeconds;
        this.slots = new Semaphore(concurrency);
        // A single daemon thread runs expiry closes and does not keep the JVM alive.
        this.cleanup = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "caption-package-cleanup");
            thread.setDaemon(true); return thread;
        });
        // Cancelled expiry tasks leave the queue at once instead of waiting for their delay.
        cleanup.setRemoveOnCancelPolicy(true);
        try {
            Files.createDirectories(storageRoot);
            // The root is resolved to its real path so verifyDirectory can compare the folder's
            // real path against it.
            Path root = storageRoot.toRealPath();
            this.directory = root.resolve("delivery-tmp"); Files.createDirectories(directory);
            verifyDirectory(root);
        } catch (IOException invalid) { cleanup.shutdownNow(); throw storageFailure(); }
    }

    /** Packages already loaded items; each item's video is read while the archive is written. */
    public Prepared prepare(String exportId, List<Item> items) {
        if (items == null || items.isEmpty() || items.size() > 100) throw invalidRequest();
        List<Plan> plans = new ArrayList<>(); Map<String, Item> indexed = new HashMap<>();
        for (Item item : items) {
            if (item == null || item.video() == null) throw invalidRequest();
            plans.add(new Plan(item.clipId(), item.captionRevision(), item.video().sizeBytes()));
            indexed.put(item.clipId(), item);
        }
        return prepare(exportId, plans, plan -> indexed.get(plan.clipId()));
    }

    public Prepared prepare(String exportId, List<Plan> plans, Function<Plan, Item> loader) {
        uuid(exportId);
        if (loader == null || plans == null) throw invalidRequest();
        // Copying the list keeps later caller changes from altering what is sized and what is
        // written; the same copy drives both.
        List<Plan> frozenPlans = new ArrayList<>(plans);
        long mediaBytes = validatePlans(frozenPlans);
        // Each plan is loaded and appended in order, then the README, then the manifest last so it
        // lists every earlier entry including the README.
        return prepareArchive(mediaBytes, "sylero-subtitle-materials.zip", (archive, reservation, deadline) -> {
            List<Map<String, Object>> files = new ArrayList<>();
            List<Map<String, Object>> clips = new ArrayList<>();
            for (Plan plan : frozenPlans) {
                checkDeadline(deadline);
                appendItem(archive, plan, loader, reservation, deadline, files, clips);
            }
            byte[] readme = ("""
                    SyleRo AI subtitle materials

                    Each clip folder contains the original clean MP4 and separate SRT, VTT, TXT and caption-review JSON files.
                    Subtitles are not burned into the MP4. Import SRT/VTT into your editor or video platform.
                    Times use the concatenated source edit list at sentence precision, not word alignment or measured per-seam PTS.
                    ASR can contain recognition errors. Boundary-truncated sentences require explicit human review before confirmation.
                    manifest.json records exact entry sizes and SHA-256 hashes. It does not claim an independent accuracy evaluation.
                    """).getBytes(StandardCharsets.UTF_8);
            addBytes(archive, "README.txt", readme, deadline);
            // The README's manifest hash is taken over the exact bytes written to the archive.
            files.add(file("README.txt", readme.length, hash(readme), "text/plain; charset=UTF-8", null, null));
            // TreeMap gives the manifest a fixed key order, here and in every nested map built by
            // this class.
            Map<String, Object> manifest = new TreeMap<>();
            manifest.put("schema_version", "1.0"); manifest.put("data_kind", "caption_delivery_package");
            manifest.put("export_id", exportId); manifest.put("video_has_burned_captions", false);
            manifest.put("clips", clips); manifest.put("files", files);
            addBytes(archive, "manifest.json", JSON.writeValueAsBytes(manifest), deadline);
        });
    }

    private Prepared prepareArchive(long mediaBytes, String filename, ArchiveBody body) {
        // Non-blocking: with all slots taken, the request fails at once with 429 instead of
        // queueing.
        if (!slots.tryAcquire()) throw failure(HttpStatus.TOO_MANY_REQUESTS, "CAPTION_PACKAGE_BUSY", "Other material packages are being prepared or downloaded; retry shortly");
        Path temporary = null; Path published = null;
        boolean transferred = false; Reservation reservation = null;
        try {
            // Confirms the folder is still the expected real directory before creating anything in
            // it.
            verifyDirectory(directory.getParent());
            String stem = "caption-pack-" + UUID.randomUUID();
            temporary = directory.resolve(stem + ".part"); published = directory.resolve(stem + ".zip");
            // reserve runs inventory, so scanning, reserving and registering both names in
            // inFlight happen as one step relative to other builds.
            synchronized (quotaGuard) {
                reserve(mediaBytes + OVERHEAD);
                reservation = new Reservation(mediaBytes);
                inFlight.add(temporary); inFlight.add(published);
            }
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(buildSeconds);
            BoundedOutput output;
            MessageDigest digest = digest();
            // Stream chain: ZIP writes into BoundedOutput, which counts and limits bytes and
            // checks the deadline, then the digest, then the file; count and hash therefore cover
            // the exact bytes on disk. CREATE_NEW refuses an existing name.
            try (OutputStream raw = Files.newOutputStream(temporary, StandardOpenOption.CREATE_NEW);
                 BoundedOutput bounded = new BoundedOutput(new DigestOutputStream(raw, digest), maxBytes + OVERHEAD, deadline);
                 ZipOutputStream archive = new ZipOutputStream(bounded, StandardCharsets.UTF_8)) {
                // Entries stay DEFLATED at level 0, so the data passes through with only framing
                // added and the archive stays close to the reserved size.
                output = bounded; archive.setLevel(Deflater.NO_COMPRESSION);
                body.write(archive, reservation, deadline);
            }
            // Runs after try-with-resources has closed the ZIP and written its central directory,
            // so only a complete archive ever gets the .zip name.
            Files.move(temporary, published, StandardCopyOption.ATOMIC_MOVE);
            // reservation.reserved includes sidecar growth, so close later returns exactly what
            // this build took.
            Prepared ready = new Prepared(published, output.count, HexFormat.of().formatHex(digest.digest()), reservation.reserved, filename);
            inFlight.remove(temporary); // The renamed file still owns these bytes.
            // From here the Prepared owns file, quota and slot, and the finally block must not
            // release them.
            active.put(published, ready); transferred = true;
            try {
                ready.expiry = cleanup.schedule(ready::close, lifetimeSeconds, TimeUnit.SECONDS);
                return ready;
            } catch (RejectedExecutionException stopped) {
                ready.close(); throw storageFailure();
            }
        } catch (IOException invalid) { throw storageFailure(); }
          catch (ArithmeticException invalid) { throw quotaFailure(); }
        finally { if (!transferred) { deleteOwned(temporary); deleteOwned(published);
            if (reservation != null) synchronized (quotaGuard) {
                inFlight.remove(temporary); inFlight.remove(published); reservedBytes -= reservation.reserved;
            }
            slots.release(); } }
    }

    /** Packages the selected clip videos with a manifest. No subtitle sidecars are added. */
    public Prepared prepareVideos(ExportVideoModels.Plan plan, Function<ExportVideoModels.Clip, ExportModels.Content> loader) {
        try {
            if (plan == null || loader == null) throw invalidRequest();
            uuid(plan.exportId());
            if (plan.clips().isEmpty() || plan.clips().size() > 100) throw invalidRequest();
            long mediaBytes = 0; Set<String> ids = new HashSet<>();
            for (ExportVideoModels.Clip clip : plan.clips()) {
                uuid(clip.clipId());
                if (!ids.add(clip.clipId()) || clip.sizeBytes() < 1 || clip.contentHash() == null
                        || !clip.contentHash().matches("[a-f0-9]{64}")) throw invalidRequest();
                mediaBytes = addSize(mediaBytes, clip.sizeBytes());
            }
            return prepareArchive(mediaBytes, "export-" + plan.exportId() + "-videos.zip", (archive, reservation, deadline) -> {
                List<Map<String, Object>> files = new ArrayList<>();
                List<Map<String, Object>> clips = new ArrayList<>(); int ordinal = 0;
                for (ExportVideoModels.Clip clip : plan.clips()) {
                    checkDeadline(deadline); ExportModels.Content content = loader.apply(clip); checkDeadline(deadline);
                    // The loaded content must match the plan's size and hash before copying;
                    // copyVideo checks the bytes actually read against them again.
                    if (content == null || content.path() == null || content.sizeBytes() != clip.sizeBytes()
                            || !clip.contentHash().equals(content.hash())) throw integrityFailure();
                    // Entries are numbered in export-list order, so the third clip becomes
                    // clips/003-<clipId>.mp4.
                    String path = "clips/" + String.format(Locale.ROOT, "%03d", ++ordinal)
                            + "-" + clip.clipId() + ".mp4";
                    copyVideo(archive, path, content, deadline);
                    Map<String, Object> fileRef = new TreeMap<>();
                    fileRef.put("path", path); fileRef.put("size_bytes", content.sizeBytes());
                    fileRef.put("sha256", content.hash());
                    Map<String, Object> mapped = new TreeMap<>();
                    mapped.put("clip_id", clip.clipId()); mapped.put("segment_id", clip.segmentId());
                    mapped.put("title", clip.title()); mapped.put("start_ms", clip.startMs());
                    mapped.put("end_ms", clip.endMs()); mapped.put("duration_ms", clip.durationMs());
                    mapped.put("parts", clip.parts()); mapped.put("file", fileRef); clips.add(mapped);
                    files.add(file(path, content.sizeBytes(), content.hash(), "video/mp4", null, null));
                }
                byte[] readme = ("""
                        SyleRo AI selected MP4 package

                        Only the explicitly selected completed original MP4 files are included, in export-list order.
                        No subtitle sidecars or newly burned captions are added. Existing subtitles already in source pixels are not removed.
                        manifest.json records immutable export provenance, source edit-list intervals, exact entry sizes and SHA-256 hashes.
                        Duration and parts are logical source edit-list timing, not a new per-seam PTS measurement or semantic evaluation.
                        """).getBytes(StandardCharsets.UTF_8);
                addBytes(archive, "README.txt", readme, deadline);
                files.add(file("README.txt", readme.length, hash(readme), "text/plain; charset=UTF-8", null, null));
                Map<String, Object> manifest = new TreeMap<>();
                manifest.put("schema_version", "1.0"); manifest.put("data_kind", "export_video_package");
                manifest.put("export_id", plan.exportId()); manifest.put("job_id", plan.jobId());
                manifest.put("video_id", plan.videoId()); manifest.put("source_video_sha256", plan.sourceVideoHash());
                manifest.put("approved_revision", plan.approvedRevision()); manifest.put("snapshot_hash", plan.snapshotHash());
                manifest.put("profile", plan.profile()); manifest.put("render_mode", "CLEAN");
                manifest.put("clip_request_id", plan.clipRequestId());
                if (plan.manualClipPlanId() != null) manifest.put("manual_clip_plan_id", plan.manualClipPlanId());
                manifest.put("clips", clips); manifest.put("files", files);
                addBytes(archive, "manifest.json", JSON.writeValueAsBytes(manifest), deadline);
            });
        } catch (JobException failed) { throw videoFailure(failed); }
    }

    /**
     * Renames caption-package codes for this path: the invalid-request code becomes
     * INVALID_VIDEO_PACKAGE with its own message, and CAPTION_PACKAGE_LIMIT becomes
     * VIDEO_PACKAGE_LIMIT with a generic message. Any other code passes through unchanged.
     */
    private static JobException videoFailure(JobException failed) {
        String code = failed.getCode();
        if (code.equals("INVALID_CAPTION_PACKAGE")) {
            return failure(failed.getStatus(), "INVALID_VIDEO_PACKAGE",
                    "Select 1..100 unique completed clips from one original export");
        }
        if (code.startsWith("CAPTION_PACKAGE_")) {
            return failure(failed.getStatus(), code.replace("CAPTION_PACKAGE_", "VIDEO_PACKAGE_"),
                    "The video package could not be prepared; no incomplete archive was published");
        }
        return failed;
    }

    /**
     * Streams in 64 KiB chunks, hashing as it writes, and fails as soon as more bytes arrive than
     * declared; at end of file both the exact size and the hash must match. On failure the entry
     * stays open, but the whole archive is then discarded.
     */
    private static void copyVideo(ZipOutputStream archive, String path, ExportModels.Content content, long deadline) throws IOException {
        archive.putNextEntry(entry(path)); MessageDigest digest = digest(); long size = 0;
        try (InputStream input = Files.newInputStream(content.path())) {
            byte[] chunk = new byte[65_536]; int read;
            while ((read = input.read(chunk)) != -1) {
                // A zero-byte read is skipped; addExact turns an overflowing count into
                // ArithmeticException, which prepareArchive reports as a limit error.
                checkDeadline(deadline); if (read == 0) continue; size = Math.addExact(size, read);
                if (size > content.sizeBytes()) throw integrityFailure();
                digest.update(chunk, 0, read); archive.write(chunk, 0, read);
            }
        }
        if (size != content.sizeBytes() || !content.hash().equals(HexFormat.of().formatHex(digest.digest()))) throw integrityFailure();
        archive.closeEntry();
    }

    /**
     * Returns the total media bytes for the reservation; each plan needs a canonical id, a
     * non-negative revision and at least one byte. With an 8 GiB cap, plans of 3 and 5 GiB pass,
     * and one more byte fails.
     */
    private long validatePlans(List<Plan> plans) {
        if (plans == null || plans.isEmpty() || plans.size() > 100) throw invalidRequest();
        long total = 0; Set<String> seen = new HashSet<>();
        for (Plan plan : plans) {
            if (plan == null) throw invalidRequest(); uuid(plan.clipId());
            if (!seen.add(plan.clipId()) || plan.captionRevision() < 0 || plan.mediaBytes() < 1) throw invalidRequest();
            total = addSize(total, plan.mediaBytes());
        }
        return total;
    }

    /**
     * The loaded item must match its plan's clip id and revision, and its video size must equal
     * the planned size, which keeps the initial reservation accurate. Each sidecar may be at most
     * 16 MiB. Returns the summed sidecar bytes for an extra reservation.
     */
    private long validateItem(Plan plan, Item item) {
        if (item == null || !plan.clipId().equals(item.clipId()) || plan.captionRevision() != item.captionRevision()
                || item.title() == null || item.contentHash() == null || !item.contentHash().matches("[a-f0-9]{64}")
                || item.video() == null || item.video().path() == null || item.video().sizeBytes() != plan.mediaBytes()
                || item.video().hash() == null || !item.video().hash().matches("[a-f0-9]{64}")
                || item.source() == null || item.sidecars() == null || item.sidecars().size() != 4) throw invalidRequest();
        long sidecars = 0; Set<String> extensions = new HashSet<>();
        for (Sidecar value : item.sidecars()) {
            if (value == null || value.extension() == null || !Set.of("srt", "vtt", "txt", "json").contains(value.extension())
                    || !extensions.add(value.extension()) || value.bytes() == null
                    || value.bytes().length > 16 * 1024 * 1024 || value.contentType() == null) throw invalidRequest();
            sidecars = addSize(sidecars, value.bytes().length);
        }
        return sidecars;
    }

    /**
     * Loads one clip, grows the quota for its sidecars, streams and verifies the video the same
     * way copyVideo does, then writes the sidecars and records the clip for the manifest.
     */
    private void appendItem(ZipOutputStream archive, Plan plan, Function<Plan, Item> loader,
                            Reservation reservation, long deadline,
                            List<Map<String, Object>> files, List<Map<String, Object>> clips) throws IOException {
        Item item = loader.apply(plan); checkDeadline(deadline); long sidecarBytes = validateItem(plan, item);
        // Reserve quota for the sidecars before writing them.
        long newInputBytes = addSize(reservation.inputBytes, sidecarBytes);
        // Reserving and recording under one lock means a failed reserve adds nothing, so the
        // finally block in prepareArchive subtracts only what was really added.
        synchronized (quotaGuard) { reserve(sidecarBytes); reservation.reserved += sidecarBytes; reservation.inputBytes = newInputBytes; }
        String clipFolder = "clips/" + item.clipId();
        // Files share a revision stem: revision 3 gives clips/<clipId>/clip-r3.mp4, clip-r3.srt
        // and so on.
        String stem = clipFolder + "/clip-r" + item.captionRevision();
        String videoPath = stem + ".mp4";
        archive.putNextEntry(entry(videoPath));
        MessageDigest hash = digest(); long copied = 0;
        try (InputStream input = Files.newInputStream(item.video().path())) {
            byte[] buffer = new byte[65_536]; int read;
            while ((read = input.read(buffer)) != -1) {
                checkDeadline(deadline); if (read == 0) continue;
                copied = Math.addExact(copied, read);
                if (copied > item.video().sizeBytes()) throw integrityFailure();
                hash.update(buffer, 0, read); archive.write(buffer, 0, read);
            }
        }
        String videoHash = HexFormat.of().formatHex(hash.digest());
        if (copied != item.video().sizeBytes() || !videoHash.equals(item.video().hash())) throw integrityFailure();
        archive.closeEntry();
        files.add(file(videoPath, copied, videoHash, "video/mp4", item.clipId(), item.captionRevision()));
        for (Sidecar sidecar : item.sidecars()) {
            String path = stem + "." + sidecar.extension();
            addBytes(archive, path, sidecar.bytes(), deadline);
            files.add(file(path, sidecar.bytes().length, hash(sidecar.bytes()),
                    sidecar.contentType(), item.clipId(), item.captionRevision()));
        }
        Map<String, Object> clip = new TreeMap<>();
        clip.put("clip_id", item.clipId()); clip.put("title", item.title());
        clip.put("caption_revision", item.captionRevision()); clip.put("caption_content_hash", item.contentHash());
        clip.put("source", item.source()); clips.add(clip);
    }

    /** Reserves temporary storage, failing when the quota or free disk space is insufficient. */
    private void reserve(long newReservation) throws IOException {
        inventory(newReservation); // Run before requesting a larger reservation.
        if (Files.getFileStore(directory).getUsableSpace() < newReservation + reservedBytes)
            throw quotaFailure();
        reservedBytes += newReservation;
    }

    /**
     * Compares by subtraction so the sum cannot overflow: with an 8 GiB cap, a 6 GiB total and 3
     * GiB more, 6 > 5 fails.
     */
    private long addSize(long total, long bytes) {
        if (bytes > maxBytes || total > maxBytes - bytes) throw quotaFailure();
        return total + bytes;
    }

    /**
     * Scans owned regular files that are not in flight, deletes those older than the lifetime that
     * are not active, and sums the sizes of what remains. It fails past 1000 such files, or when
     * leftovers plus reservations plus the new request exceed the quota; every check subtracts to
     * avoid overflow.
     */
    private void inventory(long newReservation) throws IOException {
        long temporary = 0; long cutoff = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(lifetimeSeconds);
        try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
            int files = 0;
            for (Path child : children) {
                if (!child.getFileName().toString().matches(OWNED)
                        || !Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)
                        || inFlight.contains(child)) continue;
                if (++files > 1000) throw quotaFailure();
                if (!active.containsKey(child)
                        && Files.getLastModifiedTime(child, LinkOption.NOFOLLOW_LINKS).toMillis() < cutoff)
                    deleteOwned(child);
                // Re-checked because the file may have just been deleted above or closed by
                // another thread.
                if (!Files.exists(child, LinkOption.NOFOLLOW_LINKS)) continue;
                long size = Files.size(child);
                if (temporary > temporaryQuota - size) throw quotaFailure();
                temporary += size;
            }
        }
        if (newReservation > temporaryQuota - temporary - reservedBytes) throw quotaFailure();
    }

    /**
     * The folder must be a real directory, not a symlink, whose real path is exactly the given
     * root plus delivery-tmp.
     */
    private void verifyDirectory(Path requiredRoot) throws IOException {
        if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                || !directory.toRealPath().equals(requiredRoot.resolve("delivery-tmp"))) throw storageFailure();
    }

    /**
     * Deletes only a direct child of the folder whose name matches OWNED. Errors are ignored
     * because this runs on cleanup paths that must not throw.
     */
    private void deleteOwned(Path path) {
        if (path == null || !path.toAbsolutePath().normalize().getParent().equals(directory)
                || !path.getFileName().toString().matches(OWNED)) return;
        try { verifyDirectory(directory.getParent()); Files.deleteIfExists(path); } catch (IOException | JobException ignored) {}
    }

    /**
     * Builds one manifest file record; clip id and revision are added only for per-clip caption
     * files, and the README and video-package entries leave them out.
     */
    private static Map<String, Object> file(String path, long sizeBytes, String hash, String type, String clip, Long revision) {
        Map<String, Object> value = new TreeMap<>(); value.put("path", path); value.put("size_bytes", sizeBytes);
        value.put("sha256", hash); value.put("content_type", type);
        if (clip != null) { value.put("clip_id", clip); value.put("caption_revision", revision); }
        return value;
    }
    private static ZipEntry entry(String path) {
        // A fixed DOS-epoch timestamp keeps build time out of the entries.
        ZipEntry value = new ZipEntry(path); value.setTimeLocal(LocalDateTime.of(1980, 1, 1, 0, 0)); return value;
    }
    private static void addBytes(ZipOutputStream archive, String path, byte[] bytes, long deadline) throws IOException {
        checkDeadline(deadline); archive.putNextEntry(entry(path)); archive.write(bytes); archive.closeEntry();
    }
    private static void checkDeadline(long deadline) {
        // An interrupted thread is treated like an expired deadline, and both abort the build with
        // 503.
        if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) throw failure(
                HttpStatus.SERVICE_UNAVAILABLE, "CAPTION_PACKAGE_TIMEOUT",
                "Material packaging exceeded its bounded preparation time; retry the download");
    }
    private static void uuid(String value) {
        // Accepts only the lowercase canonical UUID form; uppercase or braces are rejected.
        if (value == null || !value.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) throw invalidRequest();
    }
    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }
    /**
     * Lowercase hex SHA-256, the same format compared against content hashes elsewhere.
     */
    public static String hash(byte[] value) { return HexFormat.of().formatHex(digest().digest(value)); }
    private static JobException failure(HttpStatus status, String code, String message) { return new JobException(status, code, message); }
    private static JobException invalidRequest() { return failure(HttpStatus.BAD_REQUEST, "INVALID_CAPTION_PACKAGE", "Select 1..100 unique completed clips with explicit confirmed caption revisions"); }
    private static JobException integrityFailure() { return failure(HttpStatus.CONFLICT, "CAPTION_PACKAGE_INTEGRITY_ERROR", "A clip changed while the package was being copied; no archive was published"); }
    private static JobException quotaFailure() { return failure(HttpStatus.INSUFFICIENT_STORAGE, "CAPTION_PACKAGE_LIMIT", "Material package or temporary storage limit exceeded"); }
    private static JobException storageFailure() { return failure(HttpStatus.SERVICE_UNAVAILABLE, "CAPTION_PACKAGE_STORAGE_ERROR", "Material package storage is unavailable"); }

    /**
     * Sits under the ZIP stream, so count is the archive's final file size and the limit is
     * maxBytes plus OVERHEAD.
     */
    private static final class BoundedOutput extends FilterOutputStream {
        private final long limit; private final long deadline; private long count;
        private BoundedOutput(OutputStream output, long limit, long deadline) {
            super(output); this.limit = limit; this.deadline = deadline;
        }
        @Override public void write(int value) throws IOException {
            checkDeadline(deadline); if (++count > limit) throw quotaFailure(); out.write(value);
        }
        @Override public void write(byte[] value, int offset, int length) throws IOException {
            // Subtracting avoids overflow; FilterOutputStream routes write(byte[]) to this method,
            // so every write path is counted.
            checkDeadline(deadline); if (count > limit - length) throw quotaFailure();
            count += length; out.write(value, offset, length);
        }
    }

    /**
     * The executor is stopped first so no expiry is pending, then each live package is closed,
     * deleting its file and releasing its quota and slot.
     */
    @Override public void close() { cleanup.shutdownNow(); active.values().forEach(Prepared::close); }
}
