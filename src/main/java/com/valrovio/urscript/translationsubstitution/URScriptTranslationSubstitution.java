/*
 * Supplies translated URScript strings to parameter substitution. Once Spring has injected the
 * LanguageHandler, afterPropertiesSet stores the translations of three safety message keys as
 * string constants. They go in a map created with the urscript.translate. prefix, which
 * getParameterSubstitutionMap hands out.
 */
package com.valrovio.urscript.translationsubstitution;

import com.valrovio.parametersubstitution.ParameterSubstitutionMap;
import com.valrovio.parametersubstitution.ParameterSubstitutionMapProvider;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import org.springframework.beans.factory.InitializingBean;

public class URScriptTranslationSubstitution implements ParameterSubstitutionMapProvider, InitializingBean
{
    public final String KEY_PREFIX = "urscript.translate.";
    /**
     * Created at construction, so getParameterSubstitutionMap always returns the same map, empty
     * until initialisation.
     */
    private ParameterSubstitutionMap translationSubstitutionMap = new ParameterSubstitutionMap(KEY_PREFIX);

    private LanguageHandler languageHandler;

    /**
     * Uses the key both to look up the text and to name the constant, so languageHandler must be
     * set before afterPropertiesSet runs.
     */
    private void addTranslation(String key)
    {
        String translated = languageHandler.getTranslation(key);
        translationSubstitutionMap.addStringConstant(key,translated);
    }

    @Override
    public ParameterSubstitutionMap getParameterSubstitutionMap() {
        return translationSubstitutionMap;
    }

    private void addTranslationKeys()
    {
        addTranslation("safetyWasActivated");
        addTranslation("safetyWasActivatedPressContinue");
        addTranslation("safetyWasActivatedTitle");
    }

    // -----------------------------------------
    // Dependency Injection
    // -----------------------------------------
    public void setLanguageHandler(LanguageHandler languageHandler) {
        this.languageHandler = languageHandler;
    }

    // -----------------------------------------
    // Initialize
    // -----------------------------------------

    @Override
    public void afterPropertiesSet() throws Exception {
        addTranslationKeys();
    }
}
