/*
 * Tests storing and serving a video through object storage rather than the local disk. Each test
 * builds its own OssObjects client, pointed at the endpoint from the environment or a local
 * default, and a VideoStorage over a temporary root that uses the client. The first test uploads
 * MP4-headed bytes and deletes the local copy. It then reads the size, an inclusive byte range and
 * the whole object back through OssVideoDelivery. The second checks three refusals: a range past
 * the end, an absent key and an invalid bucket name. Each client is closed in a finally block.
 */
package io.sylero.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.sylero.video.VideoApiException;
import io.sylero.video.VideoStorage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ActiveProfiles;

/**
 * With SYLERO_STORAGE_MODE=oss the object calls reach the OSS stand-in that .ci/run starts
 * (stubs/oss, SYLERO_OSS_ENDPOINT, default http://127.0.0.1:18101). The shared context stores
 * locally, so OssObjects and VideoStorage are built here as VideoConfiguration builds them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class OssStorageTest {
    @Autowired Environment env;
    /**
     * JUnit gives each test a fresh temporary directory as the local storage root.
     */
    @TempDir Path root;

    private OssObjects oss() {
        return new OssObjects("oss", "cn-hangzhou", "sylero-test", env.getProperty("SYLERO_OSS_ENDPOINT", "http://127.0.0.1:18101"),
                "sylero", "test-key-id", "test-key-secret", "");
    }

    @Test
    void uploadedVideoIsServedFromOssWithRanges() throws Exception {
        OssObjects oss = oss();
        try {
            byte[] bytes = new byte[4096];
            // Each byte is i * 31 truncated to 8 bits, so the content varies with the offset. For
            // example, byte 100 is 3100 mod 256 = 28, so a range taken from the wrong offset would
            // not compare equal.
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
            // Overwrites the first 12 bytes with an MP4 ftyp box header so the upload is accepted
            // as video/mp4.
            System.arraycopy(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'}, 0, bytes, 0, 12);
            // 1 << 20 is 1,048,576, far above the 4096 bytes stored here.
            VideoStorage storage = new VideoStorage(root, 1 << 20, oss);
            var video = storage.store(new MockMultipartFile("file", "o.mp4", "video/mp4", bytes));
            // Only the OSS copy is left.
            Files.delete(storage.resolve(video.sourceKey()));
            // With the local file gone, the size of 4096 comes from the object store, looked up by
            // key and content hash.
            assertEquals(bytes.length, oss.size(video.sourceKey(), video.contentHash()));

            var request = new MockHttpServletRequest("GET", "/");
            // The range is inclusive, so 100-199 asks for 100 bytes. copyOfRange below takes 100
            // to 200 because its end is exclusive.
            request.addHeader("Range", "bytes=100-199");
            var response = OssVideoDelivery.response(oss, video.sourceKey(), bytes.length, video.contentHash(), "inline", request);
            assertEquals(HttpStatus.PARTIAL_CONTENT, response.getStatusCode());
            assertEquals("bytes 100-199/4096", response.getHeaders().getFirst("Content-Range"));
            try (var in = response.getBody().getInputStream()) { assertArrayEquals(Arrays.copyOfRange(bytes, 100, 200), in.readAllBytes()); }
            // With no Range header, the whole object is streamed back.
            var whole = OssVideoDelivery.response(oss, video.sourceKey(), bytes.length, video.contentHash(), "inline",
                    new MockHttpServletRequest("GET", "/"));
            try (var in = whole.getBody().getInputStream()) { assertArrayEquals(bytes, in.readAllBytes()); }
        } finally { oss.close(); }
    }

    @Test
    void refusesARangeOutsideTheVideoAndAMissingObject() {
        OssObjects oss = oss();
        try {
            byte[] bytes = new byte[64];
            System.arraycopy(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'}, 0, bytes, 0, 12);
            var video = new VideoStorage(root, 1 << 20, oss).store(new MockMultipartFile("file", "r.mp4", "video/mp4", bytes));
            var request = new MockHttpServletRequest("GET", "/");
            // The video holds bytes 0..63, so a range starting at 64 begins past the end and
            // cannot be served, which gives 416.
            request.addHeader("Range", "bytes=64-");
            VideoApiException range = assertThrows(VideoApiException.class, () -> OssVideoDelivery.response(
                    oss, video.sourceKey(), 64, video.contentHash(), "inline", request));
            assertEquals(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE, range.getStatus());
            // A key with no object behind it surfaces as NOT_FOUND, not as an empty size.
            VideoApiException missing = assertThrows(VideoApiException.class, () -> oss.size("videos/absent.mp4"));
            assertEquals(HttpStatus.NOT_FOUND, missing.getStatus());
            // The name Bad_Bucket is refused when the client is built, before any request is made.
            assertThrows(IllegalArgumentException.class, () -> new OssObjects("oss", "cn-hangzhou", "Bad_Bucket",
                    "http://127.0.0.1:18101", "sylero", "id", "secret", ""));
        } finally { oss.close(); }
    }
}
