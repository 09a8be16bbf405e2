/*
 * Activity that hosts a SignatureView and hands the drawing back to whoever started it. Save
 * captures the view's drawing cache, compresses it to JPEG at quality 100, Base64-encodes the
 * bytes and returns them in the "data" extra with RESULT_OK. Clear wipes the canvas and keeps the
 * activity open, while Cancel finishes with RESULT_CANCELED and no data.
 */
package com.obtanor.atworkseries.fingerpaint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.obtanor.atworkseries.invoice.R;

import java.io.ByteArrayOutputStream;

public class FingerPaintDialog extends GraphicsActivity {
	private SignatureView signatureView;

	private void saveSignature() {
		// create bitmap screen capture
		Bitmap bitmap = signatureView.getDrawingCache(false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG keeps no alpha; SignatureView paints white under the strokes, so the result is dark
		// lines on white.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b = baos.toByteArray();
		// Base64.DEFAULT wraps the text with line breaks, which Base64.decode skips when reading
		// it back.
		String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
		
		Intent intent = new Intent();
		intent.putExtra("data", encodedImage);
		setResult(Activity.RESULT_OK, intent);
		finish();

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Keeps the soft keyboard hidden while the user draws.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.activity_signature_edit_dialog);

		// The layout must hold a SignatureView with id canvas, or this cast throws.
		signatureView = (SignatureView) findViewById(R.id.canvas);

		Button btnSave = (Button) findViewById(R.id.btn_save);
		Button btnClear = (Button) findViewById(R.id.btn_clear);
		Button btnCancel = (Button) findViewById(R.id.btn_cancel);

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				saveSignature();
			}
		});

		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				signatureView.clear();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

	}

}
