/*
 * Checks the expansion files, gets storage permission, starts the downloader service when the
 * files are needed, and shows its state with a status text, a spinner and buttons. onCreate wires
 * the buttons and calls checkForExpansionFiles. The read-permission callback leads to
 * onReadPermissionGranted, which either finishes at once or asks for write permission and then
 * calls onWritePermissionGranted. That method starts the service and creates the client stub,
 * which onResume or the retry button connects. onServiceConnected stores the remote proxy that the
 * buttons use, and the service then reports through onDownloadStateChanged and onDownloadProgress.
 * Every successful path ends in onDownloadCompleted, which hands control back to
 * ExpansionFileManager.
 */
package com.hg.coreframework;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.util.Locale;

public final class ExpansionFileBrigeActivity extends Activity implements IDownloaderClient
{
	
	/**
	 * Created only when a download is actually needed and null otherwise. onResume connects it and
	 * onStop disconnects it.
	 */
	private IStub downloaderClientStub;
	/**
	 * Set only in onServiceConnected. The pause button, the resume button and the cellular dialog
	 * all send their requests through it.
	 */
	private IDownloaderService downloaderRemoteService;
	
	private TextView statusText;
	private ProgressBar progressBar;
	private Button pauseButton;
	private Button resumeButton;
	private Button retryButton;
	private Button settingsButton;
	/**
	 * Kept so that the connecting and downloading states (cases 3 and 4) can close a question that
	 * is no longer relevant.
	 */
	private Dialog cellularPermissionDialog;
	
	/**
	 * Set by cases 8, 9 and 12 and cleared only when the user accepts the cellular dialog. While
	 * it is true, resume asks the user before continuing.
	 */
	private boolean requiresCellularPermission = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d(ExpansionFileManager.LOG_TAG, "ExpansionFileBridgeActivity::onCreate");
		
		setContentView(R.layout.activity_expansion_file_brige);
		
		statusText = findViewById(R.id.expansion_file_status_text);
		
		progressBar = findViewById(R.id.expansion_file_progress_bar);
		
		pauseButton = findViewById(R.id.expansion_file_pause_button);
		// The pause button is visible only in case 4, while the download is running.
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloaderRemoteService.requestPauseDownload();
			}
		});
		// Captured so the anonymous listeners can pass the activity, because inside them this
		// refers to the listener.
		final Activity activity = this;
		resumeButton = findViewById(R.id.expansion_file_resume_button);
		resumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When cellular use is flagged, the user is asked first. Declining only closes the
				// dialog, so the flag and the resume button stay in place.
				if (requiresCellularPermission) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setPositiveButton(R.string.dialog_cellular_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cleared so that the next resume click continues directly. The
							// over-cellular flag is set before requestContinueDownload so the
							// service may use mobile data for the continued download.
							requiresCellularPermission = false;
							downloaderRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
							downloaderRemoteService.requestContinueDownload();
							dialog.dismiss();
							cellularPermissionDialog = null;
						}
					});
					builder.setNegativeButton(R.string.dialog_cellular_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							cellularPermissionDialog = null;
						}
					});
					builder.setTitle(R.string.dialog_cellular_title);
					builder.setMessage(R.string.dialog_cellular_text);
					cellularPermissionDialog = builder.create();
					cellularPermissionDialog.show();
				}
				else {
					downloaderRemoteService.requestContinueDownload();
				}
			}
		});
		retryButton = findViewById(R.id.expansion_file_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting the files makes areAllFilesValid return false for every used file, so
				// the check below goes through write permission and starts a fresh download. The
				// old stub is disconnected first so it does not stay bound after it is replaced.
				ExpansionFileManager.deleteExistingFiles();
				if (downloaderClientStub != null) {
					downloaderClientStub.disconnect(activity);
					downloaderClientStub = null;
				}
				checkForExpansionFiles();
				// A stub created by the check above connects here, since onResume does not run again
				// while this screen stays in front.
				if (downloaderClientStub != null) {
					downloaderClientStub.connect(activity);
				}
			}
		});
		settingsButton = findViewById(R.id.expansion_file_settings_button);
		// Opens the system app-details page so the user can grant a storage permission that was
		// denied. The button is shown only in state 20.
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", getPackageName(), null);
				intent.setData(uri);
				startActivity(intent);
			}
		});
		
		// The check runs once per creation; after that, the buttons and the service callbacks
		// drive the screen.
		checkForExpansionFiles();
	}
	
	@Override
	public void onDestroy()
	{
		Log.d(ExpansionFileManager.LOG_TAG, "ExpansionFileBridgeActivity::onDestroy");
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		Log.d(ExpansionFileManager.LOG_TAG, "ExpansionFileBridgeActivity::onResume");
		
		// The stub is null when no download is needed or before the check has created it.
		// Connecting binds the service, which results in onServiceConnected.
		if (downloaderClientStub != null) {
			downloaderClientStub.connect(this);
		}
		
		super.onResume();
	}

	@Override
	public void onStop()
	{
		Log.d(ExpansionFileManager.LOG_TAG, "ExpansionFileBridgeActivity::onStop");
		// Pairs with the connect in onResume. The stub is kept, so the next onResume reconnects
		// it.
		if (downloaderClientStub != null) {
			downloaderClientStub.disconnect(this);
		}
		super.onStop();
	}
	
	/**
	 * super is not called, so the back key does not close this screen. It closes only through
	 * finish in onDownloadCompleted.
	 */
	@Override
	public void onBackPressed()
	{
		Log.d(ExpansionFileManager.LOG_TAG, "ExpansionFileBridgeActivity::onBackPressed");
	}
	
	/**
	 * Check for expansion files.
	 * This will start the actual download if necessary.
	 */
	private void checkForExpansionFiles() {
		// Only the first grant result is read. An empty result array counts as a denial and goes
		// to state 20, which shows the retry and settings buttons.
		PermissionManager.requestPermissions(-1, new IPermissionCallback() {
			@Override
			public void handle(int callbackId, @NonNull String[] permissions, @NonNull boolean[] grantResults) {
				if (grantResults.length != 0 && grantResults[0]) {
					onReadPermissionGranted();
				}
				else {
					// state 20: a required storage permission was denied
					onDownloadStateChanged(20);
				}
			}
		}, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
	}
	
	private void onReadPermissionGranted() {
		// If the files are already present, write permission and the download are skipped.
		// Otherwise write permission is requested, because the downloader has to store the files.
		if (ExpansionFileManager.areAllFilesValid()) {
			onDownloadCompleted();
		}
		else {
			PermissionManager.requestPermissions(-1, new IPermissionCallback() {
				@Override
				public void handle(int callbackId, @NonNull String[] permissions, @NonNull boolean[] grantResults) {
					if (grantResults.length != 0 && grantResults[0]) {
						onWritePermissionGranted();
					}
					else {
						onDownloadStateChanged(20);
					}
				}
			}, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
		}
	}
	
	private void onWritePermissionGranted() {
		Intent notifierIntent = new Intent(this, NotificationActivity.class);
		notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The pending intent opens NotificationActivity and is handed to the downloader service.
		// FLAG_UPDATE_CURRENT updates an existing pending intent with request code 0 instead of
		// creating a second one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		try {
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ObbDownloaderService.class);
			
			// When no download is required, this is treated as completion. Otherwise the
			// validation-failed text and the retry button stay on screen until the service reports
			// its first state.
			if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
				onDownloadCompleted();
			}
			else {
				// The stub connects in onResume, or in the retry listener, which leads to
				// onServiceConnected.
				downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ObbDownloaderService.class);
				
				statusText.setText(getResources().getString(R.string.text_validation_failed));
				progressBar.setVisibility(View.GONE);
				pauseButton.setVisibility(View.GONE);
				resumeButton.setVisibility(View.GONE);
				retryButton.setVisibility(View.VISIBLE);
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			// Thrown by the marshaller when it cannot look up the package. The screen then shows
			// the failed text with only the retry button.
			e.printStackTrace();
			
			statusText.setText(getResources().getString(R.string.state_failed));
			progressBar.setVisibility(View.GONE);
			pauseButton.setVisibility(View.GONE);
			resumeButton.setVisibility(View.GONE);
			retryButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void onDownloadCompleted() {
		Log.d(ExpansionFileManager.LOG_TAG, "ExpansionFileBridgeActivity::onDownloadCompleted");
		// Gives control back to the manager, which goes on to the read-permission check, and then
		// closes this screen.
		ExpansionFileManager.checkExpansionFileFinished();
		finish();
	}
	
	/**
	 * Sent when the service binding is created.
	 */
	@Override
	public void onServiceConnected(Messenger m)
	{
		Log.d(ExpansionFileManager.LOG_TAG, "ExpansionFileBridgeActivity::onServiceConnected");
		// The proxy wraps the service's messenger. onClientUpdated gives the service the stub's
		// messenger so it can send state and progress to this activity.
		downloaderRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		downloaderRemoteService.onClientUpdated(downloaderClientStub.getMessenger());
	}

	/**
	 * Sent when the download state of the current expansion files changes.
	 */
	@Override
	public void onDownloadStateChanged(int newState)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ExpansionFileBridgeActivity::onDownloadStateChanged\n");
		sb.append("New State: ").append(newState).append("\n");
		
		Log.d(ExpansionFileManager.LOG_TAG, sb.toString());
		
		Resources res = getResources();
		
		// Defaults are spinner on and all buttons hidden. Each case turns on only what it needs,
		// and the visibilities are applied together at the end so buttons from the previous state
		// disappear.
		boolean showSpinner = true;
		boolean showPauseButton = false;
		boolean showResumeButton = false;
		boolean showRetryButton = false;
		boolean showSettingsButton = false;
		
		switch (newState)
		{
			case STATE_IDLE:
				statusText.setText(res.getString(R.string.state_idle));
				break;
			case STATE_FETCHING_URL:
				statusText.setText(res.getString(R.string.state_fetching_url));
				break;
			case 3:
				statusText.setText(res.getString(R.string.state_connecting));
				// Cases 3 and 4 dismiss any open cellular dialog, because the download is already
				// moving again.
				if (cellularPermissionDialog != null) {
					cellularPermissionDialog.dismiss();
					cellularPermissionDialog = null;
				}
				break;
			case 4:
				statusText.setText(res.getString(R.string.state_downloading));
				showPauseButton = true;
				if (cellularPermissionDialog != null) {
					cellularPermissionDialog.dismiss();
					cellularPermissionDialog = null;
				}
				break;
			case 5:
				// Case 5 checks the files on disk again. If they are present, completion runs
				// after a 1000 ms delay so the completed text stays visible for that time;
				// otherwise retry is offered.
				showSpinner = false;
				if (ExpansionFileManager.areAllFilesValid()) {
					statusText.setText(res.getString(R.string.state_completed));
					Runnable runner = new Runnable() {
						@Override
						public void run() {
							onDownloadCompleted();
						}
					};
					// Handler() binds to the looper of the calling thread, so the delayed
					// completion runs on the thread that delivered this state.
					Handler handler = new Handler();
					handler.postDelayed(runner, 1000);
				}
				else {
					statusText.setText(res.getString(R.string.text_validation_failed));
					showRetryButton = true;
				}
				break;
			case 6:
				statusText.setText(res.getString(R.string.state_paused_network_unavailable));
				showSpinner = false;
				showResumeButton = true;
				break;
			case STATE_PAUSED_BY_REQUEST:
				statusText.setText(res.getString(R.string.state_paused_by_request));
				showSpinner = false;
				showResumeButton = true;
				break;
			case 8:
			case 9:
				statusText.setText(res.getString(R.string.state_require_cellular_permission));
				showSpinner = false;
				showResumeButton = true;
				// Cases 8 and 9, like case 12, route the next resume click through the cellular
				// dialog. No other case clears the flag.
				requiresCellularPermission = true;
				break;
			case 10:
				statusText.setText(res.getString(R.string.state_paused_wifi_disabled));
				showSpinner = false;
				showResumeButton = true;
				break;
			case 11:
				statusText.setText(res.getString(R.string.state_paused_wifi_unavailable));
				showSpinner = false;
				showResumeButton = true;
				break;
			case 12:
				statusText.setText(res.getString(R.string.state_paused_roaming));
				showSpinner = false;
				showResumeButton = true;
				requiresCellularPermission = true;
				break;
			case 13:
				statusText.setText(res.getString(R.string.state_paused_network_setup_failure));
				showSpinner = false;
				showResumeButton = true;
				break;
			case 14:
				statusText.setText(res.getString(R.string.state_paused_sdcard_unavailable));
				showSpinner = false;
				showResumeButton = true;
				break;
			case STATE_FAILED_UNLICENSED:
				statusText.setText(res.getString(R.string.state_failed_unlicensed));
				showSpinner = false;
				// Case 15 offers resume, not retry, so the download files are not deleted.
				showResumeButton = true;
				break;
			case STATE_FAILED_FETCHING_URL:
				statusText.setText(res.getString(R.string.state_failed_fetching_url));
				showSpinner = false;
				showRetryButton = true;
				break;
			case 17:
				statusText.setText(res.getString(R.string.state_failed_sdcard_full));
				showSpinner = false;
				showRetryButton = true;
				break;
			case 18:
				statusText.setText(res.getString(R.string.state_failed_cancelled));
				showSpinner = false;
				showRetryButton = true;
				break;
			case 19:
				statusText.setText(res.getString(R.string.state_failed));
				showSpinner = false;
				showRetryButton = true;
				break;
			case 20:
				// State 20 comes from this class's own permission callbacks, not from the service.
				// It is the only state that shows the settings button.
				statusText.setText(res.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED));
				showSpinner = false;
				showRetryButton = true;
				showSettingsButton = true;
				break;
			default:
				statusText.setText(res.getString(R.string.state_unknown));
				break;
		}
		
		// All five views are set on every call, so each state fully replaces the layout of the
		// previous one.
		progressBar.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
		pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
		resumeButton.setVisibility(showResumeButton ? View.VISIBLE : View.GONE);
		retryButton.setVisibility(showRetryButton ? View.VISIBLE : View.GONE);
		settingsButton.setVisibility(showSettingsButton ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Sent when download progress information is updated.
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// Bytes are converted to megabytes with one decimal using US formatting. For example,
		// 5242880 / 1024 / 1024 = 5.0 gives "5.0", and 7864320 gives "7.5".
		String currentProgress = String.format(Locale.US, "%.1f", progress.mOverallProgress / 1024.0f / 1024.0f);
		String totalProgress = String.format(Locale.US, "%.1f", progress.mOverallTotal / 1024.0f / 1024.0f);
		
		StringBuilder builder = new StringBuilder(getResources().getString(R.string.state_downloading));
		builder.append(" (").append(currentProgress).append(" MB").append(" / ");
		builder.append(totalProgress).append(" MB").append(")");
		
		Log.d(ExpansionFileManager.LOG_TAG, "ExpansionFileBridgeActivity::onDownloadProgres");
		Log.d(ExpansionFileManager.LOG_TAG, builder.toString());
		
		// Replaces the status text. The next state change overwrites it again.
		statusText.setText(builder.toString());

	}
	
}
