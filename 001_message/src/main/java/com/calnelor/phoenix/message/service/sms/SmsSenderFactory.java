package com.calnelor.phoenix.message.service.sms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Finds an SMS sender by name among the sender beans; null names the default sender
 * (message.sms.default-sender).
 */
@Component
public class SmsSenderFactory {

    private final Map<String, AbstractSmsSender> senders = new HashMap<>();

    @Value("${message.sms.default-sender:" + HttpSmsSender.NAME + "}")
    private String defaultSender;

    public SmsSenderFactory(List<AbstractSmsSender> senders) {
        for (AbstractSmsSender sender : senders) {
            this.senders.put(sender.getName(), sender);
        }
    }

    public AbstractSmsSender getSender(String name) {
        AbstractSmsSender sender = senders.get(name == null ? defaultSender : name);
        if (sender == null) {
            throw new IllegalArgumentException("no sms sender named " + (name == null ? defaultSender : name));
        }
        return sender;
    }
}
