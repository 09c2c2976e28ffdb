/*
 * Stand-in for the licence servers that LicenseManager asks. It refuses every request: no licence
 * is ever granted here. It answers in the XML form that LicenseManager.parseResponse reads.
 */
package com.evtetor.vvm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LicenseServer {

    private HttpServer server;
    private final List<String> requests = new ArrayList<String>();

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/license/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The paths asked so far, such as /license/validateLicense. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        while (in.read() >= 0) {
            // the request is read whole and not needed
        }
        synchronized (this) {
            requests.add(exchange.getRequestURI().getPath());
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Response>"
                + "<Result code=\"REFUSED\">No licence for this subscriber</Result></Response>")
                .getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().add("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }
}
