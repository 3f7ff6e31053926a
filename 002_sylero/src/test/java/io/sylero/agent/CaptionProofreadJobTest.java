/*
 * Drives one caption proofreading session end to end through the HTTP API and the worker stage
 * protocol. A session is opened against the first clip's confirmed captions, turns are queued on
 * it, and the worker claims the CAPTION_PROOFREAD stage and answers the first turn with a JSON
 * artifact. A second turn is then queued and cancelled. The session id, the first turn id and the
 * claim carry state from step to step, so the order of calls matters. For example, the second turn
 * can only be queued after the first one has succeeded.
 */
package io.sylero.agent;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.exports.ExportFixture;

import java.nio.file.Path;
import java.util.LinkedHashMap;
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

/** A proofreading session on confirmed captions, one batch answered by the worker, one cancelled. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class CaptionProofreadJobTest {
    /**
     * Random port of the running server; ExportFixture combines it with the environment and the
     * temp directory to build its driver.
     */
    @LocalServerPort int port;
    @Autowired Environment environment;
    @TempDir Path dir;

    @Test
    void proofreadsACaptionBatch() {
        var fixture = ExportFixture.forTest(port, environment, dir);
        var driver = fixture.driver();
        var exported = fixture.rendered();
        // Its content_hash is the value a session must quote to be accepted.
        JsonNode caption = fixture.confirmedCaptions(exported.exportId(), exported.clipId(0));
        String sessions = "/api/exports/" + exported.exportId() + "/clips/" + exported.clipId(0) + "/caption-proofread-sessions";
        // A hash of 64 zeros does not equal the confirmed captions' hash, so creation fails with
        // 409 and no session is made.
        assertThat(driver.call("POST", sessions, Map.of("caption_revision", 0, "caption_content_hash", "0".repeat(64)),
                key()).expect(409).path("error_code").asText()).isEqualTo("CAPTION_PROOFREAD_REVISION_MISMATCH");
        JsonNode session = driver.call("POST", sessions, Map.of("caption_revision", 0,
                "caption_content_hash", caption.path("content_hash").asText()), key()).expect(200);
        String id = session.path("id").asText();
        // The refused attempt left nothing behind, so the only listed session, at index 0, is the
        // new one.
        assertThat(driver.get(sessions).path("items").get(0).path("id").asText()).isEqualTo(id);
        // The confirmed captions hold two cues, so the only offsets with a cue are 0 and 1.
        assertThat(driver.get("/api/caption-proofread-sessions/" + id).path("source").path("total_cues").asInt()).isEqualTo(2);

        String turns = "/api/caption-proofread-sessions/" + id + "/turns";
        // Offset 2 equals total_cues, so no cue starts there and the batch is refused with 400.
        assertThat(driver.call("POST", turns, Map.of("offset", 2), key()).expect(400).path("error_code").asText())
                .isEqualTo("INVALID_CAPTION_PROOFREAD_BATCH");
        JsonNode turn = driver.call("POST", turns, Map.of("offset", 0, "max_text_calls", 3), key()).expect(200);
        // While the offset-0 turn is still outstanding, the session refuses another turn even at
        // the valid offset 1.
        assertThat(driver.call("POST", turns, Map.of("offset", 1), key()).expect(409).path("error_code").asText())
                .isEqualTo("AGENT_SESSION_BUSY");

        // The claimed stage's config carries agent_turn, which holds the question and the
        // caption_context that the result must echo.
        var claim = driver.claim(exported.jobId(), "CAPTION_PROOFREAD");
        JsonNode context = claim.config().path("agent_turn").path("caption_context");
        // The cue at index 1 is the one the suggestion rewrites.
        JsonNode cue = context.path("cues").get(1);
        // The result is built field by field from the session, the turn, the claim and the
        // context, so every id and hash matches what the server handed out.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("schema_version", "1.0");
        result.put("session_id", id);
        result.put("turn_id", turn.path("id").asText());
        result.put("job_id", exported.jobId());
        result.put("video_id", exported.videoId());
        result.put("source_hash", session.path("source").path("video_sha256").asText());
        result.put("transcript_hash", session.path("source").path("transcript_hash").asText());
        result.put("instruction", claim.config().path("agent_turn").path("question").asText());
        result.put("caption_snapshot_hash", context.path("caption_snapshot_hash").asText());
        result.put("export_id", exported.exportId());
        result.put("clip_id", exported.clipId(0));
        result.put("caption_revision", 0);
        result.put("caption_content_hash", context.path("content_hash").asText());
        // Coverage claims the whole batch: offset 0, count 2 of total_cues 2, listing both cue ids
        // in order. The next_offset key is added separately because Map.of rejects null values;
        // null marks that no cues remain.
        Map<String, Object> coverage = new LinkedHashMap<>(Map.of("offset", 0, "count", 2, "total_cues", 2, "cue_ids",
                List.of(context.path("cues").get(0).path("id").asText(), cue.path("id").asText())));
        coverage.put("next_offset", null);
        result.put("coverage", coverage);
        // The suggestion's "before" is the cue's current text, and its evidence is the utterance
        // the cue came from.
        result.put("suggestions", List.of(Map.of("cue_id", cue.path("id").asText(), "before", cue.path("text").asText(),
                "after", "This blender has 3 speeds", "decision", "CORRECTION", "reason", "Digits read better on screen",
                "evidence_utterance_ids", List.of(cue.path("source_utterance_id").asText()))));
        // Records one search_transcript call that returned utterance u2.
        result.put("tool_calls", List.of(Map.of("step", 1, "tool_name", "search_transcript",
                "arguments", Map.of("query", "speeds", "top_k", 3), "result_utterance_ids", List.of("u2"))));
        result.put("provenance", Map.of("text_model_id", claim.config().path("text_model").asText(),
                "prompt_version", "caption-proofread-v1", "retrieval_mode", "none"));
        // The first artifact declares retrieval_mode "none".
        var wrong = driver.writeJson(claim, "caption_proofread", "proofread-1.json", result);
        assertThat(driver.tryComplete(claim, List.of(wrong), Map.of()).expect(400).path("error_code").asText())
                .isEqualTo("INVALID_CAPTION_PROOFREAD_RESULT");
        // The only change from the refused result is retrieval_mode, so that field alone decides
        // between 400 and 200 here.
        result.put("provenance", Map.of("text_model_id", claim.config().path("text_model").asText(),
                "prompt_version", "caption-proofread-v1", "retrieval_mode", "bm25"));
        // A new file name is used so the accepted artifact does not overwrite the refused one.
        driver.tryComplete(claim, List.of(driver.writeJson(claim, "caption_proofread", "proofread-2.json", result)), Map.of()).expect(200);
        assertThat(driver.get("/api/caption-proofread-turns/" + turn.path("id").asText()).path("status").asText()).isEqualTo("SUCCEEDED");

        // With the first turn finished, the session is no longer busy, so a turn at offset 1 with
        // its own instruction is accepted.
        String second = driver.call("POST", turns, Map.of("offset", 1, "instruction", "Fix typos only"), key()).expect(200)
                .path("id").asText();
        assertThat(driver.post("/api/caption-proofread-turns/" + second + "/cancel", null).path("status").asText()).isEqualTo("CANCELLED");
        // A turn that has already SUCCEEDED cannot be cancelled.
        assertThat(driver.call("POST", "/api/caption-proofread-turns/" + turn.path("id").asText() + "/cancel", null).expect(409)
                .path("error_code").asText()).isEqualTo("CAPTION_PROOFREAD_NOT_CANCELLABLE");
        // The listing total counts the cancelled turn as well as the succeeded one.
        assertThat(driver.get(turns + "?offset=0&limit=10").path("total").asInt()).isEqualTo(2);
    }

    /**
     * Each call gets a fresh random key, so no request is replayed as an earlier one.
     */
    private static Map<String, String> key() { return Map.of("Idempotency-Key", "proofread-" + UUID.randomUUID()); }
}
