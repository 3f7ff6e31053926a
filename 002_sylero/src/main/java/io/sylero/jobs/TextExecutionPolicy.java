/*
 * Validates the text-model retry settings: up to two fallback model identifiers, and a progress
 * record describing the current attempt. Fallbacks may come from a list, a comma-separated setting
 * or stored JSON, and all three paths funnel into fallbackModels. Progress comes from a JSON node
 * or stored text and goes through progress. Both check types, patterns and inclusive ranges and
 * return immutable copies, and serialize writes either form back as JSON. Failures surface as 400
 * INVALID_TEXT_POLICY.
 */
package io.sylero.jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.http.HttpStatus;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public final class TextExecutionPolicy {
    private TextExecutionPolicy() {}

    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * A progress object must contain every one of these keys; error_code is the only optional
     * extra.
     */
    private static final Set<String> REQUIRED = Set.of(
            "state", "attempt_number", "max_attempts", "provider",
            "model_id", "timeout_seconds", "elapsed_seconds", "retry_in_seconds");
    private static final Set<String> STATES = Set.of(
            "REQUESTING", "RETRY_WAIT", "SWITCHING_PROVIDER",
            "SUCCEEDED", "EXHAUSTED");

    /**
     * Null, a non-list or more than two entries fails. Each id starts with a letter or digit, is
     * at most 128 characters long and must not repeat, so ["a","a"] is rejected.
     */
    public static List<String> fallbackModels(Object value) {
        if (!(value instanceof List<?> models) || models.size() > 2) {
            throw invalid("At most two fallback model identifiers are allowed");
        }
        List<String> result = new ArrayList<>();
        for (Object model : models) {
            if (!(model instanceof String id)
                    || !id.matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}")
                    || result.contains(id)) {
                throw invalid("Fallback models must be distinct identifiers");
            }
            result.add(id);
        }
        return List.copyOf(result);
    }

    public static List<String> configuredFallbacks(String value) {
        // The -1 limit keeps empty pieces, so "a," yields "a" and "" and the empty piece fails the
        // identifier check. "a, b" becomes ["a","b"] after stripping.
        return value == null || value.isBlank() ? List.of()
                : fallbackModels(Arrays.stream(
                        value.split(",", -1)).map(String::strip).toList());
    }

    public static List<String> storedFallbacks(Object value) {
        // The stored value is parsed as a JSON array from its string form; a parse failure comes
        // from the mapper, not from invalid.
        return value == null ? List.of() : fallbackModels(
                JSON.readValue(String.valueOf(value), List.class));
    }

    public static Map<String, Object> progress(JsonNode value) {
        if (value == null || !value.isObject()
                || !value.propertyNames().containsAll(REQUIRED)
                || value.propertyNames().stream().anyMatch(
                        k -> !REQUIRED.contains(k) && !k.equals("error_code"))) {
            throw invalid("Invalid text progress fields");
        }
        if (!value.path("state").isString()
                || !STATES.contains(value.path("state").stringValue())) {
            throw invalid("Invalid text progress state");
        }
        // The TreeMap only gathers the checked values, and Map.copyOf then makes the returned map
        // immutable.
        Map<String, Object> result = new TreeMap<>();
        result.put("state", value.path("state").stringValue());
        result.put("provider", identifier(value, "provider", 64));
        result.put("model_id", identifier(value, "model_id", 128));
        // max_attempts is read first because it bounds attempt_number: a maximum of 2 with attempt
        // 3 fails.
        long maximum = integer(value, "max_attempts", 1, 3);
        long attempt = integer(value, "attempt_number", 1, maximum);
        result.put("max_attempts", maximum);
        result.put("attempt_number", attempt);
        result.put("timeout_seconds", integer(value, "timeout_seconds", 1, 300));
        result.put("elapsed_seconds", integer(value, "elapsed_seconds", 0, 1_800));
        result.put("retry_in_seconds", integer(value, "retry_in_seconds", 0, 60));
        if (value.has("error_code")) {
            JsonNode error = value.path("error_code");
            // error_code is optional, but when present it must be an upper-case code of at most 64
            // characters starting with a letter.
            if (!error.isString() || !error.stringValue().matches("[A-Z][A-Z0-9_]{0,63}")) {
                throw invalid("Invalid recovery error code");
            }
            result.put("error_code", error.stringValue());
        }
        return Map.copyOf(result);
    }

    public static Map<String, Object> readProgress(Object value) {
        return value == null ? null : progress(JSON.readTree(String.valueOf(value)));
    }

    public static String serialize(Object value) {
        return JSON.writeValueAsString(value);
    }

    private static String identifier(JsonNode value, String field, int maximum) {
        JsonNode node = value.path(field);
        // One leading character plus up to maximum - 1 more allows at most maximum characters, for
        // example 64 for provider.
        if (!node.isString() || !node.stringValue()
                .matches("[A-Za-z0-9][A-Za-z0-9_.:-]{0," + (maximum - 1) + "}")) {
            throw invalid("Invalid text progress identifier");
        }
        return node.stringValue();
    }

    private static long integer(JsonNode value, String field, long minimum, long maximum) {
        JsonNode node = value.path(field);
        // canConvertToLong rejects integral values outside long range before longValue runs; both
        // bounds are inclusive.
        if (!node.isIntegralNumber() || !node.canConvertToLong()
                || node.longValue() < minimum || node.longValue() > maximum) {
            throw invalid("Invalid text progress value");
        }
        return node.longValue();
    }

    private static JobException invalid(String message) {
        return new JobException(HttpStatus.BAD_REQUEST, "INVALID_TEXT_POLICY", message);
    }
}
