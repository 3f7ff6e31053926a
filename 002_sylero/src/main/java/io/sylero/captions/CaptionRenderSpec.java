/*
 * The checks behind a burned-in caption render: small field readers that throw
 * IllegalArgumentException on a missing, mistyped or out-of-range value, the allowed style and
 * frame presets, the output size each frame preset gives, the error codes that a retry of the same
 * frozen inputs cannot cure, and validate, which accepts exactly the render spec that
 * CaptionRenderService builds. Callers turn the IllegalArgumentException into their own error.
 */
package io.sylero.captions;

import java.util.Set;
import java.util.UUID;

import tools.jackson.databind.JsonNode;

public final class CaptionRenderSpec {
    private CaptionRenderSpec() {
    }

    /** Largest integer a double holds exactly, 2^53-1. */
    static final long MAX_SAFE = 9007199254740991L;

    public static final Set<String> STYLES = Set.of("classic", "boxed");

    /**
     * "source" keeps the clean clip's size; the others put it on a fixed canvas.
     */
    public static final Set<String> FRAMES = Set.of("source", "landscape_16_9", "vertical_9_16",
            "square_1_1");

    /**
     * Codes the renderer reports for caption input it cannot draw (the same ones the frame
     * preview passes through as 409). Retrying would reuse that frozen input, so only a new
     * render from corrected and confirmed captions can help.
     */
    private static final Set<String> NEW_RENDER_CODES = Set.of(
            "CAPTION_RENDER_TEXT_TOO_LARGE",
            "CAPTION_RENDER_TIMING_UNSUPPORTED",
            "CAPTION_RENDER_GLYPH_UNSUPPORTED",
            "CAPTION_RENDER_SOURCE_HASH_MISMATCH");

    private static final String FONT_SHA256 =
            "2c76254f6fc379fddfce0a7e84fb5385bb135d3e399294f6eeb6680d0365b74b";

    public record OutputSize(int width, int height) {
    }

    /** The node must be an object whose key set equals allowed: unknown and missing keys fail. */
    public static void fields(JsonNode node, Set<String> allowed) {
        if (node == null || !node.isObject() || !Set.copyOf(node.propertyNames()).equals(allowed)) {
            throw new IllegalArgumentException("Unexpected or missing fields");
        }
    }

    /** An integral JSON number from min to max, both inclusive; 1.0, "1" and null fail. */
    public static long number(JsonNode node, String name, long min, long max) {
        JsonNode value = node.path(name);
        if (!value.isIntegralNumber() || !value.canConvertToLong()
                || value.longValue() < min || value.longValue() > max) {
            throw new IllegalArgumentException("Invalid " + name);
        }
        return value.longValue();
    }

    /** A JSON string that is not blank. */
    public static String text(JsonNode node, String name) {
        JsonNode value = node.path(name);
        if (!value.isString() || value.stringValue().isBlank()) {
            throw new IllegalArgumentException("Invalid " + name);
        }
        return value.stringValue();
    }

    /** A SHA-256 digest in lowercase hex, the form every hash in the spec takes. */
    public static String hash(String value) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid hash");
        }
        return value;
    }

    public static boolean requiresNewRender(Object errorCode) {
        return errorCode != null && NEW_RENDER_CODES.contains(String.valueOf(errorCode));
    }

    public static OutputSize outputSize(String frame, int width, int height) {
        return switch (frame) {
            case "source" -> new OutputSize(width, height);
            case "landscape_16_9" -> new OutputSize(1920, 1080);
            case "vertical_9_16" -> new OutputSize(1080, 1920);
            case "square_1_1" -> new OutputSize(1080, 1080);
            default -> throw new IllegalArgumentException("Unknown frame preset");
        };
    }

    /**
     * Accepts the spec CaptionRenderService builds: fixed schema, profile, timing basis and font,
     * canonical UUID ids, lowercase SHA-256 hashes, input media within 2..4096 pixels, cue and
     * font keys named by their hashes, known presets, and an output equal to outputSize of the
     * frame preset and input size.
     */
    public static void validate(JsonNode render) {
        fields(render, Set.of("schema_version", "profile_version", "source_export_id",
                "source_clip_id", "source_snapshot_hash", "input_media", "captions",
                "style_preset", "frame_preset", "output", "font", "timing_basis"));
        number(render, "schema_version", 1, 1);
        same(text(render, "profile_version"), "caption-burn-v1");
        same(text(render, "timing_basis"), "CLIP_RELATIVE_ASS_CS_FLOOR");
        uuid(text(render, "source_export_id"));
        uuid(text(render, "source_clip_id"));
        hash(text(render, "source_snapshot_hash"));

        JsonNode input = render.path("input_media");
        fields(input, Set.of("key", "sha256", "size_bytes", "duration_ms", "width", "height",
                "has_audio"));
        text(input, "key");
        hash(text(input, "sha256"));
        number(input, "size_bytes", 1, MAX_SAFE);
        number(input, "duration_ms", 1, MAX_SAFE);
        int width = (int) number(input, "width", 2, 4096);
        int height = (int) number(input, "height", 2, 4096);
        if (!input.path("has_audio").isBoolean()) throw new IllegalArgumentException("Invalid has_audio");

        JsonNode captions = render.path("captions");
        fields(captions, Set.of("revision", "content_hash", "cues_key", "cues_sha256",
                "duration_ms"));
        number(captions, "revision", 0, MAX_SAFE);
        hash(text(captions, "content_hash"));
        same(text(captions, "cues_key"),
                "caption-render/cues/" + hash(text(captions, "cues_sha256")) + ".json");
        number(captions, "duration_ms", 1, MAX_SAFE);

        String style = text(render, "style_preset");
        String frame = text(render, "frame_preset");
        if (!STYLES.contains(style) || !FRAMES.contains(frame)) {
            throw new IllegalArgumentException("Unknown preset");
        }
        JsonNode output = render.path("output");
        fields(output, Set.of("width", "height"));
        OutputSize size = outputSize(frame, width, height);
        number(output, "width", size.width(), size.width());
        number(output, "height", size.height(), size.height());

        // The font is pinned (CaptionRenderAssets checks the file against these values).
        JsonNode font = render.path("font");
        fields(font, Set.of("profile_id", "family", "key", "sha256", "size_bytes"));
        same(text(font, "profile_id"), "noto-sans-cjk-sc-2.004");
        same(text(font, "family"), "Noto Sans CJK SC");
        same(text(font, "sha256"), FONT_SHA256);
        same(text(font, "key"), "caption-render/fonts/" + FONT_SHA256 + ".otf");
        number(font, "size_bytes", 16437364L, 16437364L);
    }

    private static void same(String value, String expected) {
        if (!expected.equals(value)) throw new IllegalArgumentException("Unexpected value");
    }

    /** Only the canonical lowercase UUID text form, as ClipRequestService.uuid accepts. */
    private static void uuid(String value) {
        if (!UUID.fromString(value).toString().equals(value)) {
            throw new IllegalArgumentException("Invalid id");
        }
    }
}
