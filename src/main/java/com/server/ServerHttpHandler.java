/*
 * Routes requests by exact path and HTTP method to registered PathExecutor callbacks. get, post
 * and redirect normalize the path and store it in a two-level map of path to method to executor,
 * keeping the first registration for each pair. handle answers the root path itself and sends 404
 * when no path or method entry matches. Otherwise it runs the executor on a new thread that logs
 * the elapsed time afterwards.
 */
package com.server;

import com.server.core.HttpMethod;
import com.server.core.PathExecutor;
import com.server.core.ServerConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServerHttpHandler implements HttpHandler {

    /**
     * Keys are normalized paths such as /ip, with a leading slash and no trailing one; the inner
     * map may hold GET, POST or the ALL wildcard.
     */
    private HashMap<String, HashMap<HttpMethod, PathExecutor>> paths = new HashMap<>();

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        long start = System.currentTimeMillis();
        // getPath excludes the query string, so /ip?x=1 is looked up as /ip.
        String path = httpExchange.getRequestURI().getPath();
        if(path.equals("/")) {
            simpleBaseResponse(httpExchange);
            return;
        }
        path.replace("/","");
        // The raw request path is the lookup key, so it has to match the normalized form exactly.
        Map<HttpMethod, PathExecutor> executorMap = paths.get(path);
        if(executorMap == null) {
            simpleNotFoundResponse(httpExchange);
            return;
        }
        // An exact method entry wins, otherwise the ALL entry used by redirect applies; valueOf
        // throws IllegalArgumentException for a method name with no HttpMethod constant.
        PathExecutor executor = executorMap.getOrDefault(HttpMethod.valueOf(httpExchange.getRequestMethod()), executorMap.get(HttpMethod.ALL));
        if(executor == null) {
            simpleNotFoundResponse(httpExchange);
            return;
        }
        String query = httpExchange.getRequestURI().getQuery();
        Map<String, String> queryMap = null;
        if(query != null) {
            queryMap = Utils.getQuery(query);
        }
        // each matched request runs on its own thread
        Thread thread = new Thread(() -> {
            // The executor must send the response and close the exchange itself; the logged time
            // starts when handle was entered, so it includes thread start-up.
            executor.Execute(httpExchange);
            PrintHttpMethodDetails(httpExchange, System.currentTimeMillis() - start);
        });
        thread.start();
    }

    private void PrintHttpMethodDetails(HttpExchange http, Long time) {
        System.out.println("["+ServerConfig.DATE_FORMAT.format(new Date())+"] "+time+"ms");
    }

    /**
     * Null or empty arguments are silently ignored; registering / is accepted but never
     * dispatched, because handle answers / itself.
     */
    public void get(String path, PathExecutor executor) {
        if(path == null || executor == null) {
            return;
        }
        if(path.equals("")) {
            return;
        }
        path = verifyPath(path);
        addHttpMethod(path,HttpMethod.GET,executor);
    }

    public void post(String path, PathExecutor executor) {
        if(path == null || executor == null) {
            return;
        }
        if(path.equals("")) {
            return;
        }
        path = verifyPath(path);
        addHttpMethod(path,HttpMethod.POST,executor);
    }

    /**
     * Registers under ALL, so every method on path gets a 302 with no body that points at the
     * normalized toPath.
     */
    public void redirect(String path, String toPath) {
        if(path == null || toPath == null) {
            return;
        }
        if(path.equals("") || toPath.equals("")) {
            return;
        }
        path = verifyPath(path);
        toPath = verifyPath(toPath);
        // A separate copy is needed because toPath is reassigned, and the lambda can only capture
        // effectively final locals.
        String location = toPath;
        addHttpMethod(path,HttpMethod.ALL,http -> {
            try {
                http.getResponseHeaders().set("Location", location);
                http.sendResponseHeaders(302, -1);
                http.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }


    // the first executor registered for a path and method wins
    private void addHttpMethod(String path, HttpMethod method, PathExecutor executor) {
        // E.g. redirect on /a followed by get on /a keeps both, since they use ALL and GET, while
        // two get calls on /a keep only the first executor.
        if(!paths.containsKey(path)) {
            HashMap<HttpMethod, PathExecutor> map = new HashMap<>();
            map.put(method, executor);
            paths.put(path, map);
        } else {
            HashMap<HttpMethod, PathExecutor> map = paths.get(path);
            if(!map.containsKey(method)) {
                map.put(method, executor);
            }
        }
    }

    /**
     * Removes one trailing slash and adds a missing leading one: ip/ becomes /ip, / becomes empty
     * and then / again, and a// loses only one slash to become /a/.
     */
    private String verifyPath(String path) {
        if(path.endsWith("/")) {
            path = path.substring(0,path.length()-1);
        }
        if(!path.startsWith("/")) {
            path = "/"+path;
        }
        return path;
    }


    private void simpleBaseResponse(HttpExchange http) throws IOException {
        http.getResponseHeaders().set("Content-Type", "text/html");
        byte[] bytes = ("<center><h1>Server is Working...</h1></center>").getBytes(StandardCharsets.UTF_8);
        http.sendResponseHeaders(200, bytes.length);
        OutputStream os = http.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /**
     * Same layout as the root page but with status 404; used both when the path is unknown and
     * when the method is unknown.
     */
    private void simpleNotFoundResponse(HttpExchange http) throws IOException {
        http.getResponseHeaders().set("Content-Type", "text/html");
        byte[] bytes = ("<center><h1>404 Not Found</h1></center>").getBytes(StandardCharsets.UTF_8);
        http.sendResponseHeaders(404, bytes.length);
        OutputStream os = http.getResponseBody();
        os.write(bytes);
        os.close();
    }


}
