/*
 * Holds the JSON records returned when listing manual clip plans. A Page wraps the summaries of
 * one job together with its paging values, and revision and planHash identify the exact plan state
 * each summary describes.
 */
package io.sylero.manualclips;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

public final class ManualClipModels {
    private ManualClipModels() {}

    public record Summary(
            String id,
            @JsonProperty("job_id") String jobId,
            @JsonProperty("video_id") String videoId,
            String title,
            long revision,
            @JsonProperty("plan_hash") String planHash,
            String status,
            @JsonProperty("created_at") Instant createdAt,
            @JsonProperty("updated_at") Instant updatedAt
    ) {}

    public record Page(
            @JsonProperty("schema_version") String schemaVersion,
            @JsonProperty("data_kind") String dataKind,
            @JsonProperty("job_id") String jobId,
            List<Summary> items,
            long total,
            int limit,
            long offset
    ) {
        public Page {
            // Makes the page's items unmodifiable. A null list or a null element throws here
            // instead of during serialisation.
            items = List.copyOf(items);
        }
    }
}
