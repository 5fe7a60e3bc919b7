/*
 * Inflates every layout listed in R.layout under a live CheckLogin activity, skipping the names in
 * UNUSED. Failures are collected rather than thrown, so one run reports every broken layout
 * together.
 */
package veltefen.winui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import veltefen.common.Func;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
	/** R.java names these, but no code does: they are not shipped. */
	static final List<String> UNUSED = Arrays.asList("camera", "camera_landi", "camerabatch", "checkbox2", "checklogin",
			"grid_foot", "grid_image2", "main", "multi_spinner_item", "radiobutton", "softupdate_progress", "tmp", "tmpact",
			"tmpgrid", "tmpgridhead", "tmpnum_hd", "tmpnum_mi", "tmpsearch", "vpi__tab");

	@Test
	public void everyLayoutTheCodeNamesInflates() throws Exception {
		Activity act = Robolectric.buildActivity(CheckLogin.class).setup().get();
		Func.UI = (FormBase) act;
		List<String> failed = new ArrayList<String>();
		for (Field f : R.layout.class.getFields()) {
			if (UNUSED.contains(f.getName())) continue;
			try {
				// Each layout is attached to a new FrameLayout, so its root's layout parameters
				// are resolved against a parent.
				LayoutInflater.from(act).inflate(f.getInt(null), new FrameLayout(act), true);
			} catch (Exception ex) {
				failed.add(f.getName() + ": " + ex);
			}
		}
		// The message lists each failing layout with its exception, one per line.
		assertTrue(String.join("\n", failed), failed.isEmpty());
	}
}
