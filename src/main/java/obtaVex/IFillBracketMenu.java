package obtaVex;

import com.ur.urcap.api.ui.component.SelectDropDownList;

public interface IFillBracketMenu {

	/**
	 * Replaces the items with the translated bracket names, in BracketType index order.
	 */
	void fill(SelectDropDownList bracketList);
}
