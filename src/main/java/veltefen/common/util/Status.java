/*
 * Describes a status type and its values, as a Status holding StatusDt children, and converts
 * between numeric status codes and their names. Statuses caches Status objects by ID and loads
 * missing ones from a two-table stored procedure result, attaching children before adding the
 * parent. Most Status methods read Children, so they need it set by that loader first. Values are
 * treated either as bit flags combined with OR or as single codes, depending on IsMulti.
 */
package veltefen.common.util;

import veltefen.common.Func;
import veltefen.winui.FormBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class Status {
	public Integer ID;
	public String StatusName;
	public StatusDt.StatuseDts Children;

	public Status(DataRow dr) {
		// Reads by column position: 0 is the ID, 1 the name.
		ID = Func.ConvertInt(dr.opt(0));
		StatusName = Func.StrConv(dr.opt(1));
	}

	LinkedHashMap<Integer, String> dvs;

	/**
	 * Built once from Children in their insertion order and never refreshed.
	 */
	public LinkedHashMap<Integer, String> DVS() {
		if (dvs == null) {
			dvs = new LinkedHashMap<Integer, String>();
			for (StatusDt st : Children) {
				dvs.put(st.StatusValue, st.StatusName);
			}
		}
		return dvs;
	}

	ArrayList<StatusDt> statusDts;

	public ArrayList<StatusDt> StatusDts() {
		if (statusDts == null) {
			statusDts = new ArrayList<StatusDt>();
			for (StatusDt st : Children) {
				statusDts.add(st);
			}
		}
		return statusDts;
	}

	public StatusDt get(int statusValue) {
		return Children.GetByVal(statusValue);
	}

	/**
	 * ORs the values whose names appear in texts; with children A=1, B=2, C=4, a text naming A and
	 * C gives 5. Unknown names add nothing, so no match gives 0.
	 */
	public Integer GetValue(String texts) {
		List<String> ss = Func.SplitArray(texts);
		Integer n = 0;
		for (StatusDt st : Children) {
			if (ss.contains(st.StatusName))
				n |= st.StatusValue;
		}
		return n;
	}

	int all;

	/**
	 * 0 marks the cache as empty, so a status whose values OR to 0 is recomputed on every call.
	 */
	public Integer GetAll() {
		if (all == 0) {
			for (StatusDt st : Children) {
				all |= st.StatusValue;
			}
		}
		return all;
	}

	int max;

	/**
	 * Returns the value of the last child in insertion order, not the numeric maximum; cached with
	 * 0 as empty.
	 */
	public int GetMax() {
		if (max == 0) {
			for (StatusDt st : Children) {
				max = st.StatusValue;
			}
		}
		return max;
	}

	int _isMulti = -1;

	// Values are bit flags unless one of them is 3
	public boolean IsMulti() {
		if (_isMulti == -1) {
			_isMulti = 1;
			for (StatusDt st : StatusDts()) {
				if (st.StatusValue == 3) {
					_isMulti = 0;
					break;
				}
			}
		}
		return _isMulti == 1 ? true : false;
	}

	public String GetText(Integer n) {
		return GetText(n, IsMulti());
	}

	public String GetText(Integer n, boolean isMulti) {
		if (isMulti) {
			ArrayList<String> ss = new ArrayList<String>();
			for (StatusDt st : Children) {
				// With A=1, B=2, C=4, n=5 yields "A,C"; an n with no matching bit falls through to
				// the empty string.
				if ((st.StatusValue & n) > 0)
					ss.add(st.StatusName);
			}
			if (ss.size() > 0)
				return Func.Join(",", ss);
		} else {
			for (StatusDt st : Children) {
				// Single mode needs an exact value match; unmatched codes return the empty string.
				if (st.StatusValue == n)
					return st.StatusName;
			}
		}
		return "";
	}

	public int Count() {
		return Children.Count();
	}

	public static class Statuses implements Iterable<Status> {
		LinkedHashMap<Integer, Status> _rows;

		public Statuses() {
			_rows = new LinkedHashMap<Integer, Status>();
		}

		public void Add(Status status) {
			_rows.put(status.ID, status);
		}

		public boolean Contains(Integer id) {
			return _rows.containsKey(id);
		}

		public boolean Contains(Status status) {
			return _rows.containsValue(status);
		}

		public int Count() {
			return _rows.size();
		}

		/**
		 * Loads just this id on a miss; returns null if the procedure returns no such status.
		 */
		public Status get(int id) throws Exception {
			if (!_rows.containsKey(id)) {
				GetStatuss(Func.ConvertStr(id));
			}
			return _rows.get(id);
		}

		public void GetStatuss(String ids) throws Exception {
			if (!Func.IsNullOrEmpty(ids)) {
				DataSet ds = FormBase.DB.ExecuteDataSetMT("SysStatus_Gets2", 2, ids, FormBase.CID);
				for (DataRow dr : ds.opt(0)) {
					Status parent = new Status(dr);
					StatusDt.StatuseDts cs = new StatusDt.StatuseDts();
					// Every child row is scanned for each parent and matched by MasterId, so a
					// child is attached only to the parent with that ID.
					for (DataRow sub : ds.opt(1)) {
						if (sub.getInt("MasterId") == parent.ID) {
							StatusDt child = new StatusDt(parent, sub);
							cs.Add(child);
						}
					}
					parent.Children = cs;
					// A status ID loaded again replaces the earlier object.
					Add(parent);
				}
			}
		}

		@Override
		public Iterator<Status> iterator() {
			return _rows.values().iterator();
		}

	}
}
