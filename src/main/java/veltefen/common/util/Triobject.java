/*
 * General holder for three positional objects plus a tag, flag, money amount and two int fields,
 * each with a getter and setter. The three positional slots can also be read and written by index
 * 0 to 2 through opt, setOpt and ItemArray.
 */
package veltefen.common.util;

public class Triobject {
	public Triobject() {}

	public Triobject(Object first) {
		_first = first;
	}

	public Triobject(Object first, Object second) {
		_first = first;
		_second = second;
	}

	public Triobject(Object first, Object second, Object third) {
		this._first = first;
		this._second = second;
		this._third = third;
	}

	private Object _first;

	public Object First() {
		return _first;
	}

	public void setFirst(Object value) {
		_first = value;
	}

	/**
	 * Joins the second and third slots; 7 and Box give "7 - Box", and an unset slot prints as
	 * null.
	 */
	public String FullName() {
		return new StringBuilder().append(_second).append(" - ").append(_third).toString();
	}

	/**
	 * Builds a fresh three-element array each call; an index outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Object opt(int index) {
		Object[] objs = ItemArray();
		return objs[index];
	}

	/**
	 * Indices outside 0 to 2 are ignored without error.
	 */
	public void setOpt(int index, Object value) {
		switch (index) {
		case 0:
			_first = value;
			break;
		case 1:
			_second = value;
			break;
		case 2:
			_third = value;
			break;

		}
	}

	/**
	 * Returns a new array, so changing it does not change the slots.
	 */
	public Object[] ItemArray() {
		return new Object[] { _first, _second, _third };
	}

	private Object _second;

	public Object Second() {
		return _second;
	}

	public void setSecond(Object value) {
		_second = value;
	}

	private Object _third;

	public Object Third() {
		return _third;
	}

	public void setThird(Object value) {
		_third = value;
	}

	private Object tag;

	public Object Tag() {
		return tag;
	}

	public void setTag(Object value) {
		tag = value;
	}

	private boolean flag;

	public boolean Flag() {
		return flag;
	}

	public void setFlag(boolean value) {
		flag = value;
	}

	private double money;

	public double Money() {
		return money;
	}

	public void setMoney(double value) {
		money = value;
	}

	private int orig;

	public int Orig() {
		return orig;
	}

	public void setOrig(int value) {
		orig = value;
	}

	private int dest;

	public int Dest() {
		return dest;
	}

	public void setDest(int value) {
		dest = value;
	}
}
