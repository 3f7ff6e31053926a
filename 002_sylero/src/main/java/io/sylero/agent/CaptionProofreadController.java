/*
 * Exposes caption proofreading over HTTP. Sessions are created and listed under an export's clip,
 * while turns are created, fetched, paged and cancelled under a session. Each handler passes its
 * path, body and header values straight to AgentService and returns its result unchanged.
 */
package io.sylero.agent;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
public class CaptionProofreadController {

    /**
     * Holds all the logic; the controller keeps no state of its own.
     */
    private final AgentService agents;

    public CaptionProofreadController(AgentService agents) {
        this.agents = agents;
    }

    /**
     * The optional Idempotency-Key header arrives as null when absent, and how a repeated key is
     * handled is up to createCaptionSession.
     */
    @PostMapping("/api/exports/{exportId}/clips/{clipId}/caption-proofread-sessions")
    public CaptionProofreadModels.Session create(
            @PathVariable String exportId,
            @PathVariable String clipId,
            @RequestBody JsonNode body,
            @RequestHeader(value = "Idempotency-Key", required = false) String key) {
        return agents.createCaptionSession(exportId, clipId, body, key);
    }

    @GetMapping("/api/exports/{exportId}/clips/{clipId}/caption-proofread-sessions")
    public CaptionProofreadModels.Page list(
            @PathVariable String exportId,
            @PathVariable String clipId) {
        return agents.listCaptionSessions(exportId, clipId);
    }

    @GetMapping("/api/caption-proofread-sessions/{id}")
    public CaptionProofreadModels.Session get(@PathVariable String id) {
        return agents.getCaptionSession(id);
    }

    /**
     * offset and limit default to 0 and 20 and are forwarded unchecked, so any range limits belong
     * to captionTurns.
     */
    @GetMapping("/api/caption-proofread-sessions/{id}/turns")
    public CaptionProofreadModels.TurnPage turns(
            @PathVariable String id,
            @RequestParam(defaultValue = "0") int offset,
            @RequestParam(defaultValue = "20") int limit) {
        return agents.captionTurns(id, offset, limit);
    }

    /**
     * As with session creation, the body is taken as a raw JsonNode along with an optional
     * Idempotency-Key.
     */
    @PostMapping("/api/caption-proofread-sessions/{id}/turns")
    public CaptionProofreadModels.Turn createTurn(
            @PathVariable String id,
            @RequestBody JsonNode body,
            @RequestHeader(value = "Idempotency-Key", required = false) String key) {
        return agents.createCaptionTurn(id, body, key);
    }

    @GetMapping("/api/caption-proofread-turns/{id}")
    public CaptionProofreadModels.Turn getTurn(@PathVariable String id) {
        return agents.getCaptionTurn(id);
    }

    /**
     * Cancellation is a POST with no body, addressed by the turn ID alone.
     */
    @PostMapping("/api/caption-proofread-turns/{id}/cancel")
    public CaptionProofreadModels.Turn cancel(@PathVariable String id) {
        return agents.cancelCaptionTurn(id);
    }
}
