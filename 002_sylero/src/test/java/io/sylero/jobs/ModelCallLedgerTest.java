/*
 * Drives one job through the model-call ledger, first from an ASR claim and then from a SEGMENT
 * claim, posting to the internal lookup, reserve and update endpoints and checking outcome codes,
 * error codes and the job's budget counters. The stages must run in order: MEDIA is run to
 * completion so ASR can be claimed, and ASR is completed before SEGMENT can be claimed. Every
 * request body is the claim's credential plus its stage id, built by call(). The job is cancelled
 * at the end.
 */
package io.sylero.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.support.AnalysisWorkerDriver;
import io.sylero.support.AnalysisWorkerDriver.Claim;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;

/** The model-call ledger that ASR and SEGMENT stages reserve provider calls in. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ModelCallLedgerTest {
    @LocalServerPort int port;
    @Autowired Environment environment;

    static Map<String, Object> call(Claim claim, Object... pairs) {
        Map<String, Object> body = claim.credential();
        body.put("stage_id", claim.stageId());
        // Pairs must alternate a String key and its value; an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. The
        // credential map is filled in place and returned, so a later put on the result changes the
        // body sent next.
        for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
        return body;
    }

    @Test
    void reservesLooksUpAndUpdatesModelCalls() {
        AnalysisWorkerDriver driver = AnalysisWorkerDriver.forTest(port, environment);
        String jobId = driver.createJob(driver.uploadSampleVideo(), Map.of(), null);
        driver.runStage(jobId, "MEDIA");
        Claim asr = driver.claim(jobId, "ASR");
        String input = asr.json().path("input_hash").asString();
        String operation = "asr-" + input;
        // The request id is a hash of stage id and operation key, so the same stage and operation
        // always give the same id, which is what lets the second reserve find the existing row.
        String requestId = AnalysisWorkerDriver.sha256(asr.stageId() + ":" + operation);
        Map<String, Object> reserve = call(asr, "request_id", requestId, "input_hash", input,
                "operation_key", operation, "model_id", "paraformer-v2", "kind", "ASR");
        assertThat(driver.post("/internal/model-calls/asr-lookup", reserve).path("outcome").asString()).isEqualTo("NOT_FOUND");
        assertThat(driver.post("/internal/model-calls/reserve", reserve).path("outcome").asString()).isEqualTo("RESERVED");
        // Reserving the identical body again is idempotent: the outcome is EXISTING, the stored
        // call is still RESERVED, and the budget checked below still counts 1 reservation.
        JsonNode again = driver.post("/internal/model-calls/reserve", reserve);
        assertThat(again.path("outcome").asString()).isEqualTo("EXISTING");
        assertThat(again.path("call").path("status").asString()).isEqualTo("RESERVED");
        assertThat(driver.post("/internal/model-calls/asr-lookup", reserve).path("call").path("request_id").asString()).isEqualTo(requestId);
        assertThat(driver.get("/api/jobs/" + jobId).path("budget").path("asr_calls_reserved").asInt()).isEqualTo(1);

        String update = "/internal/model-calls/" + requestId + "/update";
        // The status moves DISPATCHING, then SUBMITTED with a provider task id, then SUCCEEDED
        // with usage and a response artifact; moving back to DISPATCHING after success is expected
        // to fail with 409.
        driver.post(update, call(asr, "status", "DISPATCHING"));
        driver.post(update, call(asr, "status", "SUBMITTED", "provider_task_id", "task-1"));
        AnalysisWorkerDriver.Artifact response = driver.writeJson(asr, "response", "provider-responses/" + requestId + ".json", Map.of("text", "ok"));
        JsonNode done = driver.post(update, call(asr, "status", "SUCCEEDED", "usage", Map.of("audio_seconds", 6),
                "response_key", response.key(), "response_hash", response.sha256())).path("call");
        assertThat(done.path("status").asString()).isEqualTo("SUCCEEDED");
        assertThat(done.path("usage").path("audio_seconds").asLong()).isEqualTo(6);
        assertThat(driver.call("POST", update, call(asr, "status", "DISPATCHING")).expect(409).path("error_code").asString())
                .isEqualTo("MODEL_CALL_STATE_CONFLICT");
        // A second ASR call with a new request id and operation key is refused, so in this job the
        // one reservation already uses up the ASR budget.
        Map<String, Object> second = call(asr, "request_id", "second-asr", "input_hash", input,
                "operation_key", "asr-again", "model_id", "paraformer-v2", "kind", "ASR");
        assertThat(driver.call("POST", "/internal/model-calls/reserve", second).expect(409).path("error_code").asString())
                .isEqualTo("MODEL_BUDGET_EXHAUSTED");
        driver.complete(asr, driver.defaultArtifacts(asr));

        Claim segment = driver.claim(jobId, "SEGMENT");
        Map<String, Object> text = call(segment, "request_id", "text-" + segment.stageId(), "input_hash",
                segment.json().path("input_hash").asString(), "operation_key", "topics-window-1", "model_id", "qwen-plus", "kind", "TEXT");
        assertThat(driver.post("/internal/model-calls/lookup", text).path("outcome").asString()).isEqualTo("NOT_FOUND");
        assertThat(driver.post("/internal/model-calls/reserve", text).path("outcome").asString()).isEqualTo("RESERVED");
        assertThat(driver.post("/internal/model-calls/reserve", text).path("outcome").asString()).isEqualTo("EXISTING");
        assertThat(driver.post("/internal/model-calls/lookup", text).path("outcome").asString()).isEqualTo("EXISTING");
        assertThat(driver.get("/api/jobs/" + jobId).path("budget").path("text_calls_reserved").asInt()).isEqualTo(1);
        // The same request id with a different model id is a config conflict rather than EXISTING;
        // the kind IMAGE set after it is rejected as bad input with 400.
        text.put("model_id", "some-other-model");
        assertThat(driver.call("POST", "/internal/model-calls/reserve", text).expect(409).path("error_code").asString())
                .isEqualTo("MODEL_CONFIG_CONFLICT");
        text.put("kind", "IMAGE");
        assertThat(driver.call("POST", "/internal/model-calls/reserve", text).expect(400).path("error_code").asString())
                .isEqualTo("INVALID_MODEL_CALL");
        driver.complete(segment, driver.defaultArtifacts(segment));
        driver.post("/api/jobs/" + jobId + "/cancel", null);
    }
}
