package io.sylero.video;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;

/** Upload a video, list and get it, and read its bytes whole, by range and by HEAD. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class VideoApiTest {
  @LocalServerPort
  int port;

  @Test
  void uploadsListsAndServesAVideo() throws Exception {
    TestHttp http = new TestHttp(port);
    byte[] video = TestHttp.mp4(5000);
    TestHttp.Reply created = http.multipart("/api/videos", "clip.mp4", video);
    assertThat(created.status()).isEqualTo(201);
    String id = created.json().get("id").asText();
    assertThat(created.header("Location")).isEqualTo("/api/videos/" + id);
    assertThat(created.json().get("content_hash").asText()).isEqualTo(TestHttp.sha256(video));

    assertThat(new String(http.send("GET", "/api/videos?limit=100", null, null).body(),
        StandardCharsets.UTF_8)).contains(id);
    TestHttp.Reply metadata = http.send("GET", "/api/videos/" + id, null, null);
    assertThat(metadata.json().get("size_bytes").asLong()).isEqualTo(5000);
    assertThat(metadata.json().get("original_filename").asText()).isEqualTo("clip.mp4");

    String content = "/api/videos/" + id + "/content";
    assertThat(http.send("GET", content, null, null).body()).isEqualTo(video);
    TestHttp.Reply range = http.send("GET", content, null, null, "Range", "bytes=100-199");
    assertThat(range.status()).isEqualTo(206);
    assertThat(range.header("Content-Range")).isEqualTo("bytes 100-199/5000");
    assertThat(range.body()).isEqualTo(Arrays.copyOfRange(video, 100, 200));
    TestHttp.Reply head = http.send("HEAD", content, null, null);
    assertThat(head.status()).isEqualTo(200);
    assertThat(head.header("Content-Length")).isEqualTo("5000");
    assertThat(head.header("Accept-Ranges")).isEqualTo("bytes");
  }

  @Test
  void refusesEmptyOrNonVideoPartsAndRangesOutsideTheVideo() throws Exception {
    TestHttp http = new TestHttp(port);
    TestHttp.Reply empty = http.multipart("/api/videos", "empty.mp4", new byte[0]);
    assertThat(empty.status()).isEqualTo(400);
    assertThat(empty.json().get("error_code").asText()).isEqualTo("EMPTY_VIDEO");
    TestHttp.Reply text = http.multipart("/api/videos", "notes.txt", "hello".getBytes(StandardCharsets.UTF_8));
    assertThat(text.status()).isEqualTo(415);
    assertThat(text.json().get("error_code").asText()).isEqualTo("UNSUPPORTED_VIDEO");
    TestHttp.Reply noHeader = http.multipart("/api/videos", "fake.mp4", new byte[2000]);
    assertThat(noHeader.status()).isEqualTo(415);
    assertThat(noHeader.json().get("error_code").asText()).isEqualTo("INVALID_VIDEO_HEADER");

    String id = http.multipart("/api/videos", "clip.mp4", TestHttp.mp4(1000)).json().get("id").asText();
    TestHttp.Reply outside =
        http.send("GET", "/api/videos/" + id + "/content", null, null, "Range", "bytes=2000-2100");
    assertThat(outside.status()).isEqualTo(416);
    assertThat(outside.header("Content-Range")).isEqualTo("bytes */1000");
    assertThat(outside.json().get("error_code").asText()).isEqualTo("RANGE_NOT_SATISFIABLE");
  }
}
