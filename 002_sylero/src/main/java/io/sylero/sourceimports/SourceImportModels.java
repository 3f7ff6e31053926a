/*
 * Defines the JSON shapes used by both controllers as immutable records. JsonProperty renames
 * multi-word components to snake_case on the wire. The nested class only groups them, and its
 * private constructor stops it from being instantiated.
 */
package io.sylero.sourceimports;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

public final class SourceImportModels {
    private SourceImportModels() {}

    /**
     * progressPercent is a boxed Integer, so it can be null. downloadedBytes and attempt are
     * primitives and always serialize as numbers.
     */
    public record Snapshot(String id, String url, String status, String phase,
                           @JsonProperty("progress_percent") Integer progressPercent,
                           @JsonProperty("downloaded_bytes") long downloadedBytes,
                           @JsonProperty("video_id") String videoId,
                           @JsonProperty("error_code") String errorCode,
                           int attempt,
                           @JsonProperty("created_at") Instant createdAt,
                           @JsonProperty("updated_at") Instant updatedAt) {}

    public record Page(List<Snapshot> items) {}

    /**
     * Handed to a worker on claim: runToken, leaseUntil and hardDeadlineAt are the values a
     * heartbeat later refreshes, and maxBytes caps the download.
     */
    public record Claim(String id, String url, int attempt,
                        @JsonProperty("run_token") String runToken,
                        @JsonProperty("lease_until") Instant leaseUntil,
                        @JsonProperty("hard_deadline_at") Instant hardDeadlineAt,
                        @JsonProperty("max_bytes") long maxBytes) {}

    /**
     * Wraps the claim so the body has the shape {"claim": {...}}.
     */
    public record ClaimResponse(Claim claim) {}

    public record Heartbeat(@JsonProperty("lease_until") Instant leaseUntil,
                            @JsonProperty("hard_deadline_at") Instant hardDeadlineAt) {}

    /**
     * sizeBytes is an int, so a size above Integer.MAX_VALUE cannot be represented.
     */
    public record SubtitleDescriptor(@JsonProperty("video_id") String videoId,
                                     @JsonProperty("video_sha256") String videoSha256,
                                     String format, String language, String sha256,
                                     @JsonProperty("size_bytes") int sizeBytes) {}

    public record SubtitleLookup(SubtitleDescriptor subtitle) {}

    /**
     * Carries the same six fields as SubtitleDescriptor, in the same order, plus the subtitle
     * text.
     */
    public record SubtitleContent(@JsonProperty("video_id") String videoId,
                                  @JsonProperty("video_sha256") String videoSha256,
                                  String format, String language, String sha256,
                                  @JsonProperty("size_bytes") int sizeBytes, String text) {}

     /**
      * Package-private, so only code in this package can pair a descriptor with its text.
      */
     record ImportedSubtitle(SubtitleDescriptor descriptor, String text) {
        /**
         * Copies every descriptor field in declaration order and appends the text.
         */
        SubtitleContent content() {
            return new SubtitleContent(descriptor.videoId(), descriptor.videoSha256(), descriptor.format(),
                    descriptor.language(), descriptor.sha256(), descriptor.sizeBytes(), text);
        }
    }
}
