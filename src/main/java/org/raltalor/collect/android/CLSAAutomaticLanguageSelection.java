/*
 * Picks which of a form's language names to show by default from the device locale. A table maps
 * each supported device language code to the form language names it may appear under, in order of
 * preference. getFormDefaultLanguage runs the match only when the form offers more than one
 * language, and otherwise keeps the form controller's current language. Chinese is split into
 * traditional and simplified by the locale's country before the lookup.
 */
package org.raltalor.collect.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.raltalor.collect.android.logic.FormController;

public class CLSAAutomaticLanguageSelection {
    /**
     * These three codes come from the platform locales; the rest are literals, and the two Chinese
     * keys are not real locale codes but values produced only by the special case in
     * matchDeviceLanguageWithFormLanguages.
     */
    private static final String LANG_CODE_ENGLISH = Locale.ENGLISH.getLanguage();
    private static final String LANG_CODE_FRENCH = Locale.FRENCH.getLanguage();
    private static final String LANG_CODE_CHINESE = Locale.CHINESE.getLanguage();
    private static final String LANG_CODE_SPANISH = "es";
    private static final String LANG_CODE_VIETNAMESE = "vi";
    private static final String LANG_CODE_CHINESE_TRAD = "zh-rTW";
    private static final String LANG_CODE_CHINESE_SIMPL = "zh-rCN";
    private static final String LANG_CODE_INDONESIAN = "in";

    /**
     * Filled once in the static block and only read afterwards; the order inside each array
     * decides which name wins when a form offers several.
     */
    private static final HashMap<String, String[]>  AVAILABLE_LANGUAGES = new HashMap<String, String[]>();

    static {
        // Each device language maps to the form language names it may appear under
        AVAILABLE_LANGUAGES.put(LANG_CODE_ENGLISH, new String[]{"English", "English 英文"});
        AVAILABLE_LANGUAGES.put(LANG_CODE_FRENCH, new String[]{"Français"});
        AVAILABLE_LANGUAGES.put(LANG_CODE_SPANISH, new String[]{"Español"});
        AVAILABLE_LANGUAGES.put(LANG_CODE_VIETNAMESE, new String[]{"Tiếng Việt", "Vietnamese"});
        AVAILABLE_LANGUAGES.put(LANG_CODE_CHINESE_TRAD, new String[]{"繁體中文", "Traditional Chinese 繁體中文"});
        AVAILABLE_LANGUAGES.put(LANG_CODE_CHINESE_SIMPL, new String[]{"簡體中文", "Simplified Chinese 簡體中文", "Chinese"});
        AVAILABLE_LANGUAGES.put(LANG_CODE_INDONESIAN, new String[]{"Bahasa Indonesia"});
    }

    private CLSAAutomaticLanguageSelection() { }

    /**
     * Compares one device language against each form name after removing all whitespace and
     * ignoring case, and returns the form's own spelling of the first match, or null when none
     * match.
     */
    private static String containsSupportedLanguage(String deviceLanguage, List<String> languagesAvailable) {
        for (String languageAvailable : languagesAvailable) {
            String deviceLang = CLSAAutomaticLanguageSelection.sanitizeInput(deviceLanguage);
            String availableLang = CLSAAutomaticLanguageSelection.sanitizeInput(languageAvailable);
            if (availableLang.equalsIgnoreCase(deviceLang)) {
                return languageAvailable;
            }
        }
        return null;
    }

    /**
     * The outer loop runs over the second list, so its order decides which match wins, and the
     * returned value is that list's entry rather than the spelling from the first list.
     */
    private static String containsSupportedLanguage(List<String> languagesAvailable, List<String> listOfLanguages) {
        for (String deviceLanguage : listOfLanguages) {
            for (String languageAvailable : languagesAvailable) {
                String deviceLang = CLSAAutomaticLanguageSelection.sanitizeInput(deviceLanguage);
                String availableLang = CLSAAutomaticLanguageSelection.sanitizeInput(languageAvailable);
                if (availableLang.equalsIgnoreCase(deviceLang)) {
                    return deviceLanguage;
                }
            }
        }
        return null;
    }

    /**
     * Return the auto-selected language, or the form's current language if none matches.
     * Assumptions:
     * - a) we only support device and form language equality
     * - b) the languages are only related to the [en | fr | es | vi | zh-rTW | zh-rCN | in] available languages
     */
    @NonNull
    public static String getFormDefaultLanguage() {
        FormController formController = Collect.getInstance().getFormController();
        String[] formLanguages = formController.getLanguages();

        String defaultLanguage = null;
        // With zero or one form language there is no real choice, so matching is skipped and
        // defaultLanguage stays null.
        if (formLanguages != null && formLanguages.length > 1) {
            // Only proceed with the language auto-selection if there's "actual" language choices
            defaultLanguage = matchDeviceLanguageWithFormLanguages(
                    Locale.getDefault(),
                    Arrays.asList(formLanguages));
        }

        // Falls back to the controller's language whenever no match was found, which keeps the
        // result non-null as the annotation promises.
        return defaultLanguage == null ? formController.getLanguage() : defaultLanguage;
    }

    /**
     * Only Hong Kong and Taiwan count as traditional; any other country, or none, leads to
     * simplified.
     */
    private static boolean isTraditionalChinese(@NonNull Locale locale) {
        String country = locale.getCountry();
        return country != null && (country.equalsIgnoreCase("HK") || country.equalsIgnoreCase("TW"));
    }

    @Nullable
    public static String matchDeviceLanguageWithFormLanguages(Locale mainLocale, List<String> formAvailableLanguages) {
        String deviceLanguage = mainLocale.getLanguage();

        // Treats "zh" as a special case
        if (!AVAILABLE_LANGUAGES.containsKey(deviceLanguage) && deviceLanguage.equalsIgnoreCase(LANG_CODE_CHINESE)) {
            deviceLanguage = isTraditionalChinese(mainLocale) ? LANG_CODE_CHINESE_TRAD : LANG_CODE_CHINESE_SIMPL;
        }

        String[] deviceVariants = AVAILABLE_LANGUAGES.get(deviceLanguage);
        if (deviceVariants != null) {
            // Check which of the supported variants is present in the form's choices
            for (String supportedVariant : deviceVariants) {
                if (formAvailableLanguages.contains(supportedVariant)) {
                    return supportedVariant;
                }
            }
        }

        return null;
    }

    /**
     * Strips every whitespace run, not just the ends, so " Bahasa  Indonesia " becomes
     * "BahasaIndonesia".
     */
    private static String sanitizeInput(String input) {
        return input.trim().replaceAll("\\s+", "");
    }
}
