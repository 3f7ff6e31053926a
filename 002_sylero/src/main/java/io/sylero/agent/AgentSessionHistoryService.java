/*
 * Lists the video agent sessions of one analysis job, newest first, as pages with an opaque
 * continuation cursor. Each list call runs its queries in one read-only repeatable-read
 * transaction: it confirms the job exists, re-checks the cursor's stored boundaries, counts active
 * turns, fetches one page plus one row, then loads turn counts for that page. The cursor is
 * URL-safe Base64 of canonical JSON that carries a fixed ceiling (the newest row seen on the first
 * page) and the last row already returned. Stored rows that fail the shape checks abort the
 * request with a conflict error rather than being skipped.
 */
package io.sylero.agent;

import io.sylero.clips.ClipRequestService;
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
import java.util.Collections;
import java.util.HashMap;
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
public class AgentSessionHistoryService {
	/**
	 * 2^53 − 1, the largest integer a double holds exactly; durations and counts above it are
	 * treated as corrupt.
	 */
	private static final long SAFE_INTEGER = 9_007_199_254_740_991L;
	/**
	 * STRICT resolving with "uuuu" rejects impossible dates such as 2023-02-30 instead of
	 * adjusting them, and the fixed six-digit fraction gives each instant exactly one text form.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter
			.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSS")
			.withResolverStyle(ResolverStyle.STRICT);
	/**
	 * A decoded cursor must carry exactly these keys, no more and no fewer.
	 */
	private static final Set<String> CURSOR_FIELDS = Set.of(
			"v", "job_id", "ceiling_created_at", "ceiling_id",
			"after_created_at", "after_id");
	/**
	 * The left join on sequence_number 1 attaches the session's first question, or null when the
	 * session has no turns.
	 */
	static final String PAGE_SELECT = "SELECT s.id,s.job_id,s.video_id,s.created_at,s.source_hash,"
			+ "s.transcript_hash,s.duration_ms,f.question AS first_question"
			+ " FROM agent_session s"
			+ " LEFT JOIN agent_turn f ON f.session_id=s.id AND f.job_id=s.job_id"
			+ " AND f.sequence_number=1"
			+ " WHERE s.job_id=? AND s.kind='VIDEO'";
	static final String ACTIVE_SELECT = "SELECT COUNT(*) FROM agent_turn t"
			+ " JOIN agent_session s ON s.id=t.session_id AND s.job_id=t.job_id"
			+ " WHERE t.job_id=? AND s.kind='VIDEO'"
			+ " AND t.status IN ('QUEUED','RUNNING')";
	private final JdbcTemplate jdbc;
	private final TransactionTemplate tx;

	/**
	 * Orders by creation time, then by id, matching the page query's ORDER BY created_at DESC, id
	 * DESC.
	 */
	record Boundary(LocalDateTime createdAt, String id)
			implements Comparable<Boundary> {
		@Override public int compareTo(Boundary other) {
			int time = createdAt.compareTo(other.createdAt);
			return time == 0 ? id.compareTo(other.id) : time;
		}
	}
	/**
	 * ceiling is the newest session of the first page and stays fixed across pages, so sessions
	 * created later never appear; after is the last session already returned.
	 */
	record Cursor(String jobId, Boundary ceiling, Boundary after) {}
	private record Row(String id, String jobId, String videoId,
			Boundary boundary, AgentModels.Source source, String firstQuestion) {}
	private record Counts(int total, int active) {}

	public AgentSessionHistoryService(JdbcTemplate jdbc,
			PlatformTransactionManager manager) {
		this.jdbc = jdbc;
		// REQUIRES_NEW with REPEATABLE_READ gives every list call its own consistent snapshot,
		// even when a caller already has a transaction open.
		this.tx = new TransactionTemplate(manager);
		tx.setReadOnly(true);
		tx.setIsolationLevel(TransactionDefinition.ISOLATION_REPEATABLE_READ);
		tx.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
	}

	public AgentSessionHistoryModels.Page list(String jobId, String requestedLimit,
			String value) {
		String job = ClipRequestService.uuid(jobId);
		int limit = limit(requestedLimit);
		// Cursor syntax is checked before any database work, so a malformed cursor fails without
		// touching the database.
		Cursor cursor = value == null ? null : decode(value, job);
		return tx.execute(status -> {
			if (jdbc.queryForList("SELECT id FROM analysis_job WHERE id=?",
					String.class, job).isEmpty()) {
				throw new JobException(HttpStatus.NOT_FOUND, "JOB_NOT_FOUND",
						"Requested analysis job was not found");
			}
			// A cursor whose sessions were deleted or changed is rejected, not silently paged
			// past.
			if (cursor != null) verifyBoundaries(cursor);
			Long active = jdbc.queryForObject(ACTIVE_SELECT, Long.class, job);
			if (active == null || active < 0 || active > SAFE_INTEGER) {
				throw invalidHistory();
			}
			List<Object> parameters = new ArrayList<>();
			parameters.add(job);
			String sql = PAGE_SELECT;
			if (cursor != null) {
				// Keeps rows at or below the ceiling and strictly below the after boundary, so the
				// last row of the previous page is not repeated.
				sql += " AND (s.created_at<? OR (s.created_at=? AND s.id<=?))"
						+ " AND (s.created_at<? OR (s.created_at=? AND s.id<?))";
				parameters.addAll(List.of(cursor.ceiling.createdAt,
						cursor.ceiling.createdAt, cursor.ceiling.id,
						cursor.after.createdAt, cursor.after.createdAt, cursor.after.id));
			}
			// One extra row shows whether a further page exists without a separate count query:
			// with limit 20, a 21st row sets more and is dropped from the page.
			parameters.add(limit + 1);
			List<Row> rows = jdbc.query(
					sql + " ORDER BY s.created_at DESC,s.id DESC LIMIT ?",
					this::row, parameters.toArray());
			boolean more = rows.size() > limit;
			List<Row> page = more ? rows.subList(0, limit) : rows;
			Map<String, Counts> counts = counts(job, page);
			List<AgentSessionHistoryModels.Item> items = page.stream().map(row -> {
				// Sessions with no turns return no row from the grouped count query, so they
				// default to zero counts.
				Counts count = counts.getOrDefault(row.id, new Counts(0, 0));
				String question = row.firstQuestion;
				// A session without turns must have no first question; a session with turns must
				// have a non-blank first question of at most 2000 characters.
				if ((count.total == 0 ? question != null
						: question == null || question.isBlank()
						|| question.length() > 2000)) {
					throw invalidHistory();
				}
				return new AgentSessionHistoryModels.Item(row.id, row.jobId,
						row.videoId, row.boundary.createdAt.toInstant(ZoneOffset.UTC),
						row.source, question, count.total, count.active);
			}).toList();
			// On the first page the newest fetched row becomes the ceiling; later pages carry the
			// existing ceiling forward, and after always moves to the last item shown.
			String next = more ? encode(new Cursor(job, cursor == null
					? rows.getFirst().boundary : cursor.ceiling,
					page.getLast().boundary)) : null;
			return new AgentSessionHistoryModels.Page("1.0", job, items, limit,
					next, active);
		});
	}

	private Map<String, Counts> counts(String job, List<Row> page) {
		// Skips the query, since an empty IN list is not valid SQL.
		if (page.isEmpty()) return Map.of();
		List<Object> parameters = new ArrayList<>();
		parameters.add(job);
		page.forEach(row -> parameters.add(row.id));
		String placeholders = String.join(",",
				Collections.nCopies(page.size(), "?"));
		String sql = """
				SELECT session_id,COUNT(*) AS turn_count,
				SUM(status IN ('QUEUED','RUNNING')) AS active_turn_count
				FROM agent_turn WHERE job_id=? AND session_id IN (%s)
				GROUP BY session_id""".formatted(placeholders);
		Map<String, Counts> result = new HashMap<>();
		jdbc.query(sql, rs -> {
			long total = rs.getLong("turn_count");
			long active = rs.getLong("active_turn_count");
			// More than 100 turns, or more active turns than total turns, marks the stored history
			// as corrupt.
			if (total < 0 || total > 100 || active < 0 || active > total) {
				throw invalidHistory();
			}
			result.put(rs.getString("session_id"), new Counts((int) total, (int) active));
		}, parameters.toArray());
		return result;
	}

	/**
	 * Maps one page row, requiring canonical UUIDs, 64-character lowercase hex hashes, a positive
	 * duration and a four-digit year.
	 */
	private Row row(ResultSet rs, int rowNum) throws SQLException {
		String id = rs.getString("id");
		String job = rs.getString("job_id");
		String video = rs.getString("video_id");
		String hash = rs.getString("source_hash");
		String transcript = rs.getString("transcript_hash");
		long duration = rs.getLong("duration_ms");
		LocalDateTime created = rs.getObject("created_at", LocalDateTime.class);
		if (!canonicalUuid(id) || !canonicalUuid(job) || !canonicalUuid(video)
				|| hash == null || !hash.matches("[a-f0-9]{64}")
				|| transcript == null || !transcript.matches("[a-f0-9]{64}")
				|| duration <= 0 || duration > SAFE_INTEGER || created == null
				|| created.getYear() < 1000 || created.getYear() > 9999) {
			throw invalidHistory();
		}
		return new Row(id, job, video, new Boundary(created, id),
				new AgentModels.Source(hash, transcript, duration),
				rs.getString("first_question"));
	}

	private void verifyBoundaries(Cursor cursor) {
		List<Boundary> rows = jdbc.query("""
				SELECT id,created_at FROM agent_session
				WHERE job_id=? AND kind='VIDEO' AND id IN (?,?)""",
				(rs, rowNum) -> new Boundary(rs.getObject("created_at",
						LocalDateTime.class), rs.getString("id")),
				cursor.jobId, cursor.ceiling.id, cursor.after.id);
		// contains relies on record equality, so both the id and the exact created_at must still
		// match the stored row.
		if (!rows.contains(cursor.ceiling) || !rows.contains(cursor.after)) {
			throw invalidCursor();
		}
	}

	/**
	 * Missing means 20; the pattern allows only 1 to 99 without a leading zero, so "05" and "0"
	 * fail, and anything above 30 fails afterwards.
	 */
	static int limit(String value) {
		if (value == null) return 20;
		if (!value.matches("[1-9][0-9]?")) throw invalidLimit();
		int result = Integer.parseInt(value);
		if (result > 30) throw invalidLimit();
		return result;
	}

	static String encode(Cursor cursor) {
		JsonNode node = AgentAnswerValidator.JSON.valueToTree(Map.of(
				"v", 1,
				"job_id", cursor.jobId,
				"ceiling_created_at", TIME.format(cursor.ceiling.createdAt),
				"ceiling_id", cursor.ceiling.id,
				"after_created_at", TIME.format(cursor.after.createdAt),
				"after_id", cursor.after.id));
		return Base64.getUrlEncoder().withoutPadding()
				.encodeToString(ClipRequestService.canonicalJson(node)
						.getBytes(StandardCharsets.UTF_8));
	}

	static Cursor decode(String value, String job) {
		try {
			if (value.length() > 1024 || !value.matches("[A-Za-z0-9_-]+")) {
				throw invalidCursor();
			}
			byte[] bytes = Base64.getUrlDecoder().decode(value);
			JsonNode node = AgentAnswerValidator.JSON.readTree(bytes);
			if (!node.isObject() || !node.propertyNames().equals(CURSOR_FIELDS)
					|| !node.path("v").isIntegralNumber()
					|| node.path("v").longValue() != 1) throw invalidCursor();
			// Requiring the raw bytes to equal their canonical re-serialisation gives each cursor
			// exactly one accepted spelling.
			if (!Arrays.equals(bytes, ClipRequestService.canonicalJson(node)
					.getBytes(StandardCharsets.UTF_8))) throw invalidCursor();
			String boundJob = uuid(node.path("job_id"));
			if (!job.equals(boundJob)) throw invalidCursor();
			Cursor cursor = new Cursor(boundJob,
					boundary(node, "ceiling"), boundary(node, "after"));
			// after may not be newer than ceiling, and re-encoding must reproduce the input
			// exactly, which also rejects Base64 text whose unused trailing bits differ.
			if (cursor.after.compareTo(cursor.ceiling) > 0
					|| !encode(cursor).equals(value)) throw invalidCursor();
			return cursor;
		} catch (Exception failure) {
			throw invalidCursor();
		}
	}

	private static Boundary boundary(JsonNode node, String prefix) {
		JsonNode text = node.path(prefix + "_created_at");
		if (!text.isString() || !text.stringValue()
				.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{6}")) {
			throw invalidCursor();
		}
		LocalDateTime created = LocalDateTime.parse(
				text.stringValue(), TIME);
		// Years below 1000 are rejected, matching the range that row accepts from storage.
		if (created.getYear() < 1000) throw invalidCursor();
		return new Boundary(created, uuid(node.path(prefix + "_id")));
	}

	private static String uuid(JsonNode node) {
		if (!node.isString() || !canonicalUuid(node.stringValue())) {
			throw invalidCursor();
		}
		return node.stringValue();
	}

	/**
	 * UUID.fromString also accepts uppercase and shortened groups; comparing with toString admits
	 * only the lowercase canonical form.
	 */
	private static boolean canonicalUuid(String value) {
		try {
			return value != null && UUID.fromString(value).toString().equals(value);
		} catch (IllegalArgumentException invalid) {
			return false;
		}
	}

	private static JobException invalidCursor() {
		return new JobException(HttpStatus.BAD_REQUEST, "INVALID_AGENT_HISTORY_CURSOR",
				"History cursor is invalid or its boundaries are unavailable; return to the latest page");
	}

	private static JobException invalidLimit() {
		return new JobException(HttpStatus.BAD_REQUEST, "INVALID_AGENT_HISTORY_LIMIT",
				"History limit must be an integer from 1 to 30");
	}

	private static JobException invalidHistory() {
		return new JobException(HttpStatus.CONFLICT, "AGENT_HISTORY_INVALID",
				"Stored conversation history metadata failed validation");
	}
}
