/*
 * Runs the manual clip plan API against a video analysed end to end through the driver: a plan
 * over a range of transcript utterance ids is created, revised, confirmed and exported, and
 * refused requests are checked to leave nothing behind. Every write carries an Idempotency-Key,
 * and the submission endpoints return the stored response for that key. Plans are bound to the
 * transcript's source fingerprint, and revisions and exports to a revision number plus plan hash,
 * so each step takes those values from the previous response.
 */
package io.sylero.manualclips;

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

/** A manual clip plan from transcript utterances, revised, confirmed and exported. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ManualClipPlanTest {
    @LocalServerPort int port;
    @Autowired Environment environment;
    /**
     * A fresh temporary directory per test holds the generated video file.
     */
    @TempDir Path dir;

    @Test
    void createsRevisesConfirmsAndExportsAPlan() {
        var d = AnalysisWorkerDriver.forTest(port, environment);
        String job = d.analyse(d.uploadVideo(AnalysisWorkerDriver.makeVideo(dir, 6))).jobId();
        // The fingerprint is sent with each create or revise call; a stale one is refused in the
        // second test.
        String fingerprint = d.get("/api/jobs/" + job + "/transcript").path("source").path("source_fingerprint").asText();
        String createKey = "c-" + UUID.randomUUID(), reviseKey = "r-" + UUID.randomUUID();
        JsonNode created = d.call("POST", "/api/jobs/" + job + "/manual-clip-plans", Map.of("source_fingerprint", fingerprint,
                "title", "Opening", "start_utterance_id", "u1", "end_utterance_id", "u2"), Map.of("Idempotency-Key", createKey)).expect(200);
        String plan = "/api/manual-clip-plans/" + created.path("plan_id").asText();
        // Revising names base revision 1 and its hash; success yields revision 2, while revision 1
        // stays readable below.
        JsonNode revised = d.call("POST", plan + "/revisions", Map.of("base_revision", 1, "base_plan_hash", created.path("plan_hash").asText(),
                "source_fingerprint", fingerprint, "title", "Middle", "start_utterance_id", "u2", "end_utterance_id", "u3"),
                Map.of("Idempotency-Key", reviseKey)).expect(200);
        assertThat(revised.path("revision").asLong()).isEqualTo(2);
        // Looking up by idempotency key returns a body equal to the original response.
        assertThat(d.get("/api/jobs/" + job + "/manual-clip-plan-submissions/" + createKey)).isEqualTo(created);
        assertThat(d.get(plan + "/revision-submissions/" + reviseKey)).isEqualTo(revised);
        JsonNode list = d.get("/api/jobs/" + job + "/manual-clip-plans?limit=5");
        assertThat(list.path("items").get(0).path("status").asText()).isEqualTo("DRAFT");
        assertThat(d.get(plan + "?revision=1").path("title").asText()).isEqualTo("Opening");

        String hash = revised.path("plan_hash").asText();
        Map<String, Object> exportBody = Map.of("revision", 2, "plan_hash", hash, "profile", "h264-aac-v1");
        // Exporting before confirmation is refused; only the error code is checked here.
        var early = d.call("POST", plan + "/exports", exportBody, Map.of("Idempotency-Key", "e-" + UUID.randomUUID()));
        assertThat(early.json().path("error_code").asText()).isEqualTo("MANUAL_CLIP_CONFIRMATION_REQUIRED");
        // Confirmation names revision and hash and accepts sentence boundaries; the range it
        // returns is what the export later uses.
        JsonNode confirmed = d.post(plan + "/confirm", Map.of("revision", 2, "plan_hash", hash, "accept_sentence_boundaries", true));
        assertThat(confirmed.path("status").asText()).isEqualTo("CONFIRMED");
        JsonNode range = confirmed.path("range");
        assertThat(d.get(plan).path("confirmed_revisions").toString()).isEqualTo("[2]");

        String exportKey = "e-" + UUID.randomUUID();
        JsonNode export = d.call("POST", plan + "/exports", exportBody, Map.of("Idempotency-Key", exportKey)).expect(200);
        // The exported clip's start and end equal the confirmed range.
        assertThat(export.path("clips").get(0).path("start_ms")).isEqualTo(range.path("start_ms"));
        assertThat(export.path("clips").get(0).path("end_ms")).isEqualTo(range.path("end_ms"));
        assertThat(d.get(plan + "/exports?limit=5").path("items").get(0).path("id")).isEqualTo(export.path("id"));
        assertThat(d.get(plan + "/export-submissions/" + exportKey).path("id")).isEqualTo(export.path("id"));
    }

    @Test
    void refusesARangeOutsideTheVideoAndBadQueries() {
        var d = AnalysisWorkerDriver.forTest(port, environment);
        String job = d.analyse(d.uploadVideo(AnalysisWorkerDriver.makeVideo(dir, 4))).jobId();
        String fingerprint = d.get("/api/jobs/" + job + "/transcript").path("source").path("source_fingerprint").asText();
        String plans = "/api/jobs/" + job + "/manual-clip-plans";
        // u9 is past the last utterance of the video, and u3..u1 runs backwards.
        for (var range : new String[][] {{"u2", "u9"}, {"u3", "u1"}}) {
            // Each bad range is posted with its own idempotency key.
            var refused = d.call("POST", plans, Map.of("source_fingerprint", fingerprint, "title", "Out",
                    "start_utterance_id", range[0], "end_utterance_id", range[1]), Map.of("Idempotency-Key", "x-" + UUID.randomUUID()));
            assertThat(refused.json().path("error_code").asText()).isEqualTo("MANUAL_CLIP_INVALID_RANGE");
        }
        // Neither refused range created a plan, so the list total is 0.
        assertThat(d.get(plans).path("total").asLong()).isZero();
        // A fingerprint that is not the transcript's is refused as a changed source.
        var stale = d.call("POST", plans, Map.of("source_fingerprint", AnalysisWorkerDriver.sha256("old"), "title", "T",
                "start_utterance_id", "u1", "end_utterance_id", "u1"), Map.of("Idempotency-Key", "x-" + UUID.randomUUID()));
        assertThat(stale.json().path("error_code").asText()).isEqualTo("MANUAL_CLIP_SOURCE_CHANGED");
        // A limit of 5 is accepted, but 51 is refused, as is a repeated limit parameter.
        assertThat(d.call("GET", plans + "?limit=51", null).status()).isEqualTo(400);
        assertThat(d.call("GET", plans + "?limit=5&limit=6", null).status()).isEqualTo(400);
        // An unknown plan id gives 404.
        assertThat(d.call("GET", "/api/manual-clip-plans/" + UUID.randomUUID(), null).status()).isEqualTo(404);
    }
}
