/*
 * Keeps the web client's theme files in a config directory in step with the database and settings:
 * branding images, an optional login video, and CSS files whose colour variables are filled from
 * the theme style. initialise stores the target directory, checks the brand colours, runs a full
 * reload, and registers a listener so that any config change flagged as a theme resource change
 * reloads everything again. A reload copies each resource type from the filestore when an entity
 * with an image file exists, otherwise copies the brand default, and then regenerates the CSS. The
 * colour helpers clean each style field against a fallback style, which the CSS output, the
 * settings DTO and the one-off cleanup of old default styles all share. Flags recorded during a
 * reload answer later questions about the login video, logo and background.
 */
package com.albenex.pss.manager.logic.themeResource;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.ThemeConfig;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.ThemeStyleAdto;
import com.albenex.pss.manager.webserver.api.dto.ThemeStyleConfigAdto;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ThemeResourceLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();
    /**
     * Compared with the cleaned settings style by cleanupDefaults and getCleanOrDefault; a match
     * means the theme style can be dropped in favour of an empty one.
     */
    public static final String DEFAULT_STYLE_JSON = "{\"pageBg\":\"#f5f6f7\",\"textFg\":\"#000000\",\"anchorFg\":\"#007aaa\",\"darkBg\":\"#000000\",\"lightBg\":\"#d6d7d8\",\"navBg\":\"#213f59\",\"navFg\":\"#ffffff\",\"navActiveBg\":\"#3d576e\",\"navActiveFg\":\"#ffffff\",\"navHoverBg\":\"#596f83\",\"inIncidentHeaderBg\":\"#409bbf\"}";
    /**
     * Also checked by cleanupDefaults; it differs from the second old style only in
     * inIncidentHeaderBg.
     */
    public static final String OLD_DEFAULT_STYLE_JSON1 = "{\"pageBg\":\"#d9dbdd\",\"textFg\":\"#444444\",\"anchorFg\":\"#9aca3c\",\"darkBg\":\"#282828\",\"lightBg\":\"#ffffff\",\"navBg\":\"#333333\",\"navFg\":\"#dddddd\",\"navActiveBg\":\"#222222\",\"navActiveFg\":\"#9aca3c\",\"navHoverBg\":\"#444444\",\"inIncidentHeaderBg\":\"#5b7440\"}";
    public static final String OLD_DEFAULT_STYLE_JSON2 = "{\"pageBg\":\"#d9dbdd\",\"textFg\":\"#444444\",\"anchorFg\":\"#9aca3c\",\"darkBg\":\"#282828\",\"lightBg\":\"#ffffff\",\"navBg\":\"#333333\",\"navFg\":\"#dddddd\",\"navActiveBg\":\"#222222\",\"navActiveFg\":\"#9aca3c\",\"navHoverBg\":\"#444444\",\"inIncidentHeaderBg\":\"#409bbf\"}";
    /**
     * Parsed once when the class loads and used as the fallback for every colour that is missing
     * or invalid; checkBrandedStyle requires every one of its public fields to hold a valid
     * colour.
     */
    private static final ThemeStyleAdto BRAND_STYLE = MetadataGsonBuilder.createSimpleGson()
            .fromJson(Brand.getColourSchemeJson(), ThemeStyleAdto.class);

    /**
     * Accepts only a hash followed by exactly six hex digits of either case, with one capture
     * group per channel; three-digit, named or rgb() colours fail and fall back.
     */
    private static final Pattern COLOUR_PATTERN = Pattern
            .compile("^#([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2})$");
    /**
     * Each name is read from getCssSourceDir and written under the same name into targetDir, both
     * on every reload and by the dev-tree poller.
     */
    private static final String[] CSS_FILES = new String[] { "main.css", "login.css" };
    /**
     * File name used in targetDir for a login background video, whether custom or the brand
     * default.
     */
    private static final String LOGIN_VIDEO_NAME = "login-video.mp4";

    /**
     * Logic to get mimetypes of/validate theme resource files
     */
    private final ThemeResourceFileTypeLogic fileTypes;

    /**
     * The target config directory into which theme resources should be
     * copied.
     */
    private File targetDir;

    /**
     * Does the root theme resource directory contain a
     * {@link ThemeResourceLogic#LOGIN_VIDEO_NAME} file?
     */
    private volatile boolean hasLoginVideo;

    /** Does the current theme have a custom logo? */
    private volatile boolean hasCustomLoginLogo;
    /** Does the current theme have a custom background? */
    private volatile boolean hasCustomLoginBackground;

    /**
     * Uses a ThemeResourceFileTypeLogic built from the same Logic for mime types and validation.
     */
    public ThemeResourceLogic(final Logic logic, final PssServerListenerSet listeners) {
        this(logic, listeners, new ThemeResourceFileTypeLogic(logic));
    }

    /**
     * Lets a caller supply the file type logic used by getResourceMimeType and
     * validateThemeResourceFile.
     */
    public ThemeResourceLogic(final Logic logic, final PssServerListenerSet listeners,
            final ThemeResourceFileTypeLogic fileTypesLogic) {
        super(logic, listeners);
        fileTypes = fileTypesLogic;
    }

    /**
     * Initialise {@link ThemeResourceLogic}: loads all theme resources and
     * reloads them whenever the theme resource configuration changes.
     *
     * @param targetDir The target config directory into which theme
     *                  resources should be copied.
     */
    public void initialise(final File targetDir) {
        // Any Throwable, including the Error thrown by checkBrandedStyle, is only logged here; if
        // it happens, the reload, listener registration and dev polling after the failing step are
        // all skipped.
        try {
            // Must be set before the reload, because every copy and CSS write resolves against
            // this directory.
            this.targetDir = targetDir;
            // Run before the first reload so that invalid brand colours stop initialisation before
            // any CSS is generated from them.
            checkBrandedStyle();
            reloadAllThemeResources();
            // Changes that do not set themeResourcesChanged are ignored, so ordinary settings
            // changes do not rewrite the files.
            listeners.addServerListener((PssServerListener.ConfigChangeListener) (changes) -> {
                if (changes.themeResourcesChanged) {
                    reloadAllThemeResources();
                }
            });
            if (OsUtil.RUNNING_IN_DEV_TREE) {
                listenForCssDevChanges();
            }
        } catch (Throwable t) {
            LOG.error(t, "Failed to initialise theme resource logic");
        }
    }

    /**
     * Reads and sets the installation flag in one committed transaction, so it returns true at
     * most once per installation: the flag is stored before any style is examined, even when
     * nothing is later cleared.
     */
    boolean shouldCheckStyle() {
        boolean checkOldStyle = false;
        try (PssHibernateThreadContext ctxt = getContext()) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();

            if (!installationFlags.isCheckedDefaultAlbenexColourScheme()) {
                checkOldStyle = true;
                installationFlags.setCheckedDefaultAlbenexColourScheme(true);
            }

            ctxt.commit();
        }

        return checkOldStyle;
    }

    /**
     * Clears the theme config when the stored style matches any of the three known default styles;
     * after the first call, later calls do nothing because shouldCheckStyle returns false.
     */
    public void cleanupDefaults() {
        if (shouldCheckStyle()) {
            clearStyleIfDefault(OLD_DEFAULT_STYLE_JSON1, OLD_DEFAULT_STYLE_JSON2, DEFAULT_STYLE_JSON);
        }
    }

    /**
     * Parses the given JSON and cleans the settings style against it, so fields missing or invalid
     * in the settings take the default's value; a partially set style whose set fields all match
     * therefore counts as default.
     */
    private boolean isDefaultStyle(Settings settings, String defaultStyleJson) {
        ThemeStyleAdto defaultStyle = MetadataGsonBuilder.createSimpleGson().fromJson(defaultStyleJson,
                ThemeStyleAdto.class);
        ThemeStyleAdto configStyle = settings.getThemeConfig().style;
        // A style equal to a fresh ThemeStyleAdto is never reported as default, so an already
        // empty config is left untouched.
        if (configStyle.equals(new ThemeStyleAdto())) {
            return false;
        }

        // cleanColour keeps a valid settings colour in its own case but lowercases fallbacks, so
        // the comparison below is made against the default JSON values as written.
        configStyle = getClean(configStyle, defaultStyle);
        return defaultStyle.equals(configStyle);
    }

    /**
     * Works under the settings update lock on the pending copy; if any given JSON matches, the
     * whole theme config is replaced by a new ThemeConfig and saved through the settings logic.
     */
    private void clearStyleIfDefault(String... defaultStyleJson) {
        try (SettingsController.SettingsUpdateLock settings = logic.getSettings().lockForUpdate()) {
            if (Arrays.stream(defaultStyleJson).anyMatch((json) -> isDefaultStyle(settings.getNew(), json))) {
                settings.getNew().setThemeConfig(new ThemeConfig());
                logic.settingsLogic().updateSettings(settings, null);
            }
        }
    }

    /**
     * @return the web branding directory where the default theme resources reside
     */
    public String getWebBrandingDir() {
        // Built from the web server file root, for example a root of /srv/web gives
        // /srv/web/pss-web/branding on a slash-separated system.
        return getInitSettings().getWebServerFileRoot() + File.separator + "pss-web" + File.separator + "branding";
    }

    /**
     * (Re-)load all theme resources into the application config folder
     */
    private void reloadAllThemeResources() {
        LOG.info("Reloading theme resources");
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // All entities are loaded once; each type below takes the first entity of that type,
            // and any further entities of the same type are ignored.
            List<ThemeResource> themeResources = ctxt.db.themeResources.findAll();
            for (ThemeResource.ThemeResourceType type : ThemeResource.ThemeResourceType.values()) {
                ThemeResource resource = themeResources.stream().filter(s -> s.getResourceType() == type).findFirst()
                        .orElse(null);
                // An entity without an image file counts as no custom resource, so the brand
                // default is copied instead.
                boolean hasCustomResource = (resource != null && resource.getImageFile() != null);

                // Update the flag if this is the one
                if (type == ThemeResource.ThemeResourceType.LOGIN_LOGO) {
                    hasCustomLoginLogo = hasCustomResource;
                }
                if (type == ThemeResource.ThemeResourceType.LOGIN_BACKGROUND) {
                    hasCustomLoginBackground = hasCustomResource;
                }

                if (!hasCustomResource) {
                    setDefaultThemeResource(type);
                } else {
                    setThemeResourceFromEntity(resource);
                }
            }

            // Regenerated on every reload so that style changes and resource changes both reach
            // the CSS files.
            createCssThemeResource();
        }
    }

    /**
     * Persists the given entity to the database (or deletes it on reset), writes
     * an audit entry and fires a theme resource config change.
     * @param resource the theme resource entity
     * @param auditSession the audit session to log against
     * @param reset whether the resource should be deleted
     */
    public void updateThemeResource(ThemeResource resource, AuditSession auditSession, boolean reset) {
        // Picks the operation from the entity: reset always deletes, a transient entity is saved
        // as new, otherwise it is updated; each branch logs its own audit template with the
        // resource type.
        try (PssHibernateThreadContext ctxt = getContext()) {
            if (reset) {
                ctxt.db.themeResources.delete(resource);
                logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
                        AuditTemplateType.THEME_RESOURCE_RESET, resource.getResourceType());
            } else if (resource.isTransient()) {
                ctxt.db.themeResources.save(resource);
                logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
                        AuditTemplateType.THEME_RESOURCE_CREATED, resource.getResourceType());
            } else {
                ctxt.db.themeResources.update(resource);
                logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession),
                        AuditTemplateType.THEME_RESOURCE_UPDATED, resource.getResourceType());
            }

            ctxt.commit();
        } catch (Exception e) {
            // Failures are logged and passed on to the caller, so the change event below does not
            // fire.
            LOG.error(e, "Error while updating theme resource");
            throw new RuntimeException("Error while updating theme resource", e);
        }

        // The listener registered in initialise answers this event by reloading every resource and
        // the CSS.
        triggerThemeResourceConfigChanged();
    }

    /**
     * Triggers theme resource config change event.
     */
    public void triggerThemeResourceConfigChanged() {
        // Only themeResourcesChanged is set, so listeners that check other change flags see
        // nothing to do.
        ConfigChangeInfo changes = new ConfigChangeInfo();
        changes.themeResourcesChanged = true;
        listeners.fireConfigurationChanged(changes);
    }

    /**
     * Copies a file from the filestore for a given {@link ThemeResource} into the
     * appropriate location in the application config directory. If the resource is
     * <code>LOGIN_BACKGROUND</code> and its name contains ".mp4" then the static
     * background image is replaced by a placeholder and the file is copied as
     * {@link #LOGIN_VIDEO_NAME}.
     *
     * @param resource the {@link ThemeResource} entity whose underlying filestore
     *                 file is to be copied
     */
    private void setThemeResourceFromEntity(final ThemeResource resource) {
        // lock it for the duration of the copy
        try (LockedFileStoreFile fs = logic.getLockedFileStoreFile(resource.getImageFile())) {
            // A null locked file means nothing is copied and no flag is changed, leaving whatever
            // file already sits in targetDir.
            if (fs != null) {
                try {
                    // The target file name is the resource type's string form, matching the names
                    // setDefaultThemeResource uses, so custom and default files overwrite each
                    // other.
                    String resourceStr = resource.getResourceType().toString();

                    // a video login background replaces the static image with a placeholder
                    if (resource.getResourceType() == ThemeResource.ThemeResourceType.LOGIN_BACKGROUND) {
                        // When the name contains ".mp4", the file under the type name is
                        // overwritten with a placeholder and the upload is written as the login
                        // video instead.
                        if (StringUtil.containsAll(resource.getName(), ".mp4")) {
                            eraseStaticImage(new File(targetDir, resourceStr));
                            hasLoginVideo = true;
                            resourceStr = LOGIN_VIDEO_NAME;
                        } else {
                            // Cleared here so that switching from a video background back to an
                            // image turns the video flag off.
                            hasLoginVideo = false;
                        }
                    }
                    File targetFile = new File(targetDir, resourceStr);
                    // Creates targetDir and any parent directories if missing, so the first copy
                    // works in a fresh directory.
                    targetFile.getParentFile().mkdirs();
                    fs.copyTo(targetFile);
                } catch (IOException e) {
                    LOG.error(e, "Problem occurred while copying filestore file to app config directory");
                }
            }
        } catch (FileStoreLockException e) {
            LOG.error(e, "Couldn't get a lock on the specified theme resource file");
        }
    }

    /**
     * Overwrites a static image file with a 1x1 black PNG, so that a file with
     * the expected name still exists.
     * @param file the image file to overwrite
     */
    private void eraseStaticImage(final File file) {
        try {
            // A single black RGB pixel written as PNG, so a file still exists under the
            // background's name while the video is in use.
            BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

            img.setRGB(0, 0, Color.BLACK.getRGB());

            ImageIO.write(img, "PNG", file);
        } catch (final Throwable t) {
            // Errors are logged and swallowed, so the video copy in the caller still goes ahead.
            LOG.error(t, "Error erasing static image: " + file);
        }
    }

    /**
     * Copies the default theme resource to the application config directory. For
     * the login background, the default login video is also copied if the brand
     * includes one.
     *
     * @param resourceType the type of ThemeResource
     */
    private void setDefaultThemeResource(final ThemeResource.ThemeResourceType resourceType) {
        // Each case copies a fixed file from the branding directory to the type's string name in
        // targetDir; types not listed here get no default file.
        switch (resourceType) {
        case LOGIN_BACKGROUND:
            copyToAppConfig("login-bg.jpg", ThemeResource.ThemeResourceType.LOGIN_BACKGROUND.toString());
            // Whether a default login video exists follows the brand setting alone, and the flag
            // is set before the copy, even if that copy fails.
            hasLoginVideo = Brand.getPssWebIncludeLoginVideo();
            if (hasLoginVideo) {
                copyToAppConfig("login-video.mp4", LOGIN_VIDEO_NAME);
            }
            break;
        case LOGIN_LOGO:
            copyToAppConfig("login-logo.png", ThemeResource.ThemeResourceType.LOGIN_LOGO.toString());
            break;
        case NAVBAR_LOGO:
            copyToAppConfig("app-logo.png", ThemeResource.ThemeResourceType.NAVBAR_LOGO.toString());
            break;
        case FAVICON:
            copyToAppConfig("favicon.ico", ThemeResource.ThemeResourceType.FAVICON.toString());
            break;
        default:
            break;
        }
    }

    /**
     * Copy a file to the appropriate name in application config
     *
     * @param srcFileName    source file name
     * @param targetFileName target file name
     */
    private void copyToAppConfig(final String srcFileName, final String targetFileName) {
        // Sources always come from getWebBrandingDir; a missing source shows up as an IOException,
        // which is only logged.
        String brandingDir = getWebBrandingDir();
        File sourceFile = new File(brandingDir, srcFileName);
        try {
            File targetFile = new File(targetDir, targetFileName);
            // Needed for the first copy into a fresh config directory.
            targetFile.getParentFile().mkdirs();
            IoUtil.copyFile(sourceFile, targetFile);
        } catch (IOException e) {
            LOG.error(e, "Problem occurred while copying file to app config directory");
        }
    }

    /**
     * Creates css in the application config directory using the colours from the
     * theme style settings (or defaults)
     */
    private void createCssThemeResource() {
        // The replacement map is built once and shared by both CSS files.
        final Map<String, String> replacements = getCssReplacements();
        for (String cssFile : CSS_FILES) {
            processCssFile(cssFile, replacements);
        }
    }

    /**
     * Gets the source directory (in the file system) for the source css files
     *
     * @return The path to the directory that contains the compiled css
     */
    public String getCssSourceDir() {
        // Sibling of the branding directory: the same root and pss-web folder, but the compiled
        // subfolder.
        return getInitSettings().getWebServerFileRoot() + File.separator + "pss-web" + File.separator + "compiled";
    }

    /**
     * Process one of the css files into the appropriate location, making any
     * necessary substitutions according to the given 'replacements' map.
     * 
     * @param cssFileName the basename of the overall css file to copy.
     */
    private void processCssFile(final String cssFileName, final Map<String, String> replacements) {
        File sourceFile = new File(getCssSourceDir(), cssFileName);

        // The output keeps the source's base name and is truncated and rewritten on each call.
        File target = new File(targetDir, sourceFile.getName());
        LOG.info("CssTheme: processing %s to %s", sourceFile.getAbsolutePath(), target.getAbsolutePath());

        try (BufferedReader br = new BufferedReader(new FileReader(sourceFile, StandardCharsets.UTF_8));
                PrintWriter pw = new PrintWriter(new FileWriter(target, StandardCharsets.UTF_8));) {
            // foundAny records whether any line outside a theme variables block was seen; ignore
            // is true while inside such a block.
            boolean foundAny = false, ignore = false;
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                } else if (ignore) {
                    // The start and end marker lines are dropped along with everything between
                    // them.
                    if (line.contains("THEME_VARIABLES_END")) {
                        ignore = false;
                    }
                    continue;
                } else if (line.contains("THEME_VARIABLES_START")) {
                    ignore = true;
                    continue;
                } else {
                    foundAny = true;
                }

                // Keys include the closing parenthesis, so no key is a substring of another and
                // the HashMap's iteration order does not change the result.
                if (StringUtil.isNotEmpty(line)) {
                    for (Map.Entry<String, String> entry : replacements.entrySet()) {
                        line = line.replace(entry.getKey(), entry.getValue());
                    }
                }
                pw.println(line);
            }
            // A start marker with no matching end means everything after it was dropped from the
            // output.
            if (ignore) {
                LOG.error("Invalid theme css file: has start of theme variables but not end.");
            }
            if (!foundAny) {
                LOG.error("When processing css file %s, no lines found", sourceFile);
            }
        } catch (final IOException iox) {
            LOG.error(iox, "Error processing css from " + sourceFile + " to " + target);
        }
        LOG.info("CssTheme: process complete for %s", sourceFile);
    }

    /**
     * @return CSS replacements from the theme style settings (or defaults). The keys
     *         are in the form "var(--xxx-xxx)" - these are written exactly like
     *         that into the css files.
     */
    private Map<String, String> getCssReplacements() {
        // getClean never returns null; missing colours fall back to the brand style.
        ThemeStyleAdto style = getClean(logic.getSettings().getThemeConfig().style);

        // Nine named colours plus 21 opacity steps for each of the two shade colours give 51
        // entries in total.
        Map<String, String> map = new HashMap<>();
        map.put("var(--page-bg)", style.pageBg);
        map.put("var(--text-colour)", style.textFg);
        map.put("var(--a-colour)", style.anchorFg);
        map.put("var(--nav-colour)", style.navFg);
        map.put("var(--nav-bg)", style.navBg);
        map.put("var(--nav-active-colour)", style.navActiveFg);
        map.put("var(--nav-active-bg)", style.navActiveBg);
        map.put("var(--nav-hover-bg)", style.navHoverBg);
        map.put("var(--in-incident-header-bg)", style.inIncidentHeaderBg);

        // generate map entries for opacity variations
        for (int op = 0; op <= 100; op += 5) {
            // The step is zero-padded to two digits, so 5 becomes OP-05 and 100 becomes OP-100;
            // for example, a darkBg of #102030 at step 35 maps var(--shade-bg--OP-35) to
            // rgba(16,32,48,0.35).
            map.put(String.format("var(--shade-bg--OP-%02d)", op), hexToRgbWithAlpha(style.darkBg, op));
            map.put(String.format("var(--bright-bg--OP-%02d)", op), hexToRgbWithAlpha(style.lightBg, op));
        }
        return map;
    }

    /**
     * Convert css hex colours to rgba including opacity value
     *
     * @param hex the colour in #rrggbb form
     * @param opacity the opacity as a percentage
     *
     * @return the rgba colour, or the given hex unchanged if it isn't valid
     */
    private String hexToRgbWithAlpha(final String hex, final int opacity) {
        // Input is normally already cleaned; anything that still fails the pattern is logged and
        // written into the CSS unchanged.
        Matcher matcher = COLOUR_PATTERN.matcher(hex);
        if (!matcher.matches()) {
            LOG.error("Invalid hex colour: %s", hex);
            return hex;
        }
        // Each two-digit group is parsed as base 16, giving 0 to 255, for example ff gives 255 and
        // 80 gives 128.
        int[] rgb = new int[] { Integer.valueOf(matcher.group(1), 16), Integer.valueOf(matcher.group(2), 16),
                Integer.valueOf(matcher.group(3), 16) };
        // The percentage is divided by 100.0, so 5 gives 0.05 and 100 gives 1.0.
        return "rgba(" + rgb[0] + "," + rgb[1] + "," + rgb[2] + "," + (opacity / 100.0) + ")";
    }

    /**
     * Poll for changes to the compiled css files during development and
     * reprocess them when they are newer than the processed copies.
     */
    private void listenForCssDevChanges() {
        // Daemon timer: it starts after ten seconds and then runs every second, and it never holds
        // the JVM open.
        final Timer timer = new Timer("CssChangeListener", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling stops future runs; the loop below still completes once in the current
                // run.
                if (logic.isShuttingDown()) {
                    cancel();
                    timer.cancel();
                }
                for (String cssName : CSS_FILES) {
                    File sourceFile = new File(getCssSourceDir(), cssName);
                    File targetFile = new File(targetDir, cssName);

                    // A missing target has lastModified zero, so it also logs this message
                    // whenever the source exists.
                    if (targetFile.lastModified() < sourceFile.lastModified()) {
                        LOG.info("The Pss-web compiled file is newer than your video manager start up time");
                    }

                    // Reprocesses when the output is missing or older than the compiled source,
                    // rebuilding the replacement map from the current settings each time.
                    if (!targetFile.exists() || targetFile.lastModified() < sourceFile.lastModified()) {
                        processCssFile(cssName, getCssReplacements());
                    }
                }
            }
        }, 10 * 1000, 1000);
    }

    /**
     * Does the theme resource folder contain a {@link #LOGIN_VIDEO_NAME} file?
     */
    public boolean hasLoginVideo() {
        // Set during reload by either the default or the custom background path.
        return hasLoginVideo;
    }

    /**
     * Does the theme resource folder contain a custom login logo?
     */
    public boolean hasCustomLoginLogo() {
        return hasCustomLoginLogo;
    }

    /**
     * Does the theme resource folder contain a custom login background?
     */
    public boolean hasCustomLoginBackground() {
        return hasCustomLoginBackground;
    }

    /**
     * Gets the {@link ThemeResource} entity with the appropriate
     * {@link ThemeResource.ThemeResourceType}.
     */
    public ThemeResource getResourceByType(final ThemeResource.ThemeResourceType resourceType) {
        // Read-only context; the lookup and its result come from themeResources.getByResourceType.
        try (PssHibernateThreadContext ctx = logic.getReadOnlyContext()) {
            return ctx.db.themeResources.getByResourceType(resourceType);
        }
    }

    /**
     * Builds the theme style config from the cleaned settings style and the brand style.
     */
    public ThemeStyleConfigAdto getThemeStyleSettings(final Settings s, final boolean readOnly) {
        // The settings style is cleaned against the brand style, so every colour is filled before
        // being passed on with the raw brand style.
        ThemeStyleAdto settings = getClean(s.getThemeConfig().style);
        return new ThemeStyleConfigAdto(s, readOnly, settings, BRAND_STYLE);
    }

    /**
     * Cleanup colour settings and simplify: if equal to default, remove them.
     */
    public ThemeStyleAdto getCleanOrDefault(final ThemeStyleAdto settings) {
        // Cleaning uses the brand style as fallback; only a fully matching result collapses to an
        // empty ThemeStyleAdto.
        ThemeStyleAdto defaultStyle = MetadataGsonBuilder.createSimpleGson().fromJson(DEFAULT_STYLE_JSON,
                ThemeStyleAdto.class);
        ThemeStyleAdto clean = getClean(settings);
        return defaultStyle.equals(clean) ? new ThemeStyleAdto() : clean;
    }

    /**
     * Get a new ThemeStyleAdto, using the brand style for any fields that are not
     * set or invalid.
     */
    public ThemeStyleAdto getClean(final ThemeStyleAdto settings) {
        return getClean(settings, BRAND_STYLE);
    }

    /**
     * Each field is chosen on its own: a valid settings colour is kept as given, otherwise the
     * fallback style's value is used in lower case. For example, a pageBg of "red" becomes the
     * fallback pageBg. Both arguments are dereferenced, so neither may be null.
     */
    public ThemeStyleAdto getClean(final ThemeStyleAdto settings, final ThemeStyleAdto style) {
        ThemeStyleAdto cleanSettings = new ThemeStyleAdto();
        cleanSettings.pageBg = cleanColour(settings.pageBg, style.pageBg);
        cleanSettings.textFg = cleanColour(settings.textFg, style.textFg);
        cleanSettings.anchorFg = cleanColour(settings.anchorFg, style.anchorFg);
        cleanSettings.darkBg = cleanColour(settings.darkBg, style.darkBg);
        cleanSettings.lightBg = cleanColour(settings.lightBg, style.lightBg);
        cleanSettings.navBg = cleanColour(settings.navBg, style.navBg);
        cleanSettings.navFg = cleanColour(settings.navFg, style.navFg);
        cleanSettings.navActiveBg = cleanColour(settings.navActiveBg, style.navActiveBg);
        cleanSettings.navActiveFg = cleanColour(settings.navActiveFg, style.navActiveFg);
        cleanSettings.navHoverBg = cleanColour(settings.navHoverBg, style.navHoverBg);
        cleanSettings.inIncidentHeaderBg = cleanColour(settings.inIncidentHeaderBg, style.inIncidentHeaderBg);

        return cleanSettings;
    }

    /**
     * Returns the colour if it matches the six-digit pattern, null when it is invalid and there is
     * no fallback, otherwise the lowercased fallback, which is not itself checked.
     */
    private String cleanColour(final String colour, final String defaultColour) {
        if (colour != null && COLOUR_PATTERN.matcher(colour).matches()) {
            return colour;
        }
        if (defaultColour == null) {
            return null;
        }
        return defaultColour.toLowerCase();
    }

    /**
     * Uses reflection over every public field of ThemeStyleAdto, so any colour field added there
     * must also be set in the brand JSON.
     */
    private void checkBrandedStyle() {
        try {
            for (Field field : ThemeStyleAdto.class.getFields()) {
                Object colourObj = field.get(BRAND_STYLE);
                if (colourObj == null) {
                    // Error rather than Exception, so it is caught only by the Throwable handler
                    // in initialise.
                    throw new Error("Branded theme style is missing a colour for " + field.getName());
                }
                String colour = colourObj.toString();
                // A null fallback makes cleanColour return null for any value that fails the
                // pattern.
                if (cleanColour(colour, null) == null) {
                    throw new Error("Branded theme style is invalid for " + field.getName() + ". Invalid value is "
                            + colour);
                }
            }
        } catch (IllegalAccessException e) {
            LOG.error(e, "Unexpected field access error");
        }
    }

    /**
     * Return the mimetype for a theme resource file
     *
     * @param type The theme resource type
     *
     * @return mimetype
     */
    public String getResourceMimeType(ThemeResource.ThemeResourceType type) {
        // Passes both the type and its current entity, which may be null when no custom resource
        // is stored.
        return fileTypes.getResourceMimeType(type, getResourceByType(type));
    }

    /**
     * Validate a file that is to be used for a specific theme resource type.
     * 
     * @throws InvalidThemeResourceException if the file is not valid for the type
     */
    public void validateThemeResourceFile(ThemeResource.ThemeResourceType type, AttachedFile af)
            throws InvalidThemeResourceException {
        // Delegates entirely; the exception propagates to the caller.
        fileTypes.validateThemeResourceFile(type, af);
    }

    /**
     * @return The location of the theme resource files
     */
    public File getThemeResourcesDir() {
        // Null until initialise has been called.
        return this.targetDir;
    }

    /**
     * Thrown when trying to store an invalid theme resource file
     */
    public static class InvalidThemeResourceException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * The message is passed to Exception unchanged.
         */
        public InvalidThemeResourceException(String message) {
            super(message);
        }
    }
}
