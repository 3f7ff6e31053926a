/*
 * Runs one export end to end through ExportFixture. Two topics are exported; the first claimed
 * clip is rendered, the second is failed and then retried. The finished clip is then fetched
 * whole, by byte range, and inside a zip package. Clip ids are read from each claim's export
 * config, so the test does not depend on which topic's clip is claimed first. A second test posts
 * a malformed export, a bad profile, a bad page size and an empty package selection, and checks
 * each error code.
 */
package io.sylero.exports;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;

/** An export of a confirmed topic review, rendered by the worker, served whole, by range and packaged. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ExportsJobTest {
    @LocalServerPort int port;
    @Autowired Environment environment;
    @TempDir Path dir;

    @Test
    void exportsRendersRetriesAndServesClips() throws Exception {
        var fixture = ExportFixture.forTest(port, environment, dir);
        var driver = fixture.driver();
        var exported = fixture.export("t2", "t1");
        String exportId = exported.exportId(), jobId = exported.jobId();
        assertThat(exported.export().path("clips")).hasSize(2);
        // A new job has just this one export, so it must be the first item the listing returns.
        assertThat(driver.get("/api/exports?job_id=" + jobId).path("items").get(0).path("id").asText()).isEqualTo(exportId);

        var first = driver.claim(jobId, "EXPORT_CLIP");
        Map<String, Object> progress = first.credential();
        // The claim's credential is merged with a complete progress report; even so, this stage
        // answers 409 RENDER_PROGRESS_NOT_SUPPORTED.
        progress.putAll(Map.of("sequence", 1, "phase", "ENCODING", "processed_ms", 0, "total_ms", 4000));
        assertThat(driver.call("POST", "/internal/stages/" + first.stageId() + "/render-progress", progress).expect(409)
                .path("error_code").asText()).isEqualTo("RENDER_PROGRESS_NOT_SUPPORTED");
        Map<String, Object> prepare = first.credential();
        prepare.putAll(Map.of("manifest_key", first.prefix() + "manifest.json", "manifest_hash", "0".repeat(64)));
        assertThat(driver.call("POST", "/internal/stages/" + first.stageId() + "/prepare-export", prepare).expect(409)
                .path("error_code").asText()).isEqualTo("OSS_EXPORT_NOT_ENABLED");
        // Neither refusal above ends the claim, so the same first claim can still be rendered;
        // expect(200) checks that its completion was accepted.
        fixture.render(first).expect(200);

        var second = driver.claim(jobId, "EXPORT_CLIP");
        Map<String, Object> failure = second.credential();
        failure.putAll(Map.of("error_code", "FFMPEG_FAILED", "retryable", false));
        // The second clip fails for good while the first already succeeded, so the export becomes
        // PARTIAL_FAILED rather than FAILED.
        driver.post("/internal/stages/" + second.stageId() + "/fail", failure);
        JsonNode partial = driver.get("/api/exports/" + exportId);
        assertThat(partial.path("status").asText()).isEqualTo("PARTIAL_FAILED");
        String done = first.config().path("export").path("clip_id").asText();
        String failed = second.config().path("export").path("clip_id").asText();
        // Retry is only accepted for a failed clip, so asking it for the rendered one answers 409.
        assertThat(driver.call("POST", "/api/exports/" + exportId + "/clips/" + done + "/retry", null).expect(409)
                .path("error_code").asText()).isEqualTo("EXPORT_CLIP_NOT_RETRYABLE");
        // After the retry, the next EXPORT_CLIP claim on the job returns the failed clip again,
        // and rendering it lets the export reach SUCCEEDED.
        driver.post("/api/exports/" + exportId + "/clips/" + failed + "/retry", null);
        fixture.render(driver.claim(jobId, "EXPORT_CLIP")).expect(200);

        JsonNode manifest = driver.get("/api/exports/" + exportId + "/manifest");
        assertThat(manifest.path("status").asText()).isEqualTo("SUCCEEDED");
        // clips[0] is checked against the bytes the first claim wrote, so the manifest is expected
        // to list that clip first.
        JsonNode file = manifest.path("clips").get(0).path("file");
        byte[] clip = Files.readAllBytes(fixture.root().resolve(first.prefix() + "clip.mp4"));
        String content = "/api/exports/" + exportId + "/clips/" + done + "/content";
        assertThat(file.path("size_bytes").asLong()).isEqualTo(clip.length);
        assertThat(fixture.raw("GET", content, Map.of()).body()).isEqualTo(clip);
        assertThat(fixture.raw("HEAD", content + "?download=true", Map.of()).headers()
                .firstValue("Content-Disposition").orElseThrow()).startsWith("attachment");
        // bytes=0-99 asks for the first 100 bytes and gets 206 with Content-Range "bytes
        // 0-99/<length>". A range starting at clip.length begins past the last byte, index
        // length-1, so it gets 416.
        var range = fixture.raw("GET", content, Map.of("Range", "bytes=0-99"));
        assertThat(range.statusCode()).isEqualTo(206);
        assertThat(range.headers().firstValue("Content-Range").orElseThrow()).isEqualTo("bytes 0-99/" + clip.length);
        assertThat(fixture.raw("GET", content, Map.of("Range", "bytes=" + clip.length + "-")).statusCode()).isEqualTo(416);
        assertThat(driver.call("GET", "/api/exports/" + exportId + "/clips/" + done + "/timeline.otio", null).expect(409)
                .path("error_code").asText()).isEqualTo("TIMELINE_UNAVAILABLE");

        // Both clip ids are passed comma separated, so the zip must hold manifest.json plus two
        // .mp4 entries.
        var zip = fixture.raw("GET", "/api/exports/" + exportId + "/video-package?clips=" + done + "," + failed, Map.of());
        assertThat(zip.statusCode()).isEqualTo(200);
        List<String> names = new ArrayList<>();
        try (var entries = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (var entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) names.add(entry.getName());
        }
        assertThat(names).contains("manifest.json").filteredOn(name -> name.endsWith(".mp4")).hasSize(2);
    }

    @Test
    void refusesMalformedExportsAndSelections() {
        var driver = ExportFixture.forTest(port, environment, dir).driver();
        // A syntactically valid job id, so each call below is answered with a validation error and
        // not a missing-job error.
        String job = "00000000-0000-4000-8000-000000000000";
        // Listing t1 twice makes the segment selection invalid; the next call differs only in an
        // unknown profile name.
        assertThat(driver.call("POST", "/api/exports", Map.of("job_id", job, "approved_revision", 1,
                "segment_ids", List.of("t1", "t1"), "profile", "h264-aac-v1")).expect(400).path("error_code").asText())
                .isEqualTo("INVALID_EXPORT");
        assertThat(driver.call("POST", "/api/exports", Map.of("job_id", job, "approved_revision", 1,
                "segment_ids", List.of("t1"), "profile", "mp4")).expect(400).path("error_code").asText())
                .isEqualTo("INVALID_EXPORT_PROFILE");
        assertThat(driver.call("GET", "/api/exports?job_id=" + job + "&limit=0", null).expect(400)
                .path("error_code").asText()).isEqualTo("INVALID_PAGINATION");
        // An empty clips parameter selects nothing and is refused with 400.
        assertThat(driver.call("GET", "/api/exports/" + job + "/video-package?clips=", null).expect(400)
                .path("error_code").asText()).isEqualTo("INVALID_VIDEO_PACKAGE");
    }
}
