package com.talvaren.talvarenParkingEnforcer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

public class AboutTalvarenParkingEnforcer extends Activity {
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
		TextView text = (TextView) findViewById(R.id.AboutText);
		text.setText(getString(R.string.app_name) + ", version "
				+ getString(R.string.version_name) + ". "
				+ getString(R.string.copyright));

		final Button button = (Button) findViewById(R.id.VisitSite);
		button.setOnClickListener(new androidx.appcompat.app.b_2(3, this));
	}

}
