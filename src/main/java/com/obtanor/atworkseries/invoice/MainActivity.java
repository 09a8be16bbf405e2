/*
 * Entry activity that initializes AppUtils with itself on creation and, in the persistable-state
 * variant of onCreate, asks the application to restart its startup service.
 */
package com.obtanor.atworkseries.invoice;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.obtanor.atworkseries.utils.AppUtils;

public class MainActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils.init(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onCreate(savedInstanceState, persistentState);
		((BaseApplication)getApplication()).restartStartupService();
	}
	
}
