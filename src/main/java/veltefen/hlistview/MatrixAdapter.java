/*
 * Adapter that shows product rows from a DataTable with a name, price, image and quantity field,
 * and lets the user raise or lower a count per row with plus and minus images. These counts live
 * in map keyed by row position, not row ID, and take the place of the row's own Qty on screen.
 * getQtys turns them into ID-keyed counts. setItem drops the counts, while addItem keeps them
 * because appending leaves earlier positions unchanged.
 */
package veltefen.hlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import veltefen.common.Func;
import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.winpos.PosImage;
import veltefen.winui.FormBase;
import veltefen.winui.R;

import java.util.LinkedHashMap;

public class MatrixAdapter extends BaseAdapter
{
    // 行位置 -> 数量
    LinkedHashMap<Integer, Integer> map = new LinkedHashMap();
	Context context;
    private  DataTable dataTable;
	
	public int SelPos;
	public MatrixAdapter(Context  context,DataTable dataTable)
	{
		this.context = context;
		this.dataTable=dataTable;
	}
	
	@Override
	public int getCount()
	{
		return dataTable.size();
	}

	@Override
	public Object getItem(int position)
	{
		return dataTable.get(position);
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	/**
	 * IDs come from each row's ID column, which matches hasStableIds returning true.
	 */
	@Override
	public long getItemId(int position)
	{
		return Func.ConvertLong(dataTable.get(position).get("ID"));
	}
	public void addItem(DataTable items){
		for(DataRow item:items){
			dataTable.add(item);
		}
	}
	public void setItem(DataTable dt){
		dataTable = dt;
		map.clear();
	}
	public void cleanAll(){
		dataTable.clear();
	}
	public DataTable getData(){
		return dataTable;
	}
	
	/**
	 * Converts position keys to row IDs and drops zero counts. For example, map {0:2, 3:-1} with
	 * row 0 ID 17 and row 3 ID 42 gives {17:2, 42:-1}.
	 */
	public LinkedHashMap<Integer, Integer> getQtys(){
		LinkedHashMap<Integer, Integer>  qtys=new LinkedHashMap<Integer,Integer>();
		for(int key:map.keySet()){
			if(map.get(key)!=0) qtys.put(dataTable.get(key).getInt("ID"), map.get(key));
		}
		return qtys;
	}

	public void clearQtys(){
	   map.clear();
	   this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
        DataRow dr=dataTable.get(position);
        ViewHolder holder;
        if (convertView == null) {
    		convertView = LayoutInflater.from(context).inflate(R.layout.matrixitem, null);
            holder = new ViewHolder();
            holder.imgSku  = (NetworkImageView)convertView.findViewById(R.id.imgSku);
            holder.imgMin  = (ImageView)convertView.findViewById(R.id.imgMin);
            holder.imgAdd  = (ImageView)convertView.findViewById(R.id.imgAdd);
            holder.txName  = (TextView)convertView.findViewById(R.id.txName);
            holder.txPrice = (TextView)convertView.findViewById(R.id.txPrice);
            holder.txQty   = (EditText)convertView.findViewById(R.id.txQty);
            holder.imgAdd.setTag(holder.txQty);
            holder.imgMin.setTag(holder.txQty);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.txName.setText(dr.get("Name"));
        holder.txPrice.setText("￥"+dr.getMoneyFmt("Price"));
        // A stored Qty of "0.0" shows as an empty field; a count held in map then overrides
        // whatever Qty gave.
        holder.txQty.setText(dr.get("Qty").equals("0.0")?"":dr.get("Qty"));
        Func.SetImageMini(holder.imgSku,dr);
        if(map.containsKey(position)){
        	holder.txQty.setText(""+String.valueOf(map.get(position)));
        }
        // The image listener gets the row's StyleId, while plus and minus get the row position;
        // ClickListener keeps either in mPosition. New listeners are set on each bind, so a
        // recycled view acts on its current row.
        holder.imgSku.setOnClickListener(new ClickListener(dr.getInt("StyleId")));
        holder.imgMin.setOnClickListener(new ClickListener(position));
        holder.imgAdd.setOnClickListener(new ClickListener(position));
        return convertView;
	}
	/**
	 * Starts from 0 when the row has no entry and adds or subtracts one, removing the entry when
	 * the result is 0. For example, two plus taps give 2, then a minus gives 1; a minus on a row
	 * with no entry stores -1.
	 */
	public void setFoodCountMap(int position,boolean isAdd){
	     int cnt=0;
		 if(map.containsKey(position)) cnt=map.get(position);
		 if(isAdd){
			 cnt++;
		 }else{
			 cnt--;
		 }
		 if(cnt==0){
			 map.remove(position);
		 }else{
		     map.put(position, cnt);
		 }
	   }
	
	class ViewHolder
	{
        DataRow dr;
        TextView txName;
        TextView txPrice;
        ImageView imgMin;
        ImageView imgAdd;
        EditText  txQty;
	    NetworkImageView imgSku;
	}
	private class ClickListener implements View.OnClickListener
	{
		int mPosition;
		ViewHolder mViewHolder;

		public ClickListener(int pos)
		{
			this.mPosition = pos;
		}

		@Override
		public void onClick(View view)
		{
			switch (view.getId()) {
			  case R.id.imgSku:
 			    // Opens the image form with mPosition, which for this button holds the StyleId,
 			    // and needs context to be a FormBase.
 			    FormBase act = (FormBase) context;
 			    act.OpenChild(PosImage.class,-1,new String[]{"ID"},mPosition);
				break;
			  case R.id.imgMin:
		          setFoodCountMap(mPosition, false);
	        	  MatrixAdapter.this.notifyDataSetChanged();
                  break;
			  case R.id.imgAdd:
		          setFoodCountMap(mPosition, true);
	        	  MatrixAdapter.this.notifyDataSetChanged();
		          break;  
			}
		}
	}
}
