/*
 * End-to-end tests of the source-import API on a server started at a random port. Each test first
 * creates an import from a video link with a fresh Idempotency-Key, then plays the worker on the
 * /internal endpoints using the X-Worker-Key read from configuration. The claim hands back an
 * attempt number and a run_token. Every later worker call must echo both, and the worker's output
 * files must sit in the attempt directory they name under the storage root. One test follows the
 * success path to a stored video with its subtitle; the other follows fail, retry, cancel and the
 * refusals that come after.
 */
package io.sylero.sourceimports;

import static org.assertj.core.api.Assertions.assertThat;

import io.sylero.video.TestHttp;
import io.sylero.video.VideoConfiguration;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;

/** A link import claimed, fetched and completed by the worker, or failed and retried. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class SourceImportTest {
  @LocalServerPort
  int port;
  @Value("${sylero.worker.api-key}")
  String workerKey;
  @Autowired
  VideoConfiguration.StorageProperties storage;

  private String create(TestHttp http, String key) throws Exception {
    // Keeps the first 11 hex characters of a random UUID, so each run creates an import for a
    // video id never used before.
    String video = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
    TestHttp.Reply created = http.json("POST", "/api/source-imports",
        "{\"url\":\"https://youtu.be/" + video + "\"}", "Idempotency-Key", key);
    assertThat(created.status()).isEqualTo(201);
    // The server stores the short link rewritten into the long watch form with the same id, and
    // the assertion checks that rewrite.
    assertThat(created.json().get("url").asText()).isEqualTo("https://www.youtube.com/watch?v=" + video);
    return created.json().get("id").asText();
  }

  /** Claims as the worker until this import comes up (rows left queued by earlier runs go first). */
  private JsonNode claim(TestHttp http, String id) throws Exception {
    // Gives up after 50 claims and returns null, so the caller then fails on the missing claim.
    for (int i = 0; i < 50; i++) {
      JsonNode claim = http.json("POST", "/internal/source-imports/claim",
          "{\"worker_id\":\"test-worker\",\"claim_request_id\":\"" + UUID.randomUUID() + "\"}",
          "X-Worker-Key", workerKey).json().get("claim");
      // An empty queue answers with a JSON null claim, which is returned as it is. A claimed row
      // for another import is skipped and stays claimed by test-worker, never completed.
      if (claim.isNull() || claim.get("id").asText().equals(id)) return claim;
    }
    return null;
  }

  /**
   * Builds a fragment with no braces, which callers splice into heartbeat, complete and fail
   * bodies. For example, attempt 1 and token abc give "attempt":1,"run_token":"abc".
   */
  private String credential(JsonNode claim) {
    return "\"attempt\":" + claim.get("attempt").asInt() + ",\"run_token\":\"" + claim.get("run_token").asText() + "\"";
  }

  @Test
  void workerCompletesAnImportWithItsSubtitle() throws Exception {
    TestHttp http = new TestHttp(port);
    String key = "import-" + UUID.randomUUID();
    String id = create(http, key);
    // The list, the lookup by idempotency key and the direct fetch must all see the new import,
    // and it must still be QUEUED before any claim.
    assertThat(new String(http.send("GET", "/api/source-imports?limit=100", null, null).body(),
        StandardCharsets.UTF_8)).contains(id);
    assertThat(http.send("GET", "/api/source-imports/by-key/" + key, null, null).json().get("id").asText())
        .isEqualTo(id);
    assertThat(http.send("GET", "/api/source-imports/" + id, null, null).json().get("status").asText())
        .isEqualTo("QUEUED");

    JsonNode claim = claim(http, id);
    assertThat(claim.get("id").asText()).isEqualTo(id);
    // A 200 here shows that the attempt and token from the claim are accepted for progress
    // reports.
    assertThat(http.json("POST", "/internal/source-imports/" + id + "/heartbeat", "{" + credential(claim)
        + ",\"phase\":\"DOWNLOADING\",\"progress_percent\":50,\"downloaded_bytes\":1000}",
        "X-Worker-Key", workerKey).status()).isEqualTo(200);
    // 3000 bytes, matching the size_bytes sent with complete.
    byte[] media = TestHttp.mp4(3000);
    byte[] subtitle = "1\n00:00:00,000 --> 00:00:01,000\nHello\n".getBytes(StandardCharsets.UTF_8);
    // The files go in the attempt directory named by import id, attempt and run token, just as a
    // worker would place them before completing.
    Path dir = storage.root().resolve("imports/" + id + "/attempts/" + claim.get("attempt").asInt() + "/"
        + claim.get("run_token").asText());
    Files.createDirectories(dir);
    Files.write(dir.resolve("source.mp4"), media);
    Files.write(dir.resolve("source.subtitle"), subtitle);
    // The subtitle header packs format, language, SHA-256 and byte length, separated by
    // semicolons. The media hash and size in the body must describe the file written above.
    TestHttp.Reply done = http.json("POST", "/internal/source-imports/" + id + "/complete", "{" + credential(claim)
        + ",\"sha256\":\"" + TestHttp.sha256(media) + "\",\"size_bytes\":3000}", "X-Worker-Key", workerKey,
        "X-SyleRo-Source-Subtitle", "srt;en;" + TestHttp.sha256(subtitle) + ";" + subtitle.length);
    assertThat(done.json().get("status").asText()).isEqualTo("COMPLETED");

    String video = done.json().get("video_id").asText();
    // The completed import yields a video whose content is exactly the bytes written, and whose
    // imported subtitle keeps its srt format and text.
    assertThat(http.send("GET", "/api/videos/" + video + "/content", null, null).body()).isEqualTo(media);
    assertThat(http.send("GET", "/api/videos/" + video + "/imported-subtitle", null, null).json()
        .get("subtitle").get("format").asText()).isEqualTo("srt");
    assertThat(http.send("GET", "/api/videos/" + video + "/imported-subtitle/content", null, null).json()
        .get("text").asText()).isEqualTo(new String(subtitle, StandardCharsets.UTF_8));
  }

  @Test
  void failedImportIsRetriedAndRefusedOnceCancelled() throws Exception {
    TestHttp http = new TestHttp(port);
    String id = create(http, "import-" + UUID.randomUUID());
    JsonNode claim = claim(http, id);
    TestHttp.Reply failed = http.json("POST", "/internal/source-imports/" + id + "/fail",
        "{" + credential(claim) + ",\"error_code\":\"SOURCE_DOWNLOAD_FAILED\"}", "X-Worker-Key", workerKey);
    // A worker failure with an error code moves the import to FAILED.
    assertThat(failed.json().get("status").asText()).isEqualTo("FAILED");
    // expected_attempt 1 names the attempt that just failed, and the retry puts the import back in
    // QUEUED.
    assertThat(http.json("POST", "/api/source-imports/" + id + "/retry", "{\"expected_attempt\":1}")
        .json().get("status").asText()).isEqualTo("QUEUED");
    assertThat(http.send("DELETE", "/api/source-imports/" + id, null, null).json().get("status").asText())
        .isEqualTo("CANCELLED");
    // After the DELETE cancels the import, the same retry is refused with 409.
    TestHttp.Reply retry = http.json("POST", "/api/source-imports/" + id + "/retry", "{\"expected_attempt\":1}");
    assertThat(retry.status()).isEqualTo(409);
    assertThat(retry.json().get("error_code").asText()).isEqualTo("SOURCE_IMPORT_NOT_RETRYABLE");
    // A plain http link to a file is refused when the import is created, before anything is
    // queued.
    TestHttp.Reply plain = http.json("POST", "/api/source-imports", "{\"url\":\"http://example.com/a.mp4\"}",
        "Idempotency-Key", "import-" + UUID.randomUUID());
    assertThat(plain.status()).isEqualTo(400);
    assertThat(plain.json().get("error_code").asText()).isEqualTo("INVALID_SOURCE_URL");
  }
}
