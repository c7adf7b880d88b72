package obtaVex;

import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.onrobot.impl.BracketType;
import com.ur.urcap.onrobot.impl.language.LanguageHandler;

import java.util.Arrays;
import java.util.Locale;

public class FillBracketMenu implements IFillBracketMenu {

	private LanguageHandler languageHandler;

	/**
	 * The items are the translations of "single", "dual" and "precision", which the installation
	 * node compares the selection against.
	 */
	@Override
	public void fill(SelectDropDownList bracketList) {
		String[] items = new String[BracketType.values().length];
		for (BracketType bracketType : BracketType.values()) {
			items[bracketType.getIndex()] = languageHandler.getTranslation(bracketType.name().toLowerCase(Locale.ENGLISH));
		}
		bracketList.removeAllItems();
		bracketList.addItems(Arrays.asList(items));
	}

	public void setLanguageHandler(LanguageHandler languageHandler) {
		this.languageHandler = languageHandler;
	}
}
