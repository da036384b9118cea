/*
 * Drives EloPrintService under Robolectric through PrintSpooler, which binds it, runs discovery
 * and queues files as print jobs. The tests check the printer offered, the exact bytes a PDF job
 * writes to the file named by printer.out, how failed, concurrent and canceled jobs end, and the
 * dark-dot rule of getStarCommandsFromBitmaps. Service callbacks run on the main looper, so every
 * wait idles it.
 */
package com.company.eloserver.android.service;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;

import com.company.eloserver.android.host.PrintSpooler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EloPrintServiceTest {

    /**
     * One page whose MediaBox is 200 by 100; the text "hola" used elsewhere has none and so cannot
     * be read.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj <</Type/Page/MediaBox [0 0 200 100]>> endobj\n%%EOF";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File printed;
    private PrintSpooler spooler;

    @Before
    public void bind() throws Exception {
        printed = tmp.newFile();
        // Each test gets an empty output file, so the bytes checked belong to that test alone.
        System.setProperty("printer.out", printed.getPath());
        spooler = new PrintSpooler(Robolectric.setupService(EloPrintService.class));
        // Runs the discovery callbacks so spooler.printers holds the offered printer before any
        // test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoveryOffersThermalPrinter() {
        PrinterInfo printer = spooler.printers.get(0);
        assertEquals("TMPOS Termica", printer.getName());
        PrinterCapabilitiesInfo caps = printer.getCapabilities();
        assertEquals(PrintAttributes.MediaSize.NA_LETTER, caps.getMediaSizes().get(0));
        assertEquals(203, caps.getResolutions().get(0).getHorizontalDpi());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());
    }

    @Test
    public void pdfJobPrintsStarRasterWithCut() throws Exception {
        // a job cut short earlier left a longer, two-page document in the temp file
        Files.writeString(new File(RuntimeEnvironment.getApplication().getCacheDir(), "print_temp.pdf").toPath(),
                PDF + "\n" + PDF);
        PrintJobInfo job = awaitEnd(queue(PDF));
        assertEquals(PrintJobInfo.STATE_COMPLETED, job.getState());
        // Size: 4 start bytes, then 288 rows of 3 header plus 72 data bytes (75 each), then 4 end
        // and 3 cut bytes. 72 bytes make 576 dots, and the 200 by 100 page scaled to that width is
        // 576 / 200 = 2.88 dots a point, so 100 × 2.88 = 288 rows. All data bytes are zero because
        // no rendered pixel counts as dark.
        ByteBuffer want = ByteBuffer.allocate(4 + 288 * 75 + 7).put(new byte[] {27, '*', 'r', 'A'});
        for (int y = 0; y < 288; y++) want.put(new byte[] {'b', 72, 0}).put(new byte[72]);
        want.put(new byte[] {27, '*', 'r', 'B', 27, 'd', 3});
        assertArrayEquals(want.array(), Files.readAllBytes(printed.toPath()));
    }

    @Test
    public void unreadableDocumentFailsJob() throws Exception {
        PrintJobInfo job = awaitEnd(queue("hola"));
        assertEquals(PrintJobInfo.STATE_FAILED, job.getState());
        // The renderer's message comes through behind the service's prefixes, and no byte reaches
        // the printer.
        assertEquals("Error: Error al renderizar PDF: file not in PDF format or corrupted",
                spooler.errors.get(job.getId()));
        assertEquals(0, printed.length());
    }

    @Test
    public void jobsQueuedTogetherEachPrintTheirOwnDocument() throws Exception {
        // Both jobs are queued before either ends, so each must keep its own file: the unreadable
        // one fails while the PDF completes.
        PrintJobInfo bad = queue("hola");
        PrintJobInfo good = queue(PDF);
        assertEquals(PrintJobInfo.STATE_FAILED, awaitEnd(bad).getState());
        assertEquals(PrintJobInfo.STATE_COMPLETED, awaitEnd(good).getState());
    }

    @Test
    public void cancelRequestCancelsJob() throws Exception {
        // Canceled right after queueing, before the looper runs the job.
        PrintJobInfo job = queue("hola");
        spooler.cancel(job);
        assertEquals(PrintJobInfo.STATE_CANCELED, awaitEnd(job).getState());
    }

    @Test
    public void rasterDotIsSetForDarkOpaquePixelsOnly() {
        Bitmap bm = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        bm.setPixel(0, 0, Color.BLACK);
        bm.setPixel(1, 0, Color.WHITE);
        bm.setPixel(2, 0, Color.argb(40, 0, 0, 0));
        bm.setPixel(3, 0, Color.DKGRAY);
        // Pixels 4 to 7 keep the transparent color of a new ARGB_8888 bitmap and give no dot.
        // addCutter false leaves out the cut after the end bytes.
        byte[] cmds = DeviceManagerWrapper.getStarCommandsFromBitmaps(null, List.of(bm), false);
        assertArrayEquals(new byte[] {27, '*', 'r', 'A', 'b', 1, 0, (byte) 0x90, 27, '*', 'r', 'B'}, cmds);
    }

    private PrintJobInfo queue(String document) throws Exception {
        File file = tmp.newFile();
        // ISO_8859_1 maps each char to one byte, so the file holds the text exactly.
        Files.write(file.toPath(), document.getBytes(ISO_8859_1));
        return spooler.queue(file, spooler.printers.get(0).getId());
    }

    private static PrintJobInfo awaitEnd(PrintJobInfo job) throws Exception {
        // Up to 100 rounds of 50 ms, about 5 s in all. The spooler updates this same PrintJobInfo,
        // and COMPLETED is the lowest of the final states COMPLETED, FAILED and CANCELED, so the
        // loop stops at any of them. A job still running is returned as it is and fails the state
        // check.
        for (int i = 0; i < 100 && job.getState() < PrintJobInfo.STATE_COMPLETED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return job;
    }
}
