/*
 * Exposes a job's deferred rough-cut request over HTTP: reading the current one, arming one, and
 * cancelling one by ID. Each endpoint delegates straight to DeferredRoughCutService. Every
 * response is 200 with Cache-Control: no-store.
 */
package io.sylero.clips;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
@RequestMapping("/api/jobs/{jobId}/deferred-rough-cut")
public class DeferredRoughCutController {
    private final DeferredRoughCutService requests;

    public DeferredRoughCutController(DeferredRoughCutService requests) {
        this.requests = requests;
    }

    @GetMapping
    public ResponseEntity<DeferredRoughCutService.CurrentRequest> current(
            @PathVariable String jobId
    ) {
        return noStore(requests.current(jobId));
    }

    @PostMapping
    public ResponseEntity<DeferredRoughCutService.Reservation> arm(
            @PathVariable String jobId,
            @RequestBody(required = false) JsonNode body,
            @RequestHeader(value = "Idempotency-Key", required = false) String key
    ) {
        // Both the body and the Idempotency-Key header are optional, and the service receives null
        // for whichever is absent.
        return noStore(requests.arm(jobId, body, key));
    }

    @PostMapping("/{id}/cancel")
    public ResponseEntity<DeferredRoughCutService.Reservation> cancel(
            @PathVariable String jobId, @PathVariable String id
    ) {
        return noStore(requests.cancel(jobId, id));
    }

    private static <T> ResponseEntity<T> noStore(T body) {
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(body);
    }
}
