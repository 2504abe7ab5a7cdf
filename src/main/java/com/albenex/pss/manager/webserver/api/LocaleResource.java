/*
 * Serves the REST endpoints under /locale for listing, enabling, uploading, downloading and
 * deleting language packs, for reading UI string keys, and for viewing help pages. Each change to
 * a pack opens a PssHibernateThreadContext, edits the LanguagePack, rebuilds the cached locale
 * list and then commits. The two key endpoints answer conditional GETs from the bundle's ETag and
 * need no login, so the login screen can use them. Help pages come either from the server's own
 * help.zip or from a pack's uploaded archive, which is first copied into a temp directory; one
 * entry is then streamed out of the opened zip.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.SpecialResourceBundleUtil;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.YamlResourceBundleUtil;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.locale.LocaleErrorParser;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditLanguagePack;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.util.JsonUtil;
import com.albenex.pss.manager.webserver.api.dto.LocaleAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;
import com.google.common.reflect.TypeToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Request;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jetty.http.MimeTypes;
import org.springframework.stereotype.Controller;

@Controller
@Path("/locale")
public class LocaleResource extends PssRootResource {

    /**
     * Prefixes tried in this order when a requested help path is not at the zip root.
     */
    private static final String[] LEGACY_ROOT_HELP_FILE_ZIP_DIRS = {"vm-admin-html", "vm-user-html"};
    /**
     * The ETag for the built-in help.zip is fixed once per class load, so it changes with each
     * server start and clients then fetch the pages again.
     */
    private static final String DEFAULT_HELP_ETAG = "h" + System.currentTimeMillis();

    private final AuditLogger auditLogger;

    public LocaleResource(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    /**
     * The permission result is passed on as the second argument to the inherited overload, which
     * decides how much detail each locale carries.
     */
    @GET
    @Path("/locales")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    public List<LocaleAdto> getAvailableLocales(@QueryParam("onlyEnabled") boolean onlyEnabled) {
        // To support login screen, NONE is acceptable permission
        // Only return ids if user does not have permissions
        return getAvailableLocales(onlyEnabled, hasPermission(PssPermission.LANGUAGE_VIEW));
    }

    /**
     * The checks run in order: a missing pack gives 404, and a locale still used by the audit log
     * is refused. A built-in locale keeps its record and loses only its uploaded YAML. Any other
     * locale is refused while it is the server locale; otherwise it is audited and deleted.
     */
    @DELETE
    @Path("/locales/{locale}")
    @PssPermissionRequired(PssPermission.LANGUAGE_EDIT)
    public void deleteLocale(@PathParam("locale") String locale) {
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            LanguagePack lp = ctxt.db.languagePacks.getForLocale(locale);
            if (lp == null) {
                throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
            }

            AuditLanguagePack auditLanguagePack = ctxt.db.auditLanguagePacks.getForLocale(locale);
            if (auditLanguagePack != null) {
                throw new PssWebApplicationException("cannotDeleteServerLocaleDependantAuditLogLocaleExists");
            }

            // This branch writes no audit entry and keeps the record, so the locale stays listed.
            if (UiBundle.isBuiltIn(locale)) {
                // Built-in locale: instead of deleting, clear the uploaded YAML
                lp.setYaml(null);
            } else {
                if (StringUtil.areEqual(locale, getLogic().getSettings().getServerLocale())) {
                    throw new PssWebApplicationException("cannotDeleteServerLocale");
                }

                // Compares against the caller's own session locale, so other users' sessions are
                // not changed here.
                if (StringUtil.areEqual(locale, getVisit().getLocale())) {
                    // Reset to server default if removing your own locale
                    getVisit().setLocale(getLogic().getSettings().getServerLocale());
                }

                // The audit entry is written before the delete, while the pack's display name is
                // still read from the entity.
                auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), AuditTemplateType.LOCALE_DELETED, lp.getDisplayName());
                ctxt.db.languagePacks.delete(lp);
            }

            // The cached locale list is rebuilt inside the open context, before the commit.
            getLogic().localeLogic().refreshCachedLocales();
            ctxt.commit();
        }
    }

    /**
     * The form field "data" holds a JSON object with a flat "stringsMap" and a nested
     * "angularStringsMap", which is flattened into key/value pairs. Built-in locales get the
     * product version in the file name: "fr" gives "UiBundle_fr_<version>.yaml", while an uploaded
     * "xx" gives "UiBundle_xx.yaml". The download is audited with the locale and file name.
     */
    @POST
    @Path("/locales/{locale}/download-yaml")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @PssPermissionRequired(PssPermission.LANGUAGE_VIEW)
    public Response getYaml(@PathParam("locale") String localeName, @FormParam("data") String webKeysJson) {
        // If the field is not a JSON object, Gson throws here and the request fails before any
        // bundle is read.
        JsonObject webKeysJsonObject = JsonParser.parseString(webKeysJson).getAsJsonObject();
        // A LinkedHashMap keeps the client's key order in the generated YAML.
        Map<String, String> stringsMap = MetadataGsonBuilder.createWebApiGson(false).fromJson(webKeysJsonObject.get("stringsMap"), new TypeToken<LinkedHashMap<String, String>>(){}.getType());
        Map<String, String> angularStringsMap = JsonUtil.flattenJsonObject(webKeysJsonObject.getAsJsonObject("angularStringsMap"));
        String fileName = "UiBundle_" + localeName;
        if (UiBundle.isBuiltIn(localeName)) {
            fileName += "_" + Version.desc(null);
        }
        fileName += ".yaml";

        UiBundle.Accessor downloadBundle = UiBundle.getAccessor(localeName);
        InputStream yamlFileData = downloadBundle.getSourceYaml(stringsMap, angularStringsMap);
        return createFileDownloadResponseWithAuditTemplateAndParams(
                yamlFileData, fileName, AuditTemplateType.LOCALE_YAML_DOWNLOADED, localeName, fileName);
    }

    /**
     * The chosen locale is stored on the visit, where deleteLocale compares it.
     */
    @POST
    @Path("/locales/{locale}/set-current")
    @PssPermissionRequired(PssPermission.LANGUAGE_SELECT)
    public void setLocale(@PathParam("locale") String localeName) {
        getVisit().setLocale(localeName);
    }

    /**
     * With max-age 0 the client must revalidate every time. evaluatePreconditions returns a
     * builder (304 Not Modified) when the request's If-None-Match matches the bundle's ETag, so
     * the key map is only built and sent when it changed.
     */
    @GET
    @Path("/locales/{locale}/web-keys")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    public Response getStrings(@Context Request request, @PathParam("locale") String localeName) {
        CacheControl cc = new CacheControl();
        cc.setMaxAge(0);

        UiBundle.Accessor clientBundle = UiBundle.getAccessor(localeName);
        EntityTag etag = clientBundle.getEtag();

        Response.ResponseBuilder builder = request.evaluatePreconditions(etag);
        if (builder != null) {
            return builder.cacheControl(cc).build();
        }

        HashMap<String, String> keys = clientBundle.getWebKeys();

        return Response.ok(keys).cacheControl(cc).tag(etag).build();
    }

    /**
     * Uses the same bundle ETag as the web-keys endpoint, so both key sets are seen as changed
     * together.
     */
    @GET
    @Path("/locales/{locale}/ng-keys")
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    public Response getNgPrefixedKeys(@Context Request request, @PathParam("locale") String localeName) {
        CacheControl cc = new CacheControl();
        cc.setMaxAge(0);

        UiBundle.Accessor clientBundle = UiBundle.getAccessor(localeName);
        EntityTag etag = clientBundle.getEtag();

        Response.ResponseBuilder builder = request.evaluatePreconditions(etag);
        if (builder != null) {
            return builder.cacheControl(cc).build();
        }

        HashMap<String, String> keys = clientBundle.getNgKeys();

        return Response.ok(keys).cacheControl(cc).tag(etag).build();
    }

    /**
     * Only the enabled flag changes. The pack is found by the body's localeName, not by the path
     * segment, and a body without it gets 400.
     */
    @PUT
    @Path("/locales/{locale}")
    @PssPermissionRequired(PssPermission.LANGUAGE_EDIT)
    public void putLocale(@PathParam("locale") String localeName, LocaleAdto adto) {
        if (adto == null || adto.localeName == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("missing data").build());
        }
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            LanguagePack lp = ctxt.db.languagePacks.getForLocale(adto.localeName);
            if (lp == null) {
                throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
            }

            lp.setEnabled(adto.enabled);

            getLogic().localeLogic().refreshCachedLocales();
            ctxt.commit();
        }
    }

    /**
     * The uploaded YAML must name its own locale, and special locales are refused. A missing pack
     * is created enabled and audited as added; an existing one is audited as updated. In both
     * cases its YAML is replaced. Parse errors are turned into readable messages in the caller's
     * client bundle, and I/O errors pass their message through.
     */
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/upload")
    @PssPermissionRequired(PssPermission.LANGUAGE_EDIT)
    public LocaleAdto uploadLocale(byte[] yamlBytes) {
        try {
            Logic logic = getLogic();
            try (PssHibernateThreadContext ctxt = logic.getContext()) {

                Locale importedLocale = UiBundle.validateImportedYaml(yamlBytes);
                // Special locales cannot be overridden by an upload
                if (SpecialResourceBundleUtil.isSpecialLocaleName(importedLocale.toString())) {
                    throw new PssWebApplicationException("errorCannotOverrideSpecialLocale");
                }
                LanguagePack lp = ctxt.db.languagePacks.getForLocale(importedLocale);
                if (lp == null) {
                    lp = new LanguagePack();
                    lp.setLocaleCode(importedLocale.toString());
                    // The display name is shown in the locale's own language, for example Locale
                    // "de" gives "Deutsch".
                    lp.setDisplayName(importedLocale.getDisplayName(importedLocale));
                    lp.setEnabled(true);
                }
                lp.setYaml(yamlBytes);
                // A pack that has never been saved is transient, which is how newly created packs
                // are told apart from updated ones.
                if (lp.isTransient()) {
                    auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), AuditTemplateType.LOCALE_ADDED, lp.getDisplayName());
                    ctxt.db.languagePacks.save(lp);
                } else {
                    auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), AuditTemplateType.LOCALE_UPDATED, lp.getDisplayName());
                }
                getLogic().localeLogic().refreshCachedLocales();


                ctxt.commit();

                return new LocaleAdto(lp.getLocaleCode());
            }
        } catch (YamlResourceBundleUtil.ParseException e) {
            // The text of the parse cause is what LocaleErrorParser turns into the message.
            throw new PssWebApplicationException("errorImportingLocale", LocaleErrorParser.parseError(e.getCause().toString(), getVisit().getClientBundle()));
        } catch (IOException e) {
            throw new PssWebApplicationException("errorImportingLocale", e.getMessage());
        }
    }

    /**
     * The path pattern allows only letters, digits, '_', '.', '/' and '-'. The locale "default"
     * serves the server's help.zip under DEFAULT_HELP_ETAG. Any other locale serves that pack's
     * uploaded archive, with the attached file's identifier as ETag. The archive is only opened
     * when ifNoneMatch runs the supplier, and any I/O failure becomes 503.
     */
    @GET
    @Path("{locale}/helpFile/view/{path:[0-9a-z_A-Z./-]*}")
    @PssPermissionRequired
    public Response viewHelpFile(@PathParam("locale") String localeName, @PathParam("path") String path) {
        boolean useDefault = localeName == null || "default".equals(localeName);
        if (useDefault) {
            return ifNoneMatch(DEFAULT_HELP_ETAG, () -> {
                try {
                    String defaultHelpPath = getLogic().getInitSettings().getWebServerFileRoot() + File.separator + "help.zip";
                    return serveFromHelpFile(new File(defaultHelpPath), path);
                } catch (IOException e) {
                    throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
                }
            });
        } else {
            LanguagePack languagePack = getLanguagePack(localeName);
            // A pack with no help file, one not fully uploaded, or one without a file space gives
            // 404 before any file is touched.
            if ((languagePack.getHelpFile() == null) || (!languagePack.getHelpFile().isUploaded()) || languagePack.getHelpFile().getFileSpace() == null) {
                throw notFound();
            }

            return ifNoneMatch(languagePack.getHelpFile().getIdentifier(), () -> {
                try {
                    return serveFromHelpFile(getHelpFileResource(languagePack.getHelpFile()), path);
                } catch (IOException e) {
                    throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
                }
            });
        }
    }

    /**
     * Uses a read-only context, and an unknown locale gives 400 here rather than 404.
     */
    private LanguagePack getLanguagePack(String localeName) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            LanguagePack lp = ctxt.db.languagePacks.getForLocale(localeName);
            if (lp == null) {
                throw badRequest("Language pack not found");
            }
            return lp;
        }
    }

    /**
     * The zip stays open after this returns: the streaming lambda owns it and closes it once the
     * entry has been written. It is closed early only when no entry matches. A request for
     * "index.html" that finds nothing falls back to "Default.htm". The content type is chosen from
     * the entry name's extension, so "page.htm" maps to an HTML type, and it is also set on the
     * inherited response.
     */
    private Response.ResponseBuilder serveFromHelpFile(File file, String requestedPath) throws IOException {
        ZipFile zipFile = new ZipFile(file);
        ZipEntry entry = lookupZipEntry(zipFile, requestedPath);

        if (entry == null) {
            if (StringUtil.areEqual(requestedPath, "index.html")) {
                entry = lookupZipEntry(zipFile, "Default.htm");
            }

            if (entry == null) {
                zipFile.close();
                throw notFound();
            }
        }

        String contentType = MimeTypes.DEFAULTS.getMimeByExtension(entry.getName());
        if (contentType != null) {
            response.setContentType(contentType);
        }

        // Copied into an effectively final variable because the lambda cannot capture the
        // reassigned entry.
        ZipEntry finalEntry = entry;
        var output = (StreamingOutput) (os) -> {
            try {
                InputStream is = zipFile.getInputStream(finalEntry);
                IoUtil.copyInputStreamToOutputStream(is, os, 4098);
            } finally {
                zipFile.close();
            }
        };

        return Response.ok().type(contentType).entity(output);
    }

    /**
     * Tries the exact path first, then each legacy prefix. For "index.html" that is
     * "vm-admin-html/index.html" and then "vm-user-html/index.html", and the first hit wins. It
     * returns null when none exist.
     */
    private ZipEntry lookupZipEntry(ZipFile zipFile, String requestedPath) {
        ZipEntry entry = zipFile.getEntry(requestedPath);

        if (entry == null) {
            // backwards compatibility with older zip file
            for (String rootDir : LEGACY_ROOT_HELP_FILE_ZIP_DIRS) {
                if ((entry = zipFile.getEntry(rootDir + '/' + requestedPath)) != null) {
                    break;
                }
            }
        }

        return entry;
    }

    private File getHelpFilesTempDir() throws IOException {
        File dir = new File(getLogic().getAppTempDir(), "helpFilesTmp");

        // An existing directory is accepted as is; it fails only when the directory is absent and
        // cannot be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Failed to make temporary directory " + dir);
        }

        return dir;
    }

    /**
     * The attached file's path names a cached copy in the temp dir, so later requests reuse it
     * without reading the file store. The copy is first written to a uniquely named ".part" file
     * and then renamed, so the final name never points at a half-written file. If the rename fails
     * but the target now exists, that copy is used. The finally block removes any leftover part
     * file.
     */
    private File getHelpFileResource(AttachedFile attachedFile) throws IOException {

        File tempDir = getHelpFilesTempDir();
        File tempHelpFile = new File(tempDir, attachedFile.getPath());
        if (!tempHelpFile.exists()) {
            File partFile = File.createTempFile("help", ".part", tempDir);
            try {
                // The store file stays locked while its bytes are copied.
                try (LockedFileStoreFile lockedFile = getLogic().getLockedFileStoreFile(attachedFile);
                     InputStream is = lockedFile.read();
                     FileOutputStream os = new FileOutputStream(partFile)) {
                    IoUtil.copyInputStreamToOutputStream(is, os, 4096);
                }
                if (!partFile.renameTo(tempHelpFile) && !tempHelpFile.exists()) {
                    throw new IOException("Failed to move help file to " + tempHelpFile);
                }
            } finally {
                if (partFile.exists()) {
                    partFile.delete();
                }
            }
        }
        return tempHelpFile;
    }
}
