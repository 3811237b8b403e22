/*
 * Startup helpers for the server: a console banner, a port probe, optional UPnP forwarding,
 * browser launch, and registration of each file under the configured resources location as a GET
 * route on ServerConfig.handler. ServerStarting runs these steps in order, so the static routes
 * exist before Main binds the HttpServer. Static files are found by scanning the running jar or,
 * when that fails, by walking the classpath directory. Each file is routed to a whole-file
 * responder or a ranged video responder, chosen by its guessed content type. The class also holds
 * the query-string parser and the Range header parser.
 */
package com.server;

import com.dosse.upnp.UPnP;
import com.server.core.ServerConfig;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

public class Utils {

    /**
     * Uses the platform Desktop browser when available, otherwise launches Firefox from a fixed
     * Unix path; failures are only printed.
     */
    private static void openBrowser() {
        String url = "http://localhost:" + ServerConfig.port;
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec("/usr/bin/firefox -new-window " + url);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean ServerStarting() throws UnknownHostException {
        System.out.print("\u001b[1;92m");
        System.out.println("   _____                 __                   _________                        "+"\u001b[1;33m"+ServerConfig.version);
        System.out.println("\u001b[1;92m"+"  /     \\   ____   _____/  |_  ____ ________ /   _____/ ______________  __ ___________ ");
        System.out.println(" /  \\ /  \\ /  _ \\_/ __ \\   __\\/ __ \\\\___   / \\_____  \\_/ __ \\_  __ \\  \\/ // __ \\_  __ \\");
        System.out.println("/    Y    (  <_> )  ___/|  | \\  ___/ /    /  /        \\  ___/|  | \\/\\   /|  ___/|  | \\/");
        System.out.println("\\___/ \\_  /\\____/ \\___  >__|  \\___  >_____ \\/_______  /\\___  >__|    \\_/  \\___  >__|   ");
        System.out.println("        \\/            \\/          \\/      \\/        \\/     \\/                 \\/       ");
        System.out.print("\u001b[1;97m");
        System.out.println("Starting the development server...");
        // probe whether the port is free before the real server binds it
        try (ServerSocket serverSocket = new ServerSocket(ServerConfig.port)){} catch (IOException ioException) {
            return false;
        }
        // Any existing mapping for this port is removed first, so the mapping opened below is a
        // fresh one.
        if(ServerConfig.portForwardRemotely && UPnP.isMappedTCP(ServerConfig.port)) {
            UPnP.closePortTCP(ServerConfig.port);
        }
        String ip = null;
        // With forwarding on, the router port is opened, a shutdown hook closes it when the JVM
        // exits, and the external address is kept for the Remote line; otherwise ip stays null and
        // that line is left out.
        if (ServerConfig.portForwardRemotely && UPnP.isUPnPAvailable()) {
            UPnP.openPortTCP(ServerConfig.port);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                System.out.println("\u001b[1;31m" + "Server shutting down..." + "\u001b[0m" + "\n");
                UPnP.closePortTCP(ServerConfig.port);
            }, "Shutdown-thread"));
            ip = UPnP.getExternalIP();
        }
        System.out.println("\u001b[0m");
        System.out.println("Exposing static resources under " + "\u001b[4;34m" + "/resources" + "\u001b[0;34m" + ":");
        // Must run before Main creates the server so the static GET routes are already in the
        // handler's table.
        ExposeStaticResources();
        PrintServerFinishStarting(ip);
        if(ServerConfig.openUrlInBrowser) {
            openBrowser();
        }
        return true;
    }

    private static void PrintServerFinishStarting(String ip) throws UnknownHostException {
        String portString = "";
        if(ServerConfig.port != 80) {
            portString =":" + ServerConfig.port;
        }
        System.out.println("\u001b[0m");
        System.out.println("You can now view the server in the browser.\n");
        System.out.print("\u001b[1;36m");
        System.out.println("  Local:            "+"\u001b[0m"+"\u001b[0;34m"+"http://localhost"+ portString);
        System.out.print("\u001b[1;36m");
        System.out.println("  On Your Network:  "+"\u001b[0m"+"\u001b[0;34m"+"http://"+InetAddress.getLocalHost().getHostAddress()+ portString);
        System.out.print("\u001b[1;36m");
        System.out.println("  On Your Machine:  "+"\u001b[0m"+"\u001b[0;34m"+"http://"+InetAddress.getLocalHost().getHostName()+ portString);
        if(ip != null) {
            System.out.print("\u001b[1;36m");
            System.out.println("  Remote:           "+"\u001b[0m"+"\u001b[0;34m"+"http://"+ip+ portString);
        }
        System.out.println("\u001b[0m");
    }

    /**
     * Prints file names only, depth-first; a non-directory argument prints nothing.
     */
    private static void listFiles(File folder) {
       if(!folder.isDirectory()) {
           return;
       }
        for( final File fileEntry : folder.listFiles()) {
            if ( fileEntry.isDirectory() ) {
                listFiles(fileEntry);
            } else {
                System.out.println( fileEntry.getName() );
            }
        }
    }

    // exposes the entries under "resources" of the running jar, or of the classpath folder when not run from a jar
    private static void ExposeStaticResources() {
        JarFile jf = null;
        try {
              // With R as the configured resources name, inside a jar the URL path looks like
              // file:/dir/app.jar!/R. Its parent is file:/dir/app.jar!, and the regex strips the !
              // and the file: prefix (also in its backslash form), leaving /dir/app.jar. Outside a
              // jar this names a directory, JarFile fails with IOException, and the catch branch
              // runs instead.
              String jarPath = new File(Main.class.getClassLoader().getResource(ServerConfig.resources).getPath()).getParent().replaceAll("(!|file:\\\\|file:)", "");
            jf = new JarFile(jarPath);
            Enumeration<JarEntry> entries = jf.entries();
            LinkedHashMap<String,String> staticFiles = new LinkedHashMap<>();
            while (entries.hasMoreElements()) {
                JarEntry je = entries.nextElement();
                // Jar entry names are already slash-separated classpath names, so they work
                // directly with getResourceAsStream in the route handlers.
                if (je.getName().startsWith(ServerConfig.resources) && !je.isDirectory()) {
                    String contentType = getContentTypeFromFileName(je.getName());
                    // A null content type counts as a non-video file.
                    if (contentType == null || !contentType.contains("video")) {
                        ExposeStaticFiles(je.getName(), je.getSize());
                    } else {
                        ExposeStaticVideos(je.getName(), je.getSize());
                    }
                    // LinkedHashMap keeps the jar's entry order for the printed listing.
                    staticFiles.put(je.getName(),contentType);
                }
            }
            // Both widths are measured over all collected entries so the printed columns line up.
            int max = getMax(staticFiles);
            int fileNameLength = getMaxFileNameLength(staticFiles);
            for (Map.Entry<String, String> staticFile : staticFiles.entrySet()) {
                PrintResources(staticFile.getKey(),staticFile.getValue(),fileNameLength,max);
            }
        }  catch (IOException ex) {
            try {
                // Takes the first classpath root that has the resources location and walks it as a
                // directory.
                URL resource = Utils.class.getClassLoader().getResources(ServerConfig.resources).nextElement();
                File folder = new File(resource.getPath());
                if(folder.isDirectory()) {
                    LinkedHashMap<String,String> staticFiles = new LinkedHashMap<>();
                    listStaticFiles(folder,staticFiles);
                    int max = getMax(staticFiles);
                    int fileNameLength = getMaxFileNameLength(staticFiles);
                    for (Map.Entry<String, String> staticFile : staticFiles.entrySet()) {
                        PrintResources(staticFile.getKey(),staticFile.getValue(),fileNameLength,max);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                // jf is still null when the jar could not be opened; the catch-all absorbs that as
                // well as any close failure.
                jf.close();
            } catch (Exception e) { }
        }
    }

    private static void listStaticFiles(File folder, LinkedHashMap<String,String> staticFiles) {
        for( final File fileEntry : folder.listFiles()) {
            if ( fileEntry.isDirectory() ) {
                listStaticFiles(fileEntry,staticFiles);
            } else {
                // The doubled separator is used as a regex: on Windows it matches one backslash,
                // so C:\b\R\a.png becomes C:/b/R/a.png; on Unix it only collapses double slashes.
                String fullPath = fileEntry.getAbsolutePath().replaceAll(File.separator+File.separator,"/");
                // Cutting from the last occurrence of the resources name gives a
                // classpath-relative name such as R/img/a.png, the same form as a jar entry.
                int lastIndex = fullPath.lastIndexOf(ServerConfig.resources);
                String path = fullPath.substring(lastIndex,fullPath.length());
                String contentType = getContentTypeFromFileName(path);
                if(contentType == null || !contentType.contains("video")) {
                    ExposeStaticFiles(path,fileEntry.length());
                } else {
                    ExposeStaticVideos(path,fileEntry.length());
                }
                staticFiles.put(path,contentType);
            }
        }
    }

    // serves videos in chunks of at most 10 MB according to the Range header
    private static void ExposeStaticVideos(String path,Long length) {
        // The route is / plus the classpath name; length was captured at registration and is
        // reported as the total size.
        ServerConfig.handler.get("/" + path, http -> {
            http.getResponseHeaders().set("Content-Type", getContentTypeFromFileName(path));
            http.getResponseHeaders().set("Accept-Ranges", "bytes");
            try {
                List<String> ranges = http.getRequestHeaders().get("Range");
                if (ranges != null) {
                    int start = getRange(ranges);
                    // end is inclusive: start plus byteLimit, clamped to the last byte. E.g.
                    // length 1000 and start 200, with a limit above 800, give end 999, size 800
                    // and Content-Range bytes 200-999/1000.
                    int end = start + ServerConfig.byteLimit;
                    if (end >= length) {
                        end = Math.toIntExact(length - 1);
                    }
                    int size = end - start + 1;
                    http.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
                    http.getResponseHeaders().set("Content-Length", size + "");
                    // Each request reopens the resource, skips to start and copies byte by byte
                    // until size bytes are filled or the stream ends.
                    InputStream in = Main.class.getClassLoader().getResourceAsStream(path);
                    byte[] bytes = new byte[size];
                    int b, i = 0;
                    in.skip(start);
                    while ((b = in.read()) != -1 && i < size) {
                        bytes[i] = (byte) b;
                        i++;
                    }
                    in.close();
                    http.sendResponseHeaders(206, size);
                    OutputStream os = http.getResponseBody();
                    os.write(bytes);
                    os.close();
                } else {
                    // Without a Range header the reply is an empty 206, so data is only sent in
                    // answer to ranged requests.
                    http.getResponseHeaders().set("Content-Length", "0");
                    http.sendResponseHeaders(206, 0);
                    OutputStream os = http.getResponseBody();
                    os.write(("").getBytes(StandardCharsets.UTF_8));
                    os.close();
                }
            } catch (IOException e) {
                // On an I/O failure the exchange is closed without sending a status.
                http.close();
            }
        });
    }

    /**
     * Serves the whole file with status 200, buffered into an array sized from the length recorded
     * when the route was registered.
     */
    private static void ExposeStaticFiles(String path, Long length) {
        ServerConfig.handler.get("/" + path, http -> {
            try {
                String contentType = getContentTypeFromFileName(path);
                // The header is left out when no type can be guessed.
                if (contentType != null) {
                    http.getResponseHeaders().set("Content-Type", contentType);
                }
                InputStream in = Main.class.getClassLoader().getResourceAsStream(path);
                byte[] bytes = new byte[Math.toIntExact(length)];
                int b, i = 0;
                while ((b = in.read()) != -1) {
                    bytes[i] = (byte) b;
                    i++;
                }
                in.close();
                http.sendResponseHeaders(200, length);
                OutputStream os = http.getResponseBody();
                os.write(bytes);
                os.close();
            } catch (IOException e) {
                http.close();
            }
        });
    }

    private static void PrintResources(String path,String contentType,int fileNameLength,int max) {
        // The route column adds 14 characters beyond the path: "[ " (2), the underline escape (7),
        // "/" (1) and the reset escape (4), so padding to max+14 keeps the columns aligned.
        max+=14;
        char arrow = '\u00bb';
        // Columns: the file name padded to the longest name, the arrow and method, the bracketed
        // route padded as above, then the content type, which prints as null when unknown.
        System.out.format("%s%-"+fileNameLength+"s%s%-"+max+"s%s","\u001B[1;32mstatic resource : \u001B[1;92m",path.substring(path.lastIndexOf("/")+1),"\u001b[1;31m"+" "+arrow+" "+"\u001b[1;92m"+"HTTP"+"\u001b[1;33m"+" GET "+"\u001b[0m","[ "+"\u001b[4;34m"+"/"+path+"\u001b[0m"," ] "+"\u001b[1;93m"+contentType+"\n");
    }

    private static String getContentTypeFromFileName(String fileName) {
        // Three tiers: the JDK's extension table, then Files.probeContentType on the name, then
        // hard-coded .js and .rar types; any other unknown name returns null.
        String contentType = URLConnection.guessContentTypeFromName(fileName);

        if (contentType == null) {
            try {
                contentType = Files.probeContentType(new File(fileName).toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (contentType == null) {
                if (fileName.endsWith(".js")) {
                    contentType = "application/javascript";
                } else if (fileName.endsWith(".rar")) {
                    contentType = "application/x-rar-compressed";
                }
            }
        }
        return contentType;
    }

    /**
     * Splits on & and then on the first =, with no URL decoding. A key without = maps to an empty
     * string, and a repeated key keeps its first value: a=1&b&a=2=3 gives a=1 and an empty b. An
     * empty query yields one empty key.
     */
    public static Map<String,String> getQuery(String query) {
        return Arrays.stream(query.split("&"))
                .map(param -> param.split("=", 2))
                .collect(Collectors.toMap(key -> key[0], value -> value.length > 1 ? value[1] : "", (first, second) -> first));
    }

    /**
     * Length of the longest full classpath name, used to pad the route column.
     */
    private static int getMax(LinkedHashMap<String, String> staticFiles) {
        int max = 0;
        for (Map.Entry<String, String> staticFile : staticFiles.entrySet()) {
            if(staticFile.getKey().length() > max) {
                max = staticFile.getKey().length();
            }
        }
        return max;
    }

    /**
     * Length of the longest name after the last slash, used to pad the file-name column.
     */
    private static int getMaxFileNameLength(LinkedHashMap<String, String> staticFiles) {
        int max = 0;
        for (Map.Entry<String, String> staticFile : staticFiles.entrySet()) {
            String path = staticFile.getKey();
            path = path.substring(path.lastIndexOf("/")+1);
            if(path.length() > max) {
                max = path.length();
            }
        }
        return max;
    }

    // start offset of a "bytes=start-end" header
    private static int getRange(List<String> ranges) {
        if(ranges == null) {
            return 0;
        }
        String range = ranges.get(0);
        // Reads only the text between = and the first dash: bytes=500-999 and bytes=500- both give
        // 500, and the end is ignored. A suffix form like bytes=-500 leaves an empty string, so
        // parseInt throws NumberFormatException.
        return Integer.parseInt(range.substring(range.indexOf("=") + 1, range.indexOf("-")));
    }


}
