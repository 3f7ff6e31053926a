/*
 * Checks a speech-lookup answer's policy receipt ("speech_lookup") and its policy tool call
 * against the frozen ASR utterances in the owner's source_json. It then rewrites the answer into
 * the plain structured-evidence shape and hands that to AgentEvidenceAnswerValidator. validate
 * parses the utterances, builds the projection, validates it under an owner copy whose
 * evidence_policy is "none", and returns the original answer unchanged. noteProjection builds the
 * same projection with no source, so only the source-independent receipt rules run. Every
 * rejection is a 400 JobException coded INVALID_AGENT_ANSWER.
 */
package io.sylero.agent;

import io.sylero.jobs.JobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

public final class AgentSpeechLookupAnswerValidator {
    private AgentSpeechLookupAnswerValidator() {}

    /**
     * Exact set of top-level answer fields; focus_timestamp_ms is added per answer, only when the
     * answer carries it.
     */
    private static final Set<String> TOP = Set.of("schema_version", "session_id",
            "turn_id", "job_id", "video_id", "source_hash", "transcript_hash",
            "question", "answer", "answer_scope", "citations", "tool_calls",
            "provenance", "suggested_clip_instruction", "visual_evidence",
            "visual_citations", "evidence_mode", "answer_blocks",
            "evidence_policy", "speech_lookup");
    private static final Set<String> RECEIPT = Set.of("tool_step", "strategy", "status",
            "query_truncated", "anchor_distance_ms", "candidate_utterance_count",
            "returned_utterance_ids");
    /**
     * Index of the source utterance closest to the focus time, and its distance in milliseconds.
     */
    private record Nearest(int index, long distance) {}

    public static JsonNode validate(JsonNode answer, Map<String, Object> owner) {
        if (!AgentSpeechLookup.enabled(owner)) {
            throw bad("Speech lookup requires its frozen policy");
        }
        // If source_json is absent, String.valueOf yields "null", which parses to a null node; its
        // missing "utterances" path then fails the array check in projection.
        JsonNode source = AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("source_json")))
                .path("utterances");
        ObjectNode projection = projection(answer, source);
        // The owner map is copied so the caller's map keeps its real policy; the delegate sees
        // "none", matching the projection from which evidence_policy has been removed.
        HashMap<String, Object> legacyOwner = new HashMap<>(owner);
        legacyOwner.put("evidence_policy", "none");
        AgentEvidenceAnswerValidator.validate(projection, legacyOwner);
        return answer;
    }

    // Projects an already verified answer without checking it against its source.
    public static ObjectNode noteProjection(JsonNode verifiedAnswer) {
        return projection(verifiedAnswer, null);
    }

    /**
     * Checks the receipt and policy call, then returns a deep copy downgraded to schema 1.3. When
     * source is null, ordering, text budget, anchor distance, strategy choice and context packing
     * are not checked.
     */
    private static ObjectNode projection(JsonNode answer, JsonNode source) {
        boolean focused = answer != null && answer.has("focus_timestamp_ms");
        HashSet<String> top = new HashSet<>(TOP);
        if (focused) top.add("focus_timestamp_ms");
        AgentAnswerValidator.fields(answer, top);
        equal(answer, "schema_version", "1.4");
        equal(answer, "evidence_mode", "structured");
        equal(answer, "evidence_policy", "speech_lookup_v1");
        equal(answer.path("provenance"), "prompt_version", "video-agent-evidence-speech-v1");
        if (!AgentSpeechLookup.validQuestion(AgentAnswerValidator.text(answer, "question",
                2000))) {
            throw bad("Invalid policy question");
        }
        Long focus = focused ? safeNumber(answer, "focus_timestamp_ms") : null;
        JsonNode receipt = answer.path("speech_lookup");
        AgentAnswerValidator.fields(receipt, RECEIPT);
        // With a focus, call 0 is the USER_FOCUS call and the policy call sits at index 1 with
        // step 2; without one, the policy call is call 0 with step 1.
        int policyIndex = focused ? 1 : 0;
        int step = focused ? 2 : 1;
        if (safeNumber(receipt, "tool_step") != step) throw bad("Policy step changed");
        // At most 4 calls; the minimum leaves room for the focus call when there is one.
        JsonNode calls = array(answer, "tool_calls", focused ? 2 : 1, 4);
        JsonNode policy = calls.get(policyIndex);
        for (int index = 0; index < calls.size(); index++) {
            JsonNode call = calls.get(index);
            AgentAnswerValidator.fields(call, Set.of("step", "tool_name", "arguments",
                    "result_utterance_ids", "result_frame_ids", "origin"));
            equal(call, "origin", index == policyIndex ? "EVIDENCE_POLICY"
                    : focused && index == 0 ? "USER_FOCUS" : "MODEL");
        }
        if (safeNumber(policy, "step") != step) throw bad("Policy tool step changed");
        List<String> returned = ids(receipt, "returned_utterance_ids", 4);
        // The receipt IDs must equal the policy call's result IDs in the same order, and the
        // policy call may return no frames.
        if (!returned.equals(ids(policy, "result_utterance_ids", 4))
                || !array(policy, "result_frame_ids", 0, 0).isEmpty()) {
            throw bad("Policy receipt must match actual observed utterances");
        }
        long candidate = safeNumber(receipt, "candidate_utterance_count");
        String strategy = AgentAnswerValidator.text(receipt, "strategy", 32);
        String status = AgentAnswerValidator.text(receipt, "status", 32);
        if (!receipt.path("query_truncated").isBoolean()) {
            throw bad("Query truncation must be boolean");
        }
        boolean truncated = receipt.path("query_truncated").booleanValue();
        JsonNode rawDistance = receipt.path("anchor_distance_ms");
        Long distance = rawDistance.isNull() ? null : safeNumber(receipt, "anchor_distance_ms");
        if (!focused && distance != null) throw bad("No focus can acquire an anchor distance");
        // The candidate count lies between the number returned and 4.
        if (candidate < returned.size() || candidate > 4) {
            throw bad("Invalid policy candidate count");
        }
        // Example: 3 candidates with 2 returned gives CONTEXT_LIMIT, 0 with 0 gives EMPTY_RETURN,
        // and 2 with 2 gives RETURNED.
        String expectedStatus = candidate > returned.size() ? "CONTEXT_LIMIT"
                : returned.isEmpty() ? "EMPTY_RETURN" : "RETURNED";
        if (!expectedStatus.equals(status)) {
            throw bad("Policy status must describe the bounded observation");
        }
        Nearest nearest = null;
        Map<String, Integer> order = new HashMap<>();
        if (source != null) {
            if (!source.isArray()) throw bad("Invalid policy source");
            long totalText = 0;
            for (int index = 0; index < source.size(); index++) {
                JsonNode row = source.get(index);
                // Maps each utterance_id to its row index; a repeated ID is rejected rather than
                // overwritten.
                if (order.put(AgentAnswerValidator.text(row, "utterance_id", 128), index) != null) {
                    throw bad("Repeated source ID");
                }
            }
            int previous = -1;
            // Returned IDs must occur in the source in strictly increasing row order, and their
            // texts together may hold at most 10,000 characters.
            for (String id : returned) {
                Integer index = order.get(id);
                if (index == null || index <= previous) {
                    throw bad("Policy originals must be source ordered");
                }
                previous = index;
                totalText += AgentAnswerValidator.text(source.get(index), "text", 100000).length();
            }
            if (totalText > 10_000) throw bad("Policy original text exceeds its input budget");
            // nearest stays null without a focus or with an empty source, so the receipt distance
            // must then be null too.
            if (focus != null) nearest = nearest(source, focus);
            if (!Objects.equals(distance, nearest == null ? null : nearest.distance())) {
                throw bad("Policy anchor distance must match the frozen ASR");
            }
            // Strategy is FOCUS_CONTEXT exactly when the nearest utterance lies within 15,000 ms
            // of the focus; otherwise it is QUESTION_SEARCH.
            String expectedStrategy = nearest != null && nearest.distance() <= 15_000
                    ? "FOCUS_CONTEXT" : "QUESTION_SEARCH";
            if (!strategy.equals(expectedStrategy)) {
                throw bad("Policy strategy must follow its frozen focus rule");
            }
        }
        JsonNode args = policy.path("arguments");
        switch (strategy) {
            case "FOCUS_CONTEXT" -> {
                // These bounds hold even without a source: a focus within 15,000 ms, an
                // untruncated query, 1 to 3 candidates, and 1 to 3 returned utterances.
                if (!focused || distance == null || distance > 15_000 || truncated
                        || candidate < 1 || candidate > 3 || returned.isEmpty()
                        || returned.size() > 3) {
                    throw bad("Invalid focused context receipt");
                }
                equal(policy, "tool_name", "read_context");
                AgentAnswerValidator.fields(args, Set.of("utterance_id", "before", "after"));
                if (safeNumber(args, "before") != 1 || safeNumber(args, "after") != 1) {
                    throw bad("Policy context must be one sentence on each side");
                }
                AgentAnswerValidator.text(args, "utterance_id", 128);
                if (source != null) {
                    // nearest is non-null here, because with a source FOCUS_CONTEXT was accepted
                    // only when nearest existed.
                    equal(args, "utterance_id",
                            source.get(nearest.index()).path("utterance_id").asText());
                    // Candidates are taken in the order nearest, previous, next, and each is
                    // admitted only if its whole text fits the space left under 10,000 characters.
                    // Example: 6,000, 5,000 and 3,000 characters admits nearest (6,000), skips
                    // previous (5,000 > 4,000), and admits next (9,000 total).
                    List<Integer> candidates = new ArrayList<>();
                    candidates.add(nearest.index());
                    if (nearest.index() > 0) candidates.add(nearest.index() - 1);
                    if (nearest.index() + 1 < source.size()) candidates.add(nearest.index() + 1);
                    List<Integer> admitted = new ArrayList<>();
                    int units = 0;
                    for (int index : candidates) {
                        int size = AgentAnswerValidator.text(source.get(index), "text", 100000).length();
                        if (size <= 10_000 - units) {
                            admitted.add(index);
                            units += size;
                        }
                    }
                    // Admitted rows are re-sorted into source order to match the ordering rule on
                    // returned IDs.
                    admitted.sort(Integer::compareTo);
                    List<String> expected = admitted.stream()
                            .map(index -> source.get(index).path("utterance_id").asText()).toList();
                    // The receipt must report every candidate, 1 to 3 depending on the source
                    // edges; a packing that drops one shows up as CONTEXT_LIMIT.
                    if (candidate != candidates.size() || !returned.equals(expected)) {
                        throw bad("Policy context candidates and complete-text packing changed");
                    }
                }
            }
            case "QUESTION_SEARCH" -> {
                // Search is allowed without a focus or when the nearest utterance is more than
                // 15,000 ms away.
                if (distance != null && distance <= 15_000) {
                    throw bad("Nearby focus requires context first");
                }
                equal(policy, "tool_name", "search_transcript");
                AgentAnswerValidator.fields(args, Set.of("query", "top_k"));
                // The query must be exactly the bounded prefix derived from the question, and its
                // truncation flag must agree with the receipt.
                var query = AgentSpeechLookup.query(answer.path("question").asText());
                equal(args, "query", query.text());
                if (safeNumber(args, "top_k") != 4 || truncated != query.truncated()) {
                    throw bad("Policy search must use its bounded question prefix");
                }
            }
            default -> throw bad("Unknown policy strategy");
        }
        if (!Set.of("none", "bm25").contains(AgentAnswerValidator.text(answer.path("provenance"),
                "retrieval_mode", 40))) {
            throw bad("Policy searches must remain local BM25");
        }
        // A deep copy leaves the caller's answer untouched, which validate then returns as given.
        ObjectNode projection = (ObjectNode) answer.deepCopy();
        projection.remove(List.of("evidence_policy", "speech_lookup"));
        projection.put("schema_version", "1.3");
        ((ObjectNode) projection.path("provenance")).put("prompt_version",
                "video-agent-evidence-v1");
        // Without focus the origins are dropped; with focus the policy call
        // is presented as a model call.
        for (JsonNode raw : projection.path("tool_calls")) {
            ObjectNode call = (ObjectNode) raw;
            if (!focused) call.remove("origin");
            else if ("EVIDENCE_POLICY".equals(call.path("origin").asText())) {
                call.put("origin", "MODEL");
            }
        }
        return projection;
    }

    /**
     * Distance is start minus focus before a row, 0 inside [start, end), and focus minus end plus
     * 1 from end on. For start 1000 and end 2000, focus 500 gives 500, 1500 gives 0, and 2000
     * gives 1. The strict comparison keeps the earliest row on ties; an empty source gives null.
     */
    private static AgentSpeechLookupAnswerValidator.Nearest nearest(JsonNode source, long focus) {
        AgentSpeechLookupAnswerValidator.Nearest best = null;
        for (int index = 0; index < source.size(); index++) {
            JsonNode row = source.get(index);
            long start = safeNumber(row, "start_ms");
            long end = safeNumber(row, "end_ms");
            if (end <= start) throw bad("Invalid source chronology");
            long distance = focus < start ? start - focus : focus < end ? 0 : focus - end + 1;
            if (best == null || distance < best.distance()) best = new AgentSpeechLookupAnswerValidator.Nearest(index, distance);
        }
        return best;
    }

    /**
     * Returns up to maximum distinct IDs in array order, each a string of 1 to 128 characters from
     * the pattern's set.
     */
    private static List<String> ids(JsonNode node, String field, int maximum) {
        List<String> result = new ArrayList<>();
        Set<String> unique = new HashSet<>();
        for (JsonNode id : array(node, field, 0, maximum)) {
            if (!id.isString() || !id.stringValue().matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")
                    || !unique.add(id.stringValue())) throw bad("Invalid policy original IDs");
            result.add(id.stringValue());
        }
        return result;
    }

    /**
     * Caps values at 2^53 - 1, the largest integer a JSON double holds exactly; other limits come
     * from AgentAnswerValidator.number.
     */
    private static long safeNumber(JsonNode node, String field) {
        long value = AgentAnswerValidator.number(node, field);
        if (value > AgentVisualEvidence.SAFE_INTEGER) throw bad("Unsafe policy integer");
        return value;
    }

    private static JsonNode array(JsonNode node, String field, int minimum, int maximum) {
        JsonNode value = node.path(field);
        // A missing field is not an array, so it fails like a wrong-sized one.
        if (!value.isArray() || value.size() < minimum || value.size() > maximum) {
            throw bad("Invalid " + field);
        }
        return value;
    }

    private static void equal(JsonNode node, String field, String value) {
        // The field must be a JSON string node; numbers or booleans with the same text are
        // rejected.
        if (!node.path(field).isString() || !value.equals(node.path(field).stringValue())) {
            throw bad("Policy identity mismatch: " + field);
        }
    }

    private static JobException bad(String message) {
        return new JobException(HttpStatus.BAD_REQUEST, "INVALID_AGENT_ANSWER", message);
    }
}
