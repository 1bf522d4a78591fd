/*
 * Shows an e-mail detail layout, with up navigation and the title enabled in the action bar, which
 * is configured before the content view is set.
 */
package com.belvaren.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.belvaren_marlin.R;

public class EmailDetailActivity extends BaseActivity {

	public void configureActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configureActionBar();
		setContentView(R.layout.activity_email_detail);
	}

}
