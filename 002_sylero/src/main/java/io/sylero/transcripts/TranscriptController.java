/*
 * Serves three read-only GET endpoints under one job's transcript path: a page of utterances, the
 * context around an utterance, and a range between utterances. Each handler passes the path's job
 * id and the full query string to TranscriptService unchanged, then wraps the result through the
 * same response helper. The only state is the injected service.
 */
package io.sylero.transcripts;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/jobs/{jobId}/transcript")
public class TranscriptController {

            private final TranscriptService transcripts;

            /**
             * Spring supplies the service through this constructor, and the final field keeps it
             * fixed for the controller's lifetime.
             */
            public TranscriptController(TranscriptService transcripts) {
                        this.transcripts = transcripts;
            }

            @GetMapping
            public ResponseEntity<TranscriptModels.Page> page(
                    @PathVariable String jobId,
                    @RequestParam MultiValueMap<String, String> query
            ) {
                        return response(transcripts.page(jobId, query));
            }

            @GetMapping("/context")
            public ResponseEntity<TranscriptModels.Context> context(
                    @PathVariable String jobId,
                    @RequestParam MultiValueMap<String, String> query
            ) {
                        return response(transcripts.context(jobId, query));
            }

            @GetMapping("/range")
            public ResponseEntity<TranscriptModels.RangeResult> range(
                    @PathVariable String jobId,
                    @RequestParam MultiValueMap<String, String> query
            ) {
                        return response(transcripts.range(jobId, query));
            }

            /**
             * Every success returns 200 with Cache-Control no-store, so clients and proxies keep
             * no copy, and nosniff, so browsers do not guess the content type; this helper never
             * produces any other status.
             */
            private static <T> ResponseEntity<T> response(T body) {
                        return ResponseEntity.ok()
                                .cacheControl(CacheControl.noStore())
                                .header("X-Content-Type-Options", "nosniff")
                                .body(body);
            }
}
