/*
 * Serves a small JSON HTTP API through NanoHTTPD. serve first compares the X-API-Key header with
 * the current key, then dispatches on method and path to a status report, a raw print job or a
 * barcode wait. A print job's body goes over a plain TCP socket to a host and port, by default
 * those given to setDefaultPrinter, and the printer's one-byte reply decides between 200 and 502.
 * A scan blocks the request thread on DeviceManagerWrapper's barcode queue. setApiKey can swap the
 * key while requests run.
 */
package com.company.eloserver.android.server;

import android.content.Context;
import android.util.Log;

import com.company.eloserver.android.service.DeviceManagerWrapper;
import com.company.eloserver.android.service.TcpPrintServer;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP API: every request carries the API key in the X-API-Key header.
 *   GET  /status  server and TCP print server state
 *   POST /print   body's raw bytes to the printer (?host=&port= name another than the default)
 *   GET  /scan    next barcode from the scanner (?timeout= seconds)
 */
public class EloHttpServer extends NanoHTTPD {

    private static final String TAG = "EloHttpServer";
    /**
     * NanoHTTPD's newFixedLengthResponse accepts any IStatus, so this object lets print failures
     * answer 502 through the same json helper as the other statuses.
     */
    private static final Response.IStatus BAD_GATEWAY = new Response.IStatus() {
        @Override
        public String getDescription() { return "502 Bad Gateway"; }

        @Override
        public int getRequestStatus() { return 502; }
    };

    private final int scannerTimeoutSeconds;
    /**
     * volatile because setApiKey may run on a thread other than NanoHTTPD's request threads; the
     * next request is compared against the new key at once.
     */
    private volatile String apiKey;
    private String printerHost;
    private int printerPort;
    /**
     * May stay null; /status then reports port 0 and not running.
     */
    private TcpPrintServer tcpPrintServer;

    /**
     * scannerTimeoutSeconds is the /scan wait used when the request has no timeout parameter.
     */
    public EloHttpServer(Context context, int port, String apiKey, int scannerTimeoutSeconds) {
        super(port);
        this.apiKey = apiKey;
        this.scannerTimeoutSeconds = scannerTimeoutSeconds;
    }

    public void setDefaultPrinter(String host, int port) {
        printerHost = host;
        printerPort = port;
    }

    public void setTcpPrintServer(TcpPrintServer tcpPrintServer) {
        this.tcpPrintServer = tcpPrintServer;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            // NanoHTTPD keys headers in lower case, hence the lookup name. A missing header gives
            // null, which never equals the key, so the request gets 401 before any route runs,
            // unknown paths included.
            if (!apiKey.equals(session.getHeaders().get("x-api-key"))) {
                return json(Response.Status.UNAUTHORIZED, new JSONObject().put("error", "API key invalida"));
            }
            Map<String, String> params = session.getParms();
            // getUri holds only the path and the query goes to getParms, so "POST
            // /print?port=9100" still matches "POST /print"; any other method or path falls to
            // 404.
            switch (session.getMethod() + " " + session.getUri()) {
                case "GET /status":
                    return json(Response.Status.OK, new JSONObject().put("status", "ok")
                            .put("tcpPrintPort", tcpPrintServer == null ? 0 : tcpPrintServer.getPort())
                            .put("tcpPrintRunning", tcpPrintServer != null && tcpPrintServer.isRunning()));
                case "POST /print":
                    String len = session.getHeaders().get("content-length");
                    // The body length comes only from Content-Length. Without that header the
                    // array is empty and the request gets 400, and a non-numeric value throws and
                    // gives 500. readFully waits for exactly that many bytes, for example 6 for
                    // "TICKET".
                    byte[] data = new byte[len == null ? 0 : Integer.parseInt(len)];
                    new DataInputStream(session.getInputStream()).readFully(data);
                    if (data.length == 0) {
                        return json(Response.Status.BAD_REQUEST, new JSONObject().put("error", "Sin datos"));
                    }
                    String host = params.containsKey("host") ? params.get("host") : printerHost;
                    // Query values override the defaults one by one, so ?port= alone keeps the
                    // default host; a non-numeric port throws and becomes 500.
                    int port = params.containsKey("port") ? Integer.parseInt(params.get("port")) : printerPort;
                    return print(host, port, data);
                case "GET /scan":
                    int timeout = params.containsKey("timeout")
                            ? Integer.parseInt(params.get("timeout")) : scannerTimeoutSeconds;
                    String barcode = DeviceManagerWrapper.takeBarcode(timeout);
                    if (barcode == null) {
                        return json(Response.Status.REQUEST_TIMEOUT, new JSONObject().put("error", "Sin lectura"));
                    }
                    return json(Response.Status.OK, new JSONObject().put("barcode", barcode));
                default:
                    return json(Response.Status.NOT_FOUND, new JSONObject().put("error", "No encontrado"));
            }
        } catch (Exception e) {
            // Any exception ends here as 500, parse errors and interruption included.
            // String.valueOf turns a null message into the text null, and JSONObject.quote escapes
            // it into a valid JSON string.
            Log.e(TAG, "Request failed: " + e.getMessage());
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json",
                    "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /** Sends the job to a raw TCP printer and reads its one-byte answer. */
    private Response print(String host, int port, byte[] data) throws Exception {
        try (Socket socket = new Socket()) {
            // Connecting waits at most 5 s and each read at most 30 s; a read timeout is an
            // IOException and so also gives 502.
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(30000);
            socket.getOutputStream().write(data);
            // Half-closing the socket ends the job for a peer that reads to end of stream, and
            // only then is its answer awaited.
            socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            // Only the byte 0x15 counts as a rejection. Any other byte, or -1 when the peer closes
            // without answering, lets the job count as printed.
            if (in.read() == 0x15) {
                return json(BAD_GATEWAY, new JSONObject().put("error", "La impresora rechazo el trabajo"));
            }
        } catch (java.io.IOException e) {
            Log.e(TAG, "Print to " + host + ":" + port + " failed: " + e.getMessage());
            return json(BAD_GATEWAY, new JSONObject().put("error", "Impresora no disponible: " + e.getMessage()));
        }
        // Reports the number of bytes sent, e.g. printed 6 for a six-byte body.
        return json(Response.Status.OK, new JSONObject().put("printed", data.length));
    }

    private static Response json(Response.IStatus status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json", body.toString());
    }
}
