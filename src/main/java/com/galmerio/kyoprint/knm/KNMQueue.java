package com.galmerio.kyoprint.knm;

import java.io.Serializable;

/**
 * A netManager print queue: its name and the address that takes its jobs. A queue with no
 * address is a dummy (none chosen).
 */
public class KNMQueue implements Serializable {
    private static final long serialVersionUID = 1L;

    private String queueName;
    private String ip;

    public KNMQueue(String queueName, String ip) {
        this.queueName = queueName;
        this.ip = ip;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getIP() {
        return ip;
    }

    public boolean isDummy() {
        return ip == null || ip.isEmpty();
    }
}
