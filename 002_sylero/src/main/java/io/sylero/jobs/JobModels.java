/*
 * Defines the JSON request and response shapes for a staged job pipeline, plus the row types used
 * internally for stages. A worker claims a stage with a ClaimRequest and gets back a ClaimResult
 * that carries an attempt number and a run token. Its later checkpoint, progress, complete and
 * fail requests repeat that pair, and each request exposes it as a Credential. On the read side, a
 * JobSnapshot nests StageSnapshots, a BudgetSnapshot and JobActions. Jackson annotations map
 * fields to snake_case keys and drop optional nulls on output, while the extra constructors let
 * callers leave newer trailing fields unset.
 */
package io.sylero.jobs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;

/**
 * Cannot be instantiated; every type is a nested record reached as JobModels.X.
 */
public final class JobModels {
    private JobModels() {}

    /**
     * Body of a job creation call. config is an untyped map, so nothing at this layer checks its
     * keys or value types.
     */
    public record CreateJobRequest(
            @JsonProperty("video_id") String videoId,
            Map<String, Object> config,
            @JsonProperty("subtitle_srt") String subtitleSrt) {
        /**
         * Lets callers that have no subtitle text skip that argument; the record's subtitleSrt
         * component is then simply null.
         */
        public CreateJobRequest(String videoId, Map<String, Object> config) {
            this(videoId, config, null);
        }
    }

    /**
     * maxTextCalls is boxed, so a request body can omit it and leave it null, unlike the primitive
     * int limits in BudgetSnapshot.
     */
    public record ResumeFromAsrRequest(
            @JsonProperty("max_text_calls") Integer maxTextCalls) {}

    /**
     * The attempt number and run token pair, the same two values a ClaimResult returns. The stage
     * requests below rebuild it from their own fields so it can be passed or compared as one
     * value, with record equality by value.
     */
    public record Credential(int attempt, @JsonProperty("run_token") String runToken) {}

    /**
     * jobId and sessionId are optional; the shorter constructors below fill them with null.
     */
    public record ClaimRequest(
            @JsonProperty("stage_id") String stageId,
            @JsonProperty("worker_id") String workerId,
            @JsonProperty("claim_request_id") String claimRequestId,
            @JsonProperty("job_id") String jobId,
            @JsonProperty("session_id") String sessionId) {
        /**
         * Three-argument form sets both jobId and sessionId to null.
         */
        public ClaimRequest(String stageId, String workerId, String claimRequestId) {
            this(stageId, workerId, claimRequestId, null, null);
        }

        /**
         * Four-argument form keeps jobId and sets only sessionId to null.
         */
        public ClaimRequest(String stageId, String workerId, String claimRequestId, String jobId) {
            this(stageId, workerId, claimRequestId, jobId, null);
        }
    }

    /**
     * Sent while a stage runs to record a checkpoint by key and hash, together with the attempt
     * and run token taken from the claim.
     */
    public record CheckpointRequest(
            int attempt,
            @JsonProperty("run_token") String runToken,
            @JsonProperty("checkpoint_key") String checkpointKey,
            @JsonProperty("checkpoint_hash") String checkpointHash) {
        /**
         * Builds a new Credential from the two fields on every call, with nothing cached; two
         * calls give equal but separate objects.
         */
        public Credential credential() { return new Credential(attempt, runToken); }
    }

    /**
     * Finishing report for a stage that names its manifest by key and hash. StageSnapshot and
     * ArtifactRef expose the same manifest_key and manifest_hash pair.
     */
    public record CompleteRequest(
            int attempt,
            @JsonProperty("run_token") String runToken,
            @JsonProperty("manifest_key") String manifestKey,
            @JsonProperty("manifest_hash") String manifestHash) {
        public Credential credential() { return new Credential(attempt, runToken); }
    }

    /**
     * progress is a raw JsonNode, so its shape is not fixed here, whereas StageSnapshot exposes
     * text progress as a Map.
     */
    public record TextProgressRequest(
            int attempt,
            @JsonProperty("run_token") String runToken,
            JsonNode progress) {
        public Credential credential() { return new Credential(attempt, runToken); }
    }

    /**
     * Failure report. retryable is a primitive boolean, so it always has a value, while diagnostic
     * is dropped from serialized output when null.
     */
    public record FailRequest(
            int attempt,
            @JsonProperty("run_token") String runToken,
            @JsonProperty("error_code") String errorCode,
            boolean retryable,
            @JsonInclude(JsonInclude.Include.NON_NULL) JsonNode diagnostic) {
        /**
         * Builds a failure without a diagnostic, which the NON_NULL rule then leaves out of the
         * JSON entirely.
         */
        public FailRequest(int attempt, String runToken, String errorCode, boolean retryable) {
            this(attempt, runToken, errorCode, retryable, null);
        }
        public Credential credential() { return new Credential(attempt, runToken); }
    }

    /**
     * Outward view of one stage. It leaves out the run token, worker id, checkpoint hash, owner
     * fields and protocol number that StageRow holds. The last four components are omitted from
     * JSON when null, so a stage with no progress data produces none of those keys.
     */
    public record StageSnapshot(
            String id,
            @JsonProperty("stage_type") String stageType,
            @JsonProperty("shard_key") String shardKey,
            String status,
            int attempt,
            @JsonProperty("lease_until") Instant leaseUntil,
            @JsonProperty("hard_deadline_at") Instant hardDeadlineAt,
            @JsonProperty("next_run_at") Instant nextRunAt,
            @JsonProperty("input_hash") String inputHash,
            @JsonProperty("checkpoint_key") String checkpointKey,
            @JsonProperty("manifest_key") String manifestKey,
            @JsonProperty("manifest_hash") String manifestHash,
            @JsonProperty("error_code") String errorCode,
            @JsonInclude(JsonInclude.Include.NON_NULL) Map<String, Object> diagnostic,
            @JsonProperty("text_progress") @JsonInclude(JsonInclude.Include.NON_NULL) Map<String, Object> textProgress,
            @JsonProperty("asr_chunk_progress") @JsonInclude(JsonInclude.Include.NON_NULL) AsrChunkProgress asrChunkProgress,
            @JsonProperty("topic_window_progress") @JsonInclude(JsonInclude.Include.NON_NULL) TopicWindowProgress topicWindowProgress) {
        /**
         * Sixteen-argument form: topicWindowProgress becomes null and is therefore omitted from
         * output.
         */
        public StageSnapshot(String id, String stageType, String shardKey, String status, int attempt, Instant leaseUntil,
                             Instant hardDeadlineAt, Instant nextRunAt, String inputHash, String checkpointKey,
                             String manifestKey, String manifestHash, String errorCode,
                             Map<String, Object> diagnostic, Map<String, Object> textProgress,
                             AsrChunkProgress asrChunkProgress) {
            this(id, stageType, shardKey, status, attempt, leaseUntil, hardDeadlineAt, nextRunAt, inputHash,
                    checkpointKey, manifestKey, manifestHash, errorCode, diagnostic, textProgress, asrChunkProgress,
                    null);
        }

        /**
         * Fourteen-argument form passes textProgress and asrChunkProgress as null to the
         * sixteen-argument form, which then adds a null topicWindowProgress.
         */
        public StageSnapshot(String id, String stageType, String shardKey, String status, int attempt, Instant leaseUntil,
                             Instant hardDeadlineAt, Instant nextRunAt, String inputHash, String checkpointKey,
                             String manifestKey, String manifestHash, String errorCode,
                             Map<String, Object> diagnostic) {
            this(id, stageType, shardKey, status, attempt, leaseUntil, hardDeadlineAt, nextRunAt, inputHash,
                    checkpointKey, manifestKey, manifestHash, errorCode, diagnostic, null, null);
        }

        /**
         * Thirteen-argument form passes diagnostic, textProgress and asrChunkProgress as null to
         * the sixteen-argument form, so all four optional components end up null.
         */
        public StageSnapshot(String id, String stageType, String shardKey, String status, int attempt, Instant leaseUntil,
                             Instant hardDeadlineAt, Instant nextRunAt, String inputHash, String checkpointKey,
                             String manifestKey, String manifestHash, String errorCode) {
            this(id, stageType, shardKey, status, attempt, leaseUntil, hardDeadlineAt, nextRunAt, inputHash,
                    checkpointKey, manifestKey, manifestHash, errorCode, null, null, null);
        }
    }

    /**
     * Plain counts with no bounds check that completedChunks stays between 0 and totalChunks. For
     * example, 3 done of 10 serializes as completed_chunks 3 and total_chunks 10.
     */
    public record AsrChunkProgress(
            @JsonProperty("completed_chunks") int completedChunks,
            @JsonProperty("total_chunks") int totalChunks) {}

    /**
     * Same shape as AsrChunkProgress, but it counts topic windows.
     */
    public record TopicWindowProgress(
            @JsonProperty("completed_windows") int completedWindows,
            @JsonProperty("total_windows") int totalWindows) {}

    /**
     * Each call limit sits beside the count already reserved against it. For example,
     * max_text_calls 20 with text_calls_reserved 5 leaves 15 unreserved, but the record itself
     * does no arithmetic.
     */
    public record BudgetSnapshot(
            @JsonProperty("max_text_calls") int maxTextCalls,
            @JsonProperty("text_calls_reserved") int textCallsReserved,
            @JsonProperty("max_asr_submissions") int maxAsrSubmissions,
            @JsonProperty("asr_calls_reserved") int asrCallsReserved) {}

    /**
     * Lists which operator actions a job allows. Each block reason string travels beside the flag
     * it explains, and maxAttempts is reported alongside the retry flag.
     */
    public record JobActions(
            @JsonProperty("can_cancel") boolean canCancel,
            @JsonProperty("can_retry") boolean canRetry,
            @JsonProperty("retry_block_reason") String retryBlockReason,
            @JsonProperty("max_attempts") int maxAttempts,
            @JsonProperty("can_resume_from_asr") boolean canResumeFromAsr,
            @JsonProperty("resume_from_asr_block_reason") String resumeFromAsrBlockReason) {
        /**
         * Four-field form: resume from ASR is always reported as unavailable, with the fixed
         * reason PREPARATION_NOT_READY.
         */
        public JobActions(
                boolean canCancel,
                boolean canRetry,
                String retryBlockReason,
                int maxAttempts) {
            this(
                    canCancel,
                    canRetry,
                    retryBlockReason,
                    maxAttempts,
                    false,
                    "PREPARATION_NOT_READY");
        }
    }

    /**
     * Full job view returned to clients. stateVersion is a long and generation an int.
     * resumedFromJobId appears in the JSON only when it is set.
     */
    public record JobSnapshot(
            String id,
            @JsonProperty("video_id") String videoId,
            int generation,
            String status,
            @JsonProperty("config_hash") String configHash,
            Map<String, Object> config,
            @JsonProperty("state_version") long stateVersion,
            List<StageSnapshot> stages,
            BudgetSnapshot budget,
            JobActions actions,
            @JsonProperty("created_at") Instant createdAt,
            @JsonProperty("updated_at") Instant updatedAt,
            @JsonProperty("resumed_from_job_id") @JsonInclude(JsonInclude.Include.NON_NULL) String resumedFromJobId) {
        /**
         * Twelve-argument form leaves resumedFromJobId null, so its key is omitted from output.
         */
        public JobSnapshot(String id, String videoId, int generation, String status,
                           String configHash, Map<String, Object> config, long stateVersion,
                           List<StageSnapshot> stages, BudgetSnapshot budget, JobActions actions,
                           Instant createdAt, Instant updatedAt) {
            this(id, videoId, generation, status, configHash, config, stateVersion, stages, budget, actions,
                    createdAt, updatedAt, null);
        }
    }

    /**
     * One page of jobs that echoes back the limit and offset used to fetch it; items may hold
     * fewer entries than limit.
     */
    public record JobPage(List<JobSnapshot> items, int limit, int offset) {}

    /**
     * A stage listed as ready with its job and next run time. requiredWorkerProtocol is boxed and
     * left out of JSON when null.
     */
    public record ReadyStage(
            String id,
            @JsonProperty("job_id") String jobId,
            @JsonProperty("stage_type") String stageType,
            @JsonProperty("shard_key") String shardKey,
            @JsonProperty("next_run_at") Instant nextRunAt,
            @JsonProperty("required_worker_protocol")
            @JsonInclude(JsonInclude.Include.NON_NULL) Integer requiredWorkerProtocol) {
        /**
         * Five-argument form leaves the protocol requirement unset, so it is not serialized.
         */
        public ReadyStage(String id, String jobId, String stageType, String shardKey, Instant nextRunAt) {
            this(id, jobId, stageType, shardKey, nextRunAt, null);
        }
    }

    /**
     * Points to one stage's output manifest by key and hash; a ClaimResult carries a list of
     * these.
     */
    public record ArtifactRef(
            @JsonProperty("stage_id") String stageId,
            @JsonProperty("stage_type") String stageType,
            @JsonProperty("shard_key") String shardKey,
            @JsonProperty("manifest_key") String manifestKey,
            @JsonProperty("manifest_hash") String manifestHash) {}

    /**
     * Answer to a ClaimRequest. outcome is a free string, and attempt is an Integer rather than an
     * int, so a result can come without an attempt number. The job, stage, source, checkpoint and
     * artifact fields sit in one response, and requiredWorkerProtocol is omitted from JSON when
     * null.
     */
    public record ClaimResult(
            String outcome,
            @JsonProperty("stage_id") String stageId,
            Integer attempt,
            @JsonProperty("run_token") String runToken,
            @JsonProperty("lease_until") Instant leaseUntil,
            @JsonProperty("hard_deadline_at") Instant hardDeadlineAt,
            @JsonProperty("job_id") String jobId,
            @JsonProperty("stage_type") String stageType,
            @JsonProperty("shard_key") String shardKey,
            @JsonProperty("source_key") String sourceKey,
            @JsonProperty("source_hash") String sourceHash,
            Map<String, Object> config,
            List<ArtifactRef> artifacts,
            @JsonProperty("checkpoint_key") String checkpointKey,
            @JsonProperty("checkpoint_hash") String checkpointHash,
            @JsonProperty("input_hash") String inputHash,
            @JsonProperty("video_id") String videoId,
            int generation,
            @JsonProperty("required_worker_protocol")
            @JsonInclude(JsonInclude.Include.NON_NULL) Integer requiredWorkerProtocol) {}

    /**
     * Pairs an outcome string with the stage's snapshot after an action on that stage.
     */
    public record StageActionResult(String outcome, StageSnapshot stage) {}

    /**
     * Internal full stage record. It carries the run token, worker id, checkpoint hash and owner
     * columns that StageSnapshot does not expose. It has no Jackson annotations, and
     * requiredWorkerProtocol is a primitive int, so it never holds null.
     */
    public record StageRow(
            String id, String jobId, String stageType, String shardKey, String status, int attempt,
            String runToken, String workerId, Instant leaseUntil, Instant hardDeadlineAt,
            Instant nextRunAt, String inputHash, String checkpointKey, String checkpointHash,
            String manifestKey, String manifestHash, String errorCode,
            String ownerType, String ownerId,
            Map<String, Object> diagnostic, Map<String, Object> textProgress,
            int requiredWorkerProtocol, AsrChunkProgress asrChunkProgress,
            TopicWindowProgress topicWindowProgress) {
        /**
         * Twenty-three-argument form sets only topicWindowProgress to null.
         */
        public StageRow(String id, String jobId, String stageType, String shardKey, String status, int attempt,
                        String runToken, String workerId, Instant leaseUntil, Instant hardDeadlineAt, Instant nextRunAt,
                        String inputHash, String checkpointKey, String checkpointHash, String manifestKey,
                        String manifestHash, String errorCode, String ownerType, String ownerId,
                        Map<String, Object> diagnostic, Map<String, Object> textProgress,
                        int requiredWorkerProtocol, AsrChunkProgress asrChunkProgress) {
            this(id, jobId, stageType, shardKey, status, attempt, runToken, workerId, leaseUntil, hardDeadlineAt,
                    nextRunAt, inputHash, checkpointKey, checkpointHash, manifestKey, manifestHash, errorCode,
                    ownerType, ownerId, diagnostic, textProgress, requiredWorkerProtocol, asrChunkProgress, null);
        }

        /**
         * Twenty-one-argument form sets requiredWorkerProtocol to 1 and asrChunkProgress to null
         * before chaining onward.
         */
        public StageRow(String id, String jobId, String stageType, String shardKey, String status, int attempt,
                        String runToken, String workerId, Instant leaseUntil, Instant hardDeadlineAt, Instant nextRunAt,
                        String inputHash, String checkpointKey, String checkpointHash, String manifestKey,
                        String manifestHash, String errorCode, String ownerType, String ownerId,
                        Map<String, Object> diagnostic, Map<String, Object> textProgress) {
            this(id, jobId, stageType, shardKey, status, attempt, runToken, workerId, leaseUntil, hardDeadlineAt,
                    nextRunAt, inputHash, checkpointKey, checkpointHash, manifestKey, manifestHash, errorCode,
                    ownerType, ownerId, diagnostic, textProgress, 1, null);
        }

        /**
         * Twenty-argument form adds a null textProgress and goes through the twenty-one-argument
         * form, so the protocol still ends at 1.
         */
        public StageRow(String id, String jobId, String stageType, String shardKey, String status, int attempt,
                        String runToken, String workerId, Instant leaseUntil, Instant hardDeadlineAt, Instant nextRunAt,
                        String inputHash, String checkpointKey, String checkpointHash, String manifestKey,
                        String manifestHash, String errorCode, String ownerType, String ownerId,
                        Map<String, Object> diagnostic) {
            this(id, jobId, stageType, shardKey, status, attempt, runToken, workerId, leaseUntil, hardDeadlineAt,
                    nextRunAt, inputHash, checkpointKey, checkpointHash, manifestKey, manifestHash, errorCode,
                    ownerType, ownerId, diagnostic, null);
        }

        /**
         * Nineteen-argument form. It goes to the 21-argument form with diagnostic and textProgress
         * null, then to 23 arguments with protocol 1 and asrChunkProgress null, then to the
         * canonical 24 with topicWindowProgress null.
         */
        public StageRow(String id, String jobId, String stageType, String shardKey, String status, int attempt,
                        String runToken, String workerId, Instant leaseUntil, Instant hardDeadlineAt, Instant nextRunAt,
                        String inputHash, String checkpointKey, String checkpointHash, String manifestKey,
                        String manifestHash, String errorCode, String ownerType, String ownerId) {
            this(id, jobId, stageType, shardKey, status, attempt, runToken, workerId, leaseUntil, hardDeadlineAt,
                    nextRunAt, inputHash, checkpointKey, checkpointHash, manifestKey, manifestHash, errorCode,
                    ownerType, ownerId, null, null);
        }
    }

    /**
     * Carries a StageRow together with its job id and a dbNow timestamp, so later checks can
     * compare stage times against that single value.
     */
    public record LockedStage(String jobId, StageRow stage, Instant dbNow) {}
}
