/*
 * Publishes stage-wakeup payloads to a Kafka topic, keyed by job id, and blocks until the broker
 * acknowledges. The bean exists only when dispatch mode is kafka. The topic name and bootstrap
 * list are validated when the bean is built. The producer is configured for acks from all replicas
 * with idempotence, and with short timeouts so a send failure surfaces within seconds.
 */
package io.sylero.dispatch;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "sylero.dispatch.mode", havingValue = "kafka")
public class KafkaStageWakeupSender {
  private final Producer<String, String> producer;
  private final String topic;

  @Autowired
  public KafkaStageWakeupSender(
      @Value("${sylero.kafka.bootstrap-servers:127.0.0.1:19092}") String bootstrap,
      @Value("${sylero.kafka.topic:sylero.stage-wakeup.v1}") String topic) {
    this.topic = validTopic(topic);
    producer = new KafkaProducer<>(configuration(bootstrap));
  }

  /**
   * Takes a ready-made producer instead of building one from configuration; the topic is still
   * validated.
   */
  KafkaStageWakeupSender(Producer<String, String> producer, String topic) {
    this.topic = validTopic(topic);
    this.producer = producer;
  }

  private static String validTopic(String topic) {
    // Accepts 1 to 249 chars from letters, digits, '.', '_' and '-', with the first char a letter
    // or digit.
    if (topic == null
        || !topic.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,248}")
        || topic.equals(".")
        || topic.equals("..")) throw new IllegalArgumentException("Invalid Kafka topic");
    return topic;
  }

  static Map<String, Object> configuration(String bootstrap) {
    if (bootstrap == null || bootstrap.isBlank()) {
      throw new IllegalArgumentException("Kafka bootstrap servers required");
    }
    // Idempotence with at most 5 in-flight requests keeps per-partition order across retries; a 10
    // s delivery timeout covers the 0 ms linger plus the 5 s request timeout.
    return Map.ofEntries(
        Map.entry(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap),
        Map.entry(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class),
        Map.entry(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class),
        Map.entry(ProducerConfig.ACKS_CONFIG, "all"),
        Map.entry(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, true),
        Map.entry(ProducerConfig.RETRIES_CONFIG, 3),
        Map.entry(ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, 5),
        Map.entry(ProducerConfig.MAX_BLOCK_MS_CONFIG, 5000),
        Map.entry(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, 5000),
        Map.entry(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, 10000),
        Map.entry(ProducerConfig.LINGER_MS_CONFIG, 0),
        Map.entry(ProducerConfig.CLIENT_ID_CONFIG, "sylero-stage-outbox"));
  }

  /**
   * Using the job id as the record key puts all of one job's wakeups on the same partition. get()
   * turns broker failure or a 15 s wait into an exception for the caller.
   */
  public void send(StageWakeupOutbox.Delivery delivery) throws Exception {
    producer
        .send(new ProducerRecord<>(topic, delivery.jobId(), delivery.payload()))
        .get(15, TimeUnit.SECONDS);
  }

  @PreDestroy
  public void close() {
    // Waits up to 2 seconds for buffered records to flush before the producer closes.
    producer.close(Duration.ofSeconds(2));
  }
}
