/*
 * Exposes the paper-cut suggestion HTTP routes. It offers one fixed capability report, plus
 * create, submission lookup, fetch and cancel routes that pass their path ids and body straight to
 * AgentService.
 */
package io.sylero.agent;

import io.sylero.clips.ClipRequestService;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
public class PaperCutController {
  private final AgentService agents;
  private final ClipRequestService clips;

  public PaperCutController(AgentService agents, ClipRequestService clips) {
    this.agents = agents; this.clips = clips;
  }

  @GetMapping("/api/clip-capabilities/paper-cut-suggestions")
  public Map<String, Object> capability() {
    // Constant values with no lookup, so this route answers the same way on every call.
    return Map.of("paper_cut_supported", true, "worker_protocol", PaperCutSuggestion.PROTOCOL);
  }

  @PostMapping("/api/clip-requests/{id}/paper-cut-suggestions")
  public Map<String, Object> create(@PathVariable String id, @RequestBody JsonNode body,
                                    @RequestHeader(value = "Idempotency-Key", required = false) String key) {
    return agents.createPaperCut(clips, id, body, key);
  }

  @GetMapping("/api/clip-requests/{id}/paper-cut-submissions/{key}")
  public Map<String, Object> submission(
      @PathVariable String id, @PathVariable String key) {
    return agents.paperSubmission(id, key);
  }
  @GetMapping("/api/paper-cut-suggestions/{id}")
  public Map<String, Object> get(@PathVariable String id) { return agents.paperCut(id, false); }
  /**
   * Cancel and fetch share AgentService.paperCut and differ only by its boolean flag.
   */
  @PostMapping("/api/paper-cut-suggestions/{id}/cancel")
  public Map<String, Object> cancel(@PathVariable String id) { return agents.paperCut(id, true); }
}
