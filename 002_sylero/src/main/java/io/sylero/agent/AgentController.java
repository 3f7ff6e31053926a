/*
 * Exposes the HTTP API for agent sessions, turns, turn notes, cached answer replays, visual frames
 * and capability flags. Each handler only binds path, body, header and query values and delegates
 * to one of three injected services; nothing is checked here. Several responses send Cache-Control
 * no-store, and the byte and note responses also send nosniff so browsers keep the declared type.
 * Each creating POST takes an optional Idempotency-Key, and a matching submissions GET looks up
 * the result by that key.
 */
package io.sylero.agent;

import java.util.Map;

import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
public class AgentController {
  private final AgentService agents;
  private final AgentNoteService notes;
  private final AgentSessionHistoryService history;

  public AgentController(
      AgentService agents,
      AgentNoteService notes,
      AgentSessionHistoryService history) {
    this.agents = agents;
    this.notes = notes;
    this.history = history;
  }

  @GetMapping("/api/agent-turns/{id}/note")
  public ResponseEntity<AgentNoteModels.Preview> note(
      @PathVariable String id) {
    return ResponseEntity.ok()
        .contentType(MediaType.APPLICATION_JSON)
        .cacheControl(CacheControl.noStore())
        .header("X-Content-Type-Options", "nosniff")
        .body(notes.preview(id));
  }

  @GetMapping("/api/agent-turns/{id}/note/download")
  public ResponseEntity<byte[]> noteDownload(@PathVariable String id) {
    // The download record supplies the bytes, filename, turn id and result hash; the last two go
    // out as custom headers beside the archive.
    var download = notes.download(id);
    var body = download.bytes();
    // attachment makes browsers save the zip rather than show it, and Content-Length is taken from
    // the byte array.
    return ResponseEntity.ok()
        .contentType(MediaType.parseMediaType("application/zip"))
        .cacheControl(CacheControl.noStore())
        .header("X-Content-Type-Options", "nosniff")
        .header(
            "Content-Disposition",
            "attachment; filename=\"" + download.filename() + "\"")
        .header("X-SyleRo-Note-Turn-Id", download.turnId())
        .header("X-SyleRo-Note-Result-Hash", download.resultHash())
        .contentLength(body.length)
        .body(body);
  }

  /**
   * The full capability set comes from the service, while the single-capability endpoints below
   * return fixed literals that change only by editing this class.
   */
  @GetMapping("/api/agent-capabilities")
  public AgentModels.Capabilities capabilities() {
    return agents.capabilities();
  }

  @GetMapping("/api/agent-capabilities/focus")
  public AgentModels.FocusCapability focusCapability() {
    return new AgentModels.FocusCapability(true);
  }

  @GetMapping("/api/agent-capabilities/evidence")
  public AgentModels.EvidenceCapability evidenceCapability() {
    return new AgentModels.EvidenceCapability(true);
  }

  @GetMapping("/api/agent-capabilities/speech-lookup")
  public AgentModels.SpeechLookupCapability speechLookupCapability() {
    return new AgentModels.SpeechLookupCapability(true, 2);
  }

  @GetMapping("/api/agent-capabilities/text-coverage")
  public AgentModels.TextCoverageCapability textCoverageCapability() {
    return new AgentModels.TextCoverageCapability(true, 6);
  }

  @GetMapping("/api/agent-capabilities/cached-answer-replay")
  public AgentModels.CachedAnswerReplayCapability cachedAnswerReplayCapability() {
    return new AgentModels.CachedAnswerReplayCapability(true, 3);
  }

  @GetMapping("/api/agent-capabilities/screen-search")
  public AgentModels.ScreenSearchCapability screenSearchCapability() {
    return new AgentModels.ScreenSearchCapability(true, 4);
  }

  /**
   * Returns the service's map of named JSON nodes for the job, never cached.
   */
  @GetMapping("/api/jobs/{jobId}/agent-screen-source")
  public ResponseEntity<Map<String, JsonNode>>
      screenSource(@PathVariable String jobId) {
    return ResponseEntity.ok().cacheControl(CacheControl.noStore())
        .body(agents.screenSource(jobId));
  }

  /**
   * GET and POST share this path; the HTTP method decides between previewing a replay and creating
   * one.
   */
  @GetMapping("/api/agent-turns/{id}/response-replay")
  public ResponseEntity<AgentResponseReplayModels.Preview> responseReplay(
      @PathVariable String id) {
    return ResponseEntity.ok().cacheControl(CacheControl.noStore())
        .body(agents.responseReplayPreview(id));
  }

  /**
   * The header is optional, so key is null when it is absent.
   */
  @PostMapping("/api/agent-turns/{id}/response-replay")
  public AgentModels.Turn responseReplay(
      @PathVariable String id,
      @RequestBody JsonNode input,
      @RequestHeader(value = "Idempotency-Key", required = false) String key) {
    return agents.createResponseReplay(id, input, key);
  }

  /**
   * Looks up a replay created earlier under this idempotency key for the turn.
   */
  @GetMapping("/api/agent-turns/{id}/response-replay-submissions/{key}")
  public ResponseEntity<AgentModels.Turn> responseReplaySubmission(
      @PathVariable String id, @PathVariable String key) {
    return ResponseEntity.ok().cacheControl(CacheControl.noStore())
        .body(agents.findResponseReplaySubmission(id, key));
  }

  /**
   * Serves one frame's bytes labelled as JPEG; the bytes are not inspected here.
   */
  @GetMapping("/api/agent-turns/{id}/visual-evidence/{frameId}/content")
  public ResponseEntity<byte[]> visualFrame(
      @PathVariable String id, @PathVariable String frameId) {
    return ResponseEntity.ok()
        .contentType(MediaType.IMAGE_JPEG)
        .cacheControl(CacheControl.noStore())
        .header("X-Content-Type-Options", "nosniff")
        .body(agents.visualFrame(id, frameId));
  }

  /**
   * Session creation passes the raw JSON body through unvalidated.
   */
  @PostMapping("/api/jobs/{jobId}/agent-sessions")
  public AgentModels.Session createSession(
      @PathVariable String jobId,
      @RequestBody JsonNode input,
      @RequestHeader(value = "Idempotency-Key", required = false) String key) {
    return agents.createSession(jobId, input, key);
  }

  @GetMapping("/api/jobs/{jobId}/agent-sessions")
  public AgentModels.Page sessions(@PathVariable String jobId) {
    return agents.list(jobId);
  }

  /**
   * limit and cursor arrive as raw strings, null when omitted, and are handed over unparsed.
   */
  @GetMapping("/api/jobs/{jobId}/agent-session-history")
  public AgentSessionHistoryModels.Page history(
      @PathVariable String jobId,
      @RequestParam(required = false) String limit,
      @RequestParam(required = false) String cursor) {
    return history.list(jobId, limit, cursor);
  }

  /**
   * Looks up a session created under this Idempotency-Key for the job, useful when a POST response
   * was lost.
   */
  @GetMapping("/api/jobs/{jobId}/agent-session-submissions/{key}")
  public AgentModels.Session sessionSubmission(
      @PathVariable String jobId, @PathVariable String key) {
    return agents.findSessionSubmission(jobId, key);
  }

  @GetMapping("/api/agent-sessions/{id}")
  public AgentModels.Session session(@PathVariable String id) {
    return agents.getSession(id);
  }

  /**
   * The same lookup for turns, scoped by session id and key.
   */
  @GetMapping("/api/agent-sessions/{id}/turn-submissions/{key}")
  public AgentModels.Turn turnSubmission(
      @PathVariable String id, @PathVariable String key) {
    return agents.findTurnSubmission(id, key);
  }

  /**
   * The created turn can later be read through GET /api/agent-turns/{id}.
   */
  @PostMapping("/api/agent-sessions/{id}/turns")
  public AgentModels.Turn createTurn(
      @PathVariable String id,
      @RequestBody JsonNode input,
      @RequestHeader(value = "Idempotency-Key", required = false) String key) {
    return agents.createTurn(id, input, key);
  }

  @GetMapping("/api/agent-turns/{id}")
  public AgentModels.Turn turn(@PathVariable String id) {
    return agents.getTurn(id);
  }

  /**
   * Returns whatever turn the service reports after cancelling.
   */
  @PostMapping("/api/agent-turns/{id}/cancel")
  public AgentModels.Turn cancel(@PathVariable String id) {
    return agents.cancel(id);
  }
}
