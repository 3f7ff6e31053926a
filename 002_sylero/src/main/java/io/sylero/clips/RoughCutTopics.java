/*
 * Validates a topic-segmentation result against the job, video, generation and transcript
 * utterances it claims to describe, and returns a compact, evenly spaced sample of its topics as
 * hints. Every topic is checked even when it is not sampled. Any mismatch raises a 409
 * CLIP_SOURCE_INVALID.
 */
package io.sylero.clips;

import io.sylero.jobs.JobException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;

final class RoughCutTopics {
  /**
   * Upper bound on the number of hint objects returned, whatever the number of topics.
   */
  static final int MAX_TOPICS = 48;

  private RoughCutTopics() {}

  static JsonNode freeze(
      JsonNode result,
      JsonNode utterances,
      String job,
      String video,
      int generation) {
    JsonNode topics = result.path("segments");
    // The generation must be an integral JSON number equal to the caller's; inputs with more than
    // 10000 segments are rejected outright.
    if (!"topics".equals(result.path("analysis_mode").asText())
        || !job.equals(result.path("job_id").asText())
        || !video.equals(result.path("video_id").asText())
        || !result.path("analysis_generation").isIntegralNumber()
        || result.path("analysis_generation").asLong() != generation
        || !topics.isArray()
        || topics.size() > 10000) throw invalid();

    Map<String, JsonNode> byId = new HashMap<>();
    // Utterances are indexed by id for boundary lookups; if an id repeats, the later row wins.
    for (JsonNode row : utterances) byId.put(row.path("utterance_id").asText(), row);

    ArrayNode hints = ClipPlanValidator.JSON.createArrayNode();
    Set<String> topicIds = new HashSet<>();
    // Starting at 0 means the first topic cannot begin before 0 ms; topics must be in order and
    // may touch but not overlap.
    long previousEnd = 0;
    int selected = Math.min(MAX_TOPICS, topics.size());
    int next = 0;
    for (int index = 0; index < topics.size(); index++) {
      JsonNode topic = topics.get(index);
      String id = ClipPlanValidator.id(topic, "segment_id");
      String firstId = ClipPlanValidator.id(topic, "start_utterance_id");
      String lastId = ClipPlanValidator.id(topic, "end_utterance_id");
      long start = ClipPlanValidator.number(topic, "start_ms");
      long end = ClipPlanValidator.number(topic, "end_ms");
      JsonNode first = byId.get(firstId);
      JsonNode last = byId.get(lastId);
      // A topic's span must match its boundary utterances exactly: start_ms equals the first
      // utterance's start, and end_ms equals the last utterance's end.
      if (!topicIds.add(id)
          || first == null
          || last == null
          || start < previousEnd
          || end <= start
          || start != first.path("start_ms").asLong()
          || end != last.path("end_ms").asLong()) throw invalid();
      previousEnd = end;

      // Keep an evenly spaced sample of at most MAX_TOPICS topics, including the first and last.
      int bucket = selected <= 1 ? 0 : next * (topics.size() - 1) / (selected - 1);
      if (index == bucket) {
        hints
            .addObject()
            .put("segment_id", id)
            .put("title", excerpt(ClipPlanValidator.text(topic, "title", 480), 120))
            .put("summary", excerpt(ClipPlanValidator.text(topic, "summary", 4000), 320))
            .put("start_ms", start)
            .put("end_ms", end)
            .put("start_utterance_id", firstId)
            .put("end_utterance_id", lastId);
        next++;
      }
    }
    return hints;
  }

  /**
   * Trims, then cuts to at most maximum chars. If the cut would split a surrogate pair it backs
   * off one char: with maximum 120 and a high surrogate at index 119, it keeps 119 chars.
   */
  private static String excerpt(String text, int maximum) {
    String trimmed = text.strip();
    if (trimmed.length() <= maximum) return trimmed;
    int end =
        Character.isHighSurrogate(trimmed.charAt(maximum - 1)) ? maximum - 1 : maximum;
    return trimmed.substring(0, end).stripTrailing();
  }

  private static JobException invalid() {
    return new JobException(
        HttpStatus.CONFLICT, "CLIP_SOURCE_INVALID", "Frozen topic overview must match the source transcript");
  }
}
