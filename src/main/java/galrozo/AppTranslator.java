/*
 * Base class for per-language string tables: createTranslator maps a language code to a subclass,
 * whose constructor fills the table with put, and translate returns "TR: id" for ids missing from
 * it.
 */
package galrozo;

import java.util.HashMap;
import java.util.Locale;

public class AppTranslator
{
    public static final String[] ALL_LANGUAGES = { "it", "en", "fr" };

    /**
     * Returns null for any code other than "en", "fr" or "it"; AppManager relies on this to fall
     * back to English.
     */
    public static AppTranslator createTranslator(final String lang)
    {
        AppTranslator result = null;
        if (lang.compareTo("en") == 0) result = new AppTranslatorEN();
        if (lang.compareTo("fr") == 0) result = new AppTranslatorFR();
        if (lang.compareTo("it") == 0) result = new AppTranslatorIT();
        return result;
    }
    
    private HashMap<String,String> mStrings;

    public AppTranslator()
    {
        mStrings = new HashMap<String,String>(2000);
    }

    public void put(final String id, final String text)
    {
        mStrings.put(id, text);
    }

    public String translate(final String id)
    {
        if (mStrings.containsKey(id)) return mStrings.get(id);
        return "TR: " + id;
    }

    public Locale getLocale()
    {
        return Locale.getDefault();
    }
}
