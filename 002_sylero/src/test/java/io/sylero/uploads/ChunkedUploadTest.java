package io.sylero.uploads;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.video.TestHttp;

import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;

/** A file sent in parts becomes a video; deleted and expired uploads give back their capacity. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class ChunkedUploadTest {
  @LocalServerPort
  int port;
  @Autowired
  JdbcTemplate jdbc;
  @Value("${sylero.uploads.chunk-size:8388608}")
  int chunk;

  private JsonNode create(TestHttp http, byte[] file) throws Exception {
    TestHttp.Reply created = http.json("POST", "/api/uploads", """
        {"original_filename":"parts.mp4","size_bytes":%d,"content_hash":"%s"}"""
        .formatted(file.length, TestHttp.sha256(file)), "Idempotency-Key", UUID.randomUUID().toString());
    assertThat(created.status()).isEqualTo(201);
    return created.json();
  }

  private TestHttp.Reply part(TestHttp http, String id, int index, byte[] bytes, String hash) throws Exception {
    return http.send("PUT", "/api/uploads/" + id + "/parts/" + index, "application/octet-stream", bytes,
        "X-Chunk-SHA256", hash);
  }

  @Test
  void sendsPartsAndTheMergeMakesAVideo() throws Exception {
    TestHttp http = new TestHttp(port);
    assertThat(http.send("GET", "/api/uploads/capabilities", null, null).json()
        .get("max_video_bytes").asLong()).isPositive();
    byte[] file = TestHttp.mp4(chunk + 1000);
    JsonNode upload = create(http, file);
    String id = upload.get("id").asText();
    assertThat(upload.get("total_parts").asInt()).isEqualTo(2);
    for (int index = 0; index < 2; index++) {
      byte[] bytes = Arrays.copyOfRange(file, index * chunk, Math.min(file.length, (index + 1) * chunk));
      assertThat(part(http, id, index, bytes, TestHttp.sha256(bytes)).status()).isEqualTo(200);
    }
    assertThat(http.send("POST", "/api/uploads/" + id + "/complete", null, null).status()).isIn(200, 202);
    JsonNode done = null;
    for (int i = 0; i < 100 && (done == null || !"COMPLETED".equals(done.get("status").asText())); i++) {
      Thread.sleep(100);
      done = http.send("GET", "/api/uploads/" + id, null, null).json();
    }
    assertThat(done.get("status").asText()).isEqualTo("COMPLETED");
    String video = done.get("video_id").asText();
    assertThat(http.send("GET", "/api/videos/" + video, null, null).json().get("size_bytes").asLong())
        .isEqualTo(file.length);
    assertThat(http.send("GET", "/api/videos/" + video + "/content", null, null).body()).isEqualTo(file);
  }

  @Test
  void refusesABadPartAndFreesDeletedAndExpiredUploads() throws Exception {
    TestHttp http = new TestHttp(port);
    byte[] file = TestHttp.mp4(100);
    String deleted = create(http, file).get("id").asText();
    TestHttp.Reply wrong = part(http, deleted, 0, file, TestHttp.sha256(new byte[100]));
    assertThat(wrong.status()).isEqualTo(400);
    assertThat(wrong.json().get("error_code").asText()).isEqualTo("PART_HASH_MISMATCH");
    assertThat(http.send("DELETE", "/api/uploads/" + deleted, null, null).json().get("status").asText())
        .isEqualTo("EXPIRED");
    assertThat(reserved(deleted)).isFalse();

    String expired = create(http, file).get("id").asText();
    assertThat(part(http, expired, 0, file, TestHttp.sha256(file)).status()).isEqualTo(200);
    jdbc.update("UPDATE upload_session SET expires_at=CURRENT_TIMESTAMP(6) - INTERVAL 1 SECOND WHERE id=?",
        expired);
    for (int i = 0; i < 100 && reserved(expired); i++) Thread.sleep(100);
    assertThat(reserved(expired)).isFalse();
    assertThat(jdbc.queryForObject("SELECT status FROM upload_session WHERE id=?", String.class, expired))
        .isEqualTo("EXPIRED");
  }

  private boolean reserved(String id) {
    return jdbc.queryForObject("SELECT capacity_reserved FROM upload_session WHERE id=?", Boolean.class, id);
  }
}
