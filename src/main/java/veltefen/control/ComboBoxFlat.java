/*
 * A Spinner that shows strings from list through an ArrayAdapter and keeps a parallel keys list so
 * the selection can be read or set by key. Keys and display items line up only when ItemsAdd(key,
 * item) is used, since the one-argument overload adds an item with no key. setSelection is
 * overridden so picking the current position again still reaches the listener given to
 * setOnItemSelectedEvenIfUnchangedListener, replaying the parent, view and id last seen. A touch
 * hides the keyboard before the Spinner handles it.
 */
package veltefen.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import veltefen.common.Const;
import veltefen.common.Func;
import veltefen.winui.R;

import java.util.ArrayList;
import java.util.List;

public class ComboBoxFlat extends Spinner {

    private List<String> keys = new ArrayList<String>();
    private List<String> list = new ArrayList<String>();
    ArrayAdapter<String> adapter;

    public ComboBoxFlat(Context context) {
        super(context);
        init();
    }

    public ComboBoxFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComboBoxFlat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    void init() {
        // The adapter wraps list itself, so the add and clear methods only need
        // notifyDataSetChanged to refresh the drop-down.
        adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setBackgroundColor(Const.WHITE);
        setAdapter(adapter);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Func.KeyboardHide(view);
                // Returning false leaves the touch to the Spinner, so it still opens.
                return false;
            }
        });
    }

    @Override
    public void setSelection(int position) {
        // A Spinner does not report reselecting the same position, so this calls the listener
        // directly with the values saved by the inner listener; these stay null and 0 until a real
        // selection has been seen.
        if (position == getSelectedItemPosition() && listener != null) {
            listener.onItemSelected(lastParent, lastView, position, lastId);
        } else {
            super.setSelection(position);
        }
    }

    private AdapterView<?> lastParent;
    private View lastView;
    private long lastId;

    private void initlistner() {
        // Registers on the superclass; the inner listener saves the last arguments and then
        // forwards to the listener field.
        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                lastParent = adapterView;
                lastView = view;
                lastId = l;
                if (listener != null) {
                    listener.onItemSelected(adapterView, view, i, l);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                if (listener != null) {
                    listener.onNothingSelected(adapterView);
                }
            }
        });
    }

    AdapterView.OnItemSelectedListener listener;

    public void setOnItemSelectedEvenIfUnchangedListener(
            AdapterView.OnItemSelectedListener listener) {
        // The inner listener is installed before the field is set; its callbacks check the field
        // for null.
        initlistner();
        this.listener = listener;
    }

    public void Clear() {
        keys.clear();
        list.clear();
        adapter.notifyDataSetChanged();
    }

    public boolean ContainsKey(String key) {
        return keys.contains(key);
    }

    public void ItemsAdd(String item) {
        list.add(item);
        adapter.notifyDataSetChanged();
    }

    public void ItemsAdd(String key, String item) {
        keys.add(key);
        ItemsAdd(item);
    }

    public String SelectedValue() {
        // Returns "" when nothing is selected (index -1) or the selected item has no key, such as
        // position 4 with only 3 keys.
        return (SelectedIndex() >= 0 && SelectedIndex() < keys.size())
                ? keys.get(SelectedIndex()) : "";
    }

    public void SelectedValue(String key) {
        // An unknown key gives index -1, which is passed on to setSelection.
        SelectedIndex(keys.indexOf(key));
    }

    public void SelectedIndex(int i) {
        setSelection(i);
        adapter.notifyDataSetChanged();
    }

    public int SelectedIndex() {
        return getSelectedItemPosition();
    }

    public int Count() {
        // Counts display items, which can be more than keys.size() if the one-argument ItemsAdd
        // was used.
        return adapter.getCount();
    }
}
