/*
 * REST endpoints for one clip's captions within an export: initialize, read, save and confirm.
 * Each delegates directly to CaptionService with the path ids, and each returns the resulting
 * snapshot.
 */
package io.sylero.captions;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
@RequestMapping("/api/exports/{exportId}/clips/{clipId}/captions")
public class CaptionController {
    private final CaptionService captions;

    public CaptionController(CaptionService captions) {
        this.captions = captions;
    }

    @PostMapping
    public CaptionModels.Snapshot initialize(
            @PathVariable String exportId,
            @PathVariable String clipId) {
        return captions.initialize(exportId, clipId);
    }

    /**
     * revision is optional; when it is absent, null is passed to the service.
     */
    @GetMapping
    public CaptionModels.Snapshot get(
            @PathVariable String exportId,
            @PathVariable String clipId,
            @RequestParam(required = false) Long revision) {
        return captions.get(exportId, clipId, revision);
    }

    /**
     * The body is passed through as raw JSON, so any validation of the saved captions happens in
     * the service.
     */
    @PutMapping
    public CaptionModels.Snapshot save(
            @PathVariable String exportId,
            @PathVariable String clipId,
            @RequestBody JsonNode input) {
        return captions.save(exportId, clipId, input);
    }

    /**
     * Confirm is a separate POST with its own body rather than part of save.
     */
    @PostMapping("/confirm")
    public CaptionModels.Snapshot confirm(
            @PathVariable String exportId,
            @PathVariable String clipId,
            @RequestBody JsonNode input) {
        return captions.confirm(exportId, clipId, input);
    }
}
