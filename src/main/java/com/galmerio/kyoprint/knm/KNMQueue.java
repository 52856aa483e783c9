package com.galmerio.kyoprint.knm;

/**
 * A print queue of the netManager server that the user may print to, and the address of the
 * printer behind it.
 */
public class KNMQueue {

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

    // Like a dummy Printer, a queue with neither a name nor an address stands for "no queue".
    public boolean isDummy() {
        return (queueName == null || queueName.isEmpty()) && (ip == null || ip.isEmpty());
    }
}
