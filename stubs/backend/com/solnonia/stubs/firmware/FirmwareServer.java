/*
 * Stands in for the tracker vendor's firmware server, which can't be had. It listens on 127.0.0.1:
 * GET .../fw (any API and stage path, any query) answers the firmware list set with offer() as JSON
 * ("[]", no update, until one is offered), and GET /files/<name> answers the bytes set with putFile().
 * The tracker SDK is pointed at it with TrackerService.setProp("service.url", "http://127.0.0.1:<port>").
 */
package com.solnonia.stubs.firmware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirmwareServer {
    private final HttpServer server;
    private volatile String firmwareJson = "[]";
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private FirmwareServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static FirmwareServer start(int port) throws IOException {
        return new FirmwareServer(port);
    }

    public static void main(String[] args) throws IOException {
        FirmwareServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18081);
        System.out.println("Firmware server listening on 127.0.0.1:" + s.getPort());
    }

    /** The list answered from now on, e.g. [{"model":"PT30","versionLabel":"1.2","versionLevel":12,"url":"127.0.0.1:18081/files/fw.bin","type":1}]. */
    public void offer(String json) {
        firmwareJson = json;
    }

    public void putFile(String name, byte[] content) {
        files.put(name, content);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.endsWith("/fw")) {
            body = firmwareJson.getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/")) {
            body = files.get(path.substring("/files/".length()));
        }
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
