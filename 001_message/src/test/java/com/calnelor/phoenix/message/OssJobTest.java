/*
 * Exercises file upload end to end against the server on its random port. The save helper posts a
 * multipart form with one part carrying bytes named report.pdf, and each test then checks the
 * result through OssService or the HTTP status. fileIsStoredAndServed follows one key through its
 * whole life: upload, filename lookup, download by URL, delete.
 * fileNameLookupsGiveTheirConnectionsBack repeats filename lookups past the client's default
 * connection limit under a timeout.
 */
package com.calnelor.phoenix.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSException;
import com.calnelor.phoenix.message.service.OssService;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/** File storage through the running service against the OSS stand-in that .ci/run starts. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OssJobTest {

    @Resource
    private TestRestTemplate http;

    @Resource
    private OssService ossService;

    /**
     * The part name is a parameter so a test can send the file under the wrong name. The
     * getFilename override gives the part a filename, and the service records it as the original
     * filename.
     */
    private ResponseEntity<Map> save(String part, byte[] bytes) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add(part, new ByteArrayResource(bytes) {
            @Override
            public String getFilename() {
                return "report.pdf";
            }
        });
        HttpHeaders h = new HttpHeaders();
        h.setContentType(MediaType.MULTIPART_FORM_DATA);
        return http.postForEntity("/api/oss/save", new HttpEntity<>(form, h), Map.class);
    }

    @Test
    void fileIsStoredAndServed() throws Exception {
        byte[] bytes = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        // The key sits at data.oss_key in the response body. A missing body or missing data object
        // throws here and fails the test.
        String key = (String) ((Map<?, ?>) save("file", bytes).getBody().get("data")).get("oss_key");
        // Expects 36 hex digits and dashes, which is the length of a UUID in text form, followed
        // by the extension taken from report.pdf.
        assertTrue(key.matches("[0-9a-f-]{36}\\.pdf"), key);
        assertEquals("report.pdf", ossService.getOriginalFilename(key));
        // The URL from getUrl must be readable with a plain stream, and its body must equal the
        // uploaded bytes.
        try (InputStream in = new URL(ossService.getUrl(key)).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        ossService.delete(key);
        // After delete, the metadata lookup for the same key is expected to throw OSSException.
        assertThrows(OSSException.class, () -> ossService.getOriginalFilename(key));
    }

    @Test
    void fileNameLookupsGiveTheirConnectionsBack() {
        String key = (String) ((Map<?, ?>) save("file", new byte[] {1}).getBody().get("data")).get("oss_key");
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            // The `<=` makes DEFAULT_MAX_CONNECTIONS + 1 lookups. If every lookup kept its pooled
            // connection, the last one would wait for a free connection, and the preemptive 60 s
            // limit would fail the test.
            for (int i = 0; i <= ClientConfiguration.DEFAULT_MAX_CONNECTIONS; i++) {
                assertEquals("report.pdf", ossService.getOriginalFilename(key));
            }
        });
    }

    @Test
    void uploadWithoutFilePartIsRefused() {
        // Sending the bytes under "other" instead of "file" must be refused with 400.
        assertEquals(400, save("other", new byte[] {1}).getStatusCodeValue());
    }
}
