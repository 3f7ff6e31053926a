/*
 * Maps one row of the WeChat send log: the template request, with its nested objects flattened to
 * strings, plus the API reply and the outcome. The test finds rows by touser.
 */
package com.calnelor.phoenix.message.repository.model;

/** One row of t_weixin_send_log: one send attempt and whether it succeeded. */
public class TWeixinSendLogEntity {

    private Long id;

    private String touser;

    private String templateId;

    private String url;

    /**
     * The request's Miniprogram (appid and page path), held as one string.
     */
    private String miniprogram;

    /**
     * The request's template data object, held as one string.
     */
    private String data;

    /**
     * The WeChat API reply; the test prints it when success is not true.
     */
    private String response;

    private Boolean success;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getMiniprogram() {
        return miniprogram;
    }

    public void setMiniprogram(String miniprogram) {
        this.miniprogram = miniprogram;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
