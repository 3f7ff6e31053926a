/*
 * Defines the immutable JSON shapes used by topic review. Segment is one timed topic span, and
 * Content wraps a bare list of segments. Snapshot is the editable review state that the review
 * endpoints return, and Confirmed is the frozen export of a confirmed revision. Jackson maps each
 * multi-word component to a snake_case key through @JsonProperty, and because the records nest, a
 * Snapshot or a Confirmed writes its segments in the same Segment layout. Snapshot also carries
 * transcript utterances from ReviewModels, while Confirmed carries source and prediction hashes
 * instead.
 */
package io.sylero.topics;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.sylero.review.ReviewModels;

import java.util.List;

/**
 * Holds only nested records, and the private constructor keeps it from being instantiated.
 */
public final class TopicModels {
    private TopicModels() {
    }

    /**
     * One topic span on the video timeline, measured in milliseconds. The record applies no
     * checks, so this type does not guarantee that startMs is no greater than endMs or that origin
     * and the two source fields hold any particular values.
     */
    public record Segment(
            String id,
            @JsonProperty("start_ms") long startMs,
            @JsonProperty("end_ms") long endMs,
            String title,
            String summary,
            List<String> keywords,
            boolean enabled,
            String origin,
            @JsonProperty("boundary_source") String boundarySource,
            @JsonProperty("content_source") String contentSource,
            @JsonProperty("original_prediction_id") String originalPredictionId
    ) {
        /**
         * The explicitly declared accessors repeat the snake_case name, so the getter that Jackson
         * serializes from writes start_ms, matching the component name that is read on input.
         * Every annotated accessor below follows the same pattern.
         */
        @JsonProperty("start_ms")
        public long startMs() {
            return startMs;
        }

        @JsonProperty("end_ms")
        public long endMs() {
            return endMs;
        }

        @JsonProperty("boundary_source")
        public String boundarySource() {
            return boundarySource;
        }

        @JsonProperty("content_source")
        public String contentSource() {
            return contentSource;
        }

        @JsonProperty("original_prediction_id")
        public String originalPredictionId() {
            return originalPredictionId;
        }
    }

    /**
     * Carries segment content alone, with no job id, revision or status.
     */
    public record Content(List<Segment> segments) {
    }

    /**
     * Review state at one revision. The revision is a number and the status is a free string.
     * confirmedRevisions lists revisions that have already been confirmed, and nothing in this
     * record keeps it from being empty or null.
     */
    public record Snapshot(
            @JsonProperty("job_id") String jobId,
            @JsonProperty("video_id") String videoId,
            int generation,
            @JsonProperty("analysis_mode") String analysisMode,
            @JsonProperty("data_kind") String dataKind,
            @JsonProperty("duration_ms") long durationMs,
            long revision,
            String status,
            @JsonProperty("source_hash") String sourceHash,
            @JsonProperty("confirmed_revisions") List<Long> confirmedRevisions,
            List<Segment> segments,
            List<ReviewModels.Utterance> utterances
    ) {
        @JsonProperty("job_id")
        public String jobId() {
            return jobId;
        }

        @JsonProperty("video_id")
        public String videoId() {
            return videoId;
        }

        @JsonProperty("analysis_mode")
        public String analysisMode() {
            return analysisMode;
        }

        @JsonProperty("data_kind")
        public String dataKind() {
            return dataKind;
        }

        @JsonProperty("duration_ms")
        public long durationMs() {
            return durationMs;
        }

        @JsonProperty("source_hash")
        public String sourceHash() {
            return sourceHash;
        }

        @JsonProperty("confirmed_revisions")
        public List<Long> confirmedRevisions() {
            return confirmedRevisions;
        }
    }

    /**
     * Export form of a confirmed revision. Its generation is written under the key
     * analysis_generation, not the plain generation key that Snapshot uses, so the JSON of the two
     * shapes is not interchangeable. confirmedAt is kept as a string, not a parsed time.
     */
    public record Confirmed(
            @JsonProperty("schema_version") String schemaVersion,
            @JsonProperty("data_kind") String dataKind,
            @JsonProperty("analysis_mode") String analysisMode,
            @JsonProperty("job_id") String jobId,
            @JsonProperty("video_id") String videoId,
            @JsonProperty("analysis_generation") int generation,
            long revision,
            @JsonProperty("review_status") String reviewStatus,
            @JsonProperty("confirmed_at") String confirmedAt,
            @JsonProperty("duration_ms") long durationMs,
            @JsonProperty("source_video_sha256") String sourceVideoSha256,
            @JsonProperty("prediction_source_sha256") String predictionSourceSha256,
            List<Segment> segments
    ) {
        @JsonProperty("schema_version")
        public String schemaVersion() {
            return schemaVersion;
        }

        @JsonProperty("data_kind")
        public String dataKind() {
            return dataKind;
        }

        @JsonProperty("analysis_mode")
        public String analysisMode() {
            return analysisMode;
        }

        @JsonProperty("job_id")
        public String jobId() {
            return jobId;
        }

        @JsonProperty("video_id")
        public String videoId() {
            return videoId;
        }

        /**
         * The Java accessor keeps the name generation while the JSON key is analysis_generation.
         */
        @JsonProperty("analysis_generation")
        public int generation() {
            return generation;
        }

        @JsonProperty("review_status")
        public String reviewStatus() {
            return reviewStatus;
        }

        @JsonProperty("confirmed_at")
        public String confirmedAt() {
            return confirmedAt;
        }

        @JsonProperty("duration_ms")
        public long durationMs() {
            return durationMs;
        }

        @JsonProperty("source_video_sha256")
        public String sourceVideoSha256() {
            return sourceVideoSha256;
        }

        @JsonProperty("prediction_source_sha256")
        public String predictionSourceSha256() {
            return predictionSourceSha256;
        }
    }
}
