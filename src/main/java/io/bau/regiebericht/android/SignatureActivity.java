/*
 * Full-screen activity around a `SignatureView`, where `clearCanvas` and `saveSignature` are click
 * methods that take a `View`. Saving puts the drawing as a byte array under "signature" into the
 * launching intent, returns it with result code 200 and finishes.
 */
package io.bau.regiebericht.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SignatureActivity extends Activity
{
  private SignatureView signatureView;

  public void clearCanvas(View view)
  {
    signatureView.clear();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The title bar must be removed before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The flag hides the status bar as well, so the whole screen is available for signing.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.signature);
    this.signatureView = (SignatureView)findViewById(R.id.signatureView);
    this.signatureView.setBackgroundColor(Color.WHITE);
    this.signatureView.requestFocus();
    this.signatureView.clear();
  }

  public void saveSignature(View view)
  {
    Bundle extras = new Bundle();
    extras.putByteArray("signature", this.signatureView.getByteArray());
    Intent intent = getIntent();
    intent.putExtras(extras);
    // The result code is 200, not `RESULT_OK`, so the caller has to test for 200.
    setResult(200, intent);
    finish();
  }
}
