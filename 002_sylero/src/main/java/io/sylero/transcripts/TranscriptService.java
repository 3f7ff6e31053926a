/*
 * Serves read-only views of a finished topics analysis transcript: a searchable page, one
 * utterance with its neighbours, and the time span between two utterances. Each request reads the
 * job, video and ASR/TIMELINE stage rows in a read-only transaction, then verifies the manifests
 * and JSON artifacts they point to through ArtifactVerifier. From these it builds a Source with a
 * SHA-256 fingerprint and an ordered utterance list, then re-reads the rows. If the rows differ,
 * or do not match the fingerprint the caller sent, the result is refused. SourceTicket carries a
 * verified snapshot so callers can later check it with requireCurrent before acting on it.
 */
package io.sylero.transcripts;

import io.sylero.jobs.ArtifactVerifier;
import io.sylero.jobs.JobException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.core.StreamReadFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@Service
public class TranscriptService {
    /**
     * 2^53 - 1, the upper bound for offsets and for numbers read from artifacts, so values stay
     * exact if a JSON consumer reads them as doubles.
     */
    private static final long SAFE_INTEGER = 9_007_199_254_740_991L;
    /**
     * Caps the summed text length of one page in UTF-16 chars; see page for how a single long
     * utterance is still returned.
     */
    private static final int PAGE_TEXT_BUDGET = 200_000;
    /**
     * Splits search input on whitespace, any Unicode separator and the byte-order mark, so each
     * run of these acts as one break.
     */
    private static final Pattern WORD_BREAK = Pattern.compile("[\\s\\p{Z}\\uFEFF]+", Pattern.UNICODE_CHARACTER_CLASS);
    /**
     * Duplicate keys and trailing content make parsing fail, so a config_json value parses to one
     * unambiguous tree or is rejected.
     */
    private static final JsonMapper JSON = JsonMapper.builder()
        .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
        .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
        .build();

    private final JdbcTemplate jdbc;
    private final ArtifactVerifier artifacts;
    /**
     * Read-only, repeatable-read and always in a new transaction, so the job, video and stage
     * queries of one metadata call read a single snapshot even when a caller already holds a
     * transaction.
     */
    private final TransactionTemplate metadataRead;
    /**
     * Suspends any caller transaction, so artifact verification and projection run with no
     * transaction open between the two metadata snapshots.
     */
    private final TransactionTemplate outsideTransaction;

    /**
     * Job, video and stage rows as frozen maps; record equality compares them by value, which is
     * how a change between two reads is detected.
     */
    private record Metadata(Map<String,Object> job, Map<String,Object> video, List<Map<String,Object>> stages) { }
    private record Verified(TranscriptModels.Source source, List<TranscriptModels.Utterance> utterances) { }
    /**
     * expected is the optional source_fingerprint; terms are q after NFKC normalisation,
     * lower-casing and splitting.
     */
    private record PageQuery(String q, List<String> terms, long offset, int limit, String expected) { }

    /**
     * Pairs a verified source with the metadata snapshot it came from; only verifySource creates
     * one, and requireCurrent compares that snapshot with the database.
     */
    public static final class SourceTicket {
        private final Metadata metadata;
        private final Verified verified;

        private SourceTicket(Metadata metadata, Verified verified) {
            this.metadata = metadata;
            this.verified = verified;
        }

        public TranscriptModels.Source source() { return verified.source(); }
        public List<TranscriptModels.Utterance> utterances() { return verified.utterances(); }
    }

    /**
     * Both templates share one transaction manager and differ only in their settings.
     */
    public TranscriptService(JdbcTemplate jdbc,
                             ArtifactVerifier artifacts,
                             PlatformTransactionManager transactions) {
        this.jdbc = jdbc;
        this.artifacts = artifacts;
        this.metadataRead = new TransactionTemplate(transactions);
        this.metadataRead.setReadOnly(true);
        this.metadataRead.setIsolationLevel(TransactionDefinition.ISOLATION_REPEATABLE_READ);
        this.metadataRead.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.outsideTransaction = new TransactionTemplate(transactions);
        this.outsideTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_NOT_SUPPORTED);
    }

    /**
     * Filters the verified utterances by every search term, then takes at most limit matches from
     * offset within the text budget. For example, with 45 matches, offset 40 and limit 20, five
     * items are returned, next is 45 and, since 45 is not below 45, nextOffset is null.
     */
    public TranscriptModels.Page page(String id,
                                      org.springframework.util.MultiValueMap<String,String> q) {
        PageQuery query = pageQuery(q);
        String jobId = uuid(id);
        return read(jobId, query.expected(), verified -> {
            List<TranscriptModels.Utterance> matches = verified.utterances().stream()
                .filter(item -> matches(item, query.terms())).toList();
            List<TranscriptModels.Utterance> items = new ArrayList<>();
            int textTotal = 0;
            // An offset past the end is clamped to the match count, which yields an empty page
            // rather than an error.
            for (int index = (int) Math.min(query.offset(), matches.size());
                 index < matches.size() && items.size() < query.limit(); index++) {
                TranscriptModels.Utterance item = matches.get(index);
                // The first item is always added even when it alone exceeds the budget, so a page
                // is never empty while matches remain after offset.
                if (!items.isEmpty() && textTotal + item.text().length() > PAGE_TEXT_BUDGET) break;
                items.add(item);
                textTotal += item.text().length();
            }
            // next is the first unreturned match, so a page cut short by the text budget resumes
            // exactly where it stopped.
            long next = query.offset() + items.size();
            return new TranscriptModels.Page("1.0", "transcript_page", verified.source(),
                query.q(), query.offset(), query.limit(), verified.utterances().size(),
                matches.size(), next < matches.size() ? next : null, items);
        });
    }

    /**
     * Requires a fingerprint so the neighbours are read from the same source the client already
     * shows.
     */
    public TranscriptModels.Context context(String id,
                                            org.springframework.util.MultiValueMap<String,String> q) {
        fields(q, Set.of("utterance_id", "source_fingerprint"));
        String utteranceId = parameter(q, "utterance_id", null);
        String expected = fingerprintParameter(q, true);
        // A missing id fails the same check, since parameter returns null when utterance_id is
        // absent.
        if (utteranceId == null || !utteranceId.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}"))
            throw queryInvalid();
        String jobId = uuid(id);
        return read(jobId, expected, verified -> {
            List<TranscriptModels.Utterance> items = verified.utterances();
            // Linear scan by id; ids are unique in a verified list, so the first hit is the only
            // one, and the first or last utterance gets a null neighbour.
            for (int index = 0; index < items.size(); index++) {
                if (!items.get(index).utteranceId().equals(utteranceId)) continue;
                return new TranscriptModels.Context("1.0", "transcript_context", verified.source(),
                    items.get(index), index == 0 ? null : items.get(index - 1),
                    index + 1 == items.size() ? null : items.get(index + 1));
            }
            throw new JobException(HttpStatus.NOT_FOUND, "TRANSCRIPT_UTTERANCE_NOT_FOUND",
                "This original utterance is not in the selected source");
        });
    }

    /**
     * Unlike page and context, all three parameters are mandatory here.
     */
    public TranscriptModels.RangeResult range(String id,
                                              org.springframework.util.MultiValueMap<String,String> q) {
        fields(q, Set.of("source_fingerprint", "start_utterance_id", "end_utterance_id"));
        // fields only rejects unknown or repeated keys; this exact-set check also rejects an
        // absent key.
        if (!q.keySet().equals(Set.of("source_fingerprint", "start_utterance_id", "end_utterance_id")))
            throw queryInvalid();
        String expected = fingerprintParameter(q, true);
        String first = parameter(q, "start_utterance_id", null);
        String last = parameter(q, "end_utterance_id", null);
        rangeIds(first, last);
        String jobId = uuid(id);
        return read(jobId, expected, verified -> new TranscriptModels.RangeResult("1.0",
            "transcript_range", verified.source(), first, last,
            resolveRange(verified.utterances(), first, last)));
    }

    /**
     * Lets a caller holding a SourceTicket resolve a range against the verified snapshot without
     * reading the database again.
     */
    public static TranscriptModels.Range resolveRange(SourceTicket ticket,
                                                      String first,
                                                      String last) {
        if (ticket == null) throw sourceInvalid();
        return resolveRange(ticket.utterances(), first, last);
    }

    /**
     * The range runs from the start of first to the end of last, with the count of utterances it
     * covers. For example, if first is at index 2 and last at index 4, the count is 3; first equal
     * to last gives a count of 1.
     */
    private static TranscriptModels.Range resolveRange(List<TranscriptModels.Utterance> items,
                                                       String first,
                                                       String last) {
        rangeIds(first, last);
        int start = -1;
        int finish = -1;
        // The whole list is scanned, and each id is unique in a verified list, so start and finish
        // are the positions of those ids.
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).utteranceId().equals(first)) start = index;
            if (items.get(index).utteranceId().equals(last)) finish = index;
        }
        // A missing last id leaves finish at -1, which is below any start, so both a missing id
        // and a reversed order give the same range error.
        if (start < 0 || finish < start) throw rangeInvalid();
        return new TranscriptModels.Range(items.get(start).startMs(), items.get(finish).endMs(),
            finish - start + 1, items.get(start).text(), items.get(finish).text());
    }

    /**
     * Applies the same id pattern as stored utterance ids, so ids of a malformed form fail before
     * the scan.
     */
    private static void rangeIds(String first, String last) {
        if (first == null || last == null
            || !first.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")
            || !last.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}"))
            throw rangeInvalid();
    }

    private static JobException rangeInvalid() {
        return new JobException(HttpStatus.BAD_REQUEST, "MANUAL_CLIP_INVALID_RANGE",
            "Select source-ordered original start and end utterances");
    }

    /**
     * Same checks as read but returns the verified snapshot instead of a projection, so the caller
     * can resolve ranges now and confirm currency later.
     */
    public SourceTicket verifySource(String id, String expectedFingerprint) {
        String jobId = uuid(id);
        if (expectedFingerprint != null && !expectedFingerprint.matches("[a-f0-9]{64}"))
            throw queryInvalid();
        // A fingerprint mismatch is reported as a change, not as invalid input, because it means
        // the client holds an older source.
        return outsideTransaction.execute(ignored -> {
            Metadata before = metadata(jobId);
            Verified verified;
            try {
                verified = verify(before);
            } catch (RuntimeException invalid) {
                throw sourceInvalid();
            }
            if (expectedFingerprint != null
                && !expectedFingerprint.equals(verified.source().sourceFingerprint()))
                throw sourceChanged();
            Metadata after;
            // A failure on the second read, such as the job no longer being REVIEW_READY, means
            // the source moved during verification, so it is reported as changed.
            try {
                after = metadata(jobId);
            } catch (JobException changed) {
                throw sourceChanged();
            }
            if (!before.equals(after)) throw sourceChanged();
            return new SourceTicket(before, verified);
        });
    }

    /**
     * Calls metadataNow directly, without metadataRead, so the read joins whatever transaction the
     * caller has open, and the caller can confirm the ticket inside its own write transaction.
     */
    public void requireCurrent(SourceTicket ticket) {
        if (ticket == null) throw sourceInvalid();
        Metadata current;
        try {
            // Any lookup failure, including a vanished job or a status that is no longer ready, is
            // reported as a change.
            current = metadataNow(ticket.source().jobId());
        } catch (JobException changed) {
            throw sourceChanged();
        }
        if (!ticket.metadata.equals(current)) throw sourceChanged();
    }

    // Metadata is read again after projecting so a concurrent change is reported instead of mixed results.
    private <T> T read(String jobId,
                       String expectedFingerprint,
                       java.util.function.Function<Verified,T> projection) {
        // metadata opens its own read-only transaction for each snapshot, while verification and
        // projection run between the two snapshots with no transaction.
        return outsideTransaction.execute(ignored -> {
            Metadata before = metadata(jobId);
            Verified verified;
            try {
                // Every runtime failure during verification, such as a missing artifact kind or an
                // unexpected column type, is turned into the same integrity error.
                verified = verify(before);
            } catch (RuntimeException invalid) {
                throw sourceInvalid();
            }
            if (expectedFingerprint != null
                && !expectedFingerprint.equals(verified.source().sourceFingerprint()))
                throw sourceChanged();
            T result = projection.apply(verified);
            Metadata after;
            try {
                after = metadata(jobId);
            } catch (JobException changed) {
                throw sourceChanged();
            }
            if (!before.equals(after)) throw sourceChanged();
            return result;
        });
    }

    /**
     * Wraps metadataNow in the repeatable-read, read-only template so the three queries share one
     * snapshot.
     */
    private Metadata metadata(String jobId) {
        return metadataRead.execute(ignored -> metadataNow(jobId));
    }

    /**
     * Checks readiness before anything else: the job must exist, be REVIEW_READY and have
     * analysis_mode topics in its config.
     */
    private Metadata metadataNow(String jobId) {
        List<Map<String,Object>> jobs = jdbc.queryForList("""
            SELECT id,video_id,generation,status,config_hash,config_json,
                   resumed_from_job_id,preparation_source_json
            FROM analysis_job WHERE id=?""", jobId);
        if (jobs.isEmpty()) throw new JobException(HttpStatus.NOT_FOUND, "JOB_NOT_FOUND",
            "Analysis job was not found");
        Map<String,Object> job = jobs.getFirst();
        JsonNode config;
        try {
            config = JSON.readTree(String.valueOf(job.get("config_json")));
        } catch (RuntimeException invalid) {
            throw sourceInvalid();
        }
        // A null config_json becomes the text "null", which does not parse to an object, so it is
        // rejected here.
        if (config == null || !config.isObject()) throw sourceInvalid();
        if (!"REVIEW_READY".equals(job.get("status"))
            || !"topics".equals(config.path("analysis_mode").asText()))
            throw new JobException(HttpStatus.CONFLICT, "TRANSCRIPT_NOT_READY",
                "A completed topics analysis is required");
        List<Map<String,Object>> videos = jdbc.queryForList(
            "SELECT id,content_hash,source_key,size_bytes,media_validation_status FROM video_asset WHERE id=?",
            job.get("video_id"));
        // Ordering by stage_type and id fixes the list order, so two snapshots of unchanged rows
        // compare equal.
        List<Map<String,Object>> stages = jdbc.queryForList("""
            SELECT id,job_id,owner_type,owner_id,stage_type,shard_key,status,attempt,
                   run_token,input_hash,manifest_key,manifest_hash
            FROM job_stage
            WHERE job_id=? AND owner_type='ANALYSIS' AND stage_type IN ('ASR','TIMELINE')
            ORDER BY stage_type,id""", jobId);
        // Requires exactly one video and two SUCCEEDED stages with distinct types, which means one
        // ASR and one TIMELINE stage, as the query only selects those two types.
        if (videos.size() != 1 || stages.size() != 2
            || stages.stream().anyMatch(stage -> !"SUCCEEDED".equals(stage.get("status")))
            || stages.stream().map(stage -> stage.get("stage_type")).distinct().count() != 2)
            throw sourceInvalid();
        // Copies are taken so the maps compared later cannot change after this read.
        return new Metadata(freeze(job), freeze(videos.getFirst()),
            stages.stream().map(TranscriptService::freeze).toList());
    }

    /**
     * Builds the transcript from the ASR transcript artifact and checks it against the TIMELINE
     * analysis_result, which must embed an identical utterances array. The fingerprint then covers
     * job, video, generation, all three content hashes and the duration.
     */
    private Verified verify(Metadata metadata) {
        Map<String,Object> job = metadata.job();
        Map<String,Object> video = metadata.video();
        String jobId = String.valueOf(job.get("id"));
        String videoId = String.valueOf(video.get("id"));
        uuid(jobId);
        uuid(videoId);
        String videoHash = hashField(video.get("content_hash"));
        int generation = ((Number) job.get("generation")).intValue();
        // The job's video_id must name the video row that was read, and generations start at 1.
        if (generation < 1 || !videoId.equals(job.get("video_id"))) throw sourceInvalid();

        Map<String,Object> asr = stage(metadata, "ASR");
        Map<String,Object> timeline = stage(metadata, "TIMELINE");
        ArtifactVerifier.VerifiedManifest asrManifest = artifacts.verifyManifest(
            (String) asr.get("manifest_key"), (String) asr.get("manifest_hash"),
            identity(asr, jobId, videoId, generation, videoHash));
        ArtifactVerifier.VerifiedArtifact internalTranscript = asrManifest.artifacts().stream()
            .filter(item -> "transcript".equals(item.kind())).findFirst().orElseThrow();
        JsonNode internalUtterances = artifacts.readJsonArtifact(internalTranscript,
            identity(asr, jobId, videoId, generation, videoHash));
        ArtifactVerifier.VerifiedManifest timelineManifest = artifacts.verifyManifest(
            (String) timeline.get("manifest_key"), (String) timeline.get("manifest_hash"),
            identity(timeline, jobId, videoId, generation, videoHash));
        ArtifactVerifier.VerifiedArtifact result = timelineManifest.artifacts().stream()
            .filter(item -> "analysis_result".equals(item.kind())).findFirst().orElseThrow();
        JsonNode data = artifacts.readJsonArtifact(result,
            identity(timeline, jobId, videoId, generation, videoHash));
        // The result must be a draft topics model result for this job, video and generation. The
        // two stages agree only if the ASR utterances equal, node for node, the utterances
        // embedded in the result, with 1 to 100,000 entries.
        if (!data.isObject() || !"1.0".equals(data.path("schema_version").asText())
            || !"topics".equals(data.path("analysis_mode").asText())
            || !"model_result".equals(data.path("data_kind").asText())
            || !"DRAFT".equals(data.path("review_status").asText())
            || !jobId.equals(data.path("job_id").asText())
            || !videoId.equals(data.path("video_id").asText())
            || number(data, "analysis_generation") != generation
            || !internalUtterances.isArray() || internalUtterances.isEmpty()
            || internalUtterances.size() > 100_000
            || !internalUtterances.equals(data.path("utterances")))
            throw sourceInvalid();
        long duration = number(data, "duration_ms");
        if (duration < 1) throw sourceInvalid();
        List<TranscriptModels.Utterance> utterances = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        long previousEnd = 0;
        // Each utterance must have exactly these five keys, a unique id, and a span that starts no
        // earlier than the previous end, ends after its start and ends within duration. For
        // example, after an end of 5000, a start of 5000 is accepted and 4999 is rejected.
        for (JsonNode item : internalUtterances) {
            if (!item.isObject() || !item.propertyNames().equals(Set.of("utterance_id",
                "start_ms", "end_ms", "text", "source_chunk_id"))) throw sourceInvalid();
            String id = identifier(item, "utterance_id");
            String text = text(item, "text", 100_000);
            identifier(item, "source_chunk_id");
            long start = number(item, "start_ms");
            long end = number(item, "end_ms");
            if (!seen.add(id) || start < previousEnd || end <= start || end > duration)
                throw sourceInvalid();
            previousEnd = end;
            utterances.add(new TranscriptModels.Utterance(id, start, end, text));
        }
        String transcriptHash = hashField(internalTranscript.sha256());
        String analysisHash = hashField(result.sha256());
        // The versioned prefix and newline separators keep the hashed input unambiguous; any
        // change to a listed field, such as a new analysis hash, gives a new fingerprint.
        String fingerprint = sha("transcript-source-v1\n" + jobId + "\n" + videoId + "\n"
            + generation + "\n" + videoHash + "\n" + transcriptHash + "\n" + analysisHash
            + "\n" + duration + "\n");
        return new Verified(new TranscriptModels.Source(jobId, videoId, generation, videoHash,
            transcriptHash, analysisHash, duration, fingerprint), List.copyOf(utterances));
    }

    /**
     * The stage row must belong to this job as an ANALYSIS owner, with owner_id null or equal to
     * the job. Its id, type, attempt and run token are then packed with the job, video, generation
     * and video hash for the verifier.
     */
    private static ArtifactVerifier.ManifestIdentity identity(Map<String,Object> stage,
                                                              String jobId,
                                                              String videoId,
                                                              int generation,
                                                              String videoHash) {
        if (!jobId.equals(stage.get("job_id")) || !"ANALYSIS".equals(stage.get("owner_type"))
            || stage.get("owner_id") != null && !jobId.equals(stage.get("owner_id")))
            throw sourceInvalid();
        return new ArtifactVerifier.ManifestIdentity(jobId, videoId, generation,
            (String) stage.get("id"), (String) stage.get("stage_type"),
            ((Number) stage.get("attempt")).intValue(), (String) stage.get("run_token"),
            videoHash);
    }

    /**
     * metadataNow has already ensured exactly one stage of each type, so orElseThrow only fires on
     * metadata that did not come from there.
     */
    private static Map<String,Object> stage(Metadata metadata, String type) {
        return metadata.stages().stream().filter(item -> type.equals(item.get("stage_type")))
            .findFirst().orElseThrow();
    }

    /**
     * An insertion-ordered copy behind an unmodifiable view; equality still compares entries by
     * value.
     */
    private static Map<String,Object> freeze(Map<String,Object> value) {
        return Collections.unmodifiableMap(new LinkedHashMap<>(value));
    }

    /**
     * A missing field resolves to a missing node, which is not integral, so absence, fractions,
     * negatives and values above SAFE_INTEGER all fail alike.
     */
    private static long number(JsonNode object, String field) {
        JsonNode node = object.path(field);
        if (!node.isIntegralNumber() || !node.canConvertToLong()
            || node.longValue() < 0 || node.longValue() > SAFE_INTEGER) throw sourceInvalid();
        return node.longValue();
    }

    /**
     * The maximum is counted in UTF-16 chars; blank strings are rejected as well as empty ones.
     */
    private static String text(JsonNode object, String field, int max) {
        JsonNode node = object.path(field);
        if (!node.isString() || node.stringValue().isBlank() || node.stringValue().length() > max)
            throw sourceInvalid();
        return node.stringValue();
    }

    private static String identifier(JsonNode object, String field) {
        String value = text(object, field, 128);
        if (!value.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")) throw sourceInvalid();
        return value;
    }

    /**
     * Hashes must be 64 lowercase hex characters; upper case or a non-string value is rejected.
     */
    private static String hashField(Object value) {
        if (!(value instanceof String hash) || !hash.matches("[a-f0-9]{64}")) throw sourceInvalid();
        return hash;
    }

    /**
     * Accepts only canonical lowercase UUID text. An uppercase id, or a short form that
     * UUID.fromString accepts but prints differently, fails the round-trip comparison.
     */
    private static String uuid(String id) {
        try {
            String value = UUID.fromString(id).toString();
            if (!value.equals(id)) throw queryInvalid();
            return value;
        } catch (IllegalArgumentException | NullPointerException invalid) {
            throw queryInvalid();
        }
    }

    /**
     * Defaults: empty q matches everything, offset 0, limit 20; limit is bounded to 1 to 50 and q
     * to 200 characters before splitting.
     */
    private static PageQuery pageQuery(org.springframework.util.MultiValueMap<String,String> q) {
        fields(q, Set.of("q", "offset", "limit", "source_fingerprint"));
        String query = parameter(q, "q", "");
        if (query.length() > 200) throw queryInvalid();
        // Empty strings from leading separators are dropped, so a q of only spaces yields no terms
        // and matches every utterance.
        List<String> terms = WORD_BREAK.splitAsStream(normalize(query))
            .filter(value -> !value.isEmpty()).toList();
        if (terms.size() > 8) throw queryInvalid();
        return new PageQuery(query, terms,
            integer(parameter(q, "offset", "0"), 0, SAFE_INTEGER),
            (int) integer(parameter(q, "limit", "20"), 1, 50),
            fingerprintParameter(q, false));
    }

    /**
     * Every key must be allowed and carry exactly one non-null value, so repeated parameters such
     * as offset=1&offset=2 are rejected.
     */
    private static void fields(org.springframework.util.MultiValueMap<String,String> q,
                               Set<String> allowed) {
        if (q == null || !allowed.containsAll(q.keySet())
            || q.values().stream().anyMatch(values -> values == null
                || values.size() != 1 || values.getFirst() == null)) throw queryInvalid();
    }

    private static String parameter(org.springframework.util.MultiValueMap<String,String> q,
                                    String name,
                                    String fallback) {
        return q.containsKey(name) ? q.getFirst(name) : fallback;
    }

    /**
     * When present, the fingerprint must be 64 lowercase hex characters; when absent, it is an
     * error only if required.
     */
    private static String fingerprintParameter(org.springframework.util.MultiValueMap<String,String> q,
                                               boolean required) {
        String value = parameter(q, "source_fingerprint", null);
        if (value == null ? required : !value.matches("[a-f0-9]{64}")) throw queryInvalid();
        return value;
    }

    /**
     * Digits only, with no sign or leading zeros; the 16-digit cap lets SAFE_INTEGER through while
     * keeping parseLong from overflowing.
     */
    private static long integer(String value, long min, long max) {
        try {
            if (!value.matches("0|[1-9][0-9]*") || value.length() > 16) throw queryInvalid();
            long parsed = Long.parseLong(value);
            if (parsed < min || parsed > max) throw queryInvalid();
            return parsed;
        } catch (NumberFormatException invalid) {
            throw queryInvalid();
        }
    }

    /**
     * NFKC folds compatibility forms, such as full-width letters, to their plain forms before
     * lower-casing, so query and text compare in one form.
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
    }

    /**
     * Each term must occur as a substring of the text or of the formatted start or end time, so a
     * query of 01:05 finds an utterance starting at 65 seconds.
     */
    private static boolean matches(TranscriptModels.Utterance item, List<String> terms) {
        if (terms.isEmpty()) return true;
        String haystack = normalize(item.text() + " " + time(item.startMs())
            + " " + time(item.endMs()));
        return terms.stream().allMatch(haystack::contains);
    }

    /**
     * Hours appear only from one hour up: 65000 gives 01:05 and 3725000 gives 01:02:05.
     */
    private static String time(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        return hours == 0 ? String.format(Locale.ROOT, "%02d:%02d", minutes, seconds % 60)
            : String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds % 60);
    }

    /**
     * SHA-256 is required on every Java platform, so the checked exception is only rethrown
     * unchecked.
     */
    private static String sha(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * 400 for malformed or unknown parameters, raised before any database read.
     */
    private static JobException queryInvalid() {
        return new JobException(HttpStatus.BAD_REQUEST, "INVALID_TRANSCRIPT_QUERY",
            "Transcript query parameters are invalid");
    }

    /**
     * 409 when stored metadata or artifacts fail any consistency or integrity check.
     */
    private static JobException sourceInvalid() {
        return new JobException(HttpStatus.CONFLICT, "TRANSCRIPT_SOURCE_INVALID",
            "Published transcript source failed integrity validation");
    }

    /**
     * 409 when the source differs from the client's fingerprint or changed during a request; the
     * message tells clients to reload from the first page.
     */
    private static JobException sourceChanged() {
        return new JobException(HttpStatus.CONFLICT, "TRANSCRIPT_SOURCE_CHANGED",
            "Published transcript source changed; reload the first page");
    }
}
