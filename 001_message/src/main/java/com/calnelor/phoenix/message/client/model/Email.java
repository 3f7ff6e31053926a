/*
 * Request body of the email operation, bound from JSON and read field by field by EmailSender when
 * it builds the MIME message.
 */
package com.calnelor.phoenix.message.client.model;

import java.util.List;

/**
 * An email to send. {@code from} is the sender's address (null: message.email.default-from);
 * {@code attachments} are OSS keys of stored files.
 */
public class Email {

    private String from;

    /**
     * Each Mailbox becomes one To recipient, in list order; a malformed address is refused with
     * "to error: " plus that address, as the test shows.
     */
    private List<Mailbox> to;

    /**
     * Null leaves the Cc header unset; each entry becomes one Cc recipient.
     */
    private List<Mailbox> cc;

    private List<Mailbox> bcc;

    /**
     * Null or empty sends no Reply-To; otherwise every entry becomes a Reply-To address.
     */
    private List<Mailbox> reply;

    private String subject;

    /**
     * Sent as the plain-text body, which is the first part when attachments make the message
     * multipart.
     */
    private String text;

    /**
     * Null or empty gives a single-part message; any key makes it multipart/mixed, with one
     * attachment per key in list order.
     */
    private List<String> attachments;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public List<Mailbox> getTo() {
        return to;
    }

    public void setTo(List<Mailbox> to) {
        this.to = to;
    }

    public List<Mailbox> getCc() {
        return cc;
    }

    public void setCc(List<Mailbox> cc) {
        this.cc = cc;
    }

    public List<Mailbox> getBcc() {
        return bcc;
    }

    public void setBcc(List<Mailbox> bcc) {
        this.bcc = bcc;
    }

    public List<Mailbox> getReply() {
        return reply;
    }

    public void setReply(List<Mailbox> reply) {
        this.reply = reply;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
}
