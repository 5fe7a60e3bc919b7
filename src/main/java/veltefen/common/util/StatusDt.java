/*
 * One value of a status type, built from a row by column position, plus StatuseDts, which indexes
 * a set of values both by row ID and by StatusValue. Status reads its children through this
 * collection, iterating in ID-index order and looking up by value.
 */
package veltefen.common.util;

import veltefen.common.Func;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class StatusDt {

	public StatusDt() {}

	public StatusDt(Status p, DataRow dr) {
		Parent = p;
		// Columns are read by position: 0 ID, 1 MasterId, 2 StatusValue, 3 name, 4 color.
		ID = Func.ConvertInt(dr.opt(0));
		MasterId = Func.ConvertInt(dr.opt(1));
		StatusValue = Func.ConvertInt(dr.opt(2));
		StatusName = Func.StrConv(dr.opt(3));
		StatusColor = Func.ConvertInt(dr.opt(4));
	}
	public Status Parent;
	public int ID;

	public int MasterId;

	public int StatusValue;

	public String StatusName;

	public int StatusColor;

	/**
	 * Value 2 named Done gives "2 - Done".
	 */
	public String StatusFName() {
		return new StringBuilder().append(StatusValue).append(" - ").append(StatusName).toString();
	}

	public static class StatuseDts implements Iterable<StatusDt> {
		LinkedHashMap<Integer, StatusDt> _rows, _rows2;

		public StatuseDts() {
			_rows = new LinkedHashMap<Integer, StatusDt>();
			_rows2 = new LinkedHashMap<Integer, StatusDt>();
		}

		/**
		 * If two entries share a StatusValue, the later one replaces the earlier in the value
		 * index while both remain in the ID index.
		 */
		public void Add(StatusDt status) {
			_rows.put(status.ID, status);
			_rows2.put(status.StatusValue, status);
		}

		public boolean Contains(int id) {
			return _rows.containsKey(id);
		}

		public boolean Contains2(int StatusValue) {
			return _rows2.containsKey(StatusValue);
		}

		public boolean Contains(StatusDt status) {
			return _rows.containsValue(status);
		}

		public int Count() {
			return _rows.size();
		}

		public StatusDt get(int id) {
			return _rows.containsKey(id) ? _rows.get(id) : null;
		}

		/**
		 * Integer.MIN_VALUE, when not itself a key, returns the last entry in the value index's
		 * insertion order; any other missing value gives null.
		 */
		public StatusDt GetByVal(int statusValue) {
			return _rows2.containsKey(statusValue) ? _rows2.get(statusValue)
					: statusValue == Integer.MIN_VALUE ? (StatusDt) _rows2.values().toArray()[_rows2.size() - 1] : null;
		}

		/**
		 * Iterates in insertion order of the ID index.
		 */
		public Iterator<StatusDt> iterator() {
			return _rows.values().iterator();
		}

	}
}
