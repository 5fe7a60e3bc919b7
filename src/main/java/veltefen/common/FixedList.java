/*
 * Keeps ordered key/value pairs in two parallel ArrayLists, where index i of keys pairs with index
 * i of values. Each add, insert, remove and clear changes both lists together, so their lengths
 * stay equal. add allows duplicate keys, while Merge and Update replace the value of the first
 * matching key. Lookups by key or by value find the first equal entry through indexOf. Iteration,
 * Contains and ToArray look at values only.
 */
package veltefen.common;

import java.util.ArrayList;
import java.util.Iterator;

public class FixedList implements Iterable<Object> {
	private ArrayList keys = new ArrayList();
	private ArrayList values = new ArrayList();
	public FixedList() {

	}

	public Object Tag;
	private FixedList tag2;
	
	/**
	 * The value doubles as its own key, so add("A") stores the pair ("A", "A").
	 */
	public void add(Object value) {
		this.add(value,value);
	}
	
	/**
	 * Replaces the value of the first pair with this key, or appends a new pair if there is none;
	 * Update below reaches the same result through set.
	 */
	public void Merge(Object key, Object value) {
		if (!keys.contains(key)) {
			keys.add(key);
			values.add(value);
		} else {
			this.setOpt(keys.indexOf(key), value);
		}
	}
	
	public void add(Object key, Object value) {
		keys.add(key);
		values.add(value);
	}

	public void Clear() {
		keys.clear();
		values.clear();
	}

	/**
	 * ArrayList.clone is shallow, so the clone gets new lists holding the same key and value
	 * objects; Tag is not copied.
	 */
	public FixedList Clone() {
		FixedList clone = new FixedList();
		clone.setKeys((ArrayList)keys.clone());
		clone.setValues((ArrayList)values.clone());
		return clone;
	}

	public boolean Contains(Object value) {
		return values.contains(value);
	}

	public boolean ContainsKey(Object key) {
		return keys.contains(key);
	}

	public Object GetByIndex(int index) {
		return values.get(index);
	}

	public Object GetKey(int index) {
		return keys.get(index);
	}

	/**
	 * Returns the key of the first pair whose value equals the argument, or null when no value
	 * matches. An Integer argument selects this overload rather than GetKey(int), so
	 * GetKey(Integer.valueOf(2)) searches the values for 2.
	 */
	public Object GetKey(Object value) {
		int index = IndexOfValue(value);
		if (index > -1 && index < values.size()) {
			return keys.get(index);
		}
		return null;
	}

	public int IndexOfKey(Object key) {
		return keys.indexOf(key);
	}

	public int IndexOfValue(Object value) {
		return values.indexOf(value);
	}

	/**
	 * The index may range from 0 to Count(). Outside that range, the add on keys throws
	 * IndexOutOfBoundsException before values is touched.
	 */
	public void Insert(int i, Object key, Object value) {
		keys.add(i, key);
		values.add(i, value);
	}

	/**
	 * A missing value gives index -1, which RemoveAt ignores, so removing an absent value does
	 * nothing.
	 */
	public void Remove(Object value) {
		int index = this.IndexOfValue(value);
		this.RemoveAt(index);	
	}

	public void RemoveAt(int index) {
		if (index > -1 && index < keys.size()) {
			keys.remove(index);
			values.remove(index);
		}
	}

	public void RemoveKey(Object key) {
		int index = this.IndexOfKey(key);
		this.RemoveAt(index);	
	}

	/**
	 * Unlike setOpt, an out-of-range index throws from ArrayList.set.
	 */
	public void SetByIndex(int index, Object newValue) {
		values.set(index, newValue);
	}

	public Object[] ToArray() {
		return values.toArray();
	}

	public void Reverse() {

	}

	@Override
	public String toString() {
		return Const.EMPTY;
	}

	public void Update(Object key, Object value) {
		if(keys.contains(key)) {
			this.set(key, value);
		} else {
			this.add(key, value);
		}
	}
	
	/**
	 * Counts keys only, relying on both lists having the same length.
	 */
	public int Count() {
		return keys.size();
	}
	
	public Object opt(int i) {
		if (i > -1 && i < values.size()) {
			return values.get(i);
		}
		return null;
	}

	/**
	 * The bounds check uses Count(), i.e. the length of keys; an invalid index is silently
	 * ignored.
	 */
	public void setOpt(int i, Object value) {
		if (i > -1 && i < this.Count()) {
			values.set(i, value);
		}
	}
	
	/**
	 * Returns null both when the key is absent and when its stored value is null.
	 */
	public Object get(Object key) {
		int i = keys.indexOf(key);
		return opt(i);
	}
	
	public void set(Object key, Object value) {
		int i = keys.indexOf(key);
		setOpt(i, value);
	}
	
	/**
	 * Returns the live list, not a copy; adding or removing through it can leave keys and values
	 * with different lengths.
	 */
	public ArrayList Keys() {
		return keys;
	}
	/**
	 * Replaces the list outright; the new list must match values in length, as it does in Clone.
	 */
	public void setKeys(ArrayList list) {
		keys = list;
	}
	public ArrayList Values() {
		return values;
	}
	public void setValues(ArrayList list) {
		values = list;
	}

	@Override
	public Iterator<Object> iterator() {
		return values.iterator();
	}
}
