/*
 * Checks that a job's stage wake-up travels from the outbox table to Kafka. The test uploads a
 * video and creates a job over HTTP, then writes the wake-up row with a kafka-mode StageWakeups.
 * It publishes that row first through a sender aimed at an unreachable port, then through one
 * aimed at the real broker. The outbox table is the state each phase reads back by event_id, and a
 * plain consumer finally scans the topic from the beginning for that event. A second test checks
 * that a bad topic name and a misspelt dispatch mode are refused at construction.
 */
package io.sylero.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestClient;

import tools.jackson.databind.JsonNode;

/**
 * The stage wake-up of a new job goes from the outbox to the Kafka broker that .ci/run starts
 * (stubs/kafka, sylero.kafka.bootstrap-servers, default 127.0.0.1:19092). The shared context runs
 * in poll mode, so the kafka-mode pieces are built here as their configuration builds them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class KafkaStageWakeupTest {
    private static final String TOPIC = "sylero.stage-wakeup.v1";
    @LocalServerPort int port;
    @Autowired JdbcTemplate jdbc;
    @Autowired PlatformTransactionManager manager;
    @Autowired StageWakeupOutbox outbox;
    @Autowired Environment env;

    @Test
    void newJobWakeupReachesTheTopicAndSurvivesABrokerOutage() throws Exception {
        // Falls back to the local broker address when the property is not set.
        String bootstrap = env.getProperty("sylero.kafka.bootstrap-servers", "127.0.0.1:19092");
        RestClient http = RestClient.create("http://127.0.0.1:" + port);
        var form = new LinkedMultiValueMap<String, Object>();
        // ByteArrayResource has no filename of its own; overriding getFilename sends the multipart
        // part as a file named w.mp4.
        form.add("file", new ByteArrayResource(mp4()) { @Override public String getFilename() { return "w.mp4"; } });
        String videoId = http.post().uri("/api/videos").contentType(MediaType.MULTIPART_FORM_DATA).body(form)
                .retrieve().body(JsonNode.class).path("id").asText();
        // A random Idempotency-Key makes every run create a new job rather than replay one created
        // by an earlier run.
        String jobId = http.post().uri("/api/jobs").header("Idempotency-Key", "wakeup-" + UUID.randomUUID())
                .contentType(MediaType.APPLICATION_JSON).body(Map.of("video_id", videoId))
                .retrieve().body(JsonNode.class).path("id").asText();
        // What JobService.create does in kafka mode: the READY MEDIA stage gets an outbox row.
        StageWakeups wakeups = new StageWakeups(jdbc, "kafka");
        // The transaction commits the outbox insert before the SELECT below reads it;
        // queryForObject then needs exactly one row for this job, or it throws.
        new TransactionTemplate(manager).executeWithoutResult(s -> wakeups.readyForJob(jobId));
        String event = jdbc.queryForObject("SELECT event_id FROM stage_wakeup_outbox WHERE job_id=?", String.class, jobId);

        // Broker unreachable: the row stays, back to PENDING with the send error.
        KafkaStageWakeupSender down = new KafkaStageWakeupSender("127.0.0.1:1", TOPIC);
        // Port 1 on localhost is expected to refuse connections, so publishBatch(20) reports 0
        // rows published; the finally block closes the sender even when the assertion fails.
        try { assertEquals(0, new StageWakeupPublisher(outbox, down).publishBatch(20)); } finally { down.close(); }
        // queryForMap returns just the two selected columns, so it can be compared whole with a
        // two-entry Map.of.
        assertEquals(Map.of("status", "PENDING", "last_error_code", "KAFKA_SEND_FAILED"), jdbc.queryForMap(
                "SELECT status,last_error_code FROM stage_wakeup_outbox WHERE event_id=?", event));

        // Broker back: the row is sent after its backoff and marked PUBLISHED.
        KafkaStageWakeupSender up = new KafkaStageWakeupSender(bootstrap, TOPIC);
        try {
            // Tries up to 40 rounds, 250 ms apart (about 10 s of sleeping), because the failed row
            // is only sent again once its backoff has passed; every round builds a new publisher
            // over the same outbox and sender.
            for (int i = 0; i < 40 && !"PUBLISHED".equals(status(event)); i++) {
                new StageWakeupPublisher(outbox, up).publishBatch(20);
                Thread.sleep(250);
            }
        } finally { up.close(); }
        assertEquals("PUBLISHED", status(event));

        // The consumer has no group id and uses assign with seekToBeginning instead of subscribe,
        // so it reads every partition from its first offset without committing anything.
        try (var consumer = new KafkaConsumer<String, String>(Map.of(
                ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap,
                ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class,
                ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class))) {
            List<TopicPartition> partitions = consumer.partitionsFor(TOPIC).stream()
                    .map(p -> new TopicPartition(TOPIC, p.partition())).toList();
            consumer.assign(partitions);
            consumer.seekToBeginning(partitions);
            ConsumerRecord<String, String> found = null;
            // Polls in 500 ms slices until a record whose value contains the event id turns up or
            // 15 s (15_000_000_000 ns) pass; records left on the topic by other runs fail the
            // contains check and are skipped.
            for (long end = System.nanoTime() + 15_000_000_000L; found == null && System.nanoTime() < end; )
                for (var record : consumer.poll(Duration.ofMillis(500)))
                    if (record.value().contains(event)) found = record;
            assertTrue(found != null, "wake-up not on the topic");
            // The record key must be the job id, and the JSON value must name the READY reason and
            // the MEDIA stage.
            assertEquals(jobId, found.key());
            JsonNode payload = tools.jackson.databind.json.JsonMapper.builder().build().readTree(found.value());
            assertEquals("READY", payload.path("reason").asText());
            assertEquals("MEDIA", payload.path("stage_type").asText());
        }
    }

    @Test
    void refusesAnInvalidTopicOrDispatchMode() {
        // A space is not a legal character in a Kafka topic name, so the sender constructor is
        // expected to throw.
        assertThrows(IllegalArgumentException.class, () -> new KafkaStageWakeupSender("127.0.0.1:19092", "wake ups"));
        // The misspelt mode "kafak" must be rejected when StageWakeups is built.
        assertThrows(IllegalArgumentException.class, () -> new StageWakeups(jdbc, "kafak"));
    }

    private String status(String event) {
        // queryForObject throws if the event row is missing, so a vanished row fails the polling
        // loop instead of reading as a status.
        return jdbc.queryForObject("SELECT status FROM stage_wakeup_outbox WHERE event_id=?", String.class, event);
    }

    /** The smallest upload VideoStorage accepts: an ftyp box with the isom brand. */
    static byte[] mp4() {
        // Only the header bytes are written; the rest of the 64 bytes stay zero.
        byte[] bytes = new byte[64];
        bytes[3] = 24;
        System.arraycopy("ftypisom".getBytes(), 0, bytes, 4, 8);
        return bytes;
    }
}
