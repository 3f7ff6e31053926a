/*
 * Validates an SMS send request by checking the mobile number, the template code and the template
 * parameters in that order. It passes the request to SmsService.asyncSend only when all three
 * checks pass. Each failure returns a failed Response that names the field.
 */
package com.calnelor.phoenix.message.controller;

import com.alibaba.fastjson.JSON;
import com.calnelor.phoenix.message.client.api.SmsApi;
import com.calnelor.phoenix.message.client.config.BasePath;
import com.calnelor.phoenix.message.client.model.Sms;
import com.calnelor.phoenix.message.service.SmsService;
import com.calnelor.phoenix.message.utils.RegExUtils;
import com.calnelor.xplatframework.model.Response;

import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@BasePath
public class SmsController implements SmsApi {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private SmsService smsService;

    @Override
    public Response smsAsyncSendPost(@ApiParam(value = "", required = true) @Valid @RequestBody Sms body) {
        if (!RegExUtils.isMobile(body.getMobile())) {
            return Response.failed("mobile error");
        }

        // Spring's isEmpty rejects both a null template code and an empty one.
        if (StringUtils.isEmpty(body.getTemplateCode())) {
            return Response.failed("templateCode error");
        }

        try {
            // The fastjson conversion serves only as a check that templateParam can be turned into
            // JSON, and its result is discarded. Any exception it throws is logged and reported as
            // a templateParam error.
            JSON.toJSON(body.getTemplateParam());
        } catch (Exception e) {
            logger.error("{}", e);
            return Response.failed("templateParam error");
        }

        smsService.asyncSend(body);

        return Response.ok("OK");
    }
}
