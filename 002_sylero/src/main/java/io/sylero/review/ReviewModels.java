/*
 * Immutable records that Jackson writes as the review endpoints' JSON: Snapshot is returned by
 * get, save and confirm, and ConfirmedReview is the document passed to the download response.
 * @JsonProperty gives multiword components snake_case keys, while single-word components such as
 * revision, status and enabled keep their own names. Product and Segment appear in both shapes,
 * and Utterance and Prediction appear only in Snapshot.
 */
package io.sylero.review;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/// Typed review records.
public final class ReviewModels {

    /**
     * The constructor is private, so the class serves only as a namespace for the nested records.
     */
    private ReviewModels() {
    }

    /**
     * confirmedRevisions holds Long values, the same type that the controller parses revision
     * query values into.
     */
    public record Snapshot(
            @JsonProperty("job_id") String jobId,
            @JsonProperty("video_id") String videoId,
            int generation,
            @JsonProperty("data_kind") String dataKind,
            @JsonProperty("duration_ms") long durationMs,
            long revision,
            String status,
            @JsonProperty("source_hash") String sourceHash,
            @JsonProperty("confirmed_revisions") List<Long> confirmedRevisions,
            List<Product> products,
            List<Segment> segments,
            List<Utterance> utterances,
            List<Prediction> predictions
    ) {
    }

    public record Product(String id, String name, @JsonProperty("identity_source") String identitySource) {
    }

    public record Segment(
            String id,
            @JsonProperty("start_ms") long startMs,
            @JsonProperty("end_ms") long endMs,
            @JsonProperty("product_id") String productId,
            boolean enabled,
            String origin,
            @JsonProperty("boundary_source") String boundarySource,
            @JsonProperty("identity_source") String identitySource,
            @JsonProperty("original_prediction_id") String originalPredictionId
    ) {
    }

    public record Utterance(
            @JsonProperty("utterance_id") String utteranceId,
            @JsonProperty("start_ms") long startMs,
            @JsonProperty("end_ms") long endMs,
            String text,
            @JsonProperty("source_chunk_id") String sourceChunkId
    ) {
    }

    /**
     * reviewReasons and audioEvidenceUtteranceIds serialize as JSON arrays of strings under their
     * snake_case keys.
     */
    public record Prediction(
            String id,
            @JsonProperty("content_kind") String contentKind,
            @JsonProperty("identity_status") String identityStatus,
            @JsonProperty("visual_status") String visualStatus,
            @JsonProperty("review_reasons") List<String> reviewReasons,
            @JsonProperty("audio_evidence_utterance_ids") List<String> audioEvidenceUtteranceIds
    ) {
    }

    /**
     * The generation component is written under analysis_generation here but under generation in
     * Snapshot, so clients see different keys for the same Java name. confirmedAt is a plain
     * String, so its format is whatever the code building the record supplies.
     */
    public record ConfirmedReview(
            @JsonProperty("schema_version") String schemaVersion,
            @JsonProperty("data_kind") String dataKind,
            @JsonProperty("job_id") String jobId,
            @JsonProperty("video_id") String videoId,
            @JsonProperty("analysis_generation") int generation,
            long revision,
            @JsonProperty("review_status") String reviewStatus,
            @JsonProperty("confirmed_at") String confirmedAt,
            @JsonProperty("duration_ms") long durationMs,
            @JsonProperty("source_video_sha256") String sourceVideoSha256,
            @JsonProperty("prediction_source_sha256") String predictionSourceSha256,
            List<Product> products,
            List<Segment> segments
    ) {
    }
}
