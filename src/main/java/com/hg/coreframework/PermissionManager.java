package com.hg.coreframework;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class for managing Android Permissions.
 * 
 * Use this class for checking or requesting permissions that might or might not have been granted
 * by the user.
 * 
 * Note:
 * Permissions that still have to be requested are requested through a separate Activity
 * (PermissionBrigdeActivity), which is started with the request id and the permissions to request.
 */
public final class PermissionManager
{
	public static final String LOG_TAG = "PermissionManager";
	
	// PRIVATE -- Data Types ------------------------------------------------------------------
	
	/**
	 * Data defined for full permission request, including the original call parameters and the
	 * currently granted subset.
	 */
	private static final class RequestPermissionData
	{
		public final int callbackId;
		public final IPermissionCallback callback;
		public final HashMap<String, Boolean> resolvedPermissions;
		public final ArrayList<String> unresolvedPermissions;
		
		public RequestPermissionData(final int callbackId, final IPermissionCallback callback) {
			this.resolvedPermissions = new HashMap<String, Boolean>();
			this.unresolvedPermissions = new ArrayList<String>();
			this.callbackId = callbackId;
			this.callback = callback;
		}		
	}
	
	
	// PRIVATE -- Member data -----------------------------------------------------------------
	
	private static final HashMap<Integer, RequestPermissionData> pendingRequests = new HashMap<Integer, RequestPermissionData>();
	private static int nextRequestId = 0;
	
	
	// PUBLIC -- Queries ----------------------------------------------------------------------
	
	public static boolean checkPermission(final @NonNull String permission)
	{
		final Activity mainActivity = Platform.getMainActivity();
		
		final int result = mainActivity.checkSelfPermission(permission);
		final boolean granted = (result == PackageManager.PERMISSION_GRANTED);
		
		// Logging
		StringBuilder s = new StringBuilder();
		s.append("Checking permission '").append(permission).append("'\n");
		s.append("    Result: ").append(result).append("\n");
		s.append("    Granted: ").append(granted).append("\n");
		Log.d(LOG_TAG, s.toString());
		
		return granted;
	}
	
	
	// PUBLIC -- Requests ---------------------------------------------------------------------
	
	/**
	 * Request one or more permissions. Permissions that are already granted are resolved directly,
	 * only the remaining ones are requested through the PermissionBrigdeActivity.
	 * 
	 * @param callbackId			The callback id passed back to the callback
	 * @param callback				Callback which receives the results of the request
	 * @param requestedPermissions	The permissions to request.
	 */
	public static void requestPermissions(final int callbackId, final @NonNull IPermissionCallback callback, final @NonNull String[] requestedPermissions)
	{
		// Requires a main activity; it is used both for the permission checks and as the context
		// that starts the bridge activity.
		final Activity mainActivity = Platform.getMainActivity();
		
		// Check to see if a request with this callback ID is already in progress
		boolean callbackInProgress = false;
		// At most one pending request per callbackId. A duplicate is only logged, and its callback
		// is never called.
		for (RequestPermissionData pending : pendingRequests.values()) {
			if (pending.callbackId == callbackId) {
				callbackInProgress = true;
				break;
			}
		}
		if (callbackInProgress) {
			Log.e(LOG_TAG, "Request with callbackId " + callbackId + " already in progress!");
			return;
		}
		
		// Create and fill the requestData instance which will be used to store the information
		// about the currently unresolved / resolved permissions.
		final RequestPermissionData requestData = new RequestPermissionData(callbackId, callback);
		// Permissions already granted go straight into resolvedPermissions. A permission listed
		// twice is stored once there, but may appear twice in the unresolved list.
		for (String permission : requestedPermissions) {
			if (checkPermission(permission)) {
				requestData.resolvedPermissions.put(permission, true);
			} else {
				requestData.unresolvedPermissions.add(permission);
			}	
		}
		
		// Add the requestData to pendingRequests and retrieve a request code
		final int requestId = nextRequestId++;
		pendingRequests.put(requestId, requestData);
		
		// With nothing left to ask, including an empty requestedPermissions, the callback runs
		// synchronously before this method returns.
		if (requestData.unresolvedPermissions.size() == 0) {
			// All requested permissions have already been granted, so the result is reported
			// right away.
			onRequestPermissionsResult(requestId, new String[0], new int[0]);
		} else {
			// Convert the unresolved permissions into a simple array.
			String[] unresolvedPermissions = new String[requestData.unresolvedPermissions.size()];
			unresolvedPermissions = requestData.unresolvedPermissions.toArray(unresolvedPermissions);
			
			// Start our PermissionBridgeActivity which is responsible for initiating the permission request
			// and handling the onRequestPermissionsResult callback.
			final Intent intent = new Intent(mainActivity, PermissionBrigdeActivity.class);
			intent.putExtra(PermissionBrigdeActivity.INTENT_EXTRA_REQUEST_ID, requestId);
			intent.putExtra(PermissionBrigdeActivity.INTENT_EXTRA_REQUEST_CODE, PermissionBrigdeActivity.RC_REQUEST_PERMISSIONS);
			intent.putExtra(PermissionBrigdeActivity.INTENT_EXTRA_PERMISSIONS, unresolvedPermissions);
			
			mainActivity.startActivity(intent);
		}
		
		// Note: onRequestPermissionsResult will be the same method we use for both requests to the PermissionBridgeActivity
		// as well as for the ones we initiate directly.
	}
	
	
	/**
	 * Must be called from the onRequestPermissionsResult method of the corresponding PermissionBridgeActivity.
	 * 
	 * @param requestId					The request id stored in the pendingRequests array.
	 * @param permissions				See onRequestPermissionsResult
	 * @param grantResults				See onRequestPermissionsResult
	 */
	public static void onRequestPermissionsResult(final int requestId, final @NonNull String[] permissions, final @NonNull int[] grantResults)
	{
		// Make sure the original request has been registered
		if (pendingRequests.containsKey(requestId) == false) {
			Log.e(LOG_TAG, "No request found with id " + requestId);
			return;
		}
		
		// Retrieve data of the full request from the history
		final RequestPermissionData requestData = pendingRequests.remove(requestId);
		
		// If no results were returned, all permissions that are still unresolved are treated
		// as not granted.
		if (permissions.length == 0) {
			for (String unresolved : requestData.unresolvedPermissions) {
				requestData.resolvedPermissions.put(unresolved, false);
			}
		} else {
			// Normal permission request update handling
			for (int i = 0; i < permissions.length; ++i) {
				final String p = permissions[i];
				// Assumes grantResults is at least as long as permissions.
				final int g = grantResults[i];
				
				// An unrequested permission is ignored. A requested permission missing from a
				// non-empty result never enters resolvedPermissions and is left out of the
				// callback.
				if (requestData.unresolvedPermissions.contains(p) == false) {
					Log.w(LOG_TAG, "Trying to resolve permission " + p + " but it was not requested!");
					continue;
				}
				
				requestData.resolvedPermissions.put(p, (g == PackageManager.PERMISSION_GRANTED));
			}
		}
		
		// Rebuild the permission and granted lists and call the callback
		String[] fullPermissionList = new String[requestData.resolvedPermissions.size()];
		// The order comes from the HashMap, not from the request. Both arrays follow the same key
		// order, so index i of each refers to the same permission.
		fullPermissionList = requestData.resolvedPermissions.keySet().toArray(fullPermissionList);
		boolean[] grantedList = new boolean[fullPermissionList.length];
		for (int i = 0; i < fullPermissionList.length; ++i) {
			final String permission = fullPermissionList[i];
			final boolean granted = requestData.resolvedPermissions.get(permission);
			grantedList[i] = granted;
		}
		requestData.callback.handle(requestData.callbackId, fullPermissionList, grantedList);
	}
	
	
	// PRIVATE 		----------------------------------------------------------------------------
	
	private PermissionManager() {
		// Don't allow to create an instance of this class. Use the static methods instead.
	}
	
}
