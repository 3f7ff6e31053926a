package io.sylero.clips;

import io.sylero.support.AnalysisWorkerDriver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tools.jackson.databind.JsonNode;

/**
 * Acts as the outside worker for a clip request's planning stage (on top of AnalysisWorkerDriver):
 * claims the request's SEGMENT stage and publishes a clip_plan that ClipPlanValidator accepts.
 */
public final class ClipWorker {
    private ClipWorker() {}

    /** POST /api/jobs/{job}/clip-requests with a fresh Idempotency-Key. */
    public static JsonNode create(AnalysisWorkerDriver d, String jobId, Map<String, Object> body) {
        return d.call("POST", "/api/jobs/" + jobId + "/clip-requests", body,
                Map.of("Idempotency-Key", "cr-" + UUID.randomUUID())).expect(200);
    }

    /**
     * An automatic intent plan: goal "main" FOUND on the second utterance, goal "more" NEEDS_REVIEW
     * on the third, the first excluded, nothing enabled.
     */
    public static Map<String, Object> plan(JsonNode request, String textModel) {
        JsonNode u = request.path("utterances");
        Map<String, Object> plan = new LinkedHashMap<>();
        plan.put("schema_version", "1.0");
        plan.put("request_id", request.path("id").asText());
        plan.put("job_id", request.path("job_id").asText());
        plan.put("video_id", request.path("video_id").asText());
        plan.put("source_hash", request.path("source").path("video_sha256").asText());
        plan.put("transcript_hash", request.path("source").path("transcript_hash").asText());
        plan.put("duration_ms", request.path("source").path("duration_ms").asLong());
        plan.put("instruction", request.path("instruction").asText());
        plan.put("goals", List.of(Map.of("goal_id", "main", "description", "The main part"),
                Map.of("goal_id", "more", "description", "Maybe the ending")));
        plan.put("constraints", Map.of("keep_explanation_complete", true, "exclude", List.of()));
        plan.put("outputs", List.of(output("o-main", "main", "FOUND", u.get(1), List.of(
                Map.of("utterance_id", u.get(0).path("utterance_id").asText(), "reason", "intro"))),
                output("o-more", "more", "NEEDS_REVIEW", u.get(2), List.of())));
        plan.put("provenance", Map.of("text_model_id", textModel, "prompt_version", "intent-clips-v1",
                "retrieval_mode", "bm25", "index_hash", AnalysisWorkerDriver.sha256("index")));
        return plan;
    }

    static Map<String, Object> output(String id, String goal, String status, JsonNode utterance, List<?> excluded) {
        String uid = utterance.path("utterance_id").asText();
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("output_id", id);
        output.put("goal_id", goal);
        output.put("title", "Clip " + id);
        output.put("status", status);
        output.put("reason", "Chosen from the transcript");
        output.put("enabled", false);
        output.put("parts", List.of(Map.of("start_utterance_id", uid, "end_utterance_id", uid,
                "start_ms", utterance.path("start_ms").asLong(), "end_ms", utterance.path("end_ms").asLong())));
        output.put("excluded", excluded);
        output.put("evidence_utterance_ids", List.of(uid));
        return output;
    }

    /** Claims this exact stage (a job may hold several READY stages of one type). */
    public static AnalysisWorkerDriver.Claim claim(AnalysisWorkerDriver d, String jobId, String stageId) {
        JsonNode claim = d.post("/internal/stages/claim", Map.of("stage_id", stageId, "worker_id", d.workerId,
                "claim_request_id", UUID.randomUUID().toString(), "job_id", jobId, "session_id", d.sessionId()));
        if (!"CLAIMED".equals(claim.path("outcome").asText())) throw new AssertionError("Not claimed: " + claim);
        return new AnalysisWorkerDriver.Claim(claim);
    }

    /** Completes the claimed planning stage with this plan; the answer is returned, not checked. */
    public static AnalysisWorkerDriver.Response publish(AnalysisWorkerDriver d, AnalysisWorkerDriver.Claim claim, Object plan) {
        return d.tryComplete(claim, List.of(d.writeJson(claim, "clip_plan", "clip-plan.json", plan)), Map.of());
    }

    /** Creates an intent clip request on an analysed job and plans it as the worker: PLAN_READY at revision 0. */
    public static JsonNode planReady(AnalysisWorkerDriver d, String jobId) {
        JsonNode request = create(d, jobId, Map.of("instruction", "Cut the part about the blender", "max_text_calls", 4));
        AnalysisWorkerDriver.Claim claim = claim(d, jobId, request.path("stage").path("id").asText());
        publish(d, claim, plan(request, claim.config().path("clip_request").path("text_model_id").asText())).expect(200);
        return d.get("/api/clip-requests/" + request.path("id").asText());
    }
}
