/*
 * Request body of the WeChat template operation, bound from JSON; touser later identifies the
 * attempt in the WeChat send log.
 */
package com.calnelor.phoenix.message.client.model;

/**
 * A WeChat template message: the receiver's openid, the template, an optional link or mini
 * program to open, and the template's data (keyword to {value, color}).
 */
public class WeixinTemplate {

    /**
     * The receiver's openid; the test looks the send log row up by this value through
     * andTouserEqualTo.
     */
    private String touser;

    private String templateId;

    /**
     * Optional link the message opens; null leaves it out.
     */
    private String url;

    private Miniprogram miniprogram;

    /**
     * Typed as Object so any JSON object shape binds, e.g. {"first":{"value":"hi"}}; a request
     * without data is refused with "data error".
     */
    private Object data;

    public String getTouser() {
        return touser;
    }

    public void setTouser(String touser) {
        this.touser = touser;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Miniprogram getMiniprogram() {
        return miniprogram;
    }

    public void setMiniprogram(Miniprogram miniprogram) {
        this.miniprogram = miniprogram;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Mini program to open from the message: its appid and the page path inside it.
     */
    public static class Miniprogram {

        private String appid;

        private String pagepath;

        public String getAppid() {
            return appid;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public String getPagepath() {
            return pagepath;
        }

        public void setPagepath(String pagepath) {
            this.pagepath = pagepath;
        }
    }
}
