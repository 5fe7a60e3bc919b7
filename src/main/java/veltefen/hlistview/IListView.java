/*
 * Declares what a list control offers callers: selection by ids and positions, row refresh,
 * clearing, Builder-based setup and loading text.
 */
package veltefen.hlistview;

import android.util.SparseBooleanArray;

import veltefen.common.util.DataRow;
import veltefen.winui.Builder;

public interface IListView {
    public long[] SelIds();

    public int SelPos();

    public SparseBooleanArray SelPoss();

    public DataRow[] RefreshGrid();

    public void cleanAll();

    public void Init(Builder b);

    public void ShowLoadtext(String s);
}
