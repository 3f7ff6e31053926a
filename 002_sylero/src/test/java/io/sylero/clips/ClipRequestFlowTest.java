/*
 * Exercises the clip request API against a running server, with AnalysisWorkerDriver and
 * ClipWorker acting as the outside analysis and planning worker. The first test takes one request
 * from PLAN_READY through a plan edit, a manual review, confirmation, an export and its OTIO
 * timeline. It then cancels and resumes a second request and pages the job's request history. The
 * second test checks that bad worker plans, stale edits, empty confirmations, malformed queries
 * and reused idempotency keys are refused. The third publishes a visual rough cut with a recorded
 * model call and extracted frames, then probes each capability endpoint.
 */
package io.sylero.clips;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.support.AnalysisWorkerDriver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/** A clip request on an analysed job, planned by the worker, edited, reviewed, confirmed and exported. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ClipRequestFlowTest {
    @LocalServerPort int port;
    @Autowired Environment environment;
    @TempDir Path dir;

    @Test
    void plansEditsReviewsConfirmsAndExports() {
        // Uploads a generated test video and runs its analysis. planReady then has the worker
        // publish a plan, leaving the request PLAN_READY at revision 0.
        var d = AnalysisWorkerDriver.forTest(port, environment);
        String job = d.analyse(d.uploadVideo(AnalysisWorkerDriver.makeVideo(dir, 6))).jobId();
        JsonNode request = ClipWorker.planReady(d, job);
        String id = request.path("id").asText(), base = "/api/clip-requests/" + id;
        assertThat(request.path("status").asText()).isEqualTo("PLAN_READY");
        assertThat(d.get("/api/jobs/" + job + "/clip-requests").path("items").findValuesAsString("id")).contains(id);
        assertThat(d.get(base + "/progress?include_queue_reason=true").path("stage").path("status").asText()).isEqualTo("SUCCEEDED");

        // The first planned output is deep-copied before being enabled and retitled, so the
        // request JSON stays intact. The second output is sent unchanged.
        ObjectNode main = (ObjectNode) request.path("plan").path("outputs").get(0).deepCopy();
        main.put("enabled", true).put("title", "The blender");
        // The edit names base revision 0, the worker's plan, and saving it yields revision 1.
        JsonNode saved = d.call("PUT", base + "/plan", Map.of("base_revision", 0,
                "outputs", List.of(main, request.path("plan").path("outputs").get(1))), Map.of()).expect(200);
        assertThat(saved.path("revision").asLong()).isEqualTo(1);
        // The review id doubles as the Idempotency-Key, and the same id later fetches the stored
        // review.
        String reviewId = UUID.randomUUID().toString();
        // The review cites the saved revision and plan_hash. It covers o-more, the NEEDS_REVIEW
        // output, and accepts its sentence boundaries.
        JsonNode review = d.call("POST", base + "/manual-reviews", Map.of("base_revision", 1, "plan_hash", saved.path("plan_hash").asText(),
                "outputs", List.of(Map.of("output_id", "o-more", "note", "Keep it", "accept_sentence_boundaries", true))),
                Map.of("Idempotency-Key", reviewId)).expect(200);
        assertThat(d.get(base + "/manual-reviews/" + reviewId).path("review_hash")).isEqualTo(review.path("review_hash"));
        String planHash = saved.path("plan_hash").asText(), reviewHash = review.path("review_hash").asText();
        // Confirmation names revision 2, the one after the review, together with the plan and
        // review hashes. The answer lists only that revision as confirmed.
        Map<String, Object> exact = Map.of("revision", 2, "plan_hash", planHash, "manual_review_hash", reviewHash);
        assertThat(d.post(base + "/confirm", exact).path("confirmed_revisions").toString()).isEqualTo("[2]");

        // The export repeats the confirmed revision and both hashes and names an encoding profile.
        // Both outputs come back as clips in order, o-main then o-more.
        JsonNode export = d.post(base + "/exports", Map.of("revision", 2, "plan_hash", planHash,
                "manual_review_hash", reviewHash, "profile", "h264-aac-v1"));
        assertThat(export.path("clips").findValuesAsString("segment_id")).containsExactly("o-main", "o-more");
        assertThat(d.get(base + "/exports").path("items").get(0).path("id")).isEqualTo(export.path("id"));
        // The OTIO timeline of one output is fetched for the confirmed revision and both hashes.
        // Its name is the title set in the edit.
        var otio = d.call("GET", base + "/revisions/2/outputs/o-main/timeline.otio?plan_hash=" + planHash
                + "&manual_review_hash=" + reviewHash, null);
        assertThat(otio.expect(200).path("OTIO_SCHEMA").asText()).isEqualTo("Timeline.1");
        assertThat(otio.json().path("name").asText()).isEqualTo("The blender");

        // A second request is cancelled and then resumed under its own key. The resumed request is
        // a new, queued request that points back at the cancelled one.
        String other = ClipWorker.create(d, job, Map.of("instruction", "Cut the ending")).path("id").asText();
        assertThat(d.post("/api/clip-requests/" + other + "/cancel", Map.of()).path("status").asText()).isEqualTo("CANCELLED");
        JsonNode resumed = d.call("POST", "/api/clip-requests/" + other + "/resume", Map.of("max_text_calls", 3),
                Map.of("Idempotency-Key", "r-" + UUID.randomUUID())).expect(200);
        assertThat(resumed.path("resumed_from_request_id").asText()).isEqualTo(other);
        assertThat(resumed.path("status").asText()).isEqualTo("QUEUED");

        // Each history page holds two items, newest first: the resumed and cancelled requests,
        // then, through next_cursor, the first request.
        JsonNode first = d.get("/api/jobs/" + job + "/clip-request-history?limit=2");
        JsonNode next = d.get("/api/jobs/" + job + "/clip-request-history?limit=2&cursor=" + first.path("next_cursor").asText());
        assertThat(first.path("items").findValuesAsString("id")).containsExactly(resumed.path("id").asText(), other);
        assertThat(next.path("items").findValuesAsString("id")).containsExactly(id);
    }

    /** The worker's plan is checked by ClipPlanValidator; edits, reviews and queries are checked too. */
    @Test
    void refusesInvalidPlansAndRequests() {
        var d = AnalysisWorkerDriver.forTest(port, environment);
        String job = d.analyse(d.uploadVideo(AnalysisWorkerDriver.makeVideo(dir, 6))).jobId();
        // Creates a request without planning it, so the test can claim its stage and publish plans
        // by hand.
        JsonNode request = ClipWorker.create(d, job, Map.of("instruction", "Cut the blender part"));
        var claim = ClipWorker.claim(d, job, request.path("stage").path("id").asText());
        Map<String, Object> plan = ClipWorker.plan(request, claim.config().path("clip_request").path("text_model_id").asText());
        // An automatic plan may not enable an output, nor cut a part off its ASR boundaries.
        var enabled = new java.util.LinkedHashMap<>(plan);
        // Only the first output's enabled flag differs from the valid plan, which is published
        // successfully afterwards.
        enabled.put("outputs", List.of(withEntry(((List<?>) plan.get("outputs")).get(0), "enabled", true), ((List<?>) plan.get("outputs")).get(1)));
        assertThat(ClipWorker.publish(d, claim, enabled).status()).isEqualTo(400);
        // A plan holding only a schema version is refused as INVALID_CLIP_PLAN. The claim stays
        // usable, since the unchanged plan is then accepted.
        assertThat(ClipWorker.publish(d, claim, Map.of("schema_version", "1.0")).json().path("error_code").asText()).isEqualTo("INVALID_CLIP_PLAN");
        ClipWorker.publish(d, claim, plan).expect(200);
        String base = "/api/clip-requests/" + request.path("id").asText();

        // The published plan is at revision 0, so base revision 1 conflicts.
        var stale = d.call("PUT", base + "/plan", Map.of("base_revision", 1, "outputs", List.of()), Map.of());
        assertThat(stale.json().path("error_code").asText()).isEqualTo("CLIP_PLAN_REVISION_CONFLICT");
        // Every output of the automatic plan is disabled, so confirming revision 0 has nothing
        // selected.
        var noSelection = d.call("POST", base + "/confirm", Map.of("revision", 0, "plan_hash", d.get(base).path("plan_hash").asText()), Map.of());
        assertThat(noSelection.json().path("error_code").asText()).isEqualTo("CLIP_PLAN_EMPTY_SELECTION");
        // The boolean query value is case-sensitive: TRUE is refused where true is accepted. A
        // history limit of 0 is out of range.
        assertThat(d.call("GET", base + "/progress?include_queue_reason=TRUE", null).status()).isEqualTo(400);
        assertThat(d.call("GET", "/api/jobs/" + job + "/clip-request-history?limit=0", null).status()).isEqualTo(400);
        // One Idempotency-Key reused with a different instruction gives IDEMPOTENCY_CONFLICT, and
        // a blank instruction is refused.
        var key = Map.of("Idempotency-Key", "same-" + UUID.randomUUID());
        d.call("POST", "/api/jobs/" + job + "/clip-requests", Map.of("instruction", "A"), key).expect(200);
        var conflict = d.call("POST", "/api/jobs/" + job + "/clip-requests", Map.of("instruction", "B"), key);
        assertThat(conflict.json().path("error_code").asText()).isEqualTo("IDEMPOTENCY_CONFLICT");
        assertThat(d.call("POST", "/api/jobs/" + job + "/clip-requests", Map.of("instruction", " "),
                Map.of("Idempotency-Key", "k-" + UUID.randomUUID())).status()).isEqualTo(400);
    }

    /** A visual rough cut publishes its frames with a visual model call; the frames are then served. */
    @Test
    void servesVisualRoughCutFramesAndAnswersEveryCapability() throws Exception {
        var d = AnalysisWorkerDriver.forTest(port, environment);
        Path video = AnalysisWorkerDriver.makeVideo(dir, 6);
        // Analysis runs with visual_provider none; the test, acting as the worker, supplies the
        // frames and the visual review itself.
        String job = d.analyse(d.uploadVideo(video), Map.of("visual_provider", "none"), null).jobId();
        JsonNode request = ClipWorker.create(d, job, Map.of("instruction", "A short visual rough cut",
                "max_text_calls", 4, "output_policy", "whole_video_visual_rough_cut_v1"));
        var claim = ClipWorker.claim(d, job, request.path("stage").path("id").asText());
        JsonNode config = claim.config().path("clip_request");
        // The second utterance bounds the candidate, and frames are taken at its start and at its
        // midpoint.
        JsonNode cue = request.path("utterances").get(1);
        long start = cue.path("start_ms").asLong(), end = cue.path("end_ms").asLong();

        // The model call is recorded as a worker would record it. Its response artifact is written
        // first. The call is then reserved under the claim's stage, attempt and run token, with
        // the call id's hash as input hash. Finally it moves to DISPATCHING, then to SUCCEEDED
        // with the response key and hash.
        String call = "vision-" + UUID.randomUUID(), input = AnalysisWorkerDriver.sha256(call);
        var response = d.write(claim, "provider_response", "provider-responses/" + call + ".json", "{}".getBytes());
        Map<String, Object> credential = Map.of("stage_id", claim.stageId(), "attempt", claim.attempt(), "run_token", claim.runToken());
        d.post("/internal/model-calls/reserve", with(credential, Map.of("request_id", call, "input_hash", input,
                "operation_key", "clip-vision-" + input, "model_id", config.path("visual_model_id").asText(), "kind", "TEXT")));
        d.post("/internal/model-calls/" + call + "/update", with(credential, Map.of("status", "DISPATCHING")));
        d.post("/internal/model-calls/" + call + "/update", with(credential, Map.of("status", "SUCCEEDED",
                "response_key", response.key(), "response_hash", response.sha256())));

        var artifacts = new java.util.ArrayList<AnalysisWorkerDriver.Artifact>();
        var frames = new java.util.ArrayList<Map<String, Object>>();
        // Each frame is cut from the source with ffmpeg at the given millisecond, converted to
        // seconds for -ss, and stored as a clip_visual_frame artifact. It is described with its
        // hash, its size and the same time for request, timestamp and PTS under a 1/1000 time
        // base.
        for (long at : List.of(start, (start + end) / 2)) {
            Path jpg = dir.resolve(at + ".jpg");
            new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-ss", String.valueOf(at / 1000.0), "-i", video.toString(),
                    "-frames:v", "1", jpg.toString()).inheritIO().start().waitFor();
            byte[] bytes = Files.readAllBytes(jpg);
            // Ids run f0001 and f0002, so f0001 is served below and f0005 is not found.
            String frameId = "f000" + (frames.size() + 1);
            artifacts.add(d.write(claim, "clip_visual_frame", "visual-frames/" + frameId + ".jpg", bytes));
            frames.add(Map.of("frame_id", frameId, "requested_ms", at, "timestamp_ms", at, "source_pts", at,
                    "source_time_base", "1/1000", "sha256", AnalysisWorkerDriver.sha256(bytes), "bytes", bytes.length,
                    "width", 320, "height", 240));
        }
        // The plan keeps the worker's fields but has one goal and one FOUND output on the same
        // cue. Its provenance carries the visual review, which cites the frames.
        Map<String, Object> plan = new java.util.LinkedHashMap<>(ClipWorker.plan(request, config.path("text_model_id").asText()));
        plan.put("goals", List.of(Map.of("goal_id", "montage", "description", "Rough cut")));
        plan.put("outputs", List.of(ClipWorker.output("cut", "montage", "FOUND", cue, List.of())));
        plan.put("provenance", with((Map<String, Object>) plan.get("provenance"), Map.of("prompt_version", "rough-cut-visual-v1",
                "visual_review", Map.of("status", "SUPPORTED", "question", "Is the blender shown?", "summary", "Yes",
                        "candidate", Map.of("start_ms", start, "end_ms", end), "frames", frames))));
        artifacts.add(d.writeJson(claim, "clip_plan", "clip-plan.json", plan));
        // A single completion publishes both frames and the plan.
        d.tryComplete(claim, artifacts, Map.of()).expect(200);

        var frame = d.call("GET", "/api/clip-requests/" + request.path("id").asText() + "/visual-frames/f0001", null);
        assertThat(frame.status()).isEqualTo(200);
        assertThat(frame.body().length()).isGreaterThan(100);
        assertThat(d.call("GET", "/api/clip-requests/" + request.path("id").asText() + "/visual-frames/f0005", null).status()).isEqualTo(404);

        // Each probe answers a boolean named after it, with hyphens turned into underscores, plus
        // an integer worker_protocol. For example, visual-rough-cut gives
        // visual_rough_cut_supported.
        for (String probe : List.of("anchor-context", "single-montage", "whole-video-rough-cut", "whole-video-rough-cut-context",
                "whole-video-rough-cut-bridge", "whole-video-rough-cut-duration", "whole-video-rough-cut-shared",
                "whole-video-rough-cut-options", "whole-video-rough-cut-repair", "whole-video-rough-cut-opening",
                "whole-video-rough-cut-exclusions", "whole-video-rough-cut-duration-phrases", "whole-video-rough-cut-contiguous",
                "whole-video-rough-cut-source-trim", "independent-review", "visual-rough-cut", "visual-rough-cut-guidance",
                "visual-rough-cut-comparison", "visual-rough-cut-evidence", "visual-rough-cut-long-cue", "visual-rough-cut-focus",
                "visual-rough-cut-screen")) {
            JsonNode answer = d.get("/api/clip-capabilities/" + probe);
            assertThat(answer.path(probe.replace('-', '_') + "_supported").isBoolean()).as(probe).isTrue();
            assertThat(answer.path("worker_protocol").isInt()).isTrue();
        }
    }

    /**
     * Merges two maps into a new ordered map, where keys in more override base; for example, it
     * adds a status to the claim credential.
     */
    private static Map<String, Object> with(Map<String, Object> base, Map<String, Object> more) {
        var all = new java.util.LinkedHashMap<>(base);
        all.putAll(more);
        return all;
    }

    /**
     * Casts a plan output held as a plain object to a map and returns a copy with one key set,
     * leaving the shared plan untouched.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> withEntry(Object map, String key, Object value) {
        return with((Map<String, Object>) map, Map.of(key, value));
    }
}
