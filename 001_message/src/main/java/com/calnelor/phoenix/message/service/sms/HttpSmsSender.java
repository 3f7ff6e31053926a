package com.calnelor.phoenix.message.service.sms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.phoenix.message.client.model.Sms;
import com.calnelor.phoenix.message.utils.HttpUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Posts the message as JSON (mobile, templateCode, templateParam as a JSON string) to
 * the SMS provider at message.sms.provider-url. The provider answers {"code": "OK", ...} when it
 * accepts; any other code is a refusal.
 */
@Component
public class HttpSmsSender extends AbstractSmsSender {

    static final String NAME = "http";

    @Value("${message.sms.provider-url}")
    private String providerUrl;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String send(Sms sms) throws Exception {
        JSONObject body = new JSONObject();
        body.put("mobile", sms.getMobile());
        body.put("templateCode", sms.getTemplateCode());
        body.put("templateParam", JSON.toJSONString(sms.getTemplateParam()));
        String reply = HttpUtils.doPost(providerUrl, body.toJSONString(), "UTF-8");
        if (!"OK".equals(JSON.parseObject(reply).getString("code"))) {
            throw new IllegalStateException(reply);
        }
        return reply;
    }
}
