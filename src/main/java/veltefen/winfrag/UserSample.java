/*
 * Minimal UserBase subclass: it inflates the usersample layout and, once the activity is created,
 * calls LoadData inside a try that reports any exception through ShowWarning.
 */
package veltefen.winfrag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import veltefen.winui.R;

public class UserSample extends UserBase
{
	public UserSample()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.usersample, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		try
		{
			LoadData();
		}
		catch (Exception ex)
		{
			ShowWarning(ex);
		}
	}

	void LoadData()
	{
	}
}
