/*
 * Checks a model-produced answer in structured evidence mode before it is accepted, and returns
 * the same answer node unchanged when every check passes. validate first checks the protocol
 * markers, then hands a downgraded copy to AgentAnswerValidator for the shared checks. It then
 * calls verifyAssembly, which rebuilds the expected answer text, utterance citations and frame
 * citations from the answer blocks and requires exact equality with what the model supplied. The
 * helpers share no state, and every failure is thrown as the same bad-request JobException.
 */
package io.sylero.agent;

import io.sylero.clips.ClipRequestService;
import io.sylero.jobs.JobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

public final class AgentEvidenceAnswerValidator {
  private AgentEvidenceAnswerValidator() {}
  /**
   * Top-level fields an answer may carry; focus_timestamp_ms is added per call, and only when the
   * owner has a focus value.
   */
  private static final Set<String> TOP = Set.of("schema_version","session_id","turn_id",
    "job_id","video_id","source_hash","transcript_hash","question","answer","answer_scope",
    "citations","tool_calls","provenance","suggested_clip_instruction","visual_evidence",
    "visual_citations","evidence_mode","answer_blocks");
  /**
   * The keys double as the complete set of allowed block kinds, and the values become the heading
   * of each assembled block.
   */
  private static final Map<String, String> LABELS = Map.of("SPEECH", "原句依据",
    "FRAME", "画面观察", "SAMPLED_CHANGE", "前后采样", "INFERENCE", "推断",
    "GENERAL", "通用解释", "INSUFFICIENT", "证据不足");
  /**
   * Order matters: the shared validator runs on a projection before assembly is checked, so
   * shared-rule failures surface first.
   */
  public static JsonNode validate(JsonNode answer, Map<String, Object> owner) {
    if (!AgentEvidence.structured(owner)) throw bad("Structured evidence requires its frozen mode");
    var fields = new HashSet<>(TOP); Long focus = AgentFocus.value(owner);
    if (focus != null) fields.add("focus_timestamp_ms"); AgentAnswerValidator.fields(answer, fields);
    if (!answer.path("schema_version").isString() || !"1.3".equals(answer.path("schema_version").asText())
      || !answer.path("evidence_mode").isString() || !"structured".equals(answer.path("evidence_mode").asText())
      || !answer.path("provenance").path("prompt_version").isString() || !"video-agent-evidence-v1"
      .equals(answer.path("provenance").path("prompt_version").asText())) {
      throw bad("Structured result protocol changed");
    }
    // A deep copy keeps the returned answer intact while the projection loses the structured-only
    // fields and takes the older schema and prompt versions that the non-evidence path checks for.
    ObjectNode projection = (ObjectNode) answer.deepCopy();
    projection.remove(List.of("evidence_mode", "answer_blocks"));
    projection.put("schema_version", focus == null ? "1.1" : "1.2");
    ((ObjectNode) projection.path("provenance")).put("prompt_version", focus == null
      ? "video-agent-visual-v1" : "video-agent-visual-focus-v1");
    // The owner map is copied so forcing evidence_mode to none does not change the caller's map.
    var delegated = new HashMap<>(owner); delegated.put("evidence_mode", "none");
    AgentAnswerValidator.validate(projection, delegated);
    // The utterance list comes from owner's source_json, so a missing or non-array value fails
    // inside verifyAssembly.
    verifyAssembly(answer, AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("source_json")))
      .path("utterances"));
    return answer;
  }

  // 阻断式事实门禁：模型只能排列已检验块；程序重算正文与两个传送带的精确并集。
  public static void verifyAssembly(JsonNode answer, JsonNode source) {
    if (!answer.path("schema_version").isString() || !"1.3".equals(answer.path("schema_version").asText())
      || !answer.path("evidence_mode").isString() || !"structured".equals(answer.path("evidence_mode").asText())) {
      throw bad("Invalid structured note mode");
    }
    if (!source.isArray()) throw bad("Invalid structured source");
    // utterances keeps source order for rebuilding citations, and order gives each id its source
    // index for the ordering check.
    var utterances = new LinkedHashMap<String, JsonNode>(); var order = new HashMap<String, Integer>();
    for (var u : source) {
      String id = AgentAnswerValidator.text(u, "utterance_id", 128);
      if (utterances.put(id, u) != null) throw bad("Repeated original utterance");
      order.put(id, order.size());
    }
    // Only utterance ids returned by tool calls count as observed, across at most four calls of up
    // to 200 ids each.
    var returnedUtteranceIds = new HashSet<String>();
    for (var result : array(answer, "tool_calls", 0, 4)) {
      for (var id : array(result, "result_utterance_ids", 0, 200)) returnedUtteranceIds.add(id.asText());
    }
    var actualFrames = new TreeMap<String, JsonNode>();
    for (var frame : array(answer, "visual_evidence", 0, 32)) {
      if (actualFrames.put(AgentAnswerValidator.text(frame, "frame_id", 5), frame) != null) {
        throw bad("Repeated frame");
      }
    }
    var citedUtteranceIds = new HashSet<String>(); var blockIdsByFrame = new TreeMap<String, List<String>>();
    var expected = new ArrayList<String>(); boolean grounded = false;
    var scope = AgentAnswerValidator.text(answer, "answer_scope", 20);
    for (var block : array(answer, "answer_blocks", 1, 8)) {
      AgentAnswerValidator.fields(block, Set.of("block_id","kind","text","utterance_ids","frame_ids"));
      String block_id = AgentAnswerValidator.text(block, "block_id", 3);
      String kind = AgentAnswerValidator.text(block, "kind", 20);
      String text = blockText(block, "text", 1_000);
      // Block ids must run b01, b02, … in position, so a third block must be b03 and a gap or
      // reordering fails.
      if (!block_id.equals(String.format(Locale.ROOT, "b%02d", expected.size() + 1))
        || !LABELS.containsKey(kind)) throw bad("Block IDs and kinds must follow the protocol");
      var utteranceIds = references(block, "utterance_ids", 8);
      var frameIds = references(block, "frame_ids", 4);
      int previous = -1;
      for (var id : utteranceIds) {
        // Each cited utterance must exist in the source, have been returned by a tool call, and
        // have a strictly higher source index than the one before it; source indexes 3 then 1
        // fail.
        if (!utterances.containsKey(id) || !returnedUtteranceIds.contains(id) || order.get(id) <= previous) {
          throw bad("Block original utterances must be observed and source ordered");
        }
        previous = order.get(id); citedUtteranceIds.add(id);
      }
      String previousFrame = "";
      for (var id : frameIds) {
        // && binds tighter than ||, so every frame must have been observed, while the strictly
        // increasing frame-id order is waived only for SAMPLED_CHANGE, whose order is checked by
        // timestamp instead.
        if (!actualFrames.containsKey(id) || !kind.equals("SAMPLED_CHANGE") && id.compareTo(previousFrame) <= 0) {
          throw bad("Block frames must be observed and ordered");
        }
        // blockIdsByFrame records, per frame, the blocks citing it in block order; this later becomes each
        // frame's explanation.
        previousFrame = id; blockIdsByFrame.computeIfAbsent(id, ignored -> new ArrayList<>()).add(block_id);
      }
      switch (kind) {
        case "SPEECH" -> { if (utteranceIds.isEmpty() || !frameIds.isEmpty()) throw bad("Speech requires original utterances only"); grounded = true; }
        case "FRAME" -> { if (!utteranceIds.isEmpty() || frameIds.isEmpty()) throw bad("Frame observation requires actual frames only"); grounded = true; }
        // The two frames must be strictly earlier-then-later by presentation time and must both
        // appear in one inspect_clip result.
        case "SAMPLED_CHANGE" -> { if (!utteranceIds.isEmpty() || frameIds.size() != 2
          || compare(actualFrames.get(frameIds.get(0)), actualFrames.get(frameIds.get(1))) >= 0 || !sameClip(answer, frameIds)) {
          throw bad("Change requires two time-ordered frames from one successful sampled clip");
        } grounded = true; }
        case "INFERENCE" -> { if (utteranceIds.isEmpty() && frameIds.isEmpty()) throw bad("Inference requires declared support"); }
        case "GENERAL", "INSUFFICIENT" -> { if (!utteranceIds.isEmpty() || !frameIds.isEmpty()) throw bad("General explanations and evidence gaps cannot acquire source authority"); }
        default -> throw bad("Unknown evidence block kind");
      }
      // A GENERAL or INSUFFICIENT scope requires every block to share that kind; a VIDEO scope
      // allows mixing.
      if (scope.equals("GENERAL") && !kind.equals("GENERAL")
        || scope.equals("INSUFFICIENT") && !kind.equals("INSUFFICIENT")) {
        throw bad("Answer scope and block kinds disagree");
      }
      // The body is what the answer text must contain for this block, including the fixed caveat
      // lines added below for change and inference kinds.
      String body = "【" + LABELS.get(kind) + " " + block_id + "】\n" + text;
      if (kind.equals("SAMPLED_CHANGE")) body += "\n（仅比较已取样画面，不证明采样间隙或因果。）";
      if (kind.equals("INFERENCE")) body += "\n（属于推断，不能当作讲者原话或已观察事实。）";
      expected.add(body);
    }
    // An INFERENCE block alone does not ground a VIDEO answer; at least one SPEECH, FRAME or
    // SAMPLED_CHANGE block is needed.
    if (!Set.of("VIDEO", "GENERAL", "INSUFFICIENT").contains(scope)
      || scope.equals("VIDEO") && !grounded) throw bad("VIDEO requires an observed evidence block");
    String assembled = String.join("\n\n", expected);
    blockText(answer, "answer", 6_000);
    // The assembled length is capped separately because blockText only bounds the model's answer
    // field, not the rebuilt text.
    if (assembled.length() > 6_000 || !assembled.equals(answer.path("answer").asText())) {
      throw bad("Answer must equal program-assembled blocks");
    }

    // Citations are rebuilt in source order, one per utterance cited by any block, and are
    // compared through canonicalJson.
    var citations = AgentAnswerValidator.JSON.createArrayNode();
    for (var entry : utterances.entrySet()) {
      if (citedUtteranceIds.contains(entry.getKey())) {
        var source_row = entry.getValue(); citations.addObject().put("utterance_id", entry.getKey())
          .put("start_ms", AgentAnswerValidator.number(source_row, "start_ms"))
          .put("end_ms", AgentAnswerValidator.number(source_row, "end_ms"))
          .put("text", AgentAnswerValidator.text(source_row, "text", 100_000));
      }
    }
    var visual = AgentAnswerValidator.JSON.createArrayNode();
    blockIdsByFrame.forEach((frame, ids) -> visual.addObject().put("frame_id", frame)
      .put("explanation", "关联分项：" + String.join("、", ids)));
    // visual_citations is compared with plain node equality, so frame-id order and the exact
    // explanation text both matter.
    if (!ClipRequestService.canonicalJson(citations).equals(ClipRequestService.canonicalJson(answer.path("citations")))
      || !visual.equals(answer.path("visual_citations"))) {
      throw bad("Citations must equal the exact program-derived block union");
    }
  }

  /**
   * Returns a block's reference strings in the given order; non-strings and repeats within one
   * block are rejected.
   */
  private static List<String> references(JsonNode item, String field, int limit) {
    var result = new ArrayList<String>(); var seen = new HashSet<String>();
    for (var value : array(item, field, 0, limit)) {
      if (!value.isString() || !seen.add(value.stringValue())) throw bad("Invalid repeated block reference");
      result.add(value.stringValue());
    }
    return result;
  }
  /**
   * Any inspect_clip call whose result frames contain every id is enough, and a missing result
   * list counts as empty.
   */
  private static boolean sameClip(JsonNode answer, List<String> ids) {
    for (var result : answer.path("tool_calls")) {
      if ("inspect_clip".equals(result.path("tool_name").asText())) {
        var actual = new HashSet<String>();
        result.path("result_frame_ids").forEach(id -> actual.add(id.asText()));
        if (actual.containsAll(ids)) return true;
      }
    }
    return false;
  }
  /**
   * Compares pts×num/den for two frames by cross-multiplying in BigInteger, avoiding division and
   * overflow; the sign is right when both denominators are positive. For example, 90000 at 1/90000
   * against 48000 at 1/48000 gives equal products, returns 0, and the change block is rejected.
   */
  private static int compare(JsonNode first, JsonNode last) {
    var da = first.path("source_time_base").asText().split("/"); var db = last.path("source_time_base").asText().split("/");
    var left = java.math.BigInteger.valueOf(AgentAnswerValidator.number(first, "source_pts"))
      .multiply(new java.math.BigInteger(da[0])).multiply(new java.math.BigInteger(db[1]));
    var right = java.math.BigInteger.valueOf(AgentAnswerValidator.number(last, "source_pts"))
      .multiply(new java.math.BigInteger(db[0])).multiply(new java.math.BigInteger(da[1]));
    return left.compareTo(right);
  }
  /**
   * A missing field gives a non-array node, so absence fails the same way as a wrong size.
   */
  private static JsonNode array(JsonNode node, String field, int min, int max) {
    var value = node.path(field); if (value.isArray() && value.size() >= min && value.size() <= max) return value;
    throw bad("Invalid " + field);
  }
  private static String blockText(JsonNode node, String field, int max) {
    String text = AgentAnswerValidator.text(node, field, max);
    // Text made only of whitespace, space characters or code point 65279 is rejected.
    if (text.codePoints().allMatch(c -> Character.isWhitespace(c) || Character.isSpaceChar(c) || c == 65_279)) {
      throw bad("Evidence text needs non-whitespace content");
    }
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // C0 controls other than tab, LF and CR are refused, as are code units 127 through 159.
      if (c < 32 && c != 9 && c != 13 && c != 10 || c >= 127 && c <= 159) {
        throw bad("Unsupported control character in evidence content");
      }
      // A high surrogate must be followed at once by a low surrogate, which the loop then skips;
      // an unpaired low surrogate is refused.
      if (Character.isHighSurrogate(c)) {
        if (++i >= text.length() || !Character.isLowSurrogate(text.charAt(i)))
          throw bad("Malformed evidence Unicode");
      } else if (Character.isLowSurrogate(c)) throw bad("Malformed evidence Unicode");
    }
    return text;
  }
  private static JobException bad(String m) { return new JobException(HttpStatus.BAD_REQUEST, "INVALID_AGENT_ANSWER", m); }
}
