package veltefen.hlistview;

/**
 * One choice of a MultiSpinner: the name shown and its value.
 */
public class MultiSpinnerOption {

	private String name;
	private int value;

	public MultiSpinnerOption() {
	}

	public MultiSpinnerOption(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
