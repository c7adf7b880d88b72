/*
 * Loads translated strings for the JVM's default locale from .property resources under /languages
 * and answers key lookups, falling back to a caller default or to the key itself. A static map,
 * filled when the class loads, sends a language code or language-country code to a file name, and
 * class initialization fails if a named file is absent. Every lookup goes through
 * getCurrentTranslations, which rechecks the default locale and, on a change, parses the matching
 * file into a new map before swapping it in. checkLanguageFilesAreUsed checks the other direction:
 * each bundled xx-xx file must be reachable from the map.
 */
package com.ur.urcap.onrobot.impl.language;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;

public class LanguageHandler {

	/**
	 * Starts null, so the first updateCurrentLocale call always loads a file, since no locale
	 * equals null.
	 */
	private Locale activeLocale;

	private DecimalFormatSymbols englishSeparator;
	private DecimalFormat englishDecimalFormat;
	/**
	 * Replaced as a whole by updateCurrentLocale rather than edited, so a lookup sees either the
	 * old table or a fully read new one.
	 */
	private ConcurrentMap<String, String> currentTranslations = new ConcurrentHashMap<String, String>();
	private static final Pattern ONLY_WHITESPACE = Pattern.compile("\\s*");

	public LanguageHandler() {
		updateCurrentLocale();
		englishSeparator = new DecimalFormatSymbols(Locale.ENGLISH);
		englishSeparator.setDecimalSeparator('.');
		englishDecimalFormat = new DecimalFormat("#.##", englishSeparator);

	}
	
	/**
	 * activeLocale is set only after readLanguageFile returns, so if reading throws, the locale
	 * stays unrecorded and the next lookup tries again.
	 */
	private synchronized void updateCurrentLocale() {
		final Locale defaultLocale = Locale.getDefault();
		if(!defaultLocale.equals(activeLocale)) {
			System.out.println("Locale: " + defaultLocale.getCountry() + "." + defaultLocale.getLanguage() + ", country=" + defaultLocale.getDisplayCountry(Locale.ENGLISH) + ", language=" + defaultLocale.getDisplayLanguage(Locale.ENGLISH));
			System.out.println("DisplayCountry=" + defaultLocale.getDisplayCountry() + ", DisplayLanguage=" + defaultLocale.getDisplayLanguage());
			ConcurrentHashMap<String, String> translations = new ConcurrentHashMap<String, String>();
			readLanguageFile(translations, defaultLocale);
			currentTranslations = translations;
			activeLocale = defaultLocale;
		}
	}

	private synchronized Map<String, String> getCurrentTranslations() {
		updateCurrentLocale();
		return currentTranslations;
	}
	
	/**
	 * Keys are a bare language code or a language-country code, and several keys may share one
	 * file, as "jp" and "ja" both give "jp-JP".
	 */
	private static final Map<String, String> LANG_MAPPING = new HashMap<String, String>();
	private static final String LANG_DIRECTORY = "/languages";
	
	/**
	 * The entry is stored before the check, but a missing file throws from the static block, so
	 * the class fails to initialize.
	 */
	private static void addLangSpec(String langKey, String filePart) {
		LANG_MAPPING.put(langKey, filePart);
		checkFileExists(filePart);
	}

	private static String langFileName(String langFilePart) {
		return LANG_DIRECTORY + "/" + langFilePart + ".property";
	}

	private static void checkFileExists(String langFilePart) {
		String fn = langFileName(langFilePart);
		URL u = LanguageHandler.class.getClassLoader().getResource(fn);
		if(u == null) {
			throw new RuntimeException("Language file was not found: " + fn);
		}
	}

	/**
	 * Group 1 is the file name and group 2 its five-character stem, so "/languages/de-DE.property"
	 * gives "de-DE.property" and "de-DE"; a name without a two-char, hyphen, two-char stem does
	 * not match and is skipped.
	 */
	private Pattern LANGUAGE_FILE_NAME = Pattern.compile("(?:.*\\/)?((..-..)\\.property)");
	
	static {
		addLangSpec("en",    "en-GB");
		addLangSpec("en-US", "en-US");
		addLangSpec("zh-CN", "zh-CN");
		addLangSpec("zh-TW", "zh-TW");
		addLangSpec("pt-BR", "pt-BR");
		
		addLangSpec("da", "da-DK");
		addLangSpec("de", "de-DE");
		addLangSpec("es", "es-ES");
		addLangSpec("fr", "fr-FR");
		addLangSpec("it", "it-IT");
		addLangSpec("nl", "nl-NL");
		addLangSpec("no", "no-NO");
		addLangSpec("sv", "sv-SE");
		addLangSpec("hu", "hu-HU");
		addLangSpec("ro", "ro-RO");
		addLangSpec("ko", "ko-KO");
		addLangSpec("pl", "pl-PL");
		addLangSpec("ru", "ru-RU");
		addLangSpec("jp", "jp-JP");
		addLangSpec("ja", "jp-JP");
		addLangSpec("sk", "sk-SK");
		addLangSpec("sl", "sl-SI");
		addLangSpec("cs", "cs-CZ");
		addLangSpec("tr", "tr-TR");
	}

	public void checkLanguageFilesAreUsed(BundleContext context) {
		Enumeration<URL> langFileURLs = context.getBundle().findEntries(LANG_DIRECTORY, "*.property", false);
		while(langFileURLs.hasMoreElements()) {
			URL u = langFileURLs.nextElement();
			String path =u.getPath();
	
			Matcher langMatch = LANGUAGE_FILE_NAME.matcher(path);
			if(!langMatch.matches()) {
				System.out.println("Skipping file: " + path);
				continue;
			}
			String fullLangFN = langMatch.group(1);	
			String prefix = langMatch.group(2);
			String lang = prefix.substring(0,2);
	
			// A stem passes when it is mapped under its own key or under its two-letter language:
			// "de-DE" has no own key, but "de" maps to "de-DE", so it passes; a file "de-AT" would
			// throw.
			if(!prefix.equals(LANG_MAPPING.get(prefix)) && !prefix.equals(LANG_MAPPING.get(lang))) {
				throw new RuntimeException("Language property file " + fullLangFN + " is not mentioned in LANG_MAPPING map");
			}
		}
	}
	
	/**
	 * Tries language-country first, then language alone, then "en": a de_AT locale misses "de-AT",
	 * matches "de" and reads de-DE, and a locale with no country skips the first step.
	 */
	private void readLanguageFile(Map<String, String> translations, Locale locale) {
		String language = locale.getLanguage();
		String country = locale.getCountry();
		String languageFilePart = null;
		if(!country.isEmpty()) {
			String mostSpecific = String.format("%s-%s", language, country);
			languageFilePart = LANG_MAPPING.get(mostSpecific);
			if(languageFilePart != null) {
				System.out.println("Matched most specific language: " + mostSpecific);
			} else {
				System.out.println("Failed to match most specific language: " + mostSpecific);
			}
		}
		if(languageFilePart == null) {
			languageFilePart = LANG_MAPPING.get(language);
			if(languageFilePart != null) {
				System.out.println("Matched less specific language=" + language);
			} else {
				System.out.println("Failed to match less specific language: " + language);
			}
		}
		if(languageFilePart == null) {
			System.out.println("#OnRobot: Couldnt find language file for current language. Defaulting to english 'en'");
			languageFilePart = LANG_MAPPING.get("en");
		}

		String languageFileName = langFileName(languageFilePart);
		System.out.println("Using language file " + languageFileName);
		
		InputStream is = null;
		try{
			is = this.getClass().getResourceAsStream(languageFileName);
		}catch(Exception ex){
			System.out.println("Error loading language translation file. Printing stacktrace:");
			ex.printStackTrace();
		}

		Charset utf8 = Charset.availableCharsets().get("UTF-8");
		BufferedReader reader = new BufferedReader( new InputStreamReader(is,utf8));

		String line;
		int countKeys = 0;
		int ignoredLines = 0;
		try {
			// Lines starting with '#' and blank lines are skipped; the rest need a key of word
			// characters, dots or hyphens, then '=' and any text, so "a.b=x = y" gives key "a.b"
			// and value "x = y", while a space before '=' makes the line invalid and it is only
			// logged.
			while((line = reader.readLine()) != null) {
				if(line.startsWith("#")) {
					ignoredLines++;
					continue;
				}
				if(line.matches("\\s*")) { // Checks if line is empty or contains only whitespace characters
					ignoredLines++;
					continue;
				}

				Pattern p = Pattern.compile("([\\w.\\-]+)=(.*)");

				final Matcher m = p.matcher(line);
				if(!m.matches()) {
					System.out.println("Invalid language line: '" + line + "'");
					continue;
				}
				String wordKey = m.group(1);
				String translation = m.group(2);
				if(ONLY_WHITESPACE.matcher(translation).matches())
				{ // Handles the case where translation contains only white space.
					translation = "";
					System.out.println("Treating translation for key " + wordKey + " as empty since it's only whitespace");
				}
				// A repeated key keeps the later value; the earlier one is only reported.
				String oldTranslation = translations.put(wordKey, translation);
				if(oldTranslation != null) {
					System.out.println("ERROR: duplicate wordKey=" + wordKey + ", previous translation=" + oldTranslation +
							", new translation=" + translation);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("While reading language file " + languageFileName, e);
		}
		try{
			reader.close();
			is.close();
		} catch (IOException e) {
			System.out.println("Error when trying to close stream and buffer for LanguageHandler. Printing stacktrace:");
			e.printStackTrace();
		}

	}


	public String getTranslation(String wordKey) {
		return getTranslation(wordKey, "");
	}

	/**
	 * A missing or empty translation, including one stored empty because it held only whitespace,
	 * yields defaultWord if that is non-empty, else the key: key "k" absent with default ""
	 * returns "k".
	 */
	public String getTranslation(String wordKey, String defaultWord) {
		String translatedWord = getCurrentTranslations().get(wordKey);
		if (translatedWord == null || translatedWord.isEmpty()) {
			if (!defaultWord.isEmpty()) {
				translatedWord = defaultWord;
			}
			else {
				translatedWord = wordKey;
			}
		}
		return translatedWord;
	}

	public String getMaybeTranslate(String wordKey, String defaultWord, boolean doTranslate) {
		if(doTranslate) {
			return getTranslation(wordKey, defaultWord);
		}
		// With translation off, defaultWord comes back as given, even when empty.
		return defaultWord;
	}
 
	/**
	 * Accepts a comma as the decimal mark, so "1,5" gives 1.5 and "" gives 0.0; text that is still
	 * not a number after the swap, such as "1.234,5", makes parseDouble throw
	 * NumberFormatException.
	 */
	public Double formatStringToEnglishDouble(String sValue) {

		sValue = sValue.replace(',', '.');
		if (sValue.isEmpty())
			sValue = "0";

		return Double.parseDouble(sValue);}

	public String formatDoubleToLocalString(Double dValue) {
		// A DecimalFormat built with no arguments uses the default locale's symbols and grouping,
		// so the same value can print as "1,234.5" or "1.234,5" depending on locale.
		return new DecimalFormat().format(dValue);
	}
}
