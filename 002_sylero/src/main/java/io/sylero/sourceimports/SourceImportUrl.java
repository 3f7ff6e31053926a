/*
 * Validates a user-supplied source URL and reduces it to one canonical https URL per video for
 * YouTube, Bilibili or Douyin. Input is pre-screened, parsed as a URI, screened again after
 * percent-decoding, then matched by host and path. Anything else throws a 400 INVALID_SOURCE_URL
 * JobException, including non-https URLs, user info, ports other than 443, playlist parameters and
 * duplicate query names.
 */
package io.sylero.sourceimports;

import io.sylero.jobs.JobException;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;

public final class SourceImportUrl {
    private SourceImportUrl() {
    }

    public static String canonical(String value) {
        try {
            if (value == null || value.length() > 2048 || value.isBlank()
                    || value.chars().anyMatch(c -> Character.isISOControl(c) || Character.isWhitespace(c))) {
                throw invalid();
            }
            // Both URI.create and URLDecoder report bad syntax or bad escapes with
            // IllegalArgumentException, which the outer catch maps to the same 400.
            var uri = URI.create(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getHost() == null) {
                throw invalid();
            }

            // Reject control characters hidden behind percent-encoding.
            var decoded = URLDecoder.decode(value, StandardCharsets.UTF_8);
            if (decoded.chars().anyMatch(Character::isISOControl)) {
                throw invalid();
            }

            var originalHost = uri.getHost().toLowerCase(Locale.ROOT);
            var host = originalHost;
            if (host.startsWith("www.")) {
                host = host.substring(4);
            } else if (host.startsWith("m.")) {
                host = host.substring(2);
            }
            var path = uri.getRawPath();
            var query = query(uri.getRawQuery());
            // Playlist-style parameters are refused for every host, before any host is matched.
            if (query.containsKey("list") || query.containsKey("playlist") || query.containsKey("index")) {
                throw invalid();
            }
            if (host.equals("youtube.com") && path.equals("/watch")) {
                // Only v survives; every other query parameter is dropped from the canonical form.
                return youtube(query.get("v"));
            }
            if (host.equals("youtu.be") && path.matches("/[A-Za-z0-9_-]{11}/?")) {
                if (query.containsKey("v")) {
                    throw invalid();
                }
                // "/abcdefghijk/" becomes "abcdefghijk".
                return youtube(path.substring(1).replace("/", ""));
            }
            if (host.equals("bilibili.com") && path.matches("/video/(BV[A-Za-z0-9]{10}|av[1-9][0-9]{0,19})/?")) {
                // Only the first part of a multi-part video is accepted, with p either absent or
                // "1".
                if (query.containsKey("p") && !"1".equals(query.get("p"))) {
                    throw invalid();
                }
                return "https://www.bilibili.com" + path.replaceAll("/$", "");
            }
            // Query parameters that could name a different Douyin item are refused before the path
            // is trusted.
            if (host.equals("douyin.com") || originalHost.equals("v.douyin.com")) {
                for (var identity : Set.of(
                        "modal_id", "aweme_id", "item_id", "item_ids", "video_id"
                )) {
                    if (query.containsKey(identity)) {
                        throw invalid();
                    }
                }
                if (host.equals("douyin.com") && path.matches("/video/[0-9]{15,22}/?")) {
                    return "https://www.douyin.com" + path.replaceAll("/$", "");
                }
                if (originalHost.equals("v.douyin.com") && path.matches("/[A-Za-z0-9_-]{1,64}/?")) {
                    // Short links always come back with exactly one trailing slash.
                    return "https://v.douyin.com" + path.replaceAll("/$", "") + "/";
                }
            }
            throw invalid();
        } catch (IllegalArgumentException failure) {
            throw invalid();
        }
    }

    private static String youtube(String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) {
            throw invalid();
        }
        return "https://www.youtube.com/watch?v=" + id;
    }

    /**
     * Splits on '&' with a limit of -1, so empty pieces survive and fail as empty names: "a=1&&b"
     * is rejected. Names are compared after decoding, so "v=x&v=y" is rejected as a duplicate, and
     * a piece without '=' gets an empty value.
     */
    private static Map<String, String> query(String raw) {
        var result = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (var part : raw.split("&", -1)) {
            var entry = part.split("=", 2);
            var name = URLDecoder.decode(entry[0], StandardCharsets.UTF_8);
            var val = entry.length == 2 ? URLDecoder.decode(entry[1], StandardCharsets.UTF_8) : "";
            if (name.isEmpty() || result.putIfAbsent(name, val) != null) {
                throw invalid();
            }
        }
        return result;
    }

    private static JobException invalid() {
        return new JobException(
                HttpStatus.BAD_REQUEST,
                "INVALID_SOURCE_URL",
                "Use a supported public HTTPS single-video YouTube, Bilibili or Douyin URL"
        );
    }
}
