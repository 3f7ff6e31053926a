/*
 * Relays due outbox rows to Kafka on a fixed delay, using its own scheduler. Each run claims up to
 * 20 rows, sends each one, and marks it published or failed in the outbox.
 */
package io.sylero.dispatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "sylero.dispatch.mode", havingValue = "kafka")
public class StageWakeupPublisher {
  private static final Logger LOG = LoggerFactory.getLogger(StageWakeupPublisher.class);
  private final StageWakeupOutbox outbox;
  private final KafkaStageWakeupSender sender;

  public StageWakeupPublisher(StageWakeupOutbox outbox, KafkaStageWakeupSender sender) {
    this.outbox = outbox;
    this.sender = sender;
  }

  /**
   * A fixed delay on a single-thread scheduler means runs never overlap, and the next run starts
   * 200 ms after the previous one ends by default.
   */
  @Scheduled(
      fixedDelayString = "${sylero.kafka.relay-delay-ms:200}",
      scheduler = "stageWakeupScheduler")
  public void publishPending() {
    publishBatch(20);
  }

  /**
   * Stops at the first send failure, so a down broker costs one attempt per run rather than
   * twenty. Returns only the sends whose published update succeeded.
   */
  int publishBatch(int maximum) {
    int published = 0;
    for (int i = 0; i < maximum; i++) {
      StageWakeupOutbox.Delivery delivery = outbox.claim();
      if (delivery == null) return published;
      try {
        sender.send(delivery);
        if (outbox.published(delivery)) published++;
      } catch (InterruptedException interrupted) {
        // The interrupt flag is restored before the row is put back to PENDING, so the scheduler
        // thread can see it.
        Thread.currentThread().interrupt();
        outbox.failed(delivery);
        return published;
      } catch (Exception failed) {
        outbox.failed(delivery);
        LOG.warn(
            "KAFKA_SEND_FAILED event_id={} attempt={}",
            delivery.eventId(),
            delivery.attempt());
        return published;
      }
    }
    return published;
  }
}
