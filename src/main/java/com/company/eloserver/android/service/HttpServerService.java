/*
 * Foreground service that hosts EloHttpServer and a TcpPrintServer with no Activity running.
 * onCreate publishes the static instance, creates the notification channel and registers the USB
 * and scanner receivers; onStartCommand then works out the configuration, enters the foreground
 * and starts or restarts both servers. The API key is taken first from SharedPreferences, then
 * from the asset properties, and otherwise a random key is generated and saved. updateApiKey
 * persists a new key and pushes it to the running server, onDestroy unregisters the receivers and
 * stops both servers, and onTaskRemoved schedules the service to start again.
 */
package com.company.eloserver.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.util.Log;

import com.company.eloserver.android.server.EloHttpServer;

import java.io.InputStream;
import java.util.Properties;

/**
 * Foreground service that runs the HTTP server without an Activity.
 */
public class HttpServerService extends Service {

    private static final String TAG = "HttpServerService";
    private static final String CHANNEL_ID = "elo_server_service_channel";
    /**
     * The same id is passed to startForeground on every start command.
     */
    private static final int NOTIFICATION_ID = 1001;

    private EloHttpServer server;
    private TcpPrintServer tcpPrintServer;
    /**
     * Read by createNotification, so it must be set from config before startForeground is called,
     * as onStartCommand does.
     */
    private int tcpPrintPort = 9100;
    private int httpPort = 8080;
    /**
     * Assigned in onCreate; getInstance returns null until the service has been created once.
     */
    private static HttpServerService instance;

    private static final String PREF_NAME = "elo_server_config";
    private static final String PREF_API_KEY = "api_key";

    public static HttpServerService getInstance() {
        return instance;
    }

    /**
     * Only logs USB attach and detach events; it takes no other action.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.i(TAG, "USB device attached");
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.i(TAG, "USB device detached");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createNotificationChannel();
        registerUsbReceiver();
        DeviceManagerWrapper.registerScannerReceiver(this);
        // Restaurar texto de inactividad en pantalla CFD tras 3s
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(() -> DeviceManagerWrapper.applyIdleCfdText(this), 3000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Defaults apply when the asset is missing or a parse fails. Properties are read in order,
        // so a bad printer.port keeps the port, timeout and host already read, leaves printerPort
        // and tcpPrintPort at their defaults, and skips elo.api.key.
        int port = 8080;
        String apiKey = null;
        int scannerTimeout = 30;
        String printerHost = "127.0.0.1";
        int printerPort = 9100;

        // Load saved API key from SharedPreferences (overrides config.properties)
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String savedKey = prefs.getString(PREF_API_KEY, null);
        // An empty saved key counts as absent.
        if (savedKey != null && !savedKey.isEmpty()) {
            apiKey = savedKey;
        }

        try {
            Properties props = new Properties();
            InputStream is = getAssets().open("config.properties");
            props.load(is);
            is.close();
            port = Integer.parseInt(props.getProperty("server.port", "8080"));
            scannerTimeout = Integer.parseInt(props.getProperty("elo.scanner.default-timeout", "30"));
            printerHost = props.getProperty("printer.host", "127.0.0.1");
            printerPort = Integer.parseInt(props.getProperty("printer.port", "9100"));
            tcpPrintPort = Integer.parseInt(props.getProperty("printer.tcp-port", "9100"));
            // Only use properties file key if no saved key exists
            if (savedKey == null || savedKey.isEmpty()) {
                apiKey = props.getProperty("elo.api.key");
            }
        } catch (Exception e) {
            Log.w(TAG, "Using default config");
        }

        // The generated key is saved, so on later starts it is found in preferences and reused.
        if (apiKey == null || apiKey.isEmpty()) {
            // No key configured: make a random one and save it as a key set at runtime
            apiKey = java.util.UUID.randomUUID().toString();
            prefs.edit().putString(PREF_API_KEY, apiKey).apply();
        }
        Log.i(TAG, "Using configured API key");
        // Set before createNotification so the notification shows the configured port.
        httpPort = port;
        // Enters the foreground before starting the servers.
        startForeground(NOTIFICATION_ID, createNotification());

        startServer(port, apiKey, scannerTimeout, printerHost, printerPort);

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private void startServer(int port, String apiKey, int scannerTimeout,
                             String printerHost, int printerPort) {
        try {
            // The old instance is stopped first, so a repeated start command can rebind, possibly
            // on a new port.
            if (server != null) server.stop();
            server = new EloHttpServer(this, port, apiKey, scannerTimeout);
            server.setDefaultPrinter(printerHost, printerPort);
            server.start();
            Log.i(TAG, "TMPOS Server started on port " + port);

            // Enable scanner and set welcome message
            DeviceManagerWrapper.setScannerEnabled(this, true);
            DeviceManagerWrapper.displayCustomerMessage(this, "BIENVENIDO A\nTMPOS SERVER");
        } catch (Exception e) {
            // A failure here is only logged; the TCP server still starts because that call is
            // outside the try.
            Log.e(TAG, "Failed to start HTTP server", e);
        }
        startTcpPrintServer();
    }

    private void startTcpPrintServer() {
        try {
            if (tcpPrintServer != null) tcpPrintServer.stop();
            tcpPrintServer = new TcpPrintServer(this, tcpPrintPort);
            tcpPrintServer.start();
            // The HTTP server gets a reference to the TCP server only when the server field is
            // non-null.
            if (server != null) server.setTcpPrintServer(tcpPrintServer);
            Log.i(TAG, "TCP print server started on port " + tcpPrintPort);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start TCP print server", e);
        }
    }

    /**
     * Update the API key at runtime.
     */
    public void updateApiKey(String newKey) {
        // Persisted first so a later onStartCommand picks it up ahead of the asset value.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        prefs.edit().putString(PREF_API_KEY, newKey).apply();

        if (server != null) {
            // The running server switches keys without a restart.
            server.setApiKey(newKey);
        }
        Log.i(TAG, "API key changed");
    }

    /**
     * Get current API key from SharedPreferences or config.
     */
    public String getCurrentApiKey() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String key = prefs.getString(PREF_API_KEY, null);
        // Uses the same order as onStartCommand, but when nothing is configured it returns a fixed
        // fallback string instead of generating and saving a key.
        if (key != null && !key.isEmpty()) return key;

        try {
            Properties props = new Properties();
            InputStream is = getAssets().open("config.properties");
            props.load(is);
            is.close();
            return props.getProperty("elo.api.key", "CAMBIAR_ESTA_CLAVE_SEGURA");
        } catch (Exception e) {
            return "CAMBIAR_ESTA_CLAVE_SEGURA";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the servers are stopped.
        DeviceManagerWrapper.unregisterScannerReceiver(this);
        unregisterReceiver(usbReceiver);
        if (server != null) {
            server.stop();
            Log.i(TAG, "HTTP Server stopped");
        }
        if (tcpPrintServer != null) {
            tcpPrintServer.stop();
            Log.i(TAG, "TCP print server stopped");
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Restart service when task is removed (e.g., from recents)
        Log.i(TAG, "Task removed — scheduling restart");
        Intent restartIntent = new Intent(this, HttpServerService.class);
        // One-shot and immutable, with request code 0, aimed at this same service.
        android.app.PendingIntent pi = android.app.PendingIntent.getService(this, 0, restartIntent,
            android.app.PendingIntent.FLAG_ONE_SHOT | android.app.PendingIntent.FLAG_IMMUTABLE);
        android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
        // Non-waking elapsed-time alarm that fires about one second later and starts the service
        // again through onStartCommand.
        am.set(android.app.AlarmManager.ELAPSED_REALTIME,
                android.os.SystemClock.elapsedRealtime() + 1000, pi);
        super.onTaskRemoved(rootIntent);
    }

    private void createNotificationChannel() {
        // Runs on every onCreate; creating a channel with an existing id does not add a duplicate.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "ELO Server Service",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Servicio del Servidor ELO");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private Notification createNotification() {
        // The text reflects the port fields at build time.
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("TMPOS Server")
                .setContentText("HTTP:" + httpPort + " | Print:" + tcpPrintPort)
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .build();
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);
    }
}
