/*
 * Drives agent sessions and turns through the running server, with AgentWorker acting as the
 * outside worker that answers them. The first test to run creates and analyses one 6 s video, and
 * all tests share that job. Each test opens sessions with idempotency keys and queues turns. The
 * worker then claims the matching stage and publishes an answer, or the test fails or cancels it.
 * Finally the test reads status, results, notes, frame bytes and replay previews through
 * AnalysisWorkerDriver.
 */
package io.sylero.agent;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.support.AnalysisWorkerDriver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

/** Sessions and turns about an analysed video, answered by the worker, then notes, frames and replay. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class AgentConversationTest {
    /**
     * Static because JUnit makes a new instance for each test. The null check in analysed
     * therefore creates the job only once, in whichever test runs first.
     */
    private static String job;
    @LocalServerPort int port;
    @Value("${sylero.worker.api-key}") String key;
    @Value("${sylero.storage.root}") Path root;
    @TempDir static Path dir;
    private AgentWorker worker;

    /**
     * A fresh AgentWorker is built for each test because the port and injected values belong to
     * the instance. Only job creation is guarded.
     */
    @BeforeEach
    void analysed() {
        String base = "http://127.0.0.1:" + port;
        worker = new AgentWorker(new AnalysisWorkerDriver(base, key, root), base);
        if (job == null) job = worker.analysedJob(dir);
    }

    private AnalysisWorkerDriver driver() { return worker.driver; }

    /**
     * A random idempotency key on each call always opens a new session.
     */
    private String session() {
        return worker.post("/api/jobs/" + job + "/agent-sessions", Map.of(), "s-" + UUID.randomUUID()).path("id").asText();
    }

    private JsonNode turn(String session, String key, Map<String, Object> body) {
        return worker.post("/api/agent-sessions/" + session + "/turns", body, key);
    }

    @Test
    void asksAboutAnAnalysedVideo() throws IOException {
        // The same key is posted twice and must return the same session id. The submission lookup
        // by that key must also find it.
        String session = worker.post("/api/jobs/" + job + "/agent-sessions", Map.of(), "session-" + job).path("id").asText();
        assertThat(worker.post("/api/jobs/" + job + "/agent-sessions", Map.of(), "session-" + job).path("id").asText()).isEqualTo(session);
        assertThat(driver().get("/api/jobs/" + job + "/agent-session-submissions/session-" + job).path("id").asText()).isEqualTo(session);
        String other = session();
        List<String> listed = new ArrayList<>();
        driver().get("/api/jobs/" + job + "/agent-sessions").path("items").forEach(item -> listed.add(item.path("id").asText()));
        assertThat(listed).contains(session, other);
        // With limit=1, the test expects the session it opened last (other) first. The next_cursor
        // page must then hold a different session.
        JsonNode page = driver().get("/api/jobs/" + job + "/agent-session-history?limit=1");
        assertThat(page.path("items").get(0).path("id").asText()).isEqualTo(other);
        JsonNode next = driver().get("/api/jobs/" + job + "/agent-session-history?limit=1&cursor=" + page.path("next_cursor").asText());
        assertThat(next.path("items").get(0).path("id").asText()).isNotEqualTo(other);
        // 6000 ms is the length of the 6 s video that analysedJob made.
        assertThat(driver().get("/api/agent-sessions/" + session).path("source").path("duration_ms").asLong()).isEqualTo(6000);

        // A plain turn is checked as QUEUED and then cancelled, so no worker answer is needed for
        // it.
        String queued = turn(session, "t1-" + session, Map.of("question", "What speeds does the blender have?")).path("id").asText();
        assertThat(driver().get("/api/agent-turns/" + queued).path("status").asText()).isEqualTo("QUEUED");
        assertThat(driver().post("/api/agent-turns/" + queued + "/cancel", null).path("status").asText()).isEqualTo("CANCELLED");

        // speech_lookup_v1 makes the turn an AGENT_EVIDENCE stage. The worker claims that stage,
        // builds the speech branch of its answer, and publishes it.
        String speech = turn(session, "t2-" + session, Map.of("question", "How many speeds?", "visual_mode", "frames",
                "evidence_mode", "structured", "evidence_policy", "speech_lookup_v1")).path("id").asText();
        worker.publish(worker.answer(job, "AGENT_EVIDENCE")).expect(200);
        JsonNode answered = driver().get("/api/agent-turns/" + speech);
        assertThat(answered.path("status").asText()).isEqualTo("SUCCEEDED");
        assertThat(answered.path("result").path("speech_lookup").path("status").asText()).isEqualTo("RETURNED");

        JsonNode source = driver().get("/api/jobs/" + job + "/agent-screen-source").path("screen_source");
        // analysedJob published exactly one OCR frame, so the screen source reports one text
        // frame.
        assertThat(source.path("text_frame_count").asInt()).isEqualTo(1);
        // With focus_timestamp_ms set, the worker adds a focus frame f0001 before the
        // screen-search frame, which becomes f0002.
        String screen = turn(session, "t3-" + session, Map.of("question", "Which word is on screen?", "visual_mode", "frames",
                "evidence_mode", "structured", "evidence_policy", "screen_search_v1", "focus_timestamp_ms", 3000)).path("id").asText();
        AgentWorker.Answer answer = worker.answer(job, "AGENT_EVIDENCE");
        worker.publish(answer).expect(200);
        // The worker copies screen_source from the frozen turn, so the result must equal the job's
        // screen source.
        assertThat(driver().get("/api/agent-turns/" + screen).path("result").path("screen_source")).isEqualTo(source);

        JsonNode note = driver().get("/api/agent-turns/" + screen + "/note");
        // The two images are the focus frame f0001 and the screen-search frame f0002.
        assertThat(note.path("image_count").asInt()).isEqualTo(2);
        assertThat(note.path("markdown").asText()).contains(AgentWorker.OCR_TEXT);
        var download = worker.bytes("/api/agent-turns/" + screen + "/note/download");
        assertThat(download.headers().firstValue("X-SyleRo-Note-Turn-Id")).contains(screen);
        List<String> entries = new ArrayList<>();
        try (var zip = new ZipInputStream(new ByteArrayInputStream(download.body()))) {
            for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) entries.add(entry.getName());
        }
        // The archive must hold exactly these entries, in this order.
        assertThat(entries).containsExactly("note.md", "source.json", "images/f0001.jpg", "images/f0002.jpg");
        // The stored content of f0002 must be the same bytes the worker uploaded for it.
        assertThat(worker.bytes("/api/agent-turns/" + screen + "/visual-evidence/f0002/content").body())
                .isEqualTo(answer.frames().get("f0002"));

        JsonNode preview = driver().get("/api/agent-turns/" + screen + "/response-replay");
        // This turn is expected to be blocked from replay as INELIGIBLE_SOURCE. A replay POST with
        // a well-formed hash is then refused with 409, and no submission is kept under its key
        // (404).
        assertThat(preview.path("eligible").asBoolean()).isFalse();
        assertThat(preview.path("block_reason").asText()).isEqualTo("INELIGIBLE_SOURCE");
        assertThat(driver().call("POST", "/api/agent-turns/" + screen + "/response-replay",
                Map.of("snapshot_hash", "a".repeat(64)), Map.of("Idempotency-Key", "r-" + screen)).status()).isEqualTo(409);
        assertThat(driver().call("GET", "/api/agent-turns/" + screen + "/response-replay-submissions/r-" + screen, null).status())
                .isEqualTo(404);

        assertThat(driver().get("/api/agent-capabilities").path("visual_mode").asText()).isEqualTo("frames");
        // Each listed capability endpoint must report supported true.
        for (String capability : List.of("focus", "evidence", "speech-lookup", "text-coverage", "cached-answer-replay", "screen-search"))
            assertThat(driver().get("/api/agent-capabilities/" + capability).toString()).contains("supported\":true");
    }

    @Test
    void refusesMistakenTurnsAndAnswers() {
        String session = session();
        // A focus at 6000 ms, the video's full length, is refused as INVALID_AGENT_TURN.
        assertThat(driver().call("POST", "/api/agent-sessions/" + session + "/turns", Map.of("question", "q",
                "visual_mode", "frames", "focus_timestamp_ms", 6000), Map.of("Idempotency-Key", "f-" + session)).json()
                .path("error_code").asText()).isEqualTo("INVALID_AGENT_TURN");

        // A plain turn goes to a SEGMENT stage, and its answer is published several times on one
        // claim. The first tries are refused with their messages, and only the corrected answer
        // completes the stage.
        String plain = turn(session, "p-" + session, Map.of("question", "What speeds?")).path("id").asText();
        AgentWorker.Answer answer = worker.answer(job, "SEGMENT");
        ObjectNode citation = (ObjectNode) answer.json().path("citations").get(0);
        // "four" breaks the citation's match with the transcript. Writing back "three speeds" lets
        // the later publish pass the citation check.
        citation.put("text", "This blender has four speeds");
        assertThat(worker.publish(answer).json().path("message").asText()).isEqualTo("Citation must exactly match original ASR");
        citation.put("text", "This blender has three speeds");
        ((ObjectNode) answer.json().path("provenance")).put("retrieval_mode", "none");
        assertThat(worker.publish(answer).json().path("message").asText()).isEqualTo("Retrieval mode must describe the actual tools");
        ((ObjectNode) answer.json().path("provenance")).put("retrieval_mode", "bm25");
        worker.publish(answer).expect(200);
        assertThat(driver().get("/api/agent-turns/" + plain).path("status").asText()).isEqualTo("SUCCEEDED");

        String screen = turn(session, "s-" + session, Map.of("question", "Which word?", "visual_mode", "frames",
                "evidence_mode", "structured", "evidence_policy", "screen_search_v1")).path("id").asText();
        answer = worker.answer(job, "AGENT_EVIDENCE");
        ((ObjectNode) answer.json().path("screen_searches").get(0).path("hits").get(0)).put("observed_text", "BLENDER");
        assertThat(worker.publish(answer).json().path("error_code").asText()).isEqualTo("AGENT_SCREEN_SOURCE_INVALID");
        // The unanswered screen turn is cancelled.
        driver().post("/api/agent-turns/" + screen + "/cancel", null);
    }

    @Test
    void replaysOnlyFailedSpeechTurnsWithRecordedCalls() {
        String session = session();
        String failed = turn(session, "x-" + session, Map.of("question", "Is there a fourth speed?", "visual_mode", "frames",
                "evidence_mode", "structured", "evidence_policy", "speech_lookup_v1")).path("id").asText();
        // The stage is claimed directly, without building an answer. It is then failed with the
        // claim's credential, a non-retryable error and no published calls.
        AnalysisWorkerDriver.Claim claim = driver().claim(job, "AGENT_EVIDENCE");
        Map<String, Object> failure = claim.credential();
        failure.putAll(Map.of("error_code", "INVALID_AGENT_OUTPUT", "retryable", false));
        driver().post("/internal/stages/" + claim.stageId() + "/fail", failure);
        assertThat(driver().get("/api/agent-turns/" + failed).path("status").asText()).isEqualTo("FAILED");
        // Expects this failed turn to be blocked from replay as CALLS_NOT_REPLAYABLE, and its note
        // to be reported as not ready.
        assertThat(driver().get("/api/agent-turns/" + failed + "/response-replay").path("block_reason").asText())
                .isEqualTo("CALLS_NOT_REPLAYABLE");
        assertThat(driver().call("GET", "/api/agent-turns/" + failed + "/note", null).json().path("error_code").asText())
                .isEqualTo("AGENT_NOTE_NOT_READY");
    }
}
