/*
 * Declares the JSON POST operation /email/async_send, which takes an Email; a controller under
 * BasePath serves it at /api/email/async_send, and the reply's message is "OK" once the email is
 * accepted.
 */
package com.calnelor.phoenix.message.client.api;

import com.calnelor.phoenix.message.client.model.Email;
import com.calnelor.xplatframework.model.Response;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

public interface EmailApi {

    @PostMapping(value = "/email/async_send", consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    Response emailAsyncSendPost(@RequestBody Email body);
}
