package terminal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the terminal's peripheral SDK (built-in printer, customer display, barcode scanner),
 * with only the members that DeviceManagerWrapper and the host start call.
 * The printer appends each job to a file: printer.out, or the one the system property printer.out names.
 */
public final class Peripherals {

    private static final String TAG = "Peripherals";
    public static final String ACTION_BARCODE = "terminal.action.BARCODE";
    public static final String EXTRA_BARCODE = "barcode";

    /** What the customer display shows now, a line each. */
    public static volatile String[] display = {};
    public static volatile boolean scannerEnabled;
    private static Context scannerContext;

    private Peripherals() {}

    public static synchronized void print(byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(System.getProperty("printer.out", "printer.out"), true)) {
            out.write(data);
        }
        Log.i(TAG, "printer: " + data.length + " bytes");
    }

    public static void showText(String[] lines) {
        display = lines;
        System.out.println("[customer display] " + String.join(" | ", lines));
    }

    /** The display's own idle screen: it is blank. */
    public static void showIdle() {
        showText(new String[0]);
    }

    public static void setScannerEnabled(Context context, boolean enabled) {
        scannerContext = context.getApplicationContext();
        scannerEnabled = enabled;
    }

    /** A barcode read by the scanner: broadcast while the scanner is enabled. */
    public static void read(String barcode) {
        if (scannerEnabled) {
            scannerContext.sendBroadcast(new Intent(ACTION_BARCODE).putExtra(EXTRA_BARCODE, barcode));
        }
    }
}
