/*
 * Serves two WeChat endpoints. One asks WeixinService to refresh its access token on demand, and
 * the other validates a template message and hands it to WeixinService.asyncSend. Each failed
 * check or IOException becomes a failed Response with a short reason.
 */
package com.calnelor.phoenix.message.controller;

import com.calnelor.phoenix.message.client.api.WeixinApi;
import com.calnelor.phoenix.message.client.config.BasePath;
import com.calnelor.phoenix.message.client.model.WeixinTemplate;
import com.calnelor.phoenix.message.service.WeixinService;
import com.calnelor.xplatframework.model.Response;

import java.io.IOException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RestController;

@RestController
@BasePath
public class WeixinController implements WeixinApi {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Resource
    private WeixinService weixinService;

    @Override
    public Response weixinAccessTokenRefreshPost() {
        try {
            // The success reply is built with Response.from and the OK code rather than
            // Response.ok, and an IOException from the refresh is logged and reported as a failed
            // Response.
            weixinService.refreshAccessToken();
            return Response.from(Response.OK, "OK");
        } catch (IOException e) {
            logger.error("{}", e);
            return Response.failed("weixin throws IOException");
        }
    }

    @Override
    public Response weixinTemplateAsyncSendPost(WeixinTemplate body) {
        if (StringUtils.isEmpty(body.getTouser())) {
            return Response.failed("touser error");
        }
        if (StringUtils.isEmpty(body.getTemplateId())) {
            return Response.failed("templateId error");
        }

        // miniprogram is optional, but when it is present its appid must be non-null. An empty
        // appid string still passes, because only null is checked here.
        if (body.getMiniprogram() != null) {
            if (body.getMiniprogram().getAppid() == null) {
                return Response.failed("appid error");
            }
        }

        // data goes through Spring's isEmpty like the string fields above, so both a null value
        // and an empty string are rejected.
        if (StringUtils.isEmpty(body.getData())) {
            return Response.failed("data error");
        }

        weixinService.asyncSend(body);

        return Response.ok("OK");
    }
}
