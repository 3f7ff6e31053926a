/*
 * Runs a topics analysis end to end through the HTTP API and then walks its topic review through
 * every step. The driver uploads the sample video, creates a job and completes each stage of
 * AnalysisWorkerDriver.FLOW as the worker. The test then checks revision 0, saves an edit,
 * confirms it and downloads it. The call order matters: each save must name the current revision
 * as its base, and a download needs a confirmed revision.
 */
package io.sylero.topics;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.support.AnalysisWorkerDriver;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;

/** Topic review of a finished topics analysis: get, save, confirm, download. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class TopicReviewTest {
    @LocalServerPort int port;
    @Autowired Environment environment;

    @Test
    void selectsConfirmsAndDownloadsTopics() {
        AnalysisWorkerDriver driver = AnalysisWorkerDriver.forTest(port, environment);
        String jobId = driver.createJob(driver.uploadSampleVideo(), Map.of(), null);
        // Completing every FLOW stage in order finishes the analysis that the topic review reads
        // from.
        for (String type : AnalysisWorkerDriver.FLOW) driver.runStage(jobId, type);
        String base = "/api/jobs/" + jobId + "/topic-review";

        JsonNode review = driver.get(base);
        assertThat(review.path("revision").asLong()).isZero();
        assertThat(review.path("segments").findValuesAsString("id")).containsExactly("t1", "t2");
        assertThat(review.path("segments").findValuesAsString("enabled")).containsOnly("false");
        // Revision 0 has no enabled segment, so confirming it is refused with 409.
        assertThat(driver.call("POST", base + "/confirm", Map.of("revision", 0)).expect(409).path("error_code").asString())
                .isEqualTo("REVIEW_EMPTY_SELECTION");
        // The edit enables only t1. Its base_revision must equal the current revision for the save
        // to succeed.
        Map<String, Object> edit = Map.of("base_revision", 0, "segments", List.of(Map.of("id", "t1", "start_ms", 0,
                "end_ms", 4000, "title", "Blender speeds", "summary", "Three speeds", "keywords", List.of("blender"), "enabled", true)));
        JsonNode saved = driver.call("PUT", base, edit).expect(200);
        assertThat(saved.path("revision").asLong()).isEqualTo(1);
        assertThat(saved.path("segments").get(0).path("content_source").asString()).isEqualTo("manual");
        // Sending the same edit again fails because the save moved the review to revision 1, which
        // makes base_revision 0 stale.
        assertThat(driver.call("PUT", base, edit).expect(409).path("error_code").asString()).isEqualTo("REVIEW_REVISION_CONFLICT");
        // Saved revision 1 cannot be downloaded until it is confirmed.
        assertThat(driver.call("GET", base + "/download?revision=1", null).expect(409).path("error_code").asString())
                .isEqualTo("REVIEW_DOWNLOAD_REQUIRES_CONFIRMATION");

        assertThat(driver.post(base + "/confirm", Map.of("revision", 1)).path("confirmed_revisions").toString()).isEqualTo("[1]");
        JsonNode document = driver.get(base + "/download?revision=1");
        assertThat(document.path("data_kind").asString()).isEqualTo("topic_review_revision");
        assertThat(document.path("segments").get(0).path("title").asString()).isEqualTo("Blender speeds");

        // This edit names the current base revision 1, so the 400 that follows comes from
        // validating its content and not from a revision conflict.
        Map<String, Object> outside = Map.of("base_revision", 1, "segments", List.of(Map.of("id", "t1", "start_ms", 0,
                "end_ms", 60000, "title", "Too long", "summary", "x", "keywords", List.of(), "enabled", true)));
        assertThat(driver.call("PUT", base, outside).expect(400).path("error_code").asString()).isEqualTo("INVALID_TOPIC_REVIEW");
        // The generic review endpoint refuses this job's mode, so the topic review paths are the
        // way to review it.
        assertThat(driver.call("GET", "/api/jobs/" + jobId + "/review", null).expect(409).path("error_code").asString())
                .isEqualTo("REVIEW_MODE_UNSUPPORTED");
    }
}
