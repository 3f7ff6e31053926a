package com.calnelor.phoenix.message.service.sms;

import com.calnelor.phoenix.message.client.model.Sms;

/**
 * One SMS provider. SmsSenderFactory finds senders by {@link #getName()}, which is also written to
 * the SMS send log.
 */
public abstract class AbstractSmsSender {

    public abstract String getName();

    /**
     * Hands the message to the provider and returns the provider's reply; throws when the provider
     * can't be reached or refuses the message.
     */
    public abstract String send(Sms sms) throws Exception;
}
