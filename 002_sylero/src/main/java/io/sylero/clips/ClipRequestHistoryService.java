/*
 * Serves one page of a job's clip-request history, newest first, using keyset pagination over
 * created_at and id with an opaque cursor. list validates the job id, limit and cursor, then in
 * one read-only repeatable-read transaction checks that the job exists, re-checks the cursor's
 * boundary rows, counts queued and running requests and fetches limit plus one rows. A cursor
 * carries two boundaries: a ceiling fixed at the newest row of the first page, and the last row
 * already shown. Later pages stay between them, so rows created after paging started never appear.
 * decode accepts only the exact string encode would produce.
 */
package io.sylero.clips;

import io.sylero.jobs.JobException;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;

@Service
public class ClipRequestHistoryService {
    /**
     * The fixed six-digit fraction gives each timestamp one textual form. STRICT with uuuu rejects
     * impossible dates such as February 30 instead of adjusting them.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter
            .ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSS").withResolverStyle(ResolverStyle.STRICT);
    /**
     * decode requires the cursor object to have exactly these field names, with none missing and
     * none extra.
     */
    private static final Set<String> CURSOR_FIELDS = Set.of(
            "v", "job_id", "ceiling_created_at", "ceiling_id", "after_created_at", "after_id");
    /**
     * Base query for every page; it ends with the job filter so list can append cursor conditions
     * with AND. The left join gives plan_hash of the latest revision, or null when that revision
     * row is absent. source_mode is INSTRUCTION when source_answer_hash is null, else
     * ANSWER_CITATIONS.
     */
    private static final String SELECT = """
            SELECT r.id,r.job_id,r.video_id,r.instruction,r.status,r.state_version,
                   r.created_at,r.updated_at,r.max_text_calls,r.text_calls_reserved,
                   r.source_hash,r.transcript_hash,r.duration_ms,
                   r.latest_revision,p.plan_hash,
                   CASE WHEN r.source_answer_hash IS NULL THEN 'INSTRUCTION'
                        ELSE 'ANSWER_CITATIONS' END AS source_mode
            FROM clip_request r
            LEFT JOIN clip_plan_revision p
              ON p.request_id=r.id AND p.revision=r.latest_revision
            WHERE r.job_id=?""";

    private final JdbcTemplate jdbc;
    private final TransactionTemplate tx;

    public ClipRequestHistoryService(JdbcTemplate jdbc, PlatformTransactionManager manager) {
        this.jdbc = jdbc;
        // Read-only, repeatable-read and REQUIRES_NEW: the existence check, boundary check, count
        // and page query in list share one snapshot in their own transaction, even when a caller
        // already has one open.
        this.tx = new TransactionTemplate(manager);
        this.tx.setReadOnly(true);
        this.tx.setIsolationLevel(TransactionDefinition.ISOLATION_REPEATABLE_READ);
        this.tx.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    public ClipRequestModels.HistoryPage list(String jobId, String requestedLimit, String value) {
        // The cursor's job_id must equal this normalized value, so a cursor from another job fails
        // before any query runs.
        String job = ClipRequestService.uuid(jobId);
        int limit = limit(requestedLimit);
        Cursor cursor = value == null ? null : decode(value, job);
        return tx.execute(status -> {
            // An unknown job gives 404 even on the first page, so a missing job is told apart from
            // an empty history.
            if (jdbc.queryForList("SELECT id FROM analysis_job WHERE id=?", String.class, job).isEmpty()) {
                throw new JobException(HttpStatus.NOT_FOUND, "JOB_NOT_FOUND", "Requested analysis job was not found");
            }
            if (cursor != null) {
                // Runs in the same snapshot as the page query, so a deleted or re-timed boundary
                // row fails with INVALID_CLIP_HISTORY_CURSOR instead of silently shifting the
                // page.
                verifyBoundaries(cursor);
            }
            // Counts queued and running requests across the whole job, not only this page; a null
            // result is reported as 0.
            Long count = jdbc.queryForObject("""
                    SELECT COUNT(*) FROM clip_request
                    WHERE job_id=? AND status IN ('QUEUED','RUNNING')""", Long.class, job);
            List<Object> parameters = new ArrayList<>();
            parameters.add(job);
            String sql = SELECT;
            if (cursor != null) {
                // The first item is the per-page latest ceiling. Later pages retain the
                // first ceiling while intersecting to the strictly older boundary range.
                sql += " AND (r.created_at<? OR (r.created_at=? AND r.id<=?))"
                        + " AND (r.created_at<? OR (r.created_at=? AND r.id<?))";
                // Order must match the placeholders: three values for the ceiling condition, then
                // three for the after condition. Example: ceiling (10:00, c) and after (09:00, a)
                // keep rows at or before (10:00, c) and strictly before (09:00, a).
                parameters.addAll(List.of(
                        cursor.ceiling.createdAt, cursor.ceiling.createdAt, cursor.ceiling.id,
                        cursor.after.createdAt, cursor.after.createdAt, cursor.after.id));
            }
            // One extra row is fetched only to learn whether another page exists: with limit 20
            // the query uses LIMIT 21, and 21 rows mean more is true and the last one is dropped.
            parameters.add(limit + 1);
            List<Row> rows = jdbc.query(sql + " ORDER BY r.created_at DESC,r.id DESC LIMIT ?",
                    this::row, parameters.toArray());
            boolean more = rows.size() > limit;
            List<Row> page = more ? rows.subList(0, limit) : rows;
            String next = null;
            if (more) {
                // On the first page the ceiling is the newest row returned; later pages copy it
                // unchanged. after is always the last row shown, so the dropped extra row leads
                // the next page.
                Boundary ceiling = cursor == null ? rows.getFirst().boundary : cursor.ceiling;
                next = encode(new Cursor(job, ceiling, page.getLast().boundary));
            }
            return new ClipRequestModels.HistoryPage(
                    "1.0", job, page.stream().map(Row::item).toList(), limit, next,
                    count == null ? 0L : count);
        });
    }

    private Row row(ResultSet rs, int number) throws SQLException {
        // Timestamps are read as LocalDateTime and treated as UTC only for the response; the
        // unconverted created value goes into the Boundary so cursor times match what
        // verifyBoundaries reads back.
        LocalDateTime created = rs.getObject("created_at", LocalDateTime.class);
        LocalDateTime updated = rs.getObject("updated_at", LocalDateTime.class);
        ClipRequestModels.HistoryItem item = new ClipRequestModels.HistoryItem(
                rs.getString("id"), rs.getString("job_id"), rs.getString("video_id"),
                rs.getString("instruction"), rs.getString("status"), rs.getLong("state_version"),
                created.toInstant(ZoneOffset.UTC),
                updated.toInstant(ZoneOffset.UTC),
                new ClipRequestModels.Budget(rs.getInt("max_text_calls"), rs.getInt("text_calls_reserved")),
                new ClipRequestModels.Source(rs.getString("source_hash"), rs.getString("transcript_hash"), rs.getLong("duration_ms")),
                rs.getLong("latest_revision"), rs.getString("plan_hash"), rs.getString("source_mode"));
        return new Row(item, new Boundary(created, item.id()));
    }

    private void verifyBoundaries(Cursor cursor) {
        // Both boundary rows must still belong to the job with the same created_at, since record
        // equality compares time and id. When ceiling and after are the same row, as after a first
        // page with limit 1, IN returns one row and both checks still pass.
        List<Boundary> rows = jdbc.query("SELECT id,created_at FROM clip_request WHERE job_id=? AND id IN (?,?)",
                (rs, number) -> new Boundary(rs.getObject("created_at", LocalDateTime.class), rs.getString("id")),
                cursor.jobId, cursor.ceiling.id, cursor.after.id);
        if (!rows.contains(cursor.ceiling) || !rows.contains(cursor.after)) {
            throw invalidCursor();
        }
    }

    /**
     * A missing limit defaults to 20. The pattern admits 1 to 99 with no sign, space or leading
     * zero, then values above 30 are rejected: "05" and "31" fail, "30" passes.
     */
    static int limit(String value) {
        if (value == null) {
            return 20;
        }
        if (!value.matches("[1-9][0-9]?")) {
            throw invalidLimit();
        }
        int result = Integer.parseInt(value);
        if (result > 30) {
            throw invalidLimit();
        }
        return result;
    }

    /**
     * Written as canonicalJson then unpadded base64url because decode re-encodes and compares
     * strings; changing this format makes every outstanding cursor invalid.
     */
    static String encode(Cursor cursor) {
        JsonNode node = ClipPlanValidator.JSON.valueToTree(Map.of(
                "v", 1,
                "job_id", cursor.jobId,
                "ceiling_created_at", TIME.format(cursor.ceiling.createdAt),
                "ceiling_id", cursor.ceiling.id,
                "after_created_at", TIME.format(cursor.after.createdAt),
                "after_id", cursor.after.id));
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(ClipRequestService.canonicalJson(node).getBytes(StandardCharsets.UTF_8));
    }

    static Cursor decode(String value, String job) {
        try {
            // Length cap and base64url alphabet are checked before decoding, so padded or
            // standard-alphabet input is refused outright.
            if (value.length() > 1024
                    || !value.matches("[A-Za-z0-9_-]+")) {
                throw invalidCursor();
            }
            byte[] bytes = Base64.getUrlDecoder().decode(value);
            JsonNode node = ClipPlanValidator.JSON.readTree(bytes);
            if (!node.isObject() || !node.propertyNames().equals(CURSOR_FIELDS)
                    || !node.path("v").isIntegralNumber()
                    || node.path("v").longValue() != 1L) {
                throw invalidCursor();
            }
            // The bytes must equal canonicalJson of the parsed node, so any other serialization of
            // the same values is rejected.
            if (!Arrays.equals(bytes, ClipRequestService.canonicalJson(node)
                    .getBytes(StandardCharsets.UTF_8))) {
                throw invalidCursor();
            }
            String boundJob = canonicalUuid(node.path("job_id"));
            if (!job.equals(boundJob)) {
                throw invalidCursor();
            }
            Boundary ceiling = boundary(node, "ceiling");
            Boundary after = boundary(node, "after");
            Cursor cursor = new Cursor(boundJob, ceiling, after);
            // after may not be newer than the ceiling, and a final re-encode must reproduce the
            // input exactly, catching values that parse but would print differently.
            if (after.compareTo(ceiling) > 0 || !encode(cursor).equals(value)) {
                throw invalidCursor();
            }
            return cursor;
        } catch (Exception failure) {
            throw invalidCursor();
        }
    }

    /**
     * Requires exactly six fractional digits and a year of at least 1000; STRICT parsing then
     * rejects dates that fit the pattern but do not exist.
     */
    private static Boundary boundary(JsonNode node, String prefix) {
        JsonNode text = node.path(prefix + "_created_at");
        if (!text.isString()
                || !text.stringValue().matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{6}")) {
            throw invalidCursor();
        }
        LocalDateTime created = LocalDateTime.parse(text.stringValue(), TIME);
        if (created.getYear() < 1000) {
            throw invalidCursor();
        }
        return new Boundary(created, canonicalUuid(node.path(prefix + "_id")));
    }

    /**
     * UUID.toString prints the lowercase 36-character form, so uppercase or short spellings fail
     * the comparison; malformed strings throw and are caught in decode.
     */
    private static String canonicalUuid(JsonNode node) {
        if (!node.isString()) {
            throw invalidCursor();
        }
        String id = node.stringValue();
        if (!UUID.fromString(id).toString().equals(id)) {
            throw invalidCursor();
        }
        return id;
    }

    private static JobException invalidCursor() {
        return new JobException(HttpStatus.BAD_REQUEST, "INVALID_CLIP_HISTORY_CURSOR",
                "History cursor is invalid or its boundaries are unavailable; return to the latest page");
    }

    private static JobException invalidLimit() {
        return new JobException(HttpStatus.BAD_REQUEST, "INVALID_CLIP_HISTORY_LIMIT",
                "History limit must be an integer from 1 to 30");
    }

    /**
     * Orders by created_at, then by id string; used only by decode to reject an after boundary
     * newer than the ceiling, while verifyBoundaries relies on record equality.
     */
    record Boundary(LocalDateTime createdAt, String id) implements Comparable<Boundary> {
        @Override
        public int compareTo(Boundary other) {
            int time = createdAt.compareTo(other.createdAt);
            return time == 0 ? id.compareTo(other.id) : time;
        }
    }

    /**
     * ceiling stays fixed across pages while after moves to the last row shown; jobId is the
     * normalized job id.
     */
    record Cursor(String jobId, Boundary ceiling, Boundary after) {}

    /**
     * Pairs the response item with the boundary written into the next cursor when this row ends
     * the page.
     */
    private record Row(ClipRequestModels.HistoryItem item, Boundary boundary) {}
}
