/*
 * Exposes topic review for one job over HTTP: reading a snapshot, saving edits, confirming, and
 * downloading a confirmed revision as a JSON attachment. Each handler passes the job id and either
 * the raw request body or the parsed revision straight to TopicReviewService. The only validation
 * done here is parsing the revision text.
 */
package io.sylero.topics;

import io.sylero.downloads.JsonAttachment;
import io.sylero.jobs.JobException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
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
@RequestMapping("/api/jobs/{id}/topic-review")
public class TopicReviewController {
    private final TopicReviewService service;

    public TopicReviewController(TopicReviewService service) {
        this.service = service;
    }

    /**
     * Omitting revision passes null to the service. A supplied value must parse, so revision=abc
     * becomes a 400 before the service is called.
     */
    @GetMapping
    public TopicModels.Snapshot get(@PathVariable String id, @RequestParam(required = false) String revision) {
        return service.get(id, revision == null ? null : number(revision));
    }

    /**
     * The body is forwarded as an untyped JsonNode, so field validation for save and confirm
     * happens in the service.
     */
    @PutMapping
    public TopicModels.Snapshot save(@PathVariable String id, @RequestBody JsonNode request) {
        return service.save(id, request);
    }

    @PostMapping("/confirm")
    public TopicModels.Snapshot confirm(@PathVariable String id, @RequestBody JsonNode request) {
        return service.confirm(id, request);
    }

    @GetMapping("/download")
    public ResponseEntity<byte[]> download(@PathVariable String id, @RequestParam String revision) {
        // Parsing first means the filename holds the canonical number; for example, job j1 at
        // revision 12 gives topic-review-j1-r12.json.
        long value = number(revision);
        return JsonAttachment.response("topic-review-" + id + "-r" + value + ".json", service.download(id, value));
    }

    /**
     * Accepts only unsigned decimal digits with no leading zeros, so "0" and "12" pass while "-1",
     * "+3", "007" and "" fail the pattern. A value beyond Long.MAX_VALUE passes the pattern but
     * makes parseLong throw. Both kinds of failure end as the same 400 INVALID_ARGUMENT
     * JobException.
     */
    private static long number(String value) {
        try {
            if (value == null || !value.matches("0|[1-9][0-9]*")) {
                // Thrown here so that pattern failures reach the same catch as overflow.
                throw new NumberFormatException();
            }
            return Long.parseLong(value);
        } catch (NumberFormatException error) {
            throw new JobException(HttpStatus.BAD_REQUEST, "INVALID_ARGUMENT", "revision must be a nonnegative integer");
        }
    }
}
