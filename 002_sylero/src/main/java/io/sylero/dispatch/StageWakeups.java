/*
 * Records stage wakeup events in the outbox table, inside the caller's transaction, so a wakeup
 * commits or rolls back together with the stage change that caused it. In poll mode every method
 * returns at once; any mode other than poll or kafka fails at startup. Each event reads the stage
 * row and the database clock, then builds a JSON payload and inserts it with a fresh event id.
 */
package io.sylero.dispatch;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import tools.jackson.databind.json.JsonMapper;

@Service
public class StageWakeups {
  private static final JsonMapper JSON = JsonMapper.builder().build();
  private final JdbcTemplate jdbc;
  private final boolean enabled;

  public StageWakeups(
      JdbcTemplate jdbc, @Value("${sylero.dispatch.mode:poll}") String mode) {
    if (!Set.of("poll", "kafka").contains(mode)) {
      throw new IllegalArgumentException("Invalid dispatch mode");
    }
    this.jdbc = jdbc;
    enabled = "kafka".equals(mode);
  }

  public void ready(String stageId) {
    enqueue(stageId, "READY");
  }

  /**
   * Queues one READY wakeup for each stage of the job that is currently READY.
   */
  public void readyForJob(String jobId) {
    if (!enabled) return;
    requireTransaction();
    for (String id :
        jdbc.queryForList(
            "SELECT id FROM job_stage WHERE job_id=? AND status='READY'", String.class, jobId)) {
      ready(id);
    }
  }

  public void released(String stageId) {
    enqueue(stageId, "CAPACITY_RELEASED");
  }

  /**
   * Only the lowest-id stage held by this owner gets a CAPACITY_RELEASED event, so a release
   * produces at most one wakeup.
   */
  public void releasedForOwner(String ownerType, String ownerId) {
    if (!enabled) return;
    requireTransaction();
    List<String> rows =
        jdbc.queryForList(
            "SELECT id FROM job_stage WHERE owner_type=? AND owner_id=? ORDER BY id LIMIT 1",
            String.class,
            ownerType,
            ownerId);
    if (!rows.isEmpty()) released(rows.getFirst());
  }

  private void enqueue(String stageId, String reason) {
    if (!enabled) return;
    requireTransaction();
    // The timestamp is taken from the database clock in the same query, so occurred_at follows
    // database time rather than this host's clock.
    List<Map<String, Object>> rows =
        jdbc.queryForList(
            """
            SELECT id,job_id,stage_type,status,required_worker_protocol,
                   UNIX_TIMESTAMP(CURRENT_TIMESTAMP(6)) AS observed_epoch
            FROM job_stage WHERE id=?
            """,
            stageId);
    if (rows.size() != 1) throw new IllegalStateException("Wakeup stage missing");
    Map<String, Object> row = rows.getFirst();
    // READY events require the stage to be READY now; CAPACITY_RELEASED events accept any status.
    if ("READY".equals(reason) && !"READY".equals(row.get("status"))) {
      throw new IllegalStateException("Wakeup stage is not ready");
    }
    String event = UUID.randomUUID().toString();
    // "12.5" becomes 12500000 micros, which is 12 s and 500000000 ns. A value with nonzero digits
    // beyond microseconds makes longValueExact throw. floorDiv and floorMod keep the nanos
    // non-negative for negative epochs.
    long micros = new BigDecimal(row.get("observed_epoch").toString()).movePointRight(6).longValueExact();
    String occurredAt =
        Instant.ofEpochSecond(
                Math.floorDiv(micros, 1_000_000), Math.floorMod(micros, 1_000_000) * 1000)
            .toString();
    String payload =
        JSON.writeValueAsString(
            Map.of(
                "schema_version",
                "1.0",
                "event_id",
                event,
                "event_type",
                "STAGE_WAKEUP",
                "stage_id",
                stageId,
                "job_id",
                row.get("job_id"),
                "stage_type",
                row.get("stage_type"),
                "required_worker_protocol",
                row.get("required_worker_protocol"),
                "reason",
                reason,
                "occurred_at",
                occurredAt));
    // The event id is stored both in the row and inside the payload, so the relay's Delivery and
    // the published message carry the same id.
    jdbc.update(
        "INSERT INTO stage_wakeup_outbox (event_id,job_id,stage_id,payload_json) VALUES (?,?,?,?)",
        event,
        row.get("job_id"),
        stageId,
        payload);
  }

  private static void requireTransaction() {
    if (!TransactionSynchronizationManager.isActualTransactionActive()) {
      throw new IllegalStateException("Stage notification requires the stage transaction");
    }
  }
}
