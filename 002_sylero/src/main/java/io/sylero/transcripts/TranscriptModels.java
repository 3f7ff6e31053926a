/*
 * Defines the immutable records that the transcript endpoints serialize to JSON. Page, Context and
 * RangeResult each start with a schema version, a data kind and a Source that names the job,
 * video, generation and content hashes the data came from. Utterance is the shared timed text
 * item, and Range sums up a span between two utterances. JsonProperty maps camelCase components to
 * snake_case keys, and components without it, such as generation, q, offset, limit and text, keep
 * their Java names as keys.
 */
package io.sylero.transcripts;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public final class TranscriptModels {

            /**
             * The private constructor stops instantiation, so the class serves only as a namespace
             * for the nested records.
             */
            private TranscriptModels() {
            }

            /**
             * The hashes and fingerprint are plain strings with no format check here, and
             * durationMs is a long count of milliseconds.
             */
            public record Source(
                    @JsonProperty("job_id") String jobId,
                    @JsonProperty("video_id") String videoId,
                    int generation,
                    @JsonProperty("source_video_sha256") String sourceVideoSha256,
                    @JsonProperty("transcript_sha256") String transcriptSha256,
                    @JsonProperty("analysis_sha256") String analysisSha256,
                    @JsonProperty("duration_ms") long durationMs,
                    @JsonProperty("source_fingerprint") String sourceFingerprint
            ) {
            }

            public record Utterance(
                    @JsonProperty("utterance_id") String utteranceId,
                    @JsonProperty("start_ms") long startMs,
                    @JsonProperty("end_ms") long endMs,
                    String text
            ) {
            }

            public record Page(
                    @JsonProperty("schema_version") String schemaVersion,
                    @JsonProperty("data_kind") String dataKind,
                    Source source,
                    String q,
                    long offset,
                    int limit,
                    @JsonProperty("total_utterances") int totalUtterances,
                    @JsonProperty("matched_utterances") int matchedUtterances,
                    @JsonProperty("next_offset") Long nextOffset,
                    List<Utterance> items
            ) {
                        /**
                         * List.copyOf gives an unmodifiable copy, so later changes to the caller's
                         * list never show in the page; a null list or a null element throws
                         * NullPointerException.
                         */
                        public Page {
                                    items = List.copyOf(items);
                        }
            }

            public record Context(
                    @JsonProperty("schema_version") String schemaVersion,
                    @JsonProperty("data_kind") String dataKind,
                    Source source,
                    Utterance center,
                    Utterance previous,
                    Utterance next
            ) {
            }

            /**
             * Times are long milliseconds, and the count is an int.
             */
            public record Range(
                    @JsonProperty("start_ms") long startMs,
                    @JsonProperty("end_ms") long endMs,
                    @JsonProperty("utterance_count") int utteranceCount,
                    @JsonProperty("start_text") String startText,
                    @JsonProperty("end_text") String endText
            ) {
            }

            public record RangeResult(
                    @JsonProperty("schema_version") String schemaVersion,
                    @JsonProperty("data_kind") String dataKind,
                    Source source,
                    @JsonProperty("start_utterance_id") String startUtteranceId,
                    @JsonProperty("end_utterance_id") String endUtteranceId,
                    Range range
            ) {
            }
}
