/*
 * Validates the chunk-by-chunk checkpoints written while local Whisper transcribes. Each instance
 * binds the verifier, the stage identity, the stage row holding the last accepted checkpoint key,
 * hash and progress, and the source audio. append accepts a new checkpoint only if it extends the
 * accepted one by exactly one chunk, with unchanged metadata, and returns the new progress.
 * verifyReplay rechecks the accepted checkpoint. verifyPublication demands that every chunk is
 * done and that the published rows equal the rows rebuilt from those chunks. All failures throw
 * invalid().
 */
package io.sylero.jobs;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.JsonNodeFactory;

final class LocalWhisperCheckpoint {
    private static final String STRATEGY = "local_whisper_checkpoint_v1";
    /**
     * Checkpoint files sit directly in this directory under an attempt prefix, and chunk files sit
     * in cNNN/ subdirectories of it.
     */
    private static final String DIRECTORY = "asr-local/";
    private static final Pattern CHECKPOINT_FILENAME =
            Pattern.compile("checkpoint-[a-f0-9]{32}\\.json");
    private static final Pattern CHUNK_FILENAME =
            Pattern.compile("completed-[a-f0-9]{32}\\.json");
    /**
     * This matches the run token segment of a key, 16–64 URL-safe characters.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{16,64}");
    /**
     * A checkpoint object must have exactly these keys.
     */
    private static final Set<String> FIELDS = Set.of("schema_version", "strategy", "video_sha256",
            "audio_sha256", "stage_input_hash", "binary_sha256", "model_sha256", "language",
            "duration_ms", "frame_count", "chunk_seconds", "chunk_count", "completed");
    private static final Set<String> CHUNK_FIELDS = Set.of("index", "key", "sha256");

    private final ArtifactVerifier verifier;
    private final ArtifactVerifier.ManifestIdentity identity;
    private final JobModels.StageRow stage;
    private final LocalWhisperAsr.Source source;
    /**
     * Every referenced key must lie under this prefix, which lets checkpoints and chunks from
     * earlier attempts of the same stage be reused.
     */
    private final String stagePrefix;

    /**
     * frames is frame_count, and total is the chunk count derived from it.
     */
    private record Document(JsonNode metadata, JsonNode completed, long frames, int total) {
    }

    LocalWhisperCheckpoint(
            ArtifactVerifier verifier,
            ArtifactVerifier.ManifestIdentity identity,
            JobModels.StageRow stage,
            LocalWhisperAsr.Source source
    ) {
        this.verifier = verifier;
        this.identity = identity;
        this.stage = stage;
        this.source = source;
        stagePrefix = "jobs/" + identity.jobId() + "/stages/" + identity.stageId() + "/attempts/";
    }

    /**
     * The new checkpoint itself must be in the current attempt's directory, although read would
     * also accept an earlier attempt.
     */
    JobModels.AsrChunkProgress append(String key, String hash) {
        if (!matchesFile(key, identity.attemptPrefix() + DIRECTORY, CHECKPOINT_FILENAME)) {
            throw invalid();
        }
        Document current = read(key, hash);
        Document previous = accepted();
        // With nothing accepted yet, the first append must carry exactly one completed chunk.
        int retained = previous == null ? 0 : previous.completed().size();
        // Each append adds exactly one completed chunk to the accepted prefix.
        if (current.completed().size() != retained + 1) {
            throw invalid();
        }
        // Every metadata field except completed must match the accepted checkpoint through
        // JsonNode equality, so strategy, hashes, language, duration and counts stay fixed.
        if (previous != null) {
            for (String field : FIELDS) {
                if (!"completed".equals(field) && !current.metadata().path(field)
                        .equals(previous.metadata().path(field))) {
                    throw invalid();
                }
            }
        }
        // The already-accepted chunk references must reappear unchanged and in the same positions.
        for (int index = 0; index < retained; index++) {
            if (!current.completed().path(index).equals(previous.completed().path(index))) {
                throw invalid();
            }
        }
        // The newly added chunk must be written by the current attempt in the next directory; with
        // 2 retained it must be in c003/.
        String currentChunkDirectory = identity.attemptPrefix() + DIRECTORY
                + chunkDirectory(retained);
        if (!matchesFile(current.completed().path(retained).path("key").asText(),
                currentChunkDirectory, CHUNK_FILENAME)) {
            throw invalid();
        }
        // The completed chunks must reconstruct a valid, time-ordered
        // transcript prefix.
        readRows(current);
        return new JobModels.AsrChunkProgress(current.completed().size(), current.total());
    }

    /**
     * Replay needs an accepted checkpoint and fails without one.
     */
    void verifyReplay() {
        Document previous = accepted();
        if (previous == null) {
            throw invalid();
        }
        readRows(previous);
    }

    void verifyPublication(LocalWhisperAsr.Publication publication) {
        Document previous = accepted();
        // Publication is allowed only once completed covers every chunk.
        if (previous == null || previous.completed().size() != previous.total()) {
            throw invalid();
        }
        // These runtime fields must equal the checkpoint's values, so the publication used the
        // same binary, model, audio, language and chunk size.
        for (String field : Set.of("binary_sha256", "model_sha256", "audio_sha256",
                "language", "chunk_seconds")) {
            if (!publication.runtime().path(field).equals(previous.metadata().path(field))) {
                throw invalid();
            }
        }
        // Rebuilt rows receive global 1-based ids in the same way verify assigns them, so equality
        // means the same rows in the same order with identical fields.
        if (!publication.rows().equals(readRows(previous))) {
            throw invalid();
        }
    }

    /**
     * The three stage columns must be all null, meaning nothing is accepted, or fully consistent
     * with the checkpoint they point to.
     */
    private Document accepted() {
        if (stage.checkpointKey() == null) {
            if (stage.checkpointHash() != null || stage.asrChunkProgress() != null) {
                throw invalid();
            }
            return null;
        }
        Document previous = read(stage.checkpointKey(), stage.checkpointHash());
        JobModels.AsrChunkProgress counts = stage.asrChunkProgress();
        if (counts == null || counts.completedChunks() != previous.completed().size()
                || counts.totalChunks() != previous.total()) {
            throw invalid();
        }
        return previous;
    }

    /**
     * The key is validated and the JSON read, then every metadata field is checked against this
     * stage's source and the fixed model. total is derived rather than trusted.
     */
    private Document read(String key, String hash) {
        String prefix = attemptPrefix(key);
        if (!matchesFile(key, prefix + DIRECTORY, CHECKPOINT_FILENAME)) {
            throw invalid();
        }
        JsonNode json = verifier.readLocalWhisperCheckpointJson(
                key, hash, prefix + DIRECTORY, false);
        if (json == null || !json.isObject() || !json.propertyNames().equals(FIELDS)) {
            throw invalid();
        }
        long frames = LocalWhisperAsr.integer(json.path("frame_count"));
        long duration = LocalWhisperAsr.integer(json.path("duration_ms"));
        JsonNode chunks = json.path("completed");
        if (!LocalWhisperAsr.text(json, "schema_version", "1.0")
                || !LocalWhisperAsr.text(json, "strategy", STRATEGY)
                || !LocalWhisperAsr.text(json, "video_sha256", identity.sourceHash())
                || !LocalWhisperAsr.text(json, "stage_input_hash", stage.inputHash())
                || !LocalWhisperAsr.text(json, "audio_sha256", source.audioHash())
                || !LocalWhisperAsr.text(json, "model_sha256", LocalWhisperAsr.MODEL_SHA256)
                || !digest(json.path("binary_sha256"))
                || !json.path("language").isString()
                || !json.path("language").asText().matches("auto|[a-z]{2,3}")
                || duration != source.durationMs() || duration < 1
                || duration > LocalWhisperAsr.MAX_AUDIO_MS
                // The 16 kHz frame count must agree with the source duration
                // to within 100 ms.
                || frames < Math.max(1L, duration * 16L - 1_600L)
                || frames > duration * 16L
                || LocalWhisperAsr.integer(json.path("chunk_seconds")) != LocalWhisperAsr.CHUNK_SECONDS) {
            throw invalid();
        }
        // A chunk holds 14,400,000 frames, so this is a ceiling division. 14,400,000 frames give 1
        // chunk and 14,400,001 give 2. frames is at least 1 here.
        int total = (int) ((frames - 1) / (LocalWhisperAsr.CHUNK_MS * 16L) + 1);
        // The completed list must be non-empty and no longer than total, and chunk_count must
        // equal the derived count.
        if (LocalWhisperAsr.integer(json.path("chunk_count")) != total || !chunks.isArray()
                || chunks.isEmpty() || chunks.size() > total) {
            throw invalid();
        }
        return new Document(json, chunks, frames, total);
    }

    /**
     * Rebuilds the transcript by reading each completed chunk in order and checking every row with
     * the same rules as verify. It enforces the utterance and text-byte limits across all chunks.
     */
    private JsonNode readRows(Document document) {
        ArrayNode rows = JsonNodeFactory.instance.arrayNode();
        int textBytes = 0;
        for (int index = 0; index < document.completed().size(); index++) {
            JsonNode ref = document.completed().path(index);
            // Each reference's index must equal its position in the array.
            if (!ref.isObject() || !ref.propertyNames().equals(CHUNK_FIELDS)
                    || LocalWhisperAsr.integer(ref.path("index")) != index
                    || !ref.path("key").isString() || !digest(ref.path("sha256"))) {
                throw invalid();
            }
            String key = ref.path("key").asText();
            String hash = ref.path("sha256").asText();
            // attemptPrefix is resolved per chunk key, so different chunks may come from different
            // attempts while still sitting in their own cNNN/ directory.
            String prefix = attemptPrefix(key) + DIRECTORY + chunkDirectory(index);
            if (!matchesFile(key, prefix, CHUNK_FILENAME)) {
                throw invalid();
            }
            JsonNode chunk = verifier.readLocalWhisperCheckpointJson(key, hash, prefix, true);
            // The utterance cap is checked before the rows are added, using the running total
            // across chunks.
            if (chunk == null || !chunk.isArray() || rows.size() + chunk.size()
                    > LocalWhisperAsr.MAX_UTTERANCES) {
                throw invalid();
            }
            // The audio end is rounded up to whole ms and capped at the chunk boundary; 16,001
            // frames give 1,001 ms.
            long chunkEnd = Math.min((document.frames() + 15) / 16,
                    (index + 1L) * LocalWhisperAsr.CHUNK_MS);
            // Starting at the chunk's own start means the first row of chunk index 1 cannot begin
            // before 900,000 ms.
            long previousEnd = index * (long) LocalWhisperAsr.CHUNK_MS;
            for (JsonNode row : chunk) {
                long start = LocalWhisperAsr.integer(row.path("start_ms"));
                long end = LocalWhisperAsr.integer(row.path("end_ms"));
                if (start < previousEnd || end <= start || end > chunkEnd
                        || !LocalWhisperAsr.validRow(row, rows.size() + 1, index + 1L)) {
                    throw invalid();
                }
                // Total cue text across all completed chunks stays within the
                // publication limit.
                if ((textBytes += LocalWhisperAsr.textBytes(row))
                        > LocalWhisperAsr.MAX_TEXT_BYTES) {
                    throw invalid();
                }
                rows.add(row);
                previousEnd = end;
            }
        }
        return rows;
    }

    /**
     * Keys must look like stagePrefix + attempt + "/" + token + "/...". The attempt must have 1–10
     * digits with no leading zero, and the token must match TOKEN. The attempt may not be later
     * than the current one, and the current attempt must use this run's token.
     */
    private String attemptPrefix(String key) {
        if (key == null || !key.startsWith(stagePrefix)) {
            throw invalid();
        }
        String[] suffix = key.substring(stagePrefix.length()).split("/", 3);
        if (suffix.length != 3 || !suffix[0].matches("[1-9][0-9]{0,9}")
                || !TOKEN.matcher(suffix[1]).matches()) {
            throw invalid();
        }
        // Ten digits at most always fit in a long.
        long attempt = Long.parseLong(suffix[0]);
        if (attempt > identity.attempt()
                || (attempt == identity.attempt() && !suffix[1].equals(identity.runToken()))) {
            throw invalid();
        }
        return stagePrefix + suffix[0] + "/" + suffix[1] + "/";
    }

    /**
     * The rest of the key must match the whole pattern, so nested paths are rejected.
     */
    private static boolean matchesFile(String key, String prefix, Pattern filename) {
        return key.startsWith(prefix) && filename.matcher(key.substring(prefix.length())).matches();
    }

    /**
     * 0 gives "c001/", and 11 gives "c012/".
     */
    private static String chunkDirectory(int zeroBased) {
        return String.format(Locale.ROOT, "c%03d/", zeroBased + 1);
    }

    private static boolean digest(JsonNode node) {
        return node.isString() && node.asText().matches("[a-f0-9]{64}");
    }

    /**
     * This error is shared by every rejection in this class.
     */
    static JobException invalid() {
        return new JobException(HttpStatus.CONFLICT, "INVALID_LOCAL_WHISPER_CHECKPOINT",
                "The local Whisper checkpoint does not match the accepted source, runtime or chunk prefix");
    }
}
