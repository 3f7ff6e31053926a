/*
 * Checks the independent reviewer's report in a clip plan's provenance against the request's
 * configured review model. The report must hold exactly one verdict per output. Verdict statuses
 * must agree with output statuses, and evidence IDs must be strictly ordered by transcript
 * position. hasVerdict reports whether any verdict is other than UNCHECKED.
 */
package io.sylero.clips;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;

final class ClipIndependentReview {

  static final String MODE = "independent_v1";
  static final int PROTOCOL = 9;
  static final String FIELD = "independent_review";
  private static final Pattern MODEL = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}");

  private ClipIndependentReview() {
  }

  static boolean validModel(String value) {
    return value != null && MODEL.matcher(value).matches();
  }

  /**
   * UNCHECKED verdicts do not count, so a report made only of them returns false.
   */
  static boolean hasVerdict(JsonNode plan) {
    for (JsonNode verdict : plan.path("provenance").path(FIELD).path("verdicts")) {
      if (!"UNCHECKED".equals(verdict.path("status").asText())) return true;
    }
    return false;
  }

  /**
   * order maps utterance IDs to transcript positions. initial makes supported evidence stay inside
   * the output's own parts.
   */
  static void validate(JsonNode plan, Map<String, Object> request,
      Map<String, Integer> order, boolean initial) {
    String model = (String) request.get("review_model_id");
    JsonNode provenance = plan.path("provenance");
    // A request with no review model must produce a plan with no report at all.
    if (model == null) {
      if (provenance.has(FIELD)) throw ClipPlanValidator.bad("Unexpected independent review report");
      return;
    }
    // The reviewer must differ from the text model, ignoring case, and cannot be combined with an
    // answer-anchored request or with component candidates.
    if (!validModel(model) || model.equalsIgnoreCase(provenance.path("text_model_id").asText())
        || request.get("source_answer_hash") != null
        || plan.has("component_candidates")) {
      throw ClipPlanValidator.bad("Invalid independent reviewer configuration");
    }
    JsonNode report = provenance.path(FIELD);
    ClipPlanValidator.fields(report, Set.of("model_id", "verdicts"));
    ClipPlanValidator.equal(report, "model_id", model);
    Map<String, JsonNode> outputs = new HashMap<>();
    plan.path("outputs").forEach(output -> outputs.put(output.path("output_id").asText(), output));
    // Both the minimum and maximum count equal the number of outputs. Removing each matched output
    // makes a repeated output_id fail on its second use.
    for (JsonNode verdict : ClipPlanValidator.array(report, "verdicts",
        outputs.size(), outputs.size())) {
      ClipPlanValidator.fields(verdict, Set.of("output_id", "status", "reason",
          "evidence_utterance_ids"));
      JsonNode output = outputs.remove(ClipPlanValidator.id(verdict, "output_id"));
      String status = ClipPlanValidator.text(verdict, "status", 12);
      if (output == null || !Set.of("SUPPORTED", "DISPUTED", "UNCHECKED").contains(status)
          || ClipPlanValidator.text(verdict, "reason", 1_000).isBlank()) {
        throw ClipPlanValidator.bad("Invalid independent verdict");
      }
      boolean supported = "SUPPORTED".equals(status);
      // A disputed or unchecked verdict cannot leave an output FOUND, and a SUPPORTED verdict
      // needs an output that is not NOT_FOUND.
      if (!supported && "FOUND".equals(output.path("status").asText())) {
        throw ClipPlanValidator.bad("An unchecked or disputed output must require human review");
      }
      if (supported && "NOT_FOUND".equals(output.path("status").asText())) {
        throw ClipPlanValidator.bad("Review cannot support an output without a candidate");
      }
      boolean unchecked = "UNCHECKED".equals(status);
      int previous = -1;
      // UNCHECKED verdicts carry no evidence; other verdicts carry 1 to 12 IDs in strictly rising
      // transcript order.
      for (JsonNode evidence : ClipPlanValidator.array(verdict,
          "evidence_utterance_ids", unchecked ? 0 : 1, unchecked ? 0 : 12)) {
        Integer index = evidence.isString() ? order.get(evidence.stringValue()) : null;
        if (index == null || index <= previous
            || (initial && supported && !includes(output, index, order))) {
          throw ClipPlanValidator.bad("Invalid independent review evidence");
        }
        previous = index;
      }
    }
  }

  /**
   * Part bounds are inclusive, so evidence at the start or end utterance counts as inside.
   */
  private static boolean includes(JsonNode output, int index, Map<String, Integer> order) {
    for (JsonNode part : output.path("parts")) {
      if (index >= order.get(part.path("start_utterance_id").asText())
          && index <= order.get(part.path("end_utterance_id").asText())) return true;
    }
    return false;
  }
}
