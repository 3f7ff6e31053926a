/*
 * Validates, builds and re-verifies immutable human reviews that accept NEEDS_REVIEW clip outputs
 * of a plan. input() checks a client batch and its key. build() combines the checked batch, the
 * current plan and the owning request row into canonical JSON whose review_hash covers every other
 * field. stored() loads the persisted review for a plan revision, rebuilds it from its own
 * recorded inputs through input() and build(), and requires identical canonical JSON.
 * verifySource() then confirms that the request's source snapshot still equals the verified ASR
 * transcript artifact, and every provenance failure surfaces as the single CONFLICT from
 * invalid().
 */
package io.sylero.clips;

import static io.sylero.clips.ClipPlanValidator.JSON;
import static io.sylero.clips.ClipPlanValidator.array;
import static io.sylero.clips.ClipPlanValidator.fields;
import static io.sylero.clips.ClipPlanValidator.hash;
import static io.sylero.clips.ClipPlanValidator.id;
import static io.sylero.clips.ClipPlanValidator.number;
import static io.sylero.clips.ClipPlanValidator.text;

import io.sylero.agent.CaptionProofreadValidator;
import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

@Component
public final class ClipManualReview {
    /**
     * appendInstant(6) always prints six fractional digits and a trailing Z, so an instant at
     * whole microseconds formats and parses back to the same text; stored() relies on that round
     * trip.
     */
    private static final DateTimeFormatter CREATED = new DateTimeFormatterBuilder().appendInstant(6).toFormatter();

    private final JdbcTemplate jdbc;
    private final ArtifactVerifier artifacts;

    public ClipManualReview(JdbcTemplate jdbc, ArtifactVerifier artifacts) {
        this.jdbc = jdbc;
        this.artifacts = artifacts;
    }

    /**
     * The returned deep copy is detached from the caller's node. Any RuntimeException from the
     * ClipPlanValidator helpers or the checks below becomes one BAD_REQUEST, whatever failed.
     */
    public static JsonNode input(JsonNode input, String key) {
        try {
            // UUID.fromString also accepts non-canonical spellings such as uppercase hex, whose
            // toString differs, so comparing the round trip admits only the lowercase hyphenated
            // form.
            if (!UUID.fromString(key).toString().equals(key)) throw new IllegalArgumentException();
            fields(input, Set.of("base_revision", "plan_hash", "outputs"));
            number(input, "base_revision");
            hash(text(input, "plan_hash", 64));
            Set<String> seen = new HashSet<>();
            for (JsonNode item : array(input, "outputs", 0, 6)) {
                fields(item, Set.of("output_id", "note", "accept_sentence_boundaries"));
                // seen.add returns false on a repeated output_id. accept_sentence_boundaries must
                // be a JSON boolean and true, so a review can record only explicit acceptance;
                // note must be a string passing validText with a 1000 limit.
                if (!seen.add(id(item, "output_id")) || !item.path("accept_sentence_boundaries").isBoolean()
                        || !item.path("accept_sentence_boundaries").booleanValue() || !item.path("note").isString()
                        || !CaptionProofreadValidator.validText(item.path("note").stringValue(), 1000, false)) throw new IllegalArgumentException();
            }
            return input.deepCopy();
        } catch (RuntimeException exception) {
            throw new JobException(HttpStatus.BAD_REQUEST, "INVALID_CLIP_MANUAL_REVIEW", "Provide a canonical UUID key and a bounded explicit human review batch");
        }
    }

    /**
     * Hashes the ClipRequestService.canonicalJson text, so two nodes get the same digest exactly
     * when that text is identical.
     */
    public static String digest(JsonNode value) {
        return ClipRequestService.sha(ClipRequestService.canonicalJson(value));
    }

    /**
     * Binds the request id and the batch into one digest; stored() compares it with the row's
     * request_hash.
     */
    public static String fingerprint(String request, JsonNode input) {
        return digest(JSON.valueToTree(Map.of("request_id", request, "input", input)));
    }

    /**
     * Digest of the parsed source_json, compared in stored() with the review row's
     * source_snapshot_hash.
     */
    public static String sourceHash(Map<String, Object> owner) {
        return digest(JSON.readTree(String.valueOf(owner.get("source_json"))));
    }

    /**
     * Truncating to microseconds makes the text match the CREATED round trip that stored()
     * enforces.
     */
    public static String now() {
        return CREATED.format(Instant.now().truncatedTo(ChronoUnit.MICROS));
    }

    /**
     * Each step narrows the check: the job must belong to the owner's video, the owner's
     * source_hash must equal the asset's content_hash, and exactly one succeeded ASR stage must
     * exist. The manifest is then verified against an identity built from the job generation and
     * that stage's attempt and run token. Finally the transcript artifact's hash, key and parsed
     * content must equal the owner's transcript_hash, transcript_key and the utterances of
     * source_json.
     */
    public JsonNode verifySource(Map<String, Object> owner) {
        try {
            Map<String, Object> job = jdbc.queryForMap("SELECT id,video_id,generation FROM analysis_job WHERE id=?", owner.get("job_id"));
            if (!java.util.Objects.equals(job.get("video_id"), owner.get("video_id")) || !java.util.Objects.equals(owner.get("source_hash"), jdbc.queryForObject(
                    "SELECT content_hash FROM video_asset WHERE id=?", String.class, owner.get("video_id")))) throw invalid();
            List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM job_stage WHERE job_id=? AND owner_type='ANALYSIS' AND stage_type='ASR' AND status='SUCCEEDED'", owner.get("job_id"));
            // Zero stages and several succeeded stages are both refused.
            if (rows.size() != 1) throw invalid();
            Map<String, Object> stage = rows.getFirst();
            ArtifactVerifier.ManifestIdentity identity = new ArtifactVerifier.ManifestIdentity(String.valueOf(owner.get("job_id")), String.valueOf(owner.get("video_id")), ((Number) job.get("generation")).intValue(),
                    String.valueOf(stage.get("id")), "ASR", ((Number) stage.get("attempt")).intValue(), String.valueOf(stage.get("run_token")), String.valueOf(owner.get("source_hash")));
            ArtifactVerifier.VerifiedManifest manifest = artifacts.verifyManifest(String.valueOf(stage.get("manifest_key")), String.valueOf(stage.get("manifest_hash")), identity);
            // With no transcript artifact, orElseThrow raises NoSuchElementException, which the
            // catch below maps to invalid().
            ArtifactVerifier.VerifiedArtifact transcript = manifest.artifacts().stream().filter(item -> item.kind().equals("transcript")).findFirst().orElseThrow();
            JsonNode sentences = artifacts.readJsonArtifact(transcript, identity);
            if (!transcript.sha256().equals(owner.get("transcript_hash")) || !transcript.key().equals(owner.get("transcript_key"))
                    || !sentences.equals(JSON.readTree(String.valueOf(owner.get("source_json"))).path("utterances"))) throw invalid();
            return sentences;
        } catch (JobException exception) {
            throw invalid();
        } catch (IllegalArgumentException | NoSuchElementException exception) {
            throw invalid();
        }
    }

    /**
     * Plan outputs are indexed by output_id with their position. Each selected output must exist,
     * come strictly after the previous selection in plan order, be NEEDS_REVIEW, not enabled, and
     * have parts; an output without evidence_utterance_ids is allowed only under the visual policy
     * when ClipVisualReview.supportsRetainedPart accepts it.
     */
    public JsonNode build(Map<String, Object> owner, JsonNode plan, JsonNode automatic, JsonNode input, String id, long revision, String created, Consumer<JsonNode> verifyVisual) {
        List<JsonNode> decisions = new ArrayList<>();
        Map<String, Integer> order = new HashMap<>();
        Map<String, JsonNode> outputs = new HashMap<>();
        for (JsonNode output : plan.path("outputs")) {
            String uid = output.path("output_id").asText();
            order.put(uid, order.size());
            outputs.put(uid, output);
        }
        int previous = -1;
        boolean requiresVisual = false;
        for (JsonNode selected : input.path("outputs")) {
            String uid = selected.path("output_id").asText();
            JsonNode output = outputs.get(uid);
            // Plan order A, B, C gives positions 0, 1, 2; selecting C then A fails because 0 <= 2,
            // and selecting A twice fails the same way.
            if (output == null || order.get(uid) <= previous || !output.path("status").asText().equals("NEEDS_REVIEW")
                    || output.path("enabled").asBoolean() || output.path("parts").isEmpty()) throw notAllowed();
            if (output.path("evidence_utterance_ids").isEmpty()) {
                if (!"whole_video_visual_rough_cut_v1".equals(owner.get("output_policy")) || !ClipVisualReview.supportsRetainedPart(automatic, output))
                    throw notAllowed();
                requiresVisual = true;
            }
            previous = order.get(uid);
            decisions.add(JSON.valueToTree(Map.of("output_id", uid, "goal_id", output.path("goal_id").asText(), "output_hash", digest(output),
                    "note", selected.path("note").asText(), "accept_sentence_boundaries", true)));
        }
        // verifyVisual runs once after the loop, and only when some selected output has no speech
        // evidence.
        if (requiresVisual) verifyVisual.accept(automatic);
        Map<String, Object> value = new TreeMap<>();
        value.put("schema_version", "1.0");
        value.put("id", id);
        value.put("request_id", owner.get("id"));
        for (String field : List.of("job_id", "video_id", "source_hash", "transcript_hash", "duration_ms")) value.put(field, owner.get(field));
        value.put("automatic_plan_hash", digest(automatic));
        value.put("base_revision", number(input, "base_revision"));
        value.put("base_plan_hash", input.path("plan_hash").asText());
        value.put("revision", revision);
        value.put("plan_hash", digest(plan));
        value.put("outputs", decisions);
        value.put("created_at", created);
        ObjectNode review = JSON.valueToTree(value);
        // review_hash is computed before the field is added, so it is the digest of the review
        // without review_hash.
        review.put("review_hash", digest(review));
        // Reparsing the canonical text yields the exact form stored() compares against.
        return JSON.readTree(ClipRequestService.canonicalJson(review));
    }

    /**
     * Returns null only when the revision names no review and no row exists. Otherwise the single
     * row must agree with the revision and the request, rebuild identically and pass
     * verifySource(); every RuntimeException, including BAD_REQUEST from input() and notAllowed
     * from build(), becomes invalid().
     */
    public JsonNode stored(Map<String, Object> owner, Map<String, Object> revision, JsonNode plan, JsonNode automatic, Consumer<JsonNode> verifyVisual) {
        List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM clip_plan_manual_review WHERE request_id=? AND revision=?", owner.get("id"), revision.get("revision"));
        // Both references must be null for a revision without review; if only one is set, the rows
        // check below decides.
        if (revision.get("manual_review_id") == null && revision.get("manual_review_hash") == null) {
            if (!rows.isEmpty()) throw invalid();
            return null;
        }
        if (rows.size() != 1) throw invalid();
        Map<String, Object> row = rows.getFirst();
        try {
            ClipPlanValidator.validateReview(plan, owner, automatic);
            if (!java.util.Objects.equals(revision.get("manual_review_id"), row.get("id"))
                    || !java.util.Objects.equals(revision.get("manual_review_hash"), row.get("review_hash"))
                    || !java.util.Objects.equals(revision.get("plan_hash"), row.get("plan_hash"))
                    || !sourceHash(owner).equals(row.get("source_snapshot_hash"))) throw invalid();
            JsonNode review = JSON.readTree(String.valueOf(row.get("review_json")));
            String key = review.path("id").asText();
            // Rebuilds the original request from the stored review so input() can revalidate it
            // with the review id as key and fingerprint() can be recomputed.
            ObjectNode request = JSON.createObjectNode().put("base_revision", number(review, "base_revision")).put("plan_hash", text(review, "base_plan_hash", 64));
            ArrayNode decisions = request.putArray("outputs");
            for (JsonNode selected : array(review, "outputs", 0, 6)) decisions.addObject().put("output_id", text(selected, "output_id", 128))
                    .put("note", text(selected, "note", 1000)).put("accept_sentence_boundaries", selected.path("accept_sentence_boundaries").asBoolean());
            input(request, key);
            long base = number(review, "base_revision");
            long next = number(review, "revision");
            List<Map<String, Object>> bases = jdbc.queryForList("SELECT plan_hash,plan_json FROM clip_plan_revision WHERE request_id=? AND revision=?", owner.get("id"), base);
            // The review must advance exactly one revision: base 4 requires revision 5 in both the
            // JSON and the row. addExact throws on overflow, which ends in invalid().
            if (bases.size() != 1 || next != Math.addExact(base, 1) || next != ((Number) row.get("revision")).longValue()
                    || base != ((Number) row.get("base_revision")).longValue() || !key.equals(row.get("id"))
                    || !review.path("request_id").asText().equals(owner.get("id")) || !digest(plan).equals(row.get("plan_hash"))
                    || !review.path("base_plan_hash").asText().equals(row.get("base_plan_hash"))) throw invalid();
            Map<String, Object> original = bases.getFirst();
            // The base revision's plan_json must hash to its plan_hash, and that hash must equal
            // the row's plan_hash, which already had to equal the current plan's digest.
            if (!digest(JSON.readTree(String.valueOf(original.get("plan_json")))).equals(original.get("plan_hash"))
                    || !java.util.Objects.equals(original.get("plan_hash"), row.get("plan_hash"))
                    || !fingerprint(String.valueOf(owner.get("id")), request).equals(row.get("request_hash"))) throw invalid();
            String created = text(review, "created_at", 40);
            Instant time = Instant.parse(created);
            // created_at must be in CREATED form and name the same instant as the database column.
            if (!CREATED.format(time).equals(created) || !time.equals(instant(row.get("created_at")))) throw invalid();
            // The stored review must be exactly what rebuilding it from its own inputs yields.
            JsonNode expected = build(owner, plan, automatic, request, key, next, created, verifyVisual);
            if (!ClipRequestService.canonicalJson(expected).equals(ClipRequestService.canonicalJson(review))
                    || !review.path("review_hash").asText().equals(row.get("review_hash"))) throw invalid();
            verifySource(owner);
            return review;
        } catch (RuntimeException exception) {
            throw invalid();
        }
    }

    /**
     * Timestamp converts directly; any other value is cast to LocalDateTime and read as UTC, so
     * other types throw ClassCastException, which stored() maps to invalid().
     */
    private static Instant instant(Object value) {
        return value instanceof Timestamp timestamp ? timestamp.toInstant() : ((LocalDateTime) value).toInstant(ZoneOffset.UTC);
    }

    public static JobException invalid() {
        return new JobException(HttpStatus.CONFLICT, "CLIP_MANUAL_REVIEW_INVALID", "Immutable manual review provenance failed verification");
    }
    /**
     * Raised by build() when a selection breaks its ordering, status, parts or evidence rules.
     */
    private static JobException notAllowed() {
        return new JobException(HttpStatus.CONFLICT, "CLIP_MANUAL_REVIEW_NOT_ALLOWED",
                "Select source-ordered NEEDS_REVIEW outputs with retained parts and speech or verified visual evidence");
    }
}
