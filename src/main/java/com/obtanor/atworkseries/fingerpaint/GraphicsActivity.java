/*
 * Thin BaseActivity subclass whose overrides only call the superclass; FingerPaintDialog builds on
 * it.
 */
package com.obtanor.atworkseries.fingerpaint;

import android.os.Bundle;
import android.view.View;

import com.obtanor.atworkseries.invoice.BaseActivity;

public class GraphicsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
	}

}
