/*
 * Grid that loads a DataSet page by page through an OnGridListener and appends the rows to one
 * shared DataTable. init resets the paging state, builds a GridAdapterPage over that table and
 * requests page 0. Later pages are requested when the grid is scrolled to its last item or the
 * footer is clicked. Each request increments PAGE_INDEX and runs a LoadTask. Its background step
 * calls onExecute and, for page 0, reads the total row count. Back on the UI thread, onSucceed
 * appends table 0 and decides whether paging is finished. Set the listener before init, since init
 * hands it to the adapter.
 */
package veltefen.control;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.common.util.DataTable;
import veltefen.winui.R;

public class GridViewPage extends GridView  implements View.OnClickListener {
    /**
     * Last requested page; -1 before any request, so the first loadData asks for page 0.
     */
    public int PAGE_INDEX = -1;
    public int PAGE_SIZE = 20;
    private GridAdapterPage adapter;
    private boolean isLoadFinished;
    /**
     * Total row count read when page 0 loads; -1 until then.
     */
    private int COUNT = -1;
    OnGridListener listene;
    DataTable list;

    public GridViewPage(Context context) {
        super(context);
    }

    public GridViewPage(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    public GridViewPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Returns null for an index past the end and also for the trailing null entry kept while the
     * footer is enabled; list exists only after init.
     */
    public DataRow opt(int i) {
        return list.Count() > i ? list.opt(i) : null;
    }

    public interface OnGridListener {
        //加载数据

        DataSet onExecute(int PAGE_INDEX, Object tag) throws Exception;

        //获取总条数
        void getCount(int count, Object tag);

        View getView(int i, View pos, ViewGroup parent, Object tag);

    }

    public void setOnGridListener(OnGridListener l) {
        listene = l;
    }


    public void init() {
        PAGE_INDEX = -1;
        COUNT = -1;
        isLoadFinished = false;
        list = new DataTable();
        adapter = new GridAdapterPage(getContext(), list);
        adapter.setOnGridFooterClickListener(this);
        adapter.setOnGridListener(listene);
        adapter.Tag = getTag();
        this.setAdapter(adapter);
        this.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page only once scrolling has stopped with the last item in view
                // and more rows remain.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    if (!isLoadFinished) {
                        // 2: footer is already loading
                        if (adapter.getFooterView().getStatus() != 2) {
                            loadData();
                        }
                    }
                }

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        loadData();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.foot_view_layout:

                // A click on the footer area loads only when the footer status is 1, while the
                // footer button below loads unconditionally.
                if (adapter != null && adapter.getFooterView().getStatus() == 1) {
                    loadData();
                }
                break;
            case R.id.footview_button:
                loadData();
                break;


            default:
                break;
        }
    }

    /**
     * 加载数据
     */
    public void loadData() {
        // Incremented before the request; onPostExecute decrements it again if the load fails.
        PAGE_INDEX++;
        if (adapter != null) {
            adapter.setFooterViewStatus(2);
        }
        startLoading(PAGE_INDEX);
    }

    void startLoading(int PAGE_INDEX) {
        // A negative index starts no task.
        if (PAGE_INDEX > -1) {
            LoadTask task = new LoadTask();
            task.execute(PAGE_INDEX);
        }
    }

    public boolean IsDestroyed() {
        // Requires the view's context to be an Activity, otherwise the cast throws
        // ClassCastException.
        return ((Activity) getContext()).isDestroyed();
    }

    private class LoadTask extends AsyncTask<Integer, Void, DataSet> {
        /**
         * Exception caught on the background thread, kept for onPostExecute to show as a toast.
         */
        Exception e;

        @Override
        protected DataSet doInBackground(Integer... params) {
            DataSet ds = null;
            try {
                ds = listene.onExecute(params[0], getTag());
                if (params[0] == 0) {
                    // Only page 0 sets COUNT, from the total column of the first row of table 1.
                    COUNT = Func.ConvertInt(ds.opt(1).opt(0).get("total"));
                }
            } catch (Exception ex) {
                e = ex;
                ds = null;
            }
            return ds;


        }

        @Override
        protected void onPostExecute(DataSet ds) {
            try {
                if (ds == null) {
                    // The page was not loaded, so a retry requests the same page again.
                    PAGE_INDEX--;
                }
                if (listene != null && !IsDestroyed()) {
                    if (ds != null) {
                        onSucceed(ds.opt(0));
                        listene.getCount(COUNT, ds.opt(1).opt(0));
                        return;
                    } else if (e != null) //加载Json发生错误
                        Func.FormMain.ShowToast(Func.GetErrMsg(e));

                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * 处理数据
     */
    public void onSucceed(DataTable l) {
        // Drops the null entry appended after the previous unfinished page before the new rows are
        // added.
        if (adapter.isFooterViewEnable()) {
            list.remove(list.get(list.size() - 1));
        }

        // Example with PAGE_SIZE 20 and COUNT 45: page 0 gives 20 rows, so the list holds 20 plus
        // a null. Page 1 gives 20 and 40 < 45, so it holds 40 plus a null. Page 2 gives 5, under
        // PAGE_SIZE, so paging finishes with 45 rows and no footer.
        if (l.size() < PAGE_SIZE || (list.size() + l.size()) >= COUNT) {
            isLoadFinished = true;
            list.addAll(l);
            adapter.setFootreViewEnable(false);
            adapter.notifyDataSetChanged();
        } else {
            list.addAll(l);
            list.add(null);
            adapter.setFootreViewEnable(true);
            adapter.notifyDataSetChanged();
        }


    }
}
