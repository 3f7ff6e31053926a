/*
 * Serves the internal worker lifecycle endpoints and the public executor snapshot, passing each
 * request on to WorkerCapacityService. Registration arrives as raw JSON. Its protocol list and
 * readiness block are checked there before Jackson binds it to WorkerModels.Registration.
 * Heartbeat and unregister bind straight to a Session. The snapshot endpoint turns its optional
 * query text into an integer protocol filter.
 */
package io.sylero.jobs;

import io.sylero.video.VideoApiException;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@RestController
public class WorkerController {
    private final WorkerCapacityService service;
    private final ObjectMapper json;
    public WorkerController(WorkerCapacityService service, ObjectMapper json) { this.service = service; this.json = json; }

    /**
     * The raw JsonNode is checked before binding so that type errors become INVALID_WORKER. For
     * example, [1, 2.5] fails on 2.5 and ["2"] fails on the string. When the key is absent, the
     * record's compact constructor later fills in [1].
     */
    @PostMapping(path = "/internal/workers/register") public WorkerModels.Receipt register(@RequestBody JsonNode input) {
        if (input == null || !input.isObject()) {
            throw new VideoApiException(HttpStatus.BAD_REQUEST, "INVALID_WORKER", "Worker registration is required");
        }
        if (input.has("supported_protocol_versions")) {
            JsonNode versions = input.path("supported_protocol_versions");
            if (!versions.isArray()) {
                throw new VideoApiException(HttpStatus.BAD_REQUEST, "INVALID_WORKER", "Worker protocol versions must be an explicit integer list");
            }
            for (JsonNode version : versions) {
                // canConvertToInt rejects whole numbers outside int range, such as 3000000000,
                // which the Integer list could not hold.
                if (!version.isIntegralNumber() || !version.canConvertToInt()) {
                    throw new VideoApiException(HttpStatus.BAD_REQUEST, "INVALID_WORKER", "Worker protocol versions must be integers");
                }
            }
        }
        // The wire check runs only when the key is present and always before treeToValue binds the
        // whole object.
        if (input.has("analysis_readiness")) WorkerAnalysisReadiness.wire(input.get("analysis_readiness"));
        return service.register(json.treeToValue(input, WorkerModels.Registration.class));
    }
    /**
     * This is a constant answer; it reads no service state.
     */
    @GetMapping(path = "/internal/workers/analysis-readiness-capability") public WorkerModels.AnalysisReadinessCapability analysisReadinessCapability() {
        return new WorkerModels.AnalysisReadinessCapability(true);
    }
    @PostMapping(path = "/internal/workers/heartbeat") public WorkerModels.Receipt heartbeat(@RequestBody WorkerModels.Session request) { return service.heartbeat(request); }
    @PostMapping(path = "/internal/workers/unregister") public WorkerModels.Receipt unregister(@RequestBody WorkerModels.Session request) { return service.unregister(request); }
    /**
     * no-store keeps clients from reusing a cached count. The protocol stays null when the
     * parameter is absent, so snapshot receives no filter.
     */
    @GetMapping(path = "/api/executors") public WorkerModels.Snapshot snapshot(@RequestParam(value = "job_id", required = false) String jobId, @RequestParam(value = "required_worker_protocol", required = false) String requiredProtocol, HttpServletResponse response) { response.setHeader("Cache-Control", "no-store"); Integer protocol = requiredProtocol == null ? null : JobController.queryNumber(requiredProtocol, 1, WorkerCapacityService.MAX_WORKER_PROTOCOL, "required_worker_protocol"); return service.snapshot(jobId, protocol); }
}
