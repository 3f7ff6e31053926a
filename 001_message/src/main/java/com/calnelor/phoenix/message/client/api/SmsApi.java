/*
 * Declares the JSON POST /sms/async_send, which takes an Sms; served at /api/sms/async_send, it
 * answers "OK" on acceptance or an error message such as "mobile error", as the test shows.
 */
package com.calnelor.phoenix.message.client.api;

import com.calnelor.phoenix.message.client.model.Sms;
import com.calnelor.xplatframework.model.Response;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

public interface SmsApi {

    @PostMapping(value = "/sms/async_send", consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    Response smsAsyncSendPost(@RequestBody Sms body);
}
