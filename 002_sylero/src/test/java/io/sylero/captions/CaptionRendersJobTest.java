/*
 * Integration tests of caption renders over HTTP, all built on one rendered export and its first
 * clip. The first test shows which create and preview checks answer before the missing-font check
 * returns 503, and that none of the refused calls leaves a render behind. The second test bypasses
 * that font check by writing the export and caption_render rows directly, the way createRender is
 * documented to. It then drives the render through listing, cancelling, worker progress and
 * failure, retry, completion and content download. The renders ride on EXPORT_CLIP stages of the
 * export's job, so each claim picks up the render that is still live.
 */
package io.sylero.captions;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.clips.ClipRequestService;
import io.sylero.exports.ExportFixture;
import io.sylero.exports.ExportService;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;

/**
 * Caption renders. No package registry serves the pinned NotoSansCJKsc-Regular.otf 2.004
 * (sylero.captions.render-font-path), so preview and create stop at the font check with 503. The
 * second test makes the render rows the way CaptionRenderService.create does after that check and
 * drives the rest: list, get, cancel, worker progress/fail, retry, completion and content.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class CaptionRendersJobTest {
    @LocalServerPort int port;
    @Autowired Environment environment;
    /**
     * The services and database handles that createRender uses to make render rows without going
     * through the font check.
     */
    @Autowired CaptionService captions;
    @Autowired CaptionRenderAssets assets;
    @Autowired ExportService exports;
    @Autowired JdbcTemplate jdbc;
    @Autowired PlatformTransactionManager transactions;
    @TempDir Path dir;

    @Test
    void withoutThePinnedFontPreviewAndCreateAreUnavailable() {
        var fixture = ExportFixture.forTest(port, environment, dir);
        var driver = fixture.driver();
        var exported = fixture.rendered();
        String renders = "/api/exports/" + exported.exportId() + "/clips/" + exported.clipId(0) + "/caption-renders";
        JsonNode confirmed = fixture.confirmedCaptions(exported.exportId(), exported.clipId(0));
        Map<String, Object> body = Map.of("caption_revision", 0, "caption_content_hash", confirmed.path("content_hash").asText(),
                "style_preset", "boxed", "frame_preset", "source");
        Map<String, String> key = Map.of("Idempotency-Key", "render-" + UUID.randomUUID());
        // A valid preview time reaches the font check and fails there with 503.
        assertThat(driver.call("POST", renders + "/preview?at_ms=1000", body).expect(503).path("error_code").asText())
                .isEqualTo("CAPTION_RENDER_FONT_UNAVAILABLE");
        assertThat(driver.call("POST", renders, body, key).expect(503).path("error_code").asText())
                .isEqualTo("CAPTION_RENDER_FONT_UNAVAILABLE");
        // A negative time is refused with 400 rather than 503, so the time check answers before
        // the font check.
        assertThat(driver.call("POST", renders + "/preview?at_ms=-1", body).expect(400).path("error_code").asText())
                .isEqualTo("CAPTION_PREVIEW_TIME_INVALID");
        // Without an Idempotency-Key header, create is refused as invalid input.
        assertThat(driver.call("POST", renders, body).expect(400).path("error_code").asText()).isEqualTo("CAPTION_RENDER_INVALID_INPUT");
        // The zero hash gives 409 rather than 503, so the caption hash is checked before the font.
        assertThat(driver.call("POST", renders, Map.of("caption_revision", 0, "caption_content_hash", "0".repeat(64),
                "style_preset", "boxed", "frame_preset", "source"), key).expect(409).path("error_code").asText())
                .isEqualTo("CAPTION_RENDER_REVISION_MISMATCH");
        // None of the refused calls created a render.
        assertThat(driver.get(renders).path("items")).isEmpty();
        assertThat(driver.call("GET", "/api/caption-renders/" + UUID.randomUUID(), null).expect(404)
                .path("error_code").asText()).isEqualTo("CAPTION_RENDER_NOT_FOUND");
    }

    @Test
    void rendersCancelsRetriesAndServesCaptionedVideo() {
        var fixture = ExportFixture.forTest(port, environment, dir);
        var driver = fixture.driver();
        var exported = fixture.rendered();
        String exportId = exported.exportId(), clipId = exported.clipId(0);
        fixture.confirmedCaptions(exportId, clipId);
        // Two renders with distinct keys each get their own derived export.
        String first = createRender(exported, "k1"), second = createRender(exported, "k2");
        assertThat(driver.get("/api/exports/" + exportId + "/clips/" + clipId + "/caption-renders").path("items")).hasSize(2);
        assertThat(driver.post("/api/caption-renders/" + second + "/cancel", null).path("status").asText()).isEqualTo("CANCELLED");
        // A cancelled render cannot be retried.
        assertThat(driver.call("POST", "/api/caption-renders/" + second + "/retry", null).expect(409)
                .path("error_code").asText()).isEqualTo("CAPTION_RENDER_NOT_RETRYABLE");

        // The failure reported below makes the first render retryable, so this claimed stage is
        // the one carrying it.
        var claim = driver.claim(exported.jobId(), "EXPORT_CLIP");
        // Sequence 1 reports 2000 of 4000 ms and is accepted.
        assertThat(progress(driver, claim, 1, "ENCODING", 2000).expect(200).path("outcome").asText()).isEqualTo("ACCEPTED");
        // The sequence rises but processed_ms falls from 2000 to 1000, and this report is refused.
        assertThat(progress(driver, claim, 2, "ENCODING", 1000).expect(400).path("error_code").asText()).isEqualTo("INVALID_RENDER_PROGRESS");
        // The stage credential map is extended with the failure fields and posted to the stage's
        // fail endpoint.
        Map<String, Object> failure = claim.credential();
        failure.putAll(Map.of("error_code", "FFMPEG_FAILED", "retryable", false));
        driver.post("/internal/stages/" + claim.stageId() + "/fail", failure);
        // Even though the failure was sent with retryable false, the render itself still offers a
        // retry.
        assertThat(driver.get("/api/caption-renders/" + first).path("actions").path("can_retry").asBoolean()).isTrue();
        // The retry puts the render back to RUNNING with a new stage to claim.
        assertThat(driver.post("/api/caption-renders/" + first + "/retry", null).path("status").asText()).isEqualTo("RUNNING");

        claim = driver.claim(exported.jobId(), "EXPORT_CLIP");
        // Reports PUBLISHING with processed_ms equal to the 4000 ms total.
        progress(driver, claim, 1, "PUBLISHING", 4000).expect(200);
        // The claim's export config holds the caption_render block and its hash. The extra
        // caption_render_info artifact echoes both next to the fixture's usual export artifacts.
        JsonNode export = claim.config().path("export");
        var artifacts = fixture.artifacts(claim, export);
        artifacts.add(driver.writeJson(claim, "caption_render_info", "caption-render.json", Map.of("schema_version", 1,
                "caption_render_hash", export.path("caption_render_hash").asText(), "caption_render", export.path("caption_render"))));
        driver.tryComplete(claim, artifacts, ExportFixture.manifestFields(claim, export)).expect(200);
        JsonNode done = driver.get("/api/caption-renders/" + first);
        assertThat(done.path("status").asText()).isEqualTo("SUCCEEDED");
        // The media width matches the 320x240 output that createRender put in the spec.
        assertThat(done.path("media").path("width").asInt()).isEqualTo(320);
        // A ten-byte range request is answered with 206 Partial Content.
        var content = fixture.raw("GET", "/api/caption-renders/" + first + "/content", Map.of("Range", "bytes=0-9"));
        assertThat(content.statusCode()).isEqualTo(206);
        // HEAD reports the full file length, which must equal the stored size_bytes.
        assertThat(fixture.raw("HEAD", "/api/caption-renders/" + first + "/content", Map.of()).headers()
                .firstValueAsLong("Content-Length").orElseThrow()).isEqualTo(done.path("size_bytes").asLong());
        // The cancelled render never produced a file, so its content is not ready.
        assertThat(driver.call("GET", "/api/caption-renders/" + second + "/content", null).expect(409)
                .path("error_code").asText()).isEqualTo("EXPORT_CONTENT_NOT_READY");
    }

    /**
     * Posts one render-progress report using the stage credential. total_ms is fixed at 4000, the
     * input duration in createRender's spec. The raw response is returned so each caller checks
     * its own expected status.
     */
    private static io.sylero.support.AnalysisWorkerDriver.Response progress(io.sylero.support.AnalysisWorkerDriver driver,
            io.sylero.support.AnalysisWorkerDriver.Claim claim, int sequence, String phase, long processed) {
        Map<String, Object> body = claim.credential();
        body.putAll(Map.of("sequence", sequence, "phase", phase, "processed_ms", processed, "total_ms", 4000));
        return driver.call("POST", "/internal/stages/" + claim.stageId() + "/render-progress", body);
    }

    /** The spec and rows CaptionRenderService.create makes, with the font block that its font() returns. */
    private String createRender(ExportFixture.Exported exported, String key) {
        String exportId = exported.exportId(), clipId = exported.clipId(0);
        // Reads the confirmed captions at revision 0, along with the clip content they were
        // confirmed against.
        var delivery = captions.readConfirmedForDelivery(exportId, clipId, 0);
        var snapshot = delivery.snapshot();
        // The same font digest as in CaptionRenderSpecTest, giving the font block the spec must
        // carry.
        String font = "2c76254f6fc379fddfce0a7e84fb5385bb135d3e399294f6eeb6680d0365b74b";
        var spec = new TreeMap<String, Object>();
        spec.put("schema_version", 1); spec.put("profile_version", "caption-burn-v1");
        spec.put("source_export_id", exportId); spec.put("source_clip_id", clipId);
        spec.put("source_snapshot_hash", snapshot.source().snapshotHash());
        // The input media block is filled from the delivered clip content; the 4000 ms duration
        // and 320x240 size match the fixture's clip.
        spec.put("input_media", Map.of("key", delivery.contentKey(), "sha256", delivery.content().hash(), "size_bytes",
                delivery.content().sizeBytes(), "duration_ms", 4000, "width", 320, "height", 240, "has_audio", true));
        // The captions block comes from CaptionRenderAssets for this snapshot.
        spec.put("captions", assets.cues(snapshot)); spec.put("style_preset", "boxed"); spec.put("frame_preset", "source");
        spec.put("output", Map.of("width", 320, "height", 240)); spec.put("timing_basis", "CLIP_RELATIVE_ASS_CS_FLOOR");
        spec.put("font", Map.of("profile_id", "noto-sans-cjk-sc-2.004", "family", "Noto Sans CJK SC",
                "key", "caption-render/fonts/" + font + ".otf", "sha256", font, "size_bytes", 16437364L));
        JsonNode render = io.sylero.support.AnalysisWorkerDriver.JSON.valueToTree(spec);
        // The source export row supplies the approved revision and source hash that the derived
        // export is created with.
        var source = jdbc.queryForMap("SELECT * FROM export_job WHERE id=?", exportId);
        // The derived export and the caption_render row are written in one transaction, so both
        // rows are committed together or neither is.
        return new TransactionTemplate(transactions).execute(status -> {
            // The request hash is derived from the clip id and key joined by a newline. For
            // example, keys k1 and k2 give the two renders different hashes.
            var created = exports.createCaptionRender(exported.jobId(), exported.videoId(),
                    ((Number) source.get("approved_revision")).longValue(), String.valueOf(source.get("source_hash")),
                    snapshot.clipTitle(), render, ClipRequestService.sha(clipId + "\n" + key));
            // Links the new render row to the derived export and the source clip at caption
            // revision 0. caption_render_hash is the sha of the spec's canonical JSON, so it does
            // not depend on map key order.
            jdbc.update("INSERT INTO caption_render (id,source_export_id,source_clip_id,job_id,derived_clip_id,idempotency_key,"
                    + "request_hash,caption_revision,caption_content_hash,caption_render_hash) VALUES (?,?,?,?,?,?,?,?,?,?)",
                    created.exportId(), exportId, clipId, exported.jobId(), created.clipId(), key, "0".repeat(64), 0,
                    snapshot.contentHash(), ClipRequestService.sha(ClipRequestService.canonicalJson(render)));
            // The derived export's id is returned; the tests use it as the render id in every
            // /api/caption-renders path.
            return created.exportId();
        });
    }
}
