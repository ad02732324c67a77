package com.tallelio.webcam.jmdns.impl;

import javax.jmdns.impl.DNSCache;
import javax.jmdns.impl.DNSEntry;

/**
 * Listen for updates of DNS records in the cache.
 */
public interface DNSListener {

    /**
     * Called with the cache, the current time and the changed entry.
     */
    public void updateRecord(DNSCache cache, long now, DNSEntry rec);

}
