/*
 * Maps one row of the email send log: the request's fields flattened to strings plus the outcome.
 * The test finds a row by its unique subject through TEmailSendLogExample and then checks success.
 */
package com.calnelor.phoenix.message.repository.model;

/** One row of t_email_send_log: one send attempt and whether it succeeded. */
public class TEmailSendLogEntity {

    private Long id;

    /**
     * The from address recorded for the attempt, held as one string.
     */
    private String froms;

    /**
     * tos, ccs, bccs and replies each hold one of the Email's Mailbox lists as a single string
     * column.
     */
    private String tos;

    private String ccs;

    private String bccs;

    private String replies;

    /**
     * The query column of TEmailSendLogExample.andSubjectEqualTo; only a unique subject picks out
     * a single row.
     */
    private String subject;

    private String texts;

    /**
     * The Email's attachment keys, kept together in one string.
     */
    private String ossKeys;

    /**
     * Boxed, so it reads null when unset; the test's assertTrue fails on both null and false.
     */
    private Boolean success;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFroms() {
        return froms;
    }

    public void setFroms(String froms) {
        this.froms = froms;
    }

    public String getTos() {
        return tos;
    }

    public void setTos(String tos) {
        this.tos = tos;
    }

    public String getCcs() {
        return ccs;
    }

    public void setCcs(String ccs) {
        this.ccs = ccs;
    }

    public String getBccs() {
        return bccs;
    }

    public void setBccs(String bccs) {
        this.bccs = bccs;
    }

    public String getReplies() {
        return replies;
    }

    public void setReplies(String replies) {
        this.replies = replies;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTexts() {
        return texts;
    }

    public void setTexts(String texts) {
        this.texts = texts;
    }

    public String getOssKeys() {
        return ossKeys;
    }

    public void setOssKeys(String ossKeys) {
        this.ossKeys = ossKeys;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
