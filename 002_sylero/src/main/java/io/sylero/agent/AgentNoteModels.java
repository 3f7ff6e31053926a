/*
 * Value records for a study note: the Snapshot read from a turn, the rendered Document, the JSON
 * Preview and the downloadable archive. Snapshot, Document and Download copy their mutable parts
 * (JSON tree, image map, byte arrays) when built and again on every accessor call. Because of
 * this, nothing a caller holds can change a record after construction, and each accessor call pays
 * for a fresh copy.
 */
package io.sylero.agent;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import tools.jackson.databind.JsonNode;

public final class AgentNoteModels {
    private AgentNoteModels() {}

    /**
     * The images map goes from an image id to that image's bytes; the two replay fields are
     * optional.
     */
    public record Snapshot(
            String turnId,
            String sessionId,
            String jobId,
            String videoId,
            String sourceHash,
            String transcriptHash,
            String resultHash,
            String sourceFilename,
            long durationMs,
            JsonNode result,
            Map<String, byte[]> images,
            String replaySourceTurnId,
            String replaySnapshotHash) {

        /**
         * Shorter form that sets replaySourceTurnId and replaySnapshotHash to null.
         */
        public Snapshot(String turnId,
                        String sessionId,
                        String jobId,
                        String videoId,
                        String sourceHash,
                        String transcriptHash,
                        String resultHash,
                        String sourceFilename,
                        long durationMs,
                        JsonNode result,
                        Map<String, byte[]> images) {
            this(turnId, sessionId, jobId, videoId, sourceHash, transcriptHash,
                    resultHash, sourceFilename, durationMs, result, images, null, null);
        }

        /**
         * Copies run before the fields are assigned, so later edits to the caller's tree or arrays
         * cannot reach the stored state.
         */
        public Snapshot {
            result = result == null ? null : result.deepCopy();
            images = AgentNoteModels.copy(images);
        }

        /**
         * Each call returns a new deep copy, so callers should fetch once and reuse the result
         * rather than call this in a loop.
         */
        public JsonNode result() {
            return result == null ? null : result.deepCopy();
        }

        /**
         * Returns a new unmodifiable map with cloned arrays on every call.
         */
        public Map<String, byte[]> images() {
            return AgentNoteModels.copy(images);
        }
    }

    /**
     * The two markdown strings need no copying because they are immutable; sourceJson is cloned on
     * the way in and on the way out, and null is kept as null.
     */
    public record Document(String markdown, String packageMarkdown, byte[] sourceJson) {
        public Document {
            sourceJson = sourceJson == null ? null : sourceJson.clone();
        }

        public byte[] sourceJson() {
            return sourceJson == null ? null : sourceJson.clone();
        }
    }

    /**
     * Every component is immutable, so this record needs no copies; AgentNoteService always sets
     * schema_version to 1.
     */
    public record Preview(
            @JsonProperty("schema_version") int schemaVersion,
            @JsonProperty("turn_id") String turnId,
            @JsonProperty("session_id") String sessionId,
            @JsonProperty("job_id") String jobId,
            @JsonProperty("video_id") String videoId,
            @JsonProperty("source_hash") String sourceHash,
            @JsonProperty("transcript_hash") String transcriptHash,
            @JsonProperty("result_hash") String resultHash,
            @JsonProperty("source_filename") String sourceFilename,
            @JsonProperty("answer_scope") String answerScope,
            @JsonProperty("citation_count") int citationCount,
            @JsonProperty("image_count") int imageCount,
            String markdown,
            @JsonProperty("download_filename") String downloadFilename) {}

    /**
     * The bytes passed in must not be null, because the constructor clones them unconditionally
     * and a null value throws NullPointerException.
     */
    public record Download(
            String turnId,
            String resultHash,
            String filename,
            byte[] bytes) {

        public Download {
            bytes = bytes.clone();
        }

        public byte[] bytes() {
            return bytes.clone();
        }
    }

    /**
     * A null map stays null. LinkedHashMap keeps the source's iteration order, and that order
     * later sets the order of image entries in the zip. Each array is cloned and null values are
     * kept. The returned map is unmodifiable, so a put on it throws UnsupportedOperationException.
     */
    private static Map<String, byte[]> copy(Map<String, byte[]> images) {
        if (images == null) return null;
        var result = new LinkedHashMap<String, byte[]>();
        images.forEach((id, bytes) -> result.put(id, bytes == null ? null : bytes.clone()));
        return Collections.unmodifiableMap(result);
    }
}
