package com.company.eloserver.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.company.eloserver.android.service.EloPrintService;
import com.company.eloserver.android.service.HttpServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;

import terminal.Peripherals;

/**
 * The host's part, on Robolectric: starts HttpServerService and binds EloPrintService through the
 * print spooler stand-in, as Android would, then keeps the main looper running until Ctrl-C.
 * A line "print FILE.pdf" on standard input queues that file, "key NEWKEY" changes the API key;
 * any other line is a scanned barcode.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Robolectric.buildService(HttpServerService.class).create().startCommand(0, 1);
        PrintSpooler spooler = new PrintSpooler(Robolectric.setupService(EloPrintService.class));
        Handler main = new Handler(Looper.getMainLooper());
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String text = line.trim();
                    if (text.isEmpty()) continue;
                    main.post(() -> {
                        try {
                            if (text.startsWith("print ")) {
                                spooler.queue(new File(text.substring(6).trim()), spooler.printers.get(0).getId());
                            } else if (text.startsWith("key ")) {
                                HttpServerService.getInstance().updateApiKey(text.substring(4).trim());
                            } else {
                                Peripherals.read(text);
                            }
                        } catch (Exception e) {
                            System.out.println(e);
                        }
                    });
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        });
        input.setDaemon(true);
        input.start();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
