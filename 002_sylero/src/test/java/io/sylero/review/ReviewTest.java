/*
 * Runs every stage in FLOW for a commerce-mode job, then walks the review API: read the draft at
 * revision 0, save an edit, confirm it and download it. Saves use optimistic concurrency: each PUT
 * names base_revision and succeeds only against the current revision, and confirm and download
 * name a revision too. Downloads are allowed only for a confirmed revision, while earlier
 * revisions stay readable with their own status.
 */
package io.sylero.review;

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

/** Product review of a finished commerce analysis: get, save a revision, confirm, download. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ReviewTest {
    @LocalServerPort int port;
    @Autowired Environment environment;

    @Test
    void editsConfirmsAndDownloadsAReview() {
        AnalysisWorkerDriver driver = AnalysisWorkerDriver.forTest(port, environment);
        String jobId = driver.createJob(driver.uploadSampleVideo(), Map.of("analysis_mode", "commerce"), null);
        for (String type : AnalysisWorkerDriver.FLOW) driver.runStage(jobId, type);
        String base = "/api/jobs/" + jobId + "/review";

        // The first review is revision 0, a DRAFT, with product p1 and three utterances from the
        // analysis.
        JsonNode review = driver.get(base);
        assertThat(review.path("revision").asLong()).isZero();
        assertThat(review.path("status").asString()).isEqualTo("DRAFT");
        assertThat(review.path("products").get(0).path("id").asString()).isEqualTo("p1");
        assertThat(review.path("utterances")).hasSize(3);
        Map<String, Object> edit = Map.of("base_revision", 0,
                "products", List.of(Map.of("id", "p1", "name", "Blender"), Map.of("id", "p2", "name", "Juicer")),
                "segments", List.of(Map.of("id", "s1", "start_ms", 0, "end_ms", 3000, "product_id", "p1", "enabled", true),
                        Map.of("id", "s2", "start_ms", 3000, "end_ms", 6000, "product_id", "p2", "enabled", true)));
        // Saving against base 0 gives revision 1.
        JsonNode saved = driver.call("PUT", base, edit).expect(200);
        assertThat(saved.path("revision").asLong()).isEqualTo(1);
        assertThat(saved.path("segments").get(1).path("origin").asString()).isEqualTo("manual");
        // Replaying the same edit still names base 0, now stale, so it conflicts; confirming
        // revision 0 conflicts for the same reason.
        assertThat(driver.call("PUT", base, edit).expect(409).path("error_code").asString()).isEqualTo("REVIEW_REVISION_CONFLICT");
        assertThat(driver.call("POST", base + "/confirm", Map.of("revision", 0)).expect(409).path("error_code").asString())
                .isEqualTo("REVIEW_REVISION_CONFLICT");
        // Revision 1 exists but is not confirmed yet, so its download is refused.
        assertThat(driver.call("GET", base + "/download?revision=1", null).expect(409).path("error_code").asString())
                .isEqualTo("REVIEW_DOWNLOAD_REQUIRES_CONFIRMATION");

        assertThat(driver.post(base + "/confirm", Map.of("revision", 1)).path("status").asString()).isEqualTo("CONFIRMED");
        JsonNode document = driver.call("GET", base + "/download?revision=1", null).expect(200);
        assertThat(document.path("review_status").asString()).isEqualTo("CONFIRMED");
        assertThat(document.path("segments").findValuesAsString("product_id")).containsExactly("p1", "p2");
        // Confirming revision 1 leaves revision 0 as DRAFT.
        assertThat(driver.get(base + "?revision=0").path("status").asString()).isEqualTo("DRAFT");

        // Segments 0 to 4000 ms and 3000 to 6000 ms overlap by 1000 ms, so the edit is invalid
        // even against the current base revision 1.
        Map<String, Object> overlapping = Map.of("base_revision", 1, "products", List.of(Map.of("id", "p1", "name", "Blender")),
                "segments", List.of(Map.of("id", "a", "start_ms", 0, "end_ms", 4000, "product_id", "p1", "enabled", true),
                        Map.of("id", "b", "start_ms", 3000, "end_ms", 6000, "product_id", "p1", "enabled", true)));
        assertThat(driver.call("PUT", base, overlapping).expect(400).path("error_code").asString()).isEqualTo("INVALID_REVIEW");
        // A download with no revision parameter is a bad argument.
        assertThat(driver.call("GET", base + "/download", null).expect(400).path("error_code").asString()).isEqualTo("INVALID_ARGUMENT");
    }
}
