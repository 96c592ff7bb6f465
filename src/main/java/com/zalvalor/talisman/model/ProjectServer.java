/*
 * Describes a server that lists projects: its name, port, chosen IPv4 address and the projects it
 * reports. A server built from a discovered service picks the advertised IPv4 address that lies in
 * the phone's Wi-Fi subnet, falling back to the first advertised one. When no address is stored,
 * getIpAddress uses the name itself if it is a literal IP, otherwise a NetBIOS lookup. getUrl
 * turns that address into the HTTP endpoint for the project list. Equality and hashing use only
 * the name, ignoring case.
 */
package com.zalvalor.talisman.model;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.zalvalor.talisman.TalismanApplication;
import com.zalvalor.talisman.util.NetworkUtil;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.jmdns.ServiceInfo;

import jcifs.netbios.NbtAddress;

import org.apache.commons.net.util.SubnetUtils;

public class ProjectServer implements Serializable {

    private static final String PROJECTS_SERVER_GET_PATH = "/projects";

    private String name;
    private int port;
    private List<Project> projects = new ArrayList<>();
    private String ipAddress;

    private ProjectServer() {
    }

    public static ProjectServer valueOf(String name, int port) {
        ProjectServer projectServer = new ProjectServer();
        projectServer.setName(name);
        projectServer.setPort(port);
        return projectServer;
    }

    /**
     * Address selection runs in three stages: find the Wi-Fi interface's prefix, keep the first
     * advertised IPv4 address inside that subnet, else use the first advertised address.
     */
    public static ProjectServer valueOf(ServiceInfo serviceInfo) {
        ProjectServer projectServer = new ProjectServer();
        projectServer.setName(serviceInfo.getName());
        projectServer.setPort(serviceInfo.getPort());

        String configuredAddress = null;
        WifiInfo wifiInfo = ((WifiManager) TalismanApplication.getInstance()
                .getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();

        try {
            // WifiInfo reports the address as an int, which NetworkUtil.convertToLittleEndian
            // turns into the byte array InetAddress.getByAddress expects; a missing interface
            // makes the loop below throw and lands in the catch.
            InetAddress localAddress = InetAddress.getByAddress(NetworkUtil.convertToLittleEndian(wifiInfo.getIpAddress()));
            NetworkInterface netInterface = NetworkInterface.getByInetAddress(localAddress);

            for (InterfaceAddress address : netInterface.getInterfaceAddresses()) {

                if (address.getBroadcast() != null) {
                    configuredAddress = String.format("%s/%d", localAddress.getHostAddress(), address.getNetworkPrefixLength());
                    break;
                }
            }

            // If no interface address had a broadcast address, no address is stored here, and
            // getIpAddress later works from the name.
            if (configuredAddress != null) {
                SubnetUtils.SubnetInfo selectedSubnet = new SubnetUtils(configuredAddress).getInfo();

                boolean wasAddressSet = false;
                for (Inet4Address inet4Address : serviceInfo.getInet4Addresses()) {
                    if (selectedSubnet.isInRange(inet4Address.getHostAddress())) {
                        projectServer.setIpAddress(inet4Address.getHostAddress());
                        wasAddressSet = true;
                        break;
                    }
                }

                if (!wasAddressSet && serviceInfo.getInet4Addresses().length > 0) {
                    // all addresses are non-matching default to the first ones
                    projectServer.setIpAddress(serviceInfo.getInet4Addresses()[0].getHostAddress());
                }
            }
        } catch (Exception e) {
            // Couldn't match, defaulting to just the first one.
            if (serviceInfo.getInet4Addresses().length > 0) {
                // Any failure above, from the interface lookup or from SubnetUtils parsing, ends
                // here with the same first-address fallback.
                projectServer.setIpAddress(serviceInfo.getInet4Addresses()[0].getHostAddress());
            }
        }
        return projectServer;
    }

    /**
     * Blank name and port -1 mark a server with no real endpoint.
     */
    public static ProjectServer emptyProjectServer() {
        return ProjectServer.valueOf("", -1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProjectServer that = (ProjectServer) o;

        // Two servers are equal when their names match ignoring case; address, port and projects
        // are not compared.
        return name.equalsIgnoreCase(that.name);

    }

    @Override
    public int hashCode() {
        // Lower-casing with Locale.ROOT makes names that are equal ignoring case hash alike, in
        // step with equals.
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    public String toJSON() {
        return new Gson().toJson(this);
    }

    public static ProjectServer fromJSON(String json) {
        return new Gson().fromJson(json, ProjectServer.class);
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getIpAddress() {
        // A NetBIOS result is returned without being stored, and a failed lookup stores an empty
        // string, which still passes this check, so each later call repeats the lookup.
        if (ipAddress == null || ipAddress.length() == 0) {
            if(NetworkUtil.isIPv4Address(name) || NetworkUtil.isIPv6Address(name)) {
                return name;
            } else {
                try {
                    NbtAddress nbtAddress = NbtAddress.getByName(name);
                    return nbtAddress.getInetAddress().getHostAddress();
                } catch (Exception e) {
                    ipAddress = "";
                }
            }
        }
        return ipAddress;
    }

    public void setProjects(List<Project> projects) {
        // The list is stored as given, so clearProjects and getProjects act on the caller's list
        // itself.
        this.projects = projects;
    }

    public List<Project> getProjects() {
        return projects;
    }

    public void clearProjects() {
        projects.clear();
    }

    /*
     * Builds a URL used to contact the ProjectServer to get the current projects available.
     * @return The URL used to contact the ProjectServer to get projects.
     * */
    public URL getUrl() throws Exception {
        NbtAddress nbtAddress = NbtAddress.getByName(getIpAddress() == null ? getName() : getIpAddress());
        return new URL("http://" + nbtAddress.getInetAddress().getHostAddress() + ":" +
                getPort() + PROJECTS_SERVER_GET_PATH);
    }
}
