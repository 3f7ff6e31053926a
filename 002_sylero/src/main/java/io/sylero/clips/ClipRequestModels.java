/*
 * Immutable JSON payload records for the clipping-request API: request bodies for creating and
 * resuming a request, and response shapes for a full snapshot, a compact progress view and a paged
 * history listing. Jackson maps the snake_case wire names onto camelCase components through
 * JsonProperty. Components marked NON_NULL are left out of the output when null, while every other
 * null is written explicitly. Snapshot and Progress share the Budget and Stage records, and
 * Snapshot and HistoryItem share Budget and Source.
 */
package io.sylero.clips;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;

public final class ClipRequestModels {
    /**
     * maxTextCalls is a boxed Integer, so an absent max_text_calls stays null instead of turning
     * into 0.
     */
    public record CreateRequest(String instruction, @JsonProperty("max_text_calls") Integer maxTextCalls
            , @JsonProperty("source_answer") JsonNode sourceAnswer
            , @JsonProperty("review_mode") String reviewMode
            , @JsonProperty("output_policy") String outputPolicy) {
        /**
         * These convenience constructors pass null for the trailing optional components, so Java
         * callers only have to supply instruction and maxTextCalls.
         */
        public CreateRequest(String instruction, Integer maxTextCalls) {
            this(instruction, maxTextCalls, null, null, null);
        }

        public CreateRequest(String instruction, Integer maxTextCalls, JsonNode sourceAnswer) {
            this(instruction, maxTextCalls, sourceAnswer, null, null);
        }

        public CreateRequest(String instruction, Integer maxTextCalls, JsonNode sourceAnswer, String reviewMode) {
            this(instruction, maxTextCalls, sourceAnswer, reviewMode, null);
        }
    }

    /**
     * The boxed Integer lets a resume body without max_text_calls be told apart from one that
     * sends an explicit 0.
     */
    public record ResumeRequest(@JsonProperty("max_text_calls") Integer maxTextCalls) {}

    /**
     * Both counters are primitives, so they are always serialized and default to 0 when absent
     * from input.
     */
    public record Budget(@JsonProperty("max_text_calls") int maxTextCalls,
                  @JsonProperty("text_calls_reserved") int textCallsReserved) {}

    public record Source(@JsonProperty("video_sha256") String videoSha256,
                  @JsonProperty("transcript_hash") String transcriptHash,
                  @JsonProperty("duration_ms") long durationMs) {}

    /**
     * textProgress is the only Stage component dropped from JSON when null. errorCode and
     * diagnostic are written as null.
     */
    public record Stage(String id, @JsonProperty("stage_type") String stageType, String status, int attempt,
                 @JsonProperty("error_code") String errorCode, Map<String, Object> diagnostic,
                 @JsonProperty("text_progress")
                 @JsonInclude(JsonInclude.Include.NON_NULL) Map<String, Object> textProgress) {
        /**
         * Stages built through this constructor have a null textProgress and therefore serialize
         * without a text_progress key.
         */
        public Stage(String id, String stageType, String status, int attempt, String errorCode,
              Map<String, Object> diagnostic) {
            this(id, stageType, status, attempt, errorCode, diagnostic, null);
        }
    }

    /**
     * Only resumed_from_request_id, review_mode and output_policy are omitted when null. A null
     * plan, utterances, source_answer or manual_review still appears as an explicit null.
     */
    public record Snapshot(String id, @JsonProperty("job_id") String jobId, @JsonProperty("video_id") String videoId,
                    String instruction, String status, @JsonProperty("state_version") long stateVersion
            , @JsonProperty("created_at") Instant createdAt, @JsonProperty("updated_at") Instant updatedAt
            , Budget budget, Stage stage, Source source, long revision, @JsonProperty("plan_hash") String planHash, @JsonProperty(
            "confirmed_revisions") List<Long> confirmedRevisions
            , JsonNode plan, JsonNode utterances
            , @JsonProperty("resumed_from_request_id")
              @JsonInclude(JsonInclude.Include.NON_NULL) String resumedFromRequestId
            , @JsonProperty("source_answer") JsonNode sourceAnswer
            , @JsonProperty("manual_review") JsonNode manualReview
            , @JsonProperty("review_mode") @JsonInclude(JsonInclude.Include.NON_NULL) String reviewMode
            , @JsonProperty("output_policy") @JsonInclude(JsonInclude.Include.NON_NULL) String outputPolicy) {}

    public record Page(List<Snapshot> items) {}

    public record Progress(String id, @JsonProperty("job_id") String jobId, @JsonProperty("video_id") String videoId,
                    String status, @JsonProperty("state_version") long stateVersion, Budget budget, Stage stage
            , @JsonProperty("queue_reason")
              @JsonInclude(JsonInclude.Include.NON_NULL) String queueReason) {}

    public record HistoryItem(String id, @JsonProperty("job_id") String jobId, @JsonProperty("video_id") String videoId,
                       String instruction, String status, @JsonProperty("state_version") long stateVersion
            , @JsonProperty("created_at") Instant createdAt, @JsonProperty("updated_at") Instant updatedAt
            , Budget budget, Source source, long revision, @JsonProperty("plan_hash") String planHash, @JsonProperty(
            "source_mode") String sourceMode) {}

    public record HistoryPage(@JsonProperty("schema_version") String schemaVersion, @JsonProperty("job_id") String jobId
            , List<HistoryItem> items, int limit, @JsonProperty("next_cursor") String nextCursor, @JsonProperty(
            "active_count") long activeCount) {
        /**
         * List.copyOf stores an unmodifiable copy, so later edits to the caller's list never show
         * through. It throws NullPointerException for a null list or null elements.
         */
        public HistoryPage {
            items = List.copyOf(items);
        }
    }

    /**
     * The private constructor means the class only groups the records and is never instantiated.
     */
    private ClipRequestModels() {
    }
}
