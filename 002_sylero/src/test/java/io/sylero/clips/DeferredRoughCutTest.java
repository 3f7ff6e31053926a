/*
 * Tests the per-job deferred rough cut reservation. A brief posted before the SEGMENT and TIMELINE
 * stages have run is held as WAITING. Once those stages finish, a scan submits it as a whole-video
 * rough cut clip request. The first test also shows that a job holds one active reservation and
 * that cancelling can be repeated. The second checks refusals for too few text calls, a stale
 * generation, a malformed Idempotency-Key and an unknown job.
 */
package io.sylero.clips;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.support.AnalysisWorkerDriver;

import java.nio.file.Path;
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

/** A rough cut reserved while the analysis runs is submitted by the scan once the job is ready. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class DeferredRoughCutTest {
    @LocalServerPort int port;
    @Autowired Environment environment;
    @TempDir Path dir;

    @Test
    void scanStartsTheRoughCutWhenTheAnalysisIsReady() {
        // Only MEDIA and ASR are run, so the reservation is made before SEGMENT and TIMELINE.
        var d = AnalysisWorkerDriver.forTest(port, environment);
        String video = d.uploadVideo(AnalysisWorkerDriver.makeVideo(dir, 6));
        JsonNode asset = d.get("/api/videos/" + video);
        String job = d.createJob(video, Map.of(), null);
        d.runStage(job, "MEDIA");
        d.runStage(job, "ASR");
        String base = "/api/jobs/" + job + "/deferred-rough-cut";
        // The brief pins the video, its content hash and the job's current generation, and allows
        // four text calls.
        Map<String, Object> brief = brief(asset, d.get("/api/jobs/" + job).path("generation").asInt(), 4);
        JsonNode armed = arm(d, base, brief).expect(200);
        assertThat(armed.path("status").asText()).isEqualTo("WAITING");
        assertThat(d.get(base).path("request").path("id")).isEqualTo(armed.path("id"));
        // A second reservation for the same job is refused while the first one waits, even with
        // the same brief under a new key.
        assertThat(arm(d, base, brief).json().path("error_code").asText()).isEqualTo("DEFERRED_ROUGH_CUT_ACTIVE");

        d.runStage(job, "SEGMENT");
        d.runStage(job, "TIMELINE");
        JsonNode current = d.get(base).path("request");
        // The scan runs on its own, so the test polls up to 60 times with sleep(250) between reads
        // before asserting SUBMITTED.
        for (int i = 0; i < 60 && !"SUBMITTED".equals(current.path("status").asText()); i++) {
            AnalysisWorkerDriver.sleep(250);
            current = d.get(base).path("request");
        }
        assertThat(current.path("status").asText()).isEqualTo("SUBMITTED");
        // The submitted request carries the whole-video rough cut policy and the brief's
        // instruction unchanged.
        JsonNode clip = d.get("/api/clip-requests/" + current.path("clip_request_id").asText());
        assertThat(clip.path("output_policy").asText()).isEqualTo("whole_video_rough_cut_v1");
        assertThat(clip.path("instruction").asText()).isEqualTo(brief.get("instruction"));

        // A second job on the same video gets its own reservation, which is then cancelled.
        // Cancelling it again still answers CANCELLED.
        String other = d.createJob(video, Map.of(), null), otherBase = "/api/jobs/" + other + "/deferred-rough-cut";
        Map<String, Object> otherBrief = brief(asset, d.get("/api/jobs/" + other).path("generation").asInt(), 4);
        String id = arm(d, otherBase, otherBrief).expect(200).path("id").asText();
        assertThat(d.post(otherBase + "/" + id + "/cancel", Map.of()).path("status").asText()).isEqualTo("CANCELLED");
        assertThat(d.post(otherBase + "/" + id + "/cancel", Map.of()).path("status").asText()).isEqualTo("CANCELLED");
        assertThat(d.get(otherBase).path("request").path("status").asText()).isEqualTo("CANCELLED");
    }

    @Test
    void refusesAnInvalidOrMismatchedReservation() {
        var d = AnalysisWorkerDriver.forTest(port, environment);
        String video = d.uploadVideo(AnalysisWorkerDriver.makeVideo(dir, 4));
        JsonNode asset = d.get("/api/videos/" + video);
        String job = d.createJob(video, Map.of(), null), base = "/api/jobs/" + job + "/deferred-rough-cut";
        int generation = d.get("/api/jobs/" + job).path("generation").asInt();
        // A whole-video rough cut needs at least two text requests.
        assertThat(arm(d, base, brief(asset, generation, 1)).json().path("error_code").asText()).isEqualTo("INVALID_CLIP_REQUEST");
        // A generation one past the job's current one counts as a changed scope.
        assertThat(arm(d, base, brief(asset, generation + 1, 4)).json().path("error_code").asText())
                .isEqualTo("DEFERRED_ROUGH_CUT_SCOPE_CHANGED");
        // The Idempotency-Key must be a UUID.
        assertThat(d.call("POST", base, brief(asset, generation, 4), Map.of("Idempotency-Key", "not-a-uuid")).status()).isEqualTo(400);
        assertThat(d.call("GET", "/api/jobs/" + UUID.randomUUID() + "/deferred-rough-cut", null).status()).isEqualTo(404);
        // None of the refused posts left a reservation behind, so the job's request is null.
        assertThat(d.get(base).path("request").isNull()).isTrue();
    }

    /**
     * Builds the POST body with Map.of, which rejects null values, so every field must be present.
     */
    private static Map<String, Object> brief(JsonNode asset, int generation, int calls) {
        return Map.of("video_id", asset.path("id").asText(), "video_sha256", asset.path("content_hash").asText(),
                "generation", generation, "instruction", "A one-minute rough cut", "max_text_calls", calls);
    }

    /**
     * Posts the brief under a fresh UUID key, so repeated calls are never replays of one another.
     * The response is returned unchecked.
     */
    private static AnalysisWorkerDriver.Response arm(AnalysisWorkerDriver d, String base, Map<String, Object> brief) {
        return d.call("POST", base, brief, Map.of("Idempotency-Key", UUID.randomUUID().toString()));
    }
}
