/*
 * Validates and queries sampled on-screen text for turns under the screen_search_v1 evidence
 * policy. enabled gates every entry point and rejects that policy on unstructured or replay turns;
 * context parses the stored screen source and checks it through validatePublicSource. Queries flow
 * through tokens, matches and lookup: words split on Unicode spaces, are ASCII-lowercased, and
 * must all occur as substrings of a row's text, with one hit kept per exact presentation time.
 * indexHash commits rows and source metadata through canonical JSON, representing each row's text
 * by its digest.
 */
package io.sylero.agent;

import io.sylero.clips.ClipRequestService;
import io.sylero.jobs.JobException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

public final class AgentScreenSearch {
    public static final String POLICY = "screen_search_v1";
    public static final String PROMPT = "video-agent-evidence-screen-v1";
    public static final String INDEX = "screen-text-literal-v1";
    /**
     * Passed to AgentAnswerValidator.fields as the permitted field set for a public screen source.
     */
    public static final Set<String> PUBLIC_FIELDS = Set.of(
        "segment_stage_id", "segment_manifest_hash", "frames_hash", "observations_hash",
        "index_version", "index_hash", "duration_ms", "sampling_policy", "interval_ms",
        "frame_count", "text_frame_count", "coverage_truncated");

    private AgentScreenSearch() {
    }

    /**
     * Any other policy returns false, but a matching policy on an unstructured or replay turn is
     * inconsistent stored state and throws.
     */
    public static boolean enabled(Map<String, Object> owner) {
        if (!POLICY.equals(owner.get("evidence_policy"))) return false;
        if (!AgentEvidence.structured(owner) || AgentResponseReplayData.isReplay(owner)) throw invalid();
        return true;
    }

    public static JsonNode context(Map<String, Object> owner) {
        if (!enabled(owner) || owner.get("screen_source_json") == null) throw invalid();
        try {
            var value = AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("screen_source_json")));
            AgentAnswerValidator.fields(value, Set.of("schema_version", "segment", "analysis", "ocr_config", "screen_source"));
            if (AgentAnswerValidator.number(value, "schema_version") != 1) throw invalid();
            validatePublicSource(value.path("screen_source"));
            return value;
        } catch (JobException error) {
            throw error;
        } catch (RuntimeException error) {
            throw invalid();
        }
    }

    public static JsonNode publicSource(Map<String, Object> owner) {
        return enabled(owner) ? context(owner).path("screen_source").deepCopy() : null;
    }

    public static void validatePublicSource(JsonNode source) {
        AgentAnswerValidator.fields(source, PUBLIC_FIELDS);
        // The stage id must be a lowercase UUID-shaped string.
        if (!source.path("segment_stage_id").isString()
            || !source.path("segment_stage_id").asText().matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) {
            throw bad("Invalid screen stage identity");
        }
        for (String key : List.of("segment_manifest_hash", "frames_hash", "observations_hash", "index_hash")) {
            if (!source.path(key).isString() || !source.path(key).asText().matches("[a-f0-9]{64}"))
                throw bad("Invalid screen source digest");
        }
        if (!INDEX.equals(source.path("index_version").asText())
            || !Set.of("prefix", "uniform").contains(source.path("sampling_policy").asText())
            || !source.path("coverage_truncated").isBoolean()) throw bad("Invalid screen source profile");
        long frames = safe(source, "frame_count"), text = safe(source, "text_frame_count");
        long duration = safe(source, "duration_ms"), interval = safe(source, "interval_ms");
        // Between 1 and 120 frames, no more text frames than frames, and nonzero duration and
        // interval.
        if (duration == 0 || interval == 0 || frames < 1 || frames > 120 || text > frames) throw bad("Invalid sampled source bounds");
        // plan is ceil(duration / interval): 10,000 ms at 3,000 ms gives 1 + 9,999 / 3,000 = 4. No
        // source may hold more frames than that, and coverage_truncated must be true exactly for a
        // prefix sampling that stopped short, such as 3 of 4 frames; uniform sampling must report
        // false.
        long plan = 1 + (duration - 1) / interval;
        if (frames > plan || source.path("coverage_truncated").booleanValue()
            != (source.path("sampling_policy").asText().equals("prefix") && plan > frames))
            throw bad("Invalid sampling coverage");
    }

    /**
     * The eight-word limit counts repeats before they are dropped; "Error  error CODE" splits to
     * error, error, code and returns error, code in first-seen order.
     */
    public static List<String> tokens(String query) {
        if (query == null || query.isEmpty() || query.length() > 120 || !legalText(query))
            throw bad("Screen query must be valid nonempty text through 120 UTF-16 units");
        List<String> raw = new ArrayList<>();
        int start = 0;
        // Running to length inclusive flushes the last word; consecutive spaces leave empty spans,
        // which are skipped.
        for (int i = 0; i <= query.length(); i++) {
            if (i == query.length() || space(query.charAt(i))) {
                if (i > start) raw.add(fold(query.substring(start, i)));
                start = i + 1;
            }
        }
        if (raw.isEmpty() || raw.size() > 8) throw bad("Screen queries accept at most eight words");
        return new ArrayList<>(new LinkedHashSet<>(raw));
    }

    /**
     * Rejects C0 controls other than the space() ones, DEL and the C1 range 0x7f–0x9f, and any
     * surrogate outside a high-low pair.
     */
    public static boolean legalText(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!(c >= 0x20 || space(c)) || (c >= 0x7f && c <= 0x9f)) return false;
            if (Character.isHighSurrogate(c)) {
                // Steps over the low half of a valid pair.
                i += 1;
                if (i >= text.length() || !Character.isLowSurrogate(text.charAt(i))) return false;
            } else if (Character.isLowSurrogate(c)) return false;
        }
        return true;
    }

    /**
     * Same surrogate pairing check as legalText, without the control-character rule.
     */
    public static boolean unicode(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c)) {
                i += 1;
                if (i >= text.length() || !Character.isLowSurrogate(text.charAt(i))) return false;
            } else if (Character.isLowSurrogate(c)) return false;
        }
        return true;
    }

    /**
     * Empty text or text of only space() characters gives false.
     */
    public static boolean hasText(String text) {
        for (int i = 0; i < text.length(); i++) if (!space(text.charAt(i))) return true;
        return false;
    }

    public static List<JsonNode> matches(JsonNode rows, String query) {
        List<String> tokens = tokens(query);
        List<JsonNode> matches = new ArrayList<>();
        Set<String> positions = new HashSet<>();
        for (JsonNode row : rows) {
            String text = fold(row.path("observed_text").asText());
            // Substring matching means "log" also matches "catalog". positions.add runs only for
            // matching rows, so a non-matching row never claims a position, and among matches only
            // the first at each reduced time is kept.
            if (tokens.stream().allMatch(text::contains) && positions.add(position(row)))
                matches.add(row);
        }
        return matches;
    }

    /**
     * totalMatchCount counts every distinct-position match; hits holds at most top_k of them, in
     * row order.
     */
    public record Lookup(int totalMatchCount, List<JsonNode> hits) {
    }

    public static Lookup lookup(JsonNode rows, JsonNode arguments) {
        AgentAnswerValidator.fields(arguments, Set.of("query", "top_k"));
        if (!arguments.path("query").isString() || !arguments.path("top_k").isIntegralNumber())
            throw bad("Invalid screen arguments");
        long k = safe(arguments, "top_k");
        if (k < 1 || k > 3) throw bad("Invalid screen top_k");
        List<JsonNode> matched = matches(rows, arguments.path("query").asText());
        // With 5 matches and top_k 2 the result is (5, first two rows); hits is a subList view
        // over the match list.
        return new Lookup(matched.size(), matched.subList(0, Math.min((int) k, matched.size())));
    }

    /**
     * Each row is copied with observed_text replaced by its digest, so the hash commits to the
     * text without containing it; rows keep input order, so reordering them changes the hash.
     */
    public static String indexHash(JsonNode rows, String sourceHash, JsonNode source) {
        var payload = AgentAnswerValidator.JSON.createObjectNode()
            .put("index_version", INDEX).put("source_hash", sourceHash)
            .put("duration_ms", safe(source, "duration_ms"))
            .put("segment_manifest_hash", source.path("segment_manifest_hash").asText())
            .put("frames_hash", source.path("frames_hash").asText())
            .put("observations_hash", source.path("observations_hash").asText());
        var hashed = payload.putArray("rows");
        for (JsonNode row : rows) {
            var item = (ObjectNode) row.deepCopy();
            item.remove("observed_text");
            item.put("observed_text_sha256", ClipRequestService.sha(row.path("observed_text").asText()));
            hashed.add(item);
        }
        return hash(payload);
    }

    /**
     * Reduces source_pts times the time-base numerator over its denominator, so equal instants
     * under different time bases agree: pts 3000 at 1/90000 gives 1/30, and pts 0 gives 0/1.
     * Non-numeric parts throw NumberFormatException from BigInteger.
     */
    public static String position(JsonNode frame) {
        var ratio = frame.path("source_time_base").asText().split("/");
        if (ratio.length != 2) throw bad("Invalid source PTS");
        BigInteger n = BigInteger.valueOf(safe(frame, "source_pts")).multiply(new BigInteger(ratio[0]));
        BigInteger d = new BigInteger(ratio[1]);
        if (d.signum() <= 0) throw bad("Invalid source PTS");
        var gcd = n.gcd(d);
        return n.divide(gcd) + "/" + d.divide(gcd);
    }

    public static long safe(JsonNode value, String key) {
        long result = AgentAnswerValidator.number(value, key);
        // 2^53 − 1 is the largest bound below which every integer is exact in an IEEE 754 double.
        if (result > AgentVisualEvidence.SAFE_INTEGER) throw bad("Unsafe screen integer");
        return result;
    }

    public static String canonical(JsonNode value) {
        return ClipRequestService.canonicalJson(value);
    }

    public static String hash(JsonNode value) {
        return ClipRequestService.sha(canonical(value));
    }

    /**
     * Compares canonical serializations, not JsonNode equality.
     */
    public static boolean same(JsonNode a, JsonNode b) {
        return canonical(a).equals(canonical(b));
    }

    /**
     * Lowercases only ASCII A–Z, so É and é stay different.
     */
    private static String fold(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            out.append(c >= 'A' && c <= 'Z' ? (char) (c + 32) : c);
        }
        return out.toString();
    }

    /**
     * ASCII tab through carriage return and space, plus no-break, Ogham, general-punctuation,
     * line, paragraph, narrow no-break, mathematical and ideographic spaces and the byte-order
     * mark.
     */
    private static boolean space(char c) {
        return c >= 0x09 && c <= 0x0d || c == 0x20 || c == 0xa0 || c == 0x1680
            || c >= 0x2000 && c <= 0x200a || c == 0x2028 || c == 0x2029 || c == 0x202f
            || c == 0x205f || c == 0x3000 || c == 0xfeff;
    }

    /**
     * 400 for malformed screen input, queries or arguments.
     */
    public static JobException bad(String text) {
        return new JobException(HttpStatus.BAD_REQUEST, "INVALID_AGENT_ANSWER", text);
    }

    /**
     * 409 for stored screen state that fails re-validation.
     */
    public static JobException invalid() {
        return new JobException(HttpStatus.CONFLICT, "AGENT_SUBMISSION_INVALID",
            "Stored screen policy no longer matches its frozen input");
    }
}
