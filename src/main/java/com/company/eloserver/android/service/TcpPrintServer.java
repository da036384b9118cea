package com.company.eloserver.android.service;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Raw TCP print server.
 *
 * Listens on a configurable port (default 9100) and forwards the received
 * raw print data to the printer.
 *
 * Protocol:
 *   - Client connects via TCP
 *   - Client sends raw print data
 *   - Client closes its write side (signals end of print job)
 *   - Server prints the data and responds with ACK (0x06) or NAK (0x15)
 */
public class TcpPrintServer {

    private static final String TAG = "TcpPrintServer";
    private static final int DEFAULT_PORT = 9100;
    private static final int MAX_JOB_SIZE = 16 * 1024 * 1024;

    private volatile ServerSocket serverSocket;
    private final int port;
    private final Context context;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private ExecutorService threadPool;

    public TcpPrintServer(Context context, int port) {
        this.context = context.getApplicationContext();
        this.port = port;
    }

    public TcpPrintServer(Context context) {
        this(context, DEFAULT_PORT);
    }

    public void start() {
        if (running.getAndSet(true)) return;
        threadPool = Executors.newCachedThreadPool();
        threadPool.submit(this::acceptLoop);
        Log.i(TAG, "TCP Print Server started on port " + port);
    }

    public void stop() {
        running.set(false);
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception e) {
            // ignore
        }
        if (threadPool != null) {
            threadPool.shutdownNow();
        }
        Log.i(TAG, "TCP Print Server stopped");
    }

    public boolean isRunning() {
        return running.get();
    }

    public int getPort() {
        return port;
    }

    private void acceptLoop() {
        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true);

            while (running.get()) {
                try {
                    Socket client = serverSocket.accept();
                    if (!running.get()) break;
                    threadPool.submit(() -> handleClient(client));
                } catch (SocketException e) {
                    if (!running.get()) break;
                    Log.w(TAG, "Accept error: " + e.getMessage());
                } catch (Exception e) {
                    Log.w(TAG, "Accept error: " + e.getMessage());
                }
            }
            serverSocket.close();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start TCP server on port " + port + ": " + e.getMessage());
            running.set(false);
        }
    }

    /**
     * Handle a single TCP client connection.
     * Reads all data until the client closes its write side,
     * then sends it to the printer as a single job.
     */
    private void handleClient(Socket client) {
        String remote = client.getRemoteSocketAddress().toString();
        Log.i(TAG, "Print client connected: " + remote);

        try {
            client.setSoTimeout(30000); // 30s read timeout
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();

            // Read all data from client
            byte[] buffer = new byte[65536];
            int totalRead = 0;
            int bytesRead;

            while ((bytesRead = in.read(buffer, totalRead, buffer.length - totalRead)) != -1) {
                totalRead += bytesRead;
                // Expand buffer if needed
                if (totalRead >= buffer.length) {
                    if (buffer.length >= MAX_JOB_SIZE) {
                        Log.w(TAG, "Print job too large from " + remote);
                        out.write(new byte[]{0x15}); // NAK
                        out.flush();
                        return;
                    }
                    byte[] newBuffer = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                    buffer = newBuffer;
                }
            }

            if (totalRead <= 0) {
                Log.w(TAG, "Empty request from " + remote);
                out.write(new byte[]{0x15}); // NAK
                out.flush();
                return;
            }

            // Trim buffer to actual size
            byte[] printData = new byte[totalRead];
            System.arraycopy(buffer, 0, printData, 0, totalRead);
            Log.i(TAG, "Received " + totalRead + " bytes from " + remote);

            // Print
            try {
                DeviceManagerWrapper.printRawDirect(context, printData);
                Log.i(TAG, "Printed " + totalRead + " bytes from " + remote);
                out.write(new byte[]{0x06}); // ACK
            } catch (Exception e) {
                Log.e(TAG, "Print failed for " + remote + ": " + e.getMessage());
                out.write(new byte[]{0x15}); // NAK
            }
            out.flush();

        } catch (Exception e) {
            Log.e(TAG, "Error handling client " + remote + ": " + e.getMessage());
        } finally {
            try { client.close(); } catch (Exception ignored) {}
            Log.i(TAG, "Print client disconnected: " + remote);
        }
    }
}
