/*
 * Checks MultiSpinner as a picker of bit flags. Each option carries a power-of-two value. The
 * spinner's value is the sum of the checked options, and its text joins their names with commas. A
 * tap opens a multi-choice dialog: OK applies the changed checks, and Cancel leaves the value as
 * it was.
 */
package veltefen.hlistview;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MultiSpinnerChoiceTest {

	@Test
	public void valueIsTheChosenBitsAndTheDialogChangesThem() {
		MultiSpinner spinner = new MultiSpinner(Robolectric.buildActivity(android.app.Activity.class).setup().get());
		ArrayList<MultiSpinnerOption> list = new ArrayList<MultiSpinnerOption>();
		list.add(new MultiSpinnerOption("new", 1));
		list.add(new MultiSpinnerOption("paid", 2));
		list.add(new MultiSpinnerOption("sent", 4));
		spinner.setDataList(list);

		// 5 = 1 + 4, so "new" and "sent" are checked.
		spinner.setValue(5);
		assertEquals(5, spinner.GetValue());
		assertEquals("new,sent", spinner.getText().toString());

		// tap: check "paid", uncheck "new", OK
		spinner.performClick();
		// Idling the main looper lets the dialog show, so getLatestDialog finds it.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, 1, 1);
		dialog.getListView().performItemClick(null, 0, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// "paid" checked and "new" unchecked: 2 + 4 = 6.
		assertEquals(6, spinner.GetValue());
		assertEquals("paid,sent", spinner.getText().toString());

		// cancel keeps the choice
		spinner.performClick();
		ShadowLooper.idleMainLooper();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Index 2 unchecks "sent", but Cancel throws the change away, so the value stays 6.
		dialog.getListView().performItemClick(null, 2, 2);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(6, spinner.GetValue());
	}
}
