/*
 * Exposes the worker-facing endpoints under /internal/source-imports. Each handler passes the path
 * id, the raw JSON body and any optional headers straight to SourceImportService, so all parsing,
 * validation and state changes happen there. Claim returns a Claim with a run token, lease and
 * deadline. Heartbeat returns a fresh lease and deadline. Complete and fail return the resulting
 * job Snapshot.
 */
package io.sylero.sourceimports;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
@RequestMapping("/internal/source-imports")
public class InternalSourceImportController {
    /**
     * Shared with SourceImportController through constructor injection, so both controllers act on
     * the same service state.
     */
    private final SourceImportService service;

    public InternalSourceImportController(SourceImportService service) {
        this.service = service;
    }

    @PostMapping("/claim")
    public SourceImportModels.ClaimResponse claim(@RequestBody JsonNode input) {
        return service.claim(input);
    }

    @PostMapping("/{id}/heartbeat")
    public SourceImportModels.Heartbeat heartbeat(@PathVariable String id, @RequestBody JsonNode input) {
        return service.heartbeat(id, input);
    }

    /**
     * Title and subtitle come from optional headers, so either may be null when passed to the
     * service.
     */
    @PostMapping("/{id}/complete")
    public SourceImportModels.Snapshot complete(
            @PathVariable String id,
            @RequestBody JsonNode input,
            @RequestHeader(name = "X-SyleRo-Source-Title", required = false) String title,
            @RequestHeader(name = "X-SyleRo-Source-Subtitle", required = false) String subtitle
    ) {
        return service.complete(id, input, title, subtitle);
    }

    @PostMapping("/{id}/fail")
    public SourceImportModels.Snapshot fail(@PathVariable String id, @RequestBody JsonNode input) {
        return service.fail(id, input);
    }
}
