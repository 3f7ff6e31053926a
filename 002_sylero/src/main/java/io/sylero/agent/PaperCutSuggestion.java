/*
 * Validates a request for a paper-cut edit suggestion, freezes it into a stored context checked
 * against a clip snapshot, and later validates the suggestion produced from that context. The flow
 * runs in order: validateInput checks only the request shape, freeze re-checks every draft row
 * against the current plan and transcript, and validateResult reads the frozen context back
 * through stored. Freeze copies each row's start_ms, end_ms and text from the transcript, and
 * validateResult uses those copied times to measure the kept runs. Every mismatch with the
 * snapshot becomes changed() (409), and every malformed value becomes invalid() (400).
 */
package io.sylero.agent;

import io.sylero.clips.ClipRequestModels;
import io.sylero.jobs.JobException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

final class PaperCutSuggestion {
    static final int PROTOCOL = 8;
    static final int MAX_CALLS = 2;
    static final String KIND = "PAPER_CUT";
    static final String ARTIFACT = "paper_cut_suggestion";

    /**
     * Exact keys a request must carry; target_ms is the only extra key validateInput accepts.
     */
    private static final Set<String> REQUIRED = Set.of(
            "base_revision", "plan_hash", "output_id", "instruction", "rows");

    private PaperCutSuggestion() {}

    static boolean isPaper(Map<String, Object> owner) {
        return KIND.equals(owner.get("kind"));
    }

    static JobException invalid(String message) {
        return new JobException(HttpStatus.BAD_REQUEST, "INVALID_PAPER_CUT", message);
    }

    static JobException changed() {
        return new JobException(HttpStatus.CONFLICT, "PAPER_CUT_SOURCE_CHANGED",
                "Save the current plan or reopen the candidate before requesting suggestions");
    }

    /**
     * Throws 404 for any owner whose kind is not PAPER_CUT, then parses its source_json;
     * validateResult expects rows carrying part_index, anchor, evidence, start_ms and end_ms.
     */
    static JsonNode stored(Map<String, Object> owner) {
        if (!isPaper(owner)) {
            throw new JobException(HttpStatus.NOT_FOUND, "PAPER_CUT_NOT_FOUND", "Suggestion not found");
        }
        return AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("source_json")));
    }

    /**
     * Checks shape only: no unknown keys, a validQuestion instruction of at most 1000 characters,
     * a 64-character lowercase hex plan_hash, a non-negative long base_revision, 1 to 128 rows,
     * and a valid target_ms if one is present.
     */
    static void validateInput(JsonNode input) {
        if (input == null || !input.isObject() || !input.propertyNames().containsAll(REQUIRED)
                || input.propertyNames().stream().anyMatch(n -> !REQUIRED.contains(n) && !n.equals("target_ms"))
                || !AgentSpeechLookup.validQuestion(input.path("instruction").asString(""))
                || !input.path("instruction").isString() || input.path("instruction").stringValue().length() > 1000
                || !input.path("plan_hash").asString("").matches("[a-f0-9]{64}")
                || !input.path("output_id").isString() || input.path("output_id").stringValue().length() > 128
                || !input.path("base_revision").isIntegralNumber()
                || !input.path("base_revision").canConvertToLong()
                || input.path("base_revision").longValue() < 0
                || !input.path("rows").isArray() || input.path("rows").isEmpty()
                || input.path("rows").size() > 128
                || input.has("target_ms") && !validTarget(input.path("target_ms"))) {
            throw invalid("Invalid draft, instruction or time limit");
        }
        // Each row must have exactly these four keys; part_index is only checked to fit an int
        // here, and freeze checks its actual value.
        for (JsonNode row : input.path("rows")) {
            if (!row.isObject() || !row.propertyNames().equals(Set.of(
                    "utterance_id", "part_index", "evidence", "anchor"))
                    || !row.path("utterance_id").isString()
                    || row.path("utterance_id").stringValue().length() > 128
                    || !row.path("part_index").isIntegralNumber() || !row.path("part_index").canConvertToInt()
                    || !row.path("evidence").isBoolean() || !row.path("anchor").isBoolean()) {
                throw invalid("Invalid draft sentence");
            }
        }
    }

    /**
     * Accepts 1 through 2^53 − 1, the largest integer a double holds exactly.
     */
    private static boolean validTarget(JsonNode n) {
        return n.isIntegralNumber() && n.canConvertToLong() && n.longValue() > 0
                && n.longValue() <= AgentVisualEvidence.SAFE_INTEGER;
    }

    /**
     * The draft is accepted only if the clip is still PLAN_READY, still at the same revision and
     * plan hash, and has no manual review.
     */
    static JsonNode freeze(ClipRequestModels.Snapshot clip, JsonNode input) {
        if (!"PLAN_READY".equals(clip.status()) || clip.revision() != input.path("base_revision").longValue()
                || !clip.planHash().equals(input.path("plan_hash").stringValue()) || clip.manualReview() != null) {
            throw changed();
        }
        // A missing output, or one whose status is not FOUND, is treated as a changed source.
        JsonNode output = clip.plan().path("outputs").valueStream()
                .filter(candidate -> candidate.path("output_id").asText()
                        .equals(input.path("output_id").asText()))
                .findFirst().orElseThrow(PaperCutSuggestion::changed);
        if (!"FOUND".equals(output.path("status").asText())) throw changed();
        JsonNode transcript = clip.utterances();
        // positions maps each utterance id to its transcript index; allowed maps each utterance
        // inside a plan part to that part's ordinal, so a later overlapping part wins.
        Map<String, Integer> positions = new HashMap<>(), allowed = new HashMap<>();
        for (int i = 0; i < transcript.size(); i++) {
            positions.put(transcript.get(i).path("utterance_id").asText(), i);
        }
        int part = 0;
        for (JsonNode span : output.path("parts")) {
            Integer start = positions.get(span.path("start_utterance_id").asText());
            Integer end = positions.get(span.path("end_utterance_id").asText());
            // An endpoint that is unknown or reversed means the plan no longer matches the
            // transcript.
            if (start == null || end == null || end < start) throw changed();
            for (int i = start; i <= end; i++) {
                allowed.put(transcript.get(i).path("utterance_id").asText(), part);
            }
            part++;
        }
        var evidence = new HashSet<String>();
        output.path("evidence_utterance_ids").forEach(
                utteranceId -> evidence.add(utteranceId.asText()));
        // Anchors are removed as rows claim them, so anything left after the loop is an anchor the
        // draft omitted.
        var anchors = new HashSet<String>();
        if (clip.sourceAnswer() != null) {
            clip.sourceAnswer().path("utterance_ids").forEach(
                    utteranceId -> anchors.add(utteranceId.asText()));
        }
        // run counts contiguous stretches: it advances when the plan part changes or the
        // transcript index skips. Rows at indices 3, 4 and 7, all in part 0, get runs 0, 0 and 1,
        // so each part_index must match that number.
        int previous = -1, previousPart = -1, run = -1, chars = 0;
        boolean hasEvidence = false;
        // Works on a deep copy so the caller's input is not modified; its rows are replaced with
        // enriched copies.
        var context = (ObjectNode) input.deepCopy();
        ArrayNode rows = context.putArray("rows");
        for (JsonNode row : input.path("rows")) {
            String id = row.path("utterance_id").asText();
            var index = positions.get(id);
            var group = allowed.get(id);
            // Indices must strictly increase, which rules out both duplicate rows and reordered
            // rows.
            if (index == null || group == null || index <= previous) throw changed();
            if (group != previousPart || index != previous + 1) run++;
            // run must stay below 12, and each row's evidence and anchor flags must equal what the
            // plan and the source answer say about that utterance.
            if (row.path("part_index").intValue() != run || run >= 12
                    || row.path("evidence").booleanValue() != evidence.contains(id)
                    || row.path("anchor").booleanValue() != anchors.remove(id)) {
                throw changed();
            }
            var source = transcript.get(index);
            var item = (ObjectNode) row.deepCopy();
            // Timing and text always come from the transcript, never from the client.
            for (String field : List.of("start_ms", "end_ms", "text")) {
                item.set(field, source.path(field));
            }
            rows.add(item);
            hasEvidence |= evidence.contains(id);
            chars += source.path("text").asText().length();
            previous = index;
            previousPart = group;
        }
        // Every anchor must be present, and at least one row must be evidence.
        if (!anchors.isEmpty() || !hasEvidence) throw changed();
        // The limit is counted over transcript text, not over the instruction.
        if (chars > 24_000) throw invalid("The selected draft exceeds 24000 characters");
        context.put("clip_request_id", clip.id());
        return context;
    }

    /**
     * The result must be exactly {turn_id, proposal}, and turn_id must equal the owner's id.
     */
    static JsonNode validateResult(JsonNode result, Map<String, Object> owner) {
        JsonNode context = stored(owner);
        if (!result.isObject() || !result.propertyNames().equals(Set.of("turn_id", "proposal"))
                || !String.valueOf(owner.get("id")).equals(result.path("turn_id").asText())) {
            throw invalid("Invalid suggestion provenance");
        }
        var proposal = result.path("proposal");
        var ids = proposal.path("remove_ids");
        var target = proposal.path("target_ms");
        // The proposal must have exactly three keys, at most 128 ids and a non-blank reason of up
        // to 1000 characters. target_ms may be null or valid, and it must equal the frozen target
        // whenever one was frozen.
        if (!proposal.isObject() || !proposal.propertyNames().equals(
                Set.of("remove_ids", "reason", "target_ms")) || !ids.isArray() || ids.size() > 128
                || !proposal.path("reason").isString() || proposal.path("reason").stringValue().isBlank()
                || proposal.path("reason").stringValue().length() > 1000
                || !target.isNull() && !validTarget(target)
                || context.has("target_ms") && !context.get("target_ms").equals(target)) {
            throw invalid("Invalid edit proposal or time limit");
        }
        var removed = new HashSet<String>();
        // A duplicate id fails because Set.add returns false.
        for (JsonNode id : ids) {
            if (!id.isString() || !removed.add(id.asText())) {
                throw invalid("Invalid sentence selection");
            }
        }
        // Walks the frozen rows and sums the duration of each kept run. A removed row resets
        // previous, so the next kept row opens a new run even within the same part. For example,
        // kept rows 1000–2000 and 2000–3500, then a removed row, then 5000–6000 give runs = 2 and
        // total = 2500 + 1000 = 3500.
        int runs = 0, previous = -1;
        long start = 0, end = 0, total = 0;
        boolean evidence = false;
        for (JsonNode row : context.path("rows")) {
            int part = row.path("part_index").intValue();
            // remove consumes each matched id, so ids left afterwards name no draft row.
            if (removed.remove(row.path("utterance_id").asText())) {
                if (row.path("anchor").asBoolean()) {
                    throw invalid("The proposal removes a required anchor");
                }
                previous = -1;
                continue;
            }
            // Closing the previous run adds end − start; on the first kept row both are still 0.
            if (previous != part) {
                ++runs;
                total += end - start;
                start = row.path("start_ms").longValue();
            }
            end = row.path("end_ms").longValue();
            previous = part;
            evidence |= row.path("evidence").asBoolean();
        }
        total += end - start;
        // The time limit is enforced only when something is removed and a target is set; an empty
        // removal passes regardless of length.
        if (!removed.isEmpty() || !evidence || runs > 12
                || !ids.isEmpty() && !target.isNull() && total > target.longValue()) {
            throw invalid("Proposal violates the draft constraints");
        }
        return result;
    }
}
