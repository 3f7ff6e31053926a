/*
 * Subscribes to the server-sent event streams of a job and of an export while AnalysisWorkerDriver
 * moves their stages, then checks which statuses the streams carried. subscribe opens a stream and
 * collects its lines on another thread, so the test can drive stages while lines arrive. statuses
 * pulls the status field out of each data line. Each stream test waits at most 20 s for the server
 * to end its stream; a third test checks the 404 and 400 refusals.
 */
package io.sylero.events;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.support.AnalysisWorkerDriver;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;

/** Job and export state as server-sent events while their stages move. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class TaskEventsTest {
    @LocalServerPort int port;
    @Autowired Environment environment;

    /** Opens the stream and collects its lines until the server completes it. */
    CompletableFuture<List<String>> subscribe(String path) throws Exception {
        // With BodyHandlers.ofLines, send returns once the headers arrive and the body is read
        // lazily, so status and content type are checked before any event is consumed.
        HttpResponse<Stream<String>> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofLines());
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.headers().firstValue("Content-Type").orElse("")).startsWith("text/event-stream");
        // toList blocks until the server closes the stream, so it runs on the common pool and the
        // future completes only when the stream ends.
        return CompletableFuture.supplyAsync(() -> response.body().toList());
    }

    static List<String> statuses(List<String> lines) {
        // Only data: lines are parsed, so event:, id: and :heartbeat lines are dropped;
        // substring(5) strips "data:", so a line data:{"status":"QUEUED"} yields QUEUED.
        return lines.stream().filter(line -> line.startsWith("data:"))
                .map(line -> AnalysisWorkerDriver.JSON.readTree(line.substring(5)).path("status").asString()).toList();
    }

    @Test
    void streamsJobChangesAndHeartbeatsUntilReviewReady() throws Exception {
        AnalysisWorkerDriver driver = AnalysisWorkerDriver.forTest(port, environment);
        String jobId = driver.createJob(driver.uploadSampleVideo(), Map.of(), null);
        CompletableFuture<List<String>> stream = subscribe("/api/jobs/" + jobId + "/events");
        // Waits 1.5 s so the stream can send its opening lines before any stage moves.
        AnalysisWorkerDriver.sleep(1500);
        for (String type : AnalysisWorkerDriver.FLOW) {
            driver.runStage(jobId, type);
            AnalysisWorkerDriver.sleep(300);
        }
        // Returns only when the server ends the stream, which the test expects once the job
        // reaches REVIEW_READY; otherwise get times out after 20 s and the test fails.
        List<String> lines = stream.get(20, TimeUnit.SECONDS);
        assertThat(lines).contains(":heartbeat", "event:snapshot");
        // Each pushed change carries an id beginning id:job:<jobId>:, so more than two such ids
        // means several changes arrived, not just the opening snapshot.
        assertThat(lines.stream().filter(line -> line.startsWith("id:job:" + jobId + ":")).count()).isGreaterThan(2);
        List<String> statuses = statuses(lines);
        // QUEUED comes first because the subscription is opened before any stage runs.
        assertThat(statuses.getFirst()).isEqualTo("QUEUED");
        assertThat(statuses).contains("RUNNING");
        assertThat(statuses.getLast()).isEqualTo("REVIEW_READY");
    }

    @Test
    void streamsExportChangesUntilItFails() throws Exception {
        AnalysisWorkerDriver driver = AnalysisWorkerDriver.forTest(port, environment);
        AnalysisWorkerDriver.Analysed analysed = driver.analyse(driver.uploadSampleVideo());
        String exportId = driver.call("POST", "/api/exports", Map.of("job_id", analysed.jobId(), "approved_revision",
                analysed.revision(), "segment_ids", List.of("t1"), "profile", "h264-aac-v1")).expect(201).path("id").asString();
        CompletableFuture<List<String>> stream = subscribe("/api/exports/" + exportId + "/events");
        // Claiming the clip stage moves the export to RUNNING, which the stream has to report
        // before the failure arrives.
        AnalysisWorkerDriver.Claim clip = driver.claim(analysed.jobId(), "EXPORT_CLIP");
        AnalysisWorkerDriver.sleep(1500);
        Map<String, Object> fail = clip.credential();
        fail.put("error_code", "ENCODER_CRASHED");
        fail.put("retryable", false);
        // A non-retryable failure of the export's only clip ends it as FAILED, which is the last
        // status before the stream closes.
        driver.post("/internal/stages/" + clip.stageId() + "/fail", fail);
        List<String> statuses = statuses(stream.get(20, TimeUnit.SECONDS));
        assertThat(statuses).contains("RUNNING");
        assertThat(statuses.getLast()).isEqualTo("FAILED");
    }

    @Test
    void refusesStreamsOfUnknownOrMalformedIds() {
        AnalysisWorkerDriver driver = AnalysisWorkerDriver.forTest(port, environment);
        // A random UUID is well formed but unknown, giving 404 JOB_NOT_FOUND, while "not-an-id"
        // cannot be parsed as an id and gives 400.
        JsonNode missing = driver.call("GET", "/api/jobs/" + UUID.randomUUID() + "/events", null).expect(404);
        assertThat(missing.path("error_code").asString()).isEqualTo("JOB_NOT_FOUND");
        assertThat(driver.call("GET", "/api/exports/not-an-id/events", null).expect(400).path("error_code").asString())
                .isEqualTo("INVALID_EXPORT_ID");
    }
}
