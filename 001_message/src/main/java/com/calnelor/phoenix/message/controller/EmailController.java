/*
 * Accepts an email send request, validates it, and passes it to EmailService.asyncSend only if
 * every check passes. The checks run in a fixed order: to, cc, bcc and reply addresses, then
 * subject, then text. The first check that fails returns a failed Response that names the field,
 * so a rejected request is never handed to the service.
 */
package com.calnelor.phoenix.message.controller;

import com.calnelor.phoenix.message.client.api.EmailApi;
import com.calnelor.phoenix.message.client.config.BasePath;
import com.calnelor.phoenix.message.client.model.Email;
import com.calnelor.phoenix.message.client.model.Mailbox;
import com.calnelor.phoenix.message.service.EmailService;
import com.calnelor.phoenix.message.utils.RegExUtils;
import com.calnelor.xplatframework.model.Response;

import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@BasePath
public class EmailController implements EmailApi {

    @Resource
    private EmailService emailService;

    @Override
    public Response emailAsyncSendPost(@ApiParam(value = "邮件异步发送", required = true) @Valid @RequestBody Email body) {
        // The to list must be present, but an empty list passes because the loop below has nothing
        // to check.
        if (body.getTo() == null) {
            return Response.failed("to empty error");
        }
        for (Mailbox m : body.getTo()) {
            if (!RegExUtils.isEmail(m.getAddress())) {
                return Response.failed("to error: " + m.getAddress());
            }
        }

        // Unlike to, the cc, bcc and reply lists are optional and a null list is skipped, but each
        // address in a list that is present must pass the same check.
        if (body.getCc() != null) {
            for (Mailbox m : body.getCc()) {
                if (!RegExUtils.isEmail(m.getAddress())) {
                    return Response.failed("cc error: " + m.getAddress());
                }
            }
        }

        if (body.getBcc() != null) {
            for (Mailbox m : body.getBcc()) {
                if (!RegExUtils.isEmail(m.getAddress())) {
                    return Response.failed("bcc error: " + m.getAddress());
                }
            }
        }

        if (body.getReply() != null) {
            for (Mailbox m : body.getReply()) {
                if (!RegExUtils.isEmail(m.getAddress())) {
                    return Response.failed("reply error: " + m.getAddress());
                }
            }
        }

        // Spring's StringUtils.isEmpty counts both null and the empty string as empty, so the
        // failure message ends in null or in nothing.
        if (StringUtils.isEmpty(body.getSubject())) {
            return Response.failed("subject empty error: " + body.getSubject());
        }

        if (StringUtils.isEmpty(body.getText())) {
            return Response.failed("text empty error: " + body.getText());
        }

        // This line is reached only after every check passes, and the OK response does not depend
        // on anything asyncSend returns.
        emailService.asyncSend(body);

        return Response.ok("OK");
    }
}
