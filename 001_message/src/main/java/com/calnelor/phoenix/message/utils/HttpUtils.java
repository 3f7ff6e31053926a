/*
 * Sends HTTP GET and JSON POST requests over HttpURLConnection with fixed timeouts. Both requests
 * go through open, then read, which maps the status to a body or an exception.
 */
package com.calnelor.phoenix.message.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP calls to outside services. Both return the reply body; a status of 400 or above
 * throws an IOException carrying the status and the body.
 */
public final class HttpUtils {

    /**
     * Applied separately to connecting and to each read wait, so one call can take longer than 10
     * seconds in total.
     */
    private static final int TIMEOUT_MS = 10000;

    private HttpUtils() {
    }

    public static String doGet(String url, Map<String, String> params, String charset) throws IOException {
        StringBuilder sb = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            sb.append(url.contains("?") ? '&' : '?');
            boolean first = true;
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (!first) {
                    sb.append('&');
                }
                first = false;
                sb.append(URLEncoder.encode(e.getKey(), charset)).append('=')
                        .append(e.getValue() == null ? "" : URLEncoder.encode(e.getValue(), charset));
            }
        }
        HttpURLConnection conn = open(sb.toString());
        conn.setRequestMethod("GET");
        return read(conn, charset);
    }

    /**
     * The same charset encodes the body, names it in the Content-Type header and decodes the
     * reply.
     */
    public static String doPost(String url, String body, String charset) throws IOException {
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=" + charset);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes(charset));
        }
        return read(conn, charset);
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    /**
     * getResponseCode sends the request. For 400 and above the error stream is read, and a null
     * stream leaves the body "". The reply is decoded with the caller's charset whatever its
     * headers say, and the connection is disconnected on every path.
     */
    private static String read(HttpURLConnection conn, String charset) throws IOException {
        try {
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = "";
            if (in != null) {
                try (InputStream is = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    is.transferTo(buf);
                    body = buf.toString(charset);
                }
            }
            if (status >= 400) {
                throw new IOException("HTTP " + status + ": " + body);
            }
            return body;
        } finally {
            conn.disconnect();
        }
    }
}
