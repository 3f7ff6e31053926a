// Stands in for the maker's shared framework library (com.calnelor.xplatframework), which can't be
// had: the reply body of every API, with the members 001_message calls.
package com.calnelor.xplatframework.model;

public class Response {

    public static final int OK = 0;

    public static final int FAILED = 1;

    private final int code;

    private final String message;

    private final Object data;

    private Response(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static Response ok(String message) {
        return new Response(OK, message, null);
    }

    public static Response ok(String message, Object data) {
        return new Response(OK, message, data);
    }

    public static Response failed(String message) {
        return new Response(FAILED, message, null);
    }

    public static Response from(int code, String message) {
        return new Response(code, message, null);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
