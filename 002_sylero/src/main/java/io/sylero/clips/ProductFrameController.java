/*
 * Ranks candidate frames for a product label within transcript ranges of a clip request's plan.
 * bind checks the caller's source, transcript and plan hashes against the current snapshot and
 * turns each candidate's utterance-id parts into millisecond intervals. rank then checks the
 * stored video's content hash and hands the intervals, source path and a cache directory to
 * ProductFrameRunner, returning its model_id and rows with the hashes that identify the input.
 */
package io.sylero.clips;

import io.sylero.video.VideoApiException;
import io.sylero.video.VideoAsset;
import io.sylero.video.VideoService;
import io.sylero.video.VideoStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
public class ProductFrameController {
  private final ClipRequestService clips;

  private final VideoService videos;

  private final VideoStorage storage;

  private final ProductFrameRunner runner;

  public ProductFrameController(
    ClipRequestService clips,
    VideoService videos,
    VideoStorage storage,
    ProductFrameRunner runner
  ) {
    this.clips = clips;
    this.videos = videos;
    this.storage = storage;
    this.runner = runner;
  }

  @PostMapping("/api/clip-requests/{id}/product-frames")
  public Map<String, Object> rank(@PathVariable String id, @RequestBody Query query) {
    ClipRequestModels.Snapshot snapshot = clips.get(id);
    var intervals = bind(snapshot, query);
    VideoAsset source = videos.get(snapshot.videoId());
    // The stored asset may have changed since the snapshot was taken; a different content hash is
    // reported as stale.
    if (!source.contentHash().equals(snapshot.source().videoSha256())) {
      throw stale();
    }
    Path path = storage.resolve(source.sourceKey());
    // cache_root is a sibling of the directory two levels above the source file, so it depends on
    // the storage layout.
    JsonNode result = runner.run(Map.of(
      "source", path.toString(),
      "source_hash", source.contentHash(),
      "duration_ms", snapshot.source().durationMs(),
      "cache_root", path.getParent().getParent().resolve("product-frame-cache").toString(),
      "label", query.label().strip(),
      "candidates", intervals
    ));
    return Map.of(
      "request_id", snapshot.id(),
      "video_id", snapshot.videoId(),
      "source_hash", source.contentHash(),
      "transcript_hash", snapshot.source().transcriptHash(),
      "plan_hash", snapshot.planHash(),
      "label", query.label().strip(),
      "model_id", result.get("model_id"),
      "rows", result.get("rows")
    );
  }

  /**
   * Stale hashes or a status other than PLAN_READY give 409 before any shape check. Limits: label
   * up to 80 characters, 1 to 12 candidates, each with 1 to 12 parts and a unique id matching the
   * pattern.
   */
  static List<IntervalGroup> bind(ClipRequestModels.Snapshot snapshot, Query query) {
    if (
      query == null ||
        !"PLAN_READY".equals(snapshot.status()) ||
        snapshot.planHash() == null ||
        !snapshot.planHash().equals(query.plan_hash()) ||
        !snapshot.source().videoSha256().equals(query.source_hash()) ||
        !snapshot.source().transcriptHash().equals(query.transcript_hash())
    ) {
      throw stale();
    }
    if (
      query.label() == null ||
        query.label().isBlank() ||
        query.label().length() > 80 ||
        query.candidates() == null ||
        query.candidates().isEmpty() ||
        query.candidates().size() > 12
    ) {
      throw invalid();
    }
    // If two utterances share an id, the later one wins.
    var utterances = new HashMap<String, JsonNode>();
    for (var utterance : snapshot.utterances()) {
      utterances.put(utterance.get("utterance_id").asString(), utterance);
    }
    var seen = new HashSet<String>();
    var output = new ArrayList<IntervalGroup>();
    for (var candidate : query.candidates()) {
      if (
        candidate == null ||
          candidate.id() == null ||
          !candidate.id().matches("[a-zA-Z0-9_.:-]{1,128}") ||
          !seen.add(candidate.id()) ||
          candidate.parts() == null ||
          candidate.parts().isEmpty() ||
          candidate.parts().size() > 12
      ) {
        throw invalid();
      }
      var parts = new ArrayList<List<Long>>();
      // Starting at -1 lets the first part begin at 0; later parts may start exactly where the
      // previous one ended.
      var previous = -1L;
      for (var part : candidate.parts()) {
        if (part == null) {
          throw invalid();
        }
        // A part runs from its start utterance's start_ms to its end utterance's end_ms. Example:
        // utterances at 1000–2000 and 4000–5200 give [1000, 5200], and the next part must start at
        // 5200 or later.
        var first = utterances.get(part.start_utterance_id());
        var last = utterances.get(part.end_utterance_id());
        if (first == null || last == null) {
          throw invalid();
        }
        var start = first.get("start_ms").asLong();
        var end = last.get("end_ms").asLong();
        // Parts must be ordered, non-overlapping and inside the source duration.
        if (
          start > last.get("start_ms").asLong() ||
            start < previous ||
            start < 0 ||
            start >= end ||
            end > snapshot.source().durationMs()
        ) {
          throw invalid();
        }
        parts.add(List.of(start, end));
        previous = end;
      }
      output.add(new IntervalGroup(candidate.id(), parts));
    }
    return output;
  }

  private static VideoApiException invalid() {
    return new VideoApiException(
      HttpStatus.BAD_REQUEST,
      "INVALID_PRODUCT_FRAME_CANDIDATES",
      "Choose valid transcript ranges and a product description"
    );
  }

  private static VideoApiException stale() {
    return new VideoApiException(
      HttpStatus.CONFLICT,
      "PRODUCT_FRAME_SOURCE_CHANGED",
      "Refresh the selected source and revision"
    );
  }

  public record Query(
    String source_hash,
    String transcript_hash,
    String plan_hash,
    String label,
    List<Candidate> candidates
  ) {}

  public record Candidate(
    String id,
    List<Part> parts
  ) {}

  public record Part(
    String start_utterance_id,
    String end_utterance_id
  ) {}

  public record IntervalGroup(String id, List<List<Long>> parts) {}
}
