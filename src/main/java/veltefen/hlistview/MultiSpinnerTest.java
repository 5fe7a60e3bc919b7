/*
 * Demo activity that fills a MultiSpinner with twelve month options valued 1 to 12. It pre-checks
 * values 1 and 3 and passes the matching display text itself.
 */
package veltefen.hlistview;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import veltefen.winui.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MultiSpinnerTest extends Activity {
	
	private MultiSpinner multiSpinner;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_spinner_test);
		
		multiSpinner = (MultiSpinner) findViewById(R.id.mulSpinner);
		// 设置标题
		multiSpinner.setTitle("月份选择");		
		// 设置已选择的值
		Set<Object> checkedSet = new HashSet<Object>();
		// Checked entries are Integer option values matching those set below, so 1 and 3 refer to
		// the first and third months.
		checkedSet.add(1);
		checkedSet.add(3);
		// 设置已选择值
		multiSpinner.setCheckedSet(checkedSet);
		// 设置已选中的数据值拼接显示
		multiSpinner.setText("1 " + "月份,"+"3 "+ "月份" );
		
		// 构造数据
		ArrayList<MultiSpinnerOption> multiSpinnerList = new ArrayList<MultiSpinnerOption>();
		MultiSpinnerOption msOption = null;
		for (int i = 0; i < 12; i++) {
			msOption = new MultiSpinnerOption();
			msOption.setName( (i+1) + " 月份"); //名称
			msOption.setValue(i+1);			 //ID值	
			multiSpinnerList.add(msOption);
		}
		// 设置数据
		multiSpinner.setDataList(multiSpinnerList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the options menu has no items.
		return true;
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
