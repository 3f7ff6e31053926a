/*
 * Produces one JPEG preview frame from a caption render spec by running a local Python module in a
 * throwaway directory. render lets only one call through at a time, asks CaptionRenderService for
 * the spec and checks the requested time against it. renderFrame then writes the request to the
 * child's standard input, waits for it, and checks the image it leaves behind. Every failure
 * becomes a JobException with a fixed code.
 */
package io.sylero.captions;

import io.sylero.clips.ClipRequestService;
import io.sylero.jobs.JobException;
import io.sylero.worker.LocalPython;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Service
public class CaptionFramePreview {
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * The preview file may be at most 16 MiB; its size is checked before it is read into memory.
     */
    private static final int MAX_JPEG = 16 * 1024 * 1024;
    /**
     * These are error codes the child prints to stdout for bad caption input. They become 409
     * carrying the child's own code, and any other failure becomes 503.
     */
    private static final Set<String> INPUT_ERRORS = Set.of(
            "CAPTION_RENDER_TEXT_TOO_LARGE",
            "CAPTION_RENDER_TIMING_UNSUPPORTED",
            "CAPTION_RENDER_GLYPH_UNSUPPORTED",
            "CAPTION_RENDER_SOURCE_HASH_MISMATCH");
    /**
     * With a single permit and tryAcquire, a second concurrent caller fails at once with 429
     * instead of waiting.
     */
    private final Semaphore slot = new Semaphore(1);
    private final CaptionRenderService renders;
    private final String python;
    private final Path storage;

    public CaptionFramePreview(
            CaptionRenderService renders,
            @Value("${SYLERO_CAPTION_PREVIEW_PYTHON:"
                    + "${SYLERO_PRODUCT_FRAME_PYTHON:}}") String configuredPython,
            @Value("${sylero.storage.root:../storage}") Path storage) {
        this.renders = renders;
        this.python = LocalPython.interpreter(configuredPython);
        this.storage = storage.toAbsolutePath().normalize();
    }

    public byte[] render(String exportId, String clipId, JsonNode options, long atMs) {
        // A negative time is rejected before the permit is taken. The upper bound needs the spec,
        // so it is checked afterwards.
        if (atMs < 0) throw invalidTime();
        if (!slot.tryAcquire()) {
            throw new JobException(HttpStatus.TOO_MANY_REQUESTS, "CAPTION_PREVIEW_BUSY", "Preview is busy");
        }
        try {
            JsonNode spec = renders.previewSpec(exportId, clipId, options);
            // The time must be below the spec's input duration: for a 10000 ms input, 9999 is
            // allowed and 10000 is rejected.
            if (atMs >= spec.path("input_media").path("duration_ms").asLong()) throw invalidTime();
            return renderFrame(spec, atMs);
        } finally {
            slot.release();
        }
    }

    private byte[] renderFrame(JsonNode spec, long atMs) {
        Path directory = null;
        Process child = null;
        try {
            directory = Files.createTempDirectory("sylero-caption-preview-");
            child = new ProcessBuilder(python, "-m", "sylero.caption_frame_preview")
                    .directory(directory.toFile())
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Closing the stream through try-with-resources ends the child's input, so it reads
            // one complete request. The request pairs the spec with a hash of its canonical JSON.
            try (OutputStream input = child.getOutputStream()) {
                String hash = ClipRequestService.sha(ClipRequestService.canonicalJson(spec));
                input.write(JSON.writeValueAsBytes(Map.of(
                        "spec", spec, "spec_hash", hash,
                        "storage_root", storage.toString(), "at_ms", atMs)));
            }
            // On timeout this throws, and the finally block kills the still-running process tree.
            if (!child.waitFor(50, TimeUnit.SECONDS)) throw unavailable();
            if (child.exitValue() != 0) {
                // Only the first 100 bytes of stdout are read and trimmed to form the error code.
                String code = new String(child.getInputStream().readNBytes(100),
                        StandardCharsets.US_ASCII).strip();
                if (INPUT_ERRORS.contains(code)) {
                    throw new JobException(HttpStatus.CONFLICT, code, "Caption inputs could not be rendered");
                }
                throw unavailable();
            }
            Path image = directory.resolve("preview.jpg");
            if (!Files.isRegularFile(image) || Files.size(image) > MAX_JPEG) throw unavailable();
            byte[] bytes = Files.readAllBytes(image);
            // Require the JPEG start-of-image and end-of-image markers.
            if (bytes.length < 4 || bytes[0] != (byte) 0xFF || bytes[1] != (byte) 0xD8
                    || bytes[bytes.length - 2] != (byte) 0xFF || bytes[bytes.length - 1] != (byte) 0xD9) {
                throw unavailable();
            }
            return bytes;
        } catch (IOException ex) {
            throw unavailable();
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before converting to 503, so callers further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw unavailable();
        } finally {
            // This runs on every exit path. A child still alive after a timeout or exception is
            // killed along with its descendants, then the temp directory is removed whether or not
            // an image was read.
            if (child != null && child.isAlive()) {
                child.descendants().forEach(ProcessHandle::destroyForcibly);
                child.destroyForcibly();
            }
            if (directory != null) FileSystemUtils.deleteRecursively(directory.toFile());
        }
    }

    private static JobException invalidTime() {
        return new JobException(HttpStatus.BAD_REQUEST, "CAPTION_PREVIEW_TIME_INVALID",
                "Time is outside the clean clip");
    }

    private static JobException unavailable() {
        return new JobException(HttpStatus.SERVICE_UNAVAILABLE, "CAPTION_PREVIEW_FRAME_UNAVAILABLE",
                "Frame could not be rendered");
    }
}
