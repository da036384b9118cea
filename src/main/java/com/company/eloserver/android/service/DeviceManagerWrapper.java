/*
 * Gives static access to the terminal peripherals. Print calls pass bytes straight to
 * Peripherals.print, and getStarCommandsFromBitmaps turns bitmaps into a raster byte stream that
 * can be printed the same way. Scanning works through one shared receiver: after
 * registerScannerReceiver has run, each barcode broadcast joins a static queue that takeBarcode
 * drains oldest first, so a barcode scanned while no request waits stays queued for the next one.
 */
package com.company.eloserver.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import terminal.Peripherals;

/**
 * Static access to the terminal's peripherals: built-in printer, customer display and barcode scanner.
 */
public final class DeviceManagerWrapper {

    private static final String TAG = "DeviceManagerWrapper";
    /**
     * The raster lines of all bitmaps sit between a single RASTER_START and a single RASTER_END;
     * CUT, when asked for, comes after RASTER_END.
     */
    private static final byte[] RASTER_START = {0x1B, '*', 'r', 'A'};
    private static final byte[] RASTER_END = {0x1B, '*', 'r', 'B'};
    private static final byte[] CUT = {0x1B, 'd', 3}; // partial cut after feed

    /**
     * Unbounded and shared by the broadcast thread and every caller of takeBarcode; offer never
     * blocks.
     */
    private static final LinkedBlockingQueue<String> barcodes = new LinkedBlockingQueue<>();
    private static final BroadcastReceiver scannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String barcode = intent.getStringExtra(Peripherals.EXTRA_BARCODE);
            Log.i(TAG, "Barcode scanned: " + barcode);
            // Null extras are dropped, so a null from takeBarcode can only mean that the wait ran
            // out.
            if (barcode != null) barcodes.offer(barcode);
        }
    };

    private DeviceManagerWrapper() {}

    public static void printRawDirect(Context context, byte[] data) throws IOException {
        Peripherals.print(data);
    }

    public static void printStarCommands(Context context, byte[] commands) throws IOException {
        Peripherals.print(commands);
    }

    /**
     * Star raster commands for the bitmaps, one line a pixel row, one bit a dot:
     * black where the pixel is opaque and dark. A cut at the end when addCutter.
     */
    public static byte[] getStarCommandsFromBitmaps(Context context, List<Bitmap> bitmaps, boolean addCutter) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(RASTER_START, 0, RASTER_START.length);
        for (Bitmap bm : bitmaps) {
            int width = bm.getWidth();
            // Bytes per row, rounded up: width 8 gives 1, 9 gives 2 and 576 gives 72. Unused low
            // bits of the last byte stay 0.
            int lineBytes = (width + 7) / 8;
            int[] row = new int[width];
            for (int y = 0; y < bm.getHeight(); y++) {
                bm.getPixels(row, 0, width, 0, y, width, 1);
                byte[] line = new byte[lineBytes];
                for (int x = 0; x < width; x++) {
                    int c = row[x];
                    // Opaque means alpha 128 or more, and dark means r+g+b under 384. Black (sum
                    // 0) prints, white (765) does not, DKGRAY (3 × 68 = 204) prints, and black at
                    // alpha 40 does not.
                    if (Color.alpha(c) >= 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 384) {
                        // The leftmost pixel takes the highest bit: x=0 sets 0x80 and x=3 sets
                        // 0x10, so those two alone give 0x90.
                        line[x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
                out.write('b');
                // Each row is 'b', then the byte count low byte first, then the bits: 72 bytes
                // give 72, 0 and 300 bytes give 44, 1.
                out.write(lineBytes % 256);
                out.write(lineBytes / 256);
                out.write(line, 0, lineBytes);
            }
        }
        out.write(RASTER_END, 0, RASTER_END.length);
        if (addCutter) out.write(CUT, 0, CUT.length);
        return out.toByteArray();
    }

    public static void registerScannerReceiver(Context context) {
        context.registerReceiver(scannerReceiver, new IntentFilter(Peripherals.ACTION_BARCODE));
    }

    public static void unregisterScannerReceiver(Context context) {
        // Android throws IllegalArgumentException when this receiver was not registered on that
        // context.
        context.unregisterReceiver(scannerReceiver);
    }

    /** The oldest barcode not yet taken, waiting up to timeoutSeconds; null when none came. */
    public static String takeBarcode(int timeoutSeconds) throws InterruptedException {
        // A timeout of zero or less returns at once; an interrupt during the wait reaches the
        // caller as InterruptedException.
        return barcodes.poll(timeoutSeconds, TimeUnit.SECONDS);
    }

    public static void setScannerEnabled(Context context, boolean enabled) {
        Peripherals.setScannerEnabled(context, enabled);
    }

    public static void displayCustomerMessage(Context context, String message) {
        // Each line of the message goes to its own display line, e.g. "BIENVENIDO A\nTMPOS SERVER"
        // gives two.
        Peripherals.showText(message.split("\n"));
    }

    public static void applyIdleCfdText(Context context) {
        Peripherals.showIdle();
    }
}
