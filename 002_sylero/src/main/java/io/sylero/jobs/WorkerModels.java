/*
 * Defines the JSON shapes exchanged with workers and snapshot readers: registration input, session
 * identity, receipts and the executor snapshot with its per-worker, per-stage and per-resource
 * views. Snake_case names are mapped through JsonProperty. Optional fields are normalised in
 * constructors or omitted through NON_NULL, so older payloads without protocol or readiness data
 * still bind and serialise.
 */
package io.sylero.jobs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

public final class WorkerModels {
    private WorkerModels() {}

    /**
     * Slots is a boxed Integer, so a registration may leave it null. The versions list never stays
     * null after construction.
     */
    public record Registration(
            @JsonProperty("worker_id") String workerId,
            @JsonProperty("session_id") String sessionId,
            @JsonProperty("stage_types") List<String> stageTypes,
            Integer slots,
            @JsonProperty("target_job_id") String targetJobId,
            @JsonProperty("supported_protocol_versions")
            List<Integer> supportedProtocolVersions,
            @JsonProperty("analysis_readiness")
            AnalysisReadiness analysisReadiness
    ) {
        public Registration {
            // A missing list becomes [1]. A given list is copied into an unmodifiable one, so
            // later changes to the caller's list do not reach the record, and a null element makes
            // List.copyOf throw.
            supportedProtocolVersions = supportedProtocolVersions == null
                    ? List.of(1)
                    : List.copyOf(supportedProtocolVersions);
        }

        /**
         * Builds a registration limited to protocol 1, with no readiness data.
         */
        public Registration(String workerId, String sessionId,
                            List<String> stageTypes, Integer slots, String targetJobId) {
            this(workerId, sessionId, stageTypes, slots, targetJobId, List.of(1), null);
        }

        /**
         * Passes the caller's versions through the compact constructor, so null still becomes [1],
         * and readiness stays null.
         */
        public Registration(String workerId, String sessionId, List<String> stageTypes,
                            Integer slots, String targetJobId, List<Integer> supportedProtocolVersions) {
            this(workerId, sessionId, stageTypes, slots, targetJobId, supportedProtocolVersions, null);
        }
    }
    public record AnalysisReadiness(String asr, String text, String ocr) {}

    public record AnalysisReadinessCapability(@JsonProperty("analysis_readiness_supported")
                                              boolean analysisReadinessSupported) {}

    public record Session(@JsonProperty("worker_id") String workerId, @JsonProperty("session_id") String sessionId) {}

    /**
     * lastSeenAt and heartbeatTimeoutSeconds let a worker work out when it must next send a
     * heartbeat.
     */
    public record Receipt(
            String outcome,
            @JsonProperty("worker_id") String workerId,
            @JsonProperty("session_id") String sessionId,
            @JsonProperty("heartbeat_timeout_seconds") int heartbeatTimeoutSeconds,
            @JsonProperty("last_seen_at") Instant lastSeenAt
    ) {
        // Only registration receipts carry this flag; other receipts leave it absent.
        @JsonProperty("session_ready_supported")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        public Boolean sessionReadySupported() {
            // An outcome of "REGISTERED" gives true. Any other outcome, null included, gives null,
            // and NON_NULL then drops the field from the JSON.
            return "REGISTERED".equals(outcome) ? Boolean.TRUE : null;
        }
    }

    /**
     * Reports one worker's status and slot use. targetJobId is present when the worker registered
     * for a single job.
     */
    public record WorkerView(
            @JsonProperty("worker_id") String workerId,
            String status,
            @JsonProperty("stage_types") List<String> stageTypes,
            int slots,
            @JsonProperty("busy_slots") int busySlots,
            @JsonProperty("last_seen_at") Instant lastSeenAt,
            @JsonProperty("target_job_id") String targetJobId
    ) {}

    /**
     * Holds the totals for one stage type. reason is free text shown beside the counts.
     */
    public record StageView(
            @JsonProperty("stage_type") String stageType,
            @JsonProperty("online_workers") int onlineWorkers,
            @JsonProperty("total_slots") int totalSlots,
            @JsonProperty("busy_slots") int busySlots,
            @JsonProperty("available_slots") int availableSlots,
            String reason
    ) {}

    public record ResourceView(String name, int limit, @JsonProperty("in_use") int inUse) {}

    /**
     * analysisReadiness is omitted from the JSON when null, so readers without readiness support
     * see the same fields as before.
     */
    public record Snapshot(
            @JsonProperty("generated_at") Instant generatedAt,
            @JsonProperty("heartbeat_timeout_seconds") int heartbeatTimeoutSeconds,
            @JsonProperty("online_workers") int onlineWorkers,
            @JsonProperty("total_slots") int totalSlots,
            @JsonProperty("busy_slots") int busySlots,
            @JsonProperty("available_slots") int availableSlots,
            List<WorkerView> workers,
            List<StageView> stages,
            List<ResourceView> resources,
            @JsonProperty("analysis_readiness")
            @JsonInclude(JsonInclude.Include.NON_NULL)
            AnalysisReadiness analysisReadiness
    ) {
        /**
         * Keeps callers that have no readiness data working; they get a null field, which is left
         * out of the output.
         */
        public Snapshot(Instant generatedAt, int heartbeatTimeoutSeconds, int onlineWorkers,
                        int totalSlots, int busySlots, int availableSlots, List<WorkerView> workers,
                        List<StageView> stages, List<ResourceView> resources) {
            this(generatedAt, heartbeatTimeoutSeconds, onlineWorkers, totalSlots, busySlots,
                    availableSlots, workers, stages, resources, null);
        }
    }
}
