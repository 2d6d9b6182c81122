/*
 * Carries one runtime permission request. The starting intent supplies a request id, a request
 * code and a permission array as extras. onStart validates them and calls requestPermissions, and
 * the result is passed to PermissionManager.onRequestPermissionsResult together with the stored
 * id. Invalid input finishes the screen without requesting anything.
 */
package com.hg.coreframework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

public final class PermissionBrigdeActivity extends Activity
{
    
    public static final String INTENT_EXTRA_REQUEST_ID = "request.id";
    public static final String INTENT_EXTRA_REQUEST_CODE = "request.code";
    public static final String INTENT_EXTRA_PERMISSIONS = "request.permissions";
    
    /**
     * The only request code that onStart accepts and that onRequestPermissionsResult forwards.
     */
    public static final int RC_REQUEST_PERMISSIONS = 1;
    
    private int requestId;
    private int requestCode;
    private String[] permissions;
    
    
    public PermissionBrigdeActivity() {
        // -1 and null mark missing values, which onStart rejects.
        requestId = -1;
        requestCode = -1;
        permissions = null;
    }
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log.d(PermissionManager.LOG_TAG, "PermissionBridgeActivty::onCreate()");
       
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Missing extras keep -1 or null, so a bare intent is caught by the checks in onStart.
            requestId = startIntent.getIntExtra(INTENT_EXTRA_REQUEST_ID, -1);
            requestCode = startIntent.getIntExtra(INTENT_EXTRA_REQUEST_CODE, -1);
            permissions = startIntent.getStringArrayExtra(INTENT_EXTRA_PERMISSIONS);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        Log.d(PermissionManager.LOG_TAG, "PermissionBridgeActivty::onStart()");
        
        // The checks run in this order and stop at the first failure. Each failure finishes the
        // screen without requesting and without calling PermissionManager.
        if (requestId < 0) {
            Log.e(PermissionManager.LOG_TAG, "Invalid request id");
            finish();
        }
        else if (requestCode != RC_REQUEST_PERMISSIONS) {
            Log.e(PermissionManager.LOG_TAG, "Invalid request code");
            finish();
        }
        else if (permissions == null) {
            Log.e(PermissionManager.LOG_TAG, "Invalid permission argument");
            finish();
        }
        else {
            // The stored request code is passed along, so the result arrives in
            // onRequestPermissionsResult with the same code.
            requestPermissions(permissions, requestCode);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        Log.d(PermissionManager.LOG_TAG, "PermissionBridgeActivty::onDestroy()");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
       
        try {
            StringBuilder log = new StringBuilder();
            log.append("PermissionBridgeActivty::onRequestPermissionsResult()\n");
            log.append("    RequestCode: ").append(requestCode).append("\n");
            log.append("    Will Handle: ").append(requestCode == this.requestCode).append("\n");
            Log.d(PermissionManager.LOG_TAG, log.toString());
            
            // A result for a different code is only logged. The finally block still closes the
            // screen.
            if (requestCode != this.requestCode) {
                return;
            }
            
            switch (requestCode)
            {
                case RC_REQUEST_PERMISSIONS:
                    // The id stored from the intent goes with the int grant results so
                    // PermissionManager can tell which request they answer.
                    PermissionManager.onRequestPermissionsResult(requestId, permissions, grantResults);
                    break;
            }
        }
        finally {
            // Runs on every path, including the early return and any exception, so this screen
            // never outlives one result.
            finish();
        }
    }
    
}
