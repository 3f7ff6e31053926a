package com.calnelor.phoenix.message.client.model;

/**
 * One mail address, with the display name shown beside it (may be null).
 */
public class Mailbox {

    private String address;

    private String name;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
