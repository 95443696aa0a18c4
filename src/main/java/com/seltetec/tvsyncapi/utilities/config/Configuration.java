/*
 * Holds the parsed service configuration: the host, the plain and TLS ports, and one QueryConfig
 * per query type, all read through final getters.
 */
package com.seltetec.tvsyncapi.utilities.config;

import com.seltetec.tvsyncapi.TVSYNCQueryType;

import java.util.Map;

/**
 * Fields are filled by ConfigParser; port and sslPort default to 80 and 443 there.
 */
public final class Configuration implements Cloneable {
    String host;
    int port;
    int sslPort;
    Map<TVSYNCQueryType, QueryConfig> queries;

    public final String getHost() { return host; }

    public final int getPort() { return port; }

    public final int getSslPort() { return sslPort; }

    /**
     * Returns null for a query type that the configuration file did not list.
     */
    public final QueryConfig getQuery(TVSYNCQueryType queryType) {
        // queries must have been filled in before this is called; with a null map this throws
        // NullPointerException.
        return queries.get(queryType);
    }

    public final String toString() {
        // The query map is appended after a line break, using the map's own toString.
        return String.format("Configuration -> host:%s port:%d sslport:%d\n%s", host, port, sslPort, queries.toString());
    }
}
