/*
 * Stores and serves manually chosen clip plans for an analysis job. Each plan row holds a fixed
 * source snapshot and numbered revisions whose canonical JSON is hashed, and a revision can be
 * confirmed. Create and revise are idempotent by key: a submission row keeps the input and the
 * receipt, so a retry with the same key and input gets the stored receipt instead of a new write.
 * Writes verify the transcript source outside the transaction, then lock the job row and then the
 * plan row, and re-check that the source is still current. Every read re-derives hashes,
 * fingerprints and ranges from the stored JSON and turns any mismatch into a conflict.
 */
package io.sylero.manualclips;

import io.sylero.clips.ClipRequestService;
import io.sylero.jobs.JobException;
import io.sylero.transcripts.TranscriptService;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.core.StreamReadFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

@Service
public class ManualClipPlanService {
  /**
   * Inclusive upper bound on every revision, count, offset and millisecond value that is accepted
   * or read back. revise refuses to go past it, so base + 1 never exceeds it.
   */
  static final long SAFE = 9_007_199_254_740_991L;
  /**
   * Parsing fails on duplicate property names and on any content after the first JSON value, so a
   * stored or submitted document cannot parse to two different readings.
   */
  private static final JsonMapper JSON = JsonMapper.builder()
      .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
      .build();
  /**
   * fields() requires exactly these names, so a create body with a missing or extra property is
   * rejected rather than ignored.
   */
  private static final Set<String> CREATE = Set.of("source_fingerprint", "title",
      "start_utterance_id", "end_utterance_id");
  /**
   * A revision body carries everything a create body does, plus the revision and hash it was based
   * on.
   */
  private static final Set<String> REVISION = Set.of("base_revision", "base_plan_hash",
      "source_fingerprint", "title", "start_utterance_id", "end_utterance_id");
  /**
   * Exact property set of the stored source snapshot that storedSource re-checks.
   */
  private static final Set<String> SOURCE = Set.of("job_id", "video_id", "generation",
      "source_video_sha256", "transcript_sha256", "analysis_sha256", "duration_ms",
      "source_fingerprint");
  /**
   * Top-level properties of stored revision content. plan_hash is absent because stored() adds it
   * only after verification.
   */
  private static final Set<String> CONTENT = Set.of("schema_version", "data_kind", "source_kind",
      "id", "source", "revision", "title", "start_utterance_id", "end_utterance_id", "range");
  private final JdbcTemplate jdbc;
  private final TranscriptService transcripts;
  private final TransactionTemplate writes;
  private final TransactionTemplate reads;

  public ManualClipPlanService(JdbcTemplate jdbc, TranscriptService transcripts,
      PlatformTransactionManager manager) {
    this.jdbc = jdbc;
    this.transcripts = transcripts;
    // Write transactions use read committed. Consistency comes from the explicit FOR UPDATE locks
    // on the job and plan rows, not from the isolation level.
    writes = new TransactionTemplate(manager);
    writes.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
    // Reads run as a separate read-only transaction with repeatable read, so the several queries
    // of one read see a single snapshot even when called inside another transaction.
    reads = new TransactionTemplate(manager);
    reads.setReadOnly(true);
    reads.setIsolationLevel(TransactionDefinition.ISOLATION_REPEATABLE_READ);
    reads.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
  }

  /**
   * Creates revision 1 of a new plan and its receipt in one write transaction, or returns the
   * receipt an earlier call with the same key and input produced.
   */
  public JsonNode create(String value, JsonNode raw, String key) {
    var job = uuid(value);
    key(key);
    // This check runs before the body is validated so that a retry gets its stored receipt. The
    // same key with different input, owner or operation fails with IDEMPOTENCY_CONFLICT.
    var replay = replayIfPresent(key, "CREATE", job, raw);
    if (replay != null) return replay;
    var input = input(raw, false);
    TranscriptService.SourceTicket ticket;
    try {
      // If source verification fails but the key has since completed, admit returns that receipt
      // through ReplayedSubmission instead of the failure.
      ticket = admit(job, input.path("source_fingerprint").asText(), key, "CREATE", job, input);
    } catch (ReplayedSubmission completed) {
      return completed.receipt;
    }
    return writeOrReplay(key, "CREATE", job, input, () -> {
      lockAnalysis(job);
      // Checked again under the job lock, because another request with this key may have committed
      // after the first check.
      var existing = replayIfPresent(key, "CREATE", job, input);
      if (existing != null) return existing;
      // The ticket was verified before the transaction began, so it is re-checked here while the
      // job row is locked.
      current(ticket);
      var id = UUID.randomUUID().toString();
      var source = JSON.valueToTree(ticket.source());
      var content = payload(id, source, 1L, input, ticket);
      // The hash covers the canonical content without plan_hash. stored() recomputes it the same
      // way on every read.
      var hash = digest(content);
      jdbc.update("INSERT INTO manual_clip_plan (id,job_id,video_id,source_json,"
          + "source_fingerprint,latest_revision) VALUES (?,?,?,?,?,1)", id, job,
          ticket.source().videoId(), canonical(source),
          ticket.source().sourceFingerprint());
      insertRevision(id, 1L, content, hash);
      // A second request with the same key that loses the race fails on this insert. writeOrReplay
      // then turns that failure into a replay.
      return saveReceipt(key, "CREATE", job, id, input, 1L, hash);
    });
  }

  /**
   * Appends revision base_revision + 1 to an existing plan, as long as the caller based the edit
   * on the current head revision and its hash.
   */
  public JsonNode revise(String value, JsonNode raw, String key) {
    var id = uuid(value);
    key(key);
    var replay = replayIfPresent(key, "REVISION", id, raw);
    if (replay != null) return replay;
    var input = input(raw, true);
    // This read is unlocked and only finds the job, so that the job lock can be taken first. The
    // plan is read again with FOR UPDATE under that lock.
    var hint = owner(id, false);
    var job = (String) hint.get("job_id");
    TranscriptService.SourceTicket ticket;
    try {
      ticket = admit(job, input.path("source_fingerprint").asText(), key, "REVISION", id, input);
    } catch (ReplayedSubmission completed) {
      return completed.receipt;
    }
    return writeOrReplay(key, "REVISION", id, input, () -> {
      // Take the job lock before the plan lock, in the same order as confirm.
      lockAnalysis(job);
      var plan = owner(id, true);
      var existing = replayIfPresent(key, "REVISION", id, input);
      if (existing != null) return existing;
      current(ticket);
      sameSource(plan, ticket);
      // Optimistic check. With latest_revision 3, a base_revision of 2 fails, and so does base 3
      // when its hash differs from the stored head hash. Both give REVISION_CONFLICT.
      var base = positive(input, "base_revision");
      var head = number(plan.get("latest_revision"));
      if (base != head || !input.path("base_plan_hash").asText().equals(
          stored(plan, base).path("plan_hash").asText())) throw revisionConflict();
      // Re-resolves the head revision's range against the current transcript, so an edit is never
      // built on a head that no longer matches the source.
      verified(plan, base, ticket);
      // Stops next from going past SAFE.
      if (base == SAFE) throw revisionConflict();
      var next = base + 1;
      var content = payload(id, JSON.valueToTree(ticket.source()), next, input, ticket);
      var hash = digest(content);
      insertRevision(id, next, content, hash);
      // state_version moves on every revision and every new confirmation.
      jdbc.update("UPDATE manual_clip_plan SET latest_revision=?,state_version=state_version+1,"
          + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", next, id);
      return saveReceipt(key, "REVISION", job, id, input, next, hash);
    });
  }

  /**
   * Looks up the receipt of an earlier create by key. The value must be the job id that create was
   * called with.
   */
  public JsonNode createSubmission(String value, String key) {
    return submission("CREATE", uuid(value), key);
  }

  /**
   * Same lookup as createSubmission, for a revise. The value must be the plan id.
   */
  public JsonNode revisionSubmission(String value, String key) {
    return submission("REVISION", uuid(value), key);
  }

  /**
   * A key with no row gives 404. A row stored for another operation or owner gives
   * IDEMPOTENCY_CONFLICT. The receipt is fully re-verified before it is returned.
   */
  private JsonNode submission(String operation, String owner, String key) {
    key(key);
    return reads.execute(ignored -> {
      var row = receipt(key);
      if (row == null) throw missing("MANUAL_CLIP_SUBMISSION_NOT_FOUND",
          "The exact manual submission was not found");
      var checked = checkedReceipt(row);
      requireReceiptOwner(checked, operation, owner);
      return checked;
    });
  }

  /**
   * Pages a job's plans newest first, with limit 1..50 and offset 0..SAFE. A bad value gives 400.
   */
  public ManualClipModels.Page list(String value, int limit, long offset) {
    var job = uuid(value);
    if (limit < 1 || limit > 50 || offset < 0 || offset > SAFE) throw invalid();
    return reads.execute(ignored -> {
      if (jdbc.queryForList("SELECT id FROM analysis_job WHERE id=?", String.class, job).isEmpty()) {
        throw new JobException(HttpStatus.NOT_FOUND, "JOB_NOT_FOUND", "Analysis job was not found");
      }
      // The count and the page are read in the same snapshot, so they must agree.
      long total = jdbc.queryForObject("SELECT COUNT(*) FROM manual_clip_plan WHERE job_id=?",
          Long.class, job);
      if (total < 0 || total > SAFE) throw sourceInvalid();
      var rows = jdbc.queryForList("SELECT p.id,p.job_id,p.video_id,p.latest_revision,"
          + "p.created_at,p.updated_at,r.title,r.plan_hash,"
          + "EXISTS(SELECT 1 FROM manual_clip_confirmation c WHERE c.plan_id=p.id AND "
          + "c.revision=r.revision AND c.plan_hash=r.plan_hash) AS confirmed "
          + "FROM manual_clip_plan p JOIN manual_clip_revision r ON r.plan_id=p.id AND "
          + "r.revision=p.latest_revision WHERE p.job_id=? ORDER BY p.created_at DESC,p.id DESC "
          + "LIMIT ? OFFSET ?", job, limit, offset);
      // Expected rows are limit capped by what remains after the offset. For total 7, offset 5 and
      // limit 50 that is 2, and an offset past the total expects 0. Any other size counts as
      // corrupt data.
      if (rows.size() != Math.min(limit, Math.max(0, total - offset))) {
        throw sourceInvalid();
      }
      // CONFIRMED only when a confirmation row exists for the latest revision with that revision's
      // exact hash. Otherwise the plan is DRAFT.
      var items = rows.stream().map(row -> new ManualClipModels.Summary(
          uuidStored(row.get("id")), uuidStored(row.get("job_id")),
          uuidStored(row.get("video_id")), titleStored(row.get("title")),
          number(row.get("latest_revision")), hashStored(row.get("plan_hash")),
          truth(row.get("confirmed")) ? "CONFIRMED" : "DRAFT",
          instant(row.get("created_at")), instant(row.get("updated_at")))).toList();
      return new ManualClipModels.Page("1.0", "manual_clip_plan_list", job, items, total, limit, offset);
    });
  }

  /**
   * Returns one revision, the latest when revision is null, after checking the source and the
   * stored content. A revision with no row gives MANUAL_CLIP_REVISION_NOT_FOUND.
   */
  public JsonNode get(String value, Long revision) {
    var id = uuid(value);
    if (revision != null && (revision < 1 || revision > SAFE)) throw invalid();
    var hint = owner(id, false);
    // The source is verified from an unlocked hint first. Inside the snapshot the plan is re-read
    // and compared with that ticket.
    var ticket = source((String) hint.get("job_id"), (String) hint.get("source_fingerprint"));
    return reads.execute(ignored -> {
      var plan = owner(id, false);
      current(ticket);
      sameSource(plan, ticket);
      var selected = revision == null ? number(plan.get("latest_revision")) : revision;
      return detail(plan, verified(plan, selected, ticket));
    });
  }

  /**
   * Confirms the latest revision. The body must have exactly these three fields and
   * accept_sentence_boundaries must be the literal JSON true.
   */
  public JsonNode confirm(String value, JsonNode raw) {
    var id = uuid(value);
    fields(raw, Set.of("revision", "plan_hash", "accept_sentence_boundaries"));
    var revision = positive(raw, "revision");
    var hash = hash(raw, "plan_hash");
    if (!raw.path("accept_sentence_boundaries").isBoolean()
        || !raw.path("accept_sentence_boundaries").booleanValue()) throw invalid();
    var hint = owner(id, false);
    var job = (String) hint.get("job_id");
    var ticket = source(job, (String) hint.get("source_fingerprint"));
    return writes.execute(ignored -> {
      // Lock the job, then the plan, before checking the current revision.
      lockAnalysis(job);
      var plan = owner(id, true);
      current(ticket);
      sameSource(plan, ticket);
      // Only the head revision can be confirmed. An older revision or a stale hash gives
      // REVISION_CONFLICT.
      if (revision != number(plan.get("latest_revision"))) throw revisionConflict();
      var content = verified(plan, revision, ticket);
      if (!hash.equals(content.path("plan_hash").asText())) throw revisionConflict();
      var confirmations = jdbc.queryForList("SELECT plan_hash FROM manual_clip_confirmation "
          + "WHERE plan_id=? AND revision=?", String.class, id, revision);
      // Confirming again is idempotent. A single existing row with the same hash just returns the
      // detail, and any other existing rows count as corrupt data.
      if (confirmations.isEmpty()) {
        jdbc.update("INSERT INTO manual_clip_confirmation (plan_id,revision,plan_hash) "
            + "VALUES (?,?,?)", id, revision, hash);
        jdbc.update("UPDATE manual_clip_plan SET state_version=state_version+1,"
            + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", id);
        // Re-read so the returned detail shows the updated updated_at.
        plan = owner(id, false);
      } else if (confirmations.size() != 1 || !hash.equals(confirmations.getFirst())) {
        throw sourceInvalid();
      }
      return detail(plan, content);
    });
  }

  /**
   * Checks that a given revision and hash are confirmed and still match the caller's ticket.
   * Unlike confirm, it accepts any confirmed revision, not only the latest, takes no job lock and
   * opens no transaction, so its plan lock lasts only as long as the caller's transaction.
   */
  public JsonNode confirmedLocked(String value, long revision, String hash,
      TranscriptService.SourceTicket ticket) {
    var id = uuid(value);
    // Same 64-character lowercase hex form that hash() requires for input.
    if (revision < 1 || revision > SAFE || hash == null || !hash.matches("[a-f0-9]{64}")) throw invalid();
    var plan = owner(id, true);
    current(ticket);
    sameSource(plan, ticket);
    var content = verified(plan, revision, ticket);
    if (!hash.equals(content.path("plan_hash").asText())) throw revisionConflict();
    var rows = jdbc.queryForList("SELECT plan_hash FROM manual_clip_confirmation WHERE plan_id=? "
        + "AND revision=?", String.class, id, revision);
    if (rows.size() != 1 || !hash.equals(rows.getFirst())) {
      throw new JobException(HttpStatus.CONFLICT, "MANUAL_CLIP_CONFIRMATION_REQUIRED",
          "Confirm this exact manual revision first");
    }
    return detail(plan, content);
  }

  /**
   * Verifies the source. On failure it prefers an already completed receipt for this key, carried
   * out in ReplayedSubmission so the caller can return it.
   */
  private TranscriptService.SourceTicket admit(String job, String fingerprint, String key,
      String operation, String owner, JsonNode input) {
    try {
      return source(job, fingerprint);
    } catch (JobException failure) {
      var replay = replayIfPresent(key, operation, owner, input);
      if (replay != null) throw new ReplayedSubmission(replay);
      throw failure;
    }
  }

  /**
   * Runs the action in a write transaction. A duplicate-key failure becomes the stored receipt
   * when the same key and input committed first, and is rethrown otherwise.
   */
  private JsonNode writeOrReplay(String key, String operation, String owner, JsonNode input,
      Supplier<JsonNode> action) {
    try {
      return writes.execute(ignored -> action.get());
    } catch (DuplicateKeyException race) {
      var replay = replayIfPresent(key, operation, owner, input);
      if (replay != null) return replay;
      throw race;
    }
  }

  private TranscriptService.SourceTicket source(String job, String fingerprint) {
    try {
      return transcripts.verifySource(job, fingerprint);
    } catch (JobException failure) {
      throw mapSource(failure);
    }
  }

  private void current(TranscriptService.SourceTicket ticket) {
    try {
      transcripts.requireCurrent(ticket);
    } catch (JobException failure) {
      throw mapSource(failure);
    }
  }

  /**
   * Only TRANSCRIPT_SOURCE_CHANGED becomes MANUAL_CLIP_SOURCE_CHANGED. Every other transcript
   * failure becomes MANUAL_CLIP_SOURCE_INVALID.
   */
  private static JobException mapSource(JobException failure) {
    return "TRANSCRIPT_SOURCE_CHANGED".equals(failure.getCode())
        ? sourceChanged() : sourceInvalid();
  }

  /**
   * Locks the job row for the rest of the transaction. A missing job here is a conflict, not a
   * 404.
   */
  private void lockAnalysis(String job) {
    if (jdbc.queryForList("SELECT id FROM analysis_job WHERE id=? FOR UPDATE",
        String.class, job).isEmpty()) throw sourceInvalid();
  }

  /**
   * Reads the whole plan row, optionally with FOR UPDATE. Zero rows, or more than one, is reported
   * as not found.
   */
  private Map<String, Object> owner(String id, boolean lock) {
    var rows = jdbc.queryForList("SELECT * FROM manual_clip_plan WHERE id=?" +
        (lock ? " FOR UPDATE" : ""), id);
    if (rows.size() != 1) throw missing("MANUAL_CLIP_NOT_FOUND", "Manual clip plan was not found");
    return rows.getFirst();
  }

  /**
   * Builds revision content from validated input, with the range resolved against the ticket's
   * transcript. stored() later requires exactly the CONTENT property set.
   */
  private JsonNode payload(String id, JsonNode source, long revision, JsonNode input,
      TranscriptService.SourceTicket ticket) {
    var result = JSON.createObjectNode().put("schema_version", "1.0")
        .put("data_kind", "manual_clip_plan_revision").put("source_kind", "MANUAL_ASR")
        .put("id", id);
    result.set("source", source);
    result.put("revision", revision).put("title", input.path("title").asText())
        .put("start_utterance_id", input.path("start_utterance_id").asText())
        .put("end_utterance_id", input.path("end_utterance_id").asText());
    result.set("range", JSON.valueToTree(TranscriptService.resolveRange(ticket,
        input.path("start_utterance_id").asText(), input.path("end_utterance_id").asText())));
    return result;
  }

  /**
   * The hash and title are copied into their own columns for list and confirmation queries.
   * stored() re-checks them against the JSON.
   */
  private void insertRevision(String id, long revision, JsonNode content, String hash) {
    jdbc.update("INSERT INTO manual_clip_revision (plan_id,revision,plan_hash,"
        + "title,content_json) VALUES (?,?,?,?,?)", id, revision, hash,
        content.path("title").asText(), canonical(content));
  }

  /**
   * Loads a revision and verifies it against its plan: fixed kind fields, plan id, revision no
   * higher than latest, recomputed hash, title column and source snapshot. It returns a copy with
   * plan_hash added.
   */
  private JsonNode stored(Map<String, Object> owner, long revision) {
    var rows = jdbc.queryForList("SELECT * FROM manual_clip_revision WHERE plan_id=? AND revision=?",
        owner.get("id"), revision);
    if (rows.size() != 1) {
      throw missing("MANUAL_CLIP_REVISION_NOT_FOUND", "Manual clip revision was not found");
    }
    try {
      var row = rows.getFirst();
      var content = JSON.readTree(String.valueOf(row.get("content_json")));
      fields(content, CONTENT);
      // The dedicated hash/title columns are used as confirmation lookup and list
      // inputs, so they must be validated against the authoritative JSON.
      if (!"1.0".equals(content.path("schema_version").asText())
          || !"manual_clip_plan_revision".equals(content.path("data_kind").asText())
          || !"MANUAL_ASR".equals(content.path("source_kind").asText())
          || !Objects.equals(owner.get("id"), content.path("id").asText())
          || positive(content, "revision") != revision || revision > number(owner.get("latest_revision"))
          || !hashStored(row.get("plan_hash")).equals(digest(content))
          || !Objects.equals(row.get("title"), content.path("title").asText())
          || !canonical(storedSource(owner)).equals(canonical(content.path("source")))) {
        throw sourceInvalid();
      }
      title(content);
      identifier(content, "start_utterance_id");
      identifier(content, "end_utterance_id");
      var range = content.path("range");
      fields(range, Set.of("start_ms", "end_ms", "utterance_count", "start_text", "end_text"));
      // Requires start_ms < end_ms <= duration_ms. For example, with duration_ms 60000, a range
      // ending at 61000 is rejected.
      if (nonnegative(range, "start_ms") >= positive(range, "end_ms")
          || positive(range, "end_ms") > nonnegative(content.path("source"), "duration_ms")
          || positive(range, "utterance_count") > 100_000L) throw sourceInvalid();
      text(range, "start_text", 100_000);
      text(range, "end_text", 100_000);
      var checked = (ObjectNode) content.deepCopy();
      checked.put("plan_hash", digest(content));
      return checked;
    } catch (JobException failure) {
      // Any failure other than not-found, including parse errors and validation failures, is
      // reported as MANUAL_CLIP_SOURCE_INVALID.
      if ("MANUAL_CLIP_REVISION_NOT_FOUND".equals(failure.getCode())) throw failure;
      throw sourceInvalid();
    } catch (RuntimeException failure) {
      throw sourceInvalid();
    }
  }

  /**
   * Besides the checks in stored(), re-resolves the stored utterance ids against the ticket and
   * requires the same canonical range JSON.
   */
  private JsonNode verified(Map<String, Object> plan, long revision,
      TranscriptService.SourceTicket ticket) {
    sameSource(plan, ticket);
    var checked = stored(plan, revision);
    try {
      var expected = JSON.valueToTree(TranscriptService.resolveRange(ticket,
          checked.path("start_utterance_id").asText(), checked.path("end_utterance_id").asText()));
      if (!canonical(expected).equals(canonical(checked.path("range")))) throw sourceInvalid();
      return checked;
    } catch (RuntimeException failure) {
      throw sourceInvalid();
    }
  }

  /**
   * Parses the plan's source snapshot, checks each field's form, requires its ids and fingerprint
   * to match the row columns, and recomputes the fingerprint.
   */
  private JsonNode storedSource(Map<String, Object> plan) {
    try {
      var source = JSON.readTree(String.valueOf(plan.get("source_json")));
      fields(source, SOURCE);
      uuid(source.path("job_id").asText());
      uuid(source.path("video_id").asText());
      positive(source, "generation");
      positive(source, "duration_ms");
      for (var name : List.of("source_video_sha256", "transcript_sha256",
          "analysis_sha256", "source_fingerprint")) hash(source, name);
      if (!Objects.equals(plan.get("job_id"), source.path("job_id").asText())
          || !Objects.equals(plan.get("video_id"), source.path("video_id").asText())
          || !Objects.equals(plan.get("source_fingerprint"),
          source.path("source_fingerprint").asText())) throw sourceInvalid();
      // Fingerprint input is a version line followed by each field on its own line, with a final
      // newline. Field order here must not change, or every stored fingerprint stops matching.
      var fp = ClipRequestService.sha("transcript-source-v1\n" + source.path("job_id").asText()
          + "\n" + source.path("video_id").asText() + "\n" + positive(source, "generation")
          + "\n" + source.path("source_video_sha256").asText() + "\n" +
          source.path("transcript_sha256").asText() + "\n" +
          source.path("analysis_sha256").asText() + "\n" + positive(source, "duration_ms")
          + "\n");
      if (!fp.equals(source.path("source_fingerprint").asText())) throw sourceInvalid();
      return source;
    } catch (RuntimeException failure) {
      throw sourceInvalid();
    }
  }

  /**
   * A null ticket, or a ticket whose source differs in canonical JSON from the stored snapshot,
   * gives MANUAL_CLIP_SOURCE_CHANGED.
   */
  private void sameSource(Map<String, Object> plan, TranscriptService.SourceTicket ticket) {
    if (ticket == null || !canonical(storedSource(plan)).equals(
        canonical(JSON.valueToTree(ticket.source())))) throw sourceChanged();
  }

  /**
   * Turns verified revision content into the plan view: latest revision, timestamps, all confirmed
   * revisions in ascending order with each one re-verified, and a status for the shown revision.
   */
  private JsonNode detail(Map<String, Object> plan, JsonNode checked) {
    var result = (ObjectNode) checked.deepCopy();
    result.put("data_kind", "manual_clip_plan")
        .put("latest_revision", number(plan.get("latest_revision")))
        .put("created_at", instant(plan.get("created_at")).toString())
        .put("updated_at", instant(plan.get("updated_at")).toString());
    var confirmed = jdbc.queryForList("SELECT revision,plan_hash FROM manual_clip_confirmation "
        + "WHERE plan_id=? ORDER BY revision", plan.get("id"));
    ArrayNode revisions = result.putArray("confirmed_revisions");
    var selected = false;
    for (var row : confirmed) {
      var revision = number(row.get("revision"));
      var content = stored(plan, revision);
      if (!Objects.equals(row.get("plan_hash"), content.path("plan_hash").asText())) {
        throw sourceInvalid();
      }
      revisions.add(revision);
      // Status refers to the revision shown, so an older confirmed revision reads CONFIRMED even
      // when the head is a draft.
      if (revision == positive(checked, "revision")) selected = true;
    }
    result.put("status", selected ? "CONFIRMED" : "DRAFT");
    return result;
  }

  private JsonNode saveReceipt(String key, String operation, String job, String id,
      JsonNode input, long revision, String planHash) {
    // CREATE requests are keyed to the job id and REVISION requests to the plan id, matching
    // requireReceiptOwner.
    var requestHash = requestHash(operation, operation.equals("CREATE") ? job : id, input);
    var receipt = receiptNode(key, operation, job, id, input, requestHash, revision, planHash);
    jdbc.update("INSERT INTO manual_clip_submission (idempotency_key,operation,job_id,"
        + "plan_id,input_json,request_hash,revision,plan_hash,receipt_json) "
        + "VALUES (?,?,?,?,?,?,?,?,?)", key, operation, job, id, canonical(input),
        requestHash, revision, planHash, canonical(receipt));
    return receipt;
  }

  /**
   * Returns null when the key was never used, otherwise the first matching row.
   */
  private Map<String, Object> receipt(String key) {
    var rows = jdbc.queryForList("SELECT * FROM manual_clip_submission WHERE idempotency_key=?", key);
    return rows.isEmpty() ? null : rows.getFirst();
  }

  /**
   * Returns null for an unused key. A used key must hold a valid receipt for the same operation,
   * owner and canonical input, otherwise the result is IDEMPOTENCY_CONFLICT. A null or unreadable
   * input also becomes a conflict.
   */
  private JsonNode replayIfPresent(String key, String operation, String owner, JsonNode input) {
    var row = receipt(key);
    if (row == null) return null;
    var checked = checkedReceipt(row);
    requireReceiptOwner(checked, operation, owner);
    try {
      if (input == null || !canonical(checked.path("input")).equals(canonical(input))) {
        throw idempotency();
      }
      return checked;
    } catch (RuntimeException invalid) {
      throw idempotency();
    }
  }

  /**
   * For CREATE the owner is compared with the receipt's job_id, for REVISION with its plan_id.
   */
  private static void requireReceiptOwner(JsonNode receipt, String operation, String owner) {
    if (!operation.equals(receipt.path("operation").asText())
        || !owner.equals(receipt.path(operation.equals("CREATE") ? "job_id" : "plan_id").asText())) {
      throw idempotency();
    }
  }

  /**
   * Rebuilds the receipt from the row's columns and the stored revision, and requires it to equal
   * receipt_json canonically. For a revision, base_revision + 1 must equal the stored revision and
   * the base hash must match.
   */
  private JsonNode checkedReceipt(Map<String, Object> row) {
    try {
      var operation = String.valueOf(row.get("operation"));
      if (!Set.of("CREATE", "REVISION").contains(operation)) throw submissionInvalid();
      var key = String.valueOf(row.get("idempotency_key"));
      key(key);
      var job = uuid(String.valueOf(row.get("job_id")));
      var id = uuid(String.valueOf(row.get("plan_id")));
      var input = input(JSON.readTree(String.valueOf(row.get("input_json"))),
          operation.equals("REVISION"));
      var requestHash = requestHash(operation, operation.equals("CREATE") ? job : id, input);
      var revision = number(row.get("revision"));
      var planHash = hashStored(row.get("plan_hash"));
      var plan = owner(id, false);
      var content = stored(plan, revision);
      if (!job.equals(plan.get("job_id")) || !requestHash.equals(row.get("request_hash"))
          || !planHash.equals(content.path("plan_hash").asText()) ||
          !input.path("source_fingerprint").asText().equals(plan.get("source_fingerprint")) ||
          !input.path("title").equals(content.path("title")) ||
          !input.path("start_utterance_id").equals(content.path("start_utterance_id")) ||
          !input.path("end_utterance_id").equals(content.path("end_utterance_id"))) throw submissionInvalid();
      if (operation.equals("CREATE")) {
        if (revision != 1L) throw submissionInvalid();
      } else if (positive(input, "base_revision") + 1 != revision || !input.path("base_plan_hash")
          .asText().equals(stored(plan, positive(input, "base_revision"))
          .path("plan_hash").asText())) throw submissionInvalid();
      // The rebuilt receipt is returned, not the parsed column, so callers only see values that
      // passed every check.
      var expected = receiptNode(key, operation, job, id, input, requestHash, revision, planHash);
      var actual = JSON.readTree(String.valueOf(row.get("receipt_json")));
      if (!canonical(expected).equals(canonical(actual))) throw submissionInvalid();
      return expected;
    } catch (RuntimeException failure) {
      throw submissionInvalid();
    }
  }

  private static JsonNode receiptNode(String key, String operation, String job, String id,
      JsonNode input, String requestHash, long revision, String planHash) {
    var value = JSON.createObjectNode().put("schema_version", "1.0")
        .put("data_kind", "manual_clip_submission").put("operation", operation)
        .put("job_id", job).put("plan_id", id).put("idempotency_key", key)
        .put("request_hash", requestHash).put("revision", revision).put("plan_hash", planHash);
    value.set("input", input.deepCopy());
    return value;
  }

  /**
   * Domain-separated hash: a version line, then the operation, owner and canonical input, each
   * followed by a newline.
   */
  private static String requestHash(String operation, String owner, JsonNode input) {
    return ClipRequestService.sha("manual-clip-request-v1\n" + operation + "\n" + owner
        + "\n" + canonical(input) + "\n");
  }

  /**
   * Validates a create or revise body and returns a deep copy, so the stored input does not share
   * nodes with the caller's tree.
   */
  private static JsonNode input(JsonNode raw, boolean revision) {
    fields(raw, revision ? REVISION : CREATE);
    hash(raw, "source_fingerprint");
    title(raw);
    identifier(raw, "start_utterance_id");
    identifier(raw, "end_utterance_id");
    if (revision) {
      positive(raw, "base_revision");
      hash(raw, "base_plan_hash");
    }
    return raw.deepCopy();
  }

  private static String canonical(JsonNode node) {
    return ClipRequestService.canonicalJson(node);
  }

  private static String digest(JsonNode node) {
    return ClipRequestService.sha(canonical(node));
  }

  /**
   * The property names must equal the expected set exactly. A null or non-object node fails too.
   */
  private static void fields(JsonNode node, Set<String> expected) {
    if (node == null || !node.isObject() || !node.propertyNames().equals(expected)) throw invalid();
  }

  /**
   * Must be a JSON string, non-blank, and at most maximum UTF-16 characters long.
   */
  private static String text(JsonNode node, String name, int maximum) {
    var value = node.path(name);
    if (!value.isString() || value.stringValue().isBlank() || value.stringValue().length() > maximum) {
      throw invalid();
    }
    return value.stringValue();
  }

  private static String title(JsonNode node) {
    return text(node, "title", 120);
  }

  /**
   * The first character must be alphanumeric, and the whole id is 1 to 128 characters.
   */
  private static String identifier(JsonNode node, String name) {
    var value = text(node, name, 128);
    if (!value.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")) throw invalid();
    return value;
  }

  /**
   * Exactly 64 lowercase hex characters. Uppercase is rejected.
   */
  private static String hash(JsonNode node, String name) {
    var value = text(node, name, 64);
    if (!value.matches("[a-f0-9]{64}")) throw invalid();
    return value;
  }

  /**
   * Integral JSON numbers only, so 1.0 fails, and the value must lie in 0..SAFE. A violation gives
   * 400.
   */
  private static long nonnegative(JsonNode node, String name) {
    var value = node.path(name);
    if (!value.isIntegralNumber() || !value.canConvertToLong() || value.longValue() < 0 ||
        value.longValue() > SAFE) throw invalid();
    return value.longValue();
  }

  private static long positive(JsonNode node, String name) {
    var value = nonnegative(node, name);
    if (value < 1) throw invalid();
    return value;
  }

  /**
   * For database values: a non-number, or a value outside 1..SAFE, counts as corrupt data (409)
   * rather than bad input.
   */
  private static long number(Object value) {
    if (!(value instanceof Number number) || number.longValue() < 1
        || number.longValue() > SAFE) throw sourceInvalid();
    return number.longValue();
  }

  /**
   * Only the lowercase canonical text form is accepted. An uppercase UUID parses but differs from
   * toString() and is rejected.
   */
  private static String uuid(String value) {
    try {
      var canonical = UUID.fromString(value).toString();
      if (!canonical.equals(value)) throw invalid();
      return canonical;
    } catch (IllegalArgumentException | NullPointerException failure) {
      throw invalid();
    }
  }

  /**
   * 1 to 100 characters drawn from letters, digits, underscore and hyphen.
   */
  private static void key(String key) {
    if (key == null || !key.matches("[A-Za-z0-9_-]{1,100}")) throw invalid();
  }

  private static String uuidStored(Object value) {
    try {
      return uuid((String) value);
    } catch (RuntimeException failure) {
      throw sourceInvalid();
    }
  }

  private static String hashStored(Object value) {
    if (!(value instanceof String hash) || !hash.matches("[a-f0-9]{64}")) throw sourceInvalid();
    return hash;
  }

  private static String titleStored(Object value) {
    if (!(value instanceof String title) || title.isBlank() || title.length() > 120) {
      throw sourceInvalid();
    }
    return title;
  }

  /**
   * Accepts either a Boolean true or a number equal to 1 for the EXISTS column.
   */
  private static boolean truth(Object value) {
    return Boolean.TRUE.equals(value) || value instanceof Number number && number.intValue() == 1;
  }

  /**
   * A LocalDateTime is read as UTC. Any other type fails with ClassCastException.
   */
  private static Instant instant(Object value) {
    return value instanceof Timestamp timestamp
        ? timestamp.toInstant() : ((LocalDateTime) value).toInstant(ZoneOffset.UTC);
  }

  /**
   * Malformed input or query gives 400. Missing rows give 404. Stored-data, source, revision and
   * idempotency problems give 409.
   */
  private static JobException invalid() {
    return new JobException(HttpStatus.BAD_REQUEST, "MANUAL_CLIP_INVALID",
        "Manual clip input or query is invalid");
  }

  private static JobException missing(String code, String message) {
    return new JobException(HttpStatus.NOT_FOUND, code, message);
  }

  private static JobException sourceInvalid() {
    return new JobException(HttpStatus.CONFLICT, "MANUAL_CLIP_SOURCE_INVALID",
        "The stored manual source or content failed verification");
  }

  private static JobException sourceChanged() {
    return new JobException(HttpStatus.CONFLICT, "MANUAL_CLIP_SOURCE_CHANGED",
        "The verified manual source changed");
  }

  private static JobException revisionConflict() {
    return new JobException(HttpStatus.CONFLICT, "MANUAL_CLIP_REVISION_CONFLICT",
        "Read and use the current exact manual revision and hash");
  }

  private static JobException submissionInvalid() {
    return new JobException(HttpStatus.CONFLICT, "MANUAL_CLIP_SUBMISSION_INVALID",
        "The immutable manual submission failed verification");
  }

  private static JobException idempotency() {
    return new JobException(HttpStatus.CONFLICT, "IDEMPOTENCY_CONFLICT",
        "This key belongs to another manual operation, owner or input");
  }

  /**
   * Carries a replayed receipt out of admit so the caller can return it instead of failing.
   */
  private static final class ReplayedSubmission extends RuntimeException {
    private final JsonNode receipt;

    private ReplayedSubmission(JsonNode receipt) {
      this.receipt = receipt;
    }
  }
}
