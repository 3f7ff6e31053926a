/*
 * Drives one exported clip's captions over HTTP from start to delivery. The captions exist only
 * after a POST drafts them. A PUT then saves an edited cue list against a base revision. A
 * revision must be confirmed before any file of it downloads. The confirmed revision is then
 * fetched as SRT, VTT and TXT, and packed into ZIP packages addressed per clip or per export.
 * ExportFixture supplies the running server, a rendered export and the driver.
 */
package io.sylero.captions;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.exports.ExportFixture;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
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

/** Captions of an exported clip drafted, edited, confirmed and downloaded as files and packages. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class CaptionsJobTest {
    @LocalServerPort int port;
    @Autowired Environment environment;
    @TempDir Path dir;

    @Test
    void editsConfirmsAndDeliversCaptions() throws Exception {
        var fixture = ExportFixture.forTest(port, environment, dir);
        var driver = fixture.driver();
        var exported = fixture.rendered();
        String exportId = exported.exportId(), clipId = exported.clipId(0);
        String path = "/api/exports/" + exportId + "/clips/" + clipId + "/captions";
        // Before the first POST the captions resource does not exist, so GET answers 404 with
        // CAPTIONS_NOT_INITIALIZED.
        assertThat(driver.call("GET", path, null).expect(404).path("error_code").asText()).isEqualTo("CAPTIONS_NOT_INITIALIZED");
        JsonNode draft = driver.post(path, null);
        assertThat(draft.path("cues")).hasSize(2);
        List<Map<String, Object>> cues = new ArrayList<>();
        // Each drafted cue is copied with reviewed set to true, so the PUT below sends every cue
        // back.
        for (JsonNode cue : draft.path("cues")) cues.add(Map.of("id", cue.path("id").asText(), "start_ms",
                cue.path("start_ms").asLong(), "end_ms", cue.path("end_ms").asLong(), "text", cue.path("text").asText(), "reviewed", true));
        // The first cue gets new text and an end of 1,800 ms, which the SRT check later reads back
        // as 00:00:01,800.
        cues.set(0, Map.of("id", "c000001", "start_ms", 0, "end_ms", 1800, "text", "Welcome, kitchen demo", "reviewed", true));
        // The draft is at revision 0, so base_revision 1 is stale and gives 409. The same body
        // with base 0 succeeds and moves the captions to revision 1.
        assertThat(driver.call("PUT", path, Map.of("base_revision", 1, "cues", cues)).expect(409)
                .path("error_code").asText()).isEqualTo("CAPTION_REVISION_CONFLICT");
        assertThat(driver.call("PUT", path, Map.of("base_revision", 0, "cues", cues)).expect(200)
                .path("revision").asLong()).isEqualTo(1);
        // Files of an unconfirmed revision are refused with 409. Confirming also needs
        // acknowledge_review true; false gives 400.
        assertThat(driver.call("GET", path + "/files/srt?revision=1", null).expect(409).path("error_code").asText())
                .isEqualTo("CAPTION_CONFIRMATION_REQUIRED");
        assertThat(driver.call("POST", path + "/confirm", Map.of("revision", 1, "acknowledge_review", false))
                .expect(400).path("error_code").asText()).isEqualTo("INVALID_CAPTION_REVIEW");
        assertThat(driver.post(path + "/confirm", Map.of("revision", 1, "acknowledge_review", true))
                .path("status").asText()).isEqualTo("CONFIRMED");

        assertThat(text(fixture, path + "/files/srt?revision=1"))
                .startsWith("1\n00:00:00,000 --> 00:00:01,800\nWelcome, kitchen demo");
        assertThat(text(fixture, path + "/files/vtt?revision=1")).startsWith("WEBVTT");
        assertThat(text(fixture, path + "/files/txt?revision=1")).contains("Welcome, kitchen demo");
        // Only srt, vtt and txt are served; any other format name gives 400.
        assertThat(driver.call("GET", path + "/files/ass?revision=1", null).expect(400).path("error_code").asText())
                .isEqualTo("INVALID_CAPTION_FORMAT");

        // The per-clip package holds the clip's video and SRT, named with the revision as r1, plus
        // a manifest. The export-wide GET selects a clip and its caption revision as
        // clipId.revision.
        assertThat(zip(fixture.raw("GET", path + "/package?revision=1", Map.of()).body()))
                .contains("clips/" + clipId + "/clip-r1.mp4", "clips/" + clipId + "/clip-r1.srt", "manifest.json");
        assertThat(zip(fixture.raw("GET", "/api/exports/" + exportId + "/package?items=" + clipId + ".1", Map.of()).body()))
                .contains("clips/" + clipId + "/clip-r1.vtt");
        // The same selection can be posted as JSON. A GET item without the .revision suffix is
        // refused with INVALID_CAPTION_PACKAGE.
        var posted = driver.call("POST", "/api/exports/" + exportId + "/package",
                Map.of("items", List.of(Map.of("clip_id", clipId, "caption_revision", 1))));
        assertThat(posted.status()).isEqualTo(200);
        assertThat(driver.call("GET", "/api/exports/" + exportId + "/package?items=" + clipId, null).expect(400)
                .path("error_code").asText()).isEqualTo("INVALID_CAPTION_PACKAGE");
    }

    /**
     * Fetches a path as raw bytes, requires status 200 and decodes the body as UTF-8.
     */
    private static String text(ExportFixture fixture, String path) {
        var response = fixture.raw("GET", path, Map.of());
        assertThat(response.statusCode()).isEqualTo(200);
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    /**
     * Lists the entry names of an in-memory ZIP in stream order, without reading their contents.
     */
    private static List<String> zip(byte[] bytes) throws Exception {
        List<String> names = new ArrayList<>();
        try (var entries = new ZipInputStream(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
            for (var entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) names.add(entry.getName());
        }
        return names;
    }
}
