package com.albenex.pss.manager.logic.ccaware.model.token;

/**
 * One granted SAS token and the resource it is for: the namespace and its domain (together the
 * host, for example "ns" and ".servicebus.windows.net"), the queue or topic name and, for a topic,
 * the subscription.
 */
public class SasObjectAdto {
    public String sasToken;
    public String resourceNamespace;
    public String namespaceDomain;
    public String resourceName;
    public String subscriptionName;
}
