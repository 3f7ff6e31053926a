/*
 * Stores and reads MP4 objects in an OSS bucket under a configured key prefix, treating each key
 * as immutable content identified by its byte length and a SHA-256 kept in user metadata. The
 * constructor checks the configuration and builds a client only in "oss" mode; in "local" mode the
 * client stays null and every key-based call fails in objectKey before touching it. put hashes the
 * local file, checks any existing object with a HEAD, and uploads with overwrite forbidden. size
 * and open compare the stored hash and lengths before returning anything. All provider errors are
 * mapped to VideoApiException with an HTTP status.
 */
package io.sylero.storage;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.common.comm.SignVersion;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;

import io.sylero.video.VideoApiException;

import jakarta.annotation.PreDestroy;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class OssObjects {
    private static final Logger LOG = LoggerFactory.getLogger(OssObjects.class);
    /**
     * 5 * 1024^3 = 5,368,709,120 bytes; it caps uploaded file size in identify and the highest
     * range end accepted in open.
     */
    public static final long MAX_OBJECT_BYTES = 5L * 1024 * 1024 * 1024;
    /**
     * A lowercase letter followed by 1 to 63 more characters, so 2 to 64 in total.
     */
    private static final Pattern REGION = Pattern.compile("[a-z][a-z0-9-]{1,63}");
    /**
     * 3 to 63 characters, with no hyphen at either end.
     */
    private static final Pattern BUCKET = Pattern.compile("[a-z0-9][a-z0-9-]{1,61}[a-z0-9]");
    /**
     * One or more slash-separated segments, with no empty segment and no leading or trailing
     * slash; "." and ".." still match and are rejected separately in validKey.
     */
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_.-]+(?:/[A-Za-z0-9_.-]+)*");
    /**
     * Lowercase only, which is the form HexFormat.of() produces in identify, so a digest and its
     * stored value compare with plain equals.
     */
    private static final Pattern SHA = Pattern.compile("[0-9a-f]{64}");
    /**
     * Only a single closed range with both ends is accepted; 19 digits can exceed Long.MAX_VALUE,
     * and that case reaches the NumberFormatException handler in open.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]{1,19})-([0-9]{1,19})");
    /**
     * Sent as the x-oss-meta-sha256 header, which metadataSha256 also searches for in the raw
     * metadata.
     */
    private static final String SHA_METADATA = "sha256";
    /**
     * A null client means local mode.
     */
    private final OSS client; private final String bucket; private final String prefix;

    /**
     * The mode is stripped and lowercased, so " OSS " selects oss, while a blank mode reaches the
     * default branch and throws. The session token falls back to OSS_SECURITY_TOKEN.
     */
    @Autowired
    public OssObjects(@Value("${SYLERO_STORAGE_MODE:local}") String mode,
                      @Value("${SYLERO_OSS_REGION:}") String region,
                      @Value("${SYLERO_OSS_BUCKET:}") String bucket,
                      @Value("${SYLERO_OSS_ENDPOINT:}") String endpoint,
                      @Value("${SYLERO_OSS_PREFIX:sylero}") String prefix,
                      @Value("${OSS_ACCESS_KEY_ID:}") String accessKeyId,
                      @Value("${OSS_ACCESS_KEY_SECRET:}") String accessKeySecret,
                      @Value("${OSS_SESSION_TOKEN:${OSS_SECURITY_TOKEN:}}") String sessionToken) {
        this.bucket = bucket; this.prefix = prefix;
        this.client = switch (mode.strip().toLowerCase(Locale.ROOT)) {
            case "local" -> null; case "oss" -> {
                // The prefix follows the key rules but is capped at 256, so a full object key is
                // at most 256 + 1 + 512 characters.
                if (!REGION.matcher(region).matches() || !BUCKET.matcher(bucket).matches()
                        || !validKey(prefix, 256) || accessKeyId.isBlank() || accessKeySecret.isBlank())
                    throw new IllegalArgumentException("OSS mode requires a valid region, bucket, key prefix and credentials");
                URI uri = endpoint(endpoint, region); var cfg = new ClientBuilderConfiguration();
                // V4 signing, one retry, no redirects, and CRC checking; second-level-domain
                // addressing is turned on only for loopback endpoints.
                cfg.setSignatureVersion(SignVersion.V4); cfg.setConnectionTimeout(10_000); cfg.setConnectionRequestTimeout(10_000); cfg.setSocketTimeout(60_000); cfg.setMaxErrorRetry(1); cfg.setRedirectEnable(false); cfg.setCrcCheckEnabled(true); cfg.setSupportCname(false); cfg.setSLDEnabled(loopback(uri));
                // A session token, when given, selects temporary credentials.
                DefaultCredentialProvider credentials = sessionToken.isBlank() ? new DefaultCredentialProvider(accessKeyId, accessKeySecret)
                        : new DefaultCredentialProvider(accessKeyId, accessKeySecret, sessionToken);
                yield OSSClientBuilder.create().endpoint(uri.toString()).region(region).credentialsProvider(credentials).clientConfiguration(cfg).build();
            } default -> throw new IllegalArgumentException("SYLERO_STORAGE_MODE must be local or oss");
        };
    }
    public boolean enabled() { return client != null; }
    /**
     * Releases the client's resources on shutdown; does nothing in local mode.
     */
    @PreDestroy void close() { if (enabled()) client.shutdown(); }

    public void put(String key, Path path, String contentType) { put(key, path, contentType, null); }
    /**
     * Idempotent write: the key is checked first, which also rejects local mode, then the hash
     * format and content type, all before the file is read. A malformed expected hash is reported
     * as an invalid key (400).
     */
    public void put(String key, Path path, String contentType, String expectedSha256) {
        String objectKey = objectKey(key);
        if (expectedSha256 != null && !SHA.matcher(expectedSha256).matches()) throw invalidKey();
        if (!"video/mp4".equals(contentType))
            throw new IllegalArgumentException("OSS media objects must use video/mp4");
        FileIdentity identity = identify(path);
        // A local file that differs from the expected hash gives 409 before any network call.
        if (expectedSha256 != null && !expectedSha256.equals(identity.sha256())) throw conflict();
        ObjectMetadata metadata = new ObjectMetadata(); metadata.setContentType(contentType);
        // Content-MD5 lets OSS reject a body that no longer matches the bytes hashed in identify;
        // the header needs the Base64 form.
        metadata.setContentLength(identity.size()); metadata.setContentMD5(identity.md5());
        metadata.addUserMetadata(SHA_METADATA, identity.sha256());
        metadata.setHeader("x-oss-forbid-overwrite", "true");
        try {
            // If the object already exists with the same length and hash, the put succeeds without
            // uploading; a mismatch gives 409. Only a 404 falls through to the upload, and any
            // other failure propagates.
            try { verifyExisting(metadata(objectKey), identity); return; }
            catch (VideoApiException failure) { if (failure.getStatus() != HttpStatus.NOT_FOUND) throw failure; }
            client.putObject(new PutObjectRequest(bucket, objectKey, path.toFile(), metadata));
        } catch (OSSException failure) {
            // FileAlreadyExists means another writer created the object between the HEAD and the
            // PUT; re-checking it lets identical concurrent puts both succeed.
            if (!"FileAlreadyExists".equals(failure.getErrorCode())) throw providerFailure("PUT", failure.getErrorCode());
            verifyExisting(metadata(objectKey), identity);
        } catch (ClientException failure) { throw providerFailure("PUT", failure.getErrorCode()); }
    }
    public long size(String key) { return size(key, null); }
    /**
     * A given hash must equal the stored sha256 metadata, so an object without that metadata gives
     * 409. A zero length gives 503.
     */
    public long size(String key, String expectedSha256) {
        ObjectMetadata metadata = metadata(objectKey(key));
        if (expectedSha256 != null && !expectedSha256.equals(metadataSha256(metadata))) throw conflict();
        if (metadata.getContentLength() <= 0) throw unavailable();
        return metadata.getContentLength();
    }
    public InputStream open(String key, String range) { return open(key, range, null, -1); }
    /**
     * expectedTotalLength of -1 skips the total-size check. The caller owns the returned stream
     * and must close it.
     */
    public InputStream open(String key, String range, String expectedSha256, long expectedTotalLength) {
        GetObjectRequest request = new GetObjectRequest(bucket, objectKey(key));
        long expectedLength = -1; String expectedRange = null;
        if (range != null) {
            Matcher m = RANGE.matcher(range); if (!m.matches()) throw invalidRange();
            try {
                long start = Long.parseLong(m.group(1)), end = Long.parseLong(m.group(2));
                // Example: "bytes=100-199" gives start 100 and end 199, an expected length of 100,
                // and the prefix "bytes 100-199/".
                if (end < start || end >= MAX_OBJECT_BYTES) throw invalidRange();
                // Requests standard range handling; the status and Content-Range checks below
                // still reject any reply that is not the exact 206 slice.
                request.setRange(start, end); request.addHeader("x-oss-range-behavior", "standard");
                expectedLength = end - start + 1; expectedRange = "bytes " + start + "-" + end + "/";
            } catch (NumberFormatException failure) { throw invalidRange(); }
        }
        try {
            OSSObject object = client.getObject(request); long length = object.getObjectMetadata().getContentLength();
            int status = object.getResponse().getStatusCode();
            // Header names are matched case-insensitively, so the lookup does not depend on how
            // the response map spells Content-Range.
            String contentRange = object.getResponse().getHeaders().entrySet().stream()
                    .filter(h -> "Content-Range".equalsIgnoreCase(h.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
            // && binds tighter than ||. Without a range the total is checked against
            // Content-Length; with a range, the whole Content-Range must equal, for example,
            // "bytes 100-199/5000" when expectedTotalLength is 5000.
            if (expectedSha256 != null && !expectedSha256.equals(metadataSha256(object.getObjectMetadata()))
                    || expectedTotalLength >= 0 && (range == null ? length != expectedTotalLength : !(expectedRange + expectedTotalLength).equals(contentRange))) {
                abort(object); throw conflict();
            }
            // A full read needs status 200; a ranged read needs 206, the exact slice length and a
            // matching Content-Range prefix. The body is aborted before each throw so its
            // connection is not left open.
            if (length <= 0 || (range == null ? status != 200 : status != 206 || length != expectedLength || contentRange == null || !contentRange.startsWith(expectedRange))) { abort(object); throw unavailable(); }
            // Closing before the body is fully read forces the connection closed instead of draining it.
            return new FilterInputStream(object.getObjectContent()) {
                // Starts at the reported content length and is reduced by every read and skip, so
                // close can tell whether the body was consumed.
                private long remaining = length; private boolean closed;
                @Override public int read() throws IOException { int b = super.read(); if (b >= 0) --remaining; return b; }
                @Override public int read(byte[] b, int o, int l) throws IOException { int n = super.read(b,o,l); if (n > 0) remaining -= n; return n; }
                @Override public long skip(long n) throws IOException { long skipped = super.skip(n); remaining -= skipped; return skipped; }
                // The closed flag makes a repeated close do nothing.
                @Override public void close() throws IOException { if (closed) return; closed = true; if (remaining > 0) object.forcedClose(); else object.close(); }
            };
        } catch (OSSException failure) { throw readFailure("GET", failure); }
        catch (ClientException failure) { throw providerFailure("GET", failure.getErrorCode()); }
    }
    /**
     * A missing object becomes 404 through readFailure; other failures become 503.
     */
    private ObjectMetadata metadata(String objectKey) {
        try { return client.getObjectMetadata(bucket, objectKey); }
        catch (OSSException failure) { throw readFailure("HEAD", failure); }
        catch (ClientException failure) { throw providerFailure("HEAD", failure.getErrorCode()); }
    }
    /**
     * Every public key-based operation goes through here, so the disabled check runs before any
     * client use. Example: prefix "sylero" and key "a/b.mp4" give "sylero/a/b.mp4".
     */
    private String objectKey(String key) {
        if (!enabled()) throw new IllegalStateException("OSS object storage is disabled");
        if (!validKey(key, 512)) throw invalidKey(); return prefix + '/' + key;
    }
    /**
     * Example: "a/../b" matches KEY but fails the segment loop.
     */
    private static boolean validKey(String value, int maxLength) {
        if (value == null || value.length() > maxLength || !KEY.matcher(value).matches()) return false;
        for (String segment : value.split("/")) if (segment.equals(".") || segment.equals("..")) return false;
        return true;
    }
    private static URI endpoint(String endpoint, String region) {
        URI uri; try { uri = URI.create(endpoint.isBlank() ? "https://oss-" + region + ".aliyuncs.com" : endpoint); }
        catch (IllegalArgumentException failure) { throw new IllegalArgumentException("Invalid OSS endpoint configuration"); }
        if (uri.getHost() == null || uri.getUserInfo() != null || uri.getRawQuery() != null || uri.getFragment() != null
                || !uri.getPath().isEmpty() && !uri.getPath().equals("/") || !"https".equals(uri.getScheme())
                && !("http".equals(uri.getScheme()) && loopback(uri)))
            throw new IllegalArgumentException("OSS endpoint must be an HTTPS origin (HTTP is accepted only on loopback)");
        return uri;
    }
    private static boolean loopback(URI uri) {
        // URI.getHost keeps the brackets around IPv6 literals, hence "[::1]".
        return "127.0.0.1".equals(uri.getHost()) || "localhost".equalsIgnoreCase(uri.getHost()) || "[::1]".equals(uri.getHost());
    }
    /**
     * sha256 is lowercase hex; md5 is Base64, as the Content-MD5 header needs.
     */
    private record FileIdentity(long size, String sha256, String md5) {}
    /**
     * A missing stored hash counts as a mismatch.
     */
    private static void verifyExisting(ObjectMetadata existing, FileIdentity expected) {
        if (existing.getContentLength() != expected.size() || !expected.sha256().equals(metadataSha256(existing))) throw conflict();
    }
    /**
     * Prefers the SDK's parsed user metadata, then scans the raw headers case-insensitively.
     */
    private static String metadataSha256(ObjectMetadata metadata) {
        String value = metadata.getUserMetadata().get(SHA_METADATA); if (value != null) return value;
        for (Map.Entry<String, Object> raw : metadata.getRawMetadata().entrySet())
            if ("x-oss-meta-sha256".equalsIgnoreCase(raw.getKey()) && raw.getValue() instanceof String text) return text;
        return null;
    }
    /**
     * Symbolic links are not followed, so a link path is reported as unavailable.
     */
    private static FileIdentity identify(Path path) {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw unavailable();
        MessageDigest sha = digest("SHA-256"), md5 = digest("MD5");
        try (InputStream in = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
            // Files.size is checked against the limit before reading, and the running count guards
            // a file that grows during the read.
            long size = 0, expected = Files.size(path); if (expected > MAX_OBJECT_BYTES) throw tooLarge();
            byte[] buffer = new byte[128 * 1024]; for (int read; (read = in.read(buffer)) != -1;) {
                size += read; if (size > MAX_OBJECT_BYTES) throw tooLarge(); sha.update(buffer, 0, read); md5.update(buffer, 0, read);
            }
            // A file whose length changed while it was read, or an empty file, gives 503.
            if (size != expected || size == 0) throw unavailable();
            return new FileIdentity(size, HexFormat.of().formatHex(sha.digest()), Base64.getEncoder().encodeToString(md5.digest()));
        } catch (IOException failure) { throw unavailable(); }
    }
    private static MessageDigest digest(String algorithm) {
        try { return MessageDigest.getInstance(algorithm); } catch (NoSuchAlgorithmException failure) { throw new IllegalStateException("Required JDK digest provider is unavailable"); }
    }
    /**
     * Any IOException is dropped because callers throw their own error right after.
     */
    private static void abort(OSSObject object) { try { object.forcedClose(); } catch (IOException ignored) { } }
    private static VideoApiException readFailure(String operation, OSSException failure) {
        // Either error code is treated as a missing object (404).
        if ("NoSuchKey".equals(failure.getErrorCode()) || "NotFound".equals(failure.getErrorCode()))
            return new VideoApiException(HttpStatus.NOT_FOUND, "OSS_OBJECT_NOT_FOUND", "Media object is missing from OSS");
        return providerFailure(operation, failure.getErrorCode());
    }
    private static VideoApiException providerFailure(String operation, String code) {
        // The code is logged only when it looks like an identifier, otherwise as "Unknown"; the
        // caller always gets a 503.
        LOG.warn("OSS {} failed ({})", operation, code != null && code.matches("[A-Za-z][A-Za-z0-9_-]{0,63}") ? code : "Unknown");
        return unavailable();
    }
    private static VideoApiException unavailable() {
        return new VideoApiException(HttpStatus.SERVICE_UNAVAILABLE, "OSS_STORAGE_UNAVAILABLE", "OSS media storage is unavailable");
    }
    /**
     * Also used for a malformed expected hash in put.
     */
    private static VideoApiException invalidKey() { return new VideoApiException(HttpStatus.BAD_REQUEST, "INVALID_STORAGE_KEY", "Invalid media object reference"); }
    private static VideoApiException invalidRange() { return new VideoApiException(HttpStatus.REQUESTED_RANGE_NOT_SATISFIABLE, "INVALID_RANGE", "Invalid media object byte range"); }
    private static VideoApiException conflict() {
        return new VideoApiException(HttpStatus.CONFLICT, "OSS_OBJECT_CONFLICT", "Media object bytes conflict with their immutable reference");
    }
    private static VideoApiException tooLarge() {
        return new VideoApiException(HttpStatus.PAYLOAD_TOO_LARGE, "OSS_OBJECT_TOO_LARGE", "Media exceeds the OSS upload size limit");
    }
}
