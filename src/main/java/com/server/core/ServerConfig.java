/*
 * Holds process-wide server settings as static fields, so any class reads them without creating an
 * instance.
 */
package com.server.core;

import com.server.ServerHttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;

public class ServerConfig {

    /**
     * Starts null because nothing here creates the server, so code that reads it must check first.
     */
    public static HttpServer server = null;
    public static final ServerHttpHandler handler = new ServerHttpHandler();

    /**
     * Not final, so it can be reassigned before binding; 65535 is the highest valid TCP port.
     */
    public static int port = 65535;
    public static final String resources = "resources";
    public static final String context = "/";
    /**
     * Ten million bytes; the underscores are only digit separators.
     */
    public static final int byteLimit = 10_000_000;
    public static final String version = "(v1.0.0)";
    public static final boolean openUrlInBrowser = false;
    public static final boolean portForwardRemotely = true;
    /**
     * Where the /game handler asks for the server's public address; the IP_LOOKUP_URL environment variable overrides it.
     */
    public static String ipLookupUrl = "https://api.ipify.org?format=json";
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

}
