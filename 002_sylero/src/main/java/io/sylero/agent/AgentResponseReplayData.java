/*
 * Validates the stored identity of a replay turn and builds its digests. descriptor parses the
 * stored descriptor, ties it to the turn's snapshot hash, source turn, session, decoder profile
 * and evidence policy, then recomputes the request hash from source turn and snapshot. requestHash
 * and inputHash hash newline-joined parts behind distinct fixed prefixes, so the same parts give
 * different digests in the two roles.
 */
package io.sylero.agent;

import io.sylero.clips.ClipRequestService;
import io.sylero.jobs.JobException;

import java.util.Map;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;

/// Stored response-replay descriptor and identity checks.
///
/// The stored descriptor must match the source turn, session, decoder profile,
/// digest, and request hash.
public final class AgentResponseReplayData {
    public static final String DECODER = "speech-optional-hint-v1";

    private AgentResponseReplayData() {
    }

    /**
     * Any non-null source turn id marks the turn as a replay.
     */
    public static boolean isReplay(Map<String, Object> owner) {
        return owner.get("replay_source_turn_id") != null;
    }

    public static JsonNode descriptor(Map<String, Object> owner) {
        if (!isReplay(owner)) throw invalid();
        var hash = owner.get("replay_snapshot_hash");
        // The snapshot hash must be 64 lowercase hex digits, and a replay must carry a zero
        // text-call budget and zero reserved calls.
        if (!(hash instanceof String text) || !text.matches("[a-f0-9]{64}")
            || ((Number) owner.get("max_text_calls")).intValue() != 0
            || ((Number) owner.get("text_calls_reserved")).intValue() != 0) throw invalid();
        JsonNode value;
        try {
            value = AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("replay_descriptor_json")));
        } catch (RuntimeException malformed) {
            throw invalid();
        }
        // The snapshot hash is the digest of the descriptor's canonical JSON, so any edit to the
        // stored descriptor fails here.
        if (!value.isObject()
            || !ClipRequestService.sha(ClipRequestService.canonicalJson(value)).equals(text)
            || !value.path("source_turn_id").asText().equals(owner.get("replay_source_turn_id"))
            || !value.path("source_session_id").asText().equals(owner.get("session_id"))
            || !"speech-optional-hint-v1".equals(value.path("decoder_profile").asText())
            || !"speech_lookup_v1".equals(owner.get("evidence_policy"))
            || !AgentEvidence.structured(owner)) throw invalid();
        // The stored request hash must equal the one recomputed from the source turn id and
        // snapshot hash.
        String request = requestHash(String.valueOf(owner.get("replay_source_turn_id")), text);
        if (!request.equals(owner.get("request_hash"))) throw invalid();
        return value;
    }

    public static String requestHash(String source, String snapshot) {
        return ClipRequestService.sha("agent-response-replay-v1\n" + source + "\n" + snapshot);
    }

    public static String inputHash(String turn, String request, String snapshot) {
        return ClipRequestService.sha("agent-response-replay-stage-v1\n"
            + turn + "\n" + request + "\n" + snapshot);
    }

    private static JobException invalid() {
        return new JobException(HttpStatus.CONFLICT, "AGENT_SUBMISSION_INVALID",
            "Stored replay identity is inconsistent");
    }
}
