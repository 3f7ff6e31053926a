/*
 * Serves the REST endpoints under /api/jobs/{id}/review that read, download, save and confirm a
 * job's review, handing each call to ReviewService. Revision query values are checked and parsed
 * here, while request bodies reach the service as raw JSON trees that this class never checks.
 */
package io.sylero.review;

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

/// HTTP interface for reviewing a job's analysis.
@RestController
@RequestMapping("/api/jobs/{id}/review")
public class ReviewController {

    private final ReviewService service;

    public ReviewController(ReviewService service) {
        this.service = service;
    }

    @GetMapping
    public ReviewModels.Snapshot get(@PathVariable String id, @RequestParam(required = false) String revision) {
        // An absent revision is forwarded as null rather than parsed, so only a supplied value has
        // to pass revisionNumber.
        if (revision == null)
            return service.get(id, null);
        return service.get(id, revisionNumber(revision));
    }

    @GetMapping(value = "/download")
    public ResponseEntity<byte[]> download(@PathVariable String id, @RequestParam(required = false) String revision) {
        // Unlike get, a missing revision fails here with the 400 INVALID_ARGUMENT error, because
        // revisionNumber rejects null.
        long number = revisionNumber(revision);
        ReviewModels.ConfirmedReview document = service.download(id, number);
        // The file name joins the returned document's job id with the parsed number, so job abc at
        // revision 3 downloads as review-abc-r3.json.
        return JsonAttachment.response(
                "review-" + document.jobId() + "-r" + number + ".json",
                document);
    }

    private static long revisionNumber(String revision) {
        try {
            // Only plain decimal digits with no sign and no leading zero pass: 0 and 12 pass,
            // while 012, -1 and +1 fail. Throwing inside the try sends these rejects to the same
            // catch as overflow.
            if (revision == null || !revision.matches("0|[1-9][0-9]*"))
                throw new NumberFormatException();
            // Digit strings above Long.MAX_VALUE still match the pattern, so parseLong can throw
            // as well, which ends in the same 400.
            return Long.parseLong(revision);
        } catch (NumberFormatException exception) {
            throw new JobException(HttpStatus.BAD_REQUEST, "INVALID_ARGUMENT",
                    "revision must be a nonnegative integer");
        }
    }

    @PutMapping
    public ReviewModels.Snapshot save(@PathVariable String id, @RequestBody JsonNode request) {
        return service.save(id, request);
    }

    @PostMapping("/confirm")
    public ReviewModels.Snapshot confirm(@PathVariable String id, @RequestBody JsonNode request) {
        return service.confirm(id, request);
    }

}
