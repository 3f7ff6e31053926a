/*
 * Drives a paper-cut suggestion on a planned clip through the HTTP API and the worker's SEGMENT
 * stage. A video is uploaded and analysed, and ClipWorker.planReady yields a clip request whose
 * plan_hash and utterances anchor every suggestion body. The first suggestion is queued under an
 * idempotency key, found again by that key, claimed by the worker and completed; a refused answer
 * comes before the accepted one. Later requests check cancellation while queued, reuse of a key
 * with a different body, an empty instruction and a stale base revision.
 */
package io.sylero.agent;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.clips.ClipWorker;
import io.sylero.support.AnalysisWorkerDriver;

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

/** A paper-cut suggestion on a planned clip, answered by the worker's SEGMENT stage (protocol 8). */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class PaperCutSuggestionTest {
    @LocalServerPort int port;
    @Autowired Environment environment;
    @TempDir Path dir;

    @Test
    void suggestsACutAndCancelsAnother() {
        var d = AnalysisWorkerDriver.forTest(port, environment);
        // The capabilities endpoint reports worker protocol 8.
        assertThat(d.get("/api/clip-capabilities/paper-cut-suggestions").path("worker_protocol").asInt()).isEqualTo(8);
        String job = d.analyse(d.uploadVideo(AnalysisWorkerDriver.makeVideo(dir, 6))).jobId();
        // The returned clip request holds the utterance list and the plan_hash that each request
        // below quotes.
        JsonNode request = ClipWorker.planReady(d, job);
        String clip = "/api/clip-requests/" + request.path("id").asText();
        // The second utterance is the one kept in the draft and marked as evidence.
        String kept = request.path("utterances").get(1).path("utterance_id").asText();
        // The body pins revision 0 and the plan's hash. Its single row marks the kept utterance as
        // evidence and not as an anchor, with a 60000 ms target.
        Map<String, Object> body = Map.of("base_revision", 0, "plan_hash", request.path("plan_hash").asText(),
                "output_id", "o-main", "instruction", "Make it shorter", "target_ms", 60000,
                "rows", List.of(Map.of("utterance_id", kept, "part_index", 0, "evidence", true, "anchor", false)));
        String key = UUID.randomUUID().toString();
        JsonNode created = d.call("POST", clip + "/paper-cut-suggestions", body, Map.of("Idempotency-Key", key)).expect(200);
        assertThat(created.path("status").asText()).isEqualTo("QUEUED");
        // A lookup by the idempotency key returns the same suggestion the POST created.
        assertThat(d.get(clip + "/paper-cut-submissions/" + key).path("id")).isEqualTo(created.path("id"));

        // The suggestion rides on the analysis job's SEGMENT stage; its config marks the agent
        // turn as PAPER_CUT.
        var claim = d.claim(job, "SEGMENT");
        assertThat(claim.config().path("agent_turn").path("kind").asText()).isEqualTo("PAPER_CUT");
        // Removing the only evidence sentence breaks the draft's rules, so the worker's answer is refused.
        var bad = d.tryComplete(claim, List.of(suggestion(d, claim, created, List.of(kept))), Map.of());
        assertThat(bad.json().path("error_code").asText()).isEqualTo("INVALID_PAPER_CUT");
        // An empty removal list keeps the evidence row, so this answer is accepted, and the
        // artifact's reason becomes the stored result.
        d.tryComplete(claim, List.of(suggestion(d, claim, created, List.of())), Map.of()).expect(200);
        JsonNode done = d.get("/api/paper-cut-suggestions/" + created.path("id").asText());
        assertThat(done.path("status").asText()).isEqualTo("SUCCEEDED");
        assertThat(done.path("result").path("reason").asText()).isEqualTo("Already short");

        // A second suggestion with a fresh key, another instruction and no target_ms is cancelled
        // while still queued.
        String other = d.call("POST", clip + "/paper-cut-suggestions", Map.of("base_revision", 0, "plan_hash", request.path("plan_hash").asText(),
                "output_id", "o-main", "instruction", "Tighter", "rows", body.get("rows")),
                Map.of("Idempotency-Key", UUID.randomUUID().toString())).expect(200).path("id").asText();
        assertThat(d.post("/api/paper-cut-suggestions/" + other + "/cancel", Map.of()).path("status").asText()).isEqualTo("CANCELLED");

        // The first key is sent again with a different instruction, so the server reports a
        // conflict instead of returning the earlier suggestion.
        var conflict = d.call("POST", clip + "/paper-cut-suggestions", Map.of("base_revision", 0, "plan_hash", request.path("plan_hash").asText(),
                "output_id", "o-main", "instruction", "Other", "rows", body.get("rows")), Map.of("Idempotency-Key", key));
        assertThat(conflict.json().path("error_code").asText()).isEqualTo("IDEMPOTENCY_CONFLICT");
        // An empty instruction is refused with the same code as the bad worker answer.
        var empty = d.call("POST", clip + "/paper-cut-suggestions", Map.of("base_revision", 0, "plan_hash", request.path("plan_hash").asText(),
                "output_id", "o-main", "instruction", "", "rows", body.get("rows")), Map.of("Idempotency-Key", UUID.randomUUID().toString()));
        assertThat(empty.json().path("error_code").asText()).isEqualTo("INVALID_PAPER_CUT");
        // The plan is still at revision 0, so quoting base revision 1 is reported as a changed
        // source.
        var stale = d.call("POST", clip + "/paper-cut-suggestions", Map.of("base_revision", 1, "plan_hash", request.path("plan_hash").asText(),
                "output_id", "o-main", "instruction", "Shorter", "rows", body.get("rows")), Map.of("Idempotency-Key", UUID.randomUUID().toString()));
        assertThat(stale.json().path("error_code").asText()).isEqualTo("PAPER_CUT_SOURCE_CHANGED");
    }

    /**
     * Writes the worker's paper_cut_suggestion artifact. The turn id is the created suggestion's
     * id, and remove_ids lists the utterances to drop.
     */
    private static AnalysisWorkerDriver.Artifact suggestion(AnalysisWorkerDriver d, AnalysisWorkerDriver.Claim claim,
            JsonNode created, List<String> remove) {
        var proposal = new java.util.LinkedHashMap<String, Object>();
        proposal.put("remove_ids", remove);
        proposal.put("reason", "Already short");
        proposal.put("target_ms", 60000);
        return d.writeJson(claim, "paper_cut_suggestion", "paper-cut.json",
                Map.of("turn_id", created.path("id").asText(), "proposal", proposal));
    }
}
