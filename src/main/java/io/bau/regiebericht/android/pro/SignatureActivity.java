/*
 * Shows a full-screen SignatureView on a white background for drawing a signature. Buttons call
 * clearCanvas to wipe it or saveSignature to return the drawing. The drawing is returned as bytes
 * in the extras of the launching intent.
 */
package io.bau.regiebericht.android.pro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import io.bau.regiebericht.android.R;
import io.bau.regiebericht.android.SignatureView;

/**
 * 
 * Signatur-Aktivity
 *
 */
public class SignatureActivity extends Activity  {
   
	private SignatureView drawView;
	
	@Override 
	public void onCreate(Bundle savedInstanceState){
		
		// requestWindowFeature has to come before setContentView below, or Android rejects it.
		super.onCreate(savedInstanceState);

        // Kein Titel
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Vollbild
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.signature);
		drawView = (SignatureView)findViewById(R.id.signatureView);
		drawView.setBackgroundColor(Color.WHITE);
		drawView.requestFocus();
		
		// Starts each session with an empty canvas.
		drawView.clear();
	}
	
	public void clearCanvas(View v) {
	
		drawView.clear();
		
	}
	
	public void saveSignature(View v) {
		
		  Bundle b = new Bundle();
		  b.putByteArray(getString(R.string.SIGNATURE_ID), drawView.getByteArray());
		  Intent i = getIntent();
		  i.putExtras(b);

		  // The caller gets result code 200, not RESULT_OK, and must test for that value.
		  setResult(200,i);
		  finish();
		
	}
	
	
	
	
}
