package com.dtr.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for the camera QR scanner (the camera is a device): the text the camera would read is
 * typed into a field, and OK returns it to the caller as "qrStr" with result code 11.
 */
public class CaptureActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText qrText = new EditText(this);
		Button okButton = new Button(this);
		okButton.setText("OK");
		layout.addView(qrText);
		layout.addView(okButton);
		setContentView(layout);

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(11, new Intent().putExtra("qrStr", qrText.getText().toString()));
				finish();
			}
		});
	}
}
