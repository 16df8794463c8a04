package com.talvaren.talvarenParkingEnforcer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import app.camera.ButtonClickListener;

public class AboutTalvarenParkingEnforcer extends Activity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set first, because findViewById below looks up its views.
		setContentView(R.layout.about);
		TextView text = (TextView) findViewById(R.id.AboutText);
		text.setText(getString(R.string.app_name) + ", version "
				+ getString(R.string.version_name) + ". "
				+ getString(R.string.copyright));

		final Button button = (Button) findViewById(R.id.VisitSite);
		button.setOnClickListener(new ButtonClickListener(3, this));
	}

}
