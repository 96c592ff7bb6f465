/*
 * Wraps one JmDNS instance for mDNS service discovery: open() creates it, the lookup and listener
 * methods use it, and close() shuts it down and drops the reference. Every other method
 * dereferences jmDNS, so it must be called between open() and close().
 */
package com.zalvalor.talisman.repository;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public abstract class NetworkServiceRepository {

    private static final String TAG = "NetworkServiceRepository";

    private JmDNS jmDNS;

    /**
     * Results are concatenated in the order of the given types, and a service matching several
     * types is added once per type.
     */
    protected List<ServiceInfo> getNetworkServices(List<String> availableServices) {
        List<ServiceInfo> result = new ArrayList<>();
        for (String currentServiceType: availableServices) {
            Log.d(TAG, "Listing available service for service type : " + currentServiceType);
            for (ServiceInfo serviceInfo : jmDNS.list(currentServiceType)) {
                Log.d(TAG, "Service found : " + serviceInfo.getName());
                result.add(serviceInfo);
            }
        }

        return result;
    }

    protected List<ServiceInfo> getNetworkServices(String service) {
        return getNetworkServices(Collections.singletonList(service));
    }

    public void addServiceListener(String serviceType, ServiceListener listener) {
        jmDNS.addServiceListener(serviceType, listener);
    }

    public void removeServiceListener(String serviceType, ServiceListener listener) {
        jmDNS.removeServiceListener(serviceType, listener);
    }

    protected void open() throws IOException {
        jmDNS = JmDNS.create();
    }

    protected void close() throws IOException {
        jmDNS.close();
        jmDNS = null;
    }

}
