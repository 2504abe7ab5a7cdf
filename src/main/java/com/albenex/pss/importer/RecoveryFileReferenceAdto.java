package com.albenex.pss.importer;

/**
 * The JSON left in place of a file that an import moved away: the signature of the import job
 * that took it and where the file now is. A later import of the reference file is checked
 * against them (ImportProfileFileReferenceValidator).
 */
public class RecoveryFileReferenceAdto {

    public String importJobSignature;
    public String movedToPath;

    public RecoveryFileReferenceAdto() {
    }

    public RecoveryFileReferenceAdto(String importJobSignature, String movedToPath) {
        this.importJobSignature = importJobSignature;
        this.movedToPath = movedToPath;
    }
}
