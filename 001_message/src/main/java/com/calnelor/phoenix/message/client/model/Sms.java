package com.calnelor.phoenix.message.client.model;

import java.util.Map;

/**
 * An SMS to send from a provider-side template: the template's code and the values of its
 * parameters.
 */
public class Sms {

    private String mobile;

    private String templateCode;

    private Map<String, String> templateParam;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public Map<String, String> getTemplateParam() {
        return templateParam;
    }

    public void setTemplateParam(Map<String, String> templateParam) {
        this.templateParam = templateParam;
    }
}
