/*
 * Builds a study-note preview or a zip download from one turn's snapshot and enforces count and
 * size limits along the way. Both public methods take a snapshot from AgentService, render it with
 * AgentNoteRenderer and validate the result. One then returns preview metadata, and the other
 * returns a zip written at compression level 0. A single two-permit semaphore, shared by both
 * paths, bounds concurrent preparation. Failures become JobExceptions: 429 when busy, 409 for
 * invalid material, 413 for any exceeded limit and 500 for I/O errors while zipping.
 */
package io.sylero.agent;

import io.sylero.jobs.JobException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.Supplier;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;

@Service
public class AgentNoteService {
    /**
     * Limit of 2 MiB (2,097,152 bytes) that applies separately to markdown, packageMarkdown and
     * sourceJson, measured as UTF-8 bytes.
     */
    static final int MAX_TEXT_BYTES = 2 * 1024 * 1024;
    /**
     * Cap of 24 MiB on the whole archive, zip headers included; the largest payload is 16 MiB of
     * images plus 2 MiB each of package markdown and source JSON, 20 MiB in all, which leaves room
     * for entry headers.
     */
    static final int MAX_ZIP_BYTES = 24 * 1024 * 1024;

    private final AgentService agents;
    /**
     * tryAcquire is used, so a third concurrent request is rejected at once rather than queued.
     */
    private final Semaphore slots = new Semaphore(2);

    public AgentNoteService(AgentService agents) {
        this.agents = agents;
    }

    /**
     * Validates the document and images exactly as archive does, so a preview that succeeds means
     * the download will pass the same checks.
     */
    public AgentNoteModels.Preview preview(String id) {
        return prepare(() -> {
            AgentNoteModels.Snapshot snapshot = agents.noteSnapshot(id);
            AgentNoteModels.Document document = AgentNoteRenderer.render(snapshot);
            check(document);
            // Fetched once each, because every accessor call makes a deep copy.
            JsonNode result = snapshot.result();
            Map<String, byte[]> images = snapshot.images();
            checkImages(images);
            return new AgentNoteModels.Preview(
                    1,
                    snapshot.turnId(),
                    snapshot.sessionId(),
                    snapshot.jobId(),
                    snapshot.videoId(),
                    snapshot.sourceHash(),
                    snapshot.transcriptHash(),
                    snapshot.resultHash(),
                    snapshot.sourceFilename(),
                    result.path("answer_scope").asText(),
                    result.path("citations").size(),
                    images.size(),
                    document.markdown(),
                    filename(snapshot));
        });
    }

    /**
     * No separate checks here because archive runs check and checkImages itself before it writes
     * anything.
     */
    public AgentNoteModels.Download download(String id) {
        return prepare(() -> {
            AgentNoteModels.Snapshot snapshot = agents.noteSnapshot(id);
            AgentNoteModels.Document document = AgentNoteRenderer.render(snapshot);
            Map<String, byte[]> images = snapshot.images();
            return new AgentNoteModels.Download(
                    snapshot.turnId(),
                    snapshot.resultHash(),
                    filename(snapshot),
                    archive(document, images, MAX_ZIP_BYTES));
        });
    }

    private <T> T prepare(Supplier<T> work) {
        if (!slots.tryAcquire()) {
            throw new JobException(HttpStatus.TOO_MANY_REQUESTS, "AGENT_NOTE_BUSY",
                    "Two study notes are already being prepared; retry shortly");
        }
        // The try begins only after a permit is acquired, so finally never releases a permit this
        // call did not take, yet it still frees the slot when work throws.
        try {
            return work.get();
        } finally {
            slots.release();
        }
    }

    private static String filename(AgentNoteModels.Snapshot snapshot) {
        // The same name is used by both preview and download, so the preview advertises the exact
        // file the download returns.
        return "video-note-" + snapshot.turnId() + ".zip";
    }

    private static void check(AgentNoteModels.Document document) {
        if (document == null || document.markdown() == null || document.packageMarkdown() == null) {
            throw invalid();
        }
        byte[] source = document.sourceJson();
        if (source == null) throw invalid();
        // Sizes are measured in UTF-8 bytes rather than chars; for example, 1,000,000 three-byte
        // characters make 3,000,000 bytes and exceed the limit.
        if (document.markdown().getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_BYTES
                || document.packageMarkdown().getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_BYTES
                || source.length > MAX_TEXT_BYTES) {
            throw tooLarge();
        }
    }

    private static void checkImages(Map<String, byte[]> images) {
        if (images == null) throw invalid();
        // The count check comes first, so 33 entries yield 413 even if their keys are malformed.
        if (images.size() > 32) throw tooLarge();
        long bytes = 0;
        for (var item : images.entrySet()) {
            // Keys must run from f0001 to f0032, and each image needs at least 4 bytes.
            if (item.getKey() == null || !item.getKey().matches("f00(?:0[1-9]|[12][0-9]|3[0-2])")
                    || item.getValue() == null
                    || item.getValue().length < 4) {
                throw invalid();
            }
            // Thanks to short-circuiting, the running total grows only for entries of 1 MiB or
            // less. With 17 such images, 16 bring the total to exactly 16,777,216, which passes,
            // and the 17th goes over and triggers 413.
            if (item.getValue().length > 1024 * 1024
                    || (bytes += item.getValue().length) > 16L * 1024 * 1024) {
                throw tooLarge();
            }
        }
    }

    /**
     * Package-private, and it validates its own inputs so no caller can skip the checks; entries
     * go in as note.md, then source.json, then images in map order.
     */
    static byte[] archive(AgentNoteModels.Document document,
                          Map<String, byte[]> images,
                          int maximum) {
        check(document);
        checkImages(images);
        var output = new BoundedOutput(maximum);
        try (var zip = new ZipOutputStream(output, StandardCharsets.UTF_8)) {
            // Entries are still deflated, but at level 0, so the output is slightly larger than
            // the input and its size stays predictable against the cap.
            zip.setLevel(Deflater.NO_COMPRESSION);
            entry(zip, "note.md", document.packageMarkdown().getBytes(StandardCharsets.UTF_8));
            entry(zip, "source.json", document.sourceJson());
            for (var item : images.entrySet()) {
                entry(zip, "images/" + item.getKey() + ".jpg", item.getValue());
            }
        } catch (IOException failure) {
            throw new JobException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "AGENT_NOTE_BUILD_FAILED",
                    "The study note archive could not be prepared");
        }
        // Read only after try-with-resources has closed the zip, because closing writes the
        // central directory the archive needs.
        return output.bytes();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        var entry = new ZipEntry(name);
        // A fixed timestamp instead of the build time, so archives built from the same material do
        // not differ by when they were made.
        entry.setTimeLocal(LocalDateTime.of(1980, 1, 1, 0, 0));
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * In-memory sink that counts every byte, headers included, and throws 413 before its content
     * would pass maximum.
     */
    private static final class BoundedOutput extends OutputStream {
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        private final int maximum;

        BoundedOutput(int maximum) {
            this.maximum = maximum;
        }

        @Override
        public void write(int value) {
            if (output.size() >= maximum) throw tooLarge();
            output.write(value);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            // A chunk is rejected whole if it would not fit; for example, with maximum 10 and 8
            // bytes held, a length of 3 is more than 2 and throws. The size never exceeds maximum,
            // so the subtraction cannot go negative.
            if (length > maximum - output.size()) throw tooLarge();
            output.write(bytes, offset, length);
        }

        byte[] bytes() {
            return output.toByteArray();
        }
    }

    /**
     * Returned rather than thrown, so callers write "throw tooLarge()" and the compiler sees the
     * branch end.
     */
    private static JobException tooLarge() {
        return new JobException(HttpStatus.PAYLOAD_TOO_LARGE,
                "AGENT_NOTE_TOO_LARGE",
                "The complete study note exceeds its size limit; no content was truncated");
    }

    private static JobException invalid() {
        return new JobException(HttpStatus.CONFLICT,
                "AGENT_NOTE_SOURCE_INVALID",
                "The study note material failed its source checks");
    }
}
