/*
 * Freezes a chosen set of citations from a finished VIDEO agent answer into a clip source, and
 * checks that source again whenever it is read back. selector checks the request shape, resolve
 * locks the answering turn and verifies it against the database, stage manifest and artifacts, and
 * project builds the source from anchors plus nearby context. stored rebuilds the turn frame,
 * validates the answer again and requires project to reproduce the stored source exactly.
 * validatePlan and indexHash then hold clip plans to that frozen source and its context.
 */
package io.sylero.clips;

import io.sylero.agent.AgentAnswerValidator;
import io.sylero.agent.AgentFocus;
import io.sylero.agent.AgentScreenSearchAnswerValidator;
import io.sylero.agent.AgentSpeechLookup;
import io.sylero.agent.AgentVisualArtifacts;
import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

public final class AnswerClipSource {

  public static final String STAGE = "ANCHOR_CLIP";
  public static final String PROMPT = "anchor-clips-v1";
  public static final String CONTEXT_PROMPT = "anchor-clips-v2";
  /**
   * Counted with String.length, so UTF-16 units, summed over anchor text and then over any added
   * context text.
   */
  public static final int MAX_TEXT = 12_000;

  private AnswerClipSource() {
  }

  /**
   * The only keys a stored source may carry; they match the keys project writes.
   */
  private static final Set<String> FIELDS = Set.of("schema_version", "turn_id",
      "session_id", "answer_hash", "job_id", "video_id", "source_hash",
      "transcript_hash", "duration_ms", "question", "answer", "utterance_ids",
      "citations", "context_utterance_ids");

  /**
   * source is the projected clip source; answer is the full verified answer it was cut from.
   */
  public record Frozen(JsonNode source, JsonNode answer) {
  }

  /**
   * Returns null when no anchor is requested. Any failure, whether from an extra key, a bad UUID
   * or bad IDs, is reported as one 400 with a single fixed message.
   */
  public static JsonNode selector(JsonNode value) {
    if (value == null || value.isNull()) return null;
    try {
      ClipPlanValidator.fields(value,
          Set.of("turn_id", "utterance_ids"));
      ClipRequestService.uuid(ClipPlanValidator.text(value, "turn_id", 36));
      ids(value, "utterance_ids");
      return value.deepCopy();
    } catch (RuntimeException invalid) {
      throw bad("A source answer accepts only a turn UUID and 1..24 unique citation IDs");
    }
  }

  /**
   * Reads and row-locks the turn with its session, then each stage row. The locks last only as
   * long as the surrounding transaction. A turn in the wrong state gives unavailable. A mismatch
   * in evidence (transcript, hash, manifest or artifact) gives invalid.
   */
  public static Frozen resolve(JdbcTemplate jdbc, ArtifactVerifier artifacts,
      Map<String, Object> job, String sourceHash, String transcriptHash,
      long duration, JsonNode utterances, JsonNode selection) {
    String parent = String.valueOf(job.get("id"));
    List<Map<String, Object>> rows = jdbc.queryForList(
        "SELECT t.*,s.kind,s.video_id,s.source_hash,s.transcript_hash,"
            + "s.analysis_key,s.analysis_hash,s.source_json,s.duration_ms FROM agent_turn t "
            + "JOIN agent_session s ON s.id=t.session_id AND s.job_id=t.job_id "
            + "WHERE t.id=? AND t.job_id=? FOR UPDATE",
        selection.path("turn_id").asText(), parent);
    // Zero rows means the turn is unknown or belongs to another job.
    if (rows.size() != 1) throw unavailable();
    Map<String, Object> owner = rows.getFirst();
    // The turn must come from the same video, source hash, transcript hash and duration as this
    // clip job.
    if (!"VIDEO".equals(owner.get("kind"))
        || !"SUCCEEDED".equals(owner.get("status"))
        || !Objects.equals(owner.get("video_id"), job.get("video_id"))
        || !sourceHash.equals(owner.get("source_hash"))
        || !transcriptHash.equals(owner.get("transcript_hash"))
        || duration != ((Number) owner.get("duration_ms")).longValue()) {
      throw unavailable();
    }
    try {
      // The session's stored utterances must equal the caller's, so cited IDs and timings refer to
      // the same transcript rows.
      if (!ClipPlanValidator.JSON.readTree(String.valueOf(owner.get("source_json")))
          .path("utterances").equals(utterances)) {
        throw invalid();
      }
      JsonNode answer = ClipPlanValidator.JSON.readTree(String.valueOf(owner.get("result_json")));
      // The stored answer must still hash to the result_hash recorded for the turn.
      if (!ClipRequestService.sha(ClipRequestService.canonicalJson(answer))
          .equals(owner.get("result_hash"))) {
        throw invalid();
      }
      AgentAnswerValidator.validate(answer, owner);
      if (!answer.path("answer_scope").asText().equals("VIDEO")) throw unavailable();
      List<Map<String, Object>> stages = jdbc.queryForList(
          "SELECT * FROM job_stage WHERE owner_type='AGENT_TURN' "
              + "AND owner_id=? FOR UPDATE",
          owner.get("id"));
      String expectedStage = AgentFocus.stage(owner);
      // There must be exactly one succeeded stage of the type and worker protocol this turn
      // requires.
      if (stages.size() != 1 || !"SUCCEEDED".equals(stages.getFirst().get("status"))
          || !expectedStage.equals(stages.getFirst().get("stage_type"))
          || ((Number) stages.getFirst().get("required_worker_protocol")).intValue()
              != AgentSpeechLookup.requiredProtocol(owner)) {
        throw unavailable();
      }
      var stage = stages.getFirst();
      // The identity ties the manifest to this job, its generation, the stage attempt and its run
      // token.
      var identity = new ArtifactVerifier.ManifestIdentity(parent,
          String.valueOf(owner.get("video_id")), ((Number) job.get("generation")).intValue(),
          String.valueOf(stage.get("id")), expectedStage,
          ((Number) stage.get("attempt")).intValue(),
          String.valueOf(stage.get("run_token")), sourceHash);
      var manifest = artifacts.verifyAgentAnswerManifest(String.valueOf(stage.get("manifest_key")),
          String.valueOf(stage.get("manifest_hash")), identity);
      var artifact = manifest.artifacts().stream()
          .filter(item -> item.kind().equals("agent_answer")).findFirst().orElseThrow();
      // The artifact written by the worker must equal the answer held in the database.
      if (!answer.equals(artifacts.readJsonArtifact(artifact, identity))) throw invalid();
      if (AgentFocus.visualStage(expectedStage)) {
        AgentVisualArtifacts.verify(jdbc, artifacts, job, owner, answer, manifest, identity);
      }
      // New sources are always projected with schema 1.1.
      return new Frozen(project(answer, utterances, duration,
          selection.path("utterance_ids"),
          "1.1"), answer);
    } catch (JobException error) {
      if (Set.of("INVALID_ANSWER_SOURCE", "ANSWER_SOURCE_UNAVAILABLE")
          .contains(error.getCode())) throw error;
      throw invalid();
    } catch (RuntimeException error) {
      throw invalid();
    }
  }

  /**
   * Defaults to schema 1.0, which adds only the direct neighbours of each anchor.
   */
  static JsonNode project(JsonNode answer, JsonNode utterances, long duration,
      JsonNode selected) {
    return project(answer, utterances, duration, selected, "1.0");
  }

  /**
   * Anchors must be cited by the answer, match the transcript exactly and appear in source order.
   * Context is then added around them within MAX_TEXT. Schema 1.1 also caps context at 72
   * utterances, and each step may widen an anchor's span by at most 120 seconds.
   */
  static JsonNode project(JsonNode answer, JsonNode utterances, long duration,
      JsonNode selected, String version) {
    if (!Set.of("1.0", "1.1").contains(version)) throw invalid();
    // The list is wrapped in an object so the shared ids check (1..24, pattern, unique) applies.
    List<String> ids = ids(ClipPlanValidator.JSON.valueToTree(Map.of("utterance_ids", selected)),
        "utterance_ids");
    Map<String, Integer> order = new HashMap<>();
    Map<String, JsonNode> originals = new HashMap<>();
    Map<String, JsonNode> cited = new HashMap<>();
    // Maps each utterance ID to its position in the transcript, which is the order every later
    // check relies on.
    for (JsonNode row : utterances) {
      String id = row.path("utterance_id").asText();
      order.put(id, order.size());
      originals.put(id, row);
    }
    answer.path("citations").forEach(row -> cited.put(row.path("utterance_id").asText(), row));
    int previous = -1;
    int characters = 0;
    List<JsonNode> citations = new ArrayList<>();
    Set<Integer> neighbors = new TreeSet<>();
    Set<String> context = new HashSet<>();
    for (String id : ids) {
      Integer index = order.get(id);
      // Positions must rise strictly. For example, selecting IDs at positions 4 then 2 fails, and
      // so does repeating 4.
      if (index == null || index <= previous || !cited.containsKey(id)) {
        throw bad("Select only source-ordered citations from this VIDEO answer");
      }
      previous = index;
      JsonNode original = originals.get(id);
      JsonNode citation = cited.get(id);
      // The citation must repeat the transcript's text and timings exactly, or the answer evidence
      // is treated as tampered.
      if (!citation.path("text").equals(original.path("text"))
          || !citation.path("start_ms").equals(original.path("start_ms"))
          || !citation.path("end_ms").equals(original.path("end_ms"))) throw invalid();
      // For example, three anchors of 5000, 5000 and 2001 units total 12001 and are rejected.
      // Anchors are never dropped to fit.
      characters += original.path("text").asText().length();
      if (characters > MAX_TEXT) throw bad("Selected citation text exceeds 12000 UTF-16 units");
      citations.add(citation);
      context.add(id);
      // A TreeSet, so 1.0 visits neighbour positions in ascending order.
      if (index > 0) neighbors.add(index - 1);
      if (index + 1 < utterances.size()) neighbors.add(index + 1);
    }
    // 1.0 adds direct neighbours; 1.1 widens each anchor side step by step within time and size budgets
    if (version.equals("1.0")) for (int index : neighbors) {
      JsonNode original = utterances.get(index);
      String id = original.path("utterance_id").asText();
      int size = original.path("text").asText().length();
      // A neighbour that does not fit is skipped, but later and shorter neighbours may still be
      // added.
      if (!context.contains(id) && characters + size <= MAX_TEXT) {
        characters += size;
        context.add(id);
      }
    } else {
      Set<String> blocked = new HashSet<>();
      // Works in rings: at each distance every anchor, in selection order, tries left then right.
      // The budget is shared across anchors instead of being used up by the first. Each anchor
      // reaches at most 8 utterances per side.
      for (int distance = 1; distance <= 8; distance++) {
        for (String id : ids) for (int direction : List.of(-1, 1)) {
          String side = id + "/" + direction;
          if (blocked.contains(side)) continue;
          int index = order.get(id) + direction * distance;
          if (index < 0 || index >= utterances.size()) {
            blocked.add(side);
            continue;
          }
          JsonNode original = utterances.get(index);
          JsonNode anchor = originals.get(id);
          // Measured outward from the anchor's own edge. A neighbour starting 121 s before the
          // anchor starts blocks that side.
          long span = direction < 0
              ? anchor.path("start_ms").asLong() - original.path("start_ms").asLong()
              : original.path("end_ms").asLong() - anchor.path("end_ms").asLong();
          if (span > 120_000L) {
            blocked.add(side);
            continue;
          }
          String neighbor = original.path("utterance_id").asText();
          // A neighbour already in context, such as another anchor, does not block; the walk
          // carries on past it.
          if (context.contains(neighbor)) continue;
          int size = original.path("text").asText().length();
          // The 72 count includes the anchors themselves. Once a side is blocked it stays blocked
          // for every later distance.
          if (context.size() >= 72 || characters + size > MAX_TEXT) {
            blocked.add(side);
            continue;
          }
          characters += size;
          context.add(neighbor);
        }
      }
    }
    // Uses sorted keys and fixed field order, so the result is deterministic; stored compares a
    // fresh projection with the saved one in canonical form.
    Map<String, Object> source = new TreeMap<>();
    source.put("schema_version", version);
    for (String key : List.of("turn_id", "session_id", "job_id", "video_id",
        "source_hash", "transcript_hash", "question", "answer")) {
      source.put(key, answer.path(key));
    }
    source.put("answer_hash", ClipRequestService.sha(ClipRequestService.canonicalJson(answer)));
    source.put("duration_ms", duration);
    source.put("utterance_ids", ids);
    source.put("citations", citations);
    source.put("context_utterance_ids", context.stream()
        .sorted(Comparator.comparingInt(order::get)).toList());
    return ClipPlanValidator.JSON.valueToTree(source);
  }

  /**
   * Returns null only for a request with no anchor. Otherwise it checks the stored source against
   * its hash, the owner's columns and a fresh projection from the frozen answer.
   */
  public static Frozen stored(Map<String, Object> owner) {
    Object raw = owner.get("source_answer_json");
    Object hash = owner.get("source_answer_hash");
    JsonNode frozen = ClipPlanValidator.JSON.readTree(String.valueOf(owner.get("source_json")));
    // A missing source is accepted only if the hash and the embedded answer are missing too; any
    // partial state is invalid.
    if (raw == null) {
      if (hash == null && !frozen.has("answer_result")) return null;
      throw invalid();
    }
    try {
      JsonNode source = ClipPlanValidator.JSON.readTree(String.valueOf(raw));
      JsonNode answer = frozen.path("answer_result");
      ClipPlanValidator.fields(source, FIELDS);
      if (!ClipRequestService.sha(ClipRequestService.canonicalJson(source)).equals(hash)
          || !Set.of("1.0", "1.1").contains(source.path("schema_version").asText())) {
        throw invalid();
      }
      ClipRequestService.uuid(ClipPlanValidator.text(source, "turn_id", 36));
      ClipRequestService.uuid(ClipPlanValidator.text(source, "session_id", 36));
      // The owner's job, video and hashes must equal those the source was frozen with.
      for (String key : List.of("job_id", "video_id", "source_hash", "transcript_hash")) {
        if (!source.path(key).asText().equals(String.valueOf(owner.get(key)))) {
          throw invalid();
        }
      }
      long duration = ((Number) owner.get("duration_ms")).longValue();
      if (ClipPlanValidator.number(source, "duration_ms") != duration) throw invalid();
      // Rebuild the turn row the answer was produced for, so it can be validated again
      Map<String, Object> frame = new HashMap<>(owner);
      frame.put("id", source.path("turn_id").asText());
      frame.put("session_id", source.path("session_id").asText());
      frame.put("question", source.path("question").asText());
      // Validation flags are rebuilt from the answer's own schema version. For example, 1.3 gives
      // frames, structured evidence and no evidence_policy.
      frame.put("text_model_id", answer.path("provenance").path("text_model_id").asText());
      if (answer.path("provenance").path("prompt_version")
          .asText().equals("video-agent-coverage-v1")) {
        frame.put("qa_policy", "coverage_v1");
      } else frame.remove("qa_policy");
      frame.put("visual_mode", Set.of("1.1", "1.2", "1.3", "1.4", "1.5").contains(answer.path("schema_version").asText())
          ? "frames" : "none");
      if (Set.of("1.3", "1.4", "1.5").contains(answer.path("schema_version").asText())) {
        frame.put("evidence_mode", "structured");
      } else frame.remove("evidence_mode");
      if (answer.path("schema_version").asText().equals("1.4")) {
        frame.put("evidence_policy", "speech_lookup_v1");
      } else frame.remove("evidence_policy");
      // A focus timestamp is required for 1.2 and optional for 1.3 to 1.5. When present, it must
      // be an integer that fits in a long.
      if (answer.path("schema_version").asText().equals("1.2")
          || (Set.of("1.3", "1.4", "1.5").contains(answer.path("schema_version").asText())
              && answer.has("focus_timestamp_ms"))) {
        JsonNode focus = answer.path("focus_timestamp_ms");
        if (!focus.isIntegralNumber() || !focus.canConvertToLong()) throw invalid();
        frame.put("focus_timestamp_ms", focus.longValue());
      } else frame.remove("focus_timestamp_ms");
      if (answer.path("schema_version").asText().equals("1.5")) {
        AgentScreenSearchAnswerValidator.validateFrozenAnswer(answer, frame);
      } else AgentAnswerValidator.validate(answer, frame);
      // The fresh projection must equal the stored source. Any change to project's output for an
      // existing schema version would make sources saved earlier fail here.
      if (!answer.path("answer_scope").asText().equals("VIDEO")
          || !ClipRequestService.canonicalJson(project(answer, frozen.path("utterances"), duration,
                  source.path("utterance_ids"), source.path("schema_version").asText()))
              .equals(ClipRequestService.canonicalJson(source))) throw invalid();
      return new Frozen(source, answer);
    } catch (RuntimeException error) {
      throw invalid();
    }
  }

  /**
   * Does nothing for requests with no anchor. Otherwise the plan must keep the fixed goal and
   * constraints, retain every anchor, and match the frozen context index. When initial is true,
   * its parts and exclusions must also stay inside the frozen context.
   */
  public static void validatePlan(JsonNode plan, Map<String, Object> owner, boolean initial) {
    Frozen frozen = stored(owner);
    if (frozen == null) return;
    JsonNode source = frozen.source();
    if (plan.path("goals").size() != 1 || plan.path("outputs").size() != 1
        || !plan.path("goals").get(0).path("goal_id").asText().equals("answer-source")) {
      throw planInvalid("An anchored request has one fixed goal and output");
    }
    String instruction = String.valueOf(owner.get("instruction"));
    // Truncate to 300 UTF-16 units without splitting a surrogate pair
    int goalEnd = Math.min(300, instruction.length());
    // For example, with a 301-unit instruction whose units at 299 and 300 form a surrogate pair,
    // the cut moves back to 299.
    if (goalEnd > 0 && goalEnd < instruction.length()
        && Character.isHighSurrogate(instruction.charAt(goalEnd - 1))
        && Character.isLowSurrogate(instruction.charAt(goalEnd))) goalEnd--;
    if (!plan.path("goals").get(0).path("description").asText()
            .equals(instruction.substring(0, goalEnd))
        || !plan.path("constraints").equals(ClipPlanValidator.JSON.valueToTree(
            Map.of("keep_explanation_complete", true, "exclude", List.of())))) {
      throw planInvalid("Anchored goal and constraints must match the frozen single instruction");
    }
    JsonNode output = plan.path("outputs").get(0);
    Set<String> anchors = new HashSet<>(ids(source, "utterance_ids"));
    Set<String> context = new HashSet<>();
    source.path("context_utterance_ids").forEach(id -> context.add(id.asText()));
    JsonNode utterances = ClipPlanValidator.JSON.readTree(
        String.valueOf(owner.get("source_json"))).path("utterances");
    Map<String, Integer> order = new HashMap<>();
    for (JsonNode row : utterances) order.put(row.path("utterance_id").asText(), order.size());
    Set<String> included = new HashSet<>();
    // Each part covers an inclusive range of transcript positions, from its start ID to its end
    // ID.
    for (JsonNode part : output.path("parts")) {
      int start = order.get(part.path("start_utterance_id").asText());
      int end = order.get(part.path("end_utterance_id").asText());
      for (int i = start; i <= end; i++) {
        included.add(utterances.get(i).path("utterance_id").asText());
      }
    }
    // An output with no parts skips this check; any output that has parts must cover every anchor.
    if (!output.path("parts").isEmpty() && !included.containsAll(anchors)) {
      throw planInvalid("Every anchored candidate must retain all selected source sentences");
    }
    // Only the first automatic plan is limited to the observed context; later plans may reach
    // beyond it.
    if (initial && !context.containsAll(included)) {
      throw planInvalid("Automatic anchored parts must stay inside the frozen observed context");
    }
    for (JsonNode exclusion : output.path("excluded")) {
      String id = exclusion.path("utterance_id").asText();
      if (anchors.contains(id) || (initial && !context.contains(id))) {
        throw planInvalid("Anchors cannot be excluded or replaced by unobserved source");
      }
    }
    if (!plan.path("provenance").path("index_hash").asText().equals(indexHash(owner, source))) {
      throw planInvalid("Anchored context index does not match the frozen source");
    }
  }

  /**
   * Hashes the frozen retrieval view: the pinned anchors, the context utterances in full, and the
   * context collapsed into contiguous ranges. The version label follows the source's schema.
   */
  public static String indexHash(Map<String, Object> owner, JsonNode source) {
    JsonNode utterances = ClipPlanValidator.JSON.readTree(
        String.valueOf(owner.get("source_json"))).path("utterances");
    Map<String, Integer> order = new HashMap<>();
    Map<String, JsonNode> byId = new HashMap<>();
    for (JsonNode row : utterances) {
      String id = row.path("utterance_id").asText();
      order.put(id, order.size());
      byId.put(id, row);
    }
    List<JsonNode> selected = new ArrayList<>();
    List<Map<String, String>> ranges = new ArrayList<>();
    // Starting at -2 ensures the first ID always opens a new range, even at position 0. Positions
    // 4, 5, 6, 9 and 10 give two ranges, 4..6 and 9..10.
    int previous = -2;
    String first = null;
    String last = null;
    // Collapse the context IDs into contiguous source ranges
    for (JsonNode id : source.path("context_utterance_ids")) {
      String key = id.asText();
      int index = order.get(key);
      selected.add(byId.get(key));
      if (index != previous + 1) {
        if (first != null) {
          ranges.add(Map.of("start_utterance_id", first, "end_utterance_id", last));
        }
        first = key;
      }
      last = key;
      previous = index;
    }
    if (first != null) {
      ranges.add(Map.of("start_utterance_id", first, "end_utterance_id", last));
    }
    return ClipRequestService.sha(ClipRequestService.canonicalJson(ClipPlanValidator.JSON.valueToTree(Map.of(
        "version", source.path("schema_version").asText().equals("1.1")
            ? "answer-anchor-context-v2" : "answer-anchor-context-v1",
        "source_hash", owner.get("source_hash"), "transcript_hash", owner.get("transcript_hash"),
        "answer_hash", source.path("answer_hash").asText(), "retrieval_mode", "anchor_context",
        "pinned_utterance_ids", source.path("utterance_ids"), "utterances", selected,
        "context_ranges", ranges))));
  }

  public static String prompt(JsonNode source) {
    return source.path("schema_version").asText().equals("1.1") ? CONTEXT_PROMPT : PROMPT;
  }

  /**
   * Schema 1.1 sources need worker protocol 5; a missing source or a 1.0 source needs 1.
   */
  public static int requiredProtocol(Frozen source) {
    return source != null && source.source().path("schema_version").asText().equals("1.1") ? 5 : 1;
  }

  /**
   * Keeps the caller's order. Rejects a non-array, an empty array, more than 24 items,
   * non-strings, IDs that fail the pattern, and duplicates.
   */
  private static List<String> ids(JsonNode value, String key) {
    JsonNode list = value.path(key);
    if (!list.isArray() || list.isEmpty() || list.size() > 24) throw bad("Select 1..24 original citations");
    Set<String> unique = new HashSet<>();
    List<String> result = new ArrayList<>();
    for (JsonNode id : list) {
      if (!id.isString() || !id.asText().matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")
          || !unique.add(id.asText())) {
        throw bad("Invalid or repeated citation ID");
      }
      result.add(id.asText());
    }
    return result;
  }

  /**
   * A 400 for a malformed selection; invalid and unavailable below are both 409 conflicts.
   */
  private static JobException bad(String message) {
    return new JobException(HttpStatus.BAD_REQUEST, "INVALID_ANSWER_SOURCE", message);
  }

  private static JobException invalid() {
    return new JobException(HttpStatus.CONFLICT, "ANSWER_SOURCE_INVALID",
        "Frozen answer evidence failed provenance validation");
  }

  private static JobException unavailable() {
    return new JobException(HttpStatus.CONFLICT, "ANSWER_SOURCE_UNAVAILABLE",
        "Choose citations from a successful VIDEO answer on this exact source");
  }

  private static JobException planInvalid(String message) {
    return new JobException(HttpStatus.BAD_REQUEST, "INVALID_CLIP_PLAN", message);
  }
}
