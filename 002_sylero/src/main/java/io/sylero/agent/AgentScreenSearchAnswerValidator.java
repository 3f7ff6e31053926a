/*
 * Checks an agent answer that used on-screen text search and turns it into the older
 * evidence-answer shape so the existing evidence validator can check it too. `projection` does
 * most of the work. It checks the screen-specific fields and the search receipts, then rewrites
 * each `search_screen_text` call as an `inspect_frames` call at the hit positions, drops redundant
 * visual calls and renumbers the rest. `validate` and `validateFrozenAnswer` feed that projection,
 * with a copied owner map, to `AgentEvidenceAnswerValidator`. `verifySource` re-runs `projection`
 * and then compares each receipt with a fresh search over the prepared source rows.
 */
package io.sylero.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ObjectNode;

public final class AgentScreenSearchAnswerValidator {
    private AgentScreenSearchAnswerValidator() {}

    /**
     * Allowed top-level keys; `focus_timestamp_ms` is added per answer in `projection` only when
     * the answer carries it.
     */
    private static final Set<String> TOP = Set.of("schema_version", "session_id", "turn_id",
            "job_id", "video_id", "source_hash", "transcript_hash", "question", "answer",
            "answer_scope", "citations", "tool_calls", "provenance", "suggested_clip_instruction",
            "visual_evidence", "visual_citations", "evidence_mode", "answer_blocks",
            "evidence_policy", "screen_source", "screen_searches");
    /**
     * Allowed keys of each `tool_calls` entry.
     */
    private static final Set<String> CALL = Set.of("step", "tool_name", "arguments",
            "result_utterance_ids", "result_frame_ids", "origin");
    /**
     * Allowed keys of each `screen_searches` receipt.
     */
    private static final Set<String> RECEIPT = Set.of("tool_step", "status", "error_code",
            "total_match_count", "hits");
    /**
     * Allowed keys of each receipt hit; all but `frame_id` are also the fields `verifySource`
     * compares against the source rows.
     */
    private static final Set<String> HIT = Set.of("ocr_frame_id", "requested_ms", "ocr_timestamp_ms",
            "source_pts", "source_time_base", "observed_text", "frame_id");

    /**
     * Unlike `validateFrozenAnswer`, this first requires screen search to be enabled for the owner
     * and the answer's `screen_source` to equal the owner's public source, and only then runs the
     * projection and legacy checks.
     */
    public static JsonNode validate(JsonNode answer, Map<String, Object> owner) {
        if (!AgentScreenSearch.enabled(owner)
                || !AgentScreenSearch.same(AgentScreenSearch.publicSource(owner), answer.path("screen_source"))) {
            throw AgentScreenSearch.bad("Screen source differs from its frozen owner");
        }
        ObjectNode projection = projection(answer);
        // The owner map is copied so the policy override and key removal below never change the
        // caller's map; the legacy validator sees policy "none" and no screen source.
        var legacy = new java.util.HashMap<String, Object>(owner);
        legacy.put("evidence_policy", "none");
        legacy.remove("screen_source_json");
        AgentEvidenceAnswerValidator.validate(projection, legacy);
        return answer;
    }

    /**
     * Returns the same rewritten legacy-shaped answer, so a caller gets the projection only after
     * every screen check in `projection` has passed.
     */
    public static ObjectNode noteProjection(JsonNode answer) {
        return projection(answer);
    }

    /**
     * Skips the enabled and owner-source checks that `validate` makes, and runs only the
     * projection and legacy validation.
     */
    public static JsonNode validateFrozenAnswer(JsonNode answer, Map<String, Object> owner) {
        var legacy = new java.util.HashMap<String, Object>(owner);
        legacy.put("evidence_policy", "none");
        legacy.remove("screen_source_json");
        AgentEvidenceAnswerValidator.validate(projection(answer), legacy);
        return answer;
    }

    public static void verifySource(JsonNode answer, AgentScreenSource.Prepared source) {
        // Run after `projection` passes, so each receipt `tool_step` is known to lie in
        // 1..calls.size(), and the `get(step - 1)` on `tool_calls` stays in range.
        if (!AgentScreenSearch.same(source.publicSource(), answer.path("screen_source"))) {
            throw AgentScreenSource.invalid();
        }
        projection(answer);
        for (var receipt : answer.path("screen_searches")) {
            var call = answer.path("tool_calls").get((int) AgentAnswerValidator.number(receipt, "tool_step") - 1);
            // Re-runs the search over the prepared rows with the call's own query, so the
            // receipt's count and hits must agree with what the source yields now.
            var matches = AgentScreenSearch.matches(
                    source.rows(), call.path("arguments").path("query").asText());
            long count = AgentAnswerValidator.number(receipt, "total_match_count");
            String status = receipt.path("status").asText();
            receipt.path("error_code").asText();
            if (count != matches.size()) throw AgentScreenSource.invalid();
            if (status.equals("OBSERVED")) {
                // Hits are compared by position with the first matches; `projection` capped hits
                // at min(top_k, count) and count must equal matches.size(), so `matches.get(i)` is
                // in range.
                for (int i = 0; i < receipt.path("hits").size(); i++) {
                    var hit = receipt.path("hits").get(i);
                    var row = matches.get(i);
                    for (String field : List.of("ocr_frame_id", "requested_ms", "ocr_timestamp_ms",
                            "source_pts", "source_time_base", "observed_text")) {
                        if (!AgentScreenSearch.same(hit.path(field), row.path(field))) {
                            throw AgentScreenSource.invalid();
                        }
                    }
                }
            }
        }
    }

    // Validates a screen-search answer and rewrites it into the legacy evidence answer shape,
    // turning screen searches into frame inspections.
    private static ObjectNode projection(JsonNode answer) {
        // With a focus timestamp present, the first tool call must have origin USER_FOCUS and must
        // not be a screen search.
        boolean focus = answer != null && answer.has("focus_timestamp_ms");
        var top = new HashSet<>(TOP); if (focus) top.add("focus_timestamp_ms");
        AgentAnswerValidator.fields(answer, top);
        equal(answer, "schema_version", "1.5");
        equal(answer, "evidence_mode", "structured");
        equal(answer, "evidence_policy", "screen_search_v1");
        equal(answer.path("provenance"), "prompt_version", "video-agent-evidence-screen-v1");
        if (!AgentSpeechLookup.validQuestion(AgentAnswerValidator.text(answer, "question", 2_000))) {
            throw bad("Invalid screen policy question");
        }
        JsonNode source = answer.path("screen_source");
        AgentScreenSearch.validatePublicSource(source);
        // Upper bound, exclusive, for every requested, OCR, frame and clip time checked below.
        long duration = AgentAnswerValidator.number(source, "duration_ms");
        Map<String, JsonNode> frames = new HashMap<>();
        for (var frame : array(answer, "visual_evidence", 32)) {
            // Indexes evidence frames by id so hits and native visual results can be checked
            // against a real frame; a repeated id is rejected.
            if (frames.put(AgentAnswerValidator.text(frame, "frame_id", 5), frame) != null) {
                throw bad("Repeated frame");
            }
        }
        var calls = array(answer, "tool_calls", 4);
        var receipts = array(answer, "screen_searches", 4);
        Map<Long, JsonNode> receiptSteps = new HashMap<>();
        long lastReceipt = 0;
        for (var receipt : receipts) {
            AgentAnswerValidator.fields(receipt, RECEIPT);
            long step = AgentAnswerValidator.number(receipt, "tool_step");
            // Receipt steps must strictly increase and name an existing call, e.g. steps 1 and 3
            // with three calls pass, while 3 then 2, or 5 with four calls, fail.
            if (step <= lastReceipt || step > calls.size() || receiptSteps.put(step, receipt) != null) {
                throw bad("Invalid screen receipt step");
            }
            lastReceipt = step;
        }
        int searches = 0;
        Set<String> signatures = new HashSet<>();
        Set<String> produced = new HashSet<>();
        var projectedCalls = AgentAnswerValidator.JSON.createArrayNode();
        for (int index = 0; index < calls.size(); index++) {
            var raw = calls.get(index);
            AgentAnswerValidator.fields(raw, CALL);
            if (AgentAnswerValidator.number(raw, "step") != index + 1) {
                throw bad("Tool steps must be contiguous");
            }
            // Only the first call may be USER_FOCUS, and only when the answer has a focus
            // timestamp; every other call must be MODEL.
            equal(raw, "origin", focus && index == 0 ? "USER_FOCUS" : "MODEL");
            String name = AgentAnswerValidator.text(raw, "tool_name", 40);
            var args = raw.path("arguments");
            // Same tool name plus canonical arguments marks a repeat of an earlier call in this
            // answer.
            String signature = name + ":" + AgentScreenSearch.canonical(args);
            boolean duplicate = !signatures.add(signature);
            var ids = array(raw, "result_frame_ids", 24);
            boolean reused = true;
            // Stays true when every returned frame id came from an earlier call; an empty id list
            // is trivially reused.
            for (var id : ids) if (!produced.contains(id.asText())) reused = false;
            // A repeated call may appear, but it must return neither frames nor utterances.
            if (duplicate && (!ids.isEmpty() || !array(raw, "result_utterance_ids", 200).isEmpty())) {
                throw bad("Repeated tools cannot claim additional observations");
            }
            var projected = (ObjectNode) raw.deepCopy();
            boolean omit = false;
            if (name.equals("search_screen_text")) {
                searches++;
                if (focus && index == 0) throw bad("User focus cannot be screen search");
                AgentAnswerValidator.fields(args, Set.of("query", "top_k"));
                AgentScreenSearch.tokens(AgentAnswerValidator.text(args, "query", 120));
                long k = AgentAnswerValidator.number(args, "top_k");
                // `top_k` must be 1 to 3, and a screen search may never return utterance ids.
                if (k < 1 || k > 3 || !array(raw, "result_utterance_ids", 0).isEmpty()) {
                    throw bad("Invalid screen tool arguments");
                }
                var receipt = receiptSteps.get(index + 1L);
                if (receipt == null) throw bad("Missing screen receipt");
                String status = AgentAnswerValidator.text(receipt, "status", 24);
                long count = AgentAnswerValidator.number(receipt, "total_match_count");
                // No receipt may claim more matches than the source has text frames.
                if (count > AgentAnswerValidator.number(source, "text_frame_count")) {
                    throw bad("Invalid match count");
                }
                var hits = array(receipt, "hits", 3);
                var error = receipt.path("error_code");
                switch (status) {
                    // Example: top_k 3 with 2 total matches needs exactly 2 hits; top_k 2 with 5
                    // matches needs 2.
                    case "OBSERVED" -> { if (duplicate || count < 1 || hits.size() != Math.min(k, count) || !error.isNull()) {
                        throw bad("Invalid observed receipt");
                    } }
                    case "EMPTY" -> { if (duplicate || AgentAnswerValidator.number(source, "text_frame_count") != 0
                            || count != 0 || !hits.isEmpty() || !error.isNull()) {
                        throw bad("Invalid empty index receipt");
                    } }
                    case "NO_MATCH" -> { if (duplicate || AgentAnswerValidator.number(source, "text_frame_count") == 0
                            || count != 0 || !hits.isEmpty() || !error.isNull()) {
                        throw bad("Invalid no-match receipt");
                    } }
                    // A TOOL_ERROR carries no hits and one of the listed codes, and
                    // DUPLICATE_TOOL_CALL is used exactly when the call repeats an earlier one. A
                    // zero count is allowed only with CONTEXT_LIMIT or DUPLICATE_TOOL_CALL.
                    case "TOOL_ERROR" -> { if (!hits.isEmpty() || !error.isString()
                            || !Set.of("CONTEXT_LIMIT", "FRAME_UNAVAILABLE", "FRAME_POSITION_MISMATCH", "DUPLICATE_TOOL_CALL")
                            .contains(error.asText())
                            || (error.asText().equals("DUPLICATE_TOOL_CALL") != duplicate)
                            || ((count == 0) && !Set.of("CONTEXT_LIMIT", "DUPLICATE_TOOL_CALL").contains(error.asText()))) {
                        throw bad("Invalid screen tool error");
                    } }
                    default -> throw bad("Unknown screen receipt status");
                }
                // Each hit pairs by index with one returned frame id, so projected timestamps and
                // frame ids stay aligned.
                if (ids.size() != hits.size()) throw bad("Screen hits must map to actual frames");
                var positions = AgentAnswerValidator.JSON.createArrayNode();
                Set<String> actuals = new HashSet<>();
                Set<String> ocrIds = new HashSet<>();
                long previous = -1;
                for (int h = 0; h < hits.size(); h++) {
                    var hit = hits.get(h);
                    AgentAnswerValidator.fields(hit, HIT);
                    String ocr = AgentAnswerValidator.text(hit, "ocr_frame_id", 10);
                    String fid = AgentAnswerValidator.text(hit, "frame_id", 5);
                    String body = hit.path("observed_text").asText();
                    long requested = AgentScreenSearch.safe(hit, "requested_ms");
                    long ocrTimestamp = AgentScreenSearch.safe(hit, "ocr_timestamp_ms");
                    // The pattern check comes first in the chain, so `parseInt` only ever sees six
                    // digits. The OCR index must be 1..frame_count and unique, requested times
                    // strictly increase below duration, and requested may exceed the OCR timestamp
                    // by at most 1 ms. The observed text must be a non-empty string of at most
                    // 2,000 code points.
                    if (!ocr.matches("ocr_[0-9]{6}") || Integer.parseInt(ocr.substring(4)) < 1
                            || Integer.parseInt(ocr.substring(4)) > AgentAnswerValidator.number(source, "frame_count")
                            || !ocrIds.add(ocr)
                            || requested <= previous || requested >= duration || ocrTimestamp >= duration || ocrTimestamp + 1 < requested
                            || !hit.path("observed_text").isString() || body.isEmpty()
                            || body.codePointCount(0, body.length()) > 2_000 || !AgentScreenSearch.unicode(body)
                            || !ids.get(h).isString() || !ids.get(h).asText().equals(fid)
                            || !hit.path("source_time_base").asText().matches("[1-9][0-9]{0,9}/[1-9][0-9]{0,9}")) {
                        throw bad("Invalid screen locator");
                    }
                    var frame = frames.get(fid);
                    // The hit's frame must exist in `visual_evidence` with the same requested time
                    // and position, no two hits may share a position, and the hit alone must still
                    // match the query.
                    if (frame == null || AgentAnswerValidator.number(frame, "requested_ms") != requested
                            || !AgentScreenSearch.position(frame).equals(AgentScreenSearch.position(hit))
                            || !actuals.add(AgentScreenSearch.position(hit))
                            || AgentScreenSearch.matches(AgentAnswerValidator.JSON.createArrayNode().add(hit),
                            args.path("query").asText()).isEmpty()) {
                        throw bad("Screen locator and actual source PTS differ");
                    }
                    // The OCR timestamp must equal source_pts * time_base in milliseconds, within one time-base unit.
                    String[] ratio = hit.path("source_time_base").asText().split("/");
                    var d = new java.math.BigInteger(ratio[1]);
                    if (java.math.BigInteger.valueOf(ocrTimestamp).multiply(d)
                            .subtract(java.math.BigInteger.valueOf(AgentAnswerValidator.number(hit, "source_pts"))
                                    .multiply(new java.math.BigInteger(ratio[0]))
                                    .multiply(java.math.BigInteger.valueOf(1_000))).abs().compareTo(d) > 0) {
                        throw bad("Invalid OCR display time");
                    }
                    positions.add(requested);
                    previous = requested;
                }
                // The rewritten call is dropped when it found no frames or only frames already
                // produced by earlier calls, since it would add nothing.
                omit = ids.isEmpty() || reused;
                projected.put("tool_name", "inspect_frames");
                projected.putObject("arguments").set("timestamps_ms", positions);
            } else {
                // Native tools may never have a receipt; any other tool name is rejected.
                if (!Set.of("search_transcript", "read_context", "list_topics", "inspect_frames", "inspect_clip")
                        .contains(name) || receiptSteps.containsKey(index + 1L)) {
                    throw bad("Unexpected tool or receipt");
                }
                if (Set.of("inspect_frames", "inspect_clip").contains(name)
                        && !array(raw, "result_utterance_ids", 0).isEmpty()) {
                    throw bad("Native visual tools cannot produce ASR");
                }
                if (name.equals("inspect_frames")) {
                    AgentAnswerValidator.fields(args, Set.of("timestamps_ms"));
                    var times = array(args, "timestamps_ms", 4);
                    // One to four strictly increasing integral times, each below duration.
                    if (times.isEmpty()) throw bad("Empty native frame request");
                    long prior = -1;
                    for (var t : times) {
                        if (!t.isIntegralNumber() || !t.canConvertToLong()
                                || t.longValue() <= prior || t.longValue() >= duration) {
                            throw bad("Invalid native frame time");
                        }
                        prior = t.longValue();
                    }
                }
                if (name.equals("inspect_clip")) {
                    AgentAnswerValidator.fields(args, Set.of("start_ms", "end_ms"));
                    long start = AgentScreenSearch.safe(args, "start_ms");
                    long end = AgentScreenSearch.safe(args, "end_ms");
                    // A clip must have positive length, end within the video and span at most 12
                    // seconds.
                    if (end <= start || end > duration || end - start > 12_000) {
                        throw bad("Invalid native sampled clip");
                    }
                }
                if (Set.of("inspect_frames", "inspect_clip").contains(name) && !ids.isEmpty()) {
                    List<Long> positions = new ArrayList<>();
                    // A clip yields one expected frame every 500 ms from start, end excluded; e.g.
                    // 1000 to 2200 expects 1000, 1500 and 2000, so exactly three ids.
                    if (name.equals("inspect_frames")) for (var t : args.path("timestamps_ms")) positions.add(t.longValue());
                    else for (long t = AgentAnswerValidator.number(args, "start_ms"); t < AgentAnswerValidator.number(args, "end_ms"); t += 500)
                        positions.add(t);
                    if (ids.size() != positions.size()) throw bad("Partial native visual batch");
                    Set<String> seen = new HashSet<>();
                    for (int i = 0; i < ids.size(); i++) {
                        // Each id must be a string, unique in this call and a known frame whose
                        // requested time equals the expected position at the same index.
                        if (!ids.get(i).isString() || !seen.add(ids.get(i).asText())
                            || !frames.containsKey(ids.get(i).asText())
                            || AgentAnswerValidator.number(frames.get(ids.get(i).asText()), "requested_ms")
                            != positions.get(i)) {
                            throw bad("Invalid native visual frame mapping");
                        }
                    }
                }
                if (Set.of("inspect_frames", "inspect_clip").contains(name) && duplicate && !ids.isEmpty()) {
                    throw bad("Repeated native visual tool");
                }
                // Visual calls that returned nothing are dropped, as are `inspect_frames` calls
                // whose frames all came from earlier calls.
                if ((Set.of("inspect_frames", "inspect_clip").contains(name) && ids.isEmpty())
                        || (name.equals("inspect_frames") && reused)) omit = true;
            }
            if (!omit) {
                // Kept calls are renumbered from 1 so the projected steps stay contiguous after
                // omissions.
                projected.put("step", projectedCalls.size() + 1);
                // Origin is kept only in focus answers, where the legacy shape still carries it.
                if (!focus) projected.remove("origin");
                projectedCalls.add(projected);
            }
            // Added after the checks, so `reused` for a call only looks at frames from earlier
            // calls.
            for (var id : ids) produced.add(id.asText());
        }
        // Every receipt must belong to a screen-search step, and every screen search must have
        // one.
        if (searches != receipts.size()) throw bad("Screen receipts must exactly match screen tool steps");
        var projection = (ObjectNode) answer.deepCopy();
        // Screen-only keys are removed and the version markers are switched to their legacy
        // values, so the legacy validator sees a plain evidence answer.
        projection.remove(List.of("evidence_policy", "screen_source", "screen_searches"));
        projection.put("schema_version", "1.3");
        ((ObjectNode) projection.path("provenance"))
                .put("prompt_version", "video-agent-evidence-v1");
        projection.set("tool_calls", projectedCalls);
        return projection;
    }

    private static JsonNode array(JsonNode n, String key, int max) {
        // A missing or non-array value fails, and a max of 0 means the array must be empty.
        JsonNode v = n.path(key); if (!v.isArray() || v.size() > max) throw bad("Invalid " + key); return v;
    }
    private static void equal(JsonNode n, String key, String value) {
        // Any absent, non-string or different value fails with the same message.
        if (!n.path(key).isString() || !n.path(key).asText().equals(value)) throw bad("Screen identity changed");
    }
    private static io.sylero.jobs.JobException bad(String text) { return AgentScreenSearch.bad(text); }
}
