/*
 * Exposes the public /api/source-imports endpoints for creating, listing, finding, cancelling and
 * retrying import jobs. Every handler delegates to SourceImportService and returns a Snapshot or a
 * Page of them. No input is checked or converted here.
 */
package io.sylero.sourceimports;

import java.net.URI;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
@RequestMapping("/api/source-imports")
public class SourceImportController {
    private final SourceImportService service;

    public SourceImportController(SourceImportService service) {
        this.service = service;
    }

    @PostMapping
    public ResponseEntity<SourceImportModels.Snapshot> create(@RequestBody JsonNode input, @RequestHeader(value = "Idempotency-Key", required = false) String key) {
        var result = service.create(input, key);
        // Responds 201 Created with a Location built from the returned id; an id of "abc" gives
        // /api/source-imports/abc.
        return ResponseEntity.created(URI.create("/api/source-imports/" + result.id())).body(result);
    }

    @GetMapping
    public SourceImportModels.Page list(@RequestParam(defaultValue = "20") String limit) {
        return service.list(limit);
    }

    /**
     * The extra "by-key" segment keeps this route distinct from the single-segment /{id} lookup.
     */
    @GetMapping("/by-key/{key}")
    public SourceImportModels.Snapshot byKey(@PathVariable String key) {
        return service.byKey(key);
    }

    @GetMapping("/{id}")
    public SourceImportModels.Snapshot get(@PathVariable String id) {
        return service.get(id);
    }

    /**
     * Cancel uses DELETE but still returns the job's Snapshot in the body.
     */
    @DeleteMapping("/{id}")
    public SourceImportModels.Snapshot cancel(@PathVariable String id) {
        return service.cancel(id);
    }

    /**
     * Unlike cancel, retry takes a JSON body, which goes to the service unread.
     */
    @PostMapping("/{id}/retry")
    public SourceImportModels.Snapshot retry(@PathVariable String id, @RequestBody JsonNode input) {
        return service.retry(id, input);
    }
}
