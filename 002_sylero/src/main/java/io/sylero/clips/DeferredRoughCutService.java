/*
 * Manages rough-cut reservations on an analysis job: a caller arms one with a checked brief (video
 * id, content hash, generation, instruction, text-call budget), and a scheduled scan later turns
 * each waiting reservation into a clip request once the analysis is REVIEW_READY. Arming,
 * cancelling and dispatching all lock the analysis_job row first and then the reservation row, in
 * read-committed transactions, so they take turns on the same job. An idempotency key makes a
 * repeated arm return the stored reservation. Failed dispatches are retried with growing delays
 * until a limit or a non-transient client error marks the reservation FAILED.
 */
package io.sylero.clips;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.sylero.jobs.JobException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;

@Service
public class DeferredRoughCutService {
  private static final Logger LOG = LoggerFactory.getLogger(DeferredRoughCutService.class);

  /**
   * The request body must have exactly these keys: validate compares the whole set of property
   * names, so a missing or an extra field is rejected.
   */
  private static final Set<String> REQUEST_FIELDS = Set.of(
    "video_id",
    "video_sha256",
    "generation",
    "instruction",
    "max_text_calls"
  );

  /**
   * Analysis statuses that accept a new reservation; only REVIEW_READY gives the new row a
   * next_check_at, so for the others the scan's comparison with a NULL time never selects the row.
   */
  private static final Set<String> ARMABLE = Set.of("QUEUED", "RUNNING", "REVIEW_READY");

  /**
   * Error codes that are retried even when they arrive as 4xx JobExceptions; every other 4xx code
   * fails the reservation at once.
   */
  private static final Set<String> TRANSIENT_ARTIFACT_ERRORS = Set.of(
    "ARTIFACT_NOT_FOUND",
    "ARTIFACT_UNREADABLE"
  );

  /**
   * Indexed by the stored dispatch_failures count: failures 0 to 3 wait 5, 15, 30 and 60 seconds,
   * and a failure with count 4 marks the reservation FAILED.
   */
  private static final int[] RETRY_DELAY_SECONDS = {5, 15, 30, 60};

  private static final int DISPATCH_BATCH_SIZE = 20;

  private final JdbcTemplate jdbc;

  private final ClipRequestService clips;

  private final TransactionTemplate tx;

  /**
   * When false the scheduled scan does nothing, but dispatchReady can still be called directly;
   * the property falls back to sylero.jobs.scan-enabled and then to true.
   */
  private final boolean scanEnabled;

  public DeferredRoughCutService(
    JdbcTemplate jdbc,
    ClipRequestService clips,
    PlatformTransactionManager manager,
    @Value("${sylero.deferred-rough-cut.scan-enabled:${sylero.jobs.scan-enabled:true}}")
    boolean scanEnabled
  ) {
    this.jdbc = jdbc;
    this.clips = clips;
    this.scanEnabled = scanEnabled;
    tx = new TransactionTemplate(manager);
    // Read committed lets each statement after a lock see rows committed by other transactions,
    // which the rechecks in dispatch and recordFailure depend on.
    tx.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
  }

  /**
   * Returns the job's reservation with the highest reservation_order, or a wrapper holding null
   * when there is none; the LEFT JOIN keeps the job row in that case, so only a missing job gives
   * an empty result and a 404.
   */
  public CurrentRequest current(String jobId) {
    var job = ClipRequestService.uuid(jobId);
    var rows = jdbc.query(
      """
      SELECT r.*
      FROM analysis_job j
      LEFT JOIN deferred_rough_cut r ON r.reservation_order = (
          SELECT reservation_order FROM deferred_rough_cut
          WHERE job_id = j.id ORDER BY reservation_order DESC LIMIT 1
      )
      WHERE j.id = ?
      """,
      (rs, row) -> new CurrentRequest(rs.getString("id") == null ? null : reservation(rs)),
      job
    );
    if (rows.isEmpty()) {
      throw missingJob();
    }
    return rows.getFirst();
  }

  /**
   * The key and body are checked before the transaction opens, so malformed input fails without
   * taking a row lock.
   */
  public Reservation arm(String jobId, JsonNode body, String idempotencyKey) {
    var job = ClipRequestService.uuid(jobId);
    var key = inputUuid(idempotencyKey);
    var brief = validate(body);

    try {
      return tx.execute(status -> {
        var analysis = lockAnalysis(job);
        // The receipt is read after the analysis row is locked, so a concurrent arm on the same
        // job waits and then finds the committed row. The replay check comes before the scope and
        // status checks, so a repeated request still gets its stored reservation after the
        // analysis has moved on.
        var existing = byReceipt(key);
        if (existing != null) {
          return replay(existing, job, brief);
        }
        if (!matches(analysis, brief)) {
          throw scopeChanged();
        }
        if (!ARMABLE.contains(analysis.status())) {
          throw conflict(
            "DEFERRED_ROUGH_CUT_ANALYSIS_UNAVAILABLE",
            "This analysis cannot take a rough-cut reservation"
          );
        }

        // Any row carrying this job in active_job_id blocks a second reservation.
        var active = Boolean.TRUE.equals(jdbc.queryForObject(
          "SELECT EXISTS(SELECT 1 FROM deferred_rough_cut WHERE active_job_id = ?)",
          Boolean.class,
          job
        ));
        if (active) {
          throw conflict(
            "DEFERRED_ROUGH_CUT_ACTIVE",
            "This analysis already has a rough-cut reservation"
          );
        }

        var id = UUID.randomUUID().toString();
        // next_check_at is set to now only when the analysis is already REVIEW_READY, so the next
        // scan can pick the row up. clip_idempotency_key is a fresh random UUID stored once, so
        // every dispatch attempt for this reservation sends the same clip key.
        jdbc.update(
          """
          INSERT INTO deferred_rough_cut (id, job_id, idempotency_key, clip_idempotency_key, video_id,
              video_sha256, generation, instruction, max_text_calls, status, next_check_at)
          VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'WAITING',
              CASE WHEN ? = 'REVIEW_READY' THEN CURRENT_TIMESTAMP(6) END)
          """,
          id,
          job,
          key,
          UUID.randomUUID().toString(),
          brief.video(),
          brief.hash(),
          brief.generation(),
          brief.instruction(),
          brief.budget(),
          analysis.status()
        );
        return new Reservation(
          id,
          job,
          brief.video(),
          brief.hash(),
          brief.generation(),
          brief.instruction(),
          brief.budget(),
          "WAITING",
          null,
          null
        );
      });
    } catch (DuplicateKeyException collision) {
      // The insert hit a unique key. The transaction has rolled back, so this read runs outside
      // it; a row under this idempotency key makes the request a replay, and any other collision
      // is rethrown.
      var existing = byReceipt(key);
      if (existing == null) {
        throw collision;
      }
      return replay(existing, job, brief);
    }
  }

  /**
   * Only a WAITING reservation can be cancelled. One already CANCELLED is returned unchanged, so
   * repeating the call is harmless, and SUBMITTED or FAILED give 409. The lock order matches
   * dispatch, so a cancel and a dispatch never both act on the same row.
   */
  public Reservation cancel(String jobId, String reservationId) {
    var job = ClipRequestService.uuid(jobId);
    var id = ClipRequestService.uuid(reservationId);
    return tx.execute(status -> {
      lockAnalysis(job);
      var stored = find(
        "SELECT * FROM deferred_rough_cut WHERE id = ? AND job_id = ? FOR UPDATE",
        id,
        job
      );
      if (stored == null) {
        throw new JobException(
          HttpStatus.NOT_FOUND,
          "DEFERRED_ROUGH_CUT_NOT_FOUND",
          "Rough-cut reservation not found"
        );
      }

      var reservation = stored.reservation();
      if ("CANCELLED".equals(reservation.status())) {
        return reservation;
      }
      if (!"WAITING".equals(reservation.status())) {
        throw conflict(
          "DEFERRED_ROUGH_CUT_NOT_WAITING",
          "This rough-cut reservation is no longer waiting"
        );
      }

      cancelPending(id);
      // Built from the locked row with the new status rather than read back.
      return new Reservation(
        id,
        job,
        reservation.videoId(),
        reservation.videoSha256(),
        reservation.generation(),
        reservation.instruction(),
        reservation.maxTextCalls(),
        "CANCELLED",
        null,
        null
      );
    });
  }

  /**
   * Runs a fixed delay (2000 ms by default) after the previous run finishes, on the named
   * scheduler.
   */
  @Scheduled(
    fixedDelayString = "${sylero.deferred-rough-cut.scan-delay-ms:2000}",
    scheduler = "deferredRoughCutScheduler"
  )
  void runScheduledScan() {
    if (scanEnabled) {
      dispatchReady();
    }
  }

  /**
   * Up to 20 due reservations are read without locks, oldest next_check_at first, and each is
   * handled in its own transaction so one failure does not roll back the others. The count covers
   * submissions, cancellations and terminal failures; a scheduled retry counts as no change.
   */
  public int dispatchReady() {
    var candidates = jdbc.query(
      """
      SELECT job_id, id FROM deferred_rough_cut
      WHERE status = 'WAITING' AND next_check_at <= CURRENT_TIMESTAMP(6)
      ORDER BY next_check_at, reservation_order
      LIMIT ?
      """,
      (rs, row) -> new Candidate(rs.getString("job_id"), rs.getString("id")),
      DISPATCH_BATCH_SIZE
    );
    var changed = 0;
    for (var candidate : candidates) {
      try {
        // A thrown dispatch rolls back its transaction, so the failure is written in a fresh one.
        if (Boolean.TRUE.equals(tx.execute(status -> dispatch(candidate)))) {
          changed++;
        }
      } catch (RuntimeException failure) {
        try {
          if (Boolean.TRUE.equals(tx.execute(status -> recordFailure(candidate, failure)))) {
            changed++;
          }
        } catch (RuntimeException updateFailure) {
          // If even that write fails, the row stays WAITING and due, and the next scan picks it up
          // again.
          LOG.warn(
            "Could not record rough-cut reservation failure for {} ({})",
            candidate.reservationId(),
            updateFailure.getClass().getSimpleName()
          );
        }
      }
    }
    return changed;
  }

  /**
   * The candidate was read unlocked, so everything is checked again under lock and false is
   * returned when another worker or a cancel got there first. For an analysis that is neither
   * CANCELLED nor REVIEW_READY the row is left due and is selected again on every scan.
   */
  private boolean dispatch(Candidate candidate) {
    var analysis = findAnalysisForUpdate(candidate.jobId());
    if (analysis == null) {
      return false;
    }
    var stored = due(candidate);
    if (stored == null) {
      return false;
    }
    var id = candidate.reservationId();

    if ("CANCELLED".equals(analysis.status())) {
      cancelPending(id);
      return true;
    }
    if (!"REVIEW_READY".equals(analysis.status())) {
      return false;
    }

    var reservation = stored.reservation();
    // The analysis may have changed generation, hash or mode since arming; a mismatch fails the
    // reservation instead of submitting it.
    if (!matches(analysis, brief(reservation))) {
      fail(id, "DEFERRED_ROUGH_CUT_SCOPE_CHANGED");
      return true;
    }

    // If the transaction rolls back after this call, the retry sends the same "deferred-" key.
    var clip = clips.create(
      candidate.jobId(),
      new io.sylero.clips.ClipRequestModels.CreateRequest(
        reservation.instruction(),
        reservation.maxTextCalls(),
        null,
        null,
        "whole_video_rough_cut_v1"
      ),
      "deferred-" + stored.clipKey()
    );
    jdbc.update(
      "UPDATE deferred_rough_cut SET status = 'SUBMITTED', clip_request_id = ? WHERE id = ?",
      clip.id(),
      id
    );
    return true;
  }

  /**
   * Takes the same locks and rechecks as dispatch and records nothing when the analysis has left
   * REVIEW_READY or the row is no longer due. Example: a 5xx failure with dispatch_failures at 2
   * raises the count to 3 and moves next_check_at 30 seconds ahead, returning false because the
   * status is unchanged.
   */
  private boolean recordFailure(Candidate candidate, RuntimeException failure) {
    var analysis = findAnalysisForUpdate(candidate.jobId());
    if (analysis == null || !"REVIEW_READY".equals(analysis.status())) {
      return false;
    }
    var stored = due(candidate);
    if (stored == null) {
      return false;
    }

    var code = failure instanceof JobException problem
      ? problem.getCode()
      : "DEFERRED_ROUGH_CUT_DISPATCH_FAILED";
    var id = candidate.reservationId();
    var attempt = stored.dispatchFailures();
    var terminal = failure instanceof JobException problem
      && problem.getStatus().is4xxClientError()
      && !TRANSIENT_ARTIFACT_ERRORS.contains(code);
    if (terminal || attempt >= RETRY_DELAY_SECONDS.length) {
      fail(id, code);
      LOG.warn("Rough-cut reservation {} failed ({})", id, code);
      return true;
    }

    jdbc.update(
      """
      UPDATE deferred_rough_cut
      SET dispatch_failures = dispatch_failures + 1, next_check_at = TIMESTAMPADD(SECOND, ?, CURRENT_TIMESTAMP(6))
      WHERE id = ?
      """,
      RETRY_DELAY_SECONDS[attempt],
      id
    );
    return false;
  }

  /**
   * Relocks the reservation with the scan's own predicate, so a row that was cancelled, submitted
   * or rescheduled is skipped.
   */
  private Stored due(Candidate candidate) {
    return find(
      """
      SELECT * FROM deferred_rough_cut
      WHERE id = ? AND job_id = ? AND status = 'WAITING' AND next_check_at <= CURRENT_TIMESTAMP(6)
      FOR UPDATE
      """,
      candidate.reservationId(),
      candidate.jobId()
    );
  }

  private void cancelPending(String id) {
    jdbc.update("UPDATE deferred_rough_cut SET status = 'CANCELLED' WHERE id = ?", id);
  }

  private void fail(String id, String code) {
    jdbc.update(
      "UPDATE deferred_rough_cut SET status = 'FAILED', error_code = ? WHERE id = ?",
      code,
      id
    );
  }

  private Analysis lockAnalysis(String id) {
    var analysis = findAnalysisForUpdate(id);
    if (analysis == null) {
      throw missingJob();
    }
    return analysis;
  }

  /**
   * Locks the job row. A job without a video_asset row gets a null hash, which makes matches
   * false.
   */
  private Analysis findAnalysisForUpdate(String id) {
    return jdbc.query(
      """
      SELECT j.video_id, (SELECT content_hash FROM video_asset WHERE id = j.video_id) AS video_hash,
          j.generation, j.status, JSON_UNQUOTE(JSON_EXTRACT(j.config_json, '$.analysis_mode')) AS analysis_mode
      FROM analysis_job j WHERE j.id = ? FOR UPDATE
      """,
      (rs, row) -> new Analysis(
        rs.getString("video_id"),
        rs.getString("video_hash"),
        rs.getInt("generation"),
        rs.getString("status"),
        rs.getString("analysis_mode")
      ),
      id
    ).stream().findFirst().orElse(null);
  }

  private Stored byReceipt(String key) {
    return find("SELECT * FROM deferred_rough_cut WHERE idempotency_key = ?", key);
  }

  /**
   * Maps the first row or returns null; Stored adds the clip key and failure count that
   * Reservation does not expose.
   */
  private Stored find(String sql, Object... args) {
    return jdbc.query(
      sql,
      (rs, row) -> new Stored(
        reservation(rs),
        rs.getString("clip_idempotency_key"),
        rs.getInt("dispatch_failures")
      ),
      args
    ).stream().findFirst().orElse(null);
  }

  private static Reservation reservation(ResultSet rs) throws SQLException {
    return new Reservation(
      rs.getString("id"),
      rs.getString("job_id"),
      rs.getString("video_id"),
      rs.getString("video_sha256"),
      rs.getInt("generation"),
      rs.getString("instruction"),
      rs.getInt("max_text_calls"),
      rs.getString("status"),
      rs.getString("clip_request_id"),
      rs.getString("error_code")
    );
  }

  /**
   * The same key must come with the same job and an identical brief (all five record fields);
   * anything else is a 409.
   */
  private static Reservation replay(Stored stored, String job, Brief brief) {
    var previous = stored.reservation();
    if (!job.equals(previous.jobId()) || !brief.equals(brief(previous))) {
      throw conflict(
        "DEFERRED_ROUGH_CUT_IDEMPOTENCY_CONFLICT",
        "Key belongs to a different rough-cut reservation"
      );
    }
    return previous;
  }

  private static Brief brief(Reservation reservation) {
    return new Brief(
      reservation.videoId(),
      reservation.videoSha256(),
      reservation.generation(),
      reservation.instruction(),
      reservation.maxTextCalls()
    );
  }

  /**
   * Only analyses in "topics" mode qualify, and video, hash and generation must match exactly.
   */
  private static boolean matches(Analysis analysis, Brief brief) {
    return "topics".equals(analysis.mode())
      && brief.video().equals(analysis.video())
      && brief.hash().equals(analysis.hash())
      && brief.generation() == analysis.generation();
  }

  /**
   * The hash must be 64 lowercase hex characters and the generation an int of at least 1. The
   * budget is then passed to ClipRequestService, whose returned limit is what gets stored and
   * checked against the whole-video rough-cut policy.
   */
  private static Brief validate(JsonNode body) {
    if (
      body == null ||
      !body.isObject() ||
      !REQUEST_FIELDS.equals(body.propertyNames())
    ) {
      throw invalid();
    }
    var video = body.path("video_id");
    var hash = body.path("video_sha256");
    var instruction = body.path("instruction");
    var generation = body.path("generation");
    var budget = body.path("max_text_calls");
    if (
      !video.isString() ||
      !hash.isString() ||
      !hash.asText().matches("[0-9a-f]{64}") ||
      !instruction.isString() ||
      !generation.isIntegralNumber() ||
      !generation.canConvertToInt() ||
      generation.intValue() < 1 ||
      !budget.isIntegralNumber() ||
      !budget.canConvertToInt()
    ) {
      throw invalid();
    }
    var limit = ClipRequestService.validateBrief(instruction.asText(), budget.intValue());
    ClipRequestService.validateExplicitPolicy(
      "whole_video_rough_cut_v1",
      null,
      null,
      limit
    );
    return new Brief(inputUuid(video.asText()), hash.asText(), generation.intValue(), instruction.asText(), limit);
  }

  /**
   * Accepts only strings already in canonical form: UUID.toString is lowercase and zero-padded, so
   * an uppercase or shortened UUID parses but fails the equality check. A null input throws
   * NullPointerException and is caught too.
   */
  private static String inputUuid(String value) {
    try {
      var canonical = UUID.fromString(value).toString();
      if (canonical.equals(value)) {
        return canonical;
      }
    } catch (IllegalArgumentException | NullPointerException ignored) {
      // Falls through to the invalid-input error below.
    }
    throw invalid();
  }

  private static JobException missingJob() {
    return new JobException(HttpStatus.NOT_FOUND, "JOB_NOT_FOUND", "Analysis job not found");
  }

  private static JobException invalid() {
    return new JobException(
      HttpStatus.BAD_REQUEST,
      "INVALID_DEFERRED_ROUGH_CUT",
      "Exact source and a reservation key are required"
    );
  }

  private static JobException scopeChanged() {
    return conflict(
      "DEFERRED_ROUGH_CUT_SCOPE_CHANGED",
      "This rough-cut reservation no longer matches the video analysis"
    );
  }

  private static JobException conflict(String code, String message) {
    return new JobException(HttpStatus.CONFLICT, code, message);
  }

  /**
   * Null clip_request_id and error_code are still written, as JSON nulls.
   */
  @JsonInclude(JsonInclude.Include.ALWAYS)
  public record Reservation(
    String id,
    @JsonProperty("job_id") String jobId,
    @JsonProperty("video_id") String videoId,
    @JsonProperty("video_sha256") String videoSha256,
    int generation,
    String instruction,
    @JsonProperty("max_text_calls") int maxTextCalls,
    String status,
    @JsonProperty("clip_request_id") String clipRequestId,
    @JsonProperty("error_code") String errorCode
  ) {}

  /**
   * request is null when the job has no reservation.
   */
  @JsonInclude(JsonInclude.Include.ALWAYS)
  public record CurrentRequest(
    Reservation request
  ) {}

  private record Brief(
    String video,
    String hash,
    int generation,
    String instruction,
    int budget
  ) {}

  private record Analysis(
    String video,
    String hash,
    int generation,
    String status,
    String mode
  ) {}

  private record Stored(
    Reservation reservation,
    String clipKey,
    int dispatchFailures
  ) {}

  private record Candidate(
    String jobId,
    String reservationId
  ) {}
}
