/*
 * Unit-tests CaptionRenderSpec with no server. A spec is built in the shape the confirmed-render
 * path produces. The built spec, and the same spec after canonical JSON storage and re-reading,
 * must both validate. Every single-field change tried against a source-frame baseline must then
 * throw IllegalArgumentException. The static readers number, text and fields are also checked for
 * inclusive bounds, node types and unknown keys, along with which failure codes call for a new
 * render.
 */
package io.sylero.captions;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.sylero.clips.ClipRequestService;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

class CaptionRenderSpecTest {
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * A 64-character lowercase hex value reused for every hash field.
     */
    private static final String H = "ab".repeat(32);
    /**
     * Font digest, used both as the font's sha256 and inside its storage key.
     */
    private static final String FONT = "2c76254f6fc379fddfce0a7e84fb5385bb135d3e399294f6eeb6680d0365b74b";

    /** The spec as CaptionRenderService.confirmedSpec builds it, for a 1280x720 clip. */
    private static JsonNode spec(String frame, int outputWidth, int outputHeight) {
        // TreeMap keeps the keys sorted, so the built tree has a stable key order.
        var s = new TreeMap<String, Object>();
        s.put("schema_version", 1); s.put("profile_version", "caption-burn-v1");
        s.put("source_export_id", "3f2b8c1e-0d4a-4e8b-9a51-2c7d9e0f1a2b");
        s.put("source_clip_id", "7a1c2d3e-4f50-4617-8a9b-0c1d2e3f4a5b");
        s.put("source_snapshot_hash", H);
        s.put("input_media", Map.of("key", "exports/sha256/" + H + ".mp4", "sha256", H,
                "size_bytes", 123456L, "duration_ms", 42000L, "width", 1280, "height", 720,
                "has_audio", true));
        s.put("captions", Map.of("revision", 2L, "content_hash", H, "cues_key",
                "caption-render/cues/" + H + ".json", "cues_sha256", H, "duration_ms", 42000L));
        s.put("style_preset", "classic"); s.put("frame_preset", frame);
        s.put("output", Map.of("width", outputWidth, "height", outputHeight));
        s.put("font", Map.of("profile_id", "noto-sans-cjk-sc-2.004", "family", "Noto Sans CJK SC",
                "key", "caption-render/fonts/" + FONT + ".otf", "sha256", FONT,
                "size_bytes", 16437364L));
        s.put("timing_basis", "CLIP_RELATIVE_ASS_CS_FLOOR");
        return JSON.valueToTree(s);
    }

    private static void refused(Consumer<ObjectNode> change) {
        // Every case starts from a fresh source-frame spec whose output equals the 1280x720 input,
        // so the one change made is the only difference.
        ObjectNode spec = (ObjectNode) spec("source", 1280, 720);
        change.accept(spec);
        assertThrows(IllegalArgumentException.class, () -> CaptionRenderSpec.validate(spec));
    }

    @Test
    void acceptsTheBuiltSpecAndItsStoredForm() {
        // The vertical output size is computed by the class itself, so the spec carries exactly
        // the dimensions validate expects for that preset.
        var size = CaptionRenderSpec.outputSize("vertical_9_16", 1280, 720);
        JsonNode built = spec("vertical_9_16", size.width(), size.height());
        assertDoesNotThrow(() -> CaptionRenderSpec.validate(built));
        // As ExportService stores it and reads it back from frozen_json.
        JsonNode stored = JSON.readTree(ClipRequestService.canonicalJson(built));
        assertDoesNotThrow(() -> CaptionRenderSpec.validate(stored));
    }

    @Test
    void refusesUnknownFieldsBadNumbersAndPresets() {
        refused(s -> s.put("extra", 1));
        refused(s -> ((ObjectNode) s.get("input_media")).put("width", 4097));
        // The same width given as a string is refused, so the node type is checked and not only
        // the value.
        refused(s -> ((ObjectNode) s.get("input_media")).put("width", "1280"));
        // With the source frame, an output width differing from the 1280 input is refused.
        refused(s -> ((ObjectNode) s.get("output")).put("width", 1920));
        refused(s -> s.put("style_preset", "neon"));
        // Switching to the vertical preset while keeping 1280x720 output makes preset and size
        // disagree.
        refused(s -> s.put("frame_preset", "vertical_9_16"));
        // Hashes must be lowercase hex; the uppercase form of an accepted hash is refused.
        refused(s -> s.put("source_snapshot_hash", H.toUpperCase()));
        refused(s -> s.remove("font"));
    }

    @Test
    void readsFieldsWithInclusiveRanges() {
        JsonNode body = JSON.readTree("{\"n\":4096,\"f\":1.0,\"t\":\"x\"}");
        // Both bounds are inclusive: 4096 passes with max 4096 and fails with max 4095.
        assertTrue(CaptionRenderSpec.number(body, "n", 2, 4096) == 4096);
        assertThrows(IllegalArgumentException.class, () -> CaptionRenderSpec.number(body, "n", 2, 4095));
        // 1.0 is a floating-point node, so it is refused even though its value lies in range.
        assertThrows(IllegalArgumentException.class, () -> CaptionRenderSpec.number(body, "f", 0, 9));
        assertThrows(IllegalArgumentException.class, () -> CaptionRenderSpec.text(body, "n"));
        // The body also has "f", which is outside the allowed set, so fields throws.
        assertThrows(IllegalArgumentException.class,
                () -> CaptionRenderSpec.fields(body, java.util.Set.of("n", "t")));
        // Only the glyph failure code asks for a new render here; WORKER_LOST and a null code do
        // not.
        assertTrue(CaptionRenderSpec.requiresNewRender("CAPTION_RENDER_GLYPH_UNSUPPORTED"));
        assertFalse(CaptionRenderSpec.requiresNewRender("WORKER_LOST"));
        assertFalse(CaptionRenderSpec.requiresNewRender(null));
    }
}
