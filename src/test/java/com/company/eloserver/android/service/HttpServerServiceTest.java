/*
 * Starts HttpServerService under Robolectric and talks to it over real sockets: HTTP on port 8080
 * and raw print jobs on port 9100. Printed bytes go to the file named by printer.out. The tests
 * cover the start-up display and scanner, the one-byte replies of the print port, the API key on
 * every request, /print through the TCP print server, /scan, updating and generating the key, the
 * restart alarm, and freeing both ports on destroy. Every test starts a fresh service and destroys
 * it afterwards, and all of them share the fixed ports, so a port left bound breaks later tests.
 */
package com.company.eloserver.android.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import terminal.Peripherals;

@RunWith(RobolectricTestRunner.class)
public class HttpServerServiceTest {

    /**
     * The key the service loads at start in these tests, as the 200 answers with it show.
     */
    private static final String KEY = "clave-de-ejemplo";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File printed;
    private ServiceController<HttpServerService> controller;

    @Before
    public void start() throws Exception {
        printed = tmp.newFile();
        System.setProperty("printer.out", printed.getPath());
        // Flags 0 and start id 1.
        controller = Robolectric.buildService(HttpServerService.class).create().startCommand(0, 1);
        // Waits until the print port accepts, so the listeners are up before a test begins.
        connect(9100).close();
    }

    @After
    public void stop() {
        // destroyFreesBothPorts destroys the service itself and leaves the controller null.
        if (controller != null) controller.destroy();
    }

    @Test
    public void startServesBothPortsAndShowsWelcome() throws Exception {
        connect(8080).close();
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertTrue(Peripherals.scannerEnabled);
        assertArrayEquals(new String[] {"BIENVENIDO A", "TMPOS SERVER"}, Peripherals.display);
        // After three seconds of looper time, the welcome gives way to the blank idle screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, Peripherals.display.length);

        controller.get().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 3: the attach message is the fourth log line under this tag since start.
        assertEquals("USB device attached", ShadowLog.getLogsForTag("HttpServerService").get(3).msg);
    }

    @Test
    public void tcpJobReachesPrinterWithAckAndEmptyJobGetsNak() throws Exception {
        // 0x06 answers a job that was printed and written byte for byte; an empty job gets 0x15
        // instead.
        assertEquals(0x06, sendJob("TICKET\n"));
        assertEquals("TICKET\n", Files.readString(printed.toPath()));
        assertEquals(0x15, sendJob(""));
    }

    @Test
    public void oversizedJobGetsNakAndBusyPortLeavesServerStopped() throws Exception {
        // A 16 MiB job (16 × 1024 × 1024 bytes) is refused as a whole: it gets 0x15 and nothing is
        // written.
        assertEquals(0x15, sendJob("x".repeat(16 * 1024 * 1024)));
        assertEquals(0, printed.length());
        // Port 9100 is still held by the running service, so this second server fails to bind and
        // isRunning turns false within about 1 s (20 × 50 ms).
        TcpPrintServer busy = new TcpPrintServer(controller.get(), 9100);
        busy.start();
        for (int i = 0; i < 20 && busy.isRunning(); i++) Thread.sleep(50);
        assertFalse(busy.isRunning());
    }

    @Test
    public void failedPrintGetsNakOverTcpAnd502OverHttp() throws Exception {
        // A directory as printer output makes every print fail. Over TCP that gives 0x15; over
        // HTTP, /print's default printer is the TCP print server, whose 0x15 becomes 502 with the
        // rejection message.
        System.setProperty("printer.out", tmp.getRoot().getPath());
        assertEquals(0x15, sendJob("TICKET"));
        assertEquals("502 {\"error\":\"La impresora rechazo el trabajo\"}", call("POST", "/print", KEY, "TICKET"));
    }

    @Test
    public void everyRequestNeedsTheApiKey() throws Exception {
        assertEquals("401 {\"error\":\"API key invalida\"}", call("GET", "/status", null, null));
        // For a wrong key only the status code is compared, taken from the first three characters
        // of the result.
        assertEquals(401, Integer.parseInt(call("GET", "/status", "otra", null).substring(0, 3)));
        // With the right key, /status reports the TCP print server on 9100 and running; an unknown
        // path still needs the key and then gives 404.
        assertEquals("200 {\"status\":\"ok\",\"tcpPrintPort\":9100,\"tcpPrintRunning\":true}",
                call("GET", "/status", KEY, null));
        assertEquals(404, Integer.parseInt(call("GET", "/nada", KEY, null).substring(0, 3)));
    }

    @Test
    public void printGoesThroughTcpPrintServer() throws Exception {
        assertEquals("200 {\"printed\":6}", call("POST", "/print", KEY, "TICKET"));
        assertEquals("TICKET", Files.readString(printed.toPath()));
        // An empty body is sent with Content-Length 0 and gets 400.
        assertEquals(400, Integer.parseInt(call("POST", "/print", KEY, "").substring(0, 3)));
        int free;
        // Port 0 makes the system pick a free port, and closing it leaves nothing listening there,
        // so the print connection is refused and gives 502.
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        assertEquals(502, Integer.parseInt(call("POST", "/print?port=" + free, KEY, "TICKET").substring(0, 3)));
    }

    @Test
    public void scanReturnsScannedBarcodeOrTimesOut() throws Exception {
        Peripherals.read("7501234567890");
        // Peripherals.read broadcasts only while the scanner is enabled, which the start does.
        // Idling runs the receiver, so the barcode is queued before /scan asks for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("200 {\"barcode\":\"7501234567890\"}", call("GET", "/scan", KEY, null));
        // The queue is empty now, so the one-second wait runs out and gives 408.
        assertEquals(408, Integer.parseInt(call("GET", "/scan?timeout=1", KEY, null).substring(0, 3)));
    }

    @Test
    public void updatedApiKeyCountsAtOnceAndAfterRestart() throws Exception {
        HttpServerService.getInstance().updateApiKey("nueva");
        assertEquals(401, Integer.parseInt(call("GET", "/status", KEY, null).substring(0, 3)));
        assertEquals(200, Integer.parseInt(call("GET", "/status", "nueva", null).substring(0, 3)));
        // A new service instance after destroy must load the updated key, not the one the first
        // instance started with.
        controller.destroy();
        controller = Robolectric.buildService(HttpServerService.class).create().startCommand(0, 1);
        assertEquals("nueva", HttpServerService.getInstance().getCurrentApiKey());
        assertEquals(200, Integer.parseInt(call("GET", "/status", "nueva", null).substring(0, 3)));
    }

    @Test
    public void withoutConfiguredKeyARandomOneIsMadeAndSaved() throws Exception {
        controller.destroy();
        // getAssets throwing keeps the service from reading its configuration, so it must make its
        // own key. The placeholder CAMBIAR_ESTA_CLAVE_SEGURA is refused and the generated key is
        // accepted.
        HttpServerService service = new HttpServerService() {
            @Override
            public AssetManager getAssets() {
                throw new IllegalStateException("no config.properties");
            }
        };
        controller = ServiceController.of(service, null).create().startCommand(0, 1);
        assertEquals(401, Integer.parseInt(call("GET", "/status", "CAMBIAR_ESTA_CLAVE_SEGURA", null).substring(0, 3)));
        assertEquals(200, Integer.parseInt(call("GET", "/status", service.getCurrentApiKey(), null).substring(0, 3)));
    }

    @Test
    public void taskRemovedSetsAlarmThatRestartsService() {
        controller.get().onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(controller.get().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Robolectric's clock does not move between the call and this line, so the alarm is
        // exactly 1000 ms after now.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
        assertEquals(HttpServerService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void destroyFreesBothPorts() throws Exception {
        controller.destroy();
        controller = null;
        // 8080 must be free at once after destroy; 9100 is retried below up to 21 times, 50 ms
        // apart.
        new ServerSocket(8080).close();
        for (int i = 0; ; i++) { // the accept thread lets go of 9100 once its accept() is woken
            try {
                new ServerSocket(9100).close();
                return;
            } catch (BindException e) {
                if (i == 20) throw e;
                Thread.sleep(50);
            }
        }
    }

    private static Socket connect(int port) throws Exception {
        // Up to 51 attempts 100 ms apart, about 5 s in all, while the server threads bind.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static int sendJob(String data) throws Exception {
        try (Socket socket = connect(9100)) {
            socket.getOutputStream().write(data.getBytes(UTF_8));
            // Half-closing marks the end of the job. The first byte read is the reply, or -1 if
            // the server closes without one.
            socket.shutdownOutput();
            return socket.getInputStream().read();
        }
    }

    /** The response's code and body, as "200 {...}". */
    private static String call(String method, String path, String key, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        c.setRequestMethod(method);
        if (key != null) c.setRequestProperty("X-API-Key", key);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for codes 400 and up, so their body is read
        // from the error stream.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return code + " " + new String(in.readAllBytes(), UTF_8);
        }
    }
}
