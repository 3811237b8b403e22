/*
 * Enumerates the standard HTTP request methods, plus an extra ALL constant.
 */
package com.server.core;

public enum HttpMethod {

    GET,
    POST,
    PUT,
    DELETE,
    HEAD,
    CONNECT,
    OPTIONS,
    TRACE,
    PATCH,
    ALL

}
