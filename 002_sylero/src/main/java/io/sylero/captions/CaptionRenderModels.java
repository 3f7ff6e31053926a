/*
 * Immutable JSON shapes for the caption render API: a render snapshot with its actions, progress
 * and media details, and a page of snapshots. Jackson property names use snake_case.
 */
package io.sylero.captions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public final class CaptionRenderModels {
    private CaptionRenderModels() {
    }

    /**
     * Tells the client whether cancel or retry is allowed now; when retry is blocked,
     * retryBlockReason gives the reason.
     */
    public record Actions(
            @JsonProperty("can_cancel") boolean canCancel,
            @JsonProperty("can_retry") boolean canRetry,
            @JsonProperty("max_attempts") int maxAttempts,
            @JsonProperty("retry_block_reason") String retryBlockReason) {
    }

    /**
     * Rendering progress is reported as processed versus total milliseconds within the named
     * phase.
     */
    public record Progress(
            String phase,
            @JsonProperty("processed_ms") long processedMs,
            @JsonProperty("total_ms") long totalMs,
            @JsonProperty("updated_at") Instant updatedAt) {
    }

    public record Media(
            @JsonProperty("duration_ms") long durationMs,
            int width,
            int height) {
    }

    /**
     * sizeBytes is boxed, so it can be null when no size is known.
     */
    public record Snapshot(
            String id,
            @JsonProperty("source_export_id") String sourceExportId,
            @JsonProperty("source_clip_id") String sourceClipId,
            @JsonProperty("job_id") String jobId,
            @JsonProperty("caption_revision") long captionRevision,
            @JsonProperty("caption_content_hash") String captionContentHash,
            @JsonProperty("source_clip_sha256") String sourceClipSha256,
            @JsonProperty("style_preset") String stylePreset,
            @JsonProperty("frame_preset") String framePreset,
            @JsonProperty("profile_version") String profileVersion,
            @JsonProperty("font_profile") String fontProfile,
            String status,
            @JsonProperty("state_version") long stateVersion,
            int attempt,
            @JsonProperty("created_at") Instant createdAt,
            @JsonProperty("updated_at") Instant updatedAt,
            @JsonProperty("error_code") String errorCode,
            Map<String, Object> diagnostic,
            Actions actions,
            Progress progress,
            @JsonProperty("content_url") String contentUrl,
            @JsonProperty("download_url") String downloadUrl,
            @JsonProperty("size_bytes") Long sizeBytes,
            Media media) {
    }

    public record Page(List<Snapshot> items) {
        public Page {
            // List.copyOf gives an unmodifiable copy and throws NullPointerException for a null
            // list or null items.
            items = List.copyOf(items);
        }
    }
}
