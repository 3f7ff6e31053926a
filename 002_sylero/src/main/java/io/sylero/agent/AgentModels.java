/*
 * Immutable records that map agent sessions, turns, budgets, stages and worker capability flags to
 * snake_case JSON keys through @JsonProperty. A Page wraps Sessions, each Session holds one Source
 * and its ordered Turns, and each Turn carries a Budget, a Stage and a raw JsonNode result. Fields
 * marked NON_NULL are left out of serialized JSON when null, so optional features appear only once
 * they are set.
 */
package io.sylero.agent;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;

/**
 * Static holder for the records; the private constructor keeps it from being instantiated.
 */
public final class AgentModels {
    private AgentModels() {}

    /**
     * Identifies the media by two hashes and a duration held as a long.
     */
    public record Source(
            @JsonProperty("video_sha256") String videoSha256,
            @JsonProperty("transcript_hash") String transcriptHash,
            @JsonProperty("duration_ms") long durationMs) {}

    /**
     * Two independent counts; nothing here checks that the reserved count stays within
     * max_text_calls.
     */
    public record Budget(
            @JsonProperty("max_text_calls") int maxTextCalls,
            @JsonProperty("text_calls_reserved") int textCallsReserved) {}

    /**
     * The diagnostic and text_progress maps are open-ended and serialize as given;
     * requiredWorkerProtocol is a boxed Integer so that absence, which NON_NULL omits, stays
     * distinct from zero.
     */
    public record Stage(
            String id,
            @JsonProperty("stage_type") String stageType,
            String status,
            int attempt,
            @JsonProperty("error_code") String errorCode,
            Map<String, Object> diagnostic,
            @JsonProperty("text_progress")
            @JsonInclude(JsonInclude.Include.NON_NULL) Map<String, Object> textProgress,
            @JsonProperty("required_worker_protocol")
            @JsonInclude(JsonInclude.Include.NON_NULL) Integer requiredWorkerProtocol) {

        /**
         * Passes null for requiredWorkerProtocol, so a Stage built here serializes without
         * required_worker_protocol.
         */
        public Stage(String id, String stageType, String status, int attempt,
                     String errorCode, Map<String, Object> diagnostic,
                     Map<String, Object> textProgress) {
            this(id, stageType, status, attempt, errorCode, diagnostic, textProgress, null);
        }
    }

    /**
     * The result and screenSource JsonNode trees pass through with whatever shape they arrive in.
     * The seven trailing fields marked NON_NULL disappear from output when null. Stage, result and
     * visualMode carry no such rule. focusTimestampMs is a boxed Long so a missing focus differs
     * from a focus at 0 ms.
     */
    public record Turn(
            String id,
            @JsonProperty("session_id") String sessionId,
            @JsonProperty("job_id") String jobId,
            String question,
            int sequence,
            String status,
            @JsonProperty("state_version") long stateVersion,
            @JsonProperty("created_at") Instant createdAt,
            @JsonProperty("updated_at") Instant updatedAt,
            Budget budget,
            Stage stage,
            JsonNode result,
            @JsonProperty("visual_mode") String visualMode,
            @JsonProperty("focus_timestamp_ms")
            @JsonInclude(JsonInclude.Include.NON_NULL) Long focusTimestampMs,
            @JsonProperty("evidence_mode")
            @JsonInclude(JsonInclude.Include.NON_NULL) String evidenceMode,
            @JsonProperty("evidence_policy")
            @JsonInclude(JsonInclude.Include.NON_NULL) String evidencePolicy,
            @JsonProperty("replay_source_turn_id")
            @JsonInclude(JsonInclude.Include.NON_NULL) String replaySourceTurnId,
            @JsonProperty("replay_snapshot_hash")
            @JsonInclude(JsonInclude.Include.NON_NULL) String replaySnapshotHash,
            @JsonProperty("screen_source")
            @JsonInclude(JsonInclude.Include.NON_NULL) JsonNode screenSource,
            @JsonProperty("qa_policy")
            @JsonInclude(JsonInclude.Include.NON_NULL) String qaPolicy) {}

    /**
     * Pairs a support flag with an int worker_protocol, as the screen search, speech lookup and
     * cached answer replay records also do; the focus and evidence records carry only their flag.
     */
    public record TextCoverageCapability(
            @JsonProperty("text_coverage_supported") boolean textCoverageSupported,
            @JsonProperty("worker_protocol") int workerProtocol) {}

    public record ScreenSearchCapability(
            @JsonProperty("screen_search_supported") boolean screenSearchSupported,
            @JsonProperty("worker_protocol") int workerProtocol) {}

    public record FocusCapability(
            @JsonProperty("focus_timestamp_supported") boolean focusTimestampSupported) {}

    public record EvidenceCapability(
            @JsonProperty("structured_evidence_supported")
            boolean structuredEvidenceSupported) {}

    public record SpeechLookupCapability(
            @JsonProperty("speech_lookup_supported") boolean speechLookupSupported,
            @JsonProperty("worker_protocol") int workerProtocol) {}

    public record CachedAnswerReplayCapability(
            @JsonProperty("cached_answer_replay_supported") boolean cachedAnswerReplaySupported,
            @JsonProperty("worker_protocol") int workerProtocol) {}

    /**
     * Visual limits are plain ints, so each one has a value on every instance and none is omitted
     * from the JSON.
     */
    public record Capabilities(
            @JsonProperty("visual_mode") String visualMode,
            @JsonProperty("visual_model_id") String visualModelId,
            @JsonProperty("max_frames") int maxFrames,
            @JsonProperty("max_clip_duration_ms") int maxClipDurationMs,
            @JsonProperty("clip_sample_interval_ms") int clipSampleIntervalMs) {}

    /**
     * The record keeps the turns list reference it is given, with no defensive copy, so later
     * changes to that list show through the Session.
     */
    public record Session(
            String id,
            @JsonProperty("job_id") String jobId,
            @JsonProperty("video_id") String videoId,
            @JsonProperty("created_at") Instant createdAt,
            Source source,
            List<Turn> turns) {}

    /**
     * JSON envelope that puts the sessions under an items key.
     */
    public record Page(List<Session> items) {}
}
