/*
 * Plays the outside analysis worker for the agent tests, on top of AnalysisWorkerDriver.
 * analysedJob uploads a 6 s video and runs MEDIA and ASR. It then completes SEGMENT with a topics
 * result plus one OCR frame, its observations, OCR state and cache provenance, and completes
 * TIMELINE with the same analysis. answer claims the next stage of a given type, reads the frozen
 * turn and its transcript, and builds an agent_answer plus the JPEG frames it cites. publish
 * uploads both and completes the stage. Tests may edit Answer.json between answer and publish,
 * because publish writes whatever the node holds at that point.
 */
package io.sylero.agent;

import io.sylero.support.AnalysisWorkerDriver;
import io.sylero.support.AnalysisWorkerDriver.Artifact;
import io.sylero.support.AnalysisWorkerDriver.Claim;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Acts as the outside worker for agent turns: an analysed topics job whose SEGMENT stage also
 * publishes one OCR frame (the screen source), and answers that the agent validators accept for
 * plain, speech-lookup and screen-search turns.
 */
final class AgentWorker {
    /**
     * Written as the OCR observation and echoed in every screen-search hit. The conversation test
     * looks for it in the note markdown.
     */
    static final String OCR_TEXT = "BLENDER DEMO speeds";
    /**
     * Package-visible so the tests can call the driver directly.
     */
    final AnalysisWorkerDriver driver;
    private final String base;
    private final HttpClient http = HttpClient.newHttpClient();

    AgentWorker(AnalysisWorkerDriver driver, String base) {
        this.driver = driver;
        this.base = base;
    }

    /** An answer ready to publish: the agent_answer JSON and its frame JPEGs by frame id. */
    record Answer(Claim claim, ObjectNode json, Map<String, byte[]> frames) {}

    /** A 6 s video, analysed in topics mode; SEGMENT and TIMELINE publish the same result with one OCR frame at 0 ms. */
    String analysedJob(Path dir) {
        // makeVideo(dir, 6) gives the 6 s video whose 6000 ms duration appears in the OCR state
        // and in the tests.
        String job = driver.createJob(driver.uploadVideo(AnalysisWorkerDriver.makeVideo(dir, 6)), Map.of(), null);
        driver.runStage(job, "MEDIA");
        driver.runStage(job, "ASR");
        Claim segment = driver.claim(job, "SEGMENT");
        byte[] image = jpeg(Color.ORANGE);
        // The single OCR frame sits at 0 ms with time base 1/1000, so pts 0 is also 0 ms. Its
        // sha256 is that of the orange JPEG written under ocr/frames further down.
        List<Map<String, Object>> frames = List.of(Map.of("frame_id", "ocr_000001", "requested_timestamp_ms", 0,
                "timestamp_ms", 0, "source_pts", 0, "source_time_base", "1/1000",
                "object_key", "frames/ocr_000001.jpg", "sha256", AnalysisWorkerDriver.sha256(image)));
        // presented_category needs an explicit JSON null node because Map.of throws on null
        // values.
        List<Map<String, Object>> observations = List.of(Map.of("frame_id", "ocr_000001", "timestamp_ms", 0,
                "object_key", "frames/ocr_000001.jpg", "presented_category", AnalysisWorkerDriver.JSON.getNodeFactory().nullNode(),
                "observed_text", OCR_TEXT, "visibility", "clear"));
        // One value serves as both cache_key and binding_sha256 in the cache provenance.
        String binding = AnalysisWorkerDriver.sha256("binding");
        Map<String, Object> analysis = driver.topics(segment);
        // The analysis result names the frame by the claim's prefix plus its written path. The OCR
        // files name it relative to the ocr folder.
        analysis.put("frames", List.of(Map.of("frame_id", "ocr_000001", "timestamp_ms", 0,
                "object_key", segment.prefix() + "ocr/frames/ocr_000001.jpg")));
        // All SEGMENT artifacts go in one completion. The 45000 ms interval exceeds the 6000 ms
        // duration, which fits the single frame at 0 ms and frame_count 1.
        driver.complete(segment, List.of(
                driver.writeJson(segment, "analysis_result", "analysis-result.json", analysis),
                driver.writeJson(segment, "ocr_state", "ocr/ocr-state.json", Map.of("input", Map.of(
                        "source_sha256", segment.json().path("source_hash").asText(), "duration_ms", 6000,
                        "interval_ms", 45000, "max_frames", 120, "model_id", "ocr-1", "sampling_policy", "uniform"),
                        "frames", frames, "observations", observations, "coverage_truncated", false)),
                driver.writeJson(segment, "ocr_frames", "ocr/frames.json", frames),
                driver.writeJson(segment, "ocr_observations", "ocr/observations.json", observations),
                driver.writeJson(segment, "ocr_cache_provenance", "ocr/cache-provenance.json", Map.of(
                        "schema_version", 1, "cache_key", binding, "cache_hit", false, "binding_sha256", binding,
                        "bundle_manifest_sha256", AnalysisWorkerDriver.sha256("bundle"), "frame_count", 1,
                        "coverage_truncated", false, "observer_id", "ocr-1", "sampling_policy", "uniform")),
                driver.write(segment, "ocr_frame_000001", "ocr/frames/ocr_000001.jpg", image)));
        // TIMELINE gets the same analysis result, leaving the job fully analysed for agent
        // sessions.
        Claim timeline = driver.claim(job, "TIMELINE");
        driver.complete(timeline, List.of(driver.writeJson(timeline, "analysis_result", "analysis-result.json", analysis)));
        return job;
    }

    /** Claims the next agent stage of this type and builds the answer its frozen turn asks for. */
    Answer answer(String job, String stageType) {
        // A turn of the matching kind must already be queued, or there is no stage to claim.
        Claim claim = driver.claim(job, stageType);
        JsonNode turn = claim.config().path("agent_turn");
        // Utterances are keyed by id so a cited utterance such as "u2" can be looked up.
        Map<String, JsonNode> utterances = new TreeMap<>();
        driver.readJson(turn.path("source_transcript_key").asText())
                .forEach(u -> utterances.put(u.path("utterance_id").asText(), u));
        ObjectNode answer = AnalysisWorkerDriver.JSON.createObjectNode()
                .put("session_id", turn.path("session_id").asText()).put("turn_id", turn.path("turn_id").asText())
                .put("job_id", claim.jobId()).put("video_id", claim.json().path("video_id").asText())
                .put("source_hash", claim.json().path("source_hash").asText())
                .put("transcript_hash", turn.path("source_transcript_hash").asText())
                .put("question", turn.path("question").asText()).put("answer_scope", "VIDEO");
        answer.putNull("suggested_clip_instruction");
        ObjectNode provenance = answer.putObject("provenance").put("text_model_id", claim.config().path("text_model").asText());
        Map<String, byte[]> frames = new TreeMap<>();
        ArrayNode calls = answer.putArray("tool_calls");
        ArrayNode citations = answer.putArray("citations");
        // "none" is the fallback when the frozen turn carries no evidence_policy.
        String policy = turn.path("evidence_policy").asText("none");
        // Plain turns arrive as SEGMENT stages. They get schema 1.0, one search_transcript call
        // returning u2, a citation of u2 and bm25 retrieval. They return early with no frames,
        // blocks or visual evidence.
        if ("SEGMENT".equals(claim.stageType())) {
            answer.put("schema_version", "1.0").put("answer", "It has three speeds.");
            ObjectNode call = call(calls, "search_transcript", null);
            call.putObject("arguments").put("query", "blender speeds").put("top_k", 3);
            call.putArray("result_utterance_ids").add("u2");
            // call always adds result_frame_ids, and the plain answer removes it again.
            call.remove("result_frame_ids");
            citations.add(cited(utterances.get("u2")));
            provenance.put("prompt_version", "video-agent-v1").put("retrieval_mode", "bm25");
            return new Answer(claim, answer, frames);
        }
        // The focus frame is added first so it takes id f0001.
        if (turn.has("focus_timestamp_ms")) {
            long focus = turn.path("focus_timestamp_ms").asLong();
            answer.put("focus_timestamp_ms", focus);
            frames.put("f0001", jpeg(Color.BLUE));
            ObjectNode call = call(calls, "inspect_frames", "USER_FOCUS");
            call.putObject("arguments").putArray("timestamps_ms").add(focus);
            call.putArray("result_utterance_ids");
            ((ArrayNode) call.get("result_frame_ids")).add("f0001");
        }
        ObjectNode block = AnalysisWorkerDriver.JSON.createObjectNode().put("block_id", "b01");
        answer.put("evidence_mode", "structured").put("evidence_policy", policy);
        // tool_step is calls.size() after the search was added, so it is that call's step. That
        // gives 1 without a focus frame and 2 with one.
        if ("speech_lookup_v1".equals(policy)) {
            ObjectNode call = call(calls, "search_transcript", "EVIDENCE_POLICY");
            // The query is the question with surrounding whitespace stripped.
            call.putObject("arguments").put("query", turn.path("question").asText().strip()).put("top_k", 4);
            call.putArray("result_utterance_ids").add("u2");
            answer.put("schema_version", "1.4").putObject("speech_lookup").put("tool_step", calls.size())
                    .put("strategy", "QUESTION_SEARCH").put("status", "RETURNED").put("query_truncated", false)
                    .putNull("anchor_distance_ms").put("candidate_utterance_count", 1)
                    .putArray("returned_utterance_ids").add("u2");
            block.put("kind", "SPEECH").put("text", "The speaker names three speeds.");
            block.putArray("utterance_ids").add("u2");
            block.putArray("frame_ids");
            citations.add(cited(utterances.get("u2")));
            provenance.put("prompt_version", "video-agent-evidence-speech-v1").put("retrieval_mode", "bm25");
        } else {
            // The id counts on from the frames already present. With a focus frame, size 1 gives
            // "f0002"; without one, it gives "f0001".
            String id = String.format("f%04d", frames.size() + 1);
            frames.put(id, jpeg(Color.ORANGE));
            ObjectNode call = call(calls, "search_screen_text", "MODEL");
            call.putObject("arguments").put("query", "blender").put("top_k", 1);
            call.putArray("result_utterance_ids");
            ((ArrayNode) call.get("result_frame_ids")).add(id);
            // screen_source is copied from the frozen turn's screen_context.
            answer.put("schema_version", "1.5").set("screen_source", turn.path("screen_context").path("screen_source"));
            ObjectNode receipt = answer.putArray("screen_searches").addObject().put("tool_step", calls.size())
                    .put("status", "OBSERVED").put("total_match_count", 1);
            receipt.putNull("error_code");
            // The hit repeats the OCR frame from analysedJob: its id, 0 ms time, pts 0, time base
            // and OCR_TEXT. It is linked to the newly made frame id.
            receipt.putArray("hits").addObject().put("ocr_frame_id", "ocr_000001").put("requested_ms", 0)
                    .put("ocr_timestamp_ms", 0).put("source_pts", 0).put("source_time_base", "1/1000")
                    .put("observed_text", OCR_TEXT).put("frame_id", id);
            block.put("kind", "FRAME").put("text", "The screen reads BLENDER.");
            block.putArray("utterance_ids");
            // The block lists every frame id in TreeMap order, so the focus frame comes first.
            frames.keySet().forEach(block.putArray("frame_ids")::add);
            // "none" fits this branch, which makes no transcript search.
            provenance.put("prompt_version", "video-agent-evidence-screen-v1").put("retrieval_mode", "none");
        }
        answer.putArray("answer_blocks").add(block);
        // The answer text is a heading whose label depends on the block kind and names b01,
        // followed by the block text on the next line.
        answer.put("answer", "【" + ("SPEECH".equals(block.path("kind").asText()) ? "原句依据" : "画面观察")
                + " b01】\n" + block.path("text").asText());
        ArrayNode evidence = answer.putArray("visual_evidence");
        ArrayNode visual = answer.putArray("visual_citations");
        frames.forEach((id, bytes) -> {
            // Only a focus frame f0001 takes the focus time; every other frame is at 0 ms. With
            // focus 3000, f0001 is at 3000 and f0002 is at 0.
            long at = "f0001".equals(id) && answer.has("focus_timestamp_ms") ? answer.path("focus_timestamp_ms").asLong() : 0;
            // The hash and length are those of the exact bytes publish uploads. 320 by 240 is the
            // size jpeg draws.
            evidence.addObject().put("frame_id", id).put("requested_ms", at).put("timestamp_ms", at).put("source_pts", at)
                    .put("source_time_base", "1/1000").put("sha256", AnalysisWorkerDriver.sha256(bytes))
                    .put("bytes", bytes.length).put("width", 320).put("height", 240);
            visual.addObject().put("frame_id", id).put("explanation", "关联分项：b01");
        });
        return new Answer(claim, answer, frames);
    }

    /** Publishes the answer and its frames and completes the stage; returns the HTTP answer. */
    AnalysisWorkerDriver.Response publish(Answer answer) {
        // The frame path uses the frame id, so each upload lines up with its frame_id in the
        // answer.
        List<Artifact> artifacts = new ArrayList<>();
        artifacts.add(driver.writeJson(answer.claim(), "agent_answer", "agent-answer.json", answer.json()));
        answer.frames().forEach((id, bytes) ->
                artifacts.add(driver.write(answer.claim(), "agent_visual_frame", "visual-frames/" + id + ".jpg", bytes)));
        // tryComplete returns the response rather than requiring 200, so tests can read refusal
        // messages.
        return driver.tryComplete(answer.claim(), artifacts, Map.of());
    }

    JsonNode post(String path, Object body, String key) {
        // Every POST here carries an idempotency key, and any status other than 200 fails.
        return driver.call("POST", path, body, Map.of("Idempotency-Key", key)).expect(200);
    }

    /** GET returning the raw body and headers (zip, JPEG). */
    HttpResponse<byte[]> bytes(String path) {
        // Checked send failures are rethrown unchecked so tests need no throws clause for them.
        try {
            return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | InterruptedException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static ObjectNode call(ArrayNode calls, String tool, String origin) {
        // step is read after addObject, so calls are numbered from 1.
        ObjectNode call = calls.addObject().put("step", calls.size()).put("tool_name", tool);
        // origin is left out when null, as in the plain SEGMENT answer.
        if (origin != null) call.put("origin", origin);
        call.putArray("result_frame_ids");
        return call;
    }

    /**
     * Copies the utterance's id, span and text unchanged. A changed text is refused on publish.
     */
    private static ObjectNode cited(JsonNode utterance) {
        return AnalysisWorkerDriver.JSON.createObjectNode().put("utterance_id", utterance.path("utterance_id").asText())
                .put("start_ms", utterance.path("start_ms").asLong()).put("end_ms", utterance.path("end_ms").asLong())
                .put("text", utterance.path("text").asText());
    }

    /**
     * Fills a 320 by 240 image with one color. Blue and orange give the focus and screen frames
     * different bytes.
     */
    static byte[] jpeg(Color color) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 320, 240);
        graphics.dispose();
        var out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
        return out.toByteArray();
    }
}
