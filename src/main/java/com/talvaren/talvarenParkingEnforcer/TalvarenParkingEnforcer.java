/*
 * Runs the plate-capture screen: it gates startup on runtime permissions, builds the camera
 * preview and OCR handler, tracks location, and offers static helpers that read and write the
 * plate log as quoted CSV and build a plate search query. onCreate, onStart and onResume each
 * request the permissions only while the static permissionRequested flag is clear, and the
 * permission result recreates the activity so onCreate runs again. onResume builds a fresh
 * CameraManager and either starts the camera directly or waits for surfaceCreated, depending on
 * hasSurface. onPause and onDestroy stop the preview and close the camera, so every resume reopens
 * it.
 */
package com.talvaren.talvarenParkingEnforcer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import compat.PermissionHelper;

import app.camera.ActionClickListener;
import app.camera.CameraManager;
import app.camera.CaptureCallback;
import app.camera.CameraThread;
import app.camera.DialogClickListener;
import app.camera.LocationFinder;
import app.camera.LocationSettingsListener;
import app.camera.LocationUnsubscriber;
import app.camera.Observation;
import app.camera.OcrResult;
import app.camera.OcrResultHandler;
import app.camera.PlateRecord;
import app.camera.SwipeTouchListener;

/** This activity opens the camera and draws a viewfinder to help the user place the text
 * correctly. */
public class TalvarenParkingEnforcer extends Activity implements SurfaceHolder.Callback,
		CaptureCallback {

	/**
	 * Static, so the GPS prompt in onResume appears at most once per process; the shown code only
	 * ever sets it to true.
	 */
	public static boolean gpsPromptShown = false;

	public CustomViewfinder viewfinder;
	public View cameraButtonView;

	public CameraManager cameraManager;
	/**
	 * Stays null until initCamera succeeds, which is why onKeyDown, onPause, onDestroy and
	 * onResume all test it before use.
	 */
	public OcrResultHandler captureHandler;
	/**
	 * Non-null while a result is on screen; the back key uses it to choose between returning to
	 * capture and finishing, and showCaptureView clears it.
	 */
	public OcrResult result;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to decide whether to
	 * open the camera itself or leave that to surfaceCreated.
	 */
	public boolean hasSurface;
	public ShutterButton shutterButton;
	public Button manageListsButton;
	public ToggleButton torchButton;
	public Button settingsButton;
	
	public ProgressDialog progressDialog;
	public View resultView;
	public EditText resultText;
	
	public SurfaceHolder surfaceHolder;
	public LocationManager locationManager;
	
	/** Open the camera. */
	public final void initCamera(SurfaceHolder surfaceHolder) {
		// A null holder throws IllegalStateException, which is not caught here, unlike the camera
		// failures below.
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		 
		try {
			// The driver must be open before the handler is built on the same manager; if
			// openDriver throws, captureHandler keeps its previous value and only an alert is
			// shown.
			cameraManager.openDriver(surfaceHolder);
			captureHandler = new OcrResultHandler(this, cameraManager);
		} catch (IOException ioe) {
			showAlert("Error","Could not initialize camera. Please try restarting device.");
		} catch (RuntimeException e) {
			showAlert("Error","Could not initialize camera. Please try restarting device.");
		}
	}

	/** Hide the result views and show the capture views again. */
	public final void showCaptureView() {
		
		resultView.setVisibility(View.GONE);
		((EditText)findViewById(R.id.parking_plate_message)).setVisibility(View.GONE);
		
		viewfinder.setVisibility(View.VISIBLE);
		cameraButtonView.setVisibility(View.VISIBLE);
		shutterButton.setVisibility(View.VISIBLE);
		if (manageListsButton != null)
			manageListsButton.setVisibility(View.VISIBLE);
		torchButton.setVisibility(View.VISIBLE);
		
		result = null;
	}

	/** Shows the shutter, manage lists and torch buttons. */
	public final void updateButtonVisibility() {
		if (shutterButton != null) {
			shutterButton.setVisibility(View.VISIBLE);
		} else if (shutterButton != null) {
			shutterButton.setVisibility(View.GONE);
		}
		
		if (manageListsButton != null) {
			manageListsButton.setVisibility(View.VISIBLE);
		} else if (manageListsButton != null) {
			manageListsButton.setVisibility(View.GONE);
		}
		
		if (torchButton != null) {
			torchButton.setVisibility(View.VISIBLE);
		} else if (torchButton != null) {
			torchButton.setVisibility(View.GONE);
		}
		
	}

	public final void setTorchChecked(boolean checked) {
		torchButton.setChecked(checked);
	}

	/**
	 * The OK button has no listener, so tapping it only dismisses the dialog.
	 */
	public final void showAlert(String title, String message)
	{
		new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setOnCancelListener(null)
			.setPositiveButton( "OK", null)
			.show();
	}
	
	/**
	 * Static so the flag outlives recreate(); this stops onCreate, onStart and onResume of the new
	 * instance from asking again after the user has already answered.
	 */
	public static boolean permissionRequested = false; 
	public final int permissionRequestCode = 123;
	/**
	 * onRequestPermissionsResult compares the grant count against the length of this array, so
	 * adding an entry changes which replies count as complete.
	 */
	public final String[] requiredPermissions = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_WIFI_STATE
		};
	
	public boolean permissionsGranted = false;
	
	/**
	 * Stores the outcome in permissionsGranted as well as returning it; a null context or null
	 * array counts as granted, and the loop stops at the first missing permission that is not
	 * exempted below.
	 */
	public final boolean checkPermissions(final Context context, final String... permissions) {
		if (context == null || permissions == null) {
			permissionsGranted = true;
			return true;
		}

		PackageManager packageManager = context.getPackageManager();
		for (String permission : permissions) {
			if (packageManager.checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
				// From Android 13 the storage permissions are skipped, so a device there with
				// storage denied but camera, fine location and Wi-Fi state granted still passes.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
						(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
								permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
					continue;
				}

				permissionsGranted = false;
				return false;
			}
		}

		permissionsGranted = true;
		return true;
	}
	
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Synchronizes on lock, which the shown code uses nowhere else.
		synchronized (lock) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Cleared first, then set again on any denial, so a denied user is not asked again in
			// this process, while an empty reply (request interrupted) leaves it clear and the
			// recreated activity asks once more.
			permissionRequested = false;
			// A reply shorter than requiredPermissions skips the check entirely and just
			// recreates.
			if (grantResults.length == requiredPermissions.length) {
				boolean denied = false;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						permissionRequested = true;
						denied = true;
						break;
					}
				}
				if (!denied) {
					permissionsGranted = true;
					// The recreated instance starts with permissionsGranted false and recomputes
					// it through checkPermissions in its own onCreate.
					recreate();
					return;
				}
			}

			recreate();
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On first launch this requests permissions and returns before any view exists; onStart
		// and onResume then see permissionRequested set and do not request again.
		if (!checkPermissions(this, requiredPermissions) && !permissionRequested) {
			// Required permissions have not been requested yet, request them now.
			permissionRequested = true;
			PermissionHelper.requestPermissions(this, requiredPermissions, permissionRequestCode);
			return;
		}

		// Reached after a denial: the layout is never set, so onResume must check viewfinder for
		// null.
		if (!permissionsGranted) {
			// Required permissions are still missing
			return;
		}
		 
		// With false, defaults are written only if they have never been applied, so user-changed
		// settings are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features have to be requested before setContentView, which comes next.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.capture);
		viewfinder = (CustomViewfinder) findViewById(R.id.viewfinder_view);
		cameraButtonView = findViewById(R.id.camera_button_view);
		resultView = findViewById(R.id.result_view);
		// Clears capture state in case the activity object is being set up again.
		captureHandler = null;
		result = null;
		hasSurface = false;
		
		shutterButton = (ShutterButton) findViewById(R.id.shutter_button);
		// The activity itself is the shutter callback, through its CaptureCallback interface.
		shutterButton.onShutterButtonListener = this;
		
		
		manageListsButton = (Button) findViewById(R.id.managelists_button);
		manageListsButton.setOnClickListener(new ActionClickListener(this, 2));
		torchButton = (ToggleButton) findViewById(R.id.torch_button);
		torchButton.setOnClickListener(new ActionClickListener(this, 3));

		// The torch follows the saved preference; onResume repeats this so a change made in the
		// settings screen applies on return.
		if (settings.getBoolean("preference_toggle_light", false)) {
			if (!torchButton.isChecked()) {
				setTorchChecked(true);
			}
		} else {
			if (torchButton.isChecked()) {
				setTorchChecked(false);
			}
		}

		settingsButton = (Button) findViewById(R.id.settings_button);
		settingsButton.setEnabled(true);
		settingsButton.setVisibility(View.VISIBLE);
		settingsButton.setOnClickListener(new ActionClickListener(this, 4));

		
		resultText = (EditText) findViewById(R.id.ocr_result_text_view);
		resultText.setBackgroundColor(Color.TRANSPARENT);
		resultText.setCursorVisible(false);
		// Registers the result text for a long-press context menu, handled in onCreateContextMenu.
		registerForContextMenu(resultText);                        
		 
		cameraManager = new CameraManager(getApplication(), this);
		// The viewfinder keeps its own reference to the manager, so each new manager must be
		// handed to it as well.
		viewfinder.cameraManager = cameraManager;
		viewfinder.setOnTouchListener(new SwipeTouchListener(this));                         
	}

	@Override	
	public final void onDestroy() {             
		// Stop using the camera
		if (captureHandler != null) {
			// Same teardown as onPause: the state is changed before the preview stops, and pending
			// ocr_decode messages are removed so none is handled after the camera closes.
			captureHandler.state = 6;
			if (captureHandler.controller != null) {
				captureHandler.controller.stopPreview();
			}
			captureHandler.removeMessages(R.id.ocr_decode);
		}
		if (cameraManager != null) {
			cameraManager.close();
		}

		// Only when no surface exists is the surface callback removed here.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			if (surfaceView != null) {
				SurfaceHolder surfaceHolder = surfaceView.getHolder();
				if (surfaceHolder != null) {
					surfaceHolder.removeCallback(this);
				}
			}
		} 
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with no result finishes as cancelled; back with a result returns to the preview and
		// asks the handler to restart it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (result == null) {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			} else {
				// Go back to previewing in regular OCR mode
				showCaptureView();
				if (captureHandler != null) {
					captureHandler.sendEmptyMessage(R.id.restart_preview);
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Request a single OCR decode
			OcrResultHandler handler = captureHandler;
			// A single decode starts only from handler state 1, which is changed to 2 before
			// waiting for the decode thread's handler to be ready.
			if (handler != null && handler.state == 1) {
				handler.state = 2;
				CameraThread decodeThread = handler.decodeThread;
				try {
					// Blocks the UI thread until the decode thread signals readiness; an interrupt
					// is ignored and the picture is taken anyway.
					decodeThread.handlerReady.await();
				} catch (InterruptedException e) {
				}
				CaptureHandler decodeHandler = decodeThread.handler;
				handler.controller.takePicture(decodeHandler, R.id.ocr_decode);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
			// The focus key is consumed so the system does not act on it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The text is copied to the clipboard as soon as the menu is built, not when its item is
		// chosen; the item id reuses the view id.
		menu.add(0, v.getId(), 0, "Copy to clipboard");
		TextView textView = (TextView) v;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(textView.getText());
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.capture, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override	
	public final boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.menu_about:
		{
			Intent intent = new Intent(this, AboutTalvarenParkingEnforcer.class);
			startActivity(intent);
			return true;
		}
			case R.id.menu_managelists: {
				Intent intent = new Intent(this, ManageLists.class);
				startActivity(intent);
				return true;
			}
		case R.id.menu_settings:
		{
			Intent intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
			return true;
		}
		default:
				break;
		}
		return false;
	}
 
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera only on the first creation; onResume handles the case where the surface
		// already exists.
		if (!hasSurface) {
			initCamera(holder);
		}
		hasSurface = true;
	}

	@Override
	public final synchronized void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
	
	@Override
	public final void onPause() {
		
		// The camera is closed on every pause; onResume always builds a new CameraManager
		// afterwards.
		super.onPause();
		
		// Stop using the camera
		if (captureHandler != null) 
		{
			captureHandler.state = 6;
			if (captureHandler.controller != null) {
				captureHandler.controller.stopPreview();
			}
			
			captureHandler.removeMessages(R.id.ocr_decode);
		}
		
		if (cameraManager != null) 
			cameraManager.close();

		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			if (surfaceView != null) {
				SurfaceHolder surfaceHolder = surfaceView.getHolder();
				if (surfaceHolder != null) {
					surfaceHolder.removeCallback(this);
				}
			}
		}
	}
	
	/**
	 * Null when the location preference is "0"; otherwise the finder built in onResume.
	 */
	public LocationFinder locationTracker;
	
	@Override
	public final void onResume() 
	{
		super.onResume();
		// Same permission gate as onCreate; after a denial the method returns before touching any
		// camera or view state.
		if (!checkPermissions(this, requiredPermissions) && !permissionRequested) {
			// Required permissions have not been requested yet, request them now.
			permissionRequested = true;
			PermissionHelper.requestPermissions(this, requiredPermissions, permissionRequestCode);
			return;
		}

		if (!permissionsGranted) {
			// Required permissions are still missing
			return;
		}

		// Guards the case where onCreate returned early and no views were created.
		if (viewfinder == null) {
			// onCreate returned before the views were set up
			return;
		}

		// Any earlier manager is closed before it is replaced, and the viewfinder gets the new
		// one.
		if (cameraManager != null)
			cameraManager.close();
		cameraManager = new CameraManager(getApplication(), this);
		viewfinder.cameraManager = cameraManager;

		showCaptureView();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String uselocation = settings.getString("preference_uselocation", "");
		try
		{
			// The preference picks the mode: "0" turns location off, "1" asks for fine accuracy,
			// and any other value, including the empty default, asks for coarse accuracy with
			// tracking on.
			if (!uselocation.equals("0"))
			{
				Criteria locationCriteria = new Criteria();
				if (!uselocation.equals("1"))
					locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
				else
					locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
				
			    locationCriteria.setAltitudeRequired(false);
			    locationCriteria.setBearingRequired(false);
			    locationCriteria.setSpeedRequired(false);
			    locationCriteria.setCostAllowed(true);
	
			    LocationFinder finder = new LocationFinder();
			    finder.locationManager = locationManager;
			    finder.listener = new LocationUnsubscriber(finder);
			    finder.maxAgeMillis = 15;
			    // Only enabled providers are considered; if none is, updates are not requested but
			    // the finder is still stored and findLocation still runs.
			    String bestProvider = locationManager.getBestProvider(locationCriteria, true);
			    finder.provider = bestProvider;
			    if (bestProvider != null) {
			    	finder.locationManager.requestLocationUpdates(bestProvider, 0L, 0.0F, finder.listener);
			    }
			    locationTracker = finder;
			    	
			    finder.findLocation(locationCriteria);
			}
			else
				locationTracker = null;


			boolean useGps = uselocation.equals("2"); 
			// Example: with the preference at "2" and GPS off, the dialog is shown once and
			// gpsPromptShown then suppresses it on later resumes.
			if (useGps && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !gpsPromptShown) {
				gpsPromptShown = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(TalvarenParkingEnforcer.this);
				builder.setTitle("GPS is not enabled")
				.setMessage("Would you like to enable GPS?")
				.setCancelable(true)
				.setPositiveButton("Yes", new LocationSettingsListener(this))
				.setNegativeButton("Dismiss", new DialogClickListener(0));

				AlertDialog alert = builder.create();
				alert.show();
			}

		}
		catch (Exception ex)
		{

		}
		

		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();

		// Without a surface, the activity registers as its callback and surfaceCreated opens the
		// camera later.
		if (!hasSurface) {
			// The surface does not exist yet, so surfaceCreated() will init the camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// A handler left in state 4 is moved to state 3, its preview restarted and a continuous
		// decode requested through the decode thread's handler.
		if (captureHandler != null && captureHandler.state == 4) {
			captureHandler.state = 3;
			captureHandler.controller.startPreview();
			CameraThread decodeThread = captureHandler.decodeThread;
			try {
				decodeThread.handlerReady.await();
			} catch (InterruptedException e) {
			}
			captureHandler.controller.takePicture(decodeThread.handler, R.id.ocr_continuous_decode);
		
			captureHandler.activity.viewfinder.invalidate();
		}

		// When the surface survived the pause, surfaceCreated will not fire again, so the camera
		// is opened here.
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		}

		if (settings.getBoolean("preference_toggle_light", false)) {
			if (!torchButton.isChecked()) {
				setTorchChecked(true);
			}
		} else {
			if (torchButton.isChecked()) {
				setTorchChecked(false);
			}
		}
	}

	/**
	 * Joins the public Documents directory with the file name preference; an empty name yields
	 * just the directory path ending in a separator.
	 */
	public static String getLogFilePath(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String talvarenEnforcerLogFilename = sharedPrefs.getString("preferences_logfilename", "");
		String documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + 
				File.separator;
		return documents + talvarenEnforcerLogFilename;
	}

	/**
	 * Write the plates into the given log file, replacing its previous content. Failures go to the
	 * caller, which tells the user that the list was not saved.
	 */
	public static void writeLogFile(String filePath, ConcurrentHashMap plates, long expungeMillis, boolean skipExpungeOld)
			throws IOException
	{
		// An empty path writes nothing and raises nothing.
		if (filePath == null || filePath.length() <= 0)
			return;

		PrintWriter pw = null;

		try
		{
			// FileWriter with false truncates, so the file always holds exactly the header plus
			// the current rows.
			pw = new PrintWriter(new BufferedWriter(new FileWriter(filePath, false)));

			// Write header
			pw.println("\"Date\",\"Time\",\"Plate\",\"Latitude\",\"Longitude\",\"LocationAccuracy\"");
			pw.flush();

			// Pruning runs on the caller's map before the rows are written.
			if (!skipExpungeOld)
				PlateRecord.pruneOld(plates, expungeMillis);

			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy_MM_dd");
			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
			for (Map.Entry<String, PlateRecord> e : (Set<Map.Entry>)plates.entrySet())
			{
				String plate = e.getKey();
				PlateRecord plateInfo = e.getValue();

				for (Observation t : plateInfo.observations) {
					// One quoted row per observation, so a plate with three observations produces
					// three rows that all repeat the plate.
					pw.println(
							"\"" + sdfDate.format(t.time) + "\"," +
									"\"" + sdfTime.format(t.time) + "\"," +
									"\"" + plate + "\"," +
									"\"" + t.formatLatitude() + "\"," +
									"\"" + t.formatLongitude() + "\"," +
									"\"" + t.formatAccuracy() + "\"");
				}
			}
			pw.flush();
			// PrintWriter hides write failures; checkError reports them and they are rethrown as
			// IOException for the caller.
			if (pw.checkError())
				throw new IOException("Could not write " + filePath);

		}
		finally 
		{
			if (pw != null)
				pw.close();
		}

	}
	
	public static ConcurrentHashMap loadPlates(String filePath, long expungeMillis, boolean skipExpungeOld, 
			TalvarenParkingEnforcer activity, ManageLists manageLists)
	{
		// The method always returns a map: empty for a blank path or missing file, and holding
		// whatever was read so far if an exception occurs.
		ConcurrentHashMap plates = new ConcurrentHashMap();
		
		if (filePath == null || filePath.length() <= 0)
			return plates;

		BufferedReader inputStream = null;
		try
		{
			File srcFile = new File(filePath);
			if (!srcFile.exists())
				return plates;

			inputStream = new BufferedReader (new InputStreamReader(new FileInputStream (srcFile), "UTF-8"));

			// The first line is read and discarded as the header; an empty file returns an empty
			// map.
			String header = inputStream.readLine();
			
			if (header == null)
			{
				if (!skipExpungeOld)
					PlateRecord.pruneOld(plates, expungeMillis);
				return plates;
			}
			

			// Spaces and commas are treated as whitespace and quotes delimit strings, so each
			// quoted field written by writeLogFile arrives as one token in sval; end of line is
			// significant so rows can be told apart.
			StreamTokenizer tokenizedStream = new StreamTokenizer(inputStream);
			tokenizedStream.eolIsSignificant(true);
			tokenizedStream.slashSlashComments(false);
			tokenizedStream.slashStarComments(false);
			tokenizedStream.whitespaceChars(' ',' ');
			tokenizedStream.whitespaceChars(',',',');
			tokenizedStream.quoteChar('\"');
			
			boolean lineEnd = false;
			int nTokenValue = 0;
			String date = "";
			String time = "";
			String plate = "";
			String latitude = "";
			String longitude = "";
			String accuracy = "";
			while (!lineEnd)
			{
				tokenizedStream.nextToken();

				if (tokenizedStream.ttype == StreamTokenizer.TT_EOL || tokenizedStream.ttype == StreamTokenizer.TT_EOF)
				{
					// EOF also stores the row in progress, so a last line without a trailing
					// newline is still kept.
					if (tokenizedStream.ttype == StreamTokenizer.TT_EOF)
						lineEnd = true;

					// store and reset values
					if (plate.length() > 0 && date.length() > 0 && time.length() > 0) 
					{
						Location obsLocation = null;
						// Coordinates are used only when both strings have at least two
						// characters; a one-character value such as "0" leaves the observation
						// without a location.
						if (latitude != null && latitude.length() > 1 && longitude != null && longitude.length() > 1) {
							try {
								obsLocation = new Location("");
								obsLocation.setLatitude(Double.parseDouble(latitude));
								obsLocation.setLongitude(Double.parseDouble(longitude));
								if (accuracy != null && accuracy.length() > 1) {
									obsLocation.setAccuracy(Float.parseFloat(accuracy));
								}
							} catch (Exception locException) {
								// Unparsable coordinates: keep the entry without a location
								obsLocation = null;
							}
						}

						Observation newObs = new Observation(date, time, obsLocation);

						// Add the newly read data into plates
						PlateRecord daysPlates = (PlateRecord) plates.get(plate);
						// A plate not seen yet needs a new record, and the map is capped at 500
						// distinct plates.
						if (daysPlates == null)
						{
							// See how many plates are currently installed
							if (plates.size() >= 500)
							{
								String msg = "This software version does not support " +
								"more than 500 plates. Excess plates will be discarded. " +
								"Please consider upgrading.";
								if (activity != null) {
									activity.showAlert("Too many plates", msg);
								} else {
									manageLists.showDialog("Too many plates", msg);
								}
								// Leaves the whole read loop, not just this row, so later rows for
								// plates already loaded are dropped too; pruning below still runs.
								break;
							}

							daysPlates = new PlateRecord();
							daysPlates.plate = plate;
						}

						daysPlates.observations.add(newObs);
						// Putting an existing record back is harmless; for a new plate this is
						// where it enters the map.
						plates.put(plate, daysPlates);
					}
					
					plate = "";
					time = "";
					date = "";
					latitude = "";
					longitude = "";
					accuracy = "";
					nTokenValue = 0;
					continue;
				}
				
				// Tokens are assigned by position within the row; a seventh or later token is
				// counted but ignored.
				switch (nTokenValue)
				{
				case 0:
					date = tokenizedStream.sval;
					break;
				case 1:
					time = tokenizedStream.sval;
					break;
				case 2:
					plate = tokenizedStream.sval;
					break;
				case 3:
					latitude = tokenizedStream.sval;
					break;
				case 4:
					longitude = tokenizedStream.sval;
					break;
				case 5:
					accuracy = tokenizedStream.sval;
					break;
				}

				nTokenValue++;
			}
			
			if (!skipExpungeOld)
				PlateRecord.pruneOld(plates, expungeMillis);
			

		}	
		catch (Exception ex)
		{
			// After an exception the partial map is returned without pruning.
			return plates;
		}
		finally 
		{
			if (inputStream != null)
				try
			{
					inputStream.close();
			}
			catch (Exception ex1)
			{
				;
			}
		}

		return plates;


	}
	
	public static long getExpungeMillis(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String expungePlatesAfterNhours = sharedPrefs.getString("preferences_expungePlatesAfterNhours", "");
		// The default of 201600000 ms is kept when the preference is empty or not a whole number.
		long expungeMillis = 201600000L;
		try {
			// The multiplication is done in long, so large hour counts do not overflow int; for
			// example "24" gives 86400000 ms.
			expungeMillis = Integer.parseInt(expungePlatesAfterNhours) * 3600000L;
		} catch (NumberFormatException nfe) {
		}

		return expungeMillis;
	}
	
	/**
	 * Same construction as getLogFilePath, using the whitelist file name preference.
	 */
	public static String getWhitelistFilePath(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String talvarenEnforcerWhitelistFilename = sharedPrefs.getString("preferences_whitelistfilename", "");
		String documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + 
				File.separator;
		return documents + talvarenEnforcerWhitelistFilename;
	}
	
	public static String buildSearchUrl(TalvarenParkingEnforcer activity, String plate)
	{
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String serverUrl = sharedPrefs.getString("preferences_server_url", "");
		String serverUsername = sharedPrefs.getString("preferences_server_username", "");
		String serverLabel = sharedPrefs.getString("preferences_server_label", "");

		String query = null;
		// Returns null when no server URL is set, so callers must handle a missing query.
		if (serverUrl != null && !serverUrl.equals(""))
		{
			query = serverUrl;
			// An empty username falls back to the device's ANDROID_ID.
			if (serverUsername == null || serverUsername.equals(""))  
				serverUsername = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID); 
			
			// Each value is form-encoded, so a plate "AB 12" becomes "?q=AB+12"; uid and lbl are
			// appended only when non-empty.
			query += "?q=" + URLEncoder.encode(plate);
			if (serverUsername != null && !serverUsername.equals(""))
				query += "&uid=" + URLEncoder.encode(serverUsername);
			if (serverLabel != null && !serverLabel.equals(""))
				query += "&lbl=" + URLEncoder.encode(serverLabel);
		}

		return query;
	}
	
	/**
	 * Created with the instance, so it exists before any permission result can arrive.
	 */
	public final Object lock = new Object();
	
	@Override
	public final void onStart() {

		super.onStart();

		// Uses Activity.requestPermissions directly rather than PermissionHelper, but checks the
		// same static flag, so only the first of onCreate, onStart and onResume to run issues a
		// request.
		if (!checkPermissions(this, requiredPermissions) && !permissionRequested) {
			// Required permissions have not been requested yet, request them now.
			permissionRequested = true;
			requestPermissions(requiredPermissions, permissionRequestCode);
		}
	}
}
