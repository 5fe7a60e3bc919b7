/*
 * Checks that ComboAdapter gives each row's text view a click handler that reports the position
 * the row was last bound for, as text, even after the list reuses the row.
 */
package veltefen.control;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import veltefen.common.util.DataRow;
import veltefen.common.util.DataTable;
import veltefen.winui.R;

@RunWith(RobolectricTestRunner.class)
public class ComboAdapterTest {

	/** A row the list reuses for another style (a scroll) reports that style's position when tapped. */
	@Test
	public void reusedRowReportsItsOwnPosition() {
		DataTable styles = new DataTable();
		for (String style : new String[] { "A001", "B002", "C003" }) {
			DataRow row = new DataRow();
			row.put("STYLE", style);
			styles.add(row);
		}
		ComboAdapter adapter = new ComboAdapter(RuntimeEnvironment.getApplication(), styles, "STYLE");
		List<Object> tapped = new ArrayList<>();
		adapter.ItemClick = tapped::add;
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		// A null convertView makes the adapter build a new row for position 0. Passing that row
		// back for position 2 acts like a scroll reusing it, so the tap must report "2" and not
		// "0".
		View row = adapter.getView(0, null, list);
		adapter.getView(2, row, list);
		row.findViewById(R.id.textview).performClick();
		assertEquals(List.of("2"), tapped);
	}
}
