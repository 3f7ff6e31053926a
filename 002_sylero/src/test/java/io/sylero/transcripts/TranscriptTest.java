package io.sylero.transcripts;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.support.AnalysisWorkerDriver;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;

/** The verified transcript of a finished topics analysis: page, context and range. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class TranscriptTest {
    @LocalServerPort int port;
    @Autowired Environment environment;

    @Test
    void pagesSearchesAndResolvesRangesOfTheTranscript() {
        AnalysisWorkerDriver driver = AnalysisWorkerDriver.forTest(port, environment);
        String videoId = driver.uploadSampleVideo();
        String pending = driver.createJob(videoId, Map.of(), null);
        assertThat(driver.call("GET", "/api/jobs/" + pending + "/transcript", null).expect(409).path("error_code").asString())
                .isEqualTo("TRANSCRIPT_NOT_READY");
        String jobId = driver.analyse(videoId).jobId();
        String base = "/api/jobs/" + jobId + "/transcript";

        JsonNode page = driver.get(base);
        assertThat(page.path("total_utterances").asInt()).isEqualTo(3);
        assertThat(page.path("items").findValuesAsString("utterance_id")).containsExactly("u1", "u2", "u3");
        String fingerprint = page.path("source").path("source_fingerprint").asString();
        JsonNode found = driver.get(base + "?q=blender&limit=1&source_fingerprint=" + fingerprint);
        assertThat(found.path("matched_utterances").asInt()).isEqualTo(1);
        assertThat(found.path("items").get(0).path("utterance_id").asString()).isEqualTo("u2");

        JsonNode context = driver.get(base + "/context?utterance_id=u2&source_fingerprint=" + fingerprint);
        assertThat(context.path("center").path("text").asString()).isEqualTo("This blender has three speeds");
        assertThat(context.path("previous").path("utterance_id").asString()).isEqualTo("u1");
        assertThat(context.path("next").path("utterance_id").asString()).isEqualTo("u3");

        JsonNode range = driver.get(base + "/range?source_fingerprint=" + fingerprint
                + "&start_utterance_id=u1&end_utterance_id=u2").path("range");
        assertThat(range.path("start_ms").asLong()).isZero();
        assertThat(range.path("end_ms").asLong()).isEqualTo(4000);
        assertThat(range.path("utterance_count").asInt()).isEqualTo(2);

        assertThat(driver.call("GET", base + "/range?source_fingerprint=" + fingerprint
                + "&start_utterance_id=u3&end_utterance_id=u1", null).expect(400).path("error_code").asString())
                .isEqualTo("MANUAL_CLIP_INVALID_RANGE");
        assertThat(driver.call("GET", base + "/range?source_fingerprint=" + fingerprint
                + "&start_utterance_id=u1&end_utterance_id=u9", null).expect(400).path("error_code").asString())
                .isEqualTo("MANUAL_CLIP_INVALID_RANGE");
        assertThat(driver.call("GET", base + "/context?utterance_id=u9&source_fingerprint=" + fingerprint, null)
                .expect(404).path("error_code").asString()).isEqualTo("TRANSCRIPT_UTTERANCE_NOT_FOUND");
        assertThat(driver.call("GET", base + "/context?utterance_id=u2&source_fingerprint=" + "0".repeat(64), null)
                .expect(409).path("error_code").asString()).isEqualTo("TRANSCRIPT_SOURCE_CHANGED");
        assertThat(driver.call("GET", base + "?limit=51", null).expect(400).path("error_code").asString())
                .isEqualTo("INVALID_TRANSCRIPT_QUERY");
        driver.post("/api/jobs/" + pending + "/cancel", null);
    }
}
