/*
 * Decides whether a job may be retried or resumed from ASR. Each check returns a blocking reason
 * code, or null when the action is allowed. Both checks look at the job status and its stage rows,
 * and resume also reads the job config.
 */
package io.sylero.jobs;

import java.util.List;
import java.util.Map;
import java.util.Set;

final class AnalysisRecoveryPolicy {
    private AnalysisRecoveryPolicy() {}

    static String retryBlockReason(String status, List<JobModels.StageRow> stages, int maxAttempts) {
        var failed = stages.stream().filter(stage -> "FAILED".equals(stage.status())).toList();
        // Retry needs a FAILED job with at least one FAILED stage. Text-recovery exhaustion is
        // checked before attempts, so it wins when both apply.
        if (!"FAILED".equals(status) || failed.isEmpty()) return "JOB_NOT_RETRYABLE";
        // A null error code is mapped to "" because Set.of(...).contains(null) throws
        // NullPointerException.
        if (failed.stream().anyMatch(stage -> Set.of("TEXT_RETRIES_EXHAUSTED", "TEXT_RETRY_DEADLINE_EXCEEDED")
                .contains(stage.errorCode() == null ? "" : stage.errorCode()))) return "TEXT_RECOVERY_EXHAUSTED";
        // With maxAttempts 3, a failed stage on attempt 3 blocks with ATTEMPTS_EXHAUSTED. On
        // attempt 2 the result is null and retry is allowed.
        return failed.stream().anyMatch(stage -> stage.attempt() >= maxAttempts) ? "ATTEMPTS_EXHAUSTED" : null;
    }

    static String resumeBlockReason(String status, Map<String, Object> config, List<JobModels.StageRow> stages) {
        if (!"topics".equals(config.get("analysis_mode"))) return "RESUME_REQUIRES_TOPICS";
        if (!Set.of("FAILED", "CANCELLED", "REVIEW_READY").contains(status)) return "JOB_NOT_RESUMABLE";
        if (!(config.get("asr_model") instanceof String model && model.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")))
            return "PREPARATION_SOURCE_INVALID";
        for (String type : List.of("MEDIA", "ASR")) {
            var matches = stages.stream().filter(row -> type.equals(row.stageType())).toList();
            // MEDIA and ASR each need exactly one row, on shard "0", that SUCCEEDED; a duplicate
            // or missing row fails here.
            if (matches.size() != 1 || !"0".equals(matches.getFirst().shardKey())
                    || !"SUCCEEDED".equals(matches.getFirst().status())) return "PREPARATION_NOT_READY";
            var stage = matches.getFirst();
            // The stage must be owned by this analysis job, and its manifest key must be built
            // from its own IDs, as in jobs/j1/stages/s1/attempts/2/<runToken>/manifest.json.
            if (!"ANALYSIS".equals(stage.ownerType()) || !stage.jobId().equals(stage.ownerId())
                    || stage.attempt() < 1 || stage.runToken() == null
                    || !stage.runToken().matches("[A-Za-z0-9_-]{16,64}")
                    || stage.manifestHash() == null
                    || !stage.manifestHash().matches("[0-9a-f]{64}")
                    || !("jobs/" + stage.jobId() + "/stages/" + stage.id() + "/attempts/"
                        + stage.attempt() + "/" + stage.runToken() + "/manifest.json").equals(stage.manifestKey()))
                return "PREPARATION_SOURCE_INVALID";
        }
        return null;
    }
}
