/*
 * Builds GenerateKeySpecProvider objects that pair an X.500 name generator with a key-extensions
 * generator, for three uses: site intermediate CA keys, site signing keys and device keys. Each
 * factory method fetches the current LiveCertificateCache from the supplier and calls
 * prepareForIssuing, which calls getIssuing before anything else happens. It then builds the name
 * parts from the cache's X500Name and the public web URI, or null when no URI is set. The site
 * variants name the key after the basestation UUID and the site name, while the device variant
 * uses the given did and serial.
 */
package com.albenex.pss.manager.logic.certificates.csrgeneration;

import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.Logic;

import java.util.function.Supplier;

public class GenerateKeySpecProviderFactory {
    private final Logic logic;
    /**
     * The supplier is called again on every factory call, so each provider is built from whatever
     * cache it returns at that moment rather than from one captured at construction.
     */
    private final Supplier<LiveCertificateCache> certificateCacheSupplier;

    public GenerateKeySpecProviderFactory(Logic logic, Supplier<LiveCertificateCache> certificateCacheSupplier) {
        this.logic = logic;
        this.certificateCacheSupplier = certificateCacheSupplier;
    }

    public GenerateKeySpecProvider createForFootageSigningIntermediate(VdsSiteController site) {
        LiveCertificateCache issuerCertificate = certificateCacheSupplier.get();
        // Runs before the provider is built, so the issuing certificate is touched before any name
        // or extensions object exists.
        prepareForIssuing();

        return new GenerateKeySpecProvider(
                new SiteX500NameGenerator(
                        new X500NamePartProvider(issuerCertificate.getX500Name(), logic.getSettings().getPublicWebUri().orElse(null)),
                        site.getBasestation().getUuid(),
                        site.getName()),
                new SiteCaKeyExtensionsGenerator());
    }

    public GenerateKeySpecProvider createForVmSigningSite(VdsSiteController site) {
        LiveCertificateCache issuerCertificate = certificateCacheSupplier.get();
        prepareForIssuing();

        return new GenerateKeySpecProvider(
                new SiteX500NameGenerator(
                        new X500NamePartProvider(issuerCertificate.getX500Name(), logic.getSettings().getPublicWebUri().orElse(null)),
                        site.getBasestation().getUuid(),
                        site.getName()),
                new SiteSigningKeyExtensionsGenerator());

    }

    public GenerateKeySpecProvider createForDevice(String did, String serial) {
        LiveCertificateCache issuerCertificate = certificateCacheSupplier.get();
        prepareForIssuing();

        return new GenerateKeySpecProvider(
                new DeviceX500NameGenerator(
                        new X500NamePartProvider(issuerCertificate.getX500Name(), logic.getSettings().getPublicWebUriOrNull()),
                        did,
                        serial),
                new DeviceKeyExtensionsGenerator());
    }

    private void prepareForIssuing(){
        // Gets the cache from the supplier again instead of taking the caller's reference.
        final LiveCertificateCache issuerCertificate = certificateCacheSupplier.get();
        issuerCertificate.getIssuing(); // Touches the issuing certificate before a key spec is generated
    }


}
