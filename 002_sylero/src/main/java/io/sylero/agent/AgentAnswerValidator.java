/*
 * Checks a model-produced agent answer against the stored owner record it claims to answer,
 * throwing a 400 JobException at the first mismatch and returning the same node when every check
 * holds. validate first hands off to a mode-specific validator when screen search, speech lookup
 * or structured evidence is enabled. Otherwise it checks exact key sets, identity values copied
 * from the owner map, the tool-call trace, citations against the stored utterances, provenance and
 * an optional visual section. The public helpers fields, text and number apply one set of rules to
 * nested nodes too.
 */
package io.sylero.agent;

import io.sylero.jobs.JobException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public final class AgentAnswerValidator {
  private AgentAnswerValidator() {
  }

  public static final JsonMapper JSON = JsonMapper.builder().build();
  /**
   * Exact top-level keys of a plain answer; visual and focus modes add keys to a copy of this set,
   * never to the set itself.
   */
  private static final Set<String> ANSWER = Set.of(
      "schema_version", "session_id", "turn_id", "job_id", "video_id",
      "source_hash", "transcript_hash", "question", "answer", "answer_scope",
      "citations", "tool_calls", "provenance", "suggested_clip_instruction");

  public static JsonNode validate(JsonNode answer, Map<String, Object> owner) {
    // Read before the hand-offs but used only on the default path, where it selects the coverage
    // prompt version.
    var coverage = AgentTextCoverage.enabled(owner);
    // Order matters: the first enabled mode wins and its validator replaces every check below, so
    // an owner with both screen search and structured evidence is judged only as screen search.
    if (AgentScreenSearch.enabled(owner)) {
      return AgentScreenSearchAnswerValidator.validate(answer, owner);
    }
    if (AgentSpeechLookup.enabled(owner)) {
      return AgentSpeechLookupAnswerValidator.validate(answer, owner);
    }
    if (AgentEvidence.structured(owner)) {
      return AgentEvidenceAnswerValidator.validate(answer, owner);
    }
    var visual = "frames".equals(owner.get("visual_mode"));
    Long focus = AgentFocus.value(owner);
    var focused = focus != null;
    var expected = new HashSet<>(ANSWER);
    if (visual) {
      expected.addAll(Set.of("visual_evidence", "visual_citations"));
    }
    if (focused) {
      expected.add("focus_timestamp_ms");
    }
    fields(answer, expected);
    // Focused gives 1.2 even without frames, frames alone gives 1.1, neither gives 1.0.
    equal(answer, "schema_version", focused ? "1.2" : visual ? "1.1" : "1.0");
    if (focused && number(answer, "focus_timestamp_ms") != focus) {
      throw bad("Focus must match the immutable user locator");
    }
    for (var name : List.of("session_id", "job_id", "video_id", "source_hash",
        "transcript_hash", "question")) {
      equal(answer, name, String.valueOf(owner.get(name)));
    }
    equal(answer, "turn_id", String.valueOf(owner.get("id")));
    text(answer, "answer", 6000);
    var scope = text(answer, "answer_scope", 20);
    if (!Set.of("VIDEO", "GENERAL", "INSUFFICIENT").contains(scope)) {
      throw bad("Unknown answer scope");
    }
    // utterances maps each id to its stored row and order maps it to a zero-based position, so ids
    // a, b, c get 0, 1, 2; both are used later to enforce source order.
    var source = JSON.readTree(String.valueOf(owner.get("source_json")))
        .path("utterances");
    Map<String, JsonNode> utterances = new HashMap<>();
    Map<String, Integer> order = new HashMap<>();
    for (var row : source) {
      var id = text(row, "utterance_id", 128);
      order.put(id, order.size());
      utterances.put(id, row);
    }
    Set<String> observed = new HashSet<>();
    // The step check post-increments this counter, so steps must read 1, 2, 3 with no gaps.
    int expectedStep = 1;
    boolean searched = false;
    // Focused turns need at least one call because the first must be the user's locator
    // observation; four calls is the cap in every mode.
    for (var call : array(answer, "tool_calls", focused ? 1 : 0, 4)) {
      fields(call, focused
          ? Set.of("step", "tool_name", "arguments", "result_utterance_ids",
              "result_frame_ids", "origin")
          : visual
              ? Set.of("step", "tool_name", "arguments", "result_utterance_ids",
                  "result_frame_ids")
              : Set.of("step", "tool_name", "arguments", "result_utterance_ids"));
      if (number(call, "step") != expectedStep++) {
        throw bad("Tool steps must be contiguous");
      }
      var tool = text(call, "tool_name", 40);
      var args = call.path("arguments");
      if (focused) {
        // expectedStep was already incremented by the step check, so 2 here means this is the
        // first call.
        var first = expectedStep == 2;
        equal(call, "origin", first ? "USER_FOCUS" : "MODEL");
        // The opening focused call must be inspect_frames with exactly one integral timestamp
        // equal to focus and exactly one result frame id, f0001.
        if (first && (!tool.equals("inspect_frames")
            || !args.path("timestamps_ms").isArray()
            || args.path("timestamps_ms").size() != 1
            || !args.path("timestamps_ms").get(0).isIntegralNumber()
            || !args.path("timestamps_ms").get(0).canConvertToLong()
            || args.path("timestamps_ms").get(0).longValue() != focus
            || !call.path("result_frame_ids").isArray()
            || call.path("result_frame_ids").size() != 1
            || !call.path("result_frame_ids").get(0).asText().equals("f0001"))) {
          throw bad("The first user focus observation must contain its actual frame");
        }
      }
      // Each tool has its own exact argument keys and inclusive bounds; inspect_frames and
      // inspect_clip are accepted only in frames mode, and their arguments are not checked here.
      switch (tool) {
        case "search_transcript" -> {
          searched = true;
          fields(args, Set.of("query", "top_k"));
          text(args, "query", 300);
          range(args, "top_k", 1, 8);
        }
        case "read_context" -> {
          fields(args, Set.of("utterance_id", "before", "after"));
          if (!utterances.containsKey(text(args, "utterance_id", 128))) {
            throw bad("Unknown context source");
          }
          range(args, "before", 0, 3);
          range(args, "after", 0, 3);
        }
        case "list_topics" -> {
          fields(args, Set.of("offset", "limit"));
          range(args, "offset", 0, 20000);
          range(args, "limit", 1, 12);
        }
        case "inspect_frames", "inspect_clip" -> {
          if (!visual) {
            throw bad("Unknown tool");
          }
        }
        default -> throw bad("Unknown tool");
      }
      // Within one call, result ids must be known, distinct and strictly increasing in source
      // order: with a=0, b=1, c=2, [a, c] passes and [c, a] fails since 0 <= 2. Ids collect into
      // observed across all calls.
      int previous = -1;
      var seen = new HashSet<String>();
      for (var id : array(call, "result_utterance_ids", 0, 200)) {
        if (!id.isString()
            || !order.containsKey(id.stringValue())
            || !seen.add(id.stringValue())
            || order.get(id.stringValue()) <= previous) {
          throw bad("Tool observations must be unique source-ordered utterances");
        }
        previous = order.get(id.stringValue());
        observed.add(id.stringValue());
      }
    }
    Set<String> cited = new HashSet<>();
    int previous = -1;
    // At least one citation is required only for VIDEO-scope answers without frames; at most 24
    // are allowed.
    for (var citation : array(answer, "citations", scope.equals("VIDEO") && !visual ? 1 : 0, 24)) {
      fields(citation, Set.of("utterance_id", "start_ms", "end_ms", "text"));
      var id = text(citation, "utterance_id", 128);
      JsonNode original;
      // previous spans all citations, so each cited id must have been observed, be unique, and
      // follow the previous one in source order.
      if ((original = utterances.get(id)) == null
          || !observed.contains(id)
          || !cited.add(id)
          || order.get(id) <= previous) {
        throw bad("Citations must come from this turn's observed source");
      }
      previous = order.get(id);
      // Timestamps and text must equal the stored utterance exactly, so a paraphrased quote or a
      // shifted time fails.
      if (number(citation, "start_ms") != number(original, "start_ms")
          || number(citation, "end_ms") != number(original, "end_ms")
          || !text(citation, "text", 100000).equals(original.path("text").asText())) {
        throw bad("Citation must exactly match original ASR");
      }
    }
    var provenance = answer.path("provenance");
    fields(provenance, Set.of("text_model_id", "prompt_version", "retrieval_mode"));
    equal(provenance, "text_model_id", String.valueOf(owner.get("text_model_id")));
    // Priority is coverage, then focus, then frames, then the plain default.
    equal(provenance, "prompt_version", coverage
        ? "video-agent-coverage-v1"
        : focused
            ? "video-agent-visual-focus-v1"
            : visual ? "video-agent-visual-v1" : "video-agent-v1");
    var mode = text(provenance, "retrieval_mode", 40);
    // The mode must be one of three names, and it is also tied to whether any search_transcript
    // call occurred.
    if (!Set.of("none", "bm25", "bm25_dense_rrf").contains(mode)
        || searched == mode.equals("none")) {
      throw bad("Retrieval mode must describe the actual tools");
    }
    var suggested = answer.path("suggested_clip_instruction");
    // JSON null means no suggestion; otherwise a non-blank string of at most 2000 characters is
    // required. A missing key already failed the exact field check.
    if (!suggested.isNull() && (!suggested.isString()
        || suggested.stringValue().isBlank() || suggested.stringValue().length() > 2000)) {
      throw bad("Invalid clipping suggestion");
    }
    if (visual) {
      AgentVisualEvidence.validate(answer, ((Number) owner.get("duration_ms")).longValue());
    }
    return answer;
  }

  /**
   * The key set must equal expected exactly, in any order; a non-object, missing key or extra key
   * all fail with the same message.
   */
  public static void fields(JsonNode node, Set<String> expected) {
    if (node == null || !node.isObject()) {
      throw bad("Unexpected or missing fields");
    }
    var names = node.propertyNames();
    if (!names.equals(expected)) {
      throw bad("Unexpected or missing fields");
    }
  }

  /**
   * Returns a non-blank string of at most maximum UTF-16 chars; a missing field resolves to a
   * missing node and fails.
   */
  public static String text(JsonNode node, String field, int maximum) {
    var value = node.path(field);
    if (!value.isString() || value.stringValue().isBlank()
        || value.stringValue().length() > maximum) {
      throw bad("Invalid " + field);
    }
    return value.stringValue();
  }

  /**
   * Accepts only non-negative integral values that fit in a long, so 1.0, "5" and -1 all fail;
   * this also serves as a presence check.
   */
  public static long number(JsonNode node, String field) {
    var value = node.path(field);
    if (!value.isIntegralNumber() || !value.canConvertToLong() || value.longValue() < 0) {
      throw bad("Invalid " + field);
    }
    return value.longValue();
  }

  private static void range(JsonNode node, String field, long minimum, long maximum) {
    var value = number(node, field);
    if (value < minimum || value > maximum) {
      throw bad("Invalid " + field);
    }
  }

  private static void equal(JsonNode node, String field, String expected) {
    if (!node.path(field).isString() || !node.path(field).stringValue().equals(expected)) {
      throw bad("Source identity mismatch");
    }
  }

  private static JsonNode array(JsonNode node, String field, int minimum, int maximum) {
    var value = node.path(field);
    if (!value.isArray() || value.size() < minimum || value.size() > maximum) {
      throw bad("Invalid " + field);
    }
    return value;
  }

  /**
   * Every rejection becomes a 400 JobException with code INVALID_AGENT_ANSWER.
   */
  private static JobException bad(String message) {
    return new JobException(HttpStatus.BAD_REQUEST, "INVALID_AGENT_ANSWER", message);
  }

}
