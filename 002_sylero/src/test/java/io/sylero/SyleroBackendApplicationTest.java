/*
 * Boots the whole application on a random port and fetches one page of videos over plain HTTP. It
 * expects status 200 and a JSON body with an items array and the echoed limit.
 */
package io.sylero;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.ActiveProfiles;

/** The whole application starts against MariaDB with schema.sql applied and answers over HTTP. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
class SyleroBackendApplicationTest {
    @LocalServerPort
    int port;

    @Test
    void listsVideosFromTheDatabase() throws Exception {
        // Passes limit=1, so the body must contain "limit":1 whatever rows the database holds.
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/videos?limit=1")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertThat(response.statusCode()).isEqualTo(200);
        assertThat(response.body()).contains("\"items\":[").contains("\"limit\":1");
    }
}
