/*
 * Manages the app's interface language: it stores the chosen language code and the last native
 * code in the "GeneralPreferences" store, applies a code as a Locale through LocaleHelper, and
 * resolves text either from Android string resources or, for codes outside NATIVE_LANGUAGES, from
 * key=value .lang files loaded into an in-memory dictionary. Download state is kept as one boolean
 * preference flag per language and level. saveLanguage starts downloads by sending intents to a
 * download service, onLanguageLevelDownloaded sets the flag and resets the dictionary cache, and
 * onCancelDownload reverts to the last native language and removes partial data. Tutorial and
 * number texts come from JSON assets, which the initialize methods must load before the matching
 * getters are called.
 */
package com.ralneria.android.learnenglish.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageManager {

    public static final String LANGUAGE_EN = "en_US";
    public static final String LANGUAGE_ES = "es_ES";
    public static final String LANGUAGE_PT = "pt_BR";
    public static final String LANGUAGE_MX = "es_MX";
    public static final String LANGUAGE_GB = "en_GB";
    public static final String LANGUAGE_DE = "de_DE";
    public static final String LANGUAGE_TR = "tr_TR";
    public static final String LANGUAGE_FR = "fr_FR";
    public static final String LANGUAGE_IT = "it_IT";
    public static final String LANGUAGE_RU = "ru_RU";
    public static final String LANGUAGE_DEFAULT = "default";
    /**
     * Fallback used when no last language has been saved and when the predicted language is not
     * native.
     */
    public static final String DEFAULT_LANGUAGE = LANGUAGE_MX;
    public static final String CURRENT_ACCENT = "current_accent";

    /**
     * The text code of the GENERAL level. It also ends the download flag key, which is built as
     * language + DOWNLOADED_PREFIX + level, e.g. "es_MX_DOWNLOADED_BASIC".
     */
    private static final String GENERAL_DOWNLOADED_PREFIX = "BASIC";
    private static final String DOWNLOADED_PREFIX = "_DOWNLOADED_";
    private static final String LAST_LANGUAGE = "oldLanguage";
    private static final String TUTORIAL_JSON = "tutorialTexts.json";
    private static final String NO_DOWNLOAD_URL = "noUrl";
    private static final String NUMBER_TRANSLATION_JSON = "numberTranslation.json";
    /**
     * Codes whose strings ship as Android resources. They count as always downloaded, never use
     * the .lang dictionary, and are the only codes saved as the last language.
     */
    public static final List<String> NATIVE_LANGUAGES = Arrays.asList(LANGUAGE_ES, LANGUAGE_PT, LANGUAGE_EN, LANGUAGE_GB, LANGUAGE_DE, LANGUAGE_MX, LANGUAGE_FR, LANGUAGE_IT, LANGUAGE_RU,LANGUAGE_TR);

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile LanguageManager instance = null;
    /**
     * The context given to the first getInstance call is kept for the singleton's lifetime;
     * contexts passed to later calls are ignored.
     */
    private Context mContext;
    /**
     * Filled lazily by getLanguageList and then reused.
     */
    private List<Language> allLanguages = null;
    /**
     * Key-to-text map for the language named in currentLanguage, filled by loadLanguageStrings.
     */
    private Map<String, String> languageDictionary;
    /**
     * Code whose strings are currently held in languageDictionary. This is separate from the
     * preference that getCurrentLanguage reads, and null forces the next load to reread the files.
     */
    private String currentLanguage;
    /**
     * Raw JSON text that stays null until initializeTutorialTraductions runs; it is parsed again
     * on every lookup.
     */
    private String jsonTutorial;
    /**
     * Raw JSON text that stays null until initializeNumberTranslation runs.
     */
    private String jsonNumbersAdultGate;

    private LanguageManager(Context context) {
        this.mContext = context;
        this.languageDictionary = new HashMap<>();
    }

    public static LanguageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LanguageManager.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each building an instance.
                if (instance == null) {
                    instance = new LanguageManager(context);
                }
            }
        }

        return instance;
    }

    /*****************************************************************************/
    /** CURRENT AND LAST LANGUAGE **/
    /*****************************************************************************/

    /**
     * Returns the last native language that was saved
     *
     * @return The last language
     */
    public String getLastLanguage() {
        SharedPreferences prefs = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        return prefs.getString(LAST_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public String getCurrentLanguage() {
        SharedPreferences prefs = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        // Returns "default" until saveLanguage has stored a code; loadCurrentLanguage treats that
        // value as the signal to predict one.
        return prefs.getString("CurrentLanguage", LANGUAGE_DEFAULT);

    }

    public String getCurrentLanguageToLearn() {
        // Reads a separate preference file named "CurrentLanguage" (mode 0 is MODE_PRIVATE). No
        // method in this class writes it, and it falls back to en_US.
        SharedPreferences prefs = mContext.getSharedPreferences("CurrentLanguage", 0);
        return prefs.getString(CURRENT_ACCENT, LANGUAGE_EN);
    }

    public String predictCurrentLanguage() {
        // Matches the system locale against the codes from getLanguageList, in the order of the
        // menu arrays. For example, with language "es" and country "AR", the first code containing
        // "es_" wins; if that code is es_ES, the rule below turns it into es_MX. With no match the
        // result stays "default".
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        String defaultLanguage = LANGUAGE_DEFAULT;
        boolean found = false;
        // Stops at the first language matching either the system language or the system country
        Iterator<LanguageManager.Language> iterator = getLanguageList().iterator();
        while (!found && iterator.hasNext()) {
            LanguageManager.Language l = iterator.next();
            if (l.code.contains(language + "_")) {
                defaultLanguage = l.code;
                found = true;
            }
            // A country match on the same entry overwrites the language match. Because found is
            // already set, the loop stops after this entry either way.
            if (!country.isEmpty() && l.code.contains("_" + country)) {
                defaultLanguage = l.code;
                found = true;
            }
        }
        // Castellano is only assigned when the phone is set with the spanish-Spain combination.
        if (defaultLanguage.equals(LANGUAGE_ES) && !country.equals("ES")) {
            defaultLanguage = LANGUAGE_MX;
        }

        return defaultLanguage;

    }

    public void loadCurrentLanguage() {
        // Order of resolution: the saved code, then a prediction.
        String language = getCurrentLanguage();
        if (language.equals(LANGUAGE_DEFAULT)) {
            language = predictCurrentLanguage();
            // A native prediction is saved. A non-native code, or "default", is replaced by
            // DEFAULT_LANGUAGE without saving, so the prediction runs again on the next call.
            if (NATIVE_LANGUAGES.contains(language)) {
                saveLanguage(language);
            } else {
                language = DEFAULT_LANGUAGE;
            }
        }
        setLanguage(language);

    }

    // Para que funcione el cambio de idioma debe recibir el nombre del complemento y no el código
    public void setLanguage(String language) {
        // Codes with no case, and the two English codes, pass through unchanged as the Locale
        // name; for example "en_US" becomes new Locale("en_US").
        String localeName = language;
        switch (language) {
            case LANGUAGE_ES:
                localeName = "sv";
                break;
            case LANGUAGE_PT:
                localeName = "pt";
                break;
            case LANGUAGE_MX:
                localeName = "es";
                break;
            case LANGUAGE_GB:
                break;
            case LANGUAGE_EN:
                break;
            case LANGUAGE_DE:
                localeName = "de";
                break;
            case LANGUAGE_FR:
                localeName = "fr";
                break;
            case LANGUAGE_IT:
                localeName = "it";
                break;
            case LANGUAGE_RU:
                localeName = "ru";
                break;
            case LANGUAGE_TR:
                localeName = "tr";
                break;
        }

        Log.i("LanguageManager", "Language setted " + localeName + " from code " + language);
        // The one-argument constructor treats the whole string as the language part, with no
        // country split.
        Locale myLocale = new Locale(localeName);

        LocaleHelper.setLocale(mContext.getApplicationContext(), myLocale);

        // Ensure properties are sent to RemoteConfig
        RemoteConfigHelper.getInstance(mContext).setUserPropertySelectedLang(language);
    }

    /**
     * Returns true when a download was started. Native codes always report as downloaded, so
     * saving one never triggers a download.
     */
    public boolean saveLanguage(String language) {
        Log.i("LanguageManager", "Language saved: " + language);

        SharedPreferences prefs = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CurrentLanguage", language);

        // Only native codes become the last language, so onCancelDownload always reverts to a
        // language that needs no download.
        if (NATIVE_LANGUAGES.contains(language))
            editor.putString(LAST_LANGUAGE, language);
        // commit writes synchronously, so the new value is stored before the download checks and
        // later reads.
        editor.commit();

        boolean needDownloading = !isLanguageFullyDownloaded(language);
        if (needDownloading)
            initializeFullLanguageDownload(language);

        return needDownloading;
    }

    public void onCancelDownload() {
        // Must be read before saveLanguage below overwrites the stored current language with the
        // last one.
        String nextLang = getCurrentLanguage();

        if (nextLang.equals(LANGUAGE_DEFAULT)) {
            return;
        }

        // Cancel the running download in the download service
        Intent cancelIntent = new Intent("com.ralneria.android.learnenglish.services.DownloadLanguageService.CANCEL");
        cancelIntent.setPackage(mContext.getPackageName());
        mContext.startService(cancelIntent);


        String lastKnownLang = getLastLanguage();
        // Reverting to the last language, which is native or DEFAULT_LANGUAGE, means this
        // saveLanguage starts no new download.
        saveLanguage(lastKnownLang);
        setLanguage(lastKnownLang);

        // Cleans up only when the cancelled language is incomplete; a language that finished
        // downloading keeps its flags and files.
        if (!isLanguageFullyDownloaded(nextLang)) {
            LanguageManager.Level[] levels = LanguageManager.Level.values();

            SharedPreferences preferences = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            for (LanguageManager.Level p : levels)
                editor.putBoolean(nextLang + DOWNLOADED_PREFIX + p.textCode, false);
            editor.commit();

            // Clear folder
            File dir = new File(MainActivity.getPackPath(mContext));
            if (dir.exists() && dir.isDirectory()) {
                // Deletes only this language's subfolder inside the pack directory.
                File lang = new File(MainActivity.getPackPath(mContext) + "/" + nextLang);
                if (lang.exists() && lang.isDirectory())
                    LanguageManager.deleteDirectory(lang);
            }
        }
    }

    /**
     * Deletes children depth-first so each directory is empty before its own delete. Only the
     * result of deleting path itself is returned. listFiles gives null for a non-directory or on
     * an I/O error, and then true is returned without any deletion.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /*****************************************************************************/
    /** LOCALIZED STRINGS AND RESOURCES **/
    /*****************************************************************************/

    public CharSequence getLocalizedResource(int resource) {
        // Builds this text from eight pack names joined by "+", each one resolved through this
        // same method, e.g. "Animals+Food+...+Professions".
        if (resource == R.string.buy_pack_all) {
            String text = getLocalizedResource(R.string.buy_animals).toString() + "+";
            text += getLocalizedResource(R.string.buy_food).toString() + "+";
            text += getLocalizedResource(R.string.buy_body).toString() + "+";
            text += getLocalizedResource(R.string.buy_kitchen).toString() + "+";
            text += getLocalizedResource(R.string.buy_house).toString() + "+";
            text += getLocalizedResource(R.string.buy_park).toString() + "+";
            text += getLocalizedResource(R.string.buy_city).toString() + "+";
            text += getLocalizedResource(R.string.buy_professions).toString();
            return text;
        }

        CharSequence localizedString = null;
        String language = getCurrentLanguage();
        // Non-native languages look up the resource's entry name in the downloaded dictionary. A
        // missing key, like every native language, falls back to the Android resource string.
        if (!NATIVE_LANGUAGES.contains(language)) {
            localizedString = getStringFromLanguage(language, mContext.getResources().getResourceEntryName(resource));
        }
        if (localizedString == null) {
            localizedString = mContext.getResources().getString(resource);
        }
        return localizedString;
    }

    public String getNotificationLevel(int resource) {
        return getLocalizedResource(resource).toString();
    }

    private CharSequence getStringFromLanguage(String language, String token) {
        // Loads the dictionary only when the language changed or the cache was reset.
        loadLanguageStrings(language);
        String output = languageDictionary.get(token);
        if (output != null) {
            // Turns the literal two characters backslash and n from the files into real line
            // breaks.
            output = output.replace("\\n", "\n");
        } else {
            Log.w("LanguageManager", "No translation found for " + token + " on " + language);
        }
        // Null means the key is missing; getLocalizedResource then uses the resource string.
        return output;
    }

    private void loadLanguageStrings(String language) {
        // Native languages never fill the dictionary.
        if (NATIVE_LANGUAGES.contains(language))
            return;

        if (currentLanguage != null && currentLanguage.equals(language))
            return;
        // Set before reading, so a failed or partial read is not retried until
        // onLanguageLevelDownloaded clears it.
        currentLanguage = language;

        languageDictionary.clear();
        InputStream stream = null;
        try {
            // The asset file "<code>_popup.lang" is read first. A missing asset throws, which
            // leaves stream null and skips this block.
            stream = mContext.getAssets().open(language + "_popup.lang");
        } catch (Exception e) {
            // Not found in assets
        }
        if (stream != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(stream, languageFileFormat(language)));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // "title=Hello" stores title→Hello. "a=b=c" splits into three parts, and
                    // "key=" into one part, so both lines are skipped.
                    String[] result = line.split("=");
                    if (result.length == 2)
                        languageDictionary.put(result[0], result[1]);
                }
            } catch (Exception e) {
            }

            IoUtils.closeSilently(reader);
            IoUtils.closeSilently(stream);
        }

        // Downloaded level files are read after the asset, so a key present in both takes its
        // value from the downloaded file.
        for (String p : languageFileNames(language)){
            stream = null;
            try {
                // For GENERAL the path is <pack path>/<code>/<code>_general.lang.
                String path = MainActivity.getPackPath(mContext) + "/" + language + "/" + p;
                stream = new FileInputStream(path);
            } catch (Exception e) {
                // Not found in the downloaded packs
            }
            if (stream != null)
            {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(stream, languageFileFormat(language)));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        String[] result = line.split("=");
                        if (result.length == 2)
                            languageDictionary.put(result[0], result[1]);
                    }
                } catch (Exception e) {
                }
                IoUtils.closeSilently(reader);
                IoUtils.closeSilently(stream);
            }
        }
    }

    /*****************************************************************************/
    /** DOWNLOAD MANAGEMENT **/
    /*****************************************************************************/

    public List<String> languageFileNames(String language){
        List<String> levels = new ArrayList<>();
        // Only levels whose download flag is set contribute a file name.
        for (Level p : Level.values()){
            if (isLanguageLevelDownloaded(language, p))
                levels.add(getLanguageFileName(language, p));
        }
        return levels;
    }

    public boolean isLanguageDownloaded(String language) {
        return isLanguageLevelDownloaded(language, GENERAL_DOWNLOADED_PREFIX);
    }

    public boolean isLanguageLevelDownloaded(String language, String level) {
        SharedPreferences preferences = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        boolean isDownloaded = preferences.getBoolean(language + DOWNLOADED_PREFIX + level, false);
        // Native codes report every level as downloaded even when no flag was stored.
        return isDownloaded || LanguageManager.NATIVE_LANGUAGES.contains(language);
    }

    public boolean isLanguageLevelDownloaded(String language, Level level) {
        return isLanguageLevelDownloaded(language, level.textCode);
    }

    public String getLanguageFileName(String language, String index) {
        // Expects "BASIC". Any other code makes getLevels return an empty list, and get(0) then
        // throws IndexOutOfBoundsException.
        List<Level> levels = Level.getLevels(index);
        return getLanguageFileName(language, levels.get(0));
    }

    public String getLanguageFileName(String language, Level level) {
        String fileName = null;
        switch (level) {
            case GENERAL:
                fileName = language + "_general.lang";
                break;
            default:
                fileName = NO_DOWNLOAD_URL;
        }
        return fileName;
    }

    public String getDownloadUrl(String language, String index) {
        // Same precondition on index as getLanguageFileName.
        List<Level> levels = Level.getLevels(index);
        return getDownloadUrl(language, levels.get(0));
    }

    public String getDownloadUrl(String language, Level level) {
        String fileName = null;
        switch (level) {
            case GENERAL:
                // GENERAL downloads "<code>_general_v2.zip", appended to the base URL from
                // PurchasesManager.
                fileName = language + "_general_v2.zip";
                break;
            default:
                fileName = NO_DOWNLOAD_URL;
        }
        Log.v("Downloading language: ", fileName);
        return PurchasesManager.getInstance(mContext).getBaseDownloadURL() + fileName;
    }

    public void onLanguageDownloaded(String language) {
        onLanguageLevelDownloaded(language, GENERAL_DOWNLOADED_PREFIX);
    }

    public void onLanguageLevelDownloaded(String language, String level) {
        SharedPreferences preferences = mContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The flag key must match the one built by isLanguageLevelDownloaded, language +
        // "_DOWNLOADED_" + level.
        editor.putBoolean(language + DOWNLOADED_PREFIX + level, true);
        editor.commit();

        // Resets the dictionary cache so the next lookup rereads the files, including the one just
        // downloaded.
        this.currentLanguage = null;
    }

    /**
     * Requests the download of every level of the language.
     */
    public void initializeFullLanguageDownload(String language) {
        // Levels that are not enabled, or are already downloaded, are filtered out inside
        // initializeLevelLanguageDownload.
        Level[] levels = Level.values();
        for (Level l : levels) {
            initializeLevelLanguageDownload(language, l.textCode);
        }
    }

    public boolean isLanguageFullyDownloaded(String language){
        // ANDs the flags of GENERAL and every level enabled by PurchasesManager; levels that are
        // not enabled are ignored. Native codes always give true.
        Level[] levels = Level.values();
        boolean allLevels = true;

        for (Level p: levels) {
            if (p.equals(Level.GENERAL) || PurchasesManager.getInstance(mContext).isLevelHabilited(p.textCode)){
                allLevels &= isLanguageLevelDownloaded(language, p.textCode);
            }
        }
        return allLevels;

    }

    public List<String> getLanguageLevels(){
        List<String> levels = new ArrayList<>();
        for (Level p: Level.values()) {
            // Same filter as isLanguageFullyDownloaded: GENERAL plus the enabled levels.
            if (p.equals(Level.GENERAL) || PurchasesManager.getInstance(mContext).isLevelHabilited(p.textCode)){
                levels.add(p.textCode);
            }
        }
        return levels;

    }

    /**
     * First checks that the level is enabled and not yet downloaded.
     * Then it pushes a request to the download service with all the information.
     */
    public void initializeLevelLanguageDownload(String language, String level) {

        if ((level.equals(Level.GENERAL.textCode) || PurchasesManager.getInstance(mContext).isLevelHabilited(level)) && !isLanguageLevelDownloaded(language, level)) {
            //Get the new language.
            Intent intent = new Intent("com.ralneria.android.learnenglish.services.DownloadLanguageService.DOWNLOAD");
            // Setting the package keeps the implicit service intent inside this app.
            intent.setPackage(mContext.getPackageName());
            // The service receives the source URL, the language and level codes, and the final and
            // temporary folders.
            intent.putExtra("urlToDownloadFrom", getDownloadUrl(language, level));
            intent.putExtra("langCode", language);
            intent.putExtra("levelCode", level);
            intent.putExtra("finalPath", MainActivity.getPackPath(mContext));
            intent.putExtra("temporaryPath", MainActivity.getTempPath(mContext));
            mContext.startService(intent);
        }
    }

    /*****************************************************************************/
    /** LANGUAGE LIST **/
    /*****************************************************************************/

    public List<Language> getLanguageList() {
        // Built once from three parallel resource arrays indexed by position. names and codes are
        // assumed to be at least as long as menu_flags.
        if (allLanguages == null) {
            allLanguages = new ArrayList<>();
            Resources res = mContext.getResources();
            TypedArray flagIds = res.obtainTypedArray(R.array.menu_flags);
            TypedArray names = res.obtainTypedArray(R.array.menu_names);
            TypedArray codes = res.obtainTypedArray(R.array.menu_langs);

            for (int idx = 0; idx < flagIds.length(); idx++) {
                LanguageManager.Language lang = new LanguageManager.Language();
                lang.name = names.getString(idx).toUpperCase();
                // An entry without a drawable gets the transparent color id.
                lang.flagResource = flagIds.getResourceId(idx, android.R.color.transparent);
                lang.code = codes.getString(idx);
                allLanguages.add(lang);
            }

            // TypedArrays must be recycled once read.
            flagIds.recycle();
            names.recycle();
            codes.recycle();
        }
        return allLanguages;
    }

    /**
     * Reads the whole asset in one read, using available() as the size. The bytes are decoded as
     * UTF-8, and null is returned on an I/O error.
     */
    private String getTutorialJSONLocal() {
        String json = null;
        try {
            InputStream is = mContext.getAssets().open(TUTORIAL_JSON);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    // Metodo para obtener los textos
    public void initializeTutorialTraductions() {
        jsonTutorial = getTutorialJSONLocal();
    }

    // Metodo para obtener los textos
    public String getTutorialLocalizedString(String lesson, String token) {
        // Looks up obj["Tutorial" + lesson][token][current code]. For example, lesson "2", token
        // "title" and code es_MX read obj["Tutorial2"]["title"]["es_MX"]. An empty lesson skips
        // the tutorial level, and a missing key gives "".
        try {
            JSONObject obj = new JSONObject(jsonTutorial);
            if (!lesson.equals("")) {
                JSONObject objTutorialNumber;
                objTutorialNumber = obj.getJSONObject("Tutorial" + lesson);
                JSONObject objToken;
                objToken = objTutorialNumber.getJSONObject(token);
                return objToken.getString(getCurrentLanguage());
            } else {
                JSONObject objToken;
                objToken = obj.getJSONObject(token);
                return objToken.getString(getCurrentLanguage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Same whole-asset read as getTutorialJSONLocal, for the numbers file.
     */
    private String getNumberTranslationJSONLocal() {
        String json = null;
        try {
            InputStream is = mContext.getAssets().open(NUMBER_TRANSLATION_JSON);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    // Metodo para obtener los textos
    public void initializeNumberTranslation() {
        jsonNumbersAdultGate = getNumberTranslationJSONLocal();
    }

    // Metodo para obtener los textos
    public String getNumberTranslationLocalizedString(String lesson, String token) {
        // Path is obj[lesson][token][current code], with no prefix on lesson; a missing key gives
        // "".
        try {
            JSONObject obj = new JSONObject(jsonNumbersAdultGate);
            JSONObject objTutorialNumber;
            objTutorialNumber = obj.getJSONObject(lesson);

            JSONObject objToken;
            objToken = objTutorialNumber.getJSONObject(token);
            return objToken.getString(getCurrentLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns name unchanged; the Spanish and Portuguese arguments are not used.
     */
    public String getLocalizedName(String name, String nameSpanish, String namePortuguese) {
        return name;
    }

    /**
     * Every language is read as UTF-8.
     */
    public String languageFileFormat(String language) {
        return "UTF-8";
    }

    /****************************/
    /** HELPER CLASES **/
    /****************************/

    public enum Level {
        /**
         * The only level. Its text code equals GENERAL_DOWNLOADED_PREFIX, so its flag key is
         * "<code>_DOWNLOADED_BASIC".
         */
        GENERAL("BASIC");

        public String textCode;

        Level(String text) {
            textCode = text;
        }

        /**
         * Maps every code to GENERAL.
         */
        public static Level getLevelFromCode(String textCode) {
            switch (textCode) {
                default:
                    return GENERAL;
            }
        }

        //El textCode puede contener mas de un CODE separado por |
        public static List<Level> getLevels(String levelCode) {
            // "BASIC" gives [GENERAL]. Any other input is split on "|" and GENERAL results are
            // dropped; since every code maps to GENERAL, the list is then empty. For example,
            // "A|B" gives [].
            List<Level> levels = new ArrayList<>();
            if (levelCode.equals(GENERAL_DOWNLOADED_PREFIX)) {
                levels.add(Level.GENERAL);
            } else {
                List<String> sublevels = getSublevelsOrSelf(levelCode);
                for (String s : sublevels) {
                    Level level = getLevelFromCode(s);
                    if (!level.equals(GENERAL))
                        levels.add(level);
                }
            }
            return levels;
        }

        private static List<String> getSublevelsOrSelf(String index) {
            List<String> levels = new ArrayList<>();
            if (index.contains("|")) {
                // split takes a regex, so the pipe must be escaped.
                String[] result = index.split("\\|");
                for (String s : result)
                    levels.add(s);
            } else {
                levels.add(index);
            }
            return levels;
        }

    }

    /**
     * One menu entry: code, upper-cased display name, and flag drawable id.
     */
    public static class Language {
        public String code;
        public String name;
        public int flagResource;
    }
}
