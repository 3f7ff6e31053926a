/*
 * Checks a JSON clip plan against the request it was generated for. At the first violation it
 * throws a JobException with HTTP 400 and code INVALID_CLIP_PLAN; when every check passes it
 * returns the same node. validate works from the top of the plan down: exact key sets, identity
 * fields copied from the request, goals, constraints, provenance, and then each output's parts,
 * exclusions and evidence, all measured against the utterance list parsed from the request's
 * source_json. validateReview runs validate on the automatic plan as initial and on the reviewed
 * plan as non-initial, then requires the two to agree everywhere except inside outputs. The static
 * helpers each make one check, throw on failure, and are shared by both entry points.
 */
package io.sylero.clips;

import io.sylero.jobs.JobException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public final class ClipPlanValidator {

  private ClipPlanValidator() {}

  /**
   * Built with default settings; here it only parses the request's source_json.
   */
  public static final JsonMapper JSON = JsonMapper.builder().build();
  /**
   * The exact top-level key set a plan must have, because fields compares sets for equality, so
   * both a missing key and an extra key fail. component_candidates is the only optional addition,
   * and validateReview iterates this set to compare the two plans.
   */
  private static final Set<String> PLAN = Set.of(
    "schema_version",
    "request_id",
    "job_id",
    "video_id",
    "source_hash",
    "transcript_hash",
    "duration_ms",
    "instruction",
    "goals",
    "constraints",
    "outputs",
    "provenance"
  );

  /**
   * When initial is true the plan is treated as the automatic one, which adds rules: no output may
   * be enabled, touching rough-cut parts must be joined, the duration limit is summed, and
   * component candidates are checked in detail.
   */
  public static JsonNode validate(
    JsonNode plan,
    Map<String, Object> request,
    boolean initial
  ) {
    // A null plan takes the else branch, where fields throws, so no later line dereferences a null
    // plan.
    if (plan != null && plan.has("component_candidates")) {
      var withCandidates = new HashSet<>(PLAN);
      withCandidates.add("component_candidates");
      fields(plan, withCandidates);
    } else {
      fields(plan, PLAN);
    }
    equal(plan, "schema_version", "1.0");
    for (var field : List.of(
      "job_id",
      "video_id",
      "source_hash",
      "transcript_hash",
      "instruction"
    )) {
      // Request values pass through String.valueOf, so an absent key becomes the text "null" and
      // matches only a plan field holding that exact string.
      equal(
        plan,
        field,
        String.valueOf(request.get(field))
      );
    }
    equal(
      plan,
      "request_id",
      String.valueOf(request.get("id"))
    );
    // The request must hold duration_ms as a Number, and the plan's integral value must equal it
    // exactly.
    var duration = ((Number) request.get("duration_ms")).longValue();
    if (number(plan, "duration_ms") != duration) {
      throw bad("Duration does not match the frozen source");
    }

    var source = JSON
      .readTree(String.valueOf(request.get("source_json")));
    var sourceUtterances = source.path("utterances");
    var sourceIndexes = new HashMap<String, Integer>();
    var utterances = new HashMap<String, JsonNode>();
    // With distinct ids, each stored index equals the utterance's position in the array; the part
    // loop later reads the array by these indexes.
    for (var utterance : sourceUtterances) {
      var id = text(utterance, "utterance_id", 128);
      sourceIndexes.put(id, sourceIndexes.size());
      utterances.put(id, utterance);
    }

    var goalIds = new HashSet<String>();
    // A plan has one to six goals, and each goal_id must be unique and at most 64 characters,
    // which is tighter than the 128 that id allows.
    var goals = array(plan, "goals", 1, 6);
    for (var goal : goals) {
      fields(goal, Set.of("goal_id", "description"));
      var goalId = id(goal, "goal_id");
      if (goalId.length() > 64 || !goalIds.add(goalId)) {
        throw bad("Duplicate or invalid goal");
      }
      text(goal, "description", 300);
    }
    var rough = ClipOutputPolicy.wholeVideo(request.get("output_policy"));
    var roughVisual = "whole_video_visual_rough_cut_v1"
      .equals(request.get("output_policy"));
    var constraints = plan.path("constraints");
    // max_duration_ms is accepted only for whole-video rough cuts and only when present. Otherwise
    // the limit stays Long.MAX_VALUE and is never reached.
    var hasDurationLimit = rough && constraints.has("max_duration_ms");
    fields(
      constraints,
      hasDurationLimit
        ? Set.of(
            "keep_explanation_complete",
            "exclude",
            "max_duration_ms"
          )
        : Set.of("keep_explanation_complete", "exclude")
    );
    var writtenDuration = hasDurationLimit
      ? number(constraints, "max_duration_ms")
      : Long.MAX_VALUE;
    if (
      hasDurationLimit &&
      (writtenDuration < 1 || writtenDuration > 1_800_000)
    ) {
      throw bad("Invalid rough-cut duration limit");
    }
    if (
      !constraints
        .path("keep_explanation_complete")
        .isBoolean()
    ) {
      throw bad("Invalid completeness constraint");
    }
    // The set's add returns false on a repeat, so duplicate exclusion strings are rejected
    // alongside blank ones and ones longer than 120 characters.
    var exclusions = new HashSet<String>();
    for (var item : array(
      constraints,
      "exclude",
      0,
      8
    )) {
      if (
        !item.isString() ||
        item.stringValue().isBlank() ||
        item.stringValue().length() > 120 ||
        !exclusions.add(item.stringValue())
      ) {
        throw bad("Invalid exclusion");
      }
    }
    // The four required provenance keys. independent_review is optional everywhere; visual_review
    // is required, and visual_comparison optional, only under the visual rough-cut policy.
    var provenanceFields = new HashSet<>(Set.of(
      "text_model_id",
      "prompt_version",
      "retrieval_mode",
      "index_hash"
    ));
    var provenance = plan.path("provenance");
    if (
      provenance.has("independent_review")
    ) {
      provenanceFields.add("independent_review");
    }
    if (roughVisual) {
      provenanceFields.add("visual_review");
      if (
        provenance.has("visual_comparison")
      ) {
        provenanceFields.add("visual_comparison");
      }
    }
    fields(
      provenance,
      provenanceFields
    );
    equal(
      provenance,
      "text_model_id",
      String.valueOf(request.get("text_model_id"))
    );
    var frozenAnswer = AnswerClipSource.stored(request);
    var answerScoped = frozenAnswer != null;
    var singleMontage =
      "single_montage_v1".equals(request.get("output_policy"));
    // A single montage or rough cut must not be anchored to a stored answer and must have exactly
    // one goal and one output; a rough cut's goal must also be named montage.
    if (
      (singleMontage || rough) &&
      (answerScoped || goalIds.size() != 1 || plan.path("outputs").size() != 1)
    ) {
      throw bad("A single-video request requires one unanchored goal and output");
    }
    if (rough && !goalIds.contains("montage")) {
      throw bad("A rough cut must use the single montage goal");
    }
    // Prompt version expected when the plan is not anchored to a stored answer
    var ordinaryPrompt = roughVisual
      ? "rough-cut-visual-v1"
      : rough
        ? ClipOutputPolicy.transcriptPrompt(
            request.get(
              "frozen_transcript_rough_cut_protocol"
            )
          )
        : singleMontage
          ? "montage-clips-v1"
          : "intent-clips-v1";
    // An answer-scoped plan must carry the prompt derived from the stored answer; any other plan
    // must carry ordinaryPrompt.
    equal(
      provenance,
      "prompt_version",
      answerScoped
        ? AnswerClipSource.prompt(frozenAnswer.source())
        : ordinaryPrompt
    );
    var retrievalMode = text(
      provenance,
      "retrieval_mode",
      64
    );
    // Joining is enforced only on initial plans under the rough-cut-clips-v3 or v4 prompts, so
    // reviewed plans may keep touching parts split.
    var joinTouchingParts =
      initial
          && (
            "rough-cut-clips-v3".equals(ordinaryPrompt)
              || "rough-cut-clips-v4".equals(ordinaryPrompt)
          );
    // Answer-scoped plans allow only anchor_context; all others allow bm25 or bm25_dense_rrf.
    if (
      !(answerScoped
        ? Set.of("anchor_context")
        : Set.of("bm25", "bm25_dense_rrf")
      ).contains(retrievalMode)
    ) {
      throw bad("Invalid retrieval mode");
    }
    // text first rejects a blank value or one over 64 characters, and hash then demands exactly 64
    // lowercase hex digits.
    hash(
      text(provenance, "index_hash", 64)
    );

    var outputIds = new HashSet<String>();
    var outputAspects = new HashSet<String>();
    // outputAspects rejects a second output for the same goal; together with the set comparison
    // after the loop, each goal ends with exactly one output.
    var outputs = array(plan, "outputs", 1, 6);
    for (var output : outputs) {
      fields(output, Set.of(
        "output_id",
        "goal_id",
        "title",
        "status",
        "reason",
        "enabled",
        "parts",
        "excluded",
        "evidence_utterance_ids"
      ));
      if (!outputIds.add(id(output, "output_id"))) {
        throw bad("Duplicate output");
      }
      var goalId = id(output, "goal_id");
      if (
        !goalIds.contains(goalId) ||
        !outputAspects.add(goalId)
      ) {
        throw bad("Outputs must cover each goal once");
      }
      text(output, "title", 120);
      var status = text(output, "status", 20);
      text(output, "reason", 1000);
      if (
        !Set.of("FOUND", "NOT_FOUND", "NEEDS_REVIEW")
          .contains(status) ||
        !output.path("enabled").isBoolean()
      ) {
        throw bad("Invalid output status");
      }
      // On an initial plan no output may be enabled; on a reviewed plan only FOUND outputs may be.
      if (
        (initial &&
          output.path("enabled").booleanValue()) ||
        (!"FOUND".equals(status) &&
          output.path("enabled").booleanValue())
      ) {
        throw bad("Unverified output cannot be selected");
      }
      var parts = array(output, "parts", 0, 12);
      var included = new HashSet<String>();
      // previous is the last source index of the prior part, and it starts at -1 so the first part
      // at index 0 passes.
      var previous = -1;
      var previousEndMs = -1L;
      var writtenMs = 0L;
      for (var part : parts) {
        fields(part, Set.of(
          "start_utterance_id",
          "end_utterance_id",
          "start_ms",
          "end_ms"
        ));
        var first = id(
          part,
          "start_utterance_id"
        );
        var last = id(
          part,
          "end_utterance_id"
        );
        if (
          !sourceIndexes.containsKey(first) ||
          !sourceIndexes.containsKey(last)
        ) {
          throw bad("Unknown source utterance");
        }
        var firstIndex = sourceIndexes.get(first);
        var lastIndex = sourceIndexes.get(last);
        // For example, if the prior part ended at index 4, the next part must start at index 5 or
        // later; a part from 5 to 3 also fails.
        if (
          firstIndex > lastIndex ||
          firstIndex <= previous
        ) {
          throw bad(
            "Output parts must be chronological and disjoint"
          );
        }
        var partStart = number(part, "start_ms");
        var partEnd = number(part, "end_ms");
        // Part times must be copied exactly from the start of the first utterance and the end of
        // the last one.
        if (
          partStart != number(
            utterances.get(first),
            "start_ms"
          ) ||
          partEnd != number(
            utterances.get(last),
            "end_ms"
          )
        ) {
          throw bad(
            "Part time must equal source ASR boundaries"
          );
        }
        // For example, if the prior part ends at index 4 at 12000 ms, a part starting at index 5
        // at 12000 ms is rejected, but one starting at 12500 ms is allowed.
        if (
          joinTouchingParts &&
          firstIndex == previous + 1 &&
          partStart == previousEndMs
        ) {
          throw bad(
            "Consecutive automatic rough-cut parts with the same cut point must be joined"
          );
        }
        previous = lastIndex;
        previousEndMs = partEnd;
        // This is a running total of retained milliseconds: with a 60000 limit, parts of 40000 and
        // 25000 reach 65000 and fail on the second part.
        if (initial && hasDurationLimit) {
          writtenMs += partEnd - partStart;
          if (writtenMs > writtenDuration) {
            throw bad(
              "Automatic rough cut exceeds the requested duration limit"
            );
          }
        }
        // Every utterance in the inclusive index range is marked as retained, read from the source
        // array by position.
        for (
          var index = firstIndex;
          index <= lastIndex;
          index++
        ) {
          included.add(
            sourceUtterances.get(index)
              .path("utterance_id")
              .asText()
          );
        }
      }
      var excludedIds = new HashSet<String>();
      for (var omitted : array(
        output,
        "excluded",
        0,
        100
      )) {
        fields(omitted, Set.of(
          "utterance_id",
          "reason"
        ));
        var utteranceId = id(
          omitted,
          "utterance_id"
        );
        text(omitted, "reason", 300);
        // An excluded utterance must exist in the source, lie outside every retained part, and be
        // listed only once.
        if (
          !utterances.containsKey(utteranceId) ||
          included.contains(utteranceId) ||
          !excludedIds.add(utteranceId)
        ) {
          throw bad(
            "Excluded source must exist outside retained parts"
          );
        }
      }
      var evidenceIds = new HashSet<String>();
      var previousEvidenceIndex = -1;
      for (var evidenceId : array(
        output,
        "evidence_utterance_ids",
        0,
        200
      )) {
        // The included check runs before the index lookup, so sourceIndexes.get is reached only
        // for known ids. Strictly increasing indexes keep evidence in source order.
        if (
          !evidenceId.isString() ||
          !included.contains(evidenceId.stringValue()) ||
          !evidenceIds.add(evidenceId.stringValue()) ||
          sourceIndexes.get(evidenceId.stringValue())
            <= previousEvidenceIndex
        ) {
          throw bad(
            "Evidence must be ordered unique retained source utterances"
          );
        }
        previousEvidenceIndex = sourceIndexes.get(
          evidenceId.stringValue()
        );
      }
      // FOUND needs at least one part and one evidence id, NOT_FOUND must have neither, and
      // NEEDS_REVIEW may have either.
      if (
        "FOUND".equals(status) &&
        (
          parts.isEmpty() ||
          evidenceIds.isEmpty()
        )
      ) {
        throw bad(
          "Found output requires source parts and evidence"
        );
      }
      if (
        "NOT_FOUND".equals(status) &&
        (
          !parts.isEmpty() ||
          !evidenceIds.isEmpty()
        )
      ) {
        throw bad(
          "Missing goal cannot invent source parts"
        );
      }
    }
    if (!outputAspects.equals(goalIds)) {
      throw bad("Each goal requires an explicit result");
    }
    // get(0) is safe here: singleMontage already forced exactly one output, and the later check
    // rejects any other policy anyway.
    if (plan.has("component_candidates")) {
      if (
        !singleMontage ||
        answerScoped ||
        !"FOUND".equals(
          plan.path("outputs")
            .get(0)
            .path("status")
            .asText()
        )
      ) {
        throw bad(
          "Component choices require a found montage"
        );
      }
      if (initial) {
        ComponentCandidates.validate(
          plan,
          sourceUtterances,
          sourceIndexes
        );
      }
    }
    // These further validators run only after all the core checks pass, and they receive the same
    // initial flag.
    AnswerClipSource.validatePlan(
      plan,
      request,
      initial
    );
    ClipIndependentReview.validate(
      plan,
      request,
      sourceIndexes,
      initial
    );
    ClipVisualReview.validate(
      plan,
      request,
      sourceUtterances,
      duration,
      initial
    );
    return plan;
  }

  /**
   * Both plans pass validate first, so a reviewer may change only the contents of outputs. Each
   * output's id, goal_id and status must stay the same, while fields such as enabled, title and
   * parts may differ.
   */
  public static JsonNode validateReview(
    JsonNode reviewed,
    Map<String, Object> request,
    JsonNode automaticPlan
  ) {
    validate(automaticPlan, request, true);
    validate(reviewed, request, false);
    // Objects.equals treats the key being absent from both plans as a match.
    if (
      !Objects.equals(
        reviewed.get("component_candidates"),
        automaticPlan.get("component_candidates")
      )
    ) {
      throw bad(
        "Component choices must match the original publication"
      );
    }
    // Every top-level field except outputs must be equal node for node, including constraints and
    // provenance.
    for (var field : PLAN) {
      if (
        !field.equals("outputs") &&
        !reviewed.path(field).equals(
          automaticPlan.path(field)
        )
      ) {
        throw bad(
          "Review metadata must match the automatic plan"
        );
      }
    }
    var matching = new HashMap<String, JsonNode>();
    for (var output : automaticPlan.path("outputs")) {
      matching.put(
        output.path("output_id").stringValue(),
        output
      );
    }
    // validate already rejected duplicate output ids. So an equal count plus finding each reviewed
    // id in the map means both plans hold the same id set.
    if (
      reviewed.path("outputs").size() != matching.size()
    ) {
      throw bad(
        "Review must retain every automatic output"
      );
    }
    for (var output : reviewed.path("outputs")) {
      var original = matching.get(
        output.path("output_id").stringValue()
      );
      if (
        original == null ||
        !output.path("goal_id")
          .equals(original.path("goal_id")) ||
        !output.path("status")
          .equals(original.path("status"))
      ) {
        throw bad(
          "Output identity and status must match the automatic plan"
        );
      }
    }
    return reviewed;
  }

  /**
   * The comparison is order-insensitive because both sides are sets; a null node or a non-object
   * node fails.
   */
  public static void fields(
    JsonNode node,
    Set<String> expected
  ) {
    if (
      node == null ||
      !node.isObject() ||
      !node.propertyNames().equals(expected)
    ) {
      throw bad("Unexpected or missing fields");
    }
  }

  public static JsonNode array(
    JsonNode node,
    String name,
    int minimum,
    int maximum
  ) {
    // path returns a missing node for an absent key, which is not an array, so an absent field
    // fails too.
    var value = node.path(name);
    if (
      !value.isArray() ||
      value.size() < minimum ||
      value.size() > maximum
    ) {
      throw bad("Invalid " + name);
    }
    return value;
  }

  public static long number(
    JsonNode node,
    String name
  ) {
    var value = node.path(name);
    // Only non-negative integral values that fit in a long pass; 1.5 and -1 both fail.
    if (
      !value.isIntegralNumber() ||
      !value.canConvertToLong() ||
      value.longValue() < 0
    ) {
      throw bad("Invalid " + name);
    }
    return value.longValue();
  }

  /**
   * Non-string values, values over maximum UTF-16 characters, and blank strings are all rejected.
   */
  public static String text(
    JsonNode node,
    String name,
    int maximum
  ) {
    var value = nullableText(
      node,
      name,
      maximum
    );
    if (value.isBlank()) {
      throw bad("Empty " + name);
    }
    return value;
  }

  private static String nullableText(
    JsonNode node,
    String name,
    int maximum
  ) {
    var value = node.path(name);
    if (
      !value.isString() ||
      value.stringValue().length() > maximum
    ) {
      throw bad("Invalid " + name);
    }
    return value.stringValue();
  }

  /**
   * The first character must be a letter or digit, followed by up to 127 letters, digits or _.:-
   * characters; "goal-1" passes and "_x" fails.
   */
  public static String id(
    JsonNode node,
    String name
  ) {
    var value = text(node, name, 128);
    if (!value.matches(
      "[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}"
    )) {
      throw bad("Invalid identifier");
    }
    return value;
  }

  public static void equal(
    JsonNode node,
    String name,
    String expected
  ) {
    // A non-string node fails even when its text would match, so the number 1.0 does not equal
    // "1.0".
    if (
      !node.path(name).isString() ||
      !expected.equals(
        node.path(name).stringValue()
      )
    ) {
      throw bad(
        "Source identity mismatch: " + name
      );
    }
  }

  public static String hash(String value) {
    if (
      value == null ||
      !value.matches("[a-f0-9]{64}")
    ) {
      throw bad("Invalid hash");
    }
    return value;
  }

  /**
   * Returns the exception instead of throwing it, so callers write throw bad(...) and the compiler
   * sees the branch end.
   */
  static JobException bad(String message) {
    return new JobException(
      HttpStatus.BAD_REQUEST,
      "INVALID_CLIP_PLAN",
      message
    );
  }
}
