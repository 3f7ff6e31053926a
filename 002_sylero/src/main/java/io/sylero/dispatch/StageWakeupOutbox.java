/*
 * Keeps stage-wakeup events in the stage_wakeup_outbox table and leases them to a relay one at a
 * time. claim picks the oldest due row, marks it INFLIGHT with a random lease token and a
 * 60-second lease, and returns it. After sending, the caller reports the result with published or
 * failed. Both only take effect while the row is still INFLIGHT under the same token, so a claimer
 * whose lease expired and was reclaimed cannot overwrite the newer claim.
 */
package io.sylero.dispatch;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class StageWakeupOutbox {
  private final JdbcTemplate jdbc;
  private final TransactionTemplate tx;

  /**
   * leaseToken identifies one claim of the row; attempt is the number of claims so far, counting
   * this one.
   */
  public record Delivery(
      String eventId, String jobId, String payload, String leaseToken, int attempt) {}

  public StageWakeupOutbox(JdbcTemplate jdbc, PlatformTransactionManager manager) {
    this.jdbc = jdbc;
    tx = new TransactionTemplate(manager);
    tx.setIsolationLevel(Connection.TRANSACTION_READ_COMMITTED);
  }

  /**
   * A row is due when it is PENDING and available, or when it is INFLIGHT with an expired lease,
   * which recovers rows left behind by a relay that died. SKIP LOCKED lets concurrent relays take
   * different rows. Returns null when nothing is due.
   */
  public Delivery claim() {
    return tx.execute(
        status -> {
          List<Map<String, Object>> rows =
              jdbc.queryForList(
                  """
                  SELECT event_id,job_id,payload_json,attempts FROM stage_wakeup_outbox
                  WHERE (status='PENDING' AND available_at<=CURRENT_TIMESTAMP(6))
                     OR (status='INFLIGHT' AND lease_until<=CURRENT_TIMESTAMP(6))
                  ORDER BY available_at,event_id LIMIT 1 FOR UPDATE SKIP LOCKED
                  """);
          if (rows.isEmpty()) return null;
          Map<String, Object> row = rows.getFirst();
          String token = UUID.randomUUID().toString();
          String id = String.valueOf(row.get("event_id"));
          // Saturates rather than overflowing: stored attempts 0 gives attempt 1, and
          // Integer.MAX_VALUE stays at Integer.MAX_VALUE.
          int attempt = Math.min(Integer.MAX_VALUE - 1, ((Number) row.get("attempts")).intValue()) + 1;
          jdbc.update(
              """
              UPDATE stage_wakeup_outbox
              SET status='INFLIGHT',attempts=?,lease_token=?,
                  lease_until=TIMESTAMPADD(SECOND,60,CURRENT_TIMESTAMP(6))
              WHERE event_id=?
              """,
              attempt,
              token,
              id);
          return new Delivery(
              id, String.valueOf(row.get("job_id")), String.valueOf(row.get("payload_json")), token, attempt);
        });
  }

  /**
   * Returns false when the lease was lost, so the caller does not count a row another relay now
   * owns.
   */
  public boolean published(Delivery delivery) {
    return jdbc.update(
            """
            UPDATE stage_wakeup_outbox
            SET status='PUBLISHED',published_at=CURRENT_TIMESTAMP(6),lease_until=NULL,
                lease_token=NULL,last_error_code=NULL
            WHERE event_id=? AND status='INFLIGHT' AND lease_token=?
            """,
            delivery.eventId(),
            delivery.leaseToken())
        == 1;
  }

  public boolean failed(Delivery delivery) {
    // Backoff doubles per attempt and is capped at 64 s: attempt 1 gives 1 s, 3 gives 4 s, 7 or
    // more gives 64 s; attempt 0 is clamped to 1 s.
    int delay = 1 << Math.min(6, Math.max(0, delivery.attempt() - 1));
    return jdbc.update(
            """
            UPDATE stage_wakeup_outbox
            SET status='PENDING',available_at=TIMESTAMPADD(SECOND,?,CURRENT_TIMESTAMP(6)),
                lease_until=NULL,lease_token=NULL,last_error_code='KAFKA_SEND_FAILED'
            WHERE event_id=? AND status='INFLIGHT' AND lease_token=?
            """,
            delay,
            delivery.eventId(),
            delivery.leaseToken())
        == 1;
  }
}
