/*
 * Hashes an artefact made by an earlier task with SHA-256 and stores a one-line checksum file next
 * to its exported copy, either offsite or in the output directory, where it is also listed among
 * the job's export files. Declaring the artefact as input makes the task collection run its
 * producer first. Progress follows the bytes read, then one advance ends the single step.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.model.ExportJobExportFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Computes the SHA-256 digest of an artefact and writes it beside the exported file as
 * {@code <name>.sha256} ("hex  name", as sha256sum writes it), so the receiver can check the copy.
 */
public class DigestArtefactTask extends ExportTask {

    private final ExportTempFile artefact;
    private final String fileName;
    private volatile String digest;

    public DigestArtefactTask(ExportTaskHelper helper, ExportTempFile artefact, String fileName) {
        super(helper);
        this.artefact = artefact;
        this.fileName = fileName;
        addInput(artefact);
        // The estimate grows by one per 200,000 estimated bytes with a floor of 10: a
        // 50,000,000-byte artefact gives 250.
        addProgressStep("Computing digest of " + fileName, 100, Math.max(10, artefact.getEstimatedSize() / 200_000));
    }

    /** the hex digest once run */
    public String getDigest() {
        return digest;
    }

    @Override
    protected void doRun() throws Throwable {
        // In a simulated run nothing is hashed, the digest stays null and no sidecar is written.
        if (!helper.shouldRunTaskEvenForSimulatedRun()) {
            advanceProgress();
            return;
        }
        File source = artefact.getLocalFile();
        if (source == null || !source.exists()) {
            throw new IOException("Export artefact " + artefact.getDescription() + " was not made");
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // At least 1 so an empty file does not divide by zero; progress is a percentage of the
        // step's 100 units.
        long total = Math.max(1, source.length());
        long read = 0;
        byte[] buf = new byte[1 << 16];
        try (InputStream in = Files.newInputStream(source.toPath())) {
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
                read += n;
                updateProgress((int) (read * 100 / total));
                // Cancellation is checked after each 64 KiB block, so a long hash can stop midway.
                helper.checkCancelled();
            }
        }
        digest = HexFormat.of().formatHex(md.digest());
        // The line names only the last path element, while the sidecar keeps the full path:
        // "inc/a.mp4" gives a line ending "a.mp4" in "inc/a.mp4.sha256".
        String name = new File(fileName).getName();
        byte[] content = (digest + "  " + name + "\n").getBytes(StandardCharsets.UTF_8);
        String sidecar = fileName + ".sha256";
        if (helper.getOffsiteService() != null) {
            helper.storeOffsite(content, sidecar);
            advanceProgress();
            return;
        }
        ExclusiveFileStoreFile target = CopyArtefactToExportDirTask.resolve(helper.getOutputDir(), sidecar);
        long size = target.copyFrom(new ByteArrayInputStream(content)).getSize();
        synchronized (helper.getJob()) {
            helper.getJob().getExportFiles().add(new ExportJobExportFile(sidecar, ExportFileType.TEXT, size));
        }
        advanceProgress();
    }
}
