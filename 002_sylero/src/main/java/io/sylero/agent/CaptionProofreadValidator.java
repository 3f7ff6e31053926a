/*
 * Checks a text model's subtitle proofreading result against a frozen caption snapshot stored with
 * the turn. frozen parses the owner row's source_json and verifies its hashes and identifiers.
 * context cuts a batch of cues from an offset and picks the transcript utterances it may show.
 * storedContext rebuilds that batch and requires it to match the saved one. validate then checks
 * the result's identity fields, coverage, tool calls, suggestions and provenance, in that order.
 * Every failure is a JobException: 400 for a bad result, 409 for a snapshot or saved batch that no
 * longer checks out.
 */
package io.sylero.agent;

import io.sylero.captions.CaptionMapper;
import io.sylero.clips.ClipRequestService;
import io.sylero.jobs.JobException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import tools.jackson.databind.JsonNode;

public final class CaptionProofreadValidator {
  public static final String STAGE = "CAPTION_PROOFREAD", PROMPT = "caption-proofread-v1",
      DEFAULT_INSTRUCTION =
          "校对本批字幕中的明显转写错字和术语，保留原意、数字与事实；不确定时提示回听，"
          + "不要改写或补充内容。";
  public static final int MAX_CUES = 20, MAX_BATCH_CHARACTERS = 6000,
      MAX_CONTEXT_CHARACTERS = 12000;
  private CaptionProofreadValidator() {}
  /**
   * Key set passed to AgentAnswerValidator.fields for the top-level result object.
   */
  private static final Set<String> RESULT = Set.of(
      "schema_version", "session_id", "turn_id", "job_id", "video_id", "source_hash",
      "transcript_hash", "instruction", "caption_snapshot_hash", "export_id", "clip_id",
      "caption_revision", "caption_content_hash", "coverage", "suggestions", "tool_calls", "provenance");

  /**
   * Returns false for null, for text longer than maximum UTF-16 units, and, unless blank is
   * allowed, for text made only of whitespace, space characters or U+FEFF. It also rejects C0
   * control characters other than tab, CR and LF, and any unpaired surrogate.
   */
  public static boolean validText(String text, int maximum, boolean blankAllowed) {
    if (text == null || text.length() > maximum || (!blankAllowed && text.codePoints()
        .allMatch(code -> Character.isWhitespace(code) || Character.isSpaceChar(code)
            || code == 0xfeff))) return false;
    for (int index = 0; index < text.length(); index++) {
      char current = text.charAt(index);
      if (current < 0x20 && current != '\t' && current != '\r' && current != '\n') return false;
      // A high surrogate must be followed by a low one; the pre-increment skips that low half, so
      // the check below only ever meets lone low surrogates.
      if (Character.isHighSurrogate(current)
          && (index + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(++index)))) return false;
      if (Character.isLowSurrogate(current)) return false;
    }
    return true;
  }

  /**
   * Throws corrupt() unless all of these hold: the snapshot hash is 64 lowercase hex characters
   * and equals the recomputed hash of the caption; there are 1 to 10000 cues; utterances is an
   * array; the export, clip and transcript ids match the owner row; and content_hash equals the
   * hash of an object that holds only the cues.
   */
  public static JsonNode frozen(Map<String, Object> owner) {
    var snapshot = AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("source_json")));
    var caption = snapshot.path("caption");
    String captionHash = snapshot.path("caption_snapshot_hash").asText();
    if (!snapshot.isObject() || !caption.isObject() || !captionHash.matches("[a-f0-9]{64}")
        || !captionHash.equals(sha(caption)) || !caption.path("cues").isArray()
        || caption.path("cues").isEmpty() || caption.path("cues").size() > CaptionMapper.MAX_CUES
        || !snapshot.path("utterances").isArray()
        || !caption.path("export_id").asText().equals(owner.get("caption_export_id"))
        || !caption.path("clip_id").asText().equals(owner.get("caption_clip_id"))
        || !caption.path("source").path("transcript_hash").asText()
            .equals(owner.get("transcript_hash"))
        || !caption.path("content_hash").asText().equals(sha(
            AgentAnswerValidator.JSON.valueToTree(Map.of("cues", caption.path("cues")))))) {
      throw corrupt();
    }
    return snapshot;
  }

  public static JsonNode context(JsonNode snapshot, int requestedOffset) {
    var caption = snapshot.path("caption");
    var cues = caption.path("cues");
    // An out-of-range offset is reported as a caller error (400), unlike the snapshot problems
    // further down.
    if (requestedOffset < 0 || requestedOffset >= cues.size()) {
      throw new JobException(org.springframework.http.HttpStatus.BAD_REQUEST,
          "INVALID_CAPTION_PROOFREAD_BATCH",
          "Choose a saved subtitle batch within this document");
    }
    List<JsonNode> visible = new ArrayList<>();
    int previewCharacters = 0;
    // Takes cues from the offset until 20 are taken or the next cue's text plus source_text would
    // pass 6000 characters. For example, with 400-character cues the loop stops at 15, because a
    // 16th would make 6400.
    for (int index = requestedOffset; index < cues.size() && visible.size() < MAX_CUES; index++) {
      var cue = cues.get(index);
      int cueSize = AgentAnswerValidator.text(cue, "text", CaptionMapper.MAX_TEXT_CHARACTERS_PER_CUE).length()
          + AgentAnswerValidator.text(cue, "source_text", CaptionMapper.MAX_TEXT_CHARACTERS_PER_CUE).length();
      if (previewCharacters + cueSize > MAX_BATCH_CHARACTERS) break;
      visible.add(cue);
      previewCharacters += cueSize;
    }
    // Empty only if the first cue alone is over the budget, which is treated as a broken snapshot.
    if (visible.isEmpty()) throw corrupt();
    var utterances = snapshot.path("utterances");
    Map<String, Integer> sourceIndex = new HashMap<>();
    for (int index = 0; index < utterances.size(); index++)
      sourceIndex.put(AgentAnswerValidator.text(utterances.get(index), "utterance_id", 128), index);
    Set<String> selected = new HashSet<>();
    int selectedCharacters = 0;
    for (var cue : visible) {
      String sourceId = AgentAnswerValidator.text(cue, "source_utterance_id", 128);
      Integer position = sourceIndex.get(sourceId);
      // Every visible cue must name a known utterance whose text equals the cue's source_text
      // exactly.
      if (position == null || !cue.path("source_text").equals(utterances.get(position).path("text")))
        throw corrupt();
      // Each distinct utterance is counted once, even when several cues share it.
      if (selected.add(sourceId))
        selectedCharacters += AgentAnswerValidator.text(utterances.get(position), "text", 100000).length();
    }
    if (selectedCharacters > MAX_CONTEXT_CHARACTERS) throw corrupt();
    // Adds neighbours, one before and one after each selected utterance, in ascending position
    // while the 12000-character budget holds. A neighbour that does not fit is skipped, but a
    // later, shorter one can still be added.
    Set<Integer> withContext = new TreeSet<>();
    for (String sourceId : selected) {
      int position = sourceIndex.get(sourceId);
      if (position > 0) withContext.add(position - 1);
      if (position + 1 < utterances.size()) withContext.add(position + 1);
    }
    for (int position : withContext) {
      var utterance = utterances.get(position);
      String sourceId = utterance.path("utterance_id").asText();
      int characterCount = utterance.path("text").asText().length();
      if (!selected.contains(sourceId)
          && selectedCharacters + characterCount <= MAX_CONTEXT_CHARACTERS) {
        selected.add(sourceId);
        selectedCharacters += characterCount;
      }
    }
    // Utterance ids are sorted into transcript order, not selection order.
    List<String> ordered = selected.stream()
        .sorted(Comparator.comparingInt(sourceIndex::get)).toList();
    // The TreeMap keeps the keys sorted, so the rebuilt JSON compares equal to a saved copy.
    Map<String, Object> context = new TreeMap<>();
    context.put("schema_version", "1.0");
    context.put("caption_snapshot_hash", snapshot.path("caption_snapshot_hash").asText());
    for (String field : List.of("export_id", "clip_id", "revision", "content_hash", "source"))
      context.put(field, caption.path(field));
    context.put("offset", requestedOffset);
    context.put("count", visible.size());
    context.put("total_cues", cues.size());
    // Null when the batch reaches the last cue. For example, offset 40 with 5 visible cues of 45
    // gives null, while offset 0 with 20 of 45 gives 20.
    context.put("next_offset", requestedOffset + visible.size() == cues.size() ? null
        : requestedOffset + visible.size());
    context.put("cues", visible);
    context.put("context_utterance_ids", ordered);
    return AgentAnswerValidator.JSON.valueToTree(context);
  }

  public static JsonNode storedContext(Map<String, Object> owner) {
    return storedContext(owner, frozen(owner));
  }

  /**
   * Recomputes the batch at the saved offset and requires full JSON equality with the saved
   * context, so a change on either side is rejected as corrupt.
   */
  static JsonNode storedContext(Map<String, Object> owner, JsonNode snapshot) {
    var stored = AgentAnswerValidator.JSON.readTree(String.valueOf(owner.get("caption_context_json")));
    long requestedOffset = AgentAnswerValidator.number(stored, "offset");
    // An offset beyond int range is treated as corrupt rather than cast and truncated.
    if (requestedOffset > Integer.MAX_VALUE) throw corrupt();
    var expected = context(snapshot, (int) requestedOffset);
    if (!expected.equals(stored)) throw corrupt();
    return stored;
  }

  /**
   * Builds the coverage value that validate compares with the result; a null next_offset stays
   * null.
   */
  public static CaptionProofreadModels.Batch batch(JsonNode context) {
    List<String> cueIds = new ArrayList<>();
    context.path("cues").forEach(cue -> cueIds.add(cue.path("id").asText()));
    return new CaptionProofreadModels.Batch(context.path("offset").intValue(),
        context.path("count").intValue(), context.path("total_cues").intValue(),
        context.path("next_offset").isNull() ? null : context.path("next_offset").intValue(), cueIds);
  }

  public static JsonNode validate(JsonNode result, Map<String, Object> owner) {
    return validate(result, owner, frozen(owner));
  }

  static JsonNode validate(JsonNode result, Map<String, Object> owner, JsonNode snapshot) {
    AgentAnswerValidator.fields(result, RESULT);
    equal(result, "schema_version", "1.0");
    for (String field : List.of("session_id", "job_id", "video_id", "source_hash",
        "transcript_hash")) equal(result, field, String.valueOf(owner.get(field)));
    equal(result, "turn_id", String.valueOf(owner.get("id")));
    equal(result, "instruction", String.valueOf(owner.get("question")));
    // Runs after the equality check, so the stored question itself must be non-blank, at most 1000
    // characters and free of control characters.
    if (!validText(result.path("instruction").asText(), 1000, false))
      throw invalid("Invalid proofreading instruction");
    var context = storedContext(owner, snapshot);
    var caption = snapshot.path("caption");
    for (String field : List.of("export_id", "clip_id"))
      equal(result, field, caption.path(field).asText());
    equal(result, "caption_snapshot_hash", snapshot.path("caption_snapshot_hash").asText());
    equal(result, "caption_content_hash", caption.path("content_hash").asText());
    // Coverage must equal the serialized Batch of the rebuilt context, so the model cannot claim
    // to have covered other cues.
    if (AgentAnswerValidator.number(result, "caption_revision") != AgentAnswerValidator.number(caption, "revision")
        || !result.path("coverage").equals(AgentAnswerValidator.JSON.valueToTree(batch(context))))
      throw invalid("Caption coverage or revision changed");

    Map<String, JsonNode> utterances = new HashMap<>();
    Map<String, Integer> utteranceOrder = new HashMap<>();
    for (JsonNode plannedUtterance : snapshot.path("utterances")) {
      String id = AgentAnswerValidator.text(plannedUtterance, "utterance_id", 128);
      utteranceOrder.put(id, utteranceOrder.size());
      utterances.put(id, plannedUtterance);
    }
    // Starts with the utterances the batch already showed; tool results add to this set, and every
    // later citation must come from it.
    Set<String> observed = new HashSet<>();
    context.path("context_utterance_ids").forEach(id -> observed.add(id.asText()));
    int expectedStep = 1;
    int toolCharacters = 0;
    boolean usedSearch = false;
    // One text call is kept out of the tool budget: max_text_calls 3 allows at most 2 tool calls,
    // and 10 is capped at 4.
    int allowedTools = Math.min(
        4, ((Number) owner.get("max_text_calls")).intValue() - 1);
    for (JsonNode call : array(result, "tool_calls", 0, allowedTools)) {
      AgentAnswerValidator.fields(call, Set.of("step", "tool_name",
          "arguments", "result_utterance_ids"));
      // Steps must run 1, 2, 3 and so on, in array order.
      if (AgentAnswerValidator.number(call, "step") != expectedStep++)
        throw invalid("Tool steps must be contiguous");
      String tool = AgentAnswerValidator.text(call, "tool_name", 40);
      var arguments = call.path("arguments");
      if (tool.equals("search_transcript")) {
        usedSearch = true;
        AgentAnswerValidator.fields(arguments, Set.of("query", "top_k"));
        AgentAnswerValidator.text(arguments, "query", 300);
        range(arguments, "top_k", 1, 8);
      } else if (tool.equals("read_context")) {
        AgentAnswerValidator.fields(arguments, Set.of("utterance_id", "before", "after"));
        if (!utterances.containsKey(
            AgentAnswerValidator.text(arguments, "utterance_id", 128)))
          throw invalid("Unknown context source");
        range(arguments, "before", 0, 3);
        range(arguments, "after", 0, 3);
      } else throw invalid("Unsupported caption proofread tool");
      Set<String> returnedIds = new HashSet<>();
      int lastOrder = -1;
      int observedCharacters = 0;
      // Up to 200 returned ids per call, each known, unique and strictly increasing in transcript
      // order.
      for (JsonNode evidence : array(call, "result_utterance_ids", 0, 200)) {
        if (!evidence.isString() || !utteranceOrder.containsKey(evidence.stringValue())
            || !returnedIds.add(evidence.stringValue())
            || utteranceOrder.get(evidence.stringValue()) <= lastOrder)
          throw invalid("Invalid observed evidence");
        lastOrder = utteranceOrder.get(evidence.stringValue());
        observed.add(evidence.stringValue());
        observedCharacters += utterances.get(evidence.stringValue()).path("text").asText().length();
      }
      toolCharacters += observedCharacters;
      // Caps each call at 12000 characters of returned text, and all calls together at 36000.
      if (observedCharacters > MAX_CONTEXT_CHARACTERS || toolCharacters > 36000)
        throw invalid("Tool evidence exceeds the bounded observed context");
    }

    Map<String, JsonNode> cueById = new HashMap<>();
    Map<String, Integer> cueOrder = new HashMap<>();
    for (var cue : context.path("cues")) {
      String cueId = AgentAnswerValidator.text(cue, "id", 128);
      cueOrder.put(cueId, cueOrder.size());
      cueById.put(cueId, cue);
    }
    Set<String> suggestedCueIds = new HashSet<>();
    int lastSuggestedOrder = -1;
    // At most one suggestion per batch cue, in cue order, and before must equal the frozen cue
    // text exactly.
    for (var suggestion : array(result, "suggestions", 0, cueById.size())) {
      AgentAnswerValidator.fields(suggestion, Set.of("cue_id", "before", "after",
          "decision", "reason", "evidence_utterance_ids"));
      String cueId = AgentAnswerValidator.text(suggestion, "cue_id", 128);
      var frozenCue = cueById.get(cueId);
      if (frozenCue == null || !suggestedCueIds.add(cueId) || cueOrder.get(cueId) <= lastSuggestedOrder
          || !suggestion.path("before").equals(frozenCue.path("text")))
        throw invalid("Suggestion does not match this saved batch");
      lastSuggestedOrder = cueOrder.get(cueId);
      String reason = AgentAnswerValidator.text(suggestion, "reason", 500);
      if (!validText(reason, 500, false)) throw invalid("Invalid suggestion reason");
      String decision = AgentAnswerValidator.text(suggestion, "decision", 20);
      // CORRECTION needs non-blank after text that differs from the cue. UNCERTAIN needs after to
      // be JSON null. Anything else, including UNCERTAIN with text, is rejected.
      if (decision.equals("CORRECTION")) {
        String after = AgentAnswerValidator.text(suggestion, "after", 2000);
        if (!validText(after, 2000, false) || after.equals(frozenCue.path("text").asText()))
          throw invalid("Invalid or unchanged correction text");
      } else if (decision.equals("UNCERTAIN") && suggestion.path("after").isNull()) {
        // Uncertain suggestions carry no replacement text.
      } else throw invalid("Uncertain suggestions must not propose replacement text");
      Set<String> citedIds = new HashSet<>();
      int lastCitationOrder = -1;
      // Needs 1 to 24 citations, each already observed, unique and ascending in transcript order.
      for (var citation : array(suggestion, "evidence_utterance_ids", 1, 24)) {
        if (!citation.isString() || !observed.contains(citation.stringValue())
            || !citedIds.add(citation.stringValue())
            || utteranceOrder.get(citation.stringValue()) <= lastCitationOrder)
          throw invalid("Suggestion evidence was not observed");
        lastCitationOrder = utteranceOrder.get(citation.stringValue());
      }
    }
    var provenance = result.path("provenance");
    AgentAnswerValidator.fields(provenance, Set.of("text_model_id", "prompt_version", "retrieval_mode"));
    equal(provenance, "text_model_id", String.valueOf(owner.get("text_model_id")));
    equal(provenance, "prompt_version", PROMPT);
    String mode = AgentAnswerValidator.text(provenance, "retrieval_mode", 40);
    // The mode must be one of the three listed. It is "none" exactly when no search_transcript
    // call was made, so read_context calls alone still mean "none".
    if (!Set.of("none", "bm25", "bm25_dense_rrf").contains(mode)
        || (usedSearch == mode.equals("none"))) throw invalid("Retrieval provenance does not match the actual tools");
    return result;
  }

  /**
   * Checks size bounds, then copies the elements into a list for iteration.
   */
  private static List<JsonNode> array(JsonNode parent, String name, int minimum, int maximum) {
    var node = parent.path(name);
    if (!node.isArray() || node.size() < minimum || node.size() > maximum) throw invalid("Invalid " + name);
    List<JsonNode> values = new ArrayList<>();
    node.forEach(values::add);
    return values;
  }

  /**
   * The field must be a JSON string; a number such as 1 never matches "1".
   */
  private static void equal(JsonNode node, String field, String expected) {
    if (!node.path(field).isString() || !node.path(field).stringValue().equals(expected))
      throw invalid("Source identity mismatch: " + field);
  }

  private static void range(JsonNode node, String field, long minimum, long maximum) {
    long value = AgentAnswerValidator.number(node, field);
    if (value < minimum || value > maximum) throw invalid("Invalid " + field);
  }

  /**
   * Hashes canonical JSON, so key order in the node does not change the digest.
   */
  private static String sha(JsonNode node) {
    return ClipRequestService.sha(ClipRequestService.canonicalJson(node));
  }

  private static JobException invalid(String message) {
    return new JobException(org.springframework.http.HttpStatus.BAD_REQUEST,
        "INVALID_CAPTION_PROOFREAD_RESULT", message);
  }

  /**
   * Conflict (409): the stored snapshot or batch no longer passes its own checks.
   */
  private static JobException corrupt() {
    return new JobException(org.springframework.http.HttpStatus.CONFLICT,
        "CAPTION_PROOFREAD_SOURCE_INVALID",
        "Frozen caption provenance or batch failed validation");
  }
}
