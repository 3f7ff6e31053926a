/*
 * Declares two JSON POST operations under /weixin. The first refreshes the access token and takes
 * no request body. The second queues a WeixinTemplate message. The test finds the refreshed token
 * in Redis under weixin_access_token and sees later template sends reuse it.
 */
package com.calnelor.phoenix.message.client.api;

import com.calnelor.phoenix.message.client.model.WeixinTemplate;
import com.calnelor.xplatframework.model.Response;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

public interface WeixinApi {

    @PostMapping(value = "/weixin/access_token/refresh", produces = MediaType.APPLICATION_JSON_VALUE)
    Response weixinAccessTokenRefreshPost();

    @PostMapping(value = "/weixin/template/async_send", consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    Response weixinTemplateAsyncSendPost(@RequestBody WeixinTemplate body);
}
