/*
 * Starts the HTTP server and registers its application routes. The port comes from the first
 * argument, then the PORT environment variable, then the ServerConfig default. It is written back
 * to ServerConfig so Utils.ServerStarting probes the same port. The HttpServer is bound, with
 * ServerConfig.handler as its single context handler, only after that check succeeds. The /ip
 * routes echo the forwarded client address as HTML, and POST /game answers with the output of a
 * curl call to ServerConfig.ipLookupUrl.
 */
package com.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.server.core.ServerConfig;
import com.server.game.Player;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Main {

    public static void main(String[] args) throws Exception {
        int portFromArguments = 0;
        if(args.length > 0) {
            try {
                // An argument that is not an integer is ignored and leaves 0, which later means
                // the configured default is used.
                portFromArguments = Integer.valueOf(args[0]);
            }catch (NumberFormatException ignored) {}
        }
        // the PORT environment variable takes precedence over the argument
        if(System.getenv("PORT") != null) {
            try {
                // An unparsable PORT is ignored and the argument's value stays; e.g. argument 8080
                // with PORT=abc still gives 8080.
                portFromArguments = Integer.valueOf(System.getenv("PORT"));
            }catch (NumberFormatException ignored) {}
        }
        if(System.getenv("IP_LOOKUP_URL") != null) {
            ServerConfig.ipLookupUrl = System.getenv("IP_LOOKUP_URL");
        }
        // Zero means no usable port was given (an explicit 0 included), so the configured default
        // is used; any other value is stored back so later readers of ServerConfig.port see it.
        if(portFromArguments == 0) {
            portFromArguments = ServerConfig.port;
        } else {
            ServerConfig.port = portFromArguments;
        }
        // ServerStarting returns false when the port cannot be bound; then no server is created
        // and main returns.
        if (!Utils.ServerStarting()) {
            System.out.println("\n"+"\u001b[1;31m"+"Port "+"\u001b[1;91m"+ServerConfig.port+"\u001b[1;31m"+ " is already in use");
            System.out.println("Server shutting down..."+"\u001b[0m");
            return;
        }
        ServerConfig.server = HttpServer.create(new InetSocketAddress(ServerConfig.port), 0);
        ServerConfig.server.createContext(ServerConfig.context, ServerConfig.handler);
        // A null executor makes the HttpServer use its default executor.
        ServerConfig.server.setExecutor(null);
        ServerConfig.server.start();
        // These routes go into the shared handler's table after the server is already listening;
        // GET and POST on /ip give the same response.
        ServerConfig.handler.get("/ip", http -> {
            try {
                simpleBaseResponse(http);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        ServerConfig.handler.post("/ip", http -> {
            try {
                simpleBaseResponse(http);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        ServerConfig.handler.post("/game", http -> {
            try {
                // The whole body is buffered 8 KB at a time, then parsed as an ampersand-separated
                // key=value form.
                InputStream in = http.getRequestBody();
                http.getResponseHeaders().set("Content-Type", "application/json");
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                byte[] bytes = body.toByteArray();
                Map<String, String> query = Utils.getQuery(new String(bytes,StandardCharsets.UTF_8));
                String name = query.get("name");


                ObjectMapper mapper = new ObjectMapper();
                // The lookup runs curl through the Windows command shell, with the configured URL
                // appended to the command line.
                Process process = Runtime.getRuntime().exec("cmd /c curl " + ServerConfig.ipLookupUrl);
                BufferedReader stdInput = new BufferedReader(new
                        InputStreamReader(process.getInputStream()));

                String s, ipLookupResponse = "";
                // Output is drained before waitFor so the child cannot stall on a full pipe;
                // readLine drops line breaks, so multi-line output arrives joined into one string.
                while ((s = stdInput.readLine()) != null) {
                    System.out.println(s);
                    ipLookupResponse += s;
                }
                stdInput.close();
                // A nonzero exit is turned into an IOException, which takes the 500 path below.
                if (process.waitFor() != 0) {
                    throw new IOException("IP lookup failed with exit code " + process.exitValue());
                }
                mapper.writeValueAsString(Player.of("Sample",15, 24));

                // The body is the raw curl output under the JSON content type set earlier; its
                // UTF-8 byte count, not its character count, is the declared length.
                byte[] returnBytes = ipLookupResponse.getBytes(StandardCharsets.UTF_8);

                http.sendResponseHeaders(200, returnBytes.length);
                OutputStream os = http.getResponseBody();
                os.write(returnBytes);
                os.close();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                try {
                    // Length -1 sends headers with no body; the ignored IOException covers the
                    // case where headers were already sent.
                    http.sendResponseHeaders(500, -1);
                } catch (IOException ignored) {}
                http.close();
            }
        });
    }

    /**
     * Prints request headers in red and response headers in green to the console, then answers
     * with an HTML page echoing the method and the forwarded address.
     */
    private static void simpleBaseResponse(HttpExchange http) throws IOException {
        http.getResponseHeaders().set("Content-Type", "text/html");
        System.out.print("\u001b[0;31m");
        http.getRequestHeaders().entrySet().forEach(stringListEntry -> System.out.println(stringListEntry));
        System.out.print("\u001b[0;32m");
        http.getResponseHeaders().entrySet().forEach(stringListEntry -> System.out.println(stringListEntry));
        // the forwarded address comes from the client, so it is escaped before going into the HTML
        String forwardedFor = String.valueOf(http.getRequestHeaders().get("X-FORWARDED-FOR"))
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        // The header value is a list, so String.valueOf renders it inside square brackets, or as
        // the text null when the header is absent.
        byte[] bytes = ("<center><h1>HTTP " +http.getRequestMethod() + " Your IP Address is "+forwardedFor+"</h1></center>").getBytes(StandardCharsets.UTF_8);
        http.sendResponseHeaders(200, bytes.length);
        OutputStream os = http.getResponseBody();
        os.write(bytes);
        os.close();
    }

}
