/*
 * Rebuilds, from a stored turn and its cached evidence, the model request a speech-lookup turn
 * makes, and checks it against recorded digests. verify calls reconstruct, which derives three
 * hashes: one over the sorted run configuration, one over the chat messages, and one over the
 * endpoint address plus the full request body. verify then compares them with the supplied config
 * hash, the plan's payload_sha256 and the call's input_hash. The two system prompt texts load once
 * at class initialisation and are pinned to fixed digests, so a changed resource stops the class
 * from loading.
 */
package io.sylero.agent;

import io.sylero.clips.ClipRequestService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

final class AgentReplayRequestBinding {
    private AgentReplayRequestBinding() {
    }

    /**
     * Base system prompt for every reconstructed request; its digest also enters the config hash
     * as system_sha256.
     */
    private static final String SPEECH = resource("evidence-speech-v1.system.txt",
        "ee96cdd05ac516088544f8ecb0f6e3a996bee76d012fb7f7ee3981a91dff00a0");
    /**
     * Appended after the base prompt only for focused turns, followed by a line naming the focus
     * timestamp in milliseconds.
     */
    private static final String FOCUS = resource("evidence-focus-v1.system.txt",
        "2542630dfe534b301e066e585729036b85bc35388939a74bff75ce039bbfd9ac");

    record InputProof(String configHash, String payloadSha256, String inputHash) {
    }

    static void verify(Map<String, Object> owner, JsonNode source, JsonNode prepared, JsonNode frames, byte[] jpeg,
            JsonNode plan, Map<String, Object> call, String configHash, String endpoint, int maxAttempts) {
        // A null call record leaves no input_hash to compare, so replay is refused before any
        // reconstruction runs.
        if (call == null) throw AgentResponseReplayVerifier.unavailable("CALLS_NOT_REPLAYABLE");
        var proof = reconstruct(owner, source, prepared, frames, jpeg, plan, endpoint, maxAttempts);
        // Config and payload mismatches share CONFIG_MISMATCH; only a differing input_hash reports
        // CALLS_NOT_REPLAYABLE.
        if (!proof.configHash().equals(configHash)
            || !proof.payloadSha256().equals(plan.path("payload_sha256").asText()))
            throw AgentResponseReplayVerifier.unavailable("CONFIG_MISMATCH");
        if (!proof.inputHash().equals(call.get("input_hash")))
            throw AgentResponseReplayVerifier.unavailable("CALLS_NOT_REPLAYABLE");
    }

    /**
     * Every field name, literal and ordering below is part of the hashed contract: changing any of
     * them changes a digest, and stored turns then fail verify.
     */
    static InputProof reconstruct(Map<String, Object> owner, JsonNode source, JsonNode prepared, JsonNode frames,
            byte[] jpeg, JsonNode plan, String endpoint, int maxAttempts) {
        if (plan == null) throw AgentResponseReplayVerifier.unavailable("CALLS_NOT_REPLAYABLE");
        var focus = AgentFocus.value(owner);
        // max_text_calls must be present as a Number; otherwise the cast or unboxing throws a
        // runtime exception instead of a replay error.
        int maximum = ((Number) owner.get("max_text_calls")).intValue();
        // Three tool steps without a focus, two with one, capped by the calls left after request
        // attempts: max_text_calls 6 with maxAttempts 2 gives min(3, 4) = 3, max_text_calls 3
        // gives min(3, 1) = 1, and a budget below maxAttempts clamps to 0.
        int steps = 4 - (focus == null ? 0 : 1) - 1;
        int expectedSteps = Math.min(steps, Math.max(0, maximum - maxAttempts));
        if (plan.path("remaining_calls").intValue() != maximum
            || plan.path("remaining_tool_steps").intValue() != expectedSteps)
            throw AgentResponseReplayVerifier.unavailable("CONFIG_MISMATCH");
        String system = SPEECH + (focus == null ? "" : FOCUS
            + "\n本轮明确附加位置：" + focus + "毫秒。");
        var history = AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("history_json")));
        var topics = AgentAnswerValidator.JSON.createArrayNode();
        for (JsonNode topic : source.path("topics")) {
            var value = topics.addObject();
            for (String field : List.of("segment_id", "title", "summary", "start_utterance_id", "end_utterance_id")) {
                String text = topic.path(field).asText();
                int count = text.codePointCount(0, text.length());
                // Each kept field is cut to at most 800 code points; offsetByCodePoints keeps
                // surrogate pairs whole, so a title of 1,000 emoji becomes 800 emoji (1,600
                // chars), not 800 chars.
                value.put(field, text.substring(0, text.offsetByCodePoints(0, Math.min(800, count))));
            }
        }
        // TreeMap iterates keys in sorted order, so the hashed JSON key order does not depend on
        // the order of the put calls.
        var config = new TreeMap<String, Object>();
        config.put("prompt", "video-agent-evidence-speech-v1");
        config.put("source_hash", owner.get("source_hash"));
        config.put("transcript_hash", owner.get("transcript_hash"));
        config.put("duration_ms", owner.get("duration_ms"));
        config.put("question", owner.get("question"));
        config.put("model", owner.get("text_model_id"));
        config.put("endpoint", endpoint);
        config.put("session", owner.get("session_id"));
        config.put("turn", owner.get("id"));
        config.put("job", owner.get("job_id"));
        config.put("video", owner.get("video_id"));
        config.put("utterances", source.path("utterances"));
        config.put("topics", topics);
        config.put("history", history);
        config.put("max_steps", 4);
        config.put("embedding_model", null);
        config.put("dense", false);
        config.put("max_request_attempts", maxAttempts);
        config.put("max_calls", maximum);
        config.put("central_budget", true);
        config.put("system_sha256", ClipRequestService.sha(system));
        config.put("evidence_mode", "structured");
        config.put("evidence_policy", "speech_lookup_v1");
        config.put("worker_protocol", 2);
        // Present only for focused turns, so focused and unfocused configs differ even apart from
        // system_sha256.
        if (focus != null) config.put("focus_timestamp_ms", focus);
        String configHash = ClipRequestService.sha(AgentResponseReplayVerifier.pythonJson(
            AgentAnswerValidator.JSON.valueToTree(config)));
        var observations = AgentAnswerValidator.JSON.createArrayNode();
        if (focus != null) {
            // A focused turn needs exactly one cached frame and its JPEG bytes; anything else
            // means the image input cannot be rebuilt.
            if (frames.size() != 1 || jpeg == null) throw AgentResponseReplayVerifier.unavailable("CACHE_UNAVAILABLE");
            // The focus frame observation comes before the transcript lookup; deep copies keep the
            // caller's nodes from becoming children of this tree.
            var frame = observations.addObject().put("tool_name", "inspect_frames").put("origin", "USER_FOCUS");
            frame.putObject("arguments").putArray("timestamps_ms").add(focus);
            var result = frame.putObject("result").put("sampling", "keyframes").put("audio_included", false);
            result.putArray("utterances");
            result.set("frames", frames.deepCopy());
        }
        // FOCUS_CONTEXT as the receipt strategy maps to read_context; any other or missing
        // strategy maps to search_transcript.
        var lookup = observations.addObject().put("tool_name",
            "FOCUS_CONTEXT".equals(prepared.path("receipt").path("strategy").asText())
                ? "read_context" : "search_transcript").put("origin", "EVIDENCE_POLICY");
        lookup.set("arguments", prepared.path("arguments").deepCopy());
        lookup.set("result", prepared.path("observation").deepCopy());
        var message = new TreeMap<String, Object>();
        message.put("video_question", owner.get("question"));
        message.put("conversation", history);
        message.put("observations", observations);
        // Map.of rejects null values, so duration_ms must be present on owner.
        message.put("video_info", Map.of("duration_ms", owner.get("duration_ms"),
            "topic_count", topics.size(), "utterance_count", source.path("utterances").size()));
        message.put("remaining_tool_steps", plan.path("remaining_tool_steps"));
        message.put("remaining_model_calls", plan.path("remaining_calls"));
        message.put("sampling_notice", "Pictures are bounded samples, not continuous audio/video understanding.");
        message.put("evidence_policy", "speech_lookup_v1");
        message.put("speech_lookup", prepared.path("receipt"));
        if (focus != null) message.put("focus_timestamp_ms", focus);
        // The user content is the JSON summary first, then for focused turns a caption line and
        // the JPEG as a base64 data URL.
        var content = AgentAnswerValidator.JSON.createArrayNode();
        content.addObject().put("type", "text").put("text",
            AgentResponseReplayVerifier.pythonJson(AgentAnswerValidator.JSON.valueToTree(message)));
        if (focus != null) {
            var frame = frames.get(0);
            content.addObject().put("type", "text").put("text", "FRAME " + frame.path("frame_id").asText()
                + " actual_timestamp_ms=" + frame.path("timestamp_ms").asText()
                + " requested_ms=" + frame.path("requested_ms").asText());
            content.addObject().put("type", "image_url").putObject("image_url")
                .put("url", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(jpeg));
        }
        var messages = AgentAnswerValidator.JSON.createArrayNode();
        messages.addObject().put("role", "system").put("content", system);
        messages.addObject().put("role", "user").set("content", content);
        // payload_sha256 covers only the messages array, system then user, not the model or
        // sampling settings.
        String payloadHash = ClipRequestService.sha(AgentResponseReplayVerifier.pythonJson(messages));
        URI uri = URI.create(endpoint);
        var body = AgentAnswerValidator.JSON.createObjectNode()
            .put("model", String.valueOf(owner.get("text_model_id"))).put("stream", false).put("temperature", 0);
        body.set("messages", messages);
        body.putObject("response_format").put("type", "json_object");
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        // The extra thinking field is added only for the host named here, so both the body and the
        // final digest depend on the endpoint host.
        if (host.equals("api.deepseek.com")) {
            body.putObject("thinking").put("type", "disabled");
        }
        // Scheme is always recorded as https, the host lowercased, and the port null when absent
        // or 443, so an endpoint with or without :443 hashes the same.
        var address = new TreeMap<String, Object>();
        address.put("scheme", "https");
        address.put("host", host);
        address.put("port", uri.getPort() == -1 || uri.getPort() == 443 ? null : uri.getPort());
        address.put("path", uri.getPath());
        // Uses canonicalJson rather than pythonJson; this is the value verify compares with the
        // stored call's input_hash.
        String inputHash = ClipRequestService.sha(ClipRequestService.canonicalJson(AgentAnswerValidator.JSON.valueToTree(
            Map.of("endpoint", address, "body", body))));
        return new InputProof(configHash, payloadHash, inputHash);
    }

    /**
     * Reads a bundled prompt under /agent-replay/ and rejects it when missing, larger than 65,536
     * bytes, or not matching its expected digest. Requesting 65,537 bytes lets one extra byte
     * reveal an oversize file without reading all of it.
     */
    private static String resource(String name, String expected) {
        try (var input = AgentReplayRequestBinding.class.getResourceAsStream("/agent-replay/" + name)) {
            if (input == null) throw new IllegalStateException("Frozen replay prompt is absent");
            byte[] bytes = input.readNBytes(65_537);
            if (bytes.length > 65_536) throw new IllegalStateException("Frozen replay prompt exceeds its bound");
            var text = new String(bytes, StandardCharsets.UTF_8);
            if (!ClipRequestService.sha(text).equals(expected))
                throw new IllegalStateException("Frozen replay prompt changed");
            return text;
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
