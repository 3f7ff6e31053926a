/*
 * REST endpoints for jobs: create, list, fetch by ID or by idempotency submission key, cancel,
 * retry and resume from ASR. Each one delegates to JobService, and the controller only shapes HTTP
 * responses and parses paging numbers. Creation and resume both answer 201 with a Location of
 * /api/jobs/{id}.
 */
package io.sylero.jobs;

import java.net.URI;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/jobs")
public class JobController {
    private final JobService service;

    public JobController(JobService service) {
        this.service = service;
    }

    @PostMapping
    public ResponseEntity<JobModels.JobSnapshot> create(@RequestBody JobModels.CreateJobRequest request,
                                              @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey) {
        JobModels.JobSnapshot job = service.create(request, idempotencyKey);
        // The Location header is built from the returned snapshot's ID, as in /api/jobs/j1.
        return ResponseEntity.created(URI.create("/api/jobs/" + job.id())).body(job);
    }

    @GetMapping
    public JobModels.JobPage list(@RequestParam(defaultValue = "20") String limit,
                        @RequestParam(defaultValue = "0") String offset) {
        // Limit must be 1..100 and offset must be 0..Integer.MAX_VALUE.
        return service.list(queryNumber(limit, 1, 100, "limit"), queryNumber(offset, 0, Integer.MAX_VALUE, "offset"));
    }

    @GetMapping("/{id}")
    public JobModels.JobSnapshot get(@PathVariable String id) { return service.get(id); }

    @GetMapping("/submissions/{key}")
    public JobModels.JobSnapshot submission(@PathVariable String key) { return service.submission(key); }

    @PostMapping("/{id}/cancel")
    public JobModels.JobSnapshot cancel(@PathVariable String id) { return service.cancel(id); }

    @PostMapping("/{id}/retry")
    public JobModels.JobSnapshot retry(@PathVariable String id) { return service.retry(id); }

    @PostMapping("/{id}/resume-from-asr")
    public ResponseEntity<JobModels.JobSnapshot> resumeFromAsr(@PathVariable String id,
            @RequestBody(required = false) JobModels.ResumeFromAsrRequest request,
            @RequestHeader(value = "Idempotency-Key", required = false) String idempotencyKey) {
        JobModels.JobSnapshot job = service.resumeFromAsr(id, request, idempotencyKey);
        return ResponseEntity.created(URI.create("/api/jobs/" + job.id())).body(job);
    }

    static int queryNumber(String value, int minimum, int maximum, String name) {
        try {
            // parseInt accepts a leading sign and leading zeros, so "+05" parses as 5. This is
            // looser than the number parser in ManualClipExportController.
            int number = Integer.parseInt(value);
            // Out-of-range values are rethrown as NumberFormatException so that both kinds of bad
            // input share one error. For example, limit "101" or "abc" gives "limit is outside its
            // supported integer range".
            if (number < minimum || number > maximum) throw new NumberFormatException();
            return number;
        } catch (NumberFormatException exception) {
            throw new JobException(HttpStatus.BAD_REQUEST, "INVALID_ARGUMENT",
                    name + " is outside its supported integer range");
        }
    }
}
