/*
 * Checks files that job stages write into shared storage before the engine accepts them. Every
 * reference is confined to a key prefix owned by one attempt under the configured storage root,
 * opened without following links, capped in size and compared with an expected SHA-256 before any
 * JSON is parsed. The public verify methods choose the stage-specific kind that must be present
 * and delegate to one central manifest check. That check binds the manifest's identity fields to a
 * ManifestIdentity and then hashes each listed artifact. Export, MEDIA, ASR chunk checkpoint and
 * large OCR publication paths add their own structural rules on top. The only state is the
 * normalised root, so calls are independent of each other.
 */
package io.sylero.jobs;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.sylero.captions.CaptionRenderSpec;
import io.sylero.clips.ClipRequestService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

import tools.jackson.core.StreamReadFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** Verifies that result artifacts are safe, complete, hash-matched, and bound to this execution. */
@Component
public class ArtifactVerifier {
    /**
     * Byte caps: 1 MiB for manifests, 4 MiB for generic checkpoints, 16 MiB for provider responses
     * (also the highest maximum readReplayFile accepts) and 8 MiB for analysis JSON.
     */
    static final int MAX_MANIFEST_BYTES = 1_048_576;
    static final int MAX_CHECKPOINT_BYTES = 4_194_304;
    static final int MAX_RESPONSE_BYTES = 16_777_216;
    static final int MAX_ANALYSIS_BYTES = 8_388_608;
    /**
     * Matches only lower-case canonical UUID text, the same form validUuid accepts, because
     * UUID.toString emits lower-case, zero-padded hex.
     */
    private static final String UUID_PATTERN = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * Regex form of ManifestIdentity.attemptPrefix, used to check a caller-supplied prefix in
     * verifyProviderResponse. The attempt number cannot have a leading zero, and the run token
     * uses the same 16 to 64 character alphabet that the record constructor enforces.
     */
    private static final String ATTEMPT_PREFIX = "jobs/" + UUID_PATTERN + "/stages/"
            + UUID_PATTERN + "/attempts/[1-9][0-9]*/" + "[A-Za-z0-9_-]{16,64}" + "/";
    /**
     * An ASR chunk checkpoint JSON is capped at 16 KiB, and each completed chunk transcript it
     * references is capped at 4 MiB.
     */
    private static final int MAX_ASR_CHUNK_CHECKPOINT_BYTES = 16_384;
    private static final int MAX_ASR_CHUNK_TRANSCRIPT_BYTES = 4_194_304;
    /**
     * One chunk spans 900,000 ms, which is 15 minutes; at 16 frames per millisecond that is
     * 14,400,000 frames per chunk.
     */
    private static final long ASR_CHUNK_MS = 900_000L;
    private static final int ASR_FRAMES_PER_MS = 16;
    /**
     * Exact property set every ASR checkpoint must carry; readAsrCheckpoint rejects any missing or
     * extra field. Every field except completed must be identical between consecutive checkpoints.
     */
    private static final Set<String> ASR_CHECKPOINT_FIELDS = Set.of(
            "strategy", "video_sha256", "audio_sha256", "stage_input_hash",
            "duration_ms", "frame_count", "chunk_count", "completed");

    /**
     * Kinds each stage's manifest must list when no specialised kind is requested. Its key set
     * also decides which stage types a ManifestIdentity may name.
     */
    private static final Map<String, Set<String>> REQUIRED_KINDS = Map.ofEntries(
            Map.entry("MEDIA", Set.of("media_info", "audio")),
            Map.entry("ASR", Set.of("transcript")),
            Map.entry("SEGMENT", Set.of("analysis_result")),
            Map.entry("TIMELINE", Set.of("analysis_result")),
            Map.entry("EXPORT_CLIP", Set.of("clip", "media_info")),
            Map.entry("CAPTION_PROOFREAD", Set.of("caption_proofread")),
            Map.entry("ANCHOR_CLIP", Set.of("clip_plan")),
            Map.entry("AGENT_VISUAL", Set.of("agent_answer")),
            Map.entry("AGENT_VISUAL_FOCUS", Set.of("agent_answer")),
            Map.entry("AGENT_EVIDENCE", Set.of("agent_answer")),
            Map.entry("VISUAL_ROUGH_CUT", Set.of("clip_plan")));

    /**
     * Fixed file locations, relative to the attempt prefix, for the non-frame kinds of a large OCR
     * publication. Only text_execution_trace is optional, because OCR_REQUIRED_KINDS below leaves
     * it out.
     */
    private static final Map<String, String> OCR_PUBLICATION_FILES = Map.of(
            "analysis_result", "analysis-result.json",
            "ocr_cache_provenance", "ocr/cache-provenance.json",
            "ocr_observations", "ocr/observations.json",
            "ocr_frames", "ocr/frames.json",
            "ocr_state", "ocr/ocr-state.json",
            "text_execution_trace", "text-execution-trace.json");
    private static final Set<String> OCR_REQUIRED_KINDS = Set.of(
            "analysis_result", "ocr_cache_provenance", "ocr_observations",
            "ocr_frames", "ocr_state");

    /**
     * Strict parser: a repeated property name or any token after the first JSON value makes the
     * read fail. An artifact therefore cannot carry two values for one field or append data after
     * its document.
     */
    private static final JsonMapper JSON = JsonMapper.builder()
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .build();

    /**
     * Absolute and normalised but not a real path; confinedFile calls toRealPath on it every time,
     * so links in the root itself are resolved afresh on each access.
     */
    private final Path configuredRoot;

    /**
     * Spring injects the root from sylero.storage.root, defaulting to ../storage, which is
     * resolved against the process working directory.
     */
    public ArtifactVerifier(@Value("${sylero.storage.root:../storage}") Path root) {
        if (root == null) throw new IllegalArgumentException("A shared storage root is required");
        // Every artifact operation canonicalises and rechecks containment.
        this.configuredRoot = root.toAbsolutePath().normalize();
    }

    /** The exact engine-owned identity that must be bound into the manifest. */
    public record ManifestIdentity(String jobId, String videoId, int generation,
            String stageId, String stageType, int attempt, String runToken, String sourceHash) {
        /**
         * Rejects an identity if any of these fail: ids that are not canonical lower-case UUIDs, a
         * generation or attempt below 1, a stage type with no REQUIRED_KINDS entry, a run token
         * outside 16 to 64 characters of [A-Za-z0-9_-], or a source hash that is not 64 lower-case
         * hex digits. A null stage type is mapped to the empty string because immutable maps throw
         * on a null lookup.
         */
        public ManifestIdentity {
            if (!validUuid(jobId) || !validUuid(videoId) || !validUuid(stageId)
                    || generation < 1 || attempt < 1 || !REQUIRED_KINDS.containsKey(stageType == null ? "" : stageType)
                    || runToken == null || !runToken.matches("[A-Za-z0-9_-]{16,64}")
                    || sourceHash == null || !sourceHash.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("Invalid expected artifact identity");
            }
        }

        /** Artifact namespace for this attempt. */
        public String attemptPrefix() {
            // Example: attempt 2 with run token abcdefghijklmnop yields
            // jobs/<job>/stages/<stage>/attempts/2/abcdefghijklmnop/. The trailing slash makes
            // every startsWith check stop at a directory boundary, so attempt 2 never matches keys
            // of attempt 21.
            return "jobs/" + jobId + "/stages/" + stageId + "/attempts/"
                    + attempt + "/" + runToken + "/";
        }
    }

    /**
     * sizeBytes holds one of three values: the streamed byte count, the size a caller supplies for
     * a remote clip, or 0 for accepted audio that was not re-read.
     */
    public record VerifiedArtifact(String kind, String key, String sha256, long sizeBytes) {}

    public record VerifiedManifest(List<VerifiedArtifact> artifacts) {
        /**
         * List.copyOf makes the list immutable and rejects null elements.
         */
        public VerifiedManifest { artifacts = List.copyOf(artifacts); }
    }

    /** Snapshot fields this export manifest must publicly repeat. */
    public record ExportIdentity(String exportId, String clipId, long approvedRevision,
            String snapshotHash, String segmentId, long startMs, long endMs,
            String encodingProfile, String stageInputHash,
            List<SourcePart> parts, String clipRequestId, JsonNode captionRender,
            String captionRenderHash) {
        /**
         * Used for exports without caption rendering. captionRender and captionRenderHash stay
         * null, which selects the reviewed_export rules in the central check.
         */
        public ExportIdentity(String exportId, String clipId, long approvedRevision,
                String snapshotHash, String segmentId, long startMs, long endMs,
                String encodingProfile, String stageInputHash,
                List<SourcePart> parts, String clipRequestId) {
            this(exportId, clipId, approvedRevision, snapshotHash, segmentId, startMs,
                    endMs, encodingProfile, stageInputHash, parts, clipRequestId, null, null);
        }

        /**
         * Single-range export: parts is empty, so the duration check uses endMs minus startMs, and
         * the manifest must not carry parts or clip_request_id.
         */
        public ExportIdentity(String exportId, String clipId, long approvedRevision,
                String snapshotHash, String segmentId, long startMs, long endMs,
                String encodingProfile, String stageInputHash) {
            this(exportId, clipId, approvedRevision, snapshotHash, segmentId, startMs,
                    endMs, encodingProfile, stageInputHash, List.of(), null, null, null);
        }
    }

    /**
     * One source range of a multi-part export, serialised with snake_case property names.
     */
    public record SourcePart(@JsonProperty("start_ms") long startMs, @JsonProperty("end_ms") long endMs) {}

    /**
     * Generic entry point; the kinds required are looked up in REQUIRED_KINDS by stage type.
     */
    public VerifiedManifest verifyManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected) {
        return verifyManifest(manifestKey, manifestHash, expected, null);
    }

    public VerifiedManifest verifyMediaManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected, int contractVersion) {
        if (expected == null || !"MEDIA".equals(expected.stageType())) throw invalidReference();
        // Any contract version other than 13 gets the generic check, which requires both
        // media_info and audio and parses neither.
        if (contractVersion != UploadedSubtitles.SILENT_MEDIA_PROTOCOL) return verifyManifest(manifestKey, manifestHash, expected);
        // Passing media_info as the specialised kind replaces the required set, so for version 13
        // the audio artifact becomes optional.
        VerifiedManifest verified = verifyManifest(manifestKey, manifestHash, expected, null, "media_info");
        // orElseThrow cannot fire here, because the central check has already required a
        // media_info entry.
        VerifiedArtifact media = verified.artifacts().stream()
                .filter(artifact -> "media_info".equals(artifact.kind())).findFirst().orElseThrow();
        JsonNode info = readJsonArtifact(media, expected);
        JsonNode audioCodec = info.path("audio_codec");
        boolean audio = verified.artifacts().stream().anyMatch(artefact -> "audio".equals(artefact.kind()));
        // canConvertToLong rejects integers beyond the long range before longValue is read.
        // Example: with an audio artifact, {"duration_ms":5000,"audio_codec":"aac"} passes.
        // Without one, audio_codec must be present as JSON null, because a missing field is a
        // missing node, not a null node.
        if (!info.isObject() || !info.path("duration_ms").canConvertToLong()
                || !info.path("duration_ms").isIntegralNumber() || info.path("duration_ms").longValue() <= 0
                || (audio ? !text(info, "audio_codec", "aac") : !audioCodec.isNull())) throw invalidManifest();
        return verified;
    }

    public VerifiedManifest verifyClipPlanManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected) {
        // SEGMENT, ANCHOR_CLIP and VISUAL_ROUGH_CUT may publish clip plans. Requiring clip_plan
        // replaces the stage's REQUIRED_KINDS set, so for SEGMENT the analysis_result entry
        // becomes optional. For VISUAL_ROUGH_CUT it also switches on the frame rules in the
        // central loop.
        if (expected == null || !Set.of("SEGMENT", "ANCHOR_CLIP",
                "VISUAL_ROUGH_CUT").contains(expected.stageType())) throw invalidReference();
        return verifyManifest(manifestKey, manifestHash, expected, null, "clip_plan");
    }

    public VerifiedManifest verifyAgentAnswerManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected) {
        // Requiring agent_answer for the three AGENT stages also allows their repeated
        // agent_visual_frame entries in the central loop; for SEGMENT it only replaces the
        // required set.
        if (expected == null || !Set.of("SEGMENT", "AGENT_VISUAL", "AGENT_VISUAL_FOCUS",
                "AGENT_EVIDENCE").contains(expected.stageType())) throw invalidReference();
        return verifyManifest(manifestKey, manifestHash, expected, null, "agent_answer");
    }

    public VerifiedManifest verifyPaperCutManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected) {
        // Only SEGMENT may publish a paper_cut_suggestion, which then becomes the single required
        // kind.
        if (expected == null || !"SEGMENT".equals(expected.stageType())) throw invalidReference();
        return verifyManifest(manifestKey, manifestHash, expected, null, "paper_cut_suggestion");
    }

    public VerifiedManifest verifyCaptionProofreadManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected) {
        // Only CAPTION_PROOFREAD manifests pass; the required kind is the same caption_proofread
        // entry that REQUIRED_KINDS lists.
        if (expected == null || !"CAPTION_PROOFREAD".equals(expected.stageType())) throw invalidReference();
        return verifyManifest(manifestKey, manifestHash, expected, null, "caption_proofread");
    }

    /**
     * The artifact is read again and hashed again, so a file that changed since its manifest was
     * verified fails with a hash mismatch.
     */
    public JsonNode readJsonArtifact(VerifiedArtifact artifact, ManifestIdentity expected) {
        try {
            return JSON.readTree(verifiedBytes(artifact.key(), artifact.sha256(),
                    expected.attemptPrefix(), MAX_ANALYSIS_BYTES));
        } catch (JobException failure) {
            // JobException is caught first so that storage and hash errors keep their own codes.
            // Every other runtime failure, parse errors included, becomes INVALID_ANALYSIS_RESULT.
            throw failure;
        } catch (RuntimeException invalid) {
            throw invalidAnalysis();
        }
    }

    /** Returns verified bytes under this attempt/provenance's visual-frame directory. */
    public byte[] readVisualFrame(VerifiedArtifact artifact, ManifestIdentity expected) {
        if (expected == null) throw invalidReference();
        // The kind must match the stage: agent_visual_frame for the three agent stages, and
        // clip_visual_frame for VISUAL_ROUGH_CUT. Any other pairing is refused before storage is
        // touched.
        boolean agentFrame = Set.of("AGENT_VISUAL", "AGENT_VISUAL_FOCUS", "AGENT_EVIDENCE")
                .contains(expected.stageType()) && "agent_visual_frame".equals(artifact.kind());
        boolean roughCutFrame = "VISUAL_ROUGH_CUT".equals(expected.stageType())
                && "clip_visual_frame".equals(artifact.kind());
        if (!agentFrame && !roughCutFrame) throw invalidReference();
        // The key must lie in visual-frames/ under this attempt, and the file may be at most 1
        // MiB.
        return verifiedBytes(artifact.key(), artifact.sha256(),
                expected.attemptPrefix() + "visual-frames/", 1_048_576);
    }

    /** Reads a file through the same symlink/realpath boundary guard. */
    public byte[] readReplayFile(String relativePath, String allowedPrefix, int maximumBytes) {
        // Works like verifiedBytes but has no hash. The maximum must be from 1 to
        // MAX_RESPONSE_BYTES, and the prefix is whatever the caller passes; it is not matched
        // against ATTEMPT_PREFIX.
        if (maximumBytes < 1 || maximumBytes > MAX_RESPONSE_BYTES) throw invalidReference();
        Path file = confinedFile(relativePath, allowedPrefix);
        try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.size(file) > maximumBytes) throw tooLarge();
            // Reading one byte past the cap catches a file that grew after the size check.
            // Example: with a maximum of 1000, a file that reaches 1200 bytes returns 1001 bytes
            // and is rejected.
            byte[] bytes = input.readNBytes(maximumBytes + 1);
            if (bytes.length > maximumBytes) throw tooLarge();
            // Resolving the path again after the read discards the bytes if a component was
            // replaced or moved while the stream was open.
            if (!file.equals(confinedFile(relativePath, allowedPrefix))) throw unsafeReference();
            return bytes;
        } catch (NoSuchFileException missing) {
            throw notFound();
        } catch (IOException unreadable) {
            throw unreadable();
        }
    }

    public VerifiedManifest verifyExportManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected, ExportIdentity export) {
        // Local export: the clip file is streamed and hashed like every other artifact.
        return verifyExportManifest(manifestKey, manifestHash, expected, export, null, 0L);
    }

    /** Verify an export manifest whose clip hash and size were established by the caller. */
    public VerifiedManifest verifyRemoteExportManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected, ExportIdentity export, String clipSha256, long clipSizeBytes) {
        // The hash format and a positive size are checked before the manifest is opened. Later,
        // only the manifest entry's sha256 is compared with clipSha256; the clip file itself is
        // never read.
        requireHash(clipSha256);
        if (clipSizeBytes <= 0) throw invalidManifest();
        return verifyExportManifest(manifestKey, manifestHash, expected, export,
                clipSha256, clipSizeBytes);
    }

    private VerifiedManifest verifyExportManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected, ExportIdentity export, String clipSha256,
            long clipSizeBytes) {
        if (expected == null || !"EXPORT_CLIP".equals(expected.stageType()) || export == null) {
            throw invalidReference();
        }
        // Runs the identity, snapshot and artifact checks first, then reads media_info (up to 1
        // MiB) to confirm that the clip's codecs and duration agree with the authorised ranges.
        // For captioned exports it then cross-checks dimensions, audio and the render witness.
        VerifiedManifest manifest = verifyManifest(manifestKey, manifestHash, expected,
                export, null, clipSha256, clipSizeBytes);
        VerifiedArtifact clipArtifact = manifest.artifacts().stream()
                .filter(artifact -> artifact.kind().equals("clip")).findFirst()
                .orElseThrow(ArtifactVerifier::invalidManifest);
        // The size here is either the caller-supplied size or the streamed total, so an empty
        // local clip file is rejected.
        if (clipArtifact.sizeBytes() <= 0) throw invalidManifest();

        JsonNode info;
        VerifiedArtifact mediaArtifact = manifest.artifacts().stream()
                .filter(artifact -> artifact.kind().equals("media_info")).findFirst()
                .orElseThrow(ArtifactVerifier::invalidManifest);
        try {
            info = JSON.readTree(verifiedBytes(mediaArtifact.key(), mediaArtifact.sha256(),
                    expected.attemptPrefix(), 1_048_576));
        } catch (JobException known) {
            throw known;
        } catch (RuntimeException ignored) {
            throw invalidManifest();
        }
        // A media_info that has a path property is rejected outright. The duration must be a
        // positive integer and video_codec must be exactly h264.
        if (info == null || !info.isObject() || info.has("path")
                || !info.path("duration_ms").isIntegralNumber() || !info.path("duration_ms").canConvertToLong()
                || info.path("duration_ms").longValue() <= 0 || !text(info, "video_codec", "h264")) {
            throw invalidManifest();
        }
        JsonNode audio = info.path("audio_codec");
        // The audio codec must be absent, null, or exactly "aac".
        if (!((audio.isNull() || audio.isMissingNode()) || (audio.isString() && "aac".equals(audio.stringValue())))) {
            throw invalidManifest();
        }
        JsonNode frameRate = info.path("frame_rate");
        // A missing or null frame_rate counts as 0 fps. A non-numeric value becomes NaN, which the
        // next check rejects. An explicit numeric 0 is also rejected, so only absence means an
        // unknown rate.
        double fps = frameRate.isNull() || frameRate.isMissingNode() ? 0.0
                : frameRate.isNumber() ? frameRate.doubleValue() : Double.NaN;
        if (!Double.isFinite(fps) || fps < 0 || (!frameRate.isNull() && !frameRate.isMissingNode() && fps == 0.0)) {
            throw invalidManifest();
        }
        // The tolerance for each part is the larger of 100 ms and two frames rounded up. At 25
        // fps, ceil(2000/25) = 80, so 100 ms applies; at 10 fps it is 200 ms; with no frame rate
        // it is 100 ms.
        double ffmpegTolerance = fps > 0 ? Math.max(100.0, Math.ceil(2_000.0 / fps)) : 100.0;
        // With parts present the durations are summed. Example: [0,4000] and [10000,13000] give
        // 7000 ms.
        long authorizedDuration = export.parts().isEmpty()
                ? export.endMs() - export.startMs()
                : export.parts().stream().mapToLong(part -> part.endMs() - part.startMs()).sum();
        // The tolerance is multiplied by the part count, with a minimum of 1. With the two parts
        // above at 10 fps, any reported duration from 6600 to 7400 ms passes.
        if (Math.abs(info.path("duration_ms").longValue() - authorizedDuration)
                > ffmpegTolerance * Math.max(1, export.parts().size())) {
            throw invalidManifest();
        }
        if (export.captionRender() != null) {
            // Re-validate the render spec before trusting any witness field.
            JsonNode render = export.captionRender();
            try {
                // Any runtime exception from CaptionRenderSpec.validate is reported as
                // INVALID_MANIFEST.
                CaptionRenderSpec.validate(render);
            } catch (RuntimeException ignored) {
                throw invalidManifest();
            }
            // Width and height in media_info must equal the render spec's output.width and
            // output.height exactly.
            if (!longInteger(info, "width", render.path("output").path("width").longValue())
                    || !longInteger(info, "height", render.path("output").path("height").longValue())) {
                throw invalidManifest();
            }
            // The render spec decides about audio. If has_audio is true, aac is required;
            // otherwise audio_codec must be absent or null. This is stricter than the general
            // audio check above.
            if (render.path("input_media").path("has_audio").booleanValue()) {
                if (!text(info, "audio_codec", "aac")) throw invalidManifest();
            } else if (!(audio.isNull() || audio.isMissingNode())) {
                throw invalidManifest();
            }
            // The central check has already required a caption_render_info entry for captioned
            // exports; here its file is read again under a 1 MiB cap.
            VerifiedArtifact renderArtifact = manifest.artifacts().stream()
                    .filter(artifact -> artifact.kind().equals("caption_render_info")).findFirst()
                    .orElseThrow(ArtifactVerifier::invalidManifest);
            JsonNode renderInfo;
            try {
                renderInfo = JSON.readTree(verifiedBytes(renderArtifact.key(), renderArtifact.sha256(),
                        expected.attemptPrefix(), 1_048_576));
                // The call to CaptionRenderSpec.fields runs inside the try, so any exception it
                // raises also becomes INVALID_MANIFEST.
                CaptionRenderSpec.fields(renderInfo,
                        Set.of("schema_version", "caption_render_hash", "caption_render"));
            } catch (JobException known) {
                throw known;
            } catch (RuntimeException ignored) {
                throw invalidManifest();
            }
            // The witness must have schema_version 1 and repeat the expected render hash. Its
            // caption_render must equal the expected spec when both are passed through
            // ClipRequestService.canonicalJson.
            if (!integer(renderInfo, "schema_version", 1)
                    || !text(renderInfo, "caption_render_hash", export.captionRenderHash())
                    || !ClipRequestService.canonicalJson(renderInfo.path("caption_render"))
                            .equals(ClipRequestService.canonicalJson(render))) {
                throw invalidManifest();
            }
        }
        return manifest;
    }

    /**
     * This and the next two overloads only supply defaults: no export, no specialised kind, no
     * caller-verified clip, and audio always re-read.
     */
    private VerifiedManifest verifyManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected, ExportIdentity export) {
        return verifyManifest(manifestKey, manifestHash, expected, export, null);
    }

    private VerifiedManifest verifyManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected, ExportIdentity export, String specializedDataKind) {
        return verifyManifest(manifestKey, manifestHash, expected, export,
                specializedDataKind, null, 0L);
    }

    private VerifiedManifest verifyManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected, ExportIdentity export, String specializedDataKind,
            String verifiedClipSha256, long verifiedClipSizeBytes) {
        return verifyManifest(manifestKey, manifestHash, expected, export, specializedDataKind,
                verifiedClipSha256, verifiedClipSizeBytes, false);
    }

    /**
     * Reads a MEDIA manifest while trusting its audio artifact's hash reference
     * without re-reading the audio file.
     */
    VerifiedManifest readAcceptedMediaManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected) {
        // Package-private path for MEDIA manifests. The audio entry's key is still confined by
        // prefix and its hash format is checked, but the file is not opened, so the recorded size
        // is 0.
        if (expected == null || !"MEDIA".equals(expected.stageType())) throw invalidReference();
        return verifyManifest(manifestKey, manifestHash, expected, null, null, null, 0L, true);
    }

    private VerifiedManifest verifyManifest(String manifestKey, String manifestHash,
            ManifestIdentity expected, ExportIdentity export, String specializedDataKind,
            String verifiedClipSha256, long verifiedClipSizeBytes, boolean trustAcceptedAudio) {
        // A manifest may only be the fixed root-level file in the caller's attempt.
        if (expected == null || !expected.attemptPrefix().concat("manifest.json").equals(manifestKey)) {
            throw invalidReference();
        }
        // The hash and the 1 MiB cap apply to the raw bytes before any parsing.
        byte[] bytes = verifiedBytes(manifestKey, manifestHash, expected.attemptPrefix(), MAX_MANIFEST_BYTES);

        JsonNode manifest;
        try {
            manifest = JSON.readTree(bytes);
        } catch (RuntimeException invalid) {
            throw invalidManifest();
        }
        // Only schema_version 1 is accepted, as an integer and not as 1.0 or a string.
        if (manifest == null || !manifest.isObject() || !integer(manifest, "schema_version", 1)) {
            throw invalidManifest();
        }
        // Every engine-owned identity field must be echoed exactly. A mismatch is reported as 409
        // ARTIFACT_IDENTITY_MISMATCH, while a malformed manifest gets 400.
        if (!text(manifest, "job_id", expected.jobId())
                || !text(manifest, "video_id", expected.videoId())
                || !integer(manifest, "analysis_generation", expected.generation())
                || !text(manifest, "stage_id", expected.stageId())
                || !text(manifest, "stage_type", expected.stageType())
                || !integer(manifest, "attempt", expected.attempt())
                || !text(manifest, "run_token", expected.runToken())
                || !text(manifest, "input_sha256", expected.sourceHash())) {
            throw error(HttpStatus.CONFLICT, "ARTIFACT_IDENTITY_MISMATCH",
                    "Artifact identity does not match this execution");
        }
        // An export manifest must be CONFIRMED and say reviewed_export or captioned_export,
        // depending on whether a caption render is expected. Every other stage must publish a
        // DRAFT model_result.
        if ("EXPORT_CLIP".equals(expected.stageType())) {
            if (export == null
                    || !text(manifest, "data_kind", export.captionRender() == null
                            ? "reviewed_export" : "captioned_export")
                    || !text(manifest, "review_status", "CONFIRMED")) {
                throw invalidManifest();
            }
            if (export.captionRender() != null) {
                // A captioned export must use profile h264-aac-burn-v1 and render_mode CAPTIONED
                // and repeat the render hash. The expected hash must also equal
                // ClipRequestService.sha of the canonical spec, so a caller whose hash disagrees
                // with its own spec is rejected as well.
                if (!"h264-aac-burn-v1".equals(export.encodingProfile())
                        || !text(manifest, "render_mode", "CAPTIONED")
                        || !text(manifest, "caption_render_hash", export.captionRenderHash())
                        || !export.captionRenderHash().equals(ClipRequestService.sha(
                                ClipRequestService.canonicalJson(export.captionRender())))) {
                    throw invalidManifest();
                }
            } else if (manifest.has("render_mode") || manifest.has("caption_render_hash")) {
                throw invalidManifest();
            }
            // Every frozen snapshot field must be echoed; revision and time bounds are compared as
            // longs.
            if (!text(manifest, "export_id", export.exportId())
                    || !text(manifest, "clip_id", export.clipId())
                    || !longInteger(manifest, "approved_revision", export.approvedRevision())
                    || !text(manifest, "snapshot_hash", export.snapshotHash())
                    || !text(manifest, "segment_id", export.segmentId())
                    || !longInteger(manifest, "start_ms", export.startMs())
                    || !longInteger(manifest, "end_ms", export.endMs())
                    || !text(manifest, "encoding_profile", export.encodingProfile())
                    || !text(manifest, "stage_input_hash", export.stageInputHash())) {
                throw error(HttpStatus.CONFLICT, "ARTIFACT_IDENTITY_MISMATCH",
                        "Artifact identity does not match this frozen export");
            }
            // A multi-part export needs a clip request id, the same id in the manifest, and a
            // parts array of exactly the same length.
            if (!export.parts().isEmpty()) {
                JsonNode manifestParts = manifest.path("parts");
                if (export.clipRequestId() == null
                        || !text(manifest, "clip_request_id", export.clipRequestId())
                        || !manifestParts.isArray() || manifestParts.size() != export.parts().size()) {
                    throw invalidManifest();
                }
                long actualDuration = 0;
                long previousEnd = -1;
                // At most 12 parts. Because the lengths already match, this also limits
                // export.parts.
                if (manifestParts.size() > 12) throw invalidManifest();
                for (int index = 0; index < manifestParts.size(); index++) {
                    SourcePart expectedPart = export.parts().get(index);
                    // Each expected part must be non-negative, non-empty and start no earlier than
                    // the previous end, so [0,5000] followed by [5000,8000] passes but overlapping
                    // parts do not. The matching manifest part must hold exactly start_ms and
                    // end_ms with equal values.
                    if (expectedPart.startMs() < 0 || expectedPart.endMs() <= expectedPart.startMs()
                            || expectedPart.startMs() < previousEnd
                            || !longInteger(manifestParts.get(index), "start_ms", expectedPart.startMs())
                            || !longInteger(manifestParts.get(index), "end_ms", expectedPart.endMs())
                            || manifestParts.get(index).propertyNames().size() != 2) {
                        throw invalidManifest();
                    }
                    previousEnd = expectedPart.endMs();
                    // addExact throws ArithmeticException if the running sum exceeds the long
                    // range.
                    actualDuration = Math.addExact(actualDuration, expectedPart.endMs() - expectedPart.startMs());
                }
                // The manifest's duration_ms must equal the summed length, 7000 in the example
                // above.
                if (!longInteger(manifest, "duration_ms", actualDuration)) throw invalidManifest();
            } else if (manifest.has("parts") || manifest.has("clip_request_id")) {
                throw invalidManifest();
            }
        } else if (!text(manifest, "data_kind", "model_result")
                || !text(manifest, "review_status", "DRAFT")) {
            throw invalidManifest();
        }

        JsonNode entries = manifest.path("artifacts");
        // 126 equals 5 required OCR kinds, plus 120 frames, plus the optional trace. Ordinary
        // manifests are held to 1 to 64 entries.
        int maxArtifacts = 126;
        // More than 64 artifacts are accepted only as the exact closed OCR publication shape.
        if (!entries.isArray() || entries.isEmpty() || entries.size() > maxArtifacts
                || (entries.size() > 64
                        && !largeOcrPublication(entries, expected, export, specializedDataKind))) {
            throw invalidManifest();
        }
        // Applies when a rough cut verifies its clip_plan: at most 8 entries, of which up to 4 may
        // be frames named f0001.jpg to f0004.jpg under visual-frames/.
        boolean visualRoughCut = "VISUAL_ROUGH_CUT".equals(expected.stageType())
                && "clip_plan".equals(specializedDataKind);
        if (visualRoughCut && entries.size() > 8) throw invalidManifest();
        int visualRoughCutFrames = 0;
        Set<String> kinds = new HashSet<>();
        Set<String> keys = new HashSet<>();
        List<VerifiedArtifact> artifacts = new ArrayList<>();
        for (JsonNode entry : entries) {
            // Each entry needs string kind, key and sha256. Extra properties are tolerated here,
            // unlike in the large OCR shape.
            if (!entry.isObject() || !entry.path("kind").isString() || !entry.path("key").isString()
                    || !entry.path("sha256").isString()) {
                throw invalidManifest();
            }
            String kind = entry.path("kind").stringValue();
            String key = entry.path("key").stringValue();
            String sha256 = entry.path("sha256").stringValue();
            // agent_visual_frame may repeat only for the three agent stages when agent_answer is
            // being verified.
            boolean repeatedAgentVisualFrame = Set.of("AGENT_VISUAL",
                    "AGENT_VISUAL_FOCUS", "AGENT_EVIDENCE").contains(expected.stageType())
                    && "agent_answer".equals(specializedDataKind)
                    && "agent_visual_frame".equals(kind);
            boolean stageFrameKind = visualRoughCut && "clip_visual_frame".equals(kind);
            if (stageFrameKind) {
                visualRoughCutFrames++;
                if (visualRoughCutFrames > 4
                        || !key.startsWith(expected.attemptPrefix())
                        || !key.substring(expected.attemptPrefix().length())
                                .matches("visual-frames/f000[1-4]\\.jpg")) throw invalidManifest();
            }
            // A clip_visual_frame is refused anywhere outside the rough-cut clip_plan case.
            if ("clip_visual_frame".equals(kind) && !stageFrameKind) throw invalidManifest();
            // Because && binds tighter than ||, this rejects a kind that breaks the pattern, a
            // repeated kind that the frame rules do not excuse, a repeated key, or the manifest
            // listing itself.
            if (!kind.matches("[a-z][a-z0-9_]{0,63}") || !kinds.add(kind)
                    && !repeatedAgentVisualFrame && !stageFrameKind
                    || !keys.add(key) || key.equals(manifestKey)) {
                throw invalidManifest();
            }
            long size;
            if (verifiedClipSha256 != null && "clip".equals(kind)) {
                // The clip's hash and size were established by the caller; only the
                // key prefix and the manifest's hash reference are rechecked here.
                validateArtifactKey(key, expected.attemptPrefix());
                if (!verifiedClipSha256.equals(sha256)) throw hashMismatch();
                size = verifiedClipSizeBytes;
            } else if (trustAcceptedAudio && "audio".equals(kind)) {
                validateArtifactKey(key, expected.attemptPrefix());
                requireHash(sha256);
                size = 0;   // Accepted audio is not re-read, so its size is not recorded.
            } else {
                // Frame artifacts carry a per-file cap; other artifacts are only hashed.
                size = verifyFile(key, sha256, expected.attemptPrefix(),
                        repeatedAgentVisualFrame || stageFrameKind
                                ? 1_048_576L : Long.MAX_VALUE);
            }
            // Entries keep manifest order, so callers that take the first entry of a kind get the
            // first one listed.
            artifacts.add(new VerifiedArtifact(kind, key, sha256, size));
        }
        // The required set is either the stage's REQUIRED_KINDS entry or the single specialised
        // kind.
        if (!kinds.containsAll(specializedDataKind == null
                ? REQUIRED_KINDS.get(expected.stageType()) : Set.of(specializedDataKind))) {
            throw invalidManifest();
        }
        // A captioned export must also list caption_render_info, which the export check reads
        // afterwards.
        if (export != null && export.captionRender() != null
                && !kinds.contains("caption_render_info")) throw invalidManifest();
        return new VerifiedManifest(artifacts);
    }

    private static boolean largeOcrPublication(JsonNode entries, ManifestIdentity expected,
            ExportIdentity export, String specializedDataKind) {
        // Only a plain SEGMENT manifest, with no export and no specialised kind, may use the large
        // shape.
        if (export != null || specializedDataKind != null || !"SEGMENT".equals(expected.stageType())) {
            return false;
        }
        Set<String> kinds = new HashSet<>();
        Set<Integer> frames = new HashSet<>();
        String prefix = expected.attemptPrefix();
        for (JsonNode entry : entries) {
            // Exactly kind/key/sha256 keeps the published contract closed.
            if (!entry.isObject() || !entry.propertyNames().equals(Set.of("kind", "key", "sha256"))
                    || !entry.path("kind").isString() || !entry.path("key").isString()) {
                return false;
            }
            String kind = entry.path("kind").stringValue();
            String key = entry.path("key").stringValue();
            if (!kinds.add(kind)) return false;
            // Fixed kinds must sit at their exact path. Any other kind must be ocr_frame_NNNNNN,
            // with its key at ocr/frames/ocr_NNNNNN.jpg.
            String fixedFile = OCR_PUBLICATION_FILES.get(kind);
            if (fixedFile != null) {
                if (!key.equals(prefix + fixedFile)) return false;
            } else {
                if (!kind.matches("ocr_frame_[0-9]{6}")) return false;
                String digits = kind.substring("ocr_frame_".length());
                // The regex allows exactly six digits, so parseInt cannot overflow.
                // ocr_frame_000000 gives 0 and is refused below.
                int index = Integer.parseInt(digits);
                if (index < 1 || index > 120 || !frames.add(index)
                        || !key.equals(prefix + "ocr/frames/ocr_" + digits + ".jpg")) return false;
            }
        }
        // All five required kinds and at least one frame must be present.
        if (!kinds.containsAll(OCR_REQUIRED_KINDS) || frames.isEmpty()) return false;
        // Frame numbers must form a contiguous run starting at 1.
        for (int index = 1; index <= frames.size(); index++) if (!frames.contains(index)) return false;
        // Example: the 5 required kinds, frames 1 to 70 and a trace give 76 entries.
        return entries.size() == OCR_REQUIRED_KINDS.size() + frames.size()
                + (kinds.contains("text_execution_trace") ? 1 : 0);
    }

    /** The key must be attempt-owned and match the given checkpoint hash. */
    public void verifyCheckpoint(String checkpointKey, String sha256, ManifestIdentity expected) {
        // Confines and hashes a checkpoint under this attempt with a 4 MiB cap; returns nothing
        // and only throws on failure.
        if (expected == null) {
            throw invalidReference();
        }
        verifyFile(checkpointKey, sha256, expected.attemptPrefix(), MAX_CHECKPOINT_BYTES);
    }

    /**
     * Verify an append-only fixed-window ASR checkpoint. The checkpoint must come from
     * this attempt, match its SHA-256, and describe the same media and stage input.
     */
    JobModels.AsrChunkProgress verifyAsrChunkCheckpoint(String checkpointKey, String sha256,
            ManifestIdentity expected, String stageInputHash, String previousKey,
            String previousSha256) {
        // executionPrefix covers every attempt of this stage, while expectedPrefix is this
        // attempt's asr-chunks/ directory. The new checkpoint must sit directly in that directory.
        String executionPrefix = "jobs/" + expected.jobId() + "/stages/"
                + expected.stageId() + "/attempts/";
        String expectedPrefix = expected.attemptPrefix() + "asr-chunks/";
        if (!checkpointKey.matches(Pattern.quote(expectedPrefix)
                + "checkpoint-[a-f0-9]{32}\\.json")) {
            throw invalidAsrCheckpoint();
        }
        // Checks the shape, plan and audio binding of the new checkpoint before it is compared
        // with any predecessor.
        JsonNode checkpoint = readAsrCheckpoint(checkpointKey, sha256, expectedPrefix,
                expected.sourceHash(), stageInputHash);
        JsonNode acceptedReferences = checkpoint.path("completed");
        int previousCount = 0;
        // A previous checkpoint may come from any attempt of this stage; its plan fields
        // and completed prefix must carry over unchanged.
        if (previousKey != null) {
            // The predecessor may come from any attempt number and run token of the same job and
            // stage.
            if (!previousKey.matches(Pattern.quote(executionPrefix)
                    + "[1-9][0-9]*/" + "[A-Za-z0-9_-]{16,64}"
                    + "/asr-chunks/checkpoint-[a-f0-9]{32}\\.json")) {
                throw invalidAsrCheckpoint();
            }
            JsonNode previous = readAsrCheckpoint(previousKey, previousSha256,
                    executionPrefix, expected.sourceHash(), stageInputHash);
            // Every plan field must be identical, so strategy, hashes, duration, frame count and
            // chunk count cannot change between checkpoints.
            for (String field : ASR_CHECKPOINT_FIELDS) {
                if (!"completed".equals(field) && !checkpoint.path(field).equals(previous.path(field))) {
                    throw invalidAsrCheckpoint();
                }
            }
            JsonNode previousReferences = previous.path("completed");
            previousCount = previousReferences.size();
            // Every reference of the predecessor must reappear unchanged at the same index.
            for (int index = 0; index < previousCount; index++) {
                if (!previousReferences.path(index).equals(acceptedReferences.path(index))) {
                    throw invalidAsrCheckpoint();
                }
            }
        }
        // Exactly one reference is appended. Example: a predecessor with 2 entries requires 3
        // here, and the new one must point at asr-chunks/c_003/completed-<32 hex>.json in this
        // attempt. With no predecessor, a single entry in c_001 is required.
        if (acceptedReferences.size() != previousCount + 1) throw invalidAsrCheckpoint();
        JsonNode reference = acceptedReferences.path(previousCount);
        String chunkPrefix = expectedPrefix + String.format(Locale.ROOT, "c_%03d/", previousCount + 1);
        // asText on a missing key yields an empty string, which fails the regex.
        String referencedKey = reference.path("key").asText();
        if (!referencedKey.matches(Pattern.quote(chunkPrefix) + "completed-[a-f0-9]{32}\\.json")) {
            throw invalidAsrCheckpoint();
        }
        // Only the newly appended transcript is hashed, with a 4 MiB cap, inside its own chunk
        // directory.
        verifyFile(referencedKey, reference.path("sha256").asText(), chunkPrefix,
                MAX_ASR_CHUNK_TRANSCRIPT_BYTES);
        // Returns the completed count and the planned chunk count.
        return new JobModels.AsrChunkProgress(acceptedReferences.size(),
                checkpoint.path("chunk_count").intValue());
    }

    private JsonNode readAsrCheckpoint(String checkpointKey, String sha256, String expectedPrefix,
            String sourceSha256, String stageInputHash) {
        JsonNode checkpoint;
        try {
            // Parsed with a 16 KiB cap; storage errors keep their codes, and every other failure
            // becomes INVALID_ASR_CHUNK_CHECKPOINT.
            checkpoint = JSON.readTree(verifiedBytes(checkpointKey, sha256,
                    expectedPrefix, MAX_ASR_CHUNK_CHECKPOINT_BYTES));
        } catch (JobException known) {
            throw known;
        } catch (RuntimeException ignored) {
            throw invalidAsrCheckpoint();
        }
        // The property set must match exactly. The strategy is fixed_15min_v1, the video hash and
        // stage input must match the caller's, and audio_sha256 must be 64 lower-case hex digits.
        if (checkpoint == null || !checkpoint.isObject()
                || !checkpoint.propertyNames().equals(ASR_CHECKPOINT_FIELDS)
                || !text(checkpoint, "strategy", "fixed_15min_v1")
                || !text(checkpoint, "video_sha256", sourceSha256)
                || !text(checkpoint, "stage_input_hash", stageInputHash)
                || !validAsrDigest(checkpoint.path("audio_sha256"))) {
            throw invalidAsrCheckpoint();
        }
        JsonNode duration = checkpoint.path("duration_ms");
        JsonNode frames = checkpoint.path("frame_count");
        JsonNode chunkCount = checkpoint.path("chunk_count");
        // The duration must be between 1 and 9,000,000 ms, and frame_count at least 1.
        if (!duration.isIntegralNumber() || !duration.canConvertToLong()
                || duration.longValue() < 1 || duration.longValue() > 9_000_000L
                || !frames.isIntegralNumber() || !frames.canConvertToLong() || frames.longValue() < 1
                || !chunkCount.isIntegralNumber() || !chunkCount.canConvertToInt()) {
            throw invalidAsrCheckpoint();
        }
        // Example: 1,800,001 ms allows 28,800,016 frames. With frame_count 28,800,000, covered is
        // 28,800,000, and (28,800,000 - 1) / 14,400,000 + 1 gives 2 chunks. The 9,000,000 ms cap
        // limits a plan to 10 chunks.
        long covered = Math.min(frames.longValue(), duration.longValue() * ASR_FRAMES_PER_MS);
        long expectedChunks = (covered - 1) / (ASR_CHUNK_MS * ASR_FRAMES_PER_MS) + 1;
        JsonNode acceptedReferences = checkpoint.path("completed");
        // chunk_count must equal the derived value, and completed must hold from 1 to chunk_count
        // references.
        if (chunkCount.intValue() != expectedChunks || !acceptedReferences.isArray()
                || acceptedReferences.size() < 1
                || acceptedReferences.size() > chunkCount.intValue()) {
            throw invalidAsrCheckpoint();
        }
        for (int index = 0; index < acceptedReferences.size(); index++) {
            JsonNode reference = acceptedReferences.path(index);
            // Each reference needs exactly index, round, key and sha256, with index equal to its
            // position and round 0 or 1. The key format is checked only for the newest reference.
            if (!reference.isObject()
                    || !reference.propertyNames().equals(Set.of("index", "round", "key", "sha256"))
                    || !integer(reference, "index", index)
                    || (!integer(reference, "round", 0) && !integer(reference, "round", 1))
                    || !reference.path("key").isString()
                    || !validAsrDigest(reference.path("sha256"))) {
                throw invalidAsrCheckpoint();
            }
        }
        return checkpoint;
    }

    private static boolean validAsrDigest(JsonNode value) {
        // Accepts lower-case hex only.
        return value.isString() && value.asText().matches("[a-f0-9]{64}");
    }

    private static JobException invalidAsrCheckpoint() {
        // One 409 code covers every ASR checkpoint failure, whatever the field.
        return new JobException(HttpStatus.CONFLICT, "INVALID_ASR_CHUNK_CHECKPOINT",
                "ASR checkpoint must append one verified chunk for the same audio plan");
    }


    /**
     * Hashes the whole file with no size cap, then runs confinedFile again to return its current
     * real path.
     */
    public Path verifiedArtifactPath(String artifactKey, String sha256, ManifestIdentity expected) {
        if (expected == null) {
            throw invalidReference();
        }
        verifyFile(artifactKey, sha256, expected.attemptPrefix(), Long.MAX_VALUE);
        return confinedFile(artifactKey, expected.attemptPrefix());
    }

    JsonNode readLocalWhisperCheckpointJson(String artifactKey, String sha256,
            String allowedPrefix, boolean chunk) {
        // Chunk files may be up to 4 MiB and checkpoints up to 16 KiB. The prefix is supplied by
        // the caller, and parse failures map to LocalWhisperCheckpoint.invalid().
        int maximum = chunk ? MAX_ASR_CHUNK_TRANSCRIPT_BYTES : MAX_ASR_CHUNK_CHECKPOINT_BYTES;
        try {
            return JSON.readTree(verifiedBytes(artifactKey, sha256, allowedPrefix, maximum));
        } catch (JobException known) {
            throw known;
        } catch (RuntimeException ignored) {
            throw LocalWhisperCheckpoint.invalid();
        }
    }

    /** Verifies a raw provider response stored under the attempt's provider-responses directory. */
    public void verifyProviderResponse(String artifactKey, String sha256, String allowedPrefix) {
        // String.matches needs the whole prefix to fit ATTEMPT_PREFIX. The file must then sit
        // under provider-responses/ and be at most 16 MiB.
        if (allowedPrefix == null || !allowedPrefix.matches(ATTEMPT_PREFIX)) throw invalidReference();
        verifyFile(artifactKey, sha256, allowedPrefix + "provider-responses/", MAX_RESPONSE_BYTES);
    }

    /** Read a bounded JSON object through the same hash-before-interpretation boundary. */
    public JsonNode readAnalysisResult(String manifestKey, String manifestHash, ManifestIdentity expected) {
        // Uses the generic check, so every kind the stage requires must be present, not only
        // analysis_result.
        if (expected == null || !Set.of("SEGMENT", "TIMELINE").contains(expected.stageType())) {
            throw invalidReference();
        }
        VerifiedManifest manifest = verifyManifest(manifestKey, manifestHash, expected);
        VerifiedArtifact artifact = manifest.artifacts().stream()
                .filter(candidate -> candidate.kind().equals("analysis_result"))
                .findFirst()
                .orElseThrow(ArtifactVerifier::invalidManifest);
        // Read again with the 8 MiB analysis cap, even though the manifest check already hashed
        // the file without a cap.
        byte[] bytes = verifiedBytes(artifact.key(), artifact.sha256(),
                expected.attemptPrefix(), MAX_ANALYSIS_BYTES);
        JsonNode result;
        try {
            result = JSON.readTree(bytes);
        } catch (RuntimeException invalid) {
            throw invalidAnalysis();
        }
        // Rejects valid JSON that is not an object, such as an array or a number.
        if (result == null || !result.isObject()) throw invalidAnalysis();
        return result;
    }

    /**
     * Order of steps: check the hash format, confine the key, open without following links, check
     * the size, read one byte past the cap, compare the digest, then confine again. The bytes are
     * returned only after the digest matches.
     */
    private byte[] verifiedBytes(String artifactKey, String expectedSha256, String allowedPrefix, int maximum) {
        requireHash(expectedSha256);
        Path file = confinedFile(artifactKey, allowedPrefix);
        try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.size(file) > maximum) throw tooLarge();
            byte[] bytes = input.readNBytes(maximum + 1);
            if (bytes.length > maximum) throw tooLarge();
            // The expected hash is lower-case, so it is compared with HexFormat's default
            // lower-case output.
            if (!expectedSha256.equals(HexFormat.of().formatHex(digest().digest(bytes)))) throw hashMismatch();
            if (!file.equals(confinedFile(artifactKey, allowedPrefix))) throw unsafeReference();
            return bytes;
        } catch (NoSuchFileException missing) {
            throw notFound();
        } catch (IOException unreadable) {
            throw unreadable();
        }
    }

    /** Streams the file through SHA-256 and returns its size. */
    private long verifyFile(String artifactKey, String expectedSha256, String allowedPrefix, long maximum) {
        requireHash(expectedSha256);
        Path file = confinedFile(artifactKey, allowedPrefix);
        try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.size(file) > maximum) throw tooLarge();
            MessageDigest digest = digest();
            byte[] buffer = new byte[65_536];
            long total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                // A zero-length read is skipped and does not count as end of stream.
                if (read == 0) continue;
                if (total > maximum - read) throw tooLarge();
                total += read;
                digest.update(buffer, 0, read);
            }
            if (!expectedSha256.equals(HexFormat.of().formatHex(digest.digest()))) {
                throw hashMismatch();
            }
            if (!file.equals(confinedFile(artifactKey, allowedPrefix))) {
                throw unsafeReference();
            }
            return total;
        } catch (NoSuchFileException missing) {
            throw notFound();
        } catch (IOException unreadable) {
            throw unreadable();
        }
    }

    /**
     * Keys may be at most 512 characters from [A-Za-z0-9_./-], must start with the prefix and must
     * be longer than it.
     */
    private static void validateArtifactKey(String artifactKey, String allowedPrefix) {
        if (artifactKey == null || artifactKey.length() > 512
                || !artifactKey.matches("[A-Za-z0-9_./-]+")
                || allowedPrefix == null || !artifactKey.startsWith(allowedPrefix)
                || artifactKey.length() == allowedPrefix.length()) {
            throw invalidReference();
        }
        // The -1 limit keeps trailing empty parts, so keys such as a//b or a/b/ are rejected,
        // along with any . or .. component.
        for (String part : artifactKey.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw invalidReference();
        }
    }

    private Path confinedFile(String artifactKey, String allowedPrefix) {
        validateArtifactKey(artifactKey, allowedPrefix);
        try {
            // The real root is computed on every call, so links inside the configured root are
            // resolved at the time of use.
            Path root = configuredRoot.toRealPath();
            Path lexical = root.resolve(artifactKey).normalize();
            Path allowed = root.resolve(allowedPrefix).normalize();
            // Lexical containment is checked first, against both the allowed prefix and the root.
            if (!lexical.startsWith(allowed) || !lexical.startsWith(root)) throw invalidReference();

            // Walks each component from the root. isSymbolicLink does not follow links, so any
            // link on the path is refused, even one whose target stays inside the root.
            Path probe = root;
            for (Path component : root.relativize(lexical)) {
                probe = probe.resolve(component);
                if (Files.isSymbolicLink(probe)) throw unsafeReference();
            }
            // toRealPath throws NoSuchFileException for a missing file, which is mapped to 409
            // ARTIFACT_NOT_FOUND.
            Path resolved = lexical.toRealPath();
            if (!resolved.startsWith(root) || !resolved.startsWith(allowed)) throw unsafeReference();
            // Only regular files pass; directories and special files are reported as invalid
            // references.
            if (!Files.isRegularFile(resolved, LinkOption.NOFOLLOW_LINKS)) throw invalidReference();
            return resolved;
        } catch (NoSuchFileException missing) {
            throw notFound();
        } catch (InvalidPathException invalid) {
            throw invalidReference();
        } catch (IOException unreadable) {
            throw unreadable();
        }
    }

    private static boolean validUuid(String value) {
        try {
            // UUID.fromString also accepts non-canonical text, such as upper-case or unpadded
            // groups. Comparing with toString therefore keeps only the canonical lower-case form.
            return value != null && UUID.fromString(value).toString().equals(value);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static boolean text(JsonNode object, String field, String expected) {
        JsonNode value = object.path(field);
        // A missing field is a missing node, not a string, so it never matches. The expected value
        // must not be null.
        return value.isString() && expected.equals(value.stringValue());
    }

    private static boolean integer(JsonNode object, String field, int expected) {
        JsonNode value = object.path(field);
        // isIntegralNumber rejects 1.0, and canConvertToInt rejects numbers outside the int range.
        return value.isIntegralNumber() && value.canConvertToInt()
                && value.intValue() == expected;
    }

    private static boolean longInteger(JsonNode object, String field, long expected) {
        JsonNode value = object.path(field);
        return value.isIntegralNumber() && value.canConvertToLong()
                && value.longValue() == expected;
    }

    private static void requireHash(String sha256) {
        // Upper-case hex is refused as an invalid reference before any file is opened.
        if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) throw invalidReference();
    }

    private static MessageDigest digest() {
        try {
            // Every Java platform must provide SHA-256, so this catch is not expected to run.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException("SHA-256 is unavailable", unavailable);
        }
    }

    /**
     * Malformed references, manifests and oversized files use 400; hash, identity, presence and
     * read failures use 409.
     */
    private static JobException invalidReference() {
        return error(HttpStatus.BAD_REQUEST, "INVALID_ARTIFACT_REFERENCE",
                "Artifact must be a safe relative reference inside its execution directory");
    }

    private static JobException unsafeReference() {
        return error(HttpStatus.BAD_REQUEST, "UNSAFE_ARTIFACT_REFERENCE",
                "Artifact reference crosses a storage boundary or symbolic link");
    }

    private static JobException invalidManifest() {
        return error(HttpStatus.BAD_REQUEST, "INVALID_MANIFEST",
                "Manifest structure, required artifacts or draft provenance is invalid");
    }

    private static JobException invalidAnalysis() {
        return error(HttpStatus.BAD_REQUEST, "INVALID_ANALYSIS_RESULT",
                "Analysis result must be a valid JSON object");
    }

    private static JobException tooLarge() {
        return error(HttpStatus.BAD_REQUEST, "ARTIFACT_TOO_LARGE",
                "Artifact exceeds the permitted size");
    }

    private static JobException hashMismatch() {
        return error(HttpStatus.CONFLICT, "ARTIFACT_HASH_MISMATCH",
                "Stored artifact does not match its SHA-256 reference");
    }

    private static JobException notFound() {
        return error(HttpStatus.CONFLICT, "ARTIFACT_NOT_FOUND",
                "Referenced artifact is not present in shared storage");
    }

    private static JobException unreadable() {
        return error(HttpStatus.CONFLICT, "ARTIFACT_UNREADABLE",
                "Referenced artifact could not be read from shared storage");
    }

    /**
     * Single factory through which every error in this class is built.
     */
    private static JobException error(HttpStatus status, String code, String message) {
        return new JobException(status, code, message);
    }
}
