/*
 * HTTP endpoints for exports of a manual clip plan: create one (optionally idempotent by header),
 * page through them, and look one up by submission key. Query strings are validated strictly.
 * Unknown or repeated parameters and malformed numbers all fail with the same 400
 * MANUAL_CLIP_INVALID error.
 */
package io.sylero.exports;

import io.sylero.jobs.JobException;

import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.util.MultiValueMap;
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
@RequestMapping("/api/manual-clip-plans/{id}")
public class ManualClipExportController {
    private final ExportService exports;
    public ManualClipExportController(ExportService exports) { this.exports = exports; }
    @PostMapping("/exports") public ExportModels.Snapshot create(
            @PathVariable String id, @RequestBody JsonNode input,
            @RequestHeader(value = "Idempotency-Key", required = false) String key) {
        return exports.createManualClip(id, input, key);
    }
    @GetMapping("/exports") public ExportModels.ManualPage list(
            @PathVariable String id, @RequestParam MultiValueMap<String,String> query) {
        // Only limit and offset may appear. Limit defaults to 20 within 1..50 and offset defaults
        // to 0. The int cast loses nothing because limit is bounded to 50.
        fields(query, Set.of("limit", "offset"));
        return exports.listManualClip(id, (int) number(query.getFirst("limit"), 20, 1, 50),
                number(query.getFirst("offset"), 0, 0, 9_007_199_254_740_991L));
    }
    @GetMapping("/export-submissions/{key}") public ExportModels.Snapshot submission(
            @PathVariable String id, @PathVariable String key,
            @RequestParam MultiValueMap<String,String> query) {
        // An empty allowed set means any query parameter at all is rejected.
        fields(query, Set.of());
        return exports.manualClipExportSubmission(id, key);
    }
    private static void fields(MultiValueMap<String,String> query, Set<String> allowed) {
        // Rejects any key outside the allowed set, and any key given more than once or with a null
        // value, such as ?limit=5&limit=6.
        if (!allowed.containsAll(query.keySet()) || query.values().stream()
                .anyMatch(v -> v == null || v.size() != 1 || v.getFirst() == null)) throw invalid();
    }
    private static long number(String value, long fallback, long min, long max) {
        if (value == null) return fallback;
        try {
            // Accepts plain decimal only: no sign, no leading zero, at most 16 digits. So "007",
            // "+5" and "-1" all fail before parsing, while "0" passes, and the length cap keeps
            // parseLong within long range.
            if (!value.matches("0|[1-9][0-9]*") || value.length() > 16) throw invalid();
            long parsed = Long.parseLong(value);
            if (parsed < min || parsed > max) throw invalid();
            return parsed;
        } catch (NumberFormatException bad) { throw invalid(); }
    }
    private static JobException invalid() {
        return new JobException(HttpStatus.BAD_REQUEST, "MANUAL_CLIP_INVALID",
                "Manual export parameters are invalid");
    }
}
