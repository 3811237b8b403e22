/*
 * Callback contract: each implementation handles one request given its HttpExchange.
 */
package com.server.core;

import com.sun.net.httpserver.HttpExchange;

public interface PathExecutor {

    void Execute(HttpExchange exchange);

}
