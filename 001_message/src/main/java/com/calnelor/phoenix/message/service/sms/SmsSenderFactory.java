package com.calnelor.phoenix.message.service.sms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Finds an SMS sender by name among the sender beans; null names the default sender, the one
 * posting to the SMS provider of the settings.
 */
@Component
public class SmsSenderFactory {

    private final Map<String, AbstractSmsSender> senders = new HashMap<>();

    public SmsSenderFactory(List<AbstractSmsSender> senders) {
        for (AbstractSmsSender sender : senders) {
            this.senders.put(sender.getName(), sender);
        }
    }

    public AbstractSmsSender getSender(String name) {
        AbstractSmsSender sender = senders.get(name == null ? HttpSmsSender.NAME : name);
        if (sender == null) {
            throw new IllegalArgumentException("no sms sender named " + name);
        }
        return sender;
    }
}
