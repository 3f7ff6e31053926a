/*
 * JSON shapes for the model call endpoints. snake_case names are mapped through JsonProperty.
 * Unannotated components such as attempt, kind, status and usage keep their record names.
 */
package io.sylero.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public final class ModelCallModels {
    private ModelCallModels() {
    }

    /**
     * attempt is a boxed Integer, so an absent value arrives as null instead of 0.
     */
    public record ReserveRequest(
            @JsonProperty("stage_id") String stageId,
            Integer attempt,
            @JsonProperty("run_token") String runToken,
            @JsonProperty("request_id") String requestId,
            @JsonProperty("input_hash") String inputHash,
            @JsonProperty("operation_key") String operationKey,
            @JsonProperty("model_id") String modelId,
            String kind
    ) {
    }

    /**
     * Carries a status change and optional provider details for an existing call. response_key and
     * response_hash may be absent.
     */
    public record UpdateRequest(
            @JsonProperty("stage_id") String stageId,
            Integer attempt,
            @JsonProperty("run_token") String runToken,
            String status,
            @JsonProperty("provider_task_id") String providerTaskId,
            Map<String, Object> usage,
            @JsonProperty("response_key") String responseKey,
            @JsonProperty("response_hash") String responseHash
    ) {
        /**
         * Leaves response_key and response_hash null for updates that carry no stored response.
         */
        public UpdateRequest(
                String stageId,
                Integer attempt,
                String runToken,
                String status,
                String providerTaskId,
                Map<String, Object> usage
        ) {
            this(stageId, attempt, runToken, status, providerTaskId, usage, null, null);
        }
    }

    /**
     * usage is typed Map<String, Long> here, while UpdateRequest accepts Map<String, Object>.
     */
    public record CallView(
            @JsonProperty("request_id") String requestId,
            @JsonProperty("stage_id") String stageId,
            @JsonProperty("operation_key") String operationKey,
            @JsonProperty("input_hash") String inputHash,
            @JsonProperty("model_id") String modelId,
            String kind,
            String status,
            @JsonProperty("provider_task_id") String providerTaskId,
            Map<String, Long> usage,
            @JsonProperty("response_key") String responseKey,
            @JsonProperty("response_hash") String responseHash
    ) {
    }

    /**
     * Serialized as an outcome string plus the call under "call".
     */
    public record CallResponse(String outcome, @JsonProperty("call") CallView call) {
    }
}
