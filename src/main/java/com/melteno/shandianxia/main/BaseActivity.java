package com.melteno.shandianxia.main;

import android.app.Activity;
import android.os.Bundle;

/**
 * 普通界面的基类: each screen joins OneApplication's list of activities while it lives, so that
 * finishSpecified and finishAll can close it.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((OneApplication) getApplication()).addActivity(this);
	}

	@Override
	protected void onDestroy() {
		((OneApplication) getApplication()).getMainAct().remove(this);
		super.onDestroy();
	}
}
