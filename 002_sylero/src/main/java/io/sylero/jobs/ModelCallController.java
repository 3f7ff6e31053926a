/*
 * Internal HTTP endpoints for model calls. Each handler hands its JSON body straight to
 * ModelCallService and returns that service's CallResponse. Reserve, lookup and ASR lookup share
 * one request shape, and update also takes the call's id from the path.
 */
package io.sylero.jobs;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/internal/model-calls")
public class ModelCallController {
    private final ModelCallService calls;

    public ModelCallController(ModelCallService calls) {
        this.calls = calls;
    }

    @PostMapping("/reserve")
    public ModelCallModels.CallResponse reserve(@RequestBody ModelCallModels.ReserveRequest request) {
        return calls.reserve(request);
    }

    @PostMapping("/lookup")
    public ModelCallModels.CallResponse lookup(@RequestBody ModelCallModels.ReserveRequest request) {
        return calls.lookup(request);
    }

    @PostMapping("/asr-lookup")
    public ModelCallModels.CallResponse lookupAsr(@RequestBody ModelCallModels.ReserveRequest request) {
        return calls.lookupAsr(request);
    }

    /**
     * The call is chosen by the path id, while the body carries the stage credential and the new
     * status.
     */
    @PostMapping("/{requestId}/update")
    public ModelCallModels.CallResponse update(@PathVariable String requestId,
            @RequestBody ModelCallModels.UpdateRequest request) {
        return calls.update(requestId, request);
    }
}
