/*
 * Runs link imports kept in the source_import table through their whole life. Clients create an
 * import once per request key, workers claim queued rows, send heartbeats that push a lease
 * forward, and then fail or complete the import. A scheduled scan, plus checks inside single-row
 * calls, turn RUNNING rows whose lease or hard deadline has passed into FAILED. Each change runs
 * in a READ COMMITTED transaction that locks the row with FOR UPDATE. Worker calls must present
 * the attempt number and run token issued at claim, and all time checks use the database clock.
 */
package io.sylero.sourceimports;

import io.sylero.jobs.JobException;
import io.sylero.video.VideoConfiguration;
import io.sylero.video.VideoRepository;
import io.sylero.video.VideoStorage;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;

@Service
public class SourceImportService {
    private final JdbcTemplate jdbc;
    private final TransactionTemplate tx;
    private final SourceImportStorage storage;
    private final VideoRepository videos;
    /**
     * Copied into each new row as max_bytes, and every later size check reads the row's value, so
     * changing the property affects only imports created afterwards.
     */
    private final long maximum;
    /**
     * leaseSeconds is how far a claim or heartbeat moves lease_until, deadlineSeconds fixes
     * hard_deadline_at once per claim, and maxAttempts caps the attempt counter that claim
     * increments.
     */
    private final int leaseSeconds, deadlineSeconds, maxAttempts;
    private final boolean scanEnabled;

    public SourceImportService(
            JdbcTemplate jdbc,
            PlatformTransactionManager manager,
            SourceImportStorage storage,
            VideoRepository videos,
            VideoConfiguration.StorageProperties properties,
            @Value("${sylero.imports.lease-seconds:90}") int leaseSeconds,
            @Value("${sylero.imports.deadline-seconds:3600}") int deadlineSeconds,
            @Value("${sylero.imports.max-attempts:3}") int maxAttempts,
            @Value("${sylero.imports.scan-enabled:${sylero.jobs.scan-enabled:true}}") boolean scanEnabled
    ) {
        // Lease must be at least one second, the deadline no shorter than the lease and at most
        // one day, and attempts between 1 and 3, which is also the top of the expected_attempt
        // range retry accepts.
        if (leaseSeconds < 1 || deadlineSeconds < leaseSeconds
                || deadlineSeconds > 86_400 || maxAttempts < 1 || maxAttempts > 3) {
            throw new IllegalArgumentException("Invalid import limits");
        }
        this.jdbc = jdbc;
        this.storage = storage;
        this.videos = videos;
        maximum = properties.maxVideoBytes();
        this.leaseSeconds = leaseSeconds;
        this.deadlineSeconds = deadlineSeconds;
        this.maxAttempts = maxAttempts;
        this.scanEnabled = scanEnabled;
        tx = new TransactionTemplate(manager);
        // All transactions here run at READ COMMITTED, and row exclusion comes from the explicit
        // FOR UPDATE locks in the queries.
        tx.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
    }

    public SourceImportModels.Snapshot create(JsonNode input, String key) {
        // The body must hold exactly the url field, and the canonical form is what gets stored and
        // compared on replays.
        fields(input, Set.of("url")); String url = SourceImportUrl.canonical(text(input, "url"));
        String requestKey = identifier(key);
        try { return tx.execute(status -> {
            // The lock on an existing row serialises replays of the same key; a replay with the
            // same canonical URL returns the stored import, and a different URL raises
            // IDEMPOTENCY_CONFLICT.
            var existing = jdbc.queryForList("SELECT * FROM source_import WHERE request_key=? FOR UPDATE", requestKey);
            if (!existing.isEmpty()) return existing(existing.getFirst(), url);
            String id = UUID.randomUUID().toString();
            // The video id is reserved at creation so every completion attempt of this import
            // publishes under the same video id.
            jdbc.update("INSERT INTO source_import (id,request_key,source_url,reserved_video_id,max_bytes) "
                    + "VALUES (?,?,?,?,?)", id, requestKey, url, UUID.randomUUID().toString(), maximum);
            return snapshot(row(id, false));
        }); } catch (DuplicateKeyException concurrent) {
            return tx.execute(status -> existing(jdbc.queryForMap(
                    "SELECT * FROM source_import WHERE request_key=?", requestKey), url));
        }
    }

    public SourceImportModels.Snapshot get(String value) {
        // Expiring this one row first means a RUNNING import whose lease has lapsed is reported as
        // FAILED instead of as still running.
        String id = uuid(value); expire(id); return snapshot(row(id, false));
    }

    public SourceImportModels.Snapshot byKey(String key) {
        var rows = jdbc.queryForList("SELECT id FROM source_import WHERE request_key=?",
                String.class, identifier(key));
        if (rows.isEmpty()) throw missing();
        return get(rows.getFirst());
    }

    /**
     * The limit arrives as text; a non-number or a value outside 1..100 gives INVALID_ARGUMENT,
     * and a full expiry scan runs before listing.
     */
    public SourceImportModels.Page list(String limit) {
        int count; try {
            count = Integer.parseInt(limit);
            if (count < 1 || count > 100) throw new NumberFormatException();
        } catch (NumberFormatException failure) { throw bad("INVALID_ARGUMENT"); }
        recoverExpired();
        // Newest first, with id as a tie-breaker so rows with equal created_at keep a stable
        // order.
        return new SourceImportModels.Page(jdbc.queryForList(
                "SELECT * FROM source_import ORDER BY created_at DESC,id DESC LIMIT ?", count).stream()
                .map(this::snapshot).toList());
    }

    public SourceImportModels.Snapshot cancel(String value) {
        String id = uuid(value);
        return tx.execute(status -> {
            var row = row(id, true);
            // COMPLETED and CANCELLED rows are left as they are, so a repeated cancel returns the
            // same snapshot; any other state, RUNNING included, loses its run token and lease, so
            // the worker's next call fails with STALE_IMPORT_ATTEMPT.
            if (!Set.of("COMPLETED", "CANCELLED").contains(row.get("status")))
                jdbc.update("UPDATE source_import SET status='CANCELLED',phase='CANCELLED',"
                        + "progress_percent=NULL,run_token=NULL,lease_until=NULL,"
                        + "hard_deadline_at=NULL,error_code=NULL,"
                        + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", id);
            return snapshot(row(id, false));
        });
    }

    public SourceImportModels.Snapshot retry(String value, JsonNode input) {
        fields(input, Set.of("expected_attempt"));
        // expected_attempt is the attempt number the caller last saw, from 0 for a never-claimed
        // import up to 3.
        int expected = (int) number(input, "expected_attempt", 0, 3); String id = uuid(value);
        expire(id);
        return tx.execute(status -> { var row = row(id, true);
            // A higher stored attempt means a retry and a new claim already happened, so the
            // replay just gets the current state.
            if (integer(row, "attempt") > expected) return snapshot(row);
            if (integer(row, "attempt") < expected) throw conflict("SOURCE_IMPORT_RETRY_CONFLICT");
            // Rows already queued, running or completed need no retry and are returned unchanged.
            if (Set.of("QUEUED", "RUNNING", "COMPLETED").contains(row.get("status")))
                return snapshot(row);
            // Only FAILED rows with attempts left can be re-queued; for example, with maxAttempts
            // 3 a row that failed at attempt 3 gets SOURCE_IMPORT_NOT_RETRYABLE, and CANCELLED
            // rows never qualify.
            if (!"FAILED".equals(row.get("status")) || integer(row, "attempt") >= maxAttempts)
                throw conflict("SOURCE_IMPORT_NOT_RETRYABLE");
            // The attempt counter is left alone here; the next claim increments it.
            jdbc.update("UPDATE source_import SET status='QUEUED',phase='QUEUED',"
                    + "progress_percent=NULL,downloaded_bytes=0,run_token=NULL,worker_id=NULL,"
                    + "lease_until=NULL,hard_deadline_at=NULL,error_code=NULL,"
                    + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", id);
            return snapshot(row(id, false)); });
    }

    public SourceImportModels.ClaimResponse claim(JsonNode input) {
        fields(input, Set.of("worker_id", "claim_request_id"));
        String worker = identifier(text(input, "worker_id"));
        String key = identifier(text(input, "claim_request_id")); recoverExpired();
        return tx.execute(status -> {
            // The worker id and claim request id form a receipt, and the update count is 0 when
            // this pair was already recorded by an earlier call.
            int inserted = jdbc.update("INSERT IGNORE INTO source_import_claim "
                    + "(worker_id,claim_request_id) VALUES (?,?)", worker, key);
            var receipt = jdbc.queryForMap("SELECT * FROM source_import_claim WHERE worker_id=? "
                    + "AND claim_request_id=? FOR UPDATE", worker, key);
            // On a replayed claim the same job is returned only while the row is still RUNNING
            // under the recorded attempt and token with a live lease and deadline; otherwise the
            // answer is empty.
            if (inserted == 0) {
                // An earlier call with this receipt found nothing, and the receipt stays empty for
                // good, so polling again needs a new claim_request_id.
                if (receipt.get("import_id") == null) return new SourceImportModels.ClaimResponse(null);
                var row = row(String.valueOf(receipt.get("import_id")), true);
                if ("RUNNING".equals(row.get("status")) && Objects.equals(row.get("run_token"), receipt.get("run_token"))
                        && integer(row, "attempt") == integer(receipt, "attempt")
                        && future(row, "lease_until") && future(row, "hard_deadline_at"))
                    return new SourceImportModels.ClaimResponse(claimView(row));
                return new SourceImportModels.ClaimResponse(null);
            }
            // Oldest queued row with attempts left; SKIP LOCKED makes concurrent claimers take
            // different rows instead of waiting on the same one.
            var rows = jdbc.queryForList("SELECT * FROM source_import WHERE status='QUEUED' AND attempt<? "
                    + "ORDER BY created_at,id LIMIT 1 FOR UPDATE SKIP LOCKED", maxAttempts);
            if (rows.isEmpty()) return new SourceImportModels.ClaimResponse(null);
            var row = rows.getFirst(); String id = String.valueOf(row.get("id"));
            String token = UUID.randomUUID().toString(); Instant now = now();
            // With the defaults, a claim at database time T sets lease_until to T+90s and
            // hard_deadline_at to T+3600s, and attempt goes up by one.
            jdbc.update("UPDATE source_import SET status='RUNNING',phase='DOWNLOADING',"
                    + "progress_percent=NULL,downloaded_bytes=0,attempt=attempt+1,"
                    + "worker_id=?,run_token=?,lease_until=?,hard_deadline_at=?,error_code=NULL,"
                    + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", worker, token, Timestamp.from(
                    now.plusSeconds(leaseSeconds)), Timestamp.from(now.plusSeconds(deadlineSeconds)), id);
            // Read back to get the incremented attempt, which the receipt must record so a replay
            // can verify it.
            var current = row(id, false);
            jdbc.update("UPDATE source_import_claim SET import_id=?,attempt=?,run_token=? "
                    + "WHERE worker_id=? AND claim_request_id=?",
                    id, integer(current, "attempt"), token, worker, key);
            return new SourceImportModels.ClaimResponse(claimView(current));
        });
    }

    public SourceImportModels.Heartbeat heartbeat(String value, JsonNode input) {
        fields(input, Set.of("attempt", "run_token", "phase", "progress_percent", "downloaded_bytes"));
        Credential credential = credential(input); String id = uuid(value);
        String phase = text(input, "phase");
        if (!Set.of("DOWNLOADING", "NORMALIZING", "VERIFYING").contains(phase)) throw bad("INVALID_ARGUMENT");
        JsonNode percent = input.get("progress_percent");
        // fields() guarantees progress_percent is present; JSON null means unknown progress and is
        // stored as NULL.
        Integer progress = percent.isNull() ? null : (int) number(input, "progress_percent", 0, 100);
        long bytes = number(input, "downloaded_bytes", 0, 1_073_741_824); expire(id);
        return tx.execute(status -> { var row = row(id, true); active(row, credential);
            // Bytes are bounded both by the fixed 1 GiB range above and by this import's own
            // max_bytes.
            if (bytes > ((Number) row.get("max_bytes")).longValue()) throw bad("INVALID_ARGUMENT");
            int oldPhase = phaseOrder(String.valueOf(row.get("phase")));
            int nextPhase = phaseOrder(phase);
            // Phase may not move backwards and downloaded bytes may not shrink, while a heartbeat
            // repeating the same values is accepted; for example, a row in NORMALIZING rejects a
            // DOWNLOADING heartbeat.
            if (nextPhase < oldPhase || bytes < ((Number) row.get("downloaded_bytes")).longValue())
                throw conflict("SOURCE_IMPORT_PROGRESS_CONFLICT");
            Instant deadline = time(row, "hard_deadline_at"); Instant until = now().plusSeconds(leaseSeconds);
            // The lease is extended but capped at the hard deadline; with the deadline 30 seconds
            // away and a 90-second lease, lease_until becomes the deadline itself.
            if (until.isAfter(deadline)) until = deadline;
            jdbc.update("UPDATE source_import SET phase=?,progress_percent=?,downloaded_bytes=?,"
                    + "lease_until=?,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",
                    phase, progress, bytes, Timestamp.from(until), id);
            return new SourceImportModels.Heartbeat(until, deadline); });
    }

    public SourceImportModels.Snapshot fail(String value, JsonNode input) {
        fields(input, Set.of("attempt", "run_token", "error_code"));
        String id = uuid(value);
        String code = text(input, "error_code"); Credential credential = credential(input);
        // Error codes must start with an uppercase letter and use only A-Z, digits and underscore,
        // at most 64 characters in all.
        if (!code.matches("[A-Z][A-Z0-9_]{0,63}")) throw bad("INVALID_ARGUMENT"); expire(id);
        return tx.execute(status -> { var row = row(id, true);
            // A replay by the same attempt and token with the same code returns the recorded
            // failure; a different code, or a row failed by expiry, falls through to active() and
            // is refused as stale.
            if ("FAILED".equals(row.get("status")) && matches(row, credential)
                    && code.equals(row.get("error_code"))) return snapshot(row);
            active(row, credential);
            // attempt and run_token are kept, which lets the replay check above recognise the
            // failing worker later.
            jdbc.update("UPDATE source_import SET status='FAILED',phase='FAILED',"
                    + "progress_percent=NULL,error_code=?,lease_until=NULL,"
                    + "hard_deadline_at=NULL,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?", code, id);
            return snapshot(row(id, false)); });
    }

    public SourceImportModels.Snapshot complete(String value, JsonNode input) {
        // No title and no subtitle header.
        return complete(value, input, null);
    }

    public SourceImportModels.Snapshot complete(String value, JsonNode input, String title) {
        return complete(value, input, title, null);
    }

    public SourceImportModels.Snapshot complete(String value, JsonNode input, String title, String subtitleHeader) {
        fields(input, Set.of("attempt", "run_token", "sha256", "size_bytes")); String id = uuid(value);
        String hash = text(input, "sha256"); Credential credential = credential(input);
        // Only lowercase hexadecimal SHA-256 digests of 64 characters are accepted.
        if (!hash.matches("[0-9a-f]{64}")) throw bad("INVALID_ARGUMENT");
        long size = number(input, "size_bytes", 1, 1_073_741_824); expire(id);
        String filename = SourceImportTitle.filename(title, "link-import-" + id + ".mp4", hash);
        String subtitleFingerprint = SourceImportSubtitle.fingerprint(subtitleHeader);
        // An early admission check without a lock rejects stale or conflicting calls before any
        // storage work is done.
        Map<String, Object> before = row(id, false);
        admitCompletion(before, credential, hash, size, subtitleFingerprint);
        SourceImportSubtitle subtitle = SourceImportSubtitle.parse(subtitleHeader);
        // Subtitle bytes are read only while the import is not yet completed, because a completed
        // import never writes them again.
        byte[] subtitleBytes = !"COMPLETED".equals(before.get("status")) && subtitle != null
                ? storage.readSubtitle(id, credential.attempt(), credential.token(), subtitle) : null;
        // If the locked row is already COMPLETED and the prepared object reports existing() false,
        // the transaction returns null and storage is prepared again; two such rounds end in
        // SOURCE_IMPORT_CONTENT_CHANGED.
        for (int round = 0; round < 2; round++) {
            SourceImportStorage.Prepared prepared = null;
            try {
                prepared = storage.prepare(id, credential.attempt(), credential.token(),
                        String.valueOf(before.get("reserved_video_id")), hash, size,
                        ((Number) before.get("max_bytes")).longValue());
                var ready = prepared;
                var result = tx.execute(status -> {
                var row = row(id, true);
                // Checked again under the row lock because another call may have completed, failed
                // or cancelled the import since the first check.
                admitCompletion(row, credential, hash, size, subtitleFingerprint);
                if ("COMPLETED".equals(row.get("status")) && !ready.existing()) return null;
                storage.publish(ready); String videoId = String.valueOf(row.get("reserved_video_id"));
                var stored = videos.find(videoId);
                // A video row left by an earlier completion must match this hash, size and source
                // key; any difference raises a conflict and rolls the transaction back.
                if (stored.isEmpty())
                    videos.insert(new VideoStorage.StoredVideo(videoId, filename, hash, "videos/" + videoId + ".mp4", size));
                else if (!stored.get().contentHash().equals(hash)
                        || stored.get().sizeBytes() != size
                        || !stored.get().sourceKey().equals("videos/" + videoId + ".mp4"))
                    throw conflict("SOURCE_IMPORT_CONTENT_CHANGED");
                // Only the first completion stores the subtitle and the result fields; a matching
                // replay just returns the snapshot.
                if (!"COMPLETED".equals(row.get("status"))) {
                    if (subtitleBytes != null) jdbc.update("INSERT INTO source_import_subtitle "
                            + "(import_id,video_id,video_sha256,format,language,sha256,size_bytes,"
                            + "subtitle_bytes)\nVALUES (?,?,?,?,?,?,?,?)\n",
                            id, videoId, hash, subtitle.format(), subtitle.language(), subtitle.sha256(),
                            subtitle.sizeBytes(), subtitleBytes);
                    jdbc.update("UPDATE source_import SET status='COMPLETED',phase='COMPLETED',"
                        + "progress_percent=100,result_hash=?,result_size=?,\nresult_subtitle_descriptor_hash=?,"
                        + "error_code=NULL,lease_until=NULL,hard_deadline_at=NULL,"
                        + "updated_at=CURRENT_TIMESTAMP(6) WHERE id=?\n", hash, size, subtitleFingerprint, id); }
                return snapshot(row(id, false));
                });
                if (result != null) return result;
            } finally {
                // Runs on every round, whether it succeeded or threw, and prepared is still null
                // if prepare itself failed.
                storage.discard(prepared);
            }
        }
        throw conflict("SOURCE_IMPORT_CONTENT_CHANGED");
    }

    private void admitCompletion(
            Map<String, Object> row, Credential value, String hash, long size, String subtitleFingerprint) {
        // The size is checked against the row's own max_bytes, not the current property value.
        if (size > ((Number) row.get("max_bytes")).longValue()) throw bad("INVALID_ARGUMENT");
        // A completed row with the same attempt and token accepts only the identical hash, size
        // and subtitle fingerprint; any other caller must hold the active running attempt.
        if ("COMPLETED".equals(row.get("status")) && matches(row, value)) {
            if (!hash.equals(row.get("result_hash"))
                    || ((Number) row.get("result_size")).longValue() != size
                    || !Objects.equals(subtitleFingerprint, row.get("result_subtitle_descriptor_hash")))
                throw conflict("SOURCE_IMPORT_RESULT_CONFLICT"); }
        else active(row, value);
    }

    Optional<SourceImportModels.ImportedSubtitle> importedSubtitle(
            String videoId, String videoSha256, boolean includeText) {
        // The inserted column is always one of these two fixed fragments, so no caller text
        // reaches the SQL string.
        String payload = includeText ? "s.subtitle_bytes" : "NULL";
        // The join returns a subtitle only for a completed import whose reserved video id and
        // result hash match the requested video and digest.
        return jdbc.query(("SELECT s.video_id,s.video_sha256,s.format,s.language,s.sha256,"
                        + "s.size_bytes,%s AS payload\nFROM source_import_subtitle s "
                        + "JOIN source_import i ON i.id=s.import_id\n    AND i.status='COMPLETED' "
                        + "AND i.reserved_video_id=s.video_id AND i.result_hash=s.video_sha256\n"
                        + "WHERE s.video_id=? AND s.video_sha256=?\n").formatted(payload),
                (row, index) -> {
                    var descriptor = new SourceImportModels.SubtitleDescriptor(
                            row.getString("video_id"), row.getString("video_sha256"), row.getString("format"),
                            row.getString("language"), row.getString("sha256"), row.getInt("size_bytes"));
                    // Without text, payload is SQL NULL and the text field of the result is null;
                    // otherwise the stored bytes are decoded as UTF-8.
                    byte[] bytes = row.getBytes("payload");
                    return new SourceImportModels.ImportedSubtitle(
                            descriptor, bytes == null ? null : new String(bytes, StandardCharsets.UTF_8));
                }, videoId, videoSha256)
                .stream().findFirst();
    }

    /**
     * Waits the configured delay after each run ends, 1000 ms by default; turning the scan flag
     * off stops only this timer, not the expiry done by requests.
     */
    @Scheduled(fixedDelayString = "${sylero.imports.scan-delay-ms:1000}")
    public void scheduledRecovery() { if (scanEnabled) recoverExpired(); }

    public int recoverExpired() { return expire(null); }

    /**
     * A null id expires every overdue RUNNING row, and an id limits the update to that row; the
     * result is the number of rows changed.
     */
    private int expire(String id) {
        return jdbc.update("UPDATE source_import SET status='FAILED',phase='FAILED',"
                        + "progress_percent=NULL,"
                        + "error_code=CASE WHEN hard_deadline_at<=CURRENT_TIMESTAMP(6) "
                        + "THEN 'SOURCE_IMPORT_DEADLINE_EXCEEDED' "
                        + "ELSE 'SOURCE_IMPORT_LEASE_EXPIRED' END,"
                        + "lease_until=NULL,hard_deadline_at=NULL,"
                        + "updated_at=CURRENT_TIMESTAMP(6) WHERE status='RUNNING' "
                        + "AND (lease_until<=CURRENT_TIMESTAMP(6) "
                        + "OR hard_deadline_at<=CURRENT_TIMESTAMP(6))"
                        + (id == null ? "" : " AND id=?"), id == null ? new Object[]{} : new Object[]{id});
    }

    private SourceImportModels.Snapshot existing(Map<String, Object> row, String url) {
        if (!url.equals(row.get("source_url"))) throw conflict("IDEMPOTENCY_CONFLICT");
        return snapshot(row);
    }

    private Map<String, Object> row(String id, boolean lock) {
        // The locking variant holds the row until the surrounding transaction ends and must only
        // be used inside tx.
        var rows = jdbc.queryForList("SELECT * FROM source_import WHERE id=?" + (lock ? " FOR UPDATE" : ""), id);
        if (rows.isEmpty()) throw missing(); return rows.getFirst();
    }

    private SourceImportModels.Snapshot snapshot(Map<String, Object> row) {
        return new SourceImportModels.Snapshot(String.valueOf(row.get("id")), String.valueOf(row.get("source_url")),
                String.valueOf(row.get("status")), String.valueOf(row.get("phase")),
                (Integer) row.get("progress_percent"), ((Number) row.get("downloaded_bytes")).longValue(),
                "COMPLETED".equals(row.get("status")) ? String.valueOf(row.get("reserved_video_id")) : null,
                (String) row.get("error_code"), integer(row, "attempt"), time(row, "created_at"), time(row, "updated_at"));
    }

    private SourceImportModels.Claim claimView(Map<String, Object> row) {
        return new SourceImportModels.Claim(String.valueOf(row.get("id")), String.valueOf(row.get("source_url")),
                integer(row, "attempt"), String.valueOf(row.get("run_token")), time(row, "lease_until"),
                time(row, "hard_deadline_at"), ((Number) row.get("max_bytes")).longValue());
    }

    private void active(Map<String, Object> row, Credential credential) {
        // The caller must match the current attempt and token, and both the lease and the hard
        // deadline must still lie ahead by database time.
        if (!"RUNNING".equals(row.get("status")) || !matches(row, credential)
                || !future(row, "lease_until") || !future(row, "hard_deadline_at"))
            throw conflict("STALE_IMPORT_ATTEMPT");
    }

    private static boolean matches(Map<String, Object> row, Credential value) {
        return integer(row, "attempt") == value.attempt() && value.token().equals(row.get("run_token"));
    }

    private boolean future(Map<String, Object> row, String key) {
        // A missing timestamp counts as not in the future, so cleared leases always fail the
        // check.
        return row.get(key) != null && time(row, key).isAfter(now());
    }

    /**
     * Database time keeps these checks in line with the CURRENT_TIMESTAMP(6) comparisons in the
     * SQL.
     */
    private Instant now() { return jdbc.queryForObject("SELECT CURRENT_TIMESTAMP(6)", Timestamp.class).toInstant(); }

    private static Instant time(Map<String, Object> row, String key) {
        Object value = row.get(key); if (value instanceof Timestamp timestamp) return timestamp.toInstant();
        // Drivers may return either type; a LocalDateTime is read as UTC.
        if (value instanceof LocalDateTime local) return local.toInstant(ZoneOffset.UTC);
        throw new IllegalStateException("Unsupported JDBC timestamp");
    }

    private static int integer(Map<String, Object> row, String key) { return ((Number) row.get(key)).intValue(); }

    private record Credential(int attempt, String token) {}

    private static Credential credential(JsonNode input) {
        // The attempt must be at least 1, since claim raises it from 0 before any worker call.
        return new Credential((int) number(input, "attempt", 1, Integer.MAX_VALUE),
                uuid(text(input, "run_token")));
    }

    private static String uuid(String value) {
        try { String result = UUID.fromString(value).toString();
            // Only the canonical lowercase spelling passes, so an uppercase UUID fails the
            // round-trip comparison and is rejected; null input is caught and rejected too.
            if (!result.equals(value)) throw new IllegalArgumentException(); return result; }
        catch (IllegalArgumentException | NullPointerException failure) { throw bad("INVALID_ARGUMENT"); }
    }

    private static String identifier(String value) {
        // 1 to 128 characters from letters, digits, underscore, dot, colon and hyphen.
        if (value == null || !value.matches("[A-Za-z0-9_.:-]{1,128}")) throw bad("INVALID_ARGUMENT");
        return value;
    }

    private static String text(JsonNode input, String field) {
        // The field must be a JSON string; numbers and other types are not converted.
        if (!input.path(field).isString()) throw bad("INVALID_ARGUMENT"); return input.path(field).asText();
    }

    private static long number(JsonNode input, String field, long low, long high) {
        JsonNode value = input.path(field);
        // Only integral JSON numbers within the inclusive range pass; a value such as 5.0 is
        // rejected.
        if (!value.isIntegralNumber() || !value.canConvertToLong()
                || value.longValue() < low || value.longValue() > high) throw bad("INVALID_ARGUMENT");
        return value.longValue();
    }

    private static void fields(JsonNode input, Set<String> expected) {
        // The body must be an object with exactly the expected property names, none missing and
        // none extra.
        if (input == null || !input.isObject() || !input.propertyNames().equals(expected)) throw bad("INVALID_ARGUMENT");
    }

    private static int phaseOrder(String phase) {
        // Unknown phases map to -1, below every accepted heartbeat phase.
        return switch (phase) { case "DOWNLOADING" -> 0; case "NORMALIZING" -> 1; case "VERIFYING" -> 2; default -> -1; };
    }

    private static JobException missing() {
        // 404 for an unknown import id or request key.
        return new JobException(HttpStatus.NOT_FOUND, "SOURCE_IMPORT_NOT_FOUND", "Source import was not found");
    }

    private static JobException bad(String code) {
        // 400 for malformed or out-of-range request fields.
        return new JobException(HttpStatus.BAD_REQUEST, code, "Source import request has invalid fields");
    }

    private static JobException conflict(String code) {
        // 409 when the row's state or its fixed input no longer fits the request.
        return new JobException(HttpStatus.CONFLICT, code, "Source import state or immutable input changed");
    }
}
