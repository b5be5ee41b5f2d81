package io.bau.regiebericht.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class SignatureActivity extends Activity
{
  private SignatureView signatureView;

  public void clearCanvas(View paramView)
  {
    signatureView.clear();
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // Feature 1 removes the title bar. It must be requested before setContentView.
    requestWindowFeature(1);
    // Flag 1024 makes the window fullscreen.
    getWindow().setFlags(1024, 1024);
    setContentView(R.layout.signature);
    this.signatureView = ((SignatureView)findViewById(R.id.signatureView));
    this.signatureView.setBackgroundColor(-1);
    this.signatureView.requestFocus();
    this.signatureView.clear();
  }

  public void saveSignature(View paramView)
  {
    Bundle localBundle = new Bundle();
    localBundle.putByteArray("signature", this.signatureView.getByteArray());
    Intent localIntent = getIntent();
    localIntent.putExtras(localBundle);
    // The result code is 200, not RESULT_OK, so the caller has to check for 200.
    setResult(200, localIntent);
    finish();
  }
}
