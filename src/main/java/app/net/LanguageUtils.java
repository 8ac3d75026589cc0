/*
 * Stores a chosen language index in the "Language" preferences file and applies the matching
 * Locale to a Context. Indexes 0 to 5 map to the locales table; -1 (returned when nothing is
 * saved) or any index outside the table falls back to the system locale. On API 24 and later,
 * applyLanguage returns a new configuration Context, which the caller must use; below 24 it
 * updates the given Context's resources in place and returns that same Context.
 */
package app.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageUtils {

    /**
     * Keys are the stored language codes; isSupportedLanguage and getLocale consult only this map.
     */
    private static Map<Integer, Locale> locales = new HashMap<Integer, Locale>(6) {
        {
            put(0, Locale.SIMPLIFIED_CHINESE);
            put(1, Locale.ENGLISH);
            put(2, Locale.FRANCE);
            put(3, Locale.GERMAN);
            put(4, new Locale("es", "ES"));
            put(5, Locale.ITALIAN);
        }
    };

    public static int getLanguageCode(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Language", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("language", -1);
    }

    public static void saveLanguageCode(Context context, int languageCode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Language", Context.MODE_PRIVATE);
        // commit writes synchronously, so a getLanguageCode call right after this sees the new
        // value.
        sharedPreferences.edit().putInt("language", languageCode).commit();
    }

    public static Context applySavedLanguage(Context context) {
        int languageCode = getLanguageCode(context);
        android.util.Log.d("Language", "getLanguageCode ==" + languageCode);
        return applyLanguage(context, languageCode);
    }

    public static Context applyLanguage(Context context, int languageCode) {
        if (Build.VERSION.SDK_INT >= 24) {
            android.util.Log.d("Language", ">24");
            return createLocaleContext(context, languageCode);
        } else {
            android.util.Log.d("Language", "<24");
            updateResourcesLocale(context, languageCode);
            return context;
        }
    }

    public static void updateResourcesLocale(Context context, int languageCode) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = getLocale(languageCode);
        if (Build.VERSION.SDK_INT >= 24) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    @TargetApi(24)
    private static Context createLocaleContext(Context context, int languageCode) {
        Configuration configuration = context.getResources().getConfiguration();
        // -1 is checked explicitly, but getLocale would also map it to the system locale because
        // -1 is not a key in the table.
        Locale locale = languageCode == -1 ? getSystemLocale() : getLocale(languageCode);
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    public static boolean isSupportedLanguage(int languageCode) {
        return locales.containsKey(languageCode);
    }

    @TargetApi(24)
    public static Locale getLocale(int languageCode) {
        return isSupportedLanguage(languageCode) ? locales.get(languageCode) : getSystemLocale();
    }

    public static Locale getSystemLocale() {
        // From API 24 the first entry of the user's preferred locale list is used rather than the
        // process default.
        return Build.VERSION.SDK_INT >= 24 ? LocaleList.getDefault().get(0) : Locale.getDefault();
    }
}
