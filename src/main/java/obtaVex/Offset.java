package obtaVex;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The fingertip offset in mm, shared by the installation node, the program nodes and the width
 * readings. The installation node sets it from its stored text; everything else reads it.
 */
public class Offset {
	private static volatile double offset = 0;

	private Offset() {
	}

	public static double get() {
		return offset;
	}

	/**
	 * Parses the text, accepting ',' as well as '.', rounds it to one decimal and stores it. Text
	 * that is not a number leaves the stored offset as it was. Returns the stored offset as text
	 * with one decimal and a '.', e.g. "4,56" stores 4.6 and returns "4.6".
	 */
	public static synchronized String set(String text) {
		if (text != null) {
			try {
				double value = Double.parseDouble(text.trim().replace(',', '.'));
				if (!Double.isNaN(value) && !Double.isInfinite(value)) {
					offset = Math.round(value * 10) / 10.0;
				}
			} catch (NumberFormatException e) {
				System.out.println("Offset: not a number '" + text + "', keeping " + offset);
			}
		}
		DecimalFormat dF = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.ENGLISH));
		return dF.format(offset);
	}
}
