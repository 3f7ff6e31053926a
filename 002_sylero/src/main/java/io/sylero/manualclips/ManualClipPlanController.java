/*
 * Exposes the HTTP endpoints for manual clip plans: create, revise, confirm, fetch, list, and look
 * up earlier submissions by idempotency key. Every handler first runs fields, which rejects
 * unexpected, repeated or empty query parameters. Numeric parameters go through number, and each
 * accepted request is handed unchanged to ManualClipPlanService.
 */
package io.sylero.manualclips;

import io.sylero.jobs.JobException;

import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
public class ManualClipPlanController {
    private final ManualClipPlanService plans;
    public ManualClipPlanController(ManualClipPlanService plans) { this.plans = plans; }
    @PostMapping(path = "/api/jobs/{jobId}/manual-clip-plans")
    public JsonNode create(@PathVariable String jobId, @RequestBody JsonNode input,
                           @RequestHeader(value = "Idempotency-Key", required = false) String key,
                           @RequestParam MultiValueMap<String, String> query) {
        // An empty allowed set means any query parameter at all causes a MANUAL_CLIP_INVALID 400.
        fields(query, Set.of());
        return plans.create(jobId, input, key);
    }
    @PostMapping(path = "/api/manual-clip-plans/{id}/revisions")
    public JsonNode revise(@PathVariable String id, @RequestBody JsonNode input,
                           @RequestHeader(value = "Idempotency-Key", required = false) String key,
                           @RequestParam MultiValueMap<String, String> query) {
        fields(query, Set.of());
        return plans.revise(id, input, key);
    }
    @GetMapping(path = "/api/jobs/{jobId}/manual-clip-plan-submissions/{key}")
    public JsonNode createSubmission(@PathVariable String jobId, @PathVariable String key,
                                     @RequestParam MultiValueMap<String, String> query) {
        fields(query, Set.of());
        return plans.createSubmission(jobId, key);
    }
    @GetMapping(path = "/api/manual-clip-plans/{id}/revision-submissions/{key}")
    public JsonNode revisionSubmission(@PathVariable String id, @PathVariable String key,
                                       @RequestParam MultiValueMap<String, String> query) {
        fields(query, Set.of());
        return plans.revisionSubmission(id, key);
    }
    @GetMapping(path = "/api/jobs/{jobId}/manual-clip-plans")
    public ManualClipModels.Page list(@PathVariable String jobId, @RequestParam MultiValueMap<String, String> query) {
        fields(query, Set.of("limit", "offset"));
        // limit defaults to 20 and must fall within 1 to 50, so the int cast cannot overflow.
        // offset defaults to 0 and is capped at 2^53−1.
        return plans.list(jobId, (int) number(query.getFirst("limit"), 20, 1, 50),
                number(query.getFirst("offset"), 0, 0, ManualClipPlanService.SAFE));
    }
    @GetMapping(path = "/api/manual-clip-plans/{id}")
    public JsonNode get(@PathVariable String id, @RequestParam MultiValueMap<String, String> query) {
        fields(query, Set.of("revision"));
        // fields has already ensured exactly one non-empty value, so the fallback 0 is never used
        // and the minimum of 1 applies. An absent revision passes null to the service.
        return plans.get(id, query.containsKey("revision")
                ? number(query.getFirst("revision"), 0, 1, ManualClipPlanService.SAFE) : null);
    }
    @PostMapping(path = "/api/manual-clip-plans/{id}/confirm")
    public JsonNode confirm(@PathVariable String id, @RequestBody JsonNode input,
                            @RequestParam MultiValueMap<String, String> query) {
        fields(query, Set.of());
        return plans.confirm(id, input);
    }
    private static void fields(MultiValueMap<String, String> query, Set<String> allowed) {
        // Every key must be allowed and must appear exactly once with a non-empty value. For
        // example, ?limit=5&limit=6 and ?limit= are both rejected.
        if (!allowed.containsAll(query.keySet()) || query.values().stream()
                .anyMatch(values -> values.size() != 1 || values.getFirst() == null || values.getFirst().isEmpty())) {
            throw invalid();
        }
    }
    private static long number(String value, long fallback, long minimum, long maximum) {
        if (value == null) return fallback;
        try {
            // The pattern rejects signs, spaces and leading zeros, so "007" fails while "0"
            // passes. Capping the length at 16 digits keeps parseLong well inside long range
            // before the bounds check runs; with limit 1 to 50, "51" fails that check.
            if (!value.matches("0|[1-9][0-9]*") || value.length() > 16) throw invalid();
            long result = Long.parseLong(value);
            if (result < minimum || result > maximum) throw invalid();
            return result;
        } catch (NumberFormatException error) { throw invalid(); }
    }
    /**
     * Every query fault yields the same 400 code and message, whichever parameter caused it.
     */
    private static JobException invalid() {
        return new JobException(HttpStatus.BAD_REQUEST, "MANUAL_CLIP_INVALID", "Manual clip query is invalid");
    }
}
