package com.talvaren.talvarenParkingEnforcer;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.camera.DirectoryItemClickListener;

/**
 * This class presents a file browser to the user. Users can navigate through
 * the file system and select directories. On completion, the selected path is
 * returned to the activity that initially invoked the intent.
 * 
 */
public class DirectoryPicker extends ListActivity {
	// Directory currently shown
	public File currentDir;

	// Check to see if we should show hidden files
	public boolean showHidden = false;

	// Determines if we show files or just directories
	public boolean onlyDirs = true;

	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A result carrying chosenDir under this request code is passed straight to this picker's
		// caller, and this picker finishes too. Other codes and cancelled results are ignored.
		if ((requestCode == 7784421) && (resultCode == RESULT_OK)) {
			String changeDir = (String) data.getExtras().get("chosenDir");
			Intent dirPick = new Intent();
			dirPick.putExtra("chosenDir", changeDir);
			setResult(RESULT_OK, dirPick);
			finish();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle intentData = intent.getExtras();

		// Default to the external storage directory if an intent was not
		// passed in from the invoking Activity.
		File currDir = Environment.getExternalStorageDirectory();
		String newDir = null;

		if (intentData != null) {
			newDir = intentData.getString("startDir");
			this.showHidden = intentData.getBoolean("showHidden", false);
			this.onlyDirs = intentData.getBoolean("onlyDirs", true);
			// A missing startDir, or one that is not a directory, leaves the external-storage
			// default in place.
			if (newDir != null) {
				File trialDir = new File(newDir);
				if (trialDir.isDirectory()) {
					currDir = trialDir;
				}
			}
		}
		this.currentDir = currDir;

		setContentView(R.layout.chooser_list);

		this.setTitle(this.currentDir.getAbsolutePath());

		Button chgDirBtn = (Button) findViewById(R.id.btnChoose);

		String currentDirName = this.currentDir.getName();
		// The root directory has an empty name, so the button shows "/" instead.
		if (currentDirName.length() == 0) {
			currentDirName = "/";
		}
		chgDirBtn.setText("Choose '" + currentDirName + "'");

		chgDirBtn
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Return the new directory (i.e., the current directory
						// in this stack) to the invoking activity
						Intent dirPick = new Intent();
						dirPick.putExtra("chosenDir",
								DirectoryPicker.this.currentDir.getAbsolutePath());
						setResult(Activity.RESULT_OK, dirPick);
						finish();
					}
				});

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		// A directory that cannot be read or listed only shows a message, and the list gets no
		// adapter.
		if (this.currentDir.canRead() == false || this.currentDir.listFiles() == null) {
			// File permissions issue.
			Toast.makeText(getApplicationContext(),
					"Could not read folder contents.", Toast.LENGTH_LONG)
					.show();
		} else {
			File[] dirs = this.currentDir.listFiles();
			List<File> adapterData = new ArrayList<File>();
			// A file is kept only if it is a directory when onlyDirs is set, and only if it is not
			// hidden unless showHidden is set.
			for (File file : dirs) {
				if ((!this.onlyDirs || file.isDirectory())
						&& (this.showHidden || !file.isHidden())) {
					adapterData.add(file);
				}
			}
			// The names array is built from the sorted list, so a list position indexes both
			// dirData and adapterData.
			Collections.sort(adapterData);
			String[] dirData = new String[adapterData.size()];
			int i = 0;
			for (File file : adapterData) {
				dirData[i++] = file.getName();
			}

			this.setListAdapter(new ArrayAdapter<String>(this,
					R.layout.list_item, dirData));

			lv.setOnItemClickListener(new DirectoryItemClickListener(this, 1,
					adapterData));
		}
	}
}
