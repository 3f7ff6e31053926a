/*
 * Stores chunked uploads on the local file system below a canonical root, each session being a
 * UUID-named folder under uploads/sessions. A part is streamed into incoming-N.tmp under a
 * per-index receive lock while its length and SHA-256 are checked, then moved atomically to
 * part-N-<hash>.part. prepare concatenates the parts in order into a merge temp file, rechecking
 * every part and the whole hash, and publish or putRemote then deliver it as videos/<videoId>.mp4
 * only if its file stamp is unchanged. Every path passes through checked or directory, and every
 * I/O failure surfaces as STORAGE_ERROR.
 */
package io.sylero.uploads;

import io.sylero.video.VideoApiException;
import io.sylero.video.VideoConfiguration;
import io.sylero.video.VideoStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class UploadStorage {

	/**
	 * Normalized paths whose file lock is held in this JVM. An entry is added before the channel
	 * is opened, so two threads of one process exclude each other without reaching tryLock twice;
	 * every path that does not hand back a lock removes its entry.
	 */
	private static final Set<Path> LOCAL_LOCKS = ConcurrentHashMap.newKeySet();

	private final Path root;

	private final Path sessions;

	private final Path incoming;

	private final VideoStorage videos;

	public UploadStorage(VideoConfiguration.StorageProperties properties, VideoStorage videos) {
		this.videos = videos;
		try {
			// The real path resolves symbolic links; checked later demands that real and
			// normalized paths be equal, so a non-canonical root would make every path fail.
			this.root = properties.root().toRealPath();
			Path uploads = directory(this.root.resolve("uploads"));
			this.sessions = directory(uploads.resolve("sessions"));
			this.incoming = directory(uploads.resolve("incoming"));
		}
		catch (IOException failure) {
			throw unavailable();
		}
	}

	/**
	 * Returns null when the session guard is already held in this or another process; a non-null
	 * lock must be closed by the caller.
	 */
	public SessionLock trySessionLock(String id) {
		try {
			return tryFileLock(session(id).resolve("guard.lock"));
		}
		catch (IOException failure) {
			throw unavailable();
		}
	}

	private SessionLock tryFileLock(Path path) throws IOException {
		return tryFileLock(path, true);
	}

	/**
	 * With create false, a file that has vanished is not recreated: open throws
	 * NoSuchFileException, which cleanupIncoming ignores.
	 */
	private SessionLock tryFileLock(Path path, boolean create) throws IOException {
		Path normalized = path.toAbsolutePath().normalize();
		if (!normalized.startsWith(root)) {
			throw unavailable();
		}
		if (!LOCAL_LOCKS.add(normalized)) {
			return null;
		}
		FileChannel channel = null;
		boolean acquired = false;
		try {
			// checked is applied only to an existing file because toRealPath fails on a missing
			// one.
			if (Files.exists(normalized, LinkOption.NOFOLLOW_LINKS)) {
				checked(normalized);
			}
			Set<OpenOption> options = new HashSet<>(
					Set.of(StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS));
			if (create) {
				options.add(StandardOpenOption.CREATE);
			}
			channel = FileChannel.open(normalized, options);
			FileLock lock = channel.tryLock();
			if (lock == null) {
				return null;
			}
			acquired = true;
			return new SessionLock(normalized, channel, lock);
		}
		catch (OverlappingFileLockException busy) {
			return null;
		}
		finally {
			// On success the channel and set entry belong to the returned SessionLock; otherwise
			// both are released here, with the entry removed even if close throws.
			if (!acquired) {
				try {
					if (channel != null) {
						channel.close();
					}
				}
				finally {
					LOCAL_LOCKS.remove(normalized);
				}
			}
		}
	}

	/**
	 * Allows one receiver per part index. The returned lease owns the receive lock and a freshly
	 * created, empty temp file, after any leftover temp from an earlier attempt has been deleted.
	 */
	public IncomingLease beginIncoming(String id, int index) {
		if (index < 0) {
			throw unavailable();
		}
		SessionLock guard = null;
		try {
			Path folder = session(id);
			guard = tryFileLock(folder.resolve("receive-" + index + ".lock"));
			if (guard == null) {
				throw new VideoApiException(HttpStatus.TOO_MANY_REQUESTS, "UPLOAD_RECEIVE_BUSY",
						"This part already has an active receiver");
			}
			Path path = folder.resolve("incoming-" + index + ".tmp");
			if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
				Files.delete(checked(path));
			}
			Files.createFile(path);
			IncomingLease result = new IncomingLease(path, guard);
			// Ownership of the lock has passed to the lease, so the finally must not close it.
			guard = null;
			return result;
		}
		catch (IOException failure) {
			throw unavailable();
		}
		finally {
			if (guard != null) {
				guard.close();
			}
		}
	}

	public Incoming receive(IncomingLease lease, InputStream body, long expected, String expectedHash) {
		// The file is opened without TRUNCATE, which relies on beginIncoming having just created
		// it empty; force(true) makes the bytes durable before publishPart moves them.
		try (FileChannel channel = FileChannel.open(checked(lease.path), StandardOpenOption.WRITE)) {
			Incoming result = consume(body, Channels.newOutputStream(channel), lease.path, expected, expectedHash);
			channel.force(true);
			return result;
		}
		catch (IOException failure) {
			throw unavailable();
		}
	}

	/**
	 * Runs the same length and hash checks but discards the bytes, so the returned Incoming has a
	 * null path.
	 */
	public Incoming validateReplay(InputStream body, long expected, String expectedHash) {
		try {
			return consume(body, OutputStream.nullOutputStream(), null, expected, expectedHash);
		}
		catch (IOException failure) {
			throw unavailable();
		}
	}

	/**
	 * Fails as soon as the running size passes expected, before writing that buffer: with expected
	 * 100, reads of 64 and 64 give 128 and throw, leaving 64 bytes written. The hash is compared
	 * as lowercase hex, so an uppercase expectedHash never matches.
	 */
	private Incoming consume(InputStream body, OutputStream output, Path path, long expected, String expectedHash)
			throws IOException {
		MessageDigest digest = digest();
		long size = 0;
		byte[] buffer = new byte[64 * 1024];
		for (int count; (count = body.read(buffer)) != -1;) {
			if (count == 0) {
				continue;
			}
			size += count;
			if (size > expected) {
				throw bad("PART_SIZE_MISMATCH", "Part length does not match its declared position");
			}
			digest.update(buffer, 0, count);
			output.write(buffer, 0, count);
		}
		if (size != expected) {
			throw bad("PART_SIZE_MISMATCH", "Part length does not match its declared position");
		}
		String hash = HexFormat.of().formatHex(digest.digest());
		if (!hash.equals(expectedHash)) {
			throw bad("PART_HASH_MISMATCH", "Part bytes do not match X-Chunk-SHA256");
		}
		return new Incoming(path, size, hash);
	}

	/**
	 * Accepts null; the temp file is deleted with errors ignored, and the receive lock is released
	 * even if deletion throws.
	 */
	public void discardIncoming(IncomingLease lease) {
		if (lease == null) {
			return;
		}
		try {
			deleteOwned(lease.path);
		}
		finally {
			lease.close();
		}
	}

	/**
	 * Idempotent per index and hash: when the target already holds the same size and rehashes
	 * equal, it returns leaving value.path in place for the caller to discard. A failed or
	 * unsupported atomic move becomes STORAGE_ERROR.
	 */
	public void publishPart(String id, int index, Incoming value) {
		try {
			Path target = partPath(id, index, value.sha256);
			checked(value.path);
			if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
				checked(target);
				// The no-op guard lets the shared hash loop run without a cancellation check.
				if (Files.size(target) != value.sizeBytes || !hash(target, () -> {
				}).equals(value.sha256)) {
					throw conflict("PART_CONFLICT", "An existing part has different bytes");
				}
				return;
			}
			Files.move(value.path, target, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException failure) {
			throw unavailable();
		}
	}

	public boolean partPresent(String id, UploadModels.Part part) {
		try {
			Path path = partPath(id, part.index(), part.sha256());
			// Only the size is compared; the hash is taken from the file name, and checked serves
			// as a path check that throws rather than returning null.
			return Files.exists(path, LinkOption.NOFOLLOW_LINKS) && checked(path) != null
					&& Files.size(path) == part.sizeBytes();
		}
		catch (IOException failure) {
			throw unavailable();
		}
	}

	public void discardUnregisteredPart(String id, int index) {
		if (index < 0) {
			throw unavailable();
		}
		// The glob matches every stored hash for this index; for index 1 it cannot match
		// part-12-..., since the character after part-1 must be a dash.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(session(id), "part-" + index + "-*.part")) {
			for (Path path : files) {
				// A glob hit with a nonconforming name aborts with STORAGE_ERROR, possibly after
				// earlier matches were already deleted.
				if (!path.getFileName().toString().matches("part-" + index + "-[a-f0-9]{64}\\.part")) {
					throw unavailable();
				}
				Files.deleteIfExists(checked(path));
			}
		}
		catch (IOException failure) {
			throw unavailable();
		}
	}

	/**
	 * guard runs first, on every buffer and before returning, so a guard that throws aborts the
	 * merge and the finally deletes the temp file. An existing target is revalidated in full and
	 * returned with existing set and itself as candidate.
	 */
	public Prepared prepare(UploadModels.Source source, List<UploadModels.Part> parts, Runnable guard) {
		guard.run();
		Path target = videos.resolve("videos/" + source.videoId() + ".mp4");
		try {
			if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
				checked(target);
				validateFile(target, source, guard);
				return new Prepared(source, target, true, stamp(target));
			}
			// Earlier merge temps of this session are removed first; createTempFile then adds a
			// randomly named merge-*.tmp.
			removeOldMerges(source.uploadId());
			Path merged = Files.createTempFile(session(source.uploadId()), "merge-", ".tmp");
			boolean keep = false;
			try {
				MessageDigest whole = digest();
				// Collects the first 64 bytes across part boundaries for header validation.
				byte[] prefix = new byte[64];
				int prefixCount = 0;
				long total = 0;
				try (FileChannel channel = FileChannel.open(merged, StandardOpenOption.WRITE)) {
					OutputStream output = Channels.newOutputStream(channel);
					byte[] buffer = new byte[64 * 1024];
					for (int index = 0; index < parts.size(); index++) {
						UploadModels.Part part = parts.get(index);
						// Receipts must run 0, 1, 2 with exact sizes; with sizeBytes 10000000 and
						// chunkSize 4194304, index 2 must hold 1611392 bytes.
						if (part.index() != index || part.sizeBytes() != expectedPartSize(source, index)) {
							throw bad("UPLOAD_PARTS_MISSING", "Complete ordered part receipts are required");
						}
						Path path = checked(partPath(source.uploadId(), index, part.sha256()));
						MessageDigest piece = digest();
						long pieceSize = 0;
						try (InputStream input = Files.newInputStream(path)) {
							for (int count; (count = input.read(buffer)) != -1;) {
								guard.run();
								if (count == 0) {
									continue;
								}
								pieceSize += count;
								total += count;
								// Catches a stored part that has grown since its receipt, either
								// by itself or beyond the declared total.
								if (pieceSize > part.sizeBytes() || total > source.sizeBytes()) {
									throw bad("PART_SIZE_MISMATCH", "Stored part length has changed");
								}
								// With prefixCount 0 and a 65536-byte read, copied is 64; every
								// later read copies 0.
								int copied = Math.min(count, prefix.length - prefixCount);
								if (copied > 0) {
									System.arraycopy(buffer, 0, prefix, prefixCount, copied);
									prefixCount += copied;
								}
								piece.update(buffer, 0, count);
								whole.update(buffer, 0, count);
								output.write(buffer, 0, count);
							}
						}
						if (pieceSize != part.sizeBytes() || !HexFormat.of().formatHex(piece.digest())
								.equals(part.sha256())) {
							throw bad("PART_HASH_MISMATCH", "A stored part no longer matches its receipt");
						}
					}
					// The loop only covers the receipts supplied, so too few receipts are caught
					// here by the count and total.
					if (parts.size() != source.totalParts() || total != source.sizeBytes()) {
						throw bad("UPLOAD_PARTS_MISSING", "Complete ordered part receipts are required");
					}
					if (!HexFormat.of().formatHex(whole.digest()).equals(source.contentHash())) {
						throw bad("UPLOAD_HASH_MISMATCH", "Merged video does not match its declared SHA256");
					}
					VideoStorage.validateHeader(prefix, prefixCount, total);
					// Forced before stamping so the stamp describes the durable file.
					channel.force(true);
				}
				guard.run();
				// The stamp (size, modified time, file key) lets publish and putRemote detect a
				// replaced or altered candidate.
				Prepared prepared = new Prepared(source, merged, false, stamp(merged));
				keep = true;
				return prepared;
			}
			finally {
				if (!keep) {
					deleteMerge(merged, source.uploadId());
				}
			}
		}
		catch (IOException failure) {
			throw unavailable();
		}
	}

	public boolean remoteEnabled() {
		return videos.remoteEnabled();
	}

	/**
	 * Uploads the stamped candidate under the same key as the local target without moving or
	 * deleting the local file.
	 */
	public void putRemote(Prepared prepared) {
		try {
			Path candidate = checked(prepared.candidate);
			if (!prepared.stamp.equals(stamp(candidate))) {
				throw conflict("UPLOAD_SOURCE_CHANGED", "Prepared source changed before publication");
			}
			UploadModels.Source source = prepared.source;
			videos.putRemote("videos/" + source.videoId() + ".mp4", candidate, source.contentHash());
		}
		catch (IOException failure) {
			throw unavailable();
		}
	}

	public void publish(Prepared prepared) {
		try {
			Path candidate = checked(prepared.candidate);
			if (!prepared.stamp.equals(stamp(candidate))) {
				throw conflict("UPLOAD_SOURCE_CHANGED", "Prepared source changed before publication");
			}
			Path target = videos.resolve("videos/" + prepared.source.videoId() + ".mp4");
			// An existing source is already at the target, so nothing is moved; any other
			// candidate here is rejected.
			if (prepared.existing) {
				if (!candidate.equals(target)) {
					throw unavailable();
				}
				return;
			}
			if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
				throw conflict("UPLOAD_SOURCE_CONFLICT",
						"Reserved source already exists and needs recovery verification");
			}
			Files.move(candidate, target, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException failure) {
			throw unavailable();
		}
	}

	/**
	 * Only merge temps are deleted here; an existing published source is always left alone.
	 */
	public void discardPrepared(Prepared prepared) {
		if (prepared != null && !prepared.existing) {
			deleteMerge(prepared.candidate, prepared.source.uploadId());
		}
	}

	/**
	 * Returns false without deleting anything if a receive lock is busy or an unrecognized file is
	 * present. All receive locks stay held during deletion and are released in the finally; lock
	 * files themselves are kept.
	 */
	public boolean cleanupSession(String id) {
		List<SessionLock> receivers = new ArrayList<>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(session(id))) {
			List<Path> payloads = new ArrayList<>();
			for (Path path : files) {
				String name = path.getFileName().toString();
				if (name.equals("guard.lock")) {
					continue;
				}
				if (name.matches("receive-[0-9]+\\.lock")) {
					SessionLock receiver = tryFileLock(checked(path));
					if (receiver == null) {
						return false;
					}
					receivers.add(receiver);
					continue;
				}
				if (!name.matches("part-[0-9]+-[a-f0-9]{64}\\.part|merge-[A-Za-z0-9_-]+\\.tmp|incoming-[0-9]+\\.tmp")) {
					return false;
				}
				payloads.add(path);
			}
			for (Path path : payloads) {
				Files.deleteIfExists(checked(path));
			}
			return true;
		}
		catch (IOException | VideoApiException failure) {
			return false;
		}
		finally {
			for (SessionLock receiver : receivers) {
				receiver.close();
			}
		}
	}

	/**
	 * Deletes incoming-*.tmp files in the incoming directory older than 300 seconds, only when a
	 * lock on the file itself can be taken without creating it. Per-file errors are ignored so one
	 * bad entry does not stop the scan.
	 */
	public void cleanupIncoming() {
		try (DirectoryStream<Path> files = Files.newDirectoryStream(directory(incoming), "incoming-*.tmp")) {
			Instant cutoff = Instant.now().minusSeconds(300);
			for (Path path : files) {
				try {
					checked(path);
					if (Files.getLastModifiedTime(path).toInstant().isAfter(cutoff)) {
						continue;
					}
					try (SessionLock lock = tryFileLock(path, false)) {
						if (lock != null) {
							Files.deleteIfExists(path);
						}
					}
				}
				catch (IOException | VideoApiException ignored) {
				}
			}
		}
		catch (IOException ignored) {
		}
	}

	/**
	 * The last part is the remainder: with sizeBytes 10 and chunkSize 4, index 2 gives min(4, 2) =
	 * 2. An index past the end gives a negative value.
	 */
	public static long expectedPartSize(UploadModels.Source source, int index) {
		return Math.min(source.chunkSize(), source.sizeBytes() - (long) index * source.chunkSize());
	}

	/**
	 * Checks size first, then the header from up to 64 leading bytes, then the full hash, so cheap
	 * mismatches avoid a full read.
	 */
	private void validateFile(Path path, UploadModels.Source source, Runnable guard) throws IOException {
		if (Files.size(path) != source.sizeBytes()) {
			throw conflict("UPLOAD_SOURCE_CONFLICT", "Reserved source does not match the upload");
		}
		byte[] prefix;
		try (InputStream input = Files.newInputStream(path)) {
			prefix = input.readNBytes(64);
		}
		VideoStorage.validateHeader(prefix, prefix.length, source.sizeBytes());
		if (!hash(path, guard).equals(source.contentHash())) {
			throw conflict("UPLOAD_SOURCE_CONFLICT", "Reserved source does not match the upload");
		}
	}

	private String hash(Path path, Runnable guard) throws IOException {
		MessageDigest digest = digest();
		try (InputStream input = Files.newInputStream(checked(path))) {
			byte[] buffer = new byte[64 * 1024];
			for (int count; (count = input.read(buffer)) != -1;) {
				guard.run();
				if (count > 0) {
					digest.update(buffer, 0, count);
				}
			}
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	private void removeOldMerges(String id) throws IOException {
		try (DirectoryStream<Path> files = Files.newDirectoryStream(session(id), "merge-*.tmp")) {
			for (Path path : files) {
				Files.deleteIfExists(checked(path));
			}
		}
	}

	/**
	 * fileKey may be null on some platforms; record equality still compares it correctly.
	 */
	private FileStamp stamp(Path path) throws IOException {
		BasicFileAttributes attributes = Files.readAttributes(checked(path), BasicFileAttributes.class,
				LinkOption.NOFOLLOW_LINKS);
		return new FileStamp(attributes.size(), attributes.lastModifiedTime(), attributes.fileKey());
	}

	private Path partPath(String id, int index, String hash) throws IOException {
		// A 64-character lowercase hex hash cannot carry separators or dots into the file name.
		if (index < 0 || !hash.matches("[a-f0-9]{64}")) {
			throw unavailable();
		}
		return session(id).resolve("part-" + index + "-" + hash + ".part");
	}

	private Path session(String id) throws IOException {
		// The id must round-trip unchanged, so an uppercase UUID or a short form such as 1-1-1-1-1
		// is rejected; a malformed id makes UUID.fromString throw IllegalArgumentException, which
		// is not caught here.
		if (!UUID.fromString(id).toString().equals(id)) {
			throw unavailable();
		}
		return directory(sessions.resolve(id));
	}

	private Path directory(Path path) throws IOException {
		if (!path.toAbsolutePath().normalize().startsWith(root)) {
			throw unavailable();
		}
		// Creates one level only, so the parent must already exist; a concurrent creation is
		// tolerated.
		if (!path.equals(root) && !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			try {
				Files.createDirectory(path);
			}
			catch (FileAlreadyExistsException ignored) {
			}
		}
		if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
			throw unavailable();
		}
		return checked(path);
	}

	/**
	 * Requires the file to exist, since toRealPath throws otherwise, and rejects any symbolic link
	 * along the path because its real path would differ.
	 */
	private Path checked(Path path) throws IOException {
		Path normalized = path.toAbsolutePath().normalize();
		if (!normalized.startsWith(root) || Files.isSymbolicLink(normalized)
				|| !normalized.toRealPath().equals(normalized)) {
			throw unavailable();
		}
		return normalized;
	}

	private void deleteMerge(Path path, String id) {
		try {
			// Deletes only a merge temp directly inside this session's folder.
			if (!path.getParent().equals(session(id))
					|| !path.getFileName().toString().matches("merge-[A-Za-z0-9_-]+\\.tmp")) {
				throw unavailable();
			}
			deleteOwned(path);
		}
		catch (IOException failure) {
			throw unavailable();
		}
	}

	/**
	 * I/O errors are ignored, but a path rejected by checked still throws STORAGE_ERROR.
	 */
	private void deleteOwned(Path path) {
		try {
			if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
				Files.deleteIfExists(checked(path));
			}
		}
		catch (IOException ignored) {
		}
	}

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException("JDK SHA-256 is required");
		}
	}

	private static VideoApiException bad(String code, String message) {
		return new VideoApiException(HttpStatus.BAD_REQUEST, code, message);
	}

	private static VideoApiException conflict(String code, String message) {
		return new VideoApiException(HttpStatus.CONFLICT, code, message);
	}

	private static VideoApiException unavailable() {
		return new VideoApiException(HttpStatus.INTERNAL_SERVER_ERROR, "STORAGE_ERROR",
				"Upload storage is unavailable");
	}

	public record Incoming(Path path, long sizeBytes, String sha256) {
	}

	public record FileStamp(long size, FileTime modified, Object key) {
	}

	/**
	 * When existing is true, candidate is the published target itself rather than a merge temp.
	 */
	public record Prepared(UploadModels.Source source, Path candidate, boolean existing, FileStamp stamp) {
	}

	public static final class SessionLock implements AutoCloseable {

		private final Path path;

		private final FileChannel channel;

		private final FileLock lock;

		/**
		 * Makes close idempotent, since an IncomingLease may be closed both by discardIncoming and
		 * by its owner.
		 */
		private final AtomicBoolean closed = new AtomicBoolean();

		private SessionLock(Path path, FileChannel channel, FileLock lock) {
			this.path = path;
			this.channel = channel;
			this.lock = lock;
		}

		@Override
		public void close() {
			if (!closed.compareAndSet(false, true)) {
				return;
			}
			try {
				lock.release();
			}
			catch (IOException ignored) {
			}
			try {
				channel.close();
			}
			catch (IOException ignored) {
			}
			finally {
				// The set entry is removed last, so another thread in this process cannot start
				// locking the path while this channel is still open.
				LOCAL_LOCKS.remove(path);
			}
		}
	}

	/**
	 * Pairs a receive temp file with its receive lock; closing releases only the lock and leaves
	 * the file for publishPart or discardIncoming.
	 */
	public static final class IncomingLease implements AutoCloseable {

		private final Path path;

		private final SessionLock guard;

		private IncomingLease(Path path, SessionLock guard) {
			this.path = path;
			this.guard = guard;
		}

		@Override
		public void close() {
			guard.close();
		}
	}
}
