/*
 * Lists the bespeak records of one order-meeting order in a paged grid and opens OrdMain for an
 * existing record or for a newly inserted one. onCreate reads OrderId, configures the grid and
 * calls init. The grid then calls onExecute for each page, getCount with the total and a row, and
 * getView for each cell. getView stores each record's ID as the cell text's tag, and the default
 * branch of onClick reads it back.
 */
package veltefen.winorder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataSet;
import veltefen.control.GridViewPage;
import veltefen.control.ViewHolder;
import veltefen.winui.FormBase;
import veltefen.winui.R;

public class OrdBespeak extends FormBase implements View.OnClickListener, GridViewPage.OnGridListener {
	int OrderId;
	GridViewPage grid;
	TextView txCount;

	public OrdBespeak() {
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ordbespeak);
		this.SetTitle("订货会",R.drawable.back);
		
		this.txCount = (TextView) this.findViewById(R.id.txCount);
		OrderId = this.GetArgInt("OrderId");
		
		grid = (GridViewPage) this.findViewById(R.id.grid);
		
		// A pad shows 5 columns and a phone shows 2; onExecute also requests 15 rows per page on a
		// pad and 10 otherwise.
		grid.setNumColumns(Func.IsPad?5:2);
		grid.setOnGridListener(this);
		grid.PAGE_SIZE = 10;
		
		init();
	}
	void init() {
		grid.init();
	}

	@Override
	public void onBackPressed() {
		// Back does not simply return: it opens OrdIndex and then finishes this form.
		this.OpenChild(OrdIndex.class,-1,null);
		finish();
	}
	@Override
	public void onClick(View v) {
		try {
			switch (v.getId()) {
	        case R.id.btRefresh:
	            init();
	            break;
	        case R.id.btInsert:
	            // DefOrder_Insert gets the user and order ids, and its scalar result is taken as
	            // the new record's ID, which OrdMain receives as BespeakId.
	            int newid = Func.ConvertInt(DB.ExecuteScalar("DefOrder_Insert",Integer.valueOf(this.UserId),Integer.valueOf(this.OrderId)));
	            this.OpenChild(OrdMain.class,-1,new String[]{"OrderId","BespeakId"},this.OrderId,newid);
	            break;
	        default:
	        	// Any other id is a grid cell, since getView sets this listener on every cell; the
	        	// tag holds the ID stored there.
	        	TextView txt = (TextView)ViewHolder.get(v,R.id.text);
	    		int id = Func.ConvertInt(txt.getTag());
	            this.OpenChild(OrdMain.class,-1,new String[]{"OrderId","BespeakId"},this.OrderId,id);
	            break;
			}
		} catch(Exception ex) {
			this.ShowWarning(ex);
		}
	}

	//加载数据
	@Override
	public DataSet onExecute(int page, Object tag) throws Exception {
		return DB.ExecuteDataSetMT("DefOrder_GetBespeak",2,this.User.ID,this.OrderId,page,Func.IsPad?15:10); 
    }
	//返回总数
    @Override
    public void getCount(int total, Object tag) {
    	// The grid passes a DataRow as tag, and its OrderName becomes the title.
    	DataRow dr = (DataRow) tag;
    	this.setTitle(dr.get("OrderName"));
    	SetText(txCount,"合计：" + total + " 单 ");
    }
	//显示项目
    @Override
    public View getView(int position, View convertView, ViewGroup parent, Object tag) {
		if(convertView==null) 
			convertView = LayoutInflater.from(this).inflate(R.layout.grid_text, parent,false);
    	TextView txt = (TextView)ViewHolder.get(convertView,R.id.text);
    	DataRow dr = grid.opt(position);
        txt.setTag(dr.getInt("ID"));
        txt.setText(dr.get("Info"));
        // Every branch sets a colour because convertView may be a recycled cell still carrying the
        // previous row's colour: STATUS 2 is CHECKED, 4 is CHARGED, and anything else is BLACK.
        if(dr.getInt("STATUS")==2) {
            txt.setTextColor(Const.CHECKED);
        } else if(dr.getInt("STATUS")==4) {
            txt.setTextColor(Const.CHARGED);
        } else {
            txt.setTextColor(Const.BLACK);
        }
    	convertView.setOnClickListener(this);
    	return convertView;
    }
}
