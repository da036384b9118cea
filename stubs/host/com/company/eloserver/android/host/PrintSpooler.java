/*
 * Plays the system print spooler for one print service in the same process. It binds the service,
 * starts discovery and keeps the printers the service reports; when asked for a job's data, it
 * writes the bytes of the file queued for that job. Unlike the platform spooler, it keeps jobs
 * only in memory, drops progress and status updates, and answers false to every tag request.
 */
package com.company.eloserver.android.host;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Android's print spooler: binds a print service through its binder, runs printer
 * discovery, queues PDF files as jobs, asks to cancel them and records each job's state and error.
 * The service's calls run on the main looper: idle it.
 */
public class PrintSpooler extends IPrintServiceClient.Stub {

    public final List<PrinterInfo> printers = new CopyOnWriteArrayList<>();
    public final Map<PrintJobId, String> errors = new ConcurrentHashMap<>();
    private final Map<PrintJobId, PrintJobInfo> jobs = new ConcurrentHashMap<>();
    private final Map<PrintJobId, File> files = new ConcurrentHashMap<>();
    private final IPrintService service;

    public PrintSpooler(PrintService printService) throws RemoteException {
        service = IPrintService.Stub.asInterface(printService.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        service.setClient(this);
        service.createPrinterDiscoverySession();
        service.startPrinterDiscovery(null);
    }

    public PrintJobInfo queue(File pdf, PrinterId printer) throws RemoteException {
        PrintJobInfo job = new PrintJobInfo();
        job.setId(new PrintJobId());
        job.setLabel(pdf.getName());
        job.setPrinterId(printer);
        job.setState(PrintJobInfo.STATE_QUEUED);
        jobs.put(job.getId(), job);
        files.put(job.getId(), pdf);
        service.onPrintJobQueued(job);
        return job;
    }

    public void cancel(PrintJobInfo job) throws RemoteException {
        service.requestCancelPrintJob(job);
    }

    @Override
    public List<PrintJobInfo> getPrintJobInfos() {
        return new ArrayList<>(jobs.values());
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId id) {
        return jobs.get(id);
    }

    @Override
    public boolean setPrintJobState(PrintJobId id, int state, String error) {
        PrintJobInfo job = jobs.get(id);
        job.setState(state);
        if (error != null) errors.put(id, error);
        if (state >= PrintJobInfo.STATE_COMPLETED) {
            System.out.println("Print job " + job.getLabel() + ": " + PrintJobInfo.stateToString(state)
                    + (error != null ? " " + error : ""));
        }
        return true;
    }

    @Override
    public boolean setPrintJobTag(PrintJobId id, String tag) {
        return false;
    }

    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
        try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(Files.readAllBytes(files.get(id).toPath()));
        } catch (Exception e) {
            System.out.println("Print job data not written: " + e);
        }
    }

    @Override
    public void setProgress(PrintJobId id, float progress) {}

    @Override
    public void setStatus(PrintJobId id, CharSequence status) {}

    @Override
    public void setStatusRes(PrintJobId id, int res, CharSequence appPackageName) {}

    @Override
    public void onPrintersAdded(ParceledListSlice printers) {
        for (Object printer : printers.getList()) {
            System.out.println("Printer found: " + ((PrinterInfo) printer).getName());
            this.printers.add((PrinterInfo) printer);
        }
    }

    @Override
    public void onPrintersRemoved(ParceledListSlice printers) {}

    @Override
    public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {}
}
