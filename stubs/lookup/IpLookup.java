/*
 * Stand-in for the public IP lookup service, which can't be reached from here: started on a port of this machine
 * (its argument), it answers each request with {"ip":"..."}, the address of the caller as this service sees it.
 */
package lookup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class IpLookup {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", http -> {
            byte[] bytes = ("{\"ip\":\"" + http.getRemoteAddress().getAddress().getHostAddress() + "\"}").getBytes(StandardCharsets.UTF_8);
            http.getResponseHeaders().set("Content-Type", "application/json");
            http.sendResponseHeaders(200, bytes.length);
            OutputStream os = http.getResponseBody();
            os.write(bytes);
            os.close();
        });
        server.start();
    }

}
