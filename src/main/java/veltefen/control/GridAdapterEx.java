/*
 * A grid adapter over three parallel lists, Texts, Images and Tags, which must stay the same
 * length, since getView reads all three at the same index. Add, Remove and Clear change all three
 * together, but the lists are public, so direct edits must keep them aligned. None of these
 * methods notify the adapter, so callers must do that after a change. Each cell shows an image
 * resource and a label, and the label carries the tag.
 */
package veltefen.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import veltefen.common.Func;
import veltefen.winui.R;

import java.util.ArrayList;

public class GridAdapterEx extends BaseAdapter {
    private Context mContext;
    public ArrayList<String> Texts = new ArrayList<String>();
    public ArrayList<Integer> Images = new ArrayList<Integer>();
    public ArrayList<String> Tags = new ArrayList<String>();

    public GridAdapterEx(Context mContext) {
        this.mContext = mContext;

    }

    public void Add(String text, Integer img, String tag) {
        Texts.add(text);
        Images.add(img);
        Tags.add(tag);
    }

    public void Remove(String tag) {
        // Walks from the end so removing index i does not shift entries still to be checked; every
        // match is removed, so tags a, b, a with "a" leave only b.
        for (int i = Texts.size() - 1; i >= 0; i--) {
            if (Tags.get(i).equals(tag)) {
                Texts.remove(i);
                Images.remove(i);
                Tags.remove(i);
            }
        }
    }

    public void Clear(){
        Texts.clear();
        Images.clear();
        Tags.clear();
    }

    @Override
    public int getCount() {
        return Texts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the cell data.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Func.IsPad selects the larger grid_item_hd layout.
            convertView = LayoutInflater.from(mContext).inflate(Func.IsPad?R.layout.grid_item_hd:R.layout.grid_item, parent, false);
        }
        TextView tv = ViewHolder.get(convertView, R.id.tv_item);
        ImageView iv = ViewHolder.get(convertView, R.id.iv_item);
        // The image is set as the view's background, not its source.
        iv.setBackgroundResource(Images.get(position));
        String s = Texts.get(position);
        tv.setText(s);
        tv.setTag(Tags.get(position));
        return convertView;
    }
}
