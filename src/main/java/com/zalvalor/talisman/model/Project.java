/*
 * Holds one project entry, built either from a discovered DNS-SD service record or by Gson from
 * JSON, and written back to JSON with Gson. The fields ip, hostname, username, port, whitelist and
 * server_type have no setter or constructor parameter, so in this code they get values only when
 * fromJSON parses a document that contains them.
 */
package com.zalvalor.talisman.model;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

import javax.jmdns.ServiceInfo;

public class Project implements Serializable {
    private static final String TAG = Project.class.getSimpleName();

    private String name;
    private String workspace;
    private String ip;
    private String hostname;
    private String username;
    private String port;
    private final String detail;
    private List<String> whitelist;
    private int server_type;

    public Project(String _name, String _workspace, String _detail) {
        name = _name;
        workspace = _workspace;
        detail = _detail;
    }

    /**
     * The service name becomes the project name, the TXT property "ws" the workspace, and the "u"
     * property plus the service domain are joined into the parenthesised detail text.
     */
    public static Project valueOf(ServiceInfo sInfo) {
        Log.d(TAG, "Service Information " + sInfo);
        String name = sInfo.getName();
        String workspace = sInfo.getPropertyString("ws");
        String detail = "(" + sInfo.getPropertyString("u") + " on " + " " + sInfo.getDomain() + ")";

        return new Project(name, workspace, detail);
    }

    /**
     * Parsing an empty JSON object gives a Project whose object fields are all null and whose
     * server_type is 0.
     */
    public static Project emptyProject() {
        return Project.fromJSON("{}");
    }

    /**
     * Gson writes each non-static field under its Java name, so JSON keys are spelled like the
     * fields, for example server_type; fromJSON reads the same shape back.
     */
    public String toJSON() {
        return new Gson().toJson(this);
    }

    public static Project fromJSON(String json) {
        return new Gson().fromJson(json, Project.class);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public String getDetail() {
        return detail;
    }

    public String getIp() {
        return ip;
    }

    public String getHostname() {
        return hostname;
    }

    public String getUsername() {
        return username;
    }

    public String getPort() {
        return port;
    }

    public int getServerType() {
        return server_type;
    }

    public List<String> getWhiteList(){ return whitelist;}
}
