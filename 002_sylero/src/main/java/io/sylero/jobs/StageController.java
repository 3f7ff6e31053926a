/*
 * Internal HTTP API that workers use to find, claim and drive pipeline stages. Every handler
 * delegates to JobService. Per-stage actions take the stage id from the path and a
 * credential-bearing body. The ready list is bounded by a validated limit.
 */
package io.sylero.jobs;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
@RequestMapping("/internal/stages")
public class StageController {
    private final JobService service;

    /**
     * The page echoes the limit actually applied, alongside the items.
     */
    public record ReadyPage(List<JobModels.ReadyStage> items, int limit) {
    }

    public StageController(JobService service) {
        this.service = service;
    }

    /**
     * Each filter is optional and reaches the service as null when omitted.
     */
    @GetMapping("/ready")
    public ReadyPage ready(
            @RequestParam(value = "stage_type", required = false) String stageType,
            @RequestParam(value = "job_id", required = false) String jobId,
            @RequestParam(value = "worker_id", required = false) String workerId,
            @RequestParam(value = "session_id", required = false) String sessionId,
            @RequestParam(defaultValue = "20") String limit
    ) {
        // The limit must lie in 1–100, with a default of 20 when omitted.
        int count = JobController.queryNumber(limit, 1, 100, "limit");
        return new ReadyPage(
                service.ready(stageType, count, jobId, workerId, sessionId),
                count
        );
    }

    @PostMapping("/claim")
    public JobModels.ClaimResult claim(@RequestBody JobModels.ClaimRequest request) {
        return service.claim(request);
    }

    @PostMapping("/{id}/heartbeat")
    public JobModels.StageActionResult heartbeat(
            @PathVariable String id,
            @RequestBody JobModels.Credential request
    ) {
        return service.heartbeat(id, request);
    }

    @PostMapping("/{id}/checkpoint")
    public JobModels.StageActionResult checkpoint(
            @PathVariable String id,
            @RequestBody JobModels.CheckpointRequest request
    ) {
        return service.checkpoint(id, request);
    }

    @PostMapping("/{id}/text-progress")
    public JobModels.StageActionResult textProgress(
            @PathVariable String id,
            @RequestBody JobModels.TextProgressRequest request
    ) {
        return service.textProgress(id, request);
    }

    /**
     * This body and the render-progress body arrive as raw JsonNode, leaving their shape to the
     * service, unlike the typed records of the other actions.
     */
    @PostMapping("/{id}/topic-window-progress")
    public JobModels.StageActionResult topicWindowProgress(
            @PathVariable String id,
            @RequestBody JsonNode request
    ) {
        return service.topicWindowProgress(id, request);
    }

    @PostMapping("/{id}/render-progress")
    public JobModels.StageActionResult renderProgress(
            @PathVariable String id,
            @RequestBody JsonNode request
    ) {
        return service.renderProgress(id, request);
    }

    @PostMapping("/{id}/complete")
    public JobModels.StageActionResult complete(
            @PathVariable String id,
            @RequestBody JobModels.CompleteRequest request
    ) {
        return service.complete(id, request);
    }

    /**
     * This takes the same body as complete but returns a string map instead of a
     * StageActionResult.
     */
    @PostMapping("/{id}/prepare-export")
    public Map<String, String> prepareExport(
            @PathVariable String id,
            @RequestBody JobModels.CompleteRequest request
    ) {
        return service.prepareExport(id, request);
    }

    @PostMapping("/{id}/fail")
    public JobModels.StageActionResult fail(
            @PathVariable String id,
            @RequestBody JobModels.FailRequest request
    ) {
        return service.fail(id, request);
    }
}
