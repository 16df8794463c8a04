/*
 * Opens a new DirectoryPicker on the clicked entry. The entry is looked up by list position in
 * files, so files must be in the same order as the adapter's rows.
 */
package app.camera;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.talvaren.talvarenParkingEnforcer.DirectoryPicker;

import java.io.File;
import java.util.List;

/**
 * DirectoryPicker's item click: opens the picker again on the folder clicked.
 */
public final class DirectoryItemClickListener implements AdapterView.OnItemClickListener {
	public final DirectoryPicker picker;
	public final int kind;
	public final List<File> files;

	public DirectoryItemClickListener(DirectoryPicker picker, int kind, List<File> files) {
		this.picker = picker;
		this.kind = kind;
		this.files = files;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(picker, DirectoryPicker.class);
		intent.putExtra("startDir", files.get(position).getAbsolutePath());
		// The hidden-file and folders-only flags are carried over, so each level of the tree
		// filters the same way.
		intent.putExtra("showHidden", picker.showHidden);
		intent.putExtra("onlyDirs", picker.onlyDirs);
		// The chosen folder comes back through DirectoryPicker.onActivityResult.
		picker.startActivityForResult(intent, 7784421);
	}
}
