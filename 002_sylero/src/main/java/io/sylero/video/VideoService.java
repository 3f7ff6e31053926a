/*
 * Registers uploaded videos by writing the file through VideoStorage, then inserting and rereading
 * its row in one transaction; it also resolves ids and pages for the controller. The stored file
 * must not outlive a failed registration. Cleanup is therefore tied to the transaction's rollback
 * callback or, when that callback was never registered, to the catch block. Cleanup errors are
 * logged and attached to the rethrown failure as suppressed exceptions.
 */
package io.sylero.video;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.multipart.MultipartFile;

@Service
public class VideoService {
  private static final Logger LOG = LoggerFactory.getLogger(VideoService.class);

  private final VideoStorage storage;
  private final VideoRepository repository;
  private final TransactionTemplate transaction;

  public VideoService(
      VideoStorage storage, VideoRepository repository, PlatformTransactionManager manager) {
    this.storage = storage;
    this.repository = repository;
    this.transaction = new TransactionTemplate(manager);
  }

  public VideoAsset upload(MultipartFile file) {
    VideoStorage.StoredVideo stored = storage.store(file);
    AtomicBoolean cleanupOwnedByTransaction = new AtomicBoolean();
    // Set in beforeCommit. Once commit has begun, a rolled-back completion no longer triggers
    // deletion, and the source file stays in place.
    AtomicBoolean commitPhase = new AtomicBoolean();
    AtomicReference<RuntimeException> cleanupFailure = new AtomicReference<>();
    try {
      return transaction.execute(status -> {
        TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
          @Override
          public int getOrder() {
            // Highest precedence makes this synchronization's callbacks run before those of other
            // registered synchronizations.
            return Ordered.HIGHEST_PRECEDENCE;
          }

          @Override
          public void beforeCommit(boolean readOnly) {
            commitPhase.set(true);
          }

          @Override
          public void afterCompletion(int completionStatus) {
            if (completionStatus == STATUS_ROLLED_BACK && !commitPhase.get()) {
              cleanupSource(stored, cleanupFailure);
            }
          }
        });
        // Set only after registration succeeds, so a failure before this point is cleaned up by
        // the catch block instead.
        cleanupOwnedByTransaction.set(true);
        repository.insert(stored);
        return repository
            .find(stored.id())
            .orElseThrow(() -> new IllegalStateException("Inserted video is unavailable"));
      });
    } catch (RuntimeException | Error failure) {
      // Without a registered synchronization the stored source is cleaned up here.
      if (!cleanupOwnedByTransaction.get()) cleanupSource(stored, cleanupFailure);
      RuntimeException cleanup = cleanupFailure.get();
      // A cleanup failure is attached unless it is the very exception being rethrown, which
      // addSuppressed would reject as self-suppression.
      if (cleanup != null && cleanup != failure) failure.addSuppressed(cleanup);
      throw failure;
    }
  }

  private void cleanupSource(
      VideoStorage.StoredVideo stored, AtomicReference<RuntimeException> cleanupFailure) {
    try {
      storage.delete(stored);
    } catch (RuntimeException cleanup) {
      // Only the first cleanup failure is kept for suppression, and the file stays in storage.
      cleanupFailure.compareAndSet(null, cleanup);
      LOG.warn(
          "Source cleanup failed for video {} ({}); retained for reconciliation",
          stored.id(),
          cleanup.getClass().getSimpleName());
    }
  }

  public VideoAsset get(String id) {
    String canonical;
    try {
      // UUID.fromString accepts shortened forms, so the value must round-trip. Example: 1-1-1-1-1
      // parses to 00000001-0001-0001-0001-000000000001, which differs, so it gets 400. Upper-case
      // input passes and is looked up in lower case.
      canonical = UUID.fromString(id).toString();
      if (!canonical.equalsIgnoreCase(id)) throw new IllegalArgumentException();
    } catch (IllegalArgumentException exception) {
      throw new VideoApiException(HttpStatus.BAD_REQUEST, "INVALID_VIDEO_ID", "Video ID must be a UUID");
    }
    return repository
        .find(canonical)
        .orElseThrow(
            () -> new VideoApiException(HttpStatus.NOT_FOUND, "VIDEO_NOT_FOUND", "Video was not found"));
  }

  public List<VideoAsset> list(int limit, int offset) {
    return repository.list(limit, offset);
  }
}
