/*
 * Keeps a revisioned, human-editable copy of a model-produced topic timeline for one analysis job.
 * On first access it finds the job's single succeeded TIMELINE stage, verifies that stage's
 * manifest, validates the analysis result strictly and stores it as the review document plus
 * revision 0. A save appends a revision only when the caller's base equals the stored latest
 * revision. Confirm marks the latest revision after checking that topics are selected and do not
 * overlap, and download returns a confirmed revision together with its hashes. Every public method
 * runs in a READ COMMITTED transaction that first locks the job row with FOR UPDATE, so work on
 * one job happens one call at a time.
 */
package io.sylero.topics;

import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;
import io.sylero.review.ReviewModels;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Service
public class TopicReviewService {
    /**
     * One shared mapper reads the stored source and snapshot JSON and also writes new snapshots.
     */
    private static final JsonMapper JSON = new JsonMapper();
    /**
     * fields() compares key sets for exact equality, so an edited segment with a missing key or an
     * extra key is rejected.
     */
    private static final Set<String> EDIT_FIELDS = Set.of("id", "start_ms", "end_ms", "title", "summary", "keywords", "enabled");
    /**
     * These are the exact top-level keys of a published topic result; parseSource rejects any
     * other shape.
     */
    private static final Set<String> SOURCE_FIELDS = Set.of(
            "schema_version",
            "analysis_mode",
            "data_kind",
            "job_id",
            "video_id",
            "analysis_generation",
            "duration_ms",
            "transcript_version",
            "pipeline_version",
            "review_status",
            "provenance",
            "utterances",
            "frames",
            "segments");
    private static final Set<String> UTTERANCE_FIELDS = Set.of("utterance_id", "start_ms", "end_ms", "text", "source_chunk_id");
    private static final Set<String> TOPIC_FIELDS = Set.of(
            "segment_id",
            "title",
            "summary",
            "keywords",
            "start_ms",
            "end_ms",
            "start_utterance_id",
            "end_utterance_id",
            "audio_evidence_utterance_ids");
    private final JdbcTemplate jdbc;
    private final ArtifactVerifier artifacts;
    /**
     * Every public operation runs through this template so that the row locks and the revision
     * writes commit or roll back together.
     */
    private final TransactionTemplate tx;

    public TopicReviewService(JdbcTemplate jdbc, ArtifactVerifier artifacts, PlatformTransactionManager transactions) {
        this.jdbc = jdbc;
        this.artifacts = artifacts;
        this.tx = new TransactionTemplate(transactions);
        // Correctness comes from the FOR UPDATE row locks taken in document(), not from a stricter
        // isolation level.
        this.tx.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
    }

    /**
     * A null revision means the latest one, and a negative revision is rejected before any
     * database work. A revision number that was never written fails in content() with
     * REVIEW_REVISION_NOT_FOUND.
     */
    public TopicModels.Snapshot get(String jobId, Long revision) {
        String id = uuid(jobId);
        if (revision != null && revision < 0) throw bad("Invalid revision");
        return tx.execute(status -> {
            Document document = document(id);
            return snapshot(document, revision == null ? document.latest() : revision);
        });
    }

    /**
     * The body must hold exactly base_revision and segments. For example, with latest 3 and base 3
     * this writes revision 4 and moves latest to 4, while base 2 gives REVIEW_REVISION_CONFLICT.
     */
    public TopicModels.Snapshot save(String jobId, JsonNode body) {
        String id = uuid(jobId);
        fields(body, Set.of("base_revision", "segments"));
        long base = number(body, "base_revision");
        return tx.execute(status -> {
            Document document = document(id);
            // The check runs while the job row is locked. If two saves send the same base, the
            // second one sees the advanced latest and fails.
            current(document, base);
            // Edits are compared with the model source, not with the previous revision, so the
            // origin flags always describe how far a segment differs from the model output.
            List<TopicModels.Segment> segments = edited(array(body, "segments", 10_000), document.source());
            long next;
            try {
                // addExact stops Long.MAX_VALUE from wrapping to a negative revision.
                next = Math.addExact(base, 1);
            } catch (ArithmeticException error) {
                throw bad("Revision exhausted");
            }
            jdbc.update(
                    "INSERT INTO review_revision (job_id,revision,snapshot_json) VALUES (?,?,?)",
                    id, next, JSON.writeValueAsString(new TopicModels.Content(segments)));
            jdbc.update("UPDATE review_document SET latest_revision=? WHERE job_id=?", next, id);
            // The loaded Document still holds the old latest value, so a copy carrying next is
            // built for the returned snapshot.
            return snapshot(new Document(
                    id,
                    document.video(),
                    document.generation(),
                    document.videoHash(),
                    document.sourceHash(),
                    document.source(),
                    next), next);
        });
    }

    /**
     * Only the current latest revision can be confirmed. The check for at least one enabled topic
     * and the overlap check are repeated here, because revision 0 holds only disabled model
     * topics.
     */
    public TopicModels.Snapshot confirm(String jobId, JsonNode body) {
        String id = uuid(jobId);
        fields(body, Set.of("revision"));
        long revision = number(body, "revision");
        return tx.execute(status -> {
            Document document = document(id);
            current(document, revision);
            TopicModels.Content content = content(id, revision);
            if (content.segments().stream().noneMatch(TopicModels.Segment::enabled)) {
                throw conflict("REVIEW_EMPTY_SELECTION", "Select at least one topic before confirming");
            }
            noOverlap(content.segments());
            // The no-op duplicate update makes a repeated confirmation harmless and leaves the
            // first confirmed_at value untouched.
            jdbc.update(
                    "INSERT INTO review_confirmation (job_id,revision) VALUES (?,?) "
                            + "ON DUPLICATE KEY UPDATE revision=revision",
                    id, revision);
            return snapshot(document, revision);
        });
    }

    /**
     * Any stored revision can be downloaded, not only the latest one, but it must have a
     * confirmation row. A revision that does not exist fails with 404 before the confirmation
     * check can give 409.
     */
    public TopicModels.Confirmed download(String jobId, long revision) {
        String id = uuid(jobId);
        if (revision < 0) throw bad("Invalid revision");
        return tx.execute(status -> {
            Document document = document(id);
            TopicModels.Content content = content(id, revision);
            // The timestamp is formatted in SQL with microseconds and a literal Z suffix, and the
            // first row is used as confirmed_at.
            List<String> confirmations = jdbc.queryForList(
                            "SELECT DATE_FORMAT(confirmed_at,'%Y-%m-%dT%H:%i:%s.%fZ') FROM review_confirmation "
                                    + "WHERE job_id=? AND revision=?",
                            String.class,
                            id,
                            revision);
            if (confirmations.isEmpty()) throw conflict(
                    "REVIEW_DOWNLOAD_REQUIRES_CONFIRMATION", "Confirm this revision first");
            return new TopicModels.Confirmed(
                    "1.0",
                    "topic_review_revision",
                    "topics",
                    id,
                    document.video(),
                    document.generation(),
                    revision,
                    "CONFIRMED",
                    confirmations.getFirst(),
                    document.source().duration(),
                    document.videoHash(),
                    document.sourceHash(),
                    content.segments());
        });
    }

    /**
     * Locks the job row, rejects jobs that are not in topics mode or not yet REVIEW_READY, and
     * returns the stored review document. If no document is stored yet, it builds and persists one
     * from the verified timeline artifact.
     */
    private Document document(String jobId) {
        List<Map<String, Object>> rows = jdbc.queryForList(
                "SELECT id,video_id,generation,status,config_json FROM analysis_job WHERE id=? FOR UPDATE",
                jobId);
        if (rows.isEmpty()) throw missing("JOB_NOT_FOUND");
        Map<String, Object> job = rows.getFirst();
        JsonNode config = JSON.readTree(String.valueOf(job.get("config_json")));
        if (!"topics".equals(config.path("analysis_mode").asText())) throw conflict(
                "REVIEW_MODE_UNSUPPORTED", "This task uses the legacy product review");
        if (!"REVIEW_READY".equals(job.get("status"))) throw conflict("REVIEW_NOT_READY", "Analysis must finish before topic review");
        String video = String.valueOf(job.get("video_id"));
        int generation = ((Number) job.get("generation")).intValue();
        String videoHash = jdbc.queryForObject("SELECT content_hash FROM video_asset WHERE id=?", String.class, video);
        List<Map<String, Object>> stored = jdbc.queryForList(
                "SELECT source_hash,source_json,latest_revision FROM review_document WHERE job_id=? FOR UPDATE",
                jobId);
        // A stored source is parsed and validated again against the job's current video and
        // generation on every load. If those no longer match, the load fails with
        // REVIEW_SOURCE_INVALID.
        if (!stored.isEmpty()) {
            Map<String, Object> row = stored.getFirst();
            Source source = source(JSON.readTree(String.valueOf(row.get("source_json"))), jobId, video, generation);
            return new Document(
                    jobId,
                    video,
                    generation,
                    videoHash,
                    String.valueOf(row.get("source_hash")),
                    source,
                    ((Number) row.get("latest_revision")).longValue());
        }
        List<Map<String, Object>> stages = jdbc.queryForList(
                "SELECT id,attempt,run_token,manifest_key,manifest_hash FROM job_stage "
                        + "WHERE job_id=? AND owner_type='ANALYSIS' AND stage_type='TIMELINE' "
                        + "AND status='SUCCEEDED' FOR UPDATE",
                jobId);
        // Both zero and several succeeded timeline stages count as unavailable, so the source is
        // never picked from among several candidates.
        if (stages.size() != 1) throw conflict(
                "REVIEW_SOURCE_UNAVAILABLE", "A completed topic timeline is required");
        Map<String, Object> stage = stages.getFirst();
        // This identity ties the manifest to this job, video, generation, stage attempt, run token
        // and video content hash.
        ArtifactVerifier.ManifestIdentity identity = new ArtifactVerifier.ManifestIdentity(
                jobId,
                video,
                generation,
                String.valueOf(stage.get("id")),
                "TIMELINE",
                ((Number) stage.get("attempt")).intValue(),
                String.valueOf(stage.get("run_token")),
                videoHash);
        String manifestKey = String.valueOf(stage.get("manifest_key"));
        String manifestHash = String.valueOf(stage.get("manifest_hash"));
        ArtifactVerifier.VerifiedManifest manifest = artifacts.verifyManifest(manifestKey, manifestHash, identity);
        JsonNode raw = artifacts.readAnalysisResult(manifestKey, manifestHash, identity);
        Source source = source(raw, jobId, video, generation);
        // The source hash is the manifest's digest for its analysis_result entry, and orElseThrow
        // fails if the manifest has no such entry.
        String sourceHash = manifest.artifacts().stream()
                .filter(artifact -> "analysis_result".equals(artifact.kind()))
                .findFirst()
                .orElseThrow()
                .sha256();
        // The raw result is stored rather than the parsed form, so every later load runs
        // parseSource on it again.
        jdbc.update(
                "INSERT INTO review_document (job_id,source_hash,source_json,duration_ms,latest_revision) "
                        + "VALUES (?,?,?,?,0)",
                jobId,
                sourceHash,
                JSON.writeValueAsString(raw),
                source.duration());
        // Revision 0 holds the model segments exactly as parseSource built them, all with enabled
        // false.
        jdbc.update(
                "INSERT INTO review_revision (job_id,revision,snapshot_json) VALUES (?,0,?)",
                jobId,
                JSON.writeValueAsString(new TopicModels.Content(source.segments())));
        return new Document(jobId, video, generation, videoHash, sourceHash, source, 0);
    }

    /**
     * The state is CONFIRMED only if this exact revision has a confirmation row. The returned list
     * shows every confirmed revision of the job in ascending order.
     */
    private TopicModels.Snapshot snapshot(Document document, long revision) {
        List<Long> confirmed = jdbc.queryForList(
                "SELECT revision FROM review_confirmation WHERE job_id=? ORDER BY revision",
                Long.class,
                document.job());
        return new TopicModels.Snapshot(
                document.job(),
                document.video(),
                document.generation(),
                "topics",
                "model_result",
                document.source().duration(),
                revision,
                confirmed.contains(revision) ? "CONFIRMED" : "DRAFT",
                document.sourceHash(),
                List.copyOf(confirmed),
                content(document.job(), revision).segments(),
                document.source().utterances());
    }

    /**
     * A job can have at most one snapshot per revision, so the first row is the revision's
     * content.
     */
    private TopicModels.Content content(String jobId, long revision) {
        List<String> rows = jdbc.queryForList(
                "SELECT snapshot_json FROM review_revision WHERE job_id=? AND revision=?",
                String.class,
                jobId,
                revision);
        if (rows.isEmpty()) throw missing("REVIEW_REVISION_NOT_FOUND");
        return JSON.readValue(rows.getFirst(), TopicModels.Content.class);
    }

    private static void current(Document document, long revision) {
        if (document.latest() != revision) throw conflict(
                "REVIEW_REVISION_CONFLICT", "Review changed; reload before saving");
    }

    /**
     * Builds the new segment list from client edits and tags each segment's origin, timing and
     * content. For example, an original id t1 with unchanged times but a new title gives origin
     * model, timing model, content manual and source id t1. An id not found among the originals
     * gets manual for all three and a null source id. Originals missing from the request are
     * simply dropped.
     */
    private static List<TopicModels.Segment> edited(JsonNode nodes, Source source) {
        Map<String, TopicModels.Segment> originals = new HashMap<>();
        source.segments().forEach(segment -> originals.put(segment.id(), segment));
        List<TopicModels.Segment> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JsonNode node : nodes) {
            fields(node, EDIT_FIELDS);
            String id = identifier(node, "id");
            if (!seen.add(id)) throw bad("Duplicate topic ID");
            long start = number(node, "start_ms");
            long end = number(node, "end_ms");
            interval(start, end, source.duration());
            String title = text(node, "title", 120);
            String summary = text(node, "summary", 1_000);
            List<String> keywords = keywords(node);
            // A missing enabled key yields a missing node, which is not Boolean, so the key must
            // be an explicit JSON true or false.
            if (!node.path("enabled").isBoolean()) throw bad("enabled must be Boolean");
            TopicModels.Segment original = originals.get(id);
            // Both sides hold stripped text, since text() and keywords() strip values for the
            // originals and the edits alike, so a change only in surrounding whitespace does not
            // count as an edit.
            boolean contentEdited = original == null
                    || !original.title().equals(title)
                    || !original.summary().equals(summary)
                    || !original.keywords().equals(keywords);
            result.add(new TopicModels.Segment(
                    id,
                    start,
                    end,
                    title,
                    summary,
                    keywords,
                    node.path("enabled").booleanValue(),
                    original == null ? "manual" : "model",
                    original == null || original.startMs() != start || original.endMs() != end ? "manual" : "model",
                    contentEdited ? "manual" : "model",
                    original == null ? null : id));
        }
        // Only enabled segments are checked for overlap, so disabled segments may overlap freely.
        noOverlap(result);
        return List.copyOf(result);
    }

    /**
     * Any client-error JobException raised while parsing, including the identity conflict, becomes
     * one REVIEW_SOURCE_INVALID conflict. Other failures are rethrown unchanged.
     */
    private static Source source(JsonNode root, String job, String video, int generation) {
        try {
            return parseSource(root, job, video, generation);
        } catch (JobException invalid) {
            if (invalid.getStatus().is4xxClientError()) {
                throw conflict("REVIEW_SOURCE_INVALID", "The published topic result is invalid");
            }
            throw invalid;
        }
    }

    private static Source parseSource(JsonNode root, String job, String video, int generation) {
        fields(root, SOURCE_FIELDS);
        if (!(root.path("schema_version").isString()
                && "1.0".equals(root.path("schema_version").asText())
                && "topics".equals(root.path("analysis_mode").asText())
                && "model_result".equals(root.path("data_kind").asText())
                && "DRAFT".equals(root.path("review_status").asText())
                && job.equals(root.path("job_id").asText())
                && video.equals(root.path("video_id").asText())
                && number(root, "analysis_generation") == generation)) {
            // source() turns this 409 into the generic invalid-source conflict along with every
            // other 4xx failure.
            throw conflict("REVIEW_SOURCE_INVALID", "Topic result identity is invalid");
        }
        if (!"topics-text-v1".equals(root.path("pipeline_version").asText())) throw bad("Invalid topic pipeline");
        text(root, "transcript_version", 128);
        JsonNode provenance = root.path("provenance");
        fields(provenance, Set.of("asr_model_id", "text_model_id", "prompt_version", "config_hash"));
        for (String field : List.of("asr_model_id", "text_model_id", "prompt_version")) text(provenance, field, 128);
        // config_hash must be exactly 64 lowercase hexadecimal characters.
        if (!(provenance.path("config_hash").isString()
                && provenance.path("config_hash").stringValue().matches("[a-f0-9]{64}"))) throw bad("Invalid topic configuration hash");
        long duration = number(root, "duration_ms");
        if (duration <= 0) throw bad("Invalid topic duration");
        Set<String> frames = new HashSet<>();
        for (JsonNode frame : array(root, "frames", 100_000)) {
            fields(frame, Set.of("frame_id", "timestamp_ms", "object_key"));
            // Frames are only checked for unique ids and timestamps that fall before the duration;
            // they are not kept.
            if (!frames.add(identifier(frame, "frame_id")) || number(frame, "timestamp_ms") >= duration) throw bad("Invalid topic frame");
            text(frame, "object_key", 1_024);
        }
        List<ReviewModels.Utterance> utterances = new ArrayList<>();
        Map<String, ReviewModels.Utterance> byId = new HashMap<>();
        // previous holds the end of the prior utterance, so touching utterances are allowed and
        // overlapping ones are not. After [0,500], a start of 500 passes and a start of 499 fails.
        long previous = -1;
        for (JsonNode node : array(root, "utterances", 100_000)) {
            fields(node, UTTERANCE_FIELDS);
            String id = identifier(node, "utterance_id");
            long start = number(node, "start_ms");
            long end = number(node, "end_ms");
            interval(start, end, duration);
            if (start < previous || byId.containsKey(id)) throw bad("Invalid source utterance order");
            previous = end;
            ReviewModels.Utterance utterance = new ReviewModels.Utterance(
                    id,
                    start,
                    end,
                    text(node, "text", Integer.MAX_VALUE),
                    identifier(node, "source_chunk_id"));
            byId.put(id, utterance);
            utterances.add(utterance);
        }
        List<String> coverage = new ArrayList<>();
        Set<String> topics = new HashSet<>();
        List<TopicModels.Segment> segments = new ArrayList<>();
        for (JsonNode node : array(root, "segments", 10_000)) {
            fields(node, TOPIC_FIELDS);
            String id = identifier(node, "segment_id");
            if (!topics.add(id)) throw bad("Duplicate topic ID");
            List<String> evidence = new ArrayList<>();
            for (JsonNode value : array(node, "audio_evidence_utterance_ids", 100_000)) {
                if (!(value.isString() && byId.containsKey(value.stringValue()))) throw bad("Unknown topic evidence");
                evidence.add(value.stringValue());
            }
            // The evidence list must be non-empty, and its first and last ids must name the
            // declared start and end utterances.
            if (evidence.isEmpty()
                    || !evidence.getFirst().equals(identifier(node, "start_utterance_id"))
                    || !evidence.getLast().equals(identifier(node, "end_utterance_id"))) {
                throw bad("Invalid topic evidence boundaries");
            }
            long start = number(node, "start_ms");
            long end = number(node, "end_ms");
            interval(start, end, duration);
            // For example, evidence u1..u3 spanning 0 to 4200 ms requires start_ms 0 and end_ms
            // 4200 exactly.
            if (start != byId.get(evidence.getFirst()).startMs() || end != byId.get(evidence.getLast()).endMs()) {
                throw bad("Topic times must match source ASR");
            }
            coverage.addAll(evidence);
            segments.add(new TopicModels.Segment(
                    id,
                    start,
                    end,
                    text(node, "title", 120),
                    text(node, "summary", 1_000),
                    keywords(node),
                    false,
                    "model",
                    "model",
                    "model",
                    id));
        }
        // The concatenated evidence must equal the utterance ids in source order. With utterances
        // u1, u2 and u3, segments [u1,u2] and [u3] pass, while [u1] and [u3] fail, and so do [u2]
        // and [u1,u3].
        if (!coverage.equals(utterances.stream().map(ReviewModels.Utterance::utteranceId).toList())) {
            throw bad("Topics must cover every source utterance once");
        }
        return new Source(duration, List.copyOf(segments), List.copyOf(utterances));
    }

    /**
     * Sorts the enabled segments by start time and requires each start to be at or after the
     * previous segment's end. For example, [0,1000] followed by [1000,2000] passes, but a second
     * start of 900 fails.
     */
    private static void noOverlap(List<TopicModels.Segment> segments) {
        long previous = -1;
        for (TopicModels.Segment segment : segments.stream()
                .filter(TopicModels.Segment::enabled)
                .sorted(Comparator.comparingLong(TopicModels.Segment::startMs))
                .toList()) {
            if (segment.startMs() < previous) throw bad("Selected topic intervals must not overlap");
            previous = segment.endMs();
        }
    }

    /**
     * A zero-length interval or one ending past the duration is rejected.
     */
    private static void interval(long start, long end, long duration) {
        if (!(0 <= start && start < end && end <= duration)) throw bad("Topic interval outside source");
    }

    /**
     * Allows up to 8 keywords, each non-blank and at most 40 code points before stripping.
     * Duplicates are detected after stripping and compared case-sensitively.
     */
    private static List<String> keywords(JsonNode node) {
        List<String> result = new ArrayList<>();
        for (JsonNode value : array(node, "keywords", 8)) {
            if (!(value.isString()
                    && !value.stringValue().isBlank()
                    && length(value.stringValue()) <= 40)) throw bad("Invalid topic keyword");
            String stripped = value.stringValue().strip();
            if (result.contains(stripped)) throw bad("Duplicate topic keyword");
            result.add(stripped);
        }
        return List.copyOf(result);
    }

    /**
     * A missing field yields a missing node, which is not an array, so the key must be present. An
     * empty array is accepted.
     */
    private static JsonNode array(JsonNode parent, String field, int maximum) {
        JsonNode node = parent.path(field);
        if (!node.isArray() || node.size() > maximum) throw bad("Invalid " + field + " array");
        return node;
    }

    /**
     * The length limit counts code points of the unstripped value, and the result is returned
     * stripped.
     */
    private static String text(JsonNode parent, String field, int maximum) {
        JsonNode node = parent.path(field);
        if (!(node.isString() && !node.stringValue().isBlank() && length(node.stringValue()) <= maximum)) {
            throw bad("Invalid " + field);
        }
        return node.stringValue().strip();
    }

    /**
     * Counting code points means a character written as a surrogate pair counts as one.
     */
    private static int length(String value) {
        return value.codePointCount(0, value.length());
    }

    /**
     * Comparing with the raw value rejects identifiers that have surrounding whitespace. The
     * pattern requires a leading letter or digit and allows at most 128 characters in all.
     */
    private static String identifier(JsonNode parent, String field) {
        String value = text(parent, field, 128);
        if (!value.equals(parent.path(field).stringValue()) || !value.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")) {
            throw bad("Invalid source identifier");
        }
        return value;
    }

    /**
     * Only non-negative integral JSON numbers that fit in a long are accepted, so values such as
     * 1.0 or -1 are rejected.
     */
    private static long number(JsonNode parent, String field) {
        JsonNode node = parent.path(field);
        if (!node.isIntegralNumber() || !node.canConvertToLong() || node.longValue() < 0) throw bad("Invalid " + field);
        return node.longValue();
    }

    /**
     * The keys must match the expected set exactly, and a node that is not an object is rejected
     * outright.
     */
    private static void fields(JsonNode node, Set<String> expected) {
        if (!node.isObject() || !Set.copyOf(node.propertyNames()).equals(expected)) {
            throw bad("Unexpected topic review fields");
        }
    }

    /**
     * Only the canonical lowercase, zero-padded form passes the round trip, so uppercase input is
     * rejected. Catching RuntimeException also turns a null or malformed value into the same 400.
     */
    private static String uuid(String value) {
        try {
            if (!UUID.fromString(value).toString().equals(value)) throw new IllegalArgumentException();
        } catch (RuntimeException error) {
            throw bad("Invalid job ID");
        }
        return value;
    }

    /**
     * These factories return the exception rather than throw it, so callers write throw bad(...).
     */
    private static JobException bad(String message) {
        return new JobException(HttpStatus.BAD_REQUEST, "INVALID_TOPIC_REVIEW", message);
    }

    private static JobException missing(String code) {
        return new JobException(HttpStatus.NOT_FOUND, code, "Topic review was not found");
    }

    private static JobException conflict(String code, String message) {
        return new JobException(HttpStatus.CONFLICT, code, message);
    }

    /**
     * latest is latest_revision as it was read while the job row was locked.
     */
    private record Document(
            String job,
            String video,
            int generation,
            String videoHash,
            String sourceHash,
            Source source,
            long latest) {}

    /**
     * Holds the validated model output, whose segments and utterances are unmodifiable copies.
     */
    private record Source(
            long duration,
            List<TopicModels.Segment> segments,
            List<ReviewModels.Utterance> utterances) {}
}
