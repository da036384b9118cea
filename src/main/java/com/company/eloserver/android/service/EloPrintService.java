/*
 * Advertises one fixed printer to the Android print dialog and prints each queued job by turning
 * its PDF into page bitmaps, which go to DeviceManagerWrapper for command bytes and output. The
 * discovery session builds the same printer record for discovery, validation and state tracking. A
 * job runs in three stages: onPrintJobQueued takes the document descriptor and starts the job on
 * the calling thread, a worker thread reads and renders the pages, and then complete or fail is
 * posted back to the main looper. renderPdfPages is synchronized because every job reuses a single
 * temporary file in the cache directory.
 */
package com.company.eloserver.android.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Native Android Print Service that shows printers in the system print dialog.
 */
public class EloPrintService extends PrintService {

    private static final String TAG = "EloPrintService";
    /**
     * Passed to generatePrinterId on every discovery, so each session reports the same single
     * printer identity.
     */
    private static final String PRINTER_LOCAL_ID = "tmpos_thermal_printer";
    private static final String PRINTER_NAME = "TMPOS Termica";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Print service created");
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        Log.i(TAG, "Creating printer discovery session");
        // A new session per request; it keeps this service so it can call generatePrinterId.
        return new TmposDiscoverySession(this);
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        Log.i(TAG, "Print job queued: " + printJob.getInfo().getLabel());

        // Capture PFD before starting the thread
        final android.os.ParcelFileDescriptor pfd;
        // The descriptor is fetched before start() and before the worker exists, so a failure here
        // fails the job without ever starting it.
        try {
            pfd = printJob.getDocument().getData();
        } catch (Exception e) {
            Log.e(TAG, "getDocument failed: " + e.getMessage());
            printJob.fail("No se pudo leer el documento");
            return;
        }
        if (pfd == null) {
            printJob.fail("No se pudo leer el documento");
            return;
        }

        // The job is marked started on the calling thread, before any background work begins.
        printJob.start();

        // The worker never calls complete or fail directly; both are posted through this
        // main-looper handler.
        final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

        new Thread(() -> {
            try {
                // 1. Read PDF bytes from PFD stream
                java.io.FileInputStream fis = new java.io.FileInputStream(pfd.getFileDescriptor());
                // Starts at 64 KiB and grows as needed, so the whole document is held in memory
                // before rendering.
                java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(65536);
                byte[] buf = new byte[4096];
                int n;
                while ((n = fis.read(buf)) != -1) baos.write(buf, 0, n);
                fis.close();
                // Closes the descriptor on the success path; the catch block closes it again to
                // cover failures before this point, and close errors are ignored both times.
                try { pfd.close(); } catch (Exception ignored) {}

                byte[] pdfData = baos.toByteArray();
                Log.i(TAG, "PDF data: " + pdfData.length + " bytes");

                // 2. Render each page as bitmap using PdfRenderer (requires file on disk)
                List<Bitmap> pages = renderPdfPages(pdfData);
                Log.i(TAG, "Rendered " + pages.size() + " PDF pages");

                // 3. Generate Star commands from all page bitmaps
                byte[] starCmds = DeviceManagerWrapper.getStarCommandsFromBitmaps(
                        EloPrintService.this, pages, /* addCutter= */ true);

                // 4. Recycle bitmaps
                for (Bitmap bm : pages) bm.recycle();

                // The bitmaps were already recycled just above, so they are released even when no
                // command bytes come back.
                if (starCmds == null) {
                    throw new RuntimeException("Star SDK no disponible, no se pudo generar comandos");
                }

                // 5. Send to printer via Star SDK
                DeviceManagerWrapper.printStarCommands(EloPrintService.this, starCmds);

                Log.i(TAG, "Print job completed");

                // Completion is posted only after printStarCommands returns without throwing.
                mainHandler.post(() -> {
                    try { printJob.complete(); } catch (Exception e) {
                        Log.w(TAG, "complete() failed: " + e.getMessage());
                    }
                });

            } catch (Exception e) {
                // Reaches here on any exception from reading, rendering, command generation or
                // printing, and the job is failed with that message.
                Log.e(TAG, "Print job failed: " + e.getMessage(), e);
                try { pfd.close(); } catch (Exception ignored) {}
                mainHandler.post(() -> {
                    try { printJob.fail("Error: " + e.getMessage()); } catch (Exception ignored) {}
                });
            }
        }).start();
    }

    /**
     * Renders PDF bytes to a list of bitmaps using Android's PdfRenderer.
     * PdfRenderer requires a ParcelFileDescriptor (not a stream) so we write
     * the PDF data to a temporary file first.
     * Each bitmap is 576px wide and has aspect-ratio preserved.
     */
    private synchronized List<Bitmap> renderPdfPages(byte[] pdfData) {
        // Collected outside the try so the catch block can recycle pages already rendered.
        List<Bitmap> pages = new ArrayList<>();
        try {
            // Write PDF to a temp file — PdfRenderer needs a seekable fd
            File tmpPdf = new File(getCacheDir(), "print_temp.pdf");
            // Opened read-write on one descriptor so the same handle is written and then given to
            // PdfRenderer; TRUNCATE discards the previous job's bytes in the shared file.
            android.os.ParcelFileDescriptor tmpPfd = android.os.ParcelFileDescriptor.open(
                    tmpPdf, android.os.ParcelFileDescriptor.MODE_CREATE
                            | android.os.ParcelFileDescriptor.MODE_TRUNCATE
                            | android.os.ParcelFileDescriptor.MODE_READ_WRITE);
            java.io.FileOutputStream fout = new java.io.FileOutputStream(tmpPfd.getFileDescriptor());
            fout.write(pdfData);
            fout.close();

            android.graphics.pdf.PdfRenderer renderer =
                    new android.graphics.pdf.PdfRenderer(tmpPfd);
            int pageCount = renderer.getPageCount();
            Log.i(TAG, "Rendering " + pageCount + " PDF pages to bitmaps");

            for (int pi = 0; pi < pageCount; pi++) {
                android.graphics.pdf.PdfRenderer.Page page = renderer.openPage(pi);
                int bitmapW = 576;
                // Height keeps the page's aspect ratio at a fixed width of 576, e.g. a 612 by 792
                // page gives 792 / 612 * 576 = 745.4, truncated to 745.
                int bitmapH = (int) ((float) page.getHeight() / page.getWidth() * bitmapW);
                // A very wide page could round down to 0, which createBitmap rejects, so height is
                // held at 1 or more.
                bitmapH = Math.max(1, bitmapH);
                Bitmap bm = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
                // A new ARGB bitmap is fully transparent, so it is filled white first and areas
                // the page does not paint come out white.
                new Canvas(bm).drawColor(android.graphics.Color.WHITE);
                page.render(bm, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close();
                pages.add(bm);
            }
            renderer.close();
            tmpPfd.close();
            // The file is removed only on this path; after a failure it stays until the next job
            // truncates it.
            tmpPdf.delete();

        } catch (Throwable t) {
            Log.e(TAG, "PDF rendering failed: " + t.getMessage());
            for (Bitmap bm : pages) bm.recycle();
            throw new RuntimeException("Error al renderizar PDF: " + t.getMessage());
        }
        return pages;
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        Log.i(TAG, "Print job cancelled: " + printJob.getInfo().getLabel());
        try { printJob.cancel(); } catch (Exception ignored) {}
    }

    // ---- Discovery session ----

    private static class TmposDiscoverySession extends PrinterDiscoverySession {

        /**
         * Needed only to call generatePrinterId.
         */
        private final EloPrintService service;

        TmposDiscoverySession(EloPrintService service) {
            this.service = service;
        }

        @Override
        public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
            Log.i(TAG, "Printer discovery started");
            // priorityList is not consulted; discovery always adds this one printer.
            PrinterId printerId = service.generatePrinterId(PRINTER_LOCAL_ID);
            addPrinters(Collections.singletonList(makePrinterInfo(printerId)));
            Log.i(TAG, "Printer '" + PRINTER_NAME + "' discovered");
        }

        @Override
        public void onStopPrinterDiscovery() {
            // nothing to stop
        }

        @Override
        public void onValidatePrinters(List<PrinterId> printerIds) {
            // Each id gets a fresh record with the same name, status and capabilities, whatever
            // its local id is.
            for (PrinterId id : printerIds) {
                addPrinters(Collections.singletonList(makePrinterInfo(id)));
            }
        }

        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) {
            Log.i(TAG, "Printer state tracking: " + printerId.getLocalId());
            // Adding the printer again refreshes its record, which always reports STATUS_IDLE.
            addPrinters(Collections.singletonList(makePrinterInfo(printerId)));
        }

        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) {
            // nothing to stop
        }

        @Override
        public void onDestroy() {
            // nothing to clean up
        }

        /**
         * Capabilities offer only Letter media, one 203 dpi resolution, monochrome color and zero
         * minimum margins, each set as the default.
         */
        private PrinterInfo makePrinterInfo(PrinterId id) {
            return new PrinterInfo.Builder(id, PRINTER_NAME, PrinterInfo.STATUS_IDLE)
                    .setCapabilities(new PrinterCapabilitiesInfo.Builder(id)
                            .addMediaSize(PrintAttributes.MediaSize.NA_LETTER, true)
                            .addResolution(new PrintAttributes.Resolution(
                                    "default", "203 dpi", 203, 203), true)
                            .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME,
                                    PrintAttributes.COLOR_MODE_MONOCHROME)
                            .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0))
                            .build())
                    .build();
        }
    }
}
