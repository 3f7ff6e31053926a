/*
 * Defines the JSON shapes for the export API: the create request, per-clip state, export
 * snapshots, pages, the downloadable manifest with its file entries, and the location of playback
 * content. @JsonProperty gives snake_case names, and fields marked NON_NULL are left out when
 * null, while every other null field is written as JSON null. Secondary constructors default
 * trailing optional fields to null so callers can omit them. Clip and ManifestClip derive
 * duration_ms from their parts rather than from start and end.
 */
package io.sylero.exports;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.sylero.jobs.ArtifactVerifier;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;

public final class ExportModels {
    private ExportModels() { }

    /**
     * approvedRevision is boxed, so a missing value arrives as null rather than 0.
     */
    public record CreateRequest(
            @JsonProperty("job_id") String jobId,
            @JsonProperty("approved_revision") Long approvedRevision,
            @JsonProperty("segment_ids") List<String> segmentIds,
            String profile) { }

    /**
     * sizeBytes, errorCode and the URLs may be null and are still written; only diagnostic, title
     * and parts are dropped when null.
     */
    public record Clip(
            String id,
            @JsonProperty("segment_id") String segmentId,
            @JsonProperty("product_id") String productId,
            @JsonProperty("product_name") String productName,
            @JsonProperty("start_ms") long startMs,
            @JsonProperty("end_ms") long endMs,
            @JsonProperty("stage_id") String stageId,
            String status,
            int attempt,
            @JsonProperty("error_code") String errorCode,
            @JsonProperty("size_bytes") Long sizeBytes,
            @JsonProperty("content_url") String contentUrl,
            @JsonProperty("download_url") String downloadUrl,
            @JsonInclude(JsonInclude.Include.NON_NULL) Map<String, Object> diagnostic,
            @JsonInclude(JsonInclude.Include.NON_NULL) String title,
            @JsonInclude(JsonInclude.Include.NON_NULL) List<ArtifactVerifier.SourcePart> parts) {
        /**
         * Leaves parts null, so duration_ms is omitted.
         */
        public Clip(String id, String segmentId, String productId, String productName,
                long startMs, long endMs, String stageId, String status, int attempt,
                String errorCode, Long sizeBytes, String contentUrl, String downloadUrl,
                Map<String, Object> diagnostic, String title) {
            this(id, segmentId, productId, productName, startMs, endMs, stageId, status, attempt,
                    errorCode, sizeBytes, contentUrl, downloadUrl, diagnostic, title, null);
        }

        /**
         * Sets diagnostic, title and parts to null.
         */
        public Clip(String id, String segmentId, String productId, String productName,
                long startMs, long endMs, String stageId, String status, int attempt,
                String errorCode, Long sizeBytes, String contentUrl, String downloadUrl) {
            this(id, segmentId, productId, productName, startMs, endMs, stageId, status, attempt,
                    errorCode, sizeBytes, contentUrl, downloadUrl, null, null, null);
        }

        /**
         * Keeps diagnostic but sets title and parts to null.
         */
        public Clip(String id, String segmentId, String productId, String productName,
                long startMs, long endMs, String stageId, String status, int attempt,
                String errorCode, Long sizeBytes, String contentUrl, String downloadUrl,
                Map<String, Object> diagnostic) {
            this(id, segmentId, productId, productName, startMs, endMs, stageId, status, attempt,
                    errorCode, sizeBytes, contentUrl, downloadUrl, diagnostic, null, null);
        }

        /**
         * Sums the lengths of the parts instead of taking endMs minus startMs; for example parts
         * 0–5000 and 8000–10000 give 7000 even though the span is 10000. Null parts give null,
         * which is omitted, and an empty list gives 0.
         */
        @JsonProperty("duration_ms")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public Long durationMs() {
            return parts == null
                    ? null
                    : parts.stream().mapToLong(part -> part.endMs() - part.startMs()).sum();
        }
    }

    /**
     * clipRequestId and manualClipPlanId are the only fields omitted when null.
     */
    public record Snapshot(
            String id,
            @JsonProperty("job_id") String jobId,
            @JsonProperty("video_id") String videoId,
            @JsonProperty("approved_revision") long approvedRevision,
            @JsonProperty("snapshot_hash") String snapshotHash,
            String profile,
            String status,
            @JsonProperty("state_version") long stateVersion,
            @JsonProperty("created_at") Instant createdAt,
            @JsonProperty("updated_at") Instant updatedAt,
            List<Clip> clips,
            @JsonProperty("clip_request_id") @JsonInclude(JsonInclude.Include.NON_NULL)
            String clipRequestId,
            @JsonProperty("manual_clip_plan_id") @JsonInclude(JsonInclude.Include.NON_NULL)
            String manualClipPlanId) {
        /**
         * Sets manualClipPlanId to null.
         */
        public Snapshot(String id, String jobId, String videoId, long approvedRevision,
                String snapshotHash, String profile, String status, long stateVersion,
                Instant createdAt, Instant updatedAt, List<Clip> clips, String clipRequestId) {
            this(id, jobId, videoId, approvedRevision, snapshotHash, profile, status, stateVersion,
                    createdAt, updatedAt, clips, clipRequestId, null);
        }

        /**
         * Sets both clipRequestId and manualClipPlanId to null.
         */
        public Snapshot(String id, String jobId, String videoId, long approvedRevision,
                String snapshotHash, String profile, String status, long stateVersion,
                Instant createdAt, Instant updatedAt, List<Clip> clips) {
            this(id, jobId, videoId, approvedRevision, snapshotHash, profile, status, stateVersion,
                    createdAt, updatedAt, clips, null, null);
        }
    }

    /**
     * Echoes back the limit and offset that were applied, with an int offset.
     */
    public record Page(List<Snapshot> items, int limit, int offset) { }

    /**
     * Same shape as Page, except that offset is a long.
     */
    public record ManualPage(List<Snapshot> items, int limit, long offset) { }

    /**
     * One downloadable file, identified by its size and SHA-256 digest.
     */
    public record ManifestFile(
            String filename,
            @JsonProperty("size_bytes") long sizeBytes,
            String sha256,
            @JsonProperty("download_url") String downloadUrl) { }

    /**
     * Mirrors Clip for the manifest, with the file entry in place of the URLs and status fields.
     */
    public record ManifestClip(
            @JsonProperty("clip_id") String clipId,
            @JsonProperty("segment_id") String segmentId,
            @JsonProperty("product_id") String productId,
            @JsonProperty("product_name") String productName,
            @JsonProperty("start_ms") long startMs,
            @JsonProperty("end_ms") long endMs,
            String status,
            int attempt,
            @JsonProperty("error_code") String errorCode,
            ManifestFile file,
            @JsonInclude(JsonInclude.Include.NON_NULL) String title,
            @JsonInclude(JsonInclude.Include.NON_NULL) List<ArtifactVerifier.SourcePart> parts) {
        /**
         * Leaves parts null.
         */
        public ManifestClip(String clipId, String segmentId, String productId, String productName,
                long startMs, long endMs, String status, int attempt, String errorCode,
                ManifestFile file, String title) {
            this(clipId, segmentId, productId, productName, startMs, endMs, status, attempt,
                    errorCode, file, title, null);
        }

        /**
         * Sets title and parts to null.
         */
        public ManifestClip(String clipId, String segmentId, String productId, String productName,
                long startMs, long endMs, String status, int attempt, String errorCode,
                ManifestFile file) {
            this(clipId, segmentId, productId, productName, startMs, endMs, status, attempt,
                    errorCode, file, null, null);
        }

        /**
         * Same rule as Clip: the sum of part lengths, or null when parts is null.
         */
        @JsonProperty("duration_ms")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public Long durationMs() {
            return parts == null
                    ? null
                    : parts.stream().mapToLong(part -> part.endMs() - part.startMs()).sum();
        }
    }

    /**
     * Carries schema_version, data_kind and generation in addition to the snapshot fields, along
     * with the source video's SHA-256.
     */
    public record Manifest(
            @JsonProperty("schema_version") String schemaVersion,
            @JsonProperty("data_kind") String dataKind,
            @JsonProperty("export_id") String exportId,
            @JsonProperty("job_id") String jobId,
            @JsonProperty("video_id") String videoId,
            int generation,
            @JsonProperty("approved_revision") long approvedRevision,
            @JsonProperty("source_video_sha256") String sourceVideoSha256,
            @JsonProperty("snapshot_hash") String snapshotHash,
            String profile,
            String status,
            @JsonProperty("state_version") long stateVersion,
            @JsonProperty("created_at") Instant createdAt,
            @JsonProperty("updated_at") Instant updatedAt,
            List<ManifestClip> clips,
            @JsonProperty("clip_request_id") @JsonInclude(JsonInclude.Include.NON_NULL)
            String clipRequestId,
            @JsonProperty("manual_clip_plan_id") @JsonInclude(JsonInclude.Include.NON_NULL)
            String manualClipPlanId) {
        /**
         * Sets manualClipPlanId to null.
         */
        public Manifest(String schemaVersion, String dataKind, String exportId, String jobId,
                String videoId, int generation, long approvedRevision, String sourceVideoSha256,
                String snapshotHash, String profile, String status, long stateVersion,
                Instant createdAt, Instant updatedAt, List<ManifestClip> clips,
                String clipRequestId) {
            this(schemaVersion, dataKind, exportId, jobId, videoId, generation, approvedRevision,
                    sourceVideoSha256, snapshotHash, profile, status, stateVersion, createdAt,
                    updatedAt, clips, clipRequestId, null);
        }

        /**
         * Sets both optional plan IDs to null.
         */
        public Manifest(String schemaVersion, String dataKind, String exportId, String jobId,
                String videoId, int generation, long approvedRevision, String sourceVideoSha256,
                String snapshotHash, String profile, String status, long stateVersion,
                Instant createdAt, Instant updatedAt, List<ManifestClip> clips) {
            this(schemaVersion, dataKind, exportId, jobId, videoId, generation, approvedRevision,
                    sourceVideoSha256, snapshotHash, profile, status, stateVersion, createdAt,
                    updatedAt, clips, null, null);
        }
    }

    /**
     * ExportController serves from objectKey when it is non-null and from path otherwise;
     * sizeBytes, hash and filename are used for either source.
     */
    public record Content(Path path, long sizeBytes, String hash, String filename,
            String objectKey) {
        /**
         * For local files only: objectKey is null.
         */
        public Content(Path path, long sizeBytes, String hash, String filename) {
            this(path, sizeBytes, hash, filename, null);
        }
    }
}
