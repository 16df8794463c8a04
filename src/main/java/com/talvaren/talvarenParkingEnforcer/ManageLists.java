package com.talvaren.talvarenParkingEnforcer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import app.camera.ButtonClickListener;
import app.camera.OrderingComparator;
import app.camera.PlateListAdapter;
import app.camera.PlateRecord;
import app.camera.RemovePlateClickListener;

/**
 * Activity displaying the contents of either the parking list/log or the white list, 
 * depending upon which radio button is selected.
 */
public class ManageLists extends ListActivity implements
		AdapterView.OnItemSelectedListener {
	public ConcurrentHashMap<String,PlateRecord> currentEntries = null;
	/**
	 * Loaded at most once per activity, on the first parking-list load, and reused while non-null.
	 */
	public ConcurrentHashMap<String,PlateRecord> whitelistEntries = null;
	public ArrayList<PlateRecord> items = null;
	public boolean whitelistMode = false;
	public String parkinglistpath = "";
	public String whitelistpath = "";
	/**
	 * Entry cutoff taken from getExpungeMillis; every loadPlates call here receives it.
	 */
	public long cutoff = 0l;

	/**
	 * A null or empty path shows an empty list and skips loading and sorting. currentEntries keeps
	 * whatever it held before.
	 */
	public final void loadList(boolean showwhitelisted) {
		items = new ArrayList<PlateRecord>();
		whitelistMode = showwhitelisted;
		String source = showwhitelisted ? whitelistpath : parkinglistpath;
		boolean fresh = (source == null) || source.equals("");
		if (fresh) {
			updateAdapter(showwhitelisted);
			return;
		}

		// get the list dictated by the settings
		currentEntries = TalvarenParkingEnforcer.loadPlates(source,
				cutoff, showwhitelisted, null, this);
		// The map values are copied into a list so they can be filtered and sorted.
		items = Collections.list(Collections.enumeration(currentEntries
				.values()));

		// if we are not in whitelist-only mode, then remove items which are common to both the parking list and the whitelist
		// since they'll be listed twice
		if (!whitelistMode) {
			if (whitelistEntries == null) {
				whitelistEntries = TalvarenParkingEnforcer.loadPlates(whitelistpath, cutoff, true, null, this);
			}
			// Matching is by plate text alone. Matches are collected first and removed after the
			// loop instead of during iteration.
			Iterator<PlateRecord> i = items
					.iterator();

			ArrayList<PlateRecord> removalList = new ArrayList<PlateRecord>();
			while (i.hasNext()) {
				PlateRecord candidate = i.next();
				PlateRecord found = whitelistEntries
						.get(candidate.plate);
				if (found != null) {
					removalList.add(candidate);
				}
			}
			items.removeAll(removalList);
		}
		
	    // The spinner's current choice is reapplied, so switching lists keeps the selected order.
	    Spinner sortspinner = (Spinner) findViewById(R.id.sort_option_spinner);
	    sortItems((int) sortspinner.getSelectedItemId());
	    updateAdapter(showwhitelisted);
	}

	public final void updateAdapter(boolean showwhitelisted) {
		// A new adapter is built over the current items list on every change. Only the parking
		// list shows how long ago each plate was first seen.
		PlateListAdapter adapter = new PlateListAdapter(this, items, !showwhitelisted);
		adapter.notifyDataSetChanged();
		setListAdapter(adapter);
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.managelists);
		// Paths and cutoff are read once here, and every later loadList uses these stored values.
		parkinglistpath = TalvarenParkingEnforcer.getLogFilePath(this);
		whitelistpath = TalvarenParkingEnforcer.getWhitelistFilePath(this);
		cutoff = TalvarenParkingEnforcer.getExpungeMillis(this);
		// get the spinner from the xml.
		Spinner s =  (Spinner) findViewById(R.id.sort_option_spinner);

		// create a list of items for the spinner.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
			this, R.array.sort_option_strings, R.layout.sort_option_spinner_item);
		// set the spinners adapter to the previously created one.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);
		s.setOnItemSelectedListener(this);

	    // The add button starts hidden and is only shown in whitelist mode.
	    Button addButton = (Button) findViewById(R.id.addtowhitelist_button);
	    addButton.setEnabled(false);
	    addButton.setVisibility(View.GONE);

	    addButton.setOnClickListener(new ButtonClickListener(5, this));
	    
	    
		// The first list shown follows the whitelist radio's checked state from the layout.
		RadioButton radio = (RadioButton) findViewById(R.id.radio_whitelist);
		boolean mode = radio.isChecked();
		loadList(mode);
	}

	/**
	 * Shows the message string within an AlertDialog with an "OK" button.
	 * 
	 * @param title
	 *            Title of the dialog
	 * @param message
	 *            String to display to the user
	 */
	public final void showDialog(String title, String message) {
		AlertDialog.Builder d = new AlertDialog.Builder(this);
		d.setTitle(title);
		d.setMessage(message);
		d.setOnCancelListener(null);
		d.setPositiveButton("OK", null);
		d.show();
	}

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
      // See which entry was clicked

	   // The position is handed to the removal listener together with the record.
	   PlateRecord plateRecord = (PlateRecord) getListAdapter().getItem(position);
      // Pop up an alert dialog confirming the removal
      String confirmationBoxTitle = "Delete " + plateRecord.plate + "?";
      String confirmationBoxMessage = plateRecord.toString();

     // if the user confirms, delete the entry

      AlertDialog.Builder alertConfirmationBox = new AlertDialog.Builder(this);

      alertConfirmationBox.setTitle(confirmationBoxTitle);
      alertConfirmationBox.setMessage(confirmationBoxMessage);
      alertConfirmationBox.setNegativeButton("No", null);
      alertConfirmationBox.setPositiveButton("Delete", new RemovePlateClickListener(this,
        plateRecord, position));
      alertConfirmationBox.show();
    }

    /**
     * The clipboard is filled as soon as the menu is built, not when the item is chosen. v must be
     * a TextView or the cast throws.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
      // Offer the option of copying the text
      menu.add(0, v.getId(), 0, "Copy to clipboard");

      // Put the text of the result in the clipboard
      TextView view = (TextView) v;
      ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      clipboard.setText(view.getText());
    }
    
	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu) {
		// open the menu.xml file to create the menu view
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.capture, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case R.id.menu_about:
			intent = new Intent(this,
					AboutTalvarenParkingEnforcer.class);
			startActivity(intent);
			return true;
		case R.id.menu_settings:
			intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
			return true;
		}
		return false;
	}

    /**
     * Spinner ids 0, 1 and 2 select OrderingComparator modes 3, 4 and 5; any other id leaves the
     * order untouched. A comparator exception is swallowed.
     */
    public final void sortItems(int selectedItemId) {
        switch (selectedItemId) {
        case 0:
      	  try {
      	   Collections.sort(items, new OrderingComparator(3));
      	  } catch (Exception e) {
      	   return;
      	  }
      	  break;
        case 1:
      	  try {
      	   Collections.sort(items, new OrderingComparator(4));
      	  } catch (Exception e) {
      	   return;
      	  }
      	  break;
        case 2:
      	  try {
      	   Collections.sort(items, new OrderingComparator(5));
      	  } catch (Exception e) {
      	   return;
      	  }
      	  break;
        }

     }

	@Override
	public final void onItemSelected(AdapterView parent, View view, int position,
			long id) {
	    // This re-sorts the list already in memory without reloading from file.
	    Spinner sortspinner = (Spinner) findViewById(R.id.sort_option_spinner);
	    sortItems((int) sortspinner.getSelectedItemId());
		updateAdapter(whitelistMode);
	}

	/* listen when the radio button state is changed.
	 * end everything necessary after the new radio button is checked.
	 */
	public void onRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
     
	    // Check which radio button was clicked
	    switch(view.getId()) {
	        // Parking mode shows the sort controls and hides the add button, then reloads from
	        // file. Unchecked clicks do nothing.
	        case R.id.radio_parking:
	            if (checked)
	            {
	                // turn on/off sorting option when clicked
	            	Spinner spinner = (Spinner) findViewById(R.id.sort_option_spinner);
	            	spinner.setEnabled(true);
	            	spinner.setVisibility(View.VISIBLE);
	    		    TextView sortingview = (TextView)findViewById(R.id.sorting_txt);
	    		    sortingview.setEnabled(true);
	    		    sortingview.setVisibility(View.VISIBLE);
	    		    // turn off list item adding option
	    		    Button whitelist_add = (Button) findViewById(R.id.addtowhitelist_button);
	    		    whitelist_add.setEnabled(false);
	    		    whitelist_add.setVisibility(View.GONE);
	    		    loadList(false);
	            }
	            break;
	        // Whitelist mode hides the sort controls and shows the add button, then reloads the
	        // whitelist from file.
	        case R.id.radio_whitelist:
	            if (checked)
	            {
	                // turn on/off sorting option when clicked
	            	Spinner spinner = (Spinner) findViewById(R.id.sort_option_spinner);
	            	spinner.setEnabled(false);
	            	spinner.setVisibility(View.GONE);
	    		    TextView sortingview = (TextView)findViewById(R.id.sorting_txt);
	    		    sortingview.setEnabled(false);
	    		    sortingview.setVisibility(View.GONE);
	    		    // turn on list item adding option
	    		    Button whitelist_add = (Button) findViewById(R.id.addtowhitelist_button);
	    		    whitelist_add.setEnabled(true);
	    		    whitelist_add.setVisibility(View.VISIBLE);
	    		    loadList(true);
	            }
	            break;
	    }
	}
	
	@Override
	public final void onNothingSelected(AdapterView parent) {
	  // Do nothing.
	}

}
