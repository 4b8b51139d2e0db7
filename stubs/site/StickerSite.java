package site;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the sticker site at StickerContentProvider.serverUrl: serves the files of a data folder
 * (stubs/data) over HTTP on a loopback port and answers 404 for anything else.
 * Alone, from the project's root: java stubs/site/StickerSite.java [port]
 */
public class StickerSite {

    public static HttpServer start(Path data, int port) throws IOException {
        Path root = data.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "Not Found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(Paths.get("stubs/data"), port);
        System.out.println("Sticker site stand-in on http://localhost:" + port);
    }
}
