/*
 * Checks a finished local Whisper transcription against the media it claims to describe. It first
 * reads the audio hash and duration from the media manifest. It then requires a runtime report
 * whose provenance matches the fixed model identity, that audio and the transcript artifact.
 * Finally it walks the transcript rows, enforcing time order, chunk boundaries, sequential ids and
 * text limits. Any mismatch throws a CONFLICT JobException. The helpers text, integer, validRow
 * and textBytes are shared with the checkpoint verifier, so both paths apply identical row rules.
 */
package io.sylero.jobs;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;

final class LocalWhisperAsr {
    /**
     * protocol() accepts either of these two values and no other.
     */
    static final int PROTOCOL = 32;
    static final int CHECKPOINT_PROTOCOL = 33;
    static final String STRATEGY = "local_whisper_v1";
    static final String MODEL = "whisper.cpp";
    static final String MODEL_SHA256 = "60ed5bc3dd14eea856493d334349b405782ddcaf0028d4b5df4088345fba2efe";
    /**
     * The runtime report's model_size_bytes must equal this exactly.
     */
    private static final int MODEL_BYTES = 147951465;
    /**
     * A chunk spans 900,000 ms, and a row belongs to 1-based chunk start / CHUNK_MS + 1.
     */
    static final int CHUNK_SECONDS = 900;
    static final int CHUNK_MS = CHUNK_SECONDS * 1_000;
    /**
     * 150 minutes, or 9,000,000 ms, is the longest source duration accepted.
     */
    static final int MAX_AUDIO_MS = 150 * 60 * 1_000;
    static final int MAX_UTTERANCES = 10_000;
    /**
     * 1,048,576 UTF-8 bytes is the ceiling for the summed cue text of all rows.
     */
    static final int MAX_TEXT_BYTES = 1 << 20;
    // Control characters (except line feed), surrogates and the byte order
    // mark are rejected in cue text.
    private static final Pattern UNSUPPORTED_TEXT = Pattern.compile(
            "[\\x00-\\x09\\x0b-\\x1f\\x7f-\\x9f\\uD800-\\uDFFF\\uFEFF]");
    /**
     * Set equality means the report must have exactly these keys, with none missing and none
     * extra.
     */
    private static final Set<String> RUNTIME_FIELDS = Set.of(
            "schema_version", "backend", "binary_sha256", "model_sha256", "model_size_bytes",
            "audio_sha256", "language", "chunk_seconds", "transcript_sha256");
    private static final Set<String> UTTERANCE_FIELDS = Set.of(
            "utterance_id", "source_chunk_id", "start_ms", "end_ms", "text");

    private LocalWhisperAsr() {
    }

    /**
     * A missing asr_strategy yields false, because STRATEGY.equals(null) is false.
     */
    static boolean enabled(Map<String, Object> config) {
        return STRATEGY.equals(config.get("asr_strategy"));
    }

    static boolean protocol(int protocol) {
        return protocol == PROTOCOL || protocol == CHECKPOINT_PROTOCOL;
    }

    record Source(String audioHash, long durationMs) {
    }

    record Publication(JsonNode runtime, JsonNode rows) {
    }

    /**
     * A missing or non-integral duration_ms comes back as -1 rather than failing here; verify
     * rejects it later through its duration < 1 check.
     */
    static Source readSource(
            ArtifactVerifier verifier,
            ArtifactVerifier.ManifestIdentity mediaIdentity,
            ArtifactVerifier.VerifiedManifest media
    ) {
        ArtifactVerifier.VerifiedArtifact audio = requireArtifact(media, "audio");
        ArtifactVerifier.VerifiedArtifact info = requireArtifact(media, "media_info");
        return new Source(audio.sha256(), integer(verifier.readJsonArtifact(info, mediaIdentity)
                .path("duration_ms")));
    }

    static Publication verify(
            ArtifactVerifier verifier,
            ArtifactVerifier.ManifestIdentity identity,
            ArtifactVerifier.VerifiedManifest manifest,
            ArtifactVerifier.ManifestIdentity mediaIdentity,
            ArtifactVerifier.VerifiedManifest media
    ) {
        // Exactly two artifacts, together with the two lookups below, means one transcript and one
        // asr_runtime. A duplicate of either kind would leave the other missing.
        if (manifest.artifacts().size() != 2) {
            throw invalidResult();
        }
        ArtifactVerifier.VerifiedArtifact transcript = requireArtifact(manifest, "transcript");
        ArtifactVerifier.VerifiedArtifact runtime = requireArtifact(manifest, "asr_runtime");
        Source source = readSource(verifier, mediaIdentity, media);
        // Both keys are fixed paths under this attempt's prefix, with size caps of 4 KiB for the
        // report and 8 MiB for the transcript.
        if (!runtime.key().equals(identity.attemptPrefix() + "asr/runtime.json")
                || runtime.sizeBytes() > 4_096
                || !transcript.key().equals(identity.attemptPrefix() + "asr/transcript.json")
                || transcript.sizeBytes() > 8_388_608) {
            throw invalidResult();
        }
        JsonNode report = verifier.readJsonArtifact(runtime, identity);
        // transcript_sha256 ties the report to the transcript artifact's verified hash, and
        // audio_sha256 ties it to the media source.
        if (!report.isObject()
                || !report.propertyNames().equals(RUNTIME_FIELDS)
                || !text(report, "schema_version", "1.0")
                || !text(report, "backend", MODEL)
                || !text(report, "model_sha256", MODEL_SHA256)
                || integer(report.path("model_size_bytes")) != MODEL_BYTES
                || !text(report, "audio_sha256", source.audioHash())
                || !text(report, "transcript_sha256", transcript.sha256())
                || !report.path("binary_sha256").isString()
                || !report.path("binary_sha256").asText().matches("[a-f0-9]{64}")
                || !report.path("language").isString()
                || !report.path("language").asText().matches("auto|[a-z]{2,3}")
                || integer(report.path("chunk_seconds")) != CHUNK_SECONDS) {
            throw invalidResult();
        }
        long videoDuration = source.durationMs();
        JsonNode rows = verifier.readJsonArtifact(transcript, identity);
        // The duration is range-checked here, once the report is known to be valid.
        if (videoDuration < 1 || videoDuration > MAX_AUDIO_MS || !rows.isArray()
                || rows.isEmpty() || rows.size() > MAX_UTTERANCES) {
            throw invalidResult();
        }
        int index = 0;
        int textBytes = 0;
        long chunk;
        long previousEnd = 0;
        for (JsonNode row : rows) {
            long start = integer(row.path("start_ms"));
            long end = integer(row.path("end_ms"));
            // A start of 899,999 gives chunk 1 and a start of 900,000 gives chunk 2. Because end
            // must not exceed chunk * CHUNK_MS, a row of 899,000–900,000 passes and one ending at
            // 900,001 is rejected, so no row crosses a chunk boundary.
            chunk = start / CHUNK_MS + 1;
            // Rows may touch but never overlap, because previousEnd starts at 0 and then becomes
            // each row's end. Each row must also have positive length and end within the source.
            if (start < previousEnd || end <= start || end > videoDuration
                    || end > chunk * CHUNK_MS || !validRow(row, ++index, chunk)) {
                throw invalidResult();
            }
            // Keep the aggregate cue text of the publication under the same
            // ceiling that the checkpoint path enforces.
            if ((textBytes += textBytes(row)) > MAX_TEXT_BYTES) {
                throw invalidResult();
            }
            previousEnd = end;
        }
        return new Publication(report, rows);
    }

    /**
     * The row must have exactly the five utterance keys. Its text must be non-blank, at most 2,000
     * UTF-16 chars and free of rejected characters. Its ids must match the position, so index 3
     * and chunk 2 require whisper_u000003 and local_whisper_c002.
     */
    static boolean validRow(JsonNode row, int index, long chunk) {
        JsonNode cue = row.path("text");
        return row.isObject() && row.propertyNames().equals(UTTERANCE_FIELDS)
                && cue.isString() && !cue.asText().isBlank()
                && cue.asText().length() <= 2_000
                && !UNSUPPORTED_TEXT.matcher(cue.asText()).find()
                && text(row, "utterance_id",
                String.format(Locale.ROOT, "whisper_u%06d", index))
                && text(row, "source_chunk_id",
                String.format(Locale.ROOT, "local_whisper_c%03d", chunk));
    }

    /**
     * This counts UTF-8 bytes rather than chars, so "é" counts 2.
     */
    static int textBytes(JsonNode row) {
        return row.path("text").asText().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * The first artifact of the given kind is returned, and its absence throws invalidResult.
     */
    private static ArtifactVerifier.VerifiedArtifact requireArtifact(
            ArtifactVerifier.VerifiedManifest manifest,
            String kind
    ) {
        return manifest.artifacts().stream().filter(artifact -> kind.equals(artifact.kind()))
                .findFirst().orElseThrow(LocalWhisperAsr::invalidResult);
    }

    /**
     * A missing key yields a missing node, which fails isString, so the result is false rather
     * than an exception.
     */
    static boolean text(JsonNode object, String key, String expected) {
        JsonNode value = object.path(key);
        return value.isString() && expected.equals(value.asText());
    }

    /**
     * The result is -1 for a missing value, a non-integral value such as 1.5, or one beyond long
     * range. Every caller relies on -1 failing its range or equality check.
     */
    static long integer(JsonNode value) {
        return value.isIntegralNumber() && value.canConvertToLong() ? value.asLong() : -1L;
    }

    /**
     * This error carries its own code, INVALID_LOCAL_WHISPER_SOURCE, distinct from the result
     * error below.
     */
    static JobException invalidSource() {
        return new JobException(HttpStatus.CONFLICT, "INVALID_LOCAL_WHISPER_SOURCE",
                "Local Whisper needs its original analysis and zero provider submissions");
    }

    private static JobException invalidResult() {
        return new JobException(HttpStatus.CONFLICT, "INVALID_LOCAL_WHISPER_RESULT",
                "Local Whisper transcript or runtime provenance did not match the verified source");
    }
}
