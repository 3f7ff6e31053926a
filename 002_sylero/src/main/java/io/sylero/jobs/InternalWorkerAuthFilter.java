/*
 * Guards every /internal path with a shared worker key sent in X-Worker-Key. shouldNotFilter picks
 * which requests reach doFilterInternal, which either passes the request on or writes a JSON error
 * through reject. The configured key is hashed once at construction and each supplied key is
 * hashed per request, so both sides compare as equal-length SHA-256 digests.
 */
package io.sylero.jobs;

import io.sylero.video.ApiErrorHandler;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import tools.jackson.databind.ObjectMapper;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 10)
public class InternalWorkerAuthFilter extends OncePerRequestFilter {
    private final byte[] expectedDigest;
    private final ObjectMapper json;
    public InternalWorkerAuthFilter(@Value("${sylero.worker.api-key:}") String key, ObjectMapper json) {
        // A missing or empty key, or one with any character outside ! to ~ (spaces included),
        // leaves expectedDigest null. Every internal request then gets a 503.
        expectedDigest = key != null && key.matches("[!-~]+") ? digest(key) : null; this.json = json;
    }
    @Override protected boolean shouldNotFilter(HttpServletRequest request) {
        String path = request.getServletPath();
        // When the servlet path is empty, the path is rebuilt from the raw URI minus the context
        // path. A malformed URI returns false, so the request is still checked.
        if (path == null || path.isEmpty()) {
            String raw = request.getRequestURI().substring(request.getContextPath().length());
            try { path = URI.create(raw).getPath(); } catch (IllegalArgumentException malformed) { return false; }
        }
        if (path == null) return false;
        // Strips ;parameters from each segment, so /internal;x=1/jobs is treated as /internal/jobs
        // and still filtered. /internals does not match.
        path = path.replaceAll(";[^/]*", "");
        return !(path.equals("/internal") || path.startsWith("/internal/"));
    }
    @Override protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // Set before any check, so rejections also carry no-store.
        response.setHeader(HttpHeaders.CACHE_CONTROL, "no-store");
        if (expectedDigest == null) { reject(response, 503, "WORKER_AUTH_NOT_CONFIGURED",
            "Internal worker authentication is not configured"); return; }
        String supplied = request.getHeader("X-Worker-Key");
        // An absent header is hashed as an empty string, so the comparison always runs.
        // MessageDigest.isEqual compares the whole digest instead of stopping at the first
        // differing byte.
        boolean valid = MessageDigest.isEqual(expectedDigest, digest(supplied == null ? "" : supplied));
        if (!valid) { reject(response, 401, "WORKER_UNAUTHORIZED", "Worker authentication failed"); return; }
        chain.doFilter(request, response);
    }
    private void reject(HttpServletResponse response, int status, String code, String message) throws IOException {
        // Each rejection gets a fresh request ID, sent both in the X-Request-ID header and in the
        // JSON body.
        String requestId = UUID.randomUUID().toString();
        response.setStatus(status); response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("X-Request-ID", requestId);
        json.writeValue(response.getOutputStream(), new ApiErrorHandler.ApiError(code, message, false, requestId));
    }
    private static byte[] digest(String value) {
        try { return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); }
        catch (NoSuchAlgorithmException exception) { throw new IllegalStateException("JDK SHA-256 provider is required"); }
    }
}
