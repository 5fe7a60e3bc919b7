// Stand-in for the hellocharts chart library (lecho.lib.hellocharts), written from its caller in
// DataBI (HeightValueFormater): turns a chart value into the text of its label. values[1] is the
// value shown (a point's y); a given label is shown as it is. The text is written at the end of
// formattedValue and its length returned.
package lecho.lib.hellocharts.model;

import java.util.Locale;

public class SimpleValueFormatter {
	public int digits;
	public boolean manualDigits;
	public char[] prependedText;
	public char[] appendedText;

	/** With manualDigits, values are shown with the given digits, also where the chart asks for others. */
	public SimpleValueFormatter(int digits, boolean manualDigits, char[] prependedText, char[] appendedText) {
		this.digits = digits;
		this.manualDigits = manualDigits;
		this.prependedText = prependedText;
		this.appendedText = appendedText;
	}

	public int formatValue(char[] formattedValue, float[] values, char[] label) {
		if (label != null)
			return Write(formattedValue, new String(label));
		return Write(formattedValue, Format(values[1], digits));
	}

	public int formatAutoValue(char[] formattedValue, float[] values, int digits) {
		return Write(formattedValue, Format(values[1], manualDigits ? this.digits : digits));
	}

	String Format(float value, int digits) {
		String text = String.format(Locale.US, "%." + digits + "f", value);
		if (prependedText != null)
			text = new String(prependedText) + text;
		if (appendedText != null)
			text = text + new String(appendedText);
		return text;
	}

	static int Write(char[] formattedValue, String text) {
		text.getChars(0, text.length(), formattedValue, formattedValue.length - text.length());
		return text.length();
	}
}
