/*
 * Helpers for subclasses to change the host activity's action bar title, subtitle and display
 * options. Each helper except setTitleRes fetches the support action bar through
 * getActionBarCompat and does nothing when there is none. setTitleRes goes through getHostActivity
 * instead, which returns null when the host is not a BaseActivity.
 */
package com.belvaren.ui.fragment;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belvaren.ui.BaseActivity;

public class BaseFragment extends Fragment {

	private ActionBar getActionBarCompat() {

		// This requires the host to be an AppCompatActivity, or the cast throws.
		return ((AppCompatActivity)getActivity()).getSupportActionBar();
	}

	protected void setSubtitle(String title) {

		// The action bar is looked up twice: once for the null check and once for the call.
		if(getActionBarCompat() != null)
			getActionBarCompat().setSubtitle(title);
	}

	protected void setTitle(String title) {

		if(getActionBarCompat() != null)
			getActionBarCompat().setTitle(title);
	}

	public void setSubtitleRes(int title) {

		if(getActionBarCompat() != null)
			getActionBarCompat().setSubtitle(title);
	}

	public void setTitleRes(@StringRes int resId) {

		BaseActivity baseActivity = getHostActivity();
		if(baseActivity != null)
			baseActivity.setTitle(resId);
	}

	public BaseActivity getHostActivity() {

		FragmentActivity hostActivity = getActivity();
		// instanceof is false for null, so a detached fragment also yields null.
		if(hostActivity instanceof BaseActivity)
			return (BaseActivity) hostActivity;
		return null;
	}

	protected void setHomeUpEnabled(boolean enable) {

		if(getActionBarCompat() != null)
			getActionBarCompat().setDisplayHomeAsUpEnabled(enable);
	}

	protected void setShowTitleEnabled(boolean enable) {

		if(getActionBarCompat() != null)
			getActionBarCompat().setDisplayShowTitleEnabled(enable);
	}
}
