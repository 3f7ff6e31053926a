/*
 * Coordinates resumable MP4 uploads. A client opens a session under an idempotency key, sends
 * digest-checked parts by index, then asks to complete, after which a background worker assembles
 * the parts into a stored video and registers it. Session state lives in upload_session rows whose
 * status moves through UPLOADING, MERGING, COMPLETED, FAILED or EXPIRED. Every transition runs in
 * a read-committed transaction that first locks the single upload_capacity row, so capacity
 * counters and status changes are serialized. UploadStorage handles the bytes, while this class
 * decides when to call it. A fixed-delay scanner expires stale sessions, restarts stalled merges
 * and returns capacity through cleanup.
 */
package io.sylero.uploads;

import io.sylero.uploads.UploadModels.Capabilities;
import io.sylero.uploads.UploadModels.Part;
import io.sylero.uploads.UploadModels.Snapshot;
import io.sylero.uploads.UploadModels.Source;
import io.sylero.storage.OssObjects;
import io.sylero.video.VideoApiException;
import io.sylero.video.VideoAsset;
import io.sylero.video.VideoAssetResponse;
import io.sylero.video.VideoRepository;
import io.sylero.video.VideoStorage;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.JsonNode;

@Service
public class UploadService {
  private static final Logger LOG = LoggerFactory.getLogger(UploadService.class);
  /**
   * Hard ceiling for the configurable max-video-bytes setting; the constructor rejects any larger
   * value.
   */
  private static final long MAX_RESUMABLE_VIDEO_BYTES = 8L * 1024 * 1024 * 1024;
  /**
   * Each session reserves three times its declared size against maxReservedBytes. For example, a 1
   * GiB file reserves 3 GiB, so under the default 4 GiB budget only one such upload fits at a
   * time; capabilities() divides by the same factor.
   */
  private static final long RESERVATION_MULTIPLIER = 3;
  /**
   * The exact set of JSON properties initialize accepts; an extra or missing property is rejected.
   */
  private static final Set<String> CREATE_FIELDS =
      Set.of("original_filename", "size_bytes", "content_hash");
  /**
   * Statuses after which cleanup may release a session's capacity reservation; scan calls cleanup
   * only for these.
   */
  private static final Set<String> CLEANABLE = Set.of("COMPLETED", "FAILED", "EXPIRED");
  private static final RowMapper<Part> PART =
      (row, i) ->
          new Part(row.getInt("part_index"), row.getLong("size_bytes"), row.getString("sha256"));

  /**
   * In-memory view of one upload_session row. version mirrors state_version, which every
   * transition increments. mergeToken and leaseUntil identify the merge worker that currently
   * holds the claim, and capacityReserved stays true until cleanup has returned reservationBytes
   * to upload_capacity.
   */
  private record Session(
      Source source,
      String requestHash,
      String status,
      long version,
      Instant expiresAt,
      int mergeAttempt,
      String mergeToken,
      Instant leaseUntil,
      String errorCode,
      long reservationBytes,
      boolean capacityReserved) {}

  /**
   * A SQL NULL merge_lease_until maps to a null leaseUntil, meaning no worker holds a merge lease.
   */
  private static final RowMapper<Session> SESSION =
      (row, i) ->
          new Session(
              new Source(
                  row.getString("id"),
                  row.getString("video_id"),
                  row.getString("original_filename"),
                  row.getLong("size_bytes"),
                  row.getString("content_hash"),
                  row.getInt("chunk_size"),
                  row.getInt("total_parts")),
              row.getString("request_hash"),
              row.getString("status"),
              row.getLong("state_version"),
              row.getTimestamp("expires_at").toInstant(),
              row.getInt("merge_attempt"),
              row.getString("merge_token"),
              row.getTimestamp("merge_lease_until") == null
                  ? null
                  : row.getTimestamp("merge_lease_until").toInstant(),
              row.getString("error_code"),
              row.getLong("reservation_bytes"),
              row.getBoolean("capacity_reserved"));
  /**
   * Result of a successful merge claim: the session as re-read after the claim, the fresh token,
   * and the ordered part receipts to assemble.
   */
  private record Merge(Session session, String token, List<Part> parts) {}
  /**
   * Thrown by LeaseGuard and requireLease when this worker no longer owns the merge; merge catches
   * it and hands the session back through retryLater.
   */
  private static final class LostLease extends RuntimeException {}

  private final JdbcTemplate jdbc;
  private final TransactionTemplate tx;
  private final UploadStorage storage;
  private final VideoRepository videos;
  private final long maxVideoBytes;
  private final int chunkSize;
  private final int maxParts;
  private final int ttlSeconds;
  private final int leaseSeconds;
  private final int maxActive;
  private final int maxMergeAttempts;
  private final long maxReservedBytes;
  private final long scanDelayMs;
  private final boolean scanEnabled;
  /**
   * Bounds concurrent part() calls; tryAcquire makes excess requests fail at once with 429 instead
   * of waiting.
   */
  private final Semaphore receivers;
  /**
   * Bounds merges in flight. It has as many permits as mergeWorkers has threads, so a permit
   * holder normally finds an idle worker.
   */
  private final Semaphore mergers;
  /**
   * Upload ids with a merge dispatched in this process, so repeated complete() or scan() calls
   * don't start a second merge for the same session here.
   */
  private final Set<String> executing = ConcurrentHashMap.newKeySet();
  /**
   * Set once by close(); scan, dispatch, merge and the lease checks read it to stop starting or
   * continuing work.
   */
  private final AtomicBoolean closed = new AtomicBoolean();
  private final ExecutorService mergeWorkers;
  private final ScheduledExecutorService scanner;
  /**
   * Renews merge leases on a timer while a blocking remote put is running.
   */
  private final ScheduledThreadPoolExecutor remoteHeartbeats;

  public UploadService(
      JdbcTemplate jdbc,
      PlatformTransactionManager manager,
      UploadStorage storage,
      VideoRepository videos,
      @Value("${sylero.uploads.max-video-bytes:${sylero.storage.max-video-bytes:1073741824}}")
          long maxVideoBytes,
      @Value("${sylero.uploads.chunk-size:8388608}") int chunkSize,
      @Value("${sylero.uploads.max-parts:4096}") int maxParts,
      @Value("${sylero.uploads.ttl-seconds:86400}") int ttlSeconds,
      @Value("${sylero.uploads.lease-seconds:90}") int leaseSeconds,
      @Value("${sylero.uploads.max-active:8}") int maxActive,
      @Value("${sylero.uploads.max-reserved-bytes:4294967296}") long maxReservedBytes,
      @Value("${sylero.uploads.receive-slots:6}") int receiveSlots,
      @Value("${sylero.uploads.merge-slots:1}") int mergeSlots,
      @Value("${sylero.uploads.max-merge-attempts:3}") int maxMergeAttempts,
      @Value("${sylero.uploads.scan-enabled:true}") boolean scanEnabled,
      @Value("${sylero.uploads.scan-delay-ms:1000}") long scanDelayMs) {
    // All settings are validated before any field is assigned, so one out-of-range value fails
    // bean creation. With chunkSize at most 8 MiB and maxParts at most 4096, chunk coverage tops
    // out at 32 GiB.
    if (maxVideoBytes < 1
        || maxVideoBytes > MAX_RESUMABLE_VIDEO_BYTES
        || chunkSize < 16
        || chunkSize > 8 * 1024 * 1024
        || maxParts < 1
        || maxParts > 4096
        || ttlSeconds < 1
        || ttlSeconds > 604_800
        || leaseSeconds < 1
        || leaseSeconds > 3600
        || maxActive < 1
        || maxActive > 128
        || maxReservedBytes < 1
        || receiveSlots < 1
        || receiveSlots > 32
        || mergeSlots < 1
        || mergeSlots > 4
        || maxMergeAttempts < 1
        || maxMergeAttempts > 10
        || scanDelayMs < 100
        || scanDelayMs > 60_000) {
      throw new IllegalArgumentException("Invalid bounded upload configuration");
    }
    this.jdbc = jdbc;
    this.storage = storage;
    this.videos = videos;
    this.maxVideoBytes = maxVideoBytes;
    this.chunkSize = chunkSize;
    this.maxParts = maxParts;
    this.ttlSeconds = ttlSeconds;
    this.leaseSeconds = leaseSeconds;
    this.maxActive = maxActive;
    this.maxReservedBytes = maxReservedBytes;
    this.maxMergeAttempts = maxMergeAttempts;
    this.scanEnabled = scanEnabled;
    this.scanDelayMs = scanDelayMs;
    // Every transaction from this template runs at READ COMMITTED; consistency comes from the FOR
    // UPDATE row locks, chiefly capacityLock.
    this.tx = new TransactionTemplate(manager);
    this.tx.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
    this.receivers = new Semaphore(receiveSlots);
    this.mergers = new Semaphore(mergeSlots);
    // Fixed pool with a SynchronousQueue and AbortPolicy: a task is handed straight to an idle
    // thread or rejected, never queued. dispatch catches the rejection and undoes its bookkeeping.
    this.mergeWorkers =
        new ThreadPoolExecutor(
            mergeSlots,
            mergeSlots,
            0,
            TimeUnit.MILLISECONDS,
            new SynchronousQueue<>(),
            threads("sylero-upload-merge"),
            new ThreadPoolExecutor.AbortPolicy());
    this.scanner =
        Executors.newSingleThreadScheduledExecutor(threads("sylero-upload-scan"));
    // One heartbeat thread per merge slot. Remove-on-cancel drops a cancelled heartbeat from the
    // work queue at once instead of leaving it until its next due time.
    this.remoteHeartbeats =
        new ScheduledThreadPoolExecutor(mergeSlots, threads("sylero-upload-oss-lease"));
    this.remoteHeartbeats.setRemoveOnCancelPolicy(true);
  }

  /**
   * Advertises the smallest of the source limit, what the parts can cover, and what the
   * reservation budget can hold. With the defaults and remote storage off: min(1 GiB, 8 MiB × 4096
   * = 32 GiB, 4 GiB / 3 ≈ 1.33 GiB) = 1 GiB.
   */
  public Capabilities capabilities() {
    // The cast comes before the multiply, so the product is computed in long; 8 MiB × 4096 is 2^35
    // and would overflow int.
    long partLimit = (long) chunkSize * maxParts;
    return new Capabilities(Math.min(sourceLimit(), Math.min(partLimit, maxReservedBytes / RESERVATION_MULTIPLIER)));
  }

  /**
   * With remote storage enabled, the limit is capped at 5 GiB whatever maxVideoBytes says.
   */
  private long sourceLimit() {
    return storage.remoteEnabled() ? Math.min(maxVideoBytes, OssObjects.MAX_OBJECT_BYTES) : maxVideoBytes;
  }

  @PostConstruct
  void start() {
    if (scanEnabled) {
      // Runtime failures are caught inside the task because an exception escaping a fixed-delay
      // task suppresses all of its later runs.
      scanner.scheduleWithFixedDelay(() -> {
        try {
          scan();
        } catch (RuntimeException transientFailure) {
          LOG.warn("Upload scan deferred ({})",
              transientFailure.getClass().getSimpleName());
        }
      }, scanDelayMs, scanDelayMs, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Input is validated outside any transaction. Then one locked transaction either replays the
   * session already bound to this key or creates a new session and reserves its capacity.
   */
  public Snapshot initialize(JsonNode input, String key) {
    // Keys are 1 to 128 characters from letters, digits and _ . : -; a null key is rejected too.
    if (key == null || !key.matches("[A-Za-z0-9_.:-]{1,128}")) {
      throw bad("INVALID_IDEMPOTENCY_KEY", "Provide a bounded Idempotency-Key");
    }
    // Together, the equal size and containsAll guarantee exactly the three expected property
    // names.
    if (input == null || !input.isObject() || input.size() != CREATE_FIELDS.size()
        || !CREATE_FIELDS.containsAll(input.propertyNames())) {
      throw bad(
          "INVALID_ARGUMENT", "Provide exactly original_filename, size_bytes and content_hash");
    }
    JsonNode rawName = input.path("original_filename");
    JsonNode rawSize = input.path("size_bytes");
    JsonNode rawHash = input.path("content_hash");
    if (!rawName.isString()
        || !rawHash.isString()
        || !rawSize.isIntegralNumber()
        || !rawSize.canConvertToLong()) {
      throw bad("INVALID_ARGUMENT", "Upload fields have invalid types");
    }
    // The name is normalized by displayFilename first, so the .mp4 check, the stored name and the
    // request fingerprint all use the normalized form.
    String name = VideoStorage.displayFilename(rawName.stringValue());
    if (!name.toLowerCase(Locale.ROOT).endsWith(".mp4")) {
      throw new VideoApiException(
          HttpStatus.UNSUPPORTED_MEDIA_TYPE, "UNSUPPORTED_VIDEO", "Only MP4 uploads are supported");
    }
    long size = rawSize.longValue();
    if (size <= 0) {
      throw bad("EMPTY_VIDEO", "Select a nonempty MP4 file");
    }
    String hash = validHash(rawHash.stringValue(), "INVALID_CONTENT_HASH");
    // Fingerprints the normalized name, size and hash joined by newlines. A later call with the
    // same key must produce the same fingerprint, or it gets 409.
    String requestHash = sha256(name + '\n' + size + '\n' + hash);
    Snapshot result =
        tx.execute(
            status -> {
              // The capacity lock is taken before the key lookup, so concurrent creates with the
              // same key, or competing for capacity, run one at a time.
              capacityLock();
              List<Session> existing =
                  jdbc.query(
                      "SELECT * FROM upload_session WHERE request_key=? FOR UPDATE",
                      SESSION,
                      key);
              if (!existing.isEmpty()) {
                Session found = existing.getFirst();
                if (!found.requestHash().equals(requestHash)) {
                  throw conflict(
                      "IDEMPOTENCY_CONFLICT", "This key belongs to different upload input");
                }
                // A replay returns the existing session, expiring it first if past its TTL,
                // without re-checking the size or capacity limits.
                return snapshot(expireIfNeeded(found));
              }
              if (size > sourceLimit()) {
                throw new VideoApiException(
                    HttpStatus.PAYLOAD_TOO_LARGE,
                    "VIDEO_TOO_LARGE",
                    "Video exceeds the configured resumable upload size limit");
              }
              // Ceiling division; for example, size 20 MiB with 8 MiB chunks gives (20 + 8 − 1) /
              // 8 = 3 parts.
              long count = (size + chunkSize - 1) / chunkSize;
              if (count > maxParts) {
                throw bad("UPLOAD_TOO_MANY_PARTS", "File requires more than the supported part count");
              }
              Map<String, Object> capacity =
                  jdbc.queryForMap(
                      "SELECT active_sessions,reserved_bytes FROM upload_capacity WHERE id=1");
              // size is already at most sourceLimit(), which is at most 8 GiB, so tripling it fits
              // in a long; multiplyExact would throw rather than wrap.
              long reservation = Math.multiplyExact(size, RESERVATION_MULTIPLIER);
              // Rejects when the active count has reached maxActive, or when the reservation
              // exceeds the remaining budget. Example: with a 4 GiB budget and 3 GiB reserved, a
              // 512 MiB file needs 1.5 GiB against 1 GiB free, so the call gets 429.
              if (((Number) capacity.get("active_sessions")).intValue() >= maxActive
                  || reservation
                      > maxReservedBytes
                          - ((Number) capacity.get("reserved_bytes")).longValue()) {
                throw new VideoApiException(
                    HttpStatus.TOO_MANY_REQUESTS,
                    "UPLOAD_CAPACITY_EXCEEDED",
                    "Temporary upload capacity is currently reserved");
              }
              // The upload id and the video id are generated independently; the video id later
              // names the source key videos/<videoId>.mp4.
              String id = UUID.randomUUID().toString();
              String videoId = UUID.randomUUID().toString();
              Instant expires = now().plusSeconds(ttlSeconds);
              // reservation_bytes is stored on the row so that cleanup later returns exactly the
              // amount reserved here.
              jdbc.update(
                  """
                  INSERT INTO upload_session
                  (id,request_key,request_hash,video_id,original_filename,size_bytes,
                   content_hash,chunk_size,total_parts,status,expires_at,reservation_bytes)
                  VALUES (?,?,?,?,?,?,?,?,?,'UPLOADING',?,?)
                  """,
                  id,
                  key,
                  requestHash,
                  videoId,
                  name,
                  size,
                  hash,
                  chunkSize,
                  Math.toIntExact(count),
                  Timestamp.from(expires),
                  reservation);
              // The counters change in the same transaction as the insert, so a rollback undoes
              // both together.
              jdbc.update(
                  "UPDATE upload_capacity SET active_sessions=active_sessions+1,reserved_bytes=reserved_bytes+? WHERE id=1",
                  reservation);
              return snapshot(session(id, true));
            });
    // Thrown only after tx.execute returns, so the EXPIRED status written by expireIfNeeded stays
    // committed; throwing inside the callback would roll it back.
    if ("EXPIRED".equals(result.status())) {
      throw expired();
    }
    return result;
  }

  /**
   * Reading takes the lock because expireIfNeeded may write EXPIRED as a side effect.
   */
  public Snapshot get(String rawId) {
    String id = id(rawId);
    return tx.execute(
        status -> {
          capacityLock();
          return snapshot(expireIfNeeded(session(id, true)));
        });
  }

  /**
   * Works in three phases. A short locked transaction decides whether bytes must be received and,
   * if so, opens an incoming lease. The body is then streamed with no transaction open, so a slow
   * client never holds the capacity row lock. A second locked transaction re-validates the session
   * and records the receipt.
   */
  public Snapshot part(
      String rawId, String rawIndex, String rawHash, InputStream body) {
    String id = id(rawId);
    String hash = validHash(rawHash, "INVALID_CHUNK_HASH");
    int index = index(rawIndex);
    // The receiver slot is taken only after the arguments parse, and the outer finally always
    // releases it.
    if (!receivers.tryAcquire()) {
      throw new VideoApiException(
          HttpStatus.TOO_MANY_REQUESTS,
          "UPLOAD_RECEIVE_BUSY",
          "Concurrent part receivers are busy");
    }
    // A one-element array lets the transaction lambda hand the incoming lease back to this method.
    UploadStorage.IncomingLease[] receiving = {null};
    try {
      Session initial =
          tx.execute(
              status -> {
                capacityLock();
                Session current = expireIfNeeded(session(id, true));
                // The index is checked before the status, so an out-of-range index gets 400 even
                // on an expired session.
                requirePartIndex(current.source(), index);
                // An expired session is returned rather than thrown so the expiry update commits;
                // writable(initial) then throws 410 outside the transaction.
                if ("EXPIRED".equals(current.status())) {
                  return current;
                }
                writable(current);
                List<Part> prior =
                    jdbc.query(
                        "SELECT * FROM upload_part WHERE upload_id=? AND part_index=?",
                        PART,
                        id,
                        index);
                // A receipt with the same hash needs no new bytes if the upload is COMPLETED or
                // the stored part is present. Otherwise the receipt exists but its file does not,
                // so a lease is opened to receive the bytes again.
                if (!prior.isEmpty()) {
                  Part part = prior.getFirst();
                  if (!part.sha256().equals(hash)) {
                    throw conflict(
                        "PART_CONFLICT",
                        "This part index is already bound to different bytes");
                  }
                  if ("COMPLETED".equals(current.status())
                      || storage.partPresent(id, part)) {
                    return current;
                  }
                } else if (!"UPLOADING".equals(current.status())) {
                  throw conflict(
                      "PART_CONFLICT",
                      "Completed upload does not have this part receipt");
                }
                receiving[0] = storage.beginIncoming(id, index);
                return current;
              });
      writable(initial);
      // Storage checks the body against this expected length for the given index.
      long expected = UploadStorage.expectedPartSize(initial.source(), index);
      // Without an incoming lease the part is already stored, so the body is only verified.
      UploadStorage.Incoming accepted =
          receiving[0] == null
              ? storage.validateReplay(body, expected, hash)
              : storage.receive(receiving[0], body, expected, hash);
      // State is re-read under the lock because it may have changed during streaming: another
      // request may have recorded this index, or the session may have moved to MERGING or EXPIRED.
      return tx.execute(
          status -> {
            capacityLock();
            Session current = expireIfNeeded(session(id, true));
            writable(current);
            List<Part> prior =
                jdbc.query(
                    "SELECT * FROM upload_part WHERE upload_id=? AND part_index=?",
                    PART,
                    id,
                    index);
            // A receipt already exists, from a replay or a concurrent request that finished first,
            // so the received bytes must match it exactly. If still uploading and a file was
            // received, it is published to restore the stored part.
            if (!prior.isEmpty()) {
              Part part = prior.getFirst();
              if (part.sizeBytes() != accepted.sizeBytes()
                  || !part.sha256().equals(accepted.sha256())) {
                throw conflict(
                    "PART_CONFLICT", "This part index is already bound to different bytes");
              }
              if ("UPLOADING".equals(current.status()) && accepted.path() != null) {
                storage.publishPart(id, index, accepted);
              }
              return snapshot(current);
            }
            // For a first receipt, any leftover unregistered file for the index is discarded, then
            // the new file is published before the receipt row is inserted; touch bumps the
            // version clients see.
            if ("UPLOADING".equals(current.status()) && accepted.path() != null) {
              storage.discardUnregisteredPart(id, index);
              storage.publishPart(id, index, accepted);
              jdbc.update(
                  "INSERT INTO upload_part (upload_id,part_index,size_bytes,sha256) VALUES (?,?,?,?)",
                  id,
                  index,
                  accepted.sizeBytes(),
                  accepted.sha256());
              touch(id);
              return snapshot(session(id, false));
            }
            // Reached with no receipt when the session is no longer UPLOADING, or when the bytes
            // were only validated and nothing was kept to publish.
            throw conflict(
                "PART_CONFLICT", "Upload does not have this part receipt");
          });
    } finally {
      // discardIncoming is always called with the lease slot, which is still null when no lease
      // was opened. The slot is released even if discarding throws.
      try {
        storage.discardIncoming(receiving[0]);
      } finally {
        receivers.release();
        if (receiving[0] != null) {
          try {
            // Runs only when a lease was opened, to release capacity if the session became
            // terminal, for example by expiring while the body streamed. Its failure is only
            // logged so it cannot replace the method's result.
            cleanup(id);
          } catch (RuntimeException transientFailure) {
            LOG.warn("Upload receiver cleanup deferred for {} ({})", id,
                transientFailure.getClass().getSimpleName());
          }
        }
      }
    }
  }

  /**
   * Idempotent: a COMPLETED or MERGING session comes back unchanged. A MERGING one is also
   * dispatched again below, which restarts a merge whose worker is gone. Before entering MERGING,
   * every receipt must exist in order with the expected sizes, and its stored file must be
   * present.
   */
  public Snapshot complete(String rawId) {
    String id = id(rawId);
    Snapshot result =
        tx.execute(
            status -> {
              capacityLock();
              Session current = expireIfNeeded(session(id, true));
              if ("COMPLETED".equals(current.status())
                  || "MERGING".equals(current.status())) {
                return snapshot(current);
              }
              if ("EXPIRED".equals(current.status())) {
                return snapshot(current);
              }
              if ("FAILED".equals(current.status())) {
                throw conflict(
                    "UPLOAD_FAILED", "Upload failed integrity validation; start a new upload");
              }
              List<Part> parts = parts(id);
              requireCompleteParts(current.source(), parts);
              for (Part part : parts) {
                if (!storage.partPresent(id, part)) {
                  throw conflict(
                      "UPLOAD_PARTS_MISSING",
                      "A received part is unavailable; resume or restart the upload");
                }
              }
              // Clearing the token and lease makes the session claimable by the first merge
              // attempt straight away.
              jdbc.update(
                  """
                  UPDATE upload_session SET status='MERGING',merge_token=NULL,
                  merge_lease_until=NULL,error_code=NULL,state_version=state_version+1,
                  updated_at=CURRENT_TIMESTAMP(6) WHERE id=?
                  """,
                  id);
              return snapshot(session(id, false));
            });
    if ("EXPIRED".equals(result.status())) {
      throw expired();
    }
    if ("MERGING".equals(result.status())) {
      // Dispatched only after the transaction has committed, so the worker's own transaction sees
      // MERGING.
      dispatch(id);
    }
    return result;
  }

  /**
   * Moves any session that is not COMPLETED to EXPIRED, including FAILED and MERGING, then runs
   * cleanup after commit to release capacity. A running merge then fails requireLease because the
   * status is no longer MERGING. Repeating the call changes nothing once capacity has been
   * released.
   */
  public Snapshot abandon(String rawId) {
    String id = id(rawId);
    Snapshot result =
        tx.execute(
            status -> {
              capacityLock();
              Session current = session(id, true);
              if ("COMPLETED".equals(current.status())) {
                throw conflict(
                    "UPLOAD_ALREADY_COMPLETED",
                    "Completed video sources cannot be deleted through upload cleanup");
              }
              if (!"EXPIRED".equals(current.status())) {
                jdbc.update(
                    """
                    UPDATE upload_session SET status='EXPIRED',merge_token=NULL,
                    merge_lease_until=NULL,error_code=NULL,state_version=state_version+1,
                    updated_at=CURRENT_TIMESTAMP(6) WHERE id=?
                    """,
                    id);
              }
              return snapshot(session(id, false));
            });
    cleanup(id);
    return result;
  }

  /**
   * Selects up to 128 sessions that still hold capacity or are merging, least recently updated
   * first, without the capacity lock. Each session is then re-read under the lock, expired if due,
   * and cleaned or re-dispatched. A failure is logged per session so the rest of the batch still
   * runs.
   */
  public void scan() {
    if (closed.get()) {
      return;
    }
    List<String> ids =
        jdbc.queryForList(
            """
            SELECT id FROM upload_session
            WHERE capacity_reserved=TRUE OR status='MERGING'
            ORDER BY updated_at,id LIMIT 128
            """,
            String.class);
    for (String id : ids) {
      try {
        Session current = tx.execute(status -> {
          capacityLock();
          return expireIfNeeded(session(id, true));
        });
        if (CLEANABLE.contains(current.status())) {
          cleanup(id);
        } else if ("MERGING".equals(current.status())) {
          dispatch(id);
        }
      } catch (RuntimeException transientFailure) {
        LOG.warn("Upload maintenance deferred for {} ({})", id,
            transientFailure.getClass().getSimpleName());
      }
    }
    // Incoming-file housekeeping runs once per scan, after the per-session pass.
    storage.cleanupIncoming();
  }

  /**
   * Starts a merge only if the service is open, this process isn't already merging the id, and a
   * merge permit is free. Otherwise it returns quietly and the session stays MERGING for a later
   * scan or complete() to retry. Each early exit undoes whatever it had taken.
   */
  private void dispatch(String id) {
    if (closed.get() || !executing.add(id)) {
      return;
    }
    if (!mergers.tryAcquire()) {
      executing.remove(id);
      return;
    }
    try {
      // The worker releases the id and the permit in its finally block; if execute rejects the
      // task, the catch below releases them instead.
      mergeWorkers.execute(
          () -> {
            try {
              merge(id);
            } finally {
              executing.remove(id);
              mergers.release();
            }
          });
    } catch (RuntimeException allocatorRejected) {
      executing.remove(id);
      mergers.release();
    }
  }

  /**
   * Takes the storage session lock, then claims the merge in a locked transaction that bumps the
   * attempt count and sets a fresh token and lease. Preparation, and any remote put, run outside
   * transactions while LeaseGuard renews the lease. A final locked transaction re-checks the
   * lease, publishes, registers the video and marks COMPLETED. Lost leases and non-4xx errors go
   * to retryLater, 4xx errors to failOwned.
   */
  private void merge(String id) {
    Merge work = null;
    UploadStorage.Prepared prepared = null;
    // A null lock means another holder has the session, so this attempt is skipped;
    // try-with-resources accepts a null resource and skips closing it.
    try (UploadStorage.SessionLock sessionLock = storage.trySessionLock(id)) {
      if (sessionLock == null || closed.get()) {
        return;
      }
      work =
          tx.execute(
              status -> {
                capacityLock();
                Session current = expireIfNeeded(session(id, true));
                Instant now = now();
                // A lease still in the future means another worker's claim is live. A past lease
                // belongs to a worker that stopped, and its session can be reclaimed.
                if (!"MERGING".equals(current.status())
                    || (current.leaseUntil() != null && current.leaseUntil().isAfter(now))) {
                  return null;
                }
                // Attempts are counted at claim time. With the default of 3, a session whose
                // merge_attempt is already 3 becomes FAILED instead of starting a fourth attempt.
                if (current.mergeAttempt() >= maxMergeAttempts) {
                  failed(id, "UPLOAD_MERGE_ATTEMPTS_EXHAUSTED");
                  return null;
                }
                List<Part> parts = parts(id);
                requireCompleteParts(current.source(), parts);
                String token = UUID.randomUUID().toString();
                jdbc.update(
                    """
                    UPDATE upload_session SET merge_attempt=merge_attempt+1,
                    merge_token=?,merge_lease_until=?,error_code=NULL,
                    state_version=state_version+1,updated_at=CURRENT_TIMESTAMP(6)
                    WHERE id=?
                    """,
                    token,
                    Timestamp.from(now.plusSeconds(leaseSeconds)),
                    id);
                // Re-read without FOR UPDATE because this transaction already holds the row lock.
                return new Merge(session(id, false), token, parts);
              });
      if (work == null) {
        return;
      }
      Merge currentWork = work;
      // The guard is passed to prepare as a Runnable that storage can call as it progresses;
      // LeaseGuard throttles these calls into periodic renewals.
      LeaseGuard guard = new LeaseGuard(id, work.token());
      prepared = storage.prepare(work.session().source(), work.parts(), guard);
      if (storage.remoteEnabled()) {
        // The remote upload blocks without progress callbacks, so the lease is renewed on a timer.
        guard.renew();
        // cancel(false) in the finally stops future heartbeats without interrupting a renewal in
        // progress. If a heartbeat renewal throws, that schedule stops, and the lease check before
        // publishing then detects the lost claim.
        ScheduledFuture<?> heartbeat = remoteHeartbeats.scheduleWithFixedDelay(
            guard::renew, guard.intervalNanos, guard.intervalNanos, TimeUnit.NANOSECONDS);
        try {
          storage.putRemote(prepared);
        } finally {
          heartbeat.cancel(false);
        }
      }
      UploadStorage.Prepared ready = prepared;
      tx.executeWithoutResult(
          status -> {
            capacityLock();
            Session current = session(id, true);
            // The lease is checked in the same locked transaction as publishing, so a file is
            // published only while this worker still owns an unexpired MERGING claim.
            requireLease(current, currentWork.token());
            storage.publish(ready);
            VideoStorage.StoredVideo value =
                new VideoStorage.StoredVideo(
                    current.source().videoId(),
                    current.source().originalFilename(),
                    current.source().contentHash(),
                    "videos/" + current.source().videoId() + ".mp4",
                    current.source().sizeBytes());
            Optional<VideoAsset> registered = videos.find(value.id());
            // An existing video row under the reserved id is accepted only if it is identical. A
            // mismatch raises 409, which failOwned turns into a FAILED session.
            if (registered.isEmpty()) {
              videos.insert(value);
            } else if (!sameVideo(registered.get(), value)) {
              throw conflict(
                  "UPLOAD_SOURCE_CONFLICT",
                  "Reserved video identity is bound to different content");
            }
            // COMPLETED is written in the same transaction as the video registration, so the two
            // commit or roll back together.
            jdbc.update(
                """
                UPDATE upload_session SET status='COMPLETED',merge_token=NULL,
                merge_lease_until=NULL,error_code=NULL,state_version=state_version+1,
                updated_at=CURRENT_TIMESTAMP(6) WHERE id=?
                """,
                id);
          });
    } catch (LostLease leaseLost) {
      if (work != null) {
        retryLater(id, work.token(), "UPLOAD_LEASE_LOST");
      }
    } catch (VideoApiException invalidUpload) {
      if (work != null) {
        // A 4xx status means the upload itself is invalid, so it fails permanently; any other
        // status is treated as retryable.
        if (invalidUpload.getStatus().is4xxClientError()) {
          failOwned(id, work.token(), invalidUpload.getCode());
        } else {
          retryLater(id, work.token(), invalidUpload.getCode());
        }
      }
    } catch (RuntimeException transientFailure) {
      if (work != null) {
        retryLater(id, work.token(), "UPLOAD_RECOVERY_PENDING");
      }
      LOG.warn("Upload merge deferred for {} ({})", id,
          transientFailure.getClass().getSimpleName());
    } finally {
      // discardPrepared is called even when prepared is still null.
      storage.discardPrepared(prepared);
      try {
        // try-with-resources closes the session lock before catch and finally blocks run, so
        // cleanup can acquire it here and release capacity once the session is COMPLETED or
        // FAILED.
        cleanup(id);
      } catch (RuntimeException cleanupFailure) {
        LOG.warn("Upload cleanup deferred for {} ({})", id,
            cleanupFailure.getClass().getSimpleName());
      }
    }
  }

  /** Keeps the merge lease alive while storage works, throttling renewals to the interval. */
  private final class LeaseGuard implements Runnable {
    private final String id;
    private final String token;
    private final long intervalNanos;
    /**
     * Starts at zero, so the first run() call always renews.
     */
    private long nextCheck;

    LeaseGuard(String id, String token) {
      this.id = id;
      this.token = token;
      // A third of the lease, clamped between 0.1 s and 5 s. The default 90 s lease gives 30 s,
      // capped to 5 s, and a 1 s lease gives about 333 ms. The long literal keeps the multiply in
      // long.
      this.intervalNanos = Math.max(
          100_000_000L, Math.min(5_000_000_000L, leaseSeconds * 1_000_000_000L / 3));
    }

    @Override
    public void run() {
      // close() sets closed and interrupts merge workers; throwing here propagates LostLease out
      // of the storage work and aborts the merge.
      if (closed.get() || Thread.currentThread().isInterrupted()) {
        throw new LostLease();
      }
      long now = System.nanoTime();
      // Calls made within the interval return without touching the database, so frequent progress
      // callbacks stay cheap.
      if (now < nextCheck) {
        return;
      }
      renew();
      nextCheck = now + intervalNanos;
    }

    /**
     * Confirms ownership under the lock, then pushes the lease leaseSeconds past the database
     * clock. The timer calls this directly, bypassing the throttle in run().
     */
    private void renew() {
      tx.executeWithoutResult(status -> {
        capacityLock();
        Session current = session(id, true);
        requireLease(current, token);
        jdbc.update(
            "UPDATE upload_session SET merge_lease_until=?,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",
            Timestamp.from(now().plusSeconds(leaseSeconds)), id);
      });
    }
  }

  /**
   * Ownership requires MERGING status, a matching token, an unexpired lease and an unexpired
   * session, and the service must not be closed. The session TTL therefore also bounds how long a
   * merge may run.
   */
  private void requireLease(Session current, String token) {
    Instant now = now();
    if (!"MERGING".equals(current.status())
        || !token.equals(current.mergeToken())
        || current.leaseUntil() == null
        || !current.leaseUntil().isAfter(now)
        || !current.expiresAt().isAfter(now)
        || closed.get()) {
      throw new LostLease();
    }
  }

  /**
   * Acts only if the session is still MERGING under this worker's token, so a stale worker cannot
   * disturb a newer claim. Clearing the token and lease lets the next dispatch reclaim at once,
   * and exhausted attempts end in FAILED. Failures are swallowed; the lease then lapses and the
   * scanner retries.
   */
  private void retryLater(String id, String token, String code) {
    try {
      tx.executeWithoutResult(
          status -> {
            capacityLock();
            Session current = session(id, true);
            if ("MERGING".equals(current.status())
                && token.equals(current.mergeToken())) {
              if (current.mergeAttempt() >= maxMergeAttempts) {
                failed(id, code);
              } else {
                jdbc.update(
                    """
                    UPDATE upload_session SET merge_token=NULL,merge_lease_until=NULL,
                    error_code=?,state_version=state_version+1,
                    updated_at=CURRENT_TIMESTAMP(6) WHERE id=?
                    """,
                    code,
                    id);
              }
            }
          });
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Uses the same ownership check as retryLater, but ends the session as FAILED with the given
   * code; failures are swallowed.
   */
  private void failOwned(String id, String token, String code) {
    try {
      tx.executeWithoutResult(
          status -> {
            capacityLock();
            Session current = session(id, true);
            if ("MERGING".equals(current.status())
                && token.equals(current.mergeToken())) {
              failed(id, code);
            }
          });
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Requires the storage session lock, so it never runs alongside a merge holding that lock.
   * Capacity is released only for a terminal session that still holds it, and only after storage
   * reports its files removed; otherwise the reservation stays for a later scan.
   */
  private void cleanup(String id) {
    try (UploadStorage.SessionLock sessionLock = storage.trySessionLock(id)) {
      if (sessionLock == null) {
        return;
      }
      tx.executeWithoutResult(
          status -> {
            capacityLock();
            Session current = expireIfNeeded(session(id, true));
            if (!CLEANABLE.contains(current.status()) || !current.capacityReserved()) {
              return;
            }
            if (!storage.cleanupSession(id)) {
              return;
            }
            // The guarded decrement changes exactly one row only when the counters can absorb it;
            // otherwise the exception rolls back and capacity_reserved stays true.
            int released =
                jdbc.update(
                    """
                    UPDATE upload_capacity SET active_sessions=active_sessions-1,
                        reserved_bytes=reserved_bytes-?
                    WHERE id=1 AND active_sessions>0 AND reserved_bytes>=?
                    """,
                    current.reservationBytes(),
                    current.reservationBytes());
            if (released != 1) {
              throw new IllegalStateException("Upload capacity reservation is inconsistent");
            }
            // Clearing capacity_reserved makes cleanup a no-op on later calls and drops the
            // session from the scan query unless it is MERGING.
            jdbc.update(
                "UPDATE upload_session SET capacity_reserved=FALSE,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",
                id);
          });
    }
  }

  /**
   * Only UPLOADING and MERGING sessions expire; COMPLETED and FAILED keep their status. An expiry
   * equal to the database clock counts as expired. Callers pass a row they have locked.
   */
  private Session expireIfNeeded(Session value) {
    if (("UPLOADING".equals(value.status()) || "MERGING".equals(value.status()))
        && !value.expiresAt().isAfter(now())) {
      jdbc.update(
          """
          UPDATE upload_session SET status='EXPIRED',merge_token=NULL,
          merge_lease_until=NULL,error_code=NULL,state_version=state_version+1,
          updated_at=CURRENT_TIMESTAMP(6) WHERE id=?
          """,
          value.source().uploadId());
      return session(value.source().uploadId(), false);
    }
    return value;
  }

  /**
   * bytes is the sum of the recorded receipts, not of the stored files. The video is looked up
   * only for COMPLETED, and a missing registration raises 409.
   */
  private Snapshot snapshot(Session current) {
    List<Part> parts = parts(current.source().uploadId());
    long bytes = parts.stream().mapToLong(Part::sizeBytes).sum();
    VideoAssetResponse video = null;
    if ("COMPLETED".equals(current.status())) {
      video =
          VideoAssetResponse.from(
              videos
                  .find(current.source().videoId())
                  .orElseThrow(
                      () ->
                          conflict(
                              "UPLOAD_SOURCE_MISSING",
                              "Completed source metadata is unavailable")));
    }
    Source source = current.source();
    return new Snapshot(
        source.uploadId(),
        current.status(),
        source.originalFilename(),
        source.sizeBytes(),
        source.contentHash(),
        source.chunkSize(),
        source.totalParts(),
        parts,
        bytes,
        current.version(),
        current.expiresAt(),
        video == null ? null : video.id(),
        video,
        current.errorCode());
  }

  private List<Part> parts(String id) {
    return jdbc.query(
        "SELECT * FROM upload_part WHERE upload_id=? ORDER BY part_index", PART, id);
  }

  /**
   * lock adds FOR UPDATE; callers re-reading their own update inside an already-locking
   * transaction pass false.
   */
  private Session session(String id, boolean lock) {
    List<Session> rows =
        jdbc.query(
            "SELECT * FROM upload_session WHERE id=?" + (lock ? " FOR UPDATE" : ""),
            SESSION,
            id);
    if (rows.isEmpty()) {
      throw new VideoApiException(HttpStatus.NOT_FOUND, "UPLOAD_NOT_FOUND", "Upload was not found");
    }
    return rows.getFirst();
  }

  // Serializes capacity accounting and session transitions through a single row lock.
  private void capacityLock() {
    // Every transaction in this class takes this lock first, so locks are always acquired capacity
    // row first, session row second.
    jdbc.queryForObject("SELECT id FROM upload_capacity WHERE id=1 FOR UPDATE", Integer.class);
  }

  /**
   * Uses the database clock, the same one CURRENT_TIMESTAMP(6) writes into updated_at, rather than
   * the JVM clock; each call costs a query.
   */
  private Instant now() {
    return jdbc.queryForObject("SELECT CURRENT_TIMESTAMP(6)", Timestamp.class).toInstant();
  }

  /**
   * Bumps state_version so clients can see that a new part was recorded.
   */
  private void touch(String id) {
    jdbc.update(
        "UPDATE upload_session SET state_version=state_version+1,updated_at=CURRENT_TIMESTAMP(6) WHERE id=?",
        id);
  }

  private void failed(String id, String code) {
    jdbc.update(
        """
        UPDATE upload_session SET status='FAILED',merge_token=NULL,
        merge_lease_until=NULL,error_code=?,state_version=state_version+1,
        updated_at=CURRENT_TIMESTAMP(6) WHERE id=?
        """,
        code,
        id);
  }

  /**
   * UPLOADING and COMPLETED pass; COMPLETED is let through so receipt replays can be answered.
   */
  private static void writable(Session current) {
    if ("EXPIRED".equals(current.status())) {
      throw expired();
    }
    if ("FAILED".equals(current.status())) {
      throw conflict("UPLOAD_FAILED", "Upload failed validation; start a new upload");
    }
    if ("MERGING".equals(current.status())) {
      throw conflict("UPLOAD_NOT_WRITABLE", "Upload input is frozen while merging");
    }
  }

  private static void requirePartIndex(Source source, int index) {
    // Negative indexes cannot reach here because index() only accepts digits.
    if (index >= source.totalParts()) {
      throw bad("INVALID_PART_INDEX", "Part index is outside this upload");
    }
  }

  /**
   * parts() returns receipts ordered by index, so each position must equal its index. A gap or an
   * extra receipt fails the count or the position check, and every size must equal
   * expectedPartSize.
   */
  private static void requireCompleteParts(Source source, List<Part> parts) {
    if (parts.size() != source.totalParts()) {
      throw conflict(
          "UPLOAD_PARTS_MISSING", "All parts must be received before merging");
    }
    for (int i = 0; i < parts.size(); i++) {
      if (parts.get(i).index() != i
          || parts.get(i).sizeBytes()
              != UploadStorage.expectedPartSize(source, i)) {
        throw conflict("UPLOAD_PARTS_MISSING", "Complete ordered part receipts are required");
      }
    }
  }

  private static boolean sameVideo(VideoAsset asset, VideoStorage.StoredVideo value) {
    return asset.id().equals(value.id())
        && asset.sourceKey().equals(value.sourceKey())
        && asset.contentHash().equals(value.contentHash())
        && asset.sizeBytes() == value.sizeBytes()
        && asset.originalFilename().equals(value.originalFilename());
  }

  private static int index(String value) {
    try {
      // Allows up to ten digits with no leading zeros. A value such as 9999999999 passes the
      // pattern, but parseInt then throws NumberFormatException, a subclass of
      // IllegalArgumentException, so it gets the same 400.
      if (value == null || !value.matches("0|[1-9][0-9]{0,9}")) {
        throw new IllegalArgumentException();
      }
      return Integer.parseInt(value);
    } catch (IllegalArgumentException invalid) {
      throw bad("INVALID_PART_INDEX", "Part index must be a nonnegative integer");
    }
  }

  private static String id(String value) {
    try {
      // UUID.fromString accepts some non-canonical spellings; the round-trip comparison rejects
      // them. It ignores case, so uppercase input passes and the returned id is lowercase. A null
      // value throws NullPointerException, which is also caught.
      String normalized = UUID.fromString(value).toString();
      if (!normalized.equalsIgnoreCase(value)) {
        throw new IllegalArgumentException();
      }
      return normalized;
    } catch (IllegalArgumentException | NullPointerException invalid) {
      throw bad("INVALID_UPLOAD_ID", "Upload ID must be a UUID");
    }
  }

  private static String validHash(String hash, String code) {
    // Exactly 64 lowercase hex characters; uppercase digests are rejected.
    if (hash == null || !hash.matches("[a-f0-9]{64}")) {
      throw bad(code, "Provide a lowercase SHA256 digest");
    }
    return hash;
  }

  private static String sha256(String value) {
    try {
      return HexFormat.of()
          .formatHex(
              MessageDigest.getInstance("SHA-256")
                  .digest(value.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException("JDK SHA-256 is required");
    }
  }

  /**
   * Daemon threads do not keep the JVM alive; a random suffix keeps thread names distinct.
   */
  private static ThreadFactory threads(String prefix) {
    return runnable -> {
      Thread thread = new Thread(runnable, prefix + '-' + UUID.randomUUID());
      thread.setDaemon(true);
      return thread;
    };
  }

  private static VideoApiException bad(String code, String message) {
    return new VideoApiException(HttpStatus.BAD_REQUEST, code, message);
  }

  private static VideoApiException conflict(String code, String message) {
    return new VideoApiException(HttpStatus.CONFLICT, code, message);
  }

  private static VideoApiException expired() {
    return new VideoApiException(HttpStatus.GONE, "UPLOAD_EXPIRED", "Upload session has expired");
  }

  @PreDestroy
  public void close() {
    // The compare-and-set makes close idempotent. The shutdownNow calls interrupt running merges,
    // which LeaseGuard turns into LostLease, and the wait gives merge workers up to 3 s to finish
    // while restoring the interrupt flag if interrupted.
    if (!closed.compareAndSet(false, true)) {
      return;
    }
    scanner.shutdownNow();
    remoteHeartbeats.shutdownNow();
    mergeWorkers.shutdownNow();
    try {
      mergeWorkers.awaitTermination(3, TimeUnit.SECONDS);
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    }
  }
}
