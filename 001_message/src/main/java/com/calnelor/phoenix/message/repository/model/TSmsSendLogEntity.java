/*
 * Maps one row of the SMS send log: the request, the sender that handled it, the provider's reply
 * and the outcome. Rows are found by mobile through TSmsSendLogExample.
 */
package com.calnelor.phoenix.message.repository.model;

/** One row of t_sms_send_log: one send attempt and whether it succeeded. */
public class TSmsSendLogEntity {

    private Long id;

    private String mobile;

    private String templateCode;

    /**
     * The Sms's parameter map, held as one string column.
     */
    private String templateParam;

    /**
     * The handling AbstractSmsSender's getName(); a request naming no sender gets "http", the
     * HttpSmsSender default.
     */
    private String sender;

    /**
     * The provider's reply text; on a refusal it still holds the reply, e.g. one containing
     * PARAM_MISMATCH.
     */
    private String response;

    /**
     * Boxed, so null when unset; a refused send stores false, which the test checks with
     * assertEquals(false, ...).
     */
    private Boolean success;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public String getTemplateParam() {
        return templateParam;
    }

    public void setTemplateParam(String templateParam) {
        this.templateParam = templateParam;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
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
