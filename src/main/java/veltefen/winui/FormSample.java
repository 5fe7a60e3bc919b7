/*
 * Shows the usersample layout when created and implements a click handler whose body is empty.
 */
package veltefen.winui;

import android.os.Bundle;
import android.view.View;

public class FormSample extends FormBase implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usersample);		
	}
	@Override
	public void onClick(View v)
	{
		
	}
}
