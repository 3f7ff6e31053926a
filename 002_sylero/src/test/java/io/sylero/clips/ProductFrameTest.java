/*
 * Drives one clip request to a ready plan, posts two candidate utterance ranges to its
 * product-frames endpoint, and checks the ranked reply. It then checks the two refusals. The
 * request JSON from ClipWorker.planReady supplies the id, the utterances, and the source,
 * transcript and plan hashes that each query must echo. query and candidate build every request
 * body from that same JSON.
 */
package io.sylero.clips;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.support.AnalysisWorkerDriver;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;

/** Product frames are ranked by python -m sylero.product_frame_review (the stand-in in stubs/python). */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ProductFrameTest {
    @LocalServerPort int port;
    @Autowired Environment environment;
    @TempDir Path dir;

    @Test
    void ranksCandidateFramesOfAPlannedRequest() {
        var d = AnalysisWorkerDriver.forTest(port, environment);
        // A generated 6 s video is uploaded and analysed before the plan is made ready; the
        // candidates below read utterances at indexes 0, 1 and 2 of that plan.
        String job = d.analyse(d.uploadVideo(AnalysisWorkerDriver.makeVideo(dir, 6))).jobId();
        JsonNode request = ClipWorker.planReady(d, job);
        String path = "/api/clip-requests/" + request.path("id").asText() + "/product-frames";
        JsonNode u = request.path("utterances");
        // intro covers utterance 0 alone (start equals end) and rest spans utterances 1 to 2, so
        // two ranks, 1 and 2, are expected back.
        Map<String, Object> query = query(request, List.of(candidate("intro", u.get(0), u.get(0)),
                candidate("rest", u.get(1), u.get(2))));
        JsonNode ranked = d.post(path, query);
        assertThat(ranked.path("model_id").asText()).isNotBlank();
        assertThat(ranked.path("plan_hash")).isEqualTo(request.path("plan_hash"));
        assertThat(ranked.path("rows").findValuesAsString("candidate_id")).containsExactlyInAnyOrder("intro", "rest");
        // findValues walks rows in document order, so rows must come sorted by rank, while the
        // candidate ids above may come in any order.
        assertThat(ranked.path("rows").findValues("rank").stream().map(JsonNode::asInt)).containsExactly(1, 2);

        // A reversed range is refused before the helper runs; a stale plan hash is a conflict.
        var reversed = d.call("POST", path, query(request, List.of(candidate("back", u.get(2), u.get(1)))), Map.of());
        assertThat(reversed.json().path("error_code").asText()).isEqualTo("INVALID_PRODUCT_FRAME_CANDIDATES");
        // Map.of from query cannot be modified, so the valid query is copied into a mutable map
        // and only plan_hash is replaced; the source and transcript hashes still match.
        var stale = new java.util.LinkedHashMap<>(query);
        stale.put("plan_hash", AnalysisWorkerDriver.sha256("old"));
        assertThat(d.call("POST", path, stale, Map.of()).json().path("error_code").asText()).isEqualTo("PRODUCT_FRAME_SOURCE_CHANGED");
    }

    /**
     * Echoes the request's source video hash, transcript hash and plan hash next to the
     * candidates, so a query built from an older plan carries a plan_hash the server can reject;
     * label is a fixed value.
     */
    private static Map<String, Object> query(JsonNode request, List<?> candidates) {
        return Map.of("source_hash", request.path("source").path("video_sha256").asText(),
                "transcript_hash", request.path("source").path("transcript_hash").asText(),
                "plan_hash", request.path("plan_hash").asText(), "label", "blender", "candidates", candidates);
    }

    /**
     * Each candidate has a single part bounded by the utterance_id of its first and last
     * utterance; passing a later utterance as first gives the reversed range refused in the test.
     */
    private static Map<String, Object> candidate(String id, JsonNode first, JsonNode last) {
        return Map.of("id", id, "parts", List.of(Map.of("start_utterance_id", first.path("utterance_id").asText(),
                "end_utterance_id", last.path("utterance_id").asText())));
    }
}
