/*
 * Immutable records that describe a video package. A Plan for one export holds its Clips, and each
 * Clip carries its source parts plus an Execution of stage, attempt, run token and manifest data.
 */
package io.sylero.exports;

import io.sylero.jobs.ArtifactVerifier;

import java.util.List;

public final class ExportVideoModels {
    private ExportVideoModels() {}
    public record Plan(String exportId, String jobId, String videoId, String sourceVideoHash,
            String snapshotHash, long approvedRevision, String profile, String clipRequestId,
            List<Clip> clips, String manualClipPlanId) {
        /**
         * List.copyOf snapshots the clip list, so later changes to the caller's list don't show
         * through. It throws on a null list or a null element.
         */
        public Plan { clips = List.copyOf(clips); }
        /**
         * Shorter form for callers that have no manual clip plan ID; manualClipPlanId is set to
         * null.
         */
        public Plan(String exportId, String jobId, String videoId, String sourceVideoHash,
                String snapshotHash, long approvedRevision, String profile, String clipRequestId,
                List<Clip> clips) {
            this(exportId, jobId, videoId, sourceVideoHash, snapshotHash, approvedRevision,
                    profile, clipRequestId, clips, null);
        }
    }
    public record Clip(String clipId, String segmentId, String title, long startMs, long endMs,
            long durationMs, List<ArtifactVerifier.SourcePart> parts, long sizeBytes,
            String contentHash, Execution execution) {
        /**
         * Makes the same defensive copy for parts, with the same rejection of nulls.
         */
        public Clip { parts = List.copyOf(parts); }
    }
    public record Execution(String stageId, int attempt, String runToken, String inputHash,
            String manifestKey, String manifestHash) {}
}
