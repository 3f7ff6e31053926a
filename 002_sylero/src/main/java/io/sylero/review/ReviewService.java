/*
 * Manages human review of a job's model-produced product segments. The first read of a
 * REVIEW_READY job validates the verified timeline analysis result and copies it into a review
 * document with revision 0; later edits append numbered revisions that can be confirmed and then
 * downloaded. Each public method normalizes the job id and then runs inside one read-committed
 * transaction that starts with document(), whose FOR UPDATE reads lock the job and document rows,
 * so concurrent calls on one job run one after another. save and confirm accept only the latest
 * revision, giving optimistic concurrency, while get and download can address any stored revision.
 */
package io.sylero.review;

import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;
import io.sylero.review.ReviewModels.ConfirmedReview;
import io.sylero.review.ReviewModels.Prediction;
import io.sylero.review.ReviewModels.Product;
import io.sylero.review.ReviewModels.Segment;
import io.sylero.review.ReviewModels.Snapshot;
import io.sylero.review.ReviewModels.Utterance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
public class ReviewService {
    /**
     * One shared mapper parses the stored JSON columns and serializes Content snapshots and the
     * raw source.
     */
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * These are the exact key sets an edited product or segment object must carry; fields()
     * rejects both missing and extra keys.
     */
    private static final Set<String> PRODUCT_FIELDS = Set.of("id", "name");
    private static final Set<String> SEGMENT_FIELDS = Set.of(
            "id", "start_ms", "end_ms", "product_id", "enabled");

    private final JdbcTemplate jdbc;
    private final ArtifactVerifier artifacts;
    private final TransactionTemplate transaction;

    public ReviewService(JdbcTemplate jdbc, ArtifactVerifier artifacts,
                         PlatformTransactionManager manager) {
        this.jdbc = jdbc;
        this.artifacts = artifacts;
        this.transaction = new TransactionTemplate(manager);
        // Each callback runs under read committed, and consistency per job rests on the FOR UPDATE
        // row locks taken in document().
        this.transaction.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
    }

    /**
     * Returns the requested revision, or the latest when requestedRevision is null. A number above
     * the latest has no review_revision row, so content() raises REVIEW_REVISION_NOT_FOUND.
     */
    public Snapshot get(String id, Long requestedRevision) {
        String jobId = uuid(id);
        if (requestedRevision != null && requestedRevision < 0) {
            throw invalid("revision must be nonnegative");
        }
        return transaction.execute(status -> {
            Document document = document(jobId);
            long revision = requestedRevision == null ? document.latest() : requestedRevision;
            return snapshot(document, revision);
        });
    }

    /**
     * Builds the export only if a confirmation row exists for this revision. Unlike save and
     * confirm, it does not require the latest revision, so an older confirmed revision stays
     * downloadable after later edits.
     */
    public ConfirmedReview download(String id, long revision) {
        String jobId = uuid(id);
        if (revision < 0) throw invalid("revision must be nonnegative");
        return transaction.execute(status -> {
            Document document = document(jobId);
            Content content = content(jobId, revision);
            // DATE_FORMAT renders the stored timestamp with microseconds and appends Z as literal
            // text, with no time zone conversion.
            List<String> confirmations = jdbc.queryForList(
                    "SELECT DATE_FORMAT(confirmed_at,'%Y-%m-%dT%H:%i:%s.%fZ') "
                    + "FROM review_confirmation WHERE job_id=? AND revision=?",
                    String.class, jobId, revision);
            if (confirmations.isEmpty()) {
                throw conflict("REVIEW_DOWNLOAD_REQUIRES_CONFIRMATION",
                        "Only an explicitly confirmed revision may be downloaded");
            }
            // Both the video's content hash and the analysis-result hash are carried, tying the
            // reviewed content to the exact source video and model output.
            return new ConfirmedReview(
                    "1.0", "review_revision", jobId,
                    document.job().videoId(), document.job().generation(),
                    revision, "CONFIRMED", confirmations.getFirst(),
                    document.source().durationMs(), document.job().sourceHash(),
                    document.sourceHash(), content.products(), content.segments());
        });
    }

    /**
     * Appends revision base_revision + 1 from the edited products and segments and moves
     * latest_revision to it. Example: with latest 3, a request with base_revision 3 writes
     * revision 4. A second request still sending base_revision 3 then fails with
     * REVIEW_REVISION_CONFLICT because requireCurrent sees latest 4.
     */
    public Snapshot save(String id, JsonNode request) {
        String jobId = uuid(id);
        // Key checks and base_revision parsing run before the transaction, so a malformed request
        // fails without touching the database.
        fields(request, Set.of("base_revision", "products", "segments"));
        long baseRevision = nonnegative(request, "base_revision");
        return transaction.execute(status -> {
            Document document = document(jobId);
            requireCurrent(document, baseRevision);
            Content edited = edited(request, document.source());
            long revision;
            // addExact turns the only possible overflow, base_revision equal to Long.MAX_VALUE,
            // into a 409 instead of wrapping to a negative revision.
            try { revision = Math.addExact(baseRevision, 1L); }
            catch (ArithmeticException exhausted) {
                throw conflict("REVIEW_REVISION_LIMIT", "Review revision limit reached");
            }
            jdbc.update("INSERT INTO review_revision (job_id,revision,snapshot_json) VALUES (?,?,?)",
                    jobId, revision, JSON.writeValueAsString(edited));
            jdbc.update("UPDATE review_document SET latest_revision=? WHERE job_id=?",
                    revision, jobId);
            // The loaded Document still reports the old latest, so a copy carrying the new
            // revision is passed to snapshot().
            return snapshot(new Document(document.job(), document.sourceHash(),
                    document.source(), revision), revision);
        });
    }

    /**
     * Confirms the latest revision only when every enabled segment has a product; disabled
     * segments may stay unassigned.
     */
    public Snapshot confirm(String id, JsonNode request) {
        String jobId = uuid(id);
        fields(request, Set.of("revision"));
        long revision = nonnegative(request, "revision");
        return transaction.execute(status -> {
            Document document = document(jobId);
            requireCurrent(document, revision);
            Content content = content(jobId, revision);
            if (content.segments().stream().anyMatch(segment ->
                    segment.enabled() && segment.productId() == null)) {
                throw conflict("REVIEW_UNASSIGNED_SEGMENT",
                        "Assign a product to each enabled segment before confirming");
            }
            // The no-op ON DUPLICATE KEY UPDATE assignment lets a repeated confirmation that hits
            // an existing key complete without raising an error.
            jdbc.update("INSERT INTO review_confirmation (job_id,revision) VALUES (?,?) "
                    + "ON DUPLICATE KEY UPDATE revision=revision", jobId, revision);
            return snapshot(document, revision);
        });
    }

    /**
     * Holds the job identity read from analysis_job, plus the content hash of its video asset.
     */
    private record Job(String id, String videoId, int generation, String sourceHash) {}

    /**
     * Holds the validated model result: the duration and the original products and segments that
     * seed revision 0, plus utterances and predictions that are passed through to snapshots and
     * never edited.
     */
    private record Source(long durationMs, List<Product> products, List<Segment> segments,
                          List<Utterance> utterances, List<Prediction> predictions) {}

    /**
     * sourceHash is the analysis_result artifact hash, distinct from job.sourceHash, which is the
     * video hash; latest mirrors review_document.latest_revision.
     */
    private record Document(Job job, String sourceHash, Source source, long latest) {}

    /**
     * Holds the editable part of a revision; it is stored as snapshot_json and read back through
     * JSON.readValue, so its shape is the stored format.
     */
    public record Content(List<Product> products, List<Segment> segments) {}

    /**
     * Loads and locks the job, requires it to be a non-topic job in REVIEW_READY, then returns the
     * existing review document or creates one. Creation reads exactly one succeeded TIMELINE
     * stage, verifies its manifest against the job's identity, and takes the analysis_result
     * artifact hash. It then validates the result through source() and stores the raw JSON plus a
     * revision 0 snapshot, with latest_revision 0.
     */
    private Document document(String jobId) {
        // FOR UPDATE holds the job row until the transaction ends, so a second first read of the
        // same job waits and then finds the committed document instead of inserting another.
        List<Map<String, Object>> jobs = jdbc.queryForList(
                "SELECT id,video_id,generation,status,config_json FROM analysis_job WHERE id=? FOR UPDATE",
                jobId);
        if (jobs.isEmpty()) throw missing("JOB_NOT_FOUND", "Analysis job was not found");
        Map<String, Object> row = jobs.getFirst();
        // A missing analysis_mode reads as empty text, so only an explicit topics mode is
        // redirected to the other endpoint.
        if ("topics".equals(JSON.readTree(String.valueOf(row.get("config_json")))
                .path("analysis_mode").asText())) {
            throw conflict("REVIEW_MODE_UNSUPPORTED", "Use the topic review endpoint for this task");
        }
        if (!"REVIEW_READY".equals(row.get("status"))) {
            throw conflict("REVIEW_NOT_READY", "Analysis must reach REVIEW_READY before review");
        }
        String videoId = (String) row.get("video_id");
        String sourceHashForVideo = jdbc.queryForObject(
                "SELECT content_hash FROM video_asset WHERE id=?", String.class, videoId);
        Job job = new Job(jobId, videoId, ((Number) row.get("generation")).intValue(), sourceHashForVideo);
        List<Map<String, Object>> documents = jdbc.queryForList(
                "SELECT source_hash,source_json,latest_revision FROM review_document WHERE job_id=? FOR UPDATE",
                jobId);
        if (!documents.isEmpty()) {
            Map<String, Object> stored = documents.getFirst();
            // Stored source_json is re-validated on every load, so an invalid stored result yields
            // INVALID_REVIEW_SOURCE rather than partial data.
            return new Document(job, (String) stored.get("source_hash"),
                    source(JSON.readTree(String.valueOf(stored.get("source_json"))), job),
                    ((Number) stored.get("latest_revision")).longValue());
        }

        List<Map<String, Object>> stages = jdbc.queryForList(
                "SELECT id,attempt,run_token,manifest_key,manifest_hash FROM job_stage "
                + "WHERE job_id=? AND owner_type='ANALYSIS' AND stage_type='TIMELINE' "
                + "AND status='SUCCEEDED' ORDER BY shard_key FOR UPDATE", jobId);
        // Zero succeeded timeline stages fail here, and so do several; the review source must be
        // unambiguous.
        if (stages.size() != 1) throw conflict("REVIEW_SOURCE_UNAVAILABLE",
                "A single completed timeline is required for review");
        Map<String, Object> stage = stages.getFirst();
        ArtifactVerifier.ManifestIdentity identity = new ArtifactVerifier.ManifestIdentity(
                jobId, job.videoId(), job.generation(), (String) stage.get("id"), "TIMELINE",
                ((Number) stage.get("attempt")).intValue(), (String) stage.get("run_token"),
                job.sourceHash());
        String manifestKey = (String) stage.get("manifest_key");
        String manifestHash = (String) stage.get("manifest_hash");
        ArtifactVerifier.VerifiedManifest manifest = artifacts.verifyManifest(
                manifestKey, manifestHash, identity);
        // Only the first artifact of kind analysis_result is used, and its sha256 becomes the
        // document's source hash.
        String sourceHash = manifest.artifacts().stream()
                .filter(item -> "analysis_result".equals(item.kind()))
                .findFirst().orElseThrow(() -> conflict("REVIEW_SOURCE_UNAVAILABLE",
                        "Timeline has no analysis result"))
                .sha256();
        JsonNode raw = artifacts.readAnalysisResult(manifestKey, manifestHash, identity);
        Source source = source(raw, job);
        // The raw result is stored rather than the parsed Source, so later loads rerun the same
        // validation through source().
        jdbc.update("INSERT INTO review_document (job_id,source_hash,source_json,duration_ms,latest_revision) "
                + "VALUES (?,?,?,?,0)", jobId, sourceHash, JSON.writeValueAsString(raw), source.durationMs());
        // Revision 0 is the unedited model content, and the first save must name it as
        // base_revision.
        jdbc.update("INSERT INTO review_revision (job_id,revision,snapshot_json) VALUES (?,0,?)",
                jobId, JSON.writeValueAsString(new Content(source.products(), source.segments())));
        return new Document(job, sourceHash, source, 0);
    }

    /**
     * Combines the revision's stored content with the source's read-only utterances and
     * predictions. The status is CONFIRMED only when this exact revision has a confirmation row,
     * and every confirmed revision of the job is listed in ascending order.
     */
    private Snapshot snapshot(Document document, long revision) {
        Content content = content(document.job().id(), revision);
        List<Long> confirmed = jdbc.queryForList(
                "SELECT revision FROM review_confirmation WHERE job_id=? ORDER BY revision",
                Long.class, document.job().id());
        return new Snapshot(document.job().id(), document.job().videoId(), document.job().generation(),
                "model_result", document.source().durationMs(), revision,
                confirmed.contains(revision) ? "CONFIRMED" : "DRAFT", document.sourceHash(),
                List.copyOf(confirmed), content.products(), content.segments(), document.source().utterances(),
                document.source().predictions());
    }

    /**
     * A missing revision, including any number above the latest, raises 404
     * REVIEW_REVISION_NOT_FOUND.
     */
    private Content content(String jobId, long revision) {
        List<String> rows = jdbc.queryForList("SELECT snapshot_json FROM review_revision "
                + "WHERE job_id=? AND revision=?", String.class, jobId, revision);
        if (rows.isEmpty()) throw missing("REVIEW_REVISION_NOT_FOUND", "Review revision was not found");
        return JSON.readValue(rows.getFirst(), Content.class);
    }

    /**
     * Callers must name the latest revision they loaded; any other value means someone saved in
     * between.
     */
    private static void requireCurrent(Document document, long revision) {
        if (document.latest() != revision) {
            throw conflict("REVIEW_REVISION_CONFLICT",
                    "Review changed; reload the current revision before saving or confirming");
        }
    }

    /**
     * Validates a client edit against the source and labels each value's provenance. A product is
     * labelled model only when its id exists in the source with the identical stripped name;
     * otherwise it is manual. Each segment gets three labels, in order: whether its id is an
     * original one, whether start and end both equal the original's, and whether its product
     * assignment equals the original's, with null matching null. The last argument keeps the
     * original id, or is null for a new segment.
     */
    private static Content edited(JsonNode request, Source source) {
        JsonNode productsNode = array(request, "products", 1000);
        Map<String, Product> originals = new HashMap<>();
        source.products().forEach(item -> originals.put(item.id(), item));
        List<Product> products = new ArrayList<>();
        Set<String> productIds = new HashSet<>();
        for (JsonNode product : productsNode) {
            fields(product, PRODUCT_FIELDS); String id = identifier(product, "id");
            if (!productIds.add(id)) throw invalid("Product ids must be unique");
            String name = name(product, "name"); Product original = originals.get(id);
            products.add(new Product(id, name,
                    original != null && original.name().equals(name) ? "model" : "manual"));
        }

        Map<String, Segment> originalsById = new HashMap<>();
        source.segments().forEach(item -> originalsById.put(item.id(), item));
        JsonNode segmentsNode = array(request, "segments", 10000);
        List<Segment> segments = new ArrayList<>(); Set<String> segmentIds = new HashSet<>();
        for (JsonNode segment : segmentsNode) {
            fields(segment, SEGMENT_FIELDS); String id = identifier(segment, "id");
            if (!segmentIds.add(id)) throw invalid("Segment ids must be unique");
            long start = nonnegative(segment, "start_ms"); long end = nonnegative(segment, "end_ms");
            // Example: with duration 60000, start 0 and end 60000 pass, while start 500 and end
            // 500 fail because the interval must be nonempty.
            bounds(start, end, source.durationMs());
            String productId = nullableIdentifier(segment, "product_id");
            // References are checked against the products in this same request, which is why
            // products are parsed before segments.
            if (productId != null && !productIds.contains(productId)) {
                throw invalid("Segment product_id must reference a product in this revision");
            }
            JsonNode enabled = segment.path("enabled");
            if (!enabled.isBoolean()) throw invalid("enabled must be a boolean");
            Segment original = originalsById.get(id);
            segments.add(new Segment(id, start, end, productId, enabled.booleanValue(),
                    original == null ? "manual" : "model",
                    original != null && original.startMs() == start && original.endMs() == end ? "model" : "manual",
                    original != null && Objects.equals(original.productId(), productId) ? "model" : "manual",
                    original == null ? null : id));
        }
        // Overlap is checked only after all segments are built, and only among enabled ones.
        noOverlap(segments);
        return new Content(List.copyOf(products), List.copyOf(segments));
    }

    /**
     * Requires the raw result to declare schema 2.0, kind model_result, status DRAFT, and this
     * job's id, video and generation. It then parses products, utterances and segments with size
     * limits, unique ids, in-bounds times, and references only to ids already parsed.
     */
    private static Source source(JsonNode raw, Job job) {
        try {
            if (!raw.isObject() || !"2.0".equals(text(raw, "schema_version", 16))
                    || !"model_result".equals(text(raw, "data_kind", 32))
                    || !"DRAFT".equals(text(raw, "review_status", 32))
                    || !job.id().equals(text(raw, "job_id", 128))
                    || !job.videoId().equals(text(raw, "video_id", 128))
                    || nonnegative(raw, "analysis_generation") != job.generation()) {
                throw invalid("Model result identity must match this job, video and generation");
            }
            long duration = nonnegative(raw, "duration_ms");
            if (duration == 0) throw invalid("Model result must have positive duration_ms");

            List<Product> products = new ArrayList<>(); Set<String> productIds = new HashSet<>();
            for (JsonNode product : array(raw, "products", 1000)) {
                String id = identifier(product, "product_id");
                if (!productIds.add(id)) throw invalid("Original product ids must be unique");
                products.add(new Product(id, name(product, "name"), "model"));
            }

            List<Utterance> utterances = new ArrayList<>(); Set<String> utteranceIds = new HashSet<>();
            for (JsonNode utterance : array(raw, "utterances", 100000)) {
                String id = identifier(utterance, "utterance_id");
                if (!utteranceIds.add(id)) throw invalid("Original utterance ids must be unique");
                long start = nonnegative(utterance, "start_ms"); long end = nonnegative(utterance, "end_ms");
                bounds(start, end, duration);
                utterances.add(new Utterance(id, start, end, text(utterance, "text", 20000),
                        identifier(utterance, "source_chunk_id")));
            }

            List<Segment> segments = new ArrayList<>(); List<Prediction> predictions = new ArrayList<>();
            Set<String> segmentIds = new HashSet<>();
            for (JsonNode segment : array(raw, "segments", 10000)) {
                String id = identifier(segment, "segment_id");
                if (!segmentIds.add(id)) throw invalid("Original segment ids must be unique");
                long start = nonnegative(segment, "start_ms"); long end = nonnegative(segment, "end_ms");
                bounds(start, end, duration); String kind = text(segment, "content_kind", 32);
                if (!Set.of("product_talk","non_product","mixed","uncertain").contains(kind)) {
                    throw invalid("Unknown original content kind");
                }
                String productId = nullableIdentifier(segment.path("identity"), "product_id");
                if (productId != null && !productIds.contains(productId)) {
                    throw invalid("Unknown original product reference");
                }
                // Only product_talk segments start enabled; the other kinds arrive disabled for
                // the reviewer to switch on.
                segments.add(new Segment(id, start, end, productId, "product_talk".equals(kind),
                        "model", "model", "model", id));
                // Evidence ids must name utterances parsed above, which is why utterances are read
                // before segments.
                List<String> evidence = strings(segment, "audio_evidence_utterance_ids", 100000, 128);
                if (!utteranceIds.containsAll(evidence)) {
                    throw invalid("Unknown original utterance reference");
                }
                predictions.add(new Prediction(id, kind, text(segment.path("identity"), "status", 32),
                        text(segment, "visual_status", 32), strings(segment, "review_reasons", 64, 128),
                        evidence));
            }
            noOverlap(segments);
            return new Source(duration, List.copyOf(products), List.copyOf(segments), List.copyOf(utterances),
                    List.copyOf(predictions));
        } catch (JobException invalidSource) {
            throw conflict("INVALID_REVIEW_SOURCE",
                    "Stored model result has invalid identity, time bounds or references");
        }
    }

    /**
     * Sorts enabled segments by start, then end, and requires each to start no earlier than the
     * previous one ended, so touching is allowed. Example: [0,500) then [500,900) passes, but
     * [0,500) then [400,900) fails since 400 < 500. Starting previousEnd at -1 lets the first
     * segment begin at 0.
     */
    private static void noOverlap(List<Segment> segments) {
        long previousEnd = -1;
        for (Segment segment : segments.stream().filter(Segment::enabled)
                .sorted(Comparator.comparingLong(Segment::startMs).thenComparingLong(Segment::endMs)).toList()) {
            if (segment.startMs() < previousEnd) throw invalid("Enabled segments must not overlap");
            previousEnd = segment.endMs();
        }
    }

    private static void bounds(long start, long end, long duration) {
        if (start >= end || end > duration) {
            throw invalid("Segment and utterance times must satisfy 0 <= start_ms < end_ms <= duration_ms");
        }
    }

    /**
     * Accepts exactly the expected key set, by matching the size and allowing no unknown key.
     * Example: for id and name, {id} fails the size check and {id, label} fails as unknown.
     */
    private static void fields(JsonNode node, Set<String> expected) {
        if (node == null || !node.isObject() || node.size() != expected.size()) {
            throw invalid("Provide exactly the required editable fields");
        }
        for (String field : node.propertyNames()) {
            if (!expected.contains(field)) throw invalid("Unknown editable field");
        }
    }

    private static JsonNode array(JsonNode node, String field, int maximum) {
        // path() yields a missing node for an absent field, which is not an array, so absence and
        // a wrong type fail the same way.
        JsonNode result = node.path(field);
        if (!result.isArray() || result.size() > maximum) {
            throw invalid(field + " must be an array within the supported size limit");
        }
        return result;
    }

    private static long nonnegative(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // Fractional numbers such as 1.0 are rejected, as are values beyond the long range,
        // negatives and strings.
        if (!value.isIntegralNumber() || !value.canConvertToLong() || value.longValue() < 0) {
            throw invalid(field + " must be a nonnegative integer");
        }
        return value.longValue();
    }

    private static String identifier(JsonNode node, String field) {
        String value = text(node, field, 128);
        // The first character must be alphanumeric and the total length is at most 128, matching
        // the text limit above.
        if (!value.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")) {
            throw invalid(field + " must be a stable identifier");
        }
        return value;
    }

    /**
     * An absent field fails, while an explicit JSON null means unassigned.
     */
    private static String nullableIdentifier(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null) throw invalid(field + " is required, using null for unassigned");
        return value.isNull() ? null : identifier(node, field);
    }

    private static String name(JsonNode node, String field) {
        // The 160-character limit applies before stripping, and the result is the stripped form,
        // which edited() compares with the original name.
        String name = text(node, field, 160).strip();
        if (name.isEmpty() || name.codePoints().anyMatch(Character::isISOControl)) {
            throw invalid("Product name must contain printable nonblank text");
        }
        return name;
    }

    private static String text(JsonNode node, String field, int maximum) {
        JsonNode value = node.path(field);
        // Length is counted in UTF-16 units by String.length.
        if (!value.isString() || value.stringValue().length() > maximum) {
            throw invalid(field + " must be a string within the supported size limit");
        }
        return value.stringValue();
    }

    /**
     * Each element is limited to lengthLimit characters, and the result is an immutable copy.
     */
    private static List<String> strings(JsonNode node, String field, int countLimit, int lengthLimit) {
        List<String> result = new ArrayList<>();
        for (JsonNode value : array(node, field, countLimit)) {
            if (!value.isString() || value.stringValue().length() > lengthLimit) {
                throw invalid("Invalid evidence or review reason");
            }
            result.add(value.stringValue());
        }
        return List.copyOf(result);
    }

    /**
     * Requires the canonical textual form, ignoring case. UUID.fromString also accepts shortened
     * groups: 1-1-1-1-1 becomes 00000001-0001-0001-0001-000000000001, which differs from the input
     * and is rejected. The lowercase normalized form is what every query uses.
     */
    private static String uuid(String id) {
        try {
            String normalized = UUID.fromString(id).toString();
            if (!normalized.equalsIgnoreCase(id)) throw new IllegalArgumentException();
            return normalized;
        } catch (IllegalArgumentException | NullPointerException failure) {
            throw invalid("job id must be a UUID");
        }
    }

    /**
     * All client-input failures share code INVALID_REVIEW with status 400; conflict and missing
     * carry specific codes for 409 and 404.
     */
    private static JobException invalid(String message) {
        return new JobException(HttpStatus.BAD_REQUEST, "INVALID_REVIEW", message);
    }

    private static JobException conflict(String code, String message) {
        return new JobException(HttpStatus.CONFLICT, code, message);
    }

    private static JobException missing(String code, String message) {
        return new JobException(HttpStatus.NOT_FOUND, code, message);
    }
}
