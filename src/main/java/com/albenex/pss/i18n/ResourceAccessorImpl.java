/*
 * Builds localized string accessors on top of ResourceBundle, using a custom Control that loads
 * YAML bundles and sends special locale names to SpecialResourceBundleUtil. A static registry of
 * language packs, replaced as a whole by setLanguagePacks, lets stored YAML override the classpath
 * resource for the same locale, and also backs the pack listing and locale-selection queries.
 * Instance methods look up strings, format them with MessageFormat in the accessor's locale
 * (resolving nested key-and-args arguments first), and read per-key properties when the loaded
 * bundle supports them. validateImportedYaml parses an uploaded bundle and checks that its locale
 * name is parseable and overridable.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.util.CollectionUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public abstract class ResourceAccessorImpl<K> implements ResourceAccessor<K>
{
    /**
     * Shared by all instances and keyed by locale code. Each update assigns a fresh map, and
     * volatile ensures other threads see the new reference. LinkedHashMap keeps the packs in list
     * order.
     */
    private static volatile Map<String, LanguagePack> ALL_LOCALES = new LinkedHashMap<>();

    private Locale locale;
    protected ResourceBundle resources;

    public ResourceAccessorImpl(String bundleName, Locale locale, final ResourceBundleFactory<UiBundle> factory
            , final String fallbackLocaleName, K[] keys)
    {
        this.locale = locale;
        // getBundle walks the candidate locales (for example en_US, then en, then root) and calls
        // newBundle for each; this Control offers only the "yaml" format.
        resources = ResourceBundle.getBundle(bundleName, locale, new ResourceBundle.Control() {

            @Override
            public List<String> getFormats(String baseName)
            {
                return CollectionUtil.list(new String[]{"yaml"});
            }

            @Override
            public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
                throws IllegalAccessException, InstantiationException, IOException
            {
                // Special locale names skip YAML loading entirely and are built by the factory.
                if (SpecialResourceBundleUtil.isSpecialLocaleName(locale.toString()))
                {
                    return SpecialResourceBundleUtil.createSpecialBundle(factory, locale.toString());
                }
                else
                {
                    if ("yaml".equals(format))
                    {
                        String bundleName = toBundleName(baseName, locale);
                        String resourceName = toResourceName(bundleName, format);
                        // A stored pack for the exact locale string wins over the classpath
                        // resource of the same name.
                        final LanguagePack lp = ResourceAccessorImpl.ALL_LOCALES.get(locale.toString());
                        
                        Supplier<InputStream> yamlSource;
                        if (lp != null && lp.getYaml() != null)
                        {
                            // A Supplier defers opening the stream, and each call returns a fresh
                            // stream over the pack's bytes.
                            yamlSource = () -> new ByteArrayInputStream(lp.getYaml());
                        }
                        else
                        {
                            yamlSource = () -> loader.getResourceAsStream(resourceName);
                        }
                        try
                        {
                            // The root bundle has an empty locale name, so its YAML is checked
                            // against fallbackLocaleName instead.
                            String expectedLocaleName = Locale.ROOT.equals(locale) ? fallbackLocaleName : locale.toString();
                            YamlResourceBundleUtil.ResourceBundleInfo rbi = YamlResourceBundleUtil.load(factory, expectedLocaleName, resourceName,
                                    yamlSource);
                            // When the load yields nothing, control falls through to the default
                            // Control.newBundle.
                            if (rbi != null)
                            {
                                return rbi.resourceBundle;
                            }
                        }
                        catch (IOException e)
                        {
                            // Failures for the root locale are rethrown without printing a stack
                            // trace; all others are printed and then rethrown.
                            if (!Locale.ROOT.equals(locale))
                            {
                                e.printStackTrace();
                            
                            }
                            throw e;
                        }
                    }
                    return super.newBundle(baseName, locale, format, loader, reload);
                }
            }
        });
    }

    /**
     * Parses the uploaded YAML and returns its locale, rejecting unparseable or non-overridable locale names.
     */
    public static Locale validateImportedYaml(byte[] devBundleData, ResourceBundleFactory<?> factory) throws IOException
    {
        // Drops cached bundles, so later getBundle calls rebuild them rather than reuse stale
        // ones.
        ResourceBundle.clearCache();
        // Passing null as the expected locale accepts any locale name in the file; the name is
        // checked below instead.
        YamlResourceBundleUtil.ResourceBundleInfo devBundle = YamlResourceBundleUtil.load(factory, null, "uploaded file", () -> new ByteArrayInputStream(devBundleData));
        Locale locale = LocaleUtil.valueOf(devBundle.localeName);
        if (locale == null)
        {
            throw new IOException("Unparseable locale name: \"" + devBundle.localeName + "\"");
        }
        if (!UiBundle.isOverridable(locale.toString()))
        {
            throw new IOException("Cannot override supported locale - Try creating a variant instead eg. en_US");
        }
        return locale;
    }

    public static Collection<LanguagePack> getLanguagePacks()
    {
        // This is a view of the current map's values; after setLanguagePacks swaps the map, a view
        // taken earlier still reflects the old packs.
        return ALL_LOCALES.values();
    }

    public static List<String> getAvailableHelpLocales()
    {
        // Only enabled packs that have a help file are included, in pack order.
        return ALL_LOCALES.values()
                .stream()
                .filter(languagePack -> languagePack.isEnabled() && languagePack.getHelpFile() != null)
                .map(LanguagePack::getLocaleCode)
                .collect(Collectors.toList());
    }


    public static boolean isSelectableNonSpecialLocaleName(String localeName)
    {
        final LanguagePack lp = ALL_LOCALES.get(localeName);
        return lp != null && lp.isEnabled();
    }

    @Override
    public String getString(K key)
    {
        // A null key yields an empty string; a key missing from the bundle makes
        // ResourceBundle.getString throw MissingResourceException.
        return key != null ? resources.getString(key.toString()) : "";
    }

    @Override
    public String formatString(K key, Object... args)
    {
        // Nested ResourceMessageFormatArgs are first resolved to their own formatted strings in a
        // copy, leaving the caller's array untouched.
        Object[] argsCopy = new Object[args.length];
        for (int i = 0; i < args.length; i++)
        {
            if (args[i] instanceof ResourceMessageFormatArgs args2)
            {
                argsCopy[i] = formatString(args2);
            }
            else
            {
                argsCopy[i] = args[i];
            }
        }
        // For example, a pattern "{0} of {1}" with arguments 3 and 5 gives "3 of 5"; numbers and
        // dates are formatted using the accessor's locale.
        return new MessageFormat(getString(key), locale).format(argsCopy);
    }

    @Override
    public String formatString(ResourceMessageFormatArgs<K> keyAndArgs)
    {
        if (keyAndArgs == null)
        {
            return null;
        }
        else if (!keyAndArgs.hasArgs())
        {
            return getString(keyAndArgs.getKey());
        }
        else
        {
            return formatString(keyAndArgs.getKey(), keyAndArgs.getArgs());
        }
    }

    public Locale getLocale()
    {
        return locale;
    }

    @Override
    public String getProperty(K key, PropertyKey property)
    {
        // Properties exist only when the loaded bundle implements PropertyResourceBundle; any
        // non-null value is returned through toString.
        if (resources instanceof PropertyResourceBundle)
        {
            @SuppressWarnings("unchecked")
            PropertyResourceBundle<K> prb = (PropertyResourceBundle<K>) resources;
            Object value = prb.getProperty(key, property);
            return value == null ? null : value.toString();
        }
        else
        {
            return null;
        }
    }

    public static void setLanguagePacks(List<LanguagePack> languagePacks)
    {
        // The whole map is built before it is published, so readers never see a partly filled
        // registry. If two packs share a locale code, the later pack wins but keeps the earlier
        // one's position.
        final Map<String, LanguagePack> allLocales = new LinkedHashMap<String, LanguagePack>();
        for (final LanguagePack lp : languagePacks)
        {
            allLocales.put(lp.getLocaleCode(), lp);
        }
        ALL_LOCALES = allLocales;
    }
}
