/*
 * Wraps Google Play Games sign-in, avatar loading and achievements behind static methods, and
 * reports each outcome through UserManager events tagged with one user identifier. init must run
 * first: it stores the identifier and popup gravity, checks Play Services, builds sign-in options
 * from the requested scopes, hooks resume handling and tries a silent sign-in. The account, player
 * and clients are shared static state, set together by onConnected and cleared together by
 * onDisconnected. Interactive flows store a callback under a numeric id and start
 * PlayGamesBridgeActivity with the request code and that id. startActivity and
 * handleActivityResult take the activity and id back, run the Google UI, finish the activity and
 * resolve the stored callback.
 */
package com.hg.coreframework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Every member is static and the constructor is private, so all sign-in state is shared
 * process-wide rather than held per instance.
 */
public final class PlayGamesManager {

    // INTERNAL DATA
    // ================================================================================================================

    public static final String LOG_TAG                              = "PlayGamesManager";

    /**
     * Each request code travels twice: once as an Intent extra to the bridge activity, and again
     * as the startActivityForResult code, which handleActivityResult switches on.
     */
    public static final int RC_GOOGLEPLAY_SIGNIN                    = 5001;
    public static final int RC_GOOGLEPLAY_ACHIEVEMENTS_UI           = 5002;

    /**
     * Extra keys the bridge activity's Intent carries, one for the request code and one for the
     * callback id from addCallback.
     */
    public static final String INTENT_EXTRA_REQUEST_CODE            = "request.code";
    public static final String INTENT_EXTRA_CALLBACK_ID             = "callback.id";

    /**
     * Built only in init and only when Play Services is available; signInInternal and signOut
     * check it for null before using it.
     */
    private static GoogleSignInOptions signInOptions;
    /**
     * Set by onConnected and cleared by onDisconnected; isSignedIn also needs player, so an
     * account alone does not count as signed in.
     */
    private static GoogleSignInAccount signInAccount;
    /**
     * Loaded asynchronously after onConnected, so it stays null for a short time after a
     * successful account sign-in.
     */
    private static Player player;
    private static String userIdentifier;
    private static AchievementsClient achievementsClient;
    private static PlayersClient playersClient;
    /**
     * Applied to the games popups each time onConnected builds a GamesClient.
     */
    private static int popupGravity;
    /**
     * True only while an interactive sign-in is in progress through the bridge activity. It is
     * cleared on every sign-in result path in handleActivityResult. While it is true,
     * signInInternal logs a warning and returns without calling its callback.
     */
    private static boolean signInRequestActive = false;
    private static boolean playServicesAvailable = false;

    /**
     * Incremented before use, so the first id handed out is 1 and ids are never reused within a
     * process.
     */
    private static int callbackIndex = 0;
    /**
     * Pending callbacks keyed by the id passed through the Intent; handleCallback removes each one
     * when it resolves it.
     */
    private static SparseArray<ICallback> callbackObjects = new SparseArray<>();

    /**
     * Holds strong references to image listeners until they run; each listener removes itself in
     * its finally block.
     */
    private static ArrayList<Object> listenerCache = new ArrayList<>();

    // PUBLIC METHODS
    // ================================================================================================================

    /**
     * Init the Google Play Game Service and check for existing login session.
     * Implicit login will be performed if the player is already logged in and has granted same or
     * more permissions than this app requires.
     * This will also raise onSignIn-Event then.
     *
     * @param userIdentifier Identifier for the user (Will be added to UserManager Events)
     * @param gravity Gravity for popups of games.popUpGravity (Associated with android.view.Gravity)
     */
    public static void init(@NonNull String userIdentifier, int gravity, @NonNull String[] grantedScopes) {
        String logMessage = LOG_TAG + "::init\n" +
            "    UserIdentifier: " + userIdentifier + "\n" +
            "    Gravity: " + gravity + "\n";
        Log.d(LOG_TAG, logMessage);

        PlayGamesManager.userIdentifier = userIdentifier;
        // A gravity of 0 means unset, so it becomes CENTER_HORIZONTAL | TOP (top centre); any
        // other value, such as Gravity.BOTTOM, is used as given.
        PlayGamesManager.popupGravity = gravity == 0 ? Gravity.CENTER_HORIZONTAL | Gravity.TOP : gravity;

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(Platform.getMainActivity());
        // Only ConnectionResult.SUCCESS counts. Any other result leaves the flag false, so every
        // later call fails early through checkPlayServicesApi.
        playServicesAvailable = resultCode == ConnectionResult.SUCCESS;

        if (playServicesAvailable) {
            // Starts from the default games sign-in options and adds extra scopes on top.
            GoogleSignInOptions.Builder signInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            for (String scope : grantedScopes) {
                // Scope names are matched as literal strings, and only "Drive.SCOPE_APPFOLDER" is
                // recognised. Other names are logged and skipped, and an empty array yields just
                // the default games options.
                if (scope.equals("Drive.SCOPE_APPFOLDER")) {
                    signInOptionsBuilder.requestScopes(Drive.SCOPE_APPFOLDER);
                } else {
                    Log.w(LOG_TAG, "Unknown scope '" + scope + "'");
                }
            }
            PlayGamesManager.signInOptions = signInOptionsBuilder.build();
        }

        // Registered even when Play Services is missing; onResume checks playServicesAvailable
        // itself. Each init call registers another callback.
        Platform.registerOnResumeCallback(new IResumeCallback() {
            @Override
            public void handle() {
                onResume();
            }
        });

        // A silent attempt, so no UI appears. onSignIn fires only on success, while onInitFinished
        // fires after either outcome.
        signInInternal(true, new ICallback() {
            @Override
            public void handle(boolean success) {
                if (success) {
                    UserManager.fireOnSignIn(PlayGamesManager.userIdentifier);
                }
                UserManager.fireOnInitFinished();
            }
        });
    }

    public static GoogleSignInAccount getSignInAccount() {
        return signInAccount;
    }

    // PRIVATE METHODS
    // ================================================================================================================

    /**
     * Checks for changes in the login-state of the player.
     * This includes the case, where the player has just logged in using the Google Play Game Service UI.
     */
    private static void onResume() {
        Log.d(LOG_TAG, "PlayGamesManager::onResume");
        if (playServicesAvailable && isSignedIn()) {
            GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(Platform.getMainActivity());
            // A missing last account, or one lacking any scope in signInOptions, means the user
            // signed out or revoked access elsewhere, so sign-out is reported and the shared state
            // is cleared. signInOptions is non-null here because it is built whenever
            // playServicesAvailable is true.
            if (lastAccount == null || !GoogleSignIn.hasPermissions(lastAccount, signInOptions.getScopeArray())) {
                Log.i(LOG_TAG, "PlayGamesManager::onResume: User has signed out while app was in background");
                UserManager.fireOnSignOut(userIdentifier);
                onDisconnected();
                return;
            }
            // A different account means the user switched accounts in the background. Clearing
            // player makes isSignedIn false until the new player loads, and onConnected rebuilds
            // the clients for the new account.
            if (!lastAccount.equals(signInAccount)) {
                player = null;
                onConnected(lastAccount);

                playersClient.getCurrentPlayer()
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player result) {
                            player = result;
                            // Sign-out then sign-in is fired so listeners see the account switch
                            // as two separate events for the same identifier.
                            UserManager.fireOnSignOut(userIdentifier);
                            UserManager.fireOnSignIn(userIdentifier);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(LOG_TAG, LOG_TAG + "::onResume", e);
                            // If the new player cannot be loaded, the switch is reported as a
                            // plain sign-out and all state is dropped.
                            UserManager.fireOnSignOut(userIdentifier);
                            onDisconnected();
                        }
                    });
            }
        }
    }

    /**
     * Checks for the availability of the PlayServices API.
     * @return The availability of the PlayServices API.
     * @see #signInInternal(boolean, ICallback)
     */
    private static boolean checkPlayServicesApi() {
        if (!playServicesAvailable) {
            Log.w(LOG_TAG, "PlayServices API not avilable!");
        }
        return playServicesAvailable;
    }

    public static boolean isSignedIn() {
        Log.d(LOG_TAG, "PlayGamesManager::isSignedIn");
        // Both parts are needed, so the state is false between onConnected and the player load
        // completing.
        return signInAccount != null && player != null;
    }

    private static void signInInternal(boolean silent, @NonNull final ICallback callback) {
        String logMessage = LOG_TAG + "::signInInternal\n" +
            "    Silent: " + silent + "\n";
        Log.d(LOG_TAG, logMessage);

        // The checks run in a fixed order: active request, Play Services, already signed in,
        // missing options, then silent or interactive. An already signed-in user therefore gets
        // true at once without any network call.
        if (signInRequestActive) {
            Log.w(LOG_TAG, "Another request already running");
        } else if (!checkPlayServicesApi()) {
            callback.handle(false);
        } else if (isSignedIn()) {
            callback.handle(true);
        } else if (signInOptions == null) {
            Log.e(LOG_TAG, "SignInOptions not found!");
            callback.handle(false);
        } else if (silent) {
            GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(Platform.getMainActivity());
            if (lastAccount != null && GoogleSignIn.hasPermissions(lastAccount, signInOptions.getScopeArray())) {
                onConnected(lastAccount);
                // A sign-in counts as complete only after the current player loads, which is what
                // makes isSignedIn true.
                playersClient.getCurrentPlayer()
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player result) {
                            player = result;
                            callback.handle(true);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        // SIGN_IN_REQUIRED is the expected result when the user must sign in
                        // interactively, so it is logged at info level; any other failure is
                        // logged as an error.
                        if (e instanceof ApiException
                                && ((ApiException)e).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                            Log.i(LOG_TAG, "Silent sign in failed. Explicit sign in required");
                        } else {
                            Log.e(LOG_TAG, LOG_TAG + "::signInInternal", new Exception(e));
                        }
                            // Undoes the partial state left by onConnected, so a failed player
                            // load never leaves an account without a player.
                            onDisconnected();
                            callback.handle(false);
                        }
                    });
            } else {
                GoogleSignInClient signInClient = GoogleSignIn.getClient(Platform.getMainActivity(), signInOptions);
                signInClient.silentSignIn()
                    .continueWithTask(new Continuation<GoogleSignInAccount, Task<Player>>() {
                        @Override
                        public Task<Player> then(@NonNull Task<GoogleSignInAccount> task) throws Exception {
                            if (task.isSuccessful()) {
                                GoogleSignInAccount googleSignInAccount = task.getResult();
                                if (googleSignInAccount != null) {
                                    onConnected(googleSignInAccount);
                                    return playersClient.getCurrentPlayer();
                                }
                            }
                            // Rethrowing fails the chained task and sends the error to the failure
                            // listener. A task that succeeded but returned a null account is
                            // reported as a RuntimeException("Unknown Error").
                            Exception exception = task.getException();
                            throw exception != null ? exception
                                                    : new RuntimeException("Unknown Error");
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Player>() {
                        @Override
                        public void onSuccess(Player result) {
                            player = result;
                            callback.handle(true);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                        if (e instanceof ApiException
                                && ((ApiException)e).getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                            Log.i(LOG_TAG, "Silent sign in failed. Explicit sign in required");
                        } else {
                            Log.e(LOG_TAG, LOG_TAG + "::signInInternal", new Exception(e));
                        }
                            onDisconnected();
                            callback.handle(false);
                        }
                    });
            }
        } else {
            // Interactive path: the callback is stored and resolved later by handleActivityResult.
            // The flag is set so overlapping sign-in requests are refused until that result
            // arrives.
            int callbackIndex = addCallback(callback);
            Intent intent = new Intent(Platform.getMainActivity(), PlayGamesBridgeActivity.class);
            intent.putExtra(INTENT_EXTRA_REQUEST_CODE, RC_GOOGLEPLAY_SIGNIN);
            intent.putExtra(INTENT_EXTRA_CALLBACK_ID, callbackIndex);
            Platform.getMainActivity().startActivity(intent);
            signInRequestActive = true;
        }
    }

    public static void signIn() {
        Log.i(LOG_TAG, LOG_TAG + "::signIn");

        // Unlike init, a failure here fires onSignInFailed rather than staying silent.
        signInInternal(false, new ICallback() {
            @Override
            public void handle(boolean success) {
                if (success) {
                    UserManager.fireOnSignIn(userIdentifier);
                } else {
                    UserManager.fireOnSignInFailed(userIdentifier);
                }
            }
        });
    }

    public static void signOut() {
        Log.i(LOG_TAG, LOG_TAG + "::signOut");

        if (!checkPlayServicesApi()) {
            UserManager.fireOnSignOutFailed(userIdentifier);
        } else if  (!isSignedIn()) {
            UserManager.fireOnSignOut(userIdentifier);
        } else if (signInOptions == null) {
            Log.e(LOG_TAG, "SignInOptions not found!");
            UserManager.fireOnSignOutFailed(userIdentifier);
        } else {
            GoogleSignInClient signInClient = GoogleSignIn.getClient(Platform.getMainActivity(), signInOptions);
            Task<Void> signOutTask = signInClient.signOut();

            // Local state is cleared only after Google confirms the sign-out. On failure the
            // account and player stay in place and onSignOutFailed fires.
            signOutTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    UserManager.fireOnSignOut(userIdentifier);
                    onDisconnected();
                }
            });

            signOutTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(LOG_TAG, LOG_TAG + "::signOut", e);
                    UserManager.fireOnSignOutFailed(userIdentifier);
                }
            });
        }

    }

    public static void requestAvatar() {
        if (!checkPlayServicesApi()) {
            UserManager.fireOnAvatarFailed(userIdentifier);
        } else if (!isSignedIn()) {
            Log.e(LOG_TAG, LOG_TAG + "::requestAvatar: Not signed in");
            UserManager.fireOnAvatarFailed(userIdentifier);
        } else {
            // The player is reloaded by id to get a current icon URI instead of using the cached
            // player object.
            Task<AnnotatedData<Player>> loadTask = playersClient.loadPlayer(player.getPlayerId());
            loadTask
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<Player>>() {
                    @Override
                    public void onSuccess(AnnotatedData<Player> playerAnnotatedData) {
                        // This local shadows the static player field; only the freshly loaded
                        // object is used below.
                        Player player = playerAnnotatedData.get();
                        if (player == null) {
                            UserManager.fireOnAvatarFailed(userIdentifier);
                        } else if (player.hasIconImage() == false) {
                            UserManager.fireOnAvatarFailed(userIdentifier);
                        } else {
                            final ImageManager.OnImageLoadedListener avatarListener = new ImageManager.OnImageLoadedListener() {
                                @Override
                                public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
                                    try {
                                        // A null drawable, or one that is not a BitmapDrawable,
                                        // throws here. The catch block turns that into
                                        // onAvatarFailed.
                                        Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        // PNG is lossless, so the quality argument of 100 has no
                                        // effect. The event carries the bitmap's pixel width and
                                        // height along with the encoded bytes.
                                        if (bmp != null && bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                                            UserManager.fireOnAvatarReceived(userIdentifier, bmp.getWidth(), bmp.getHeight(),
                                                                             stream.toByteArray());
                                        } else {
                                            UserManager.fireOnAvatarFailed(userIdentifier);
                                        }
                                    } catch (Exception e) {
                                        Log.e(LOG_TAG, LOG_TAG + "::requestAvatar", e);
                                        UserManager.fireOnAvatarFailed(userIdentifier);
                                    } finally {
                                        // Runs on every outcome, so the cache never keeps a
                                        // listener after its one image has been handled.
                                        listenerCache.remove(this);
                                    }
                                }
                            };
                            // Without caching the listener, it won't be correctly called back with the avatar
                            listenerCache.add(avatarListener);

                            // A new ImageManager is created on each call, bound to the main
                            // activity.
                            Uri uri = player.getIconImageUri();
                            ImageManager imageManager = ImageManager.create(Platform.getMainActivity());
                            imageManager.loadImage(avatarListener, uri);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(LOG_TAG, LOG_TAG + "::requestAvatar", e);
                        UserManager.fireOnAvatarFailed(userIdentifier);
                    }
                });
        }
    }

    public static void showAchievements() {
        if (!checkPlayServicesApi()) {
            UserManager.fireOnShowAchievementsFailed(userIdentifier);
        } else if (!isSignedIn()) {
            Log.e(LOG_TAG, LOG_TAG + "::showAchievements: Not signed in");
            UserManager.fireOnShowAchievementsFailed(userIdentifier);
        } else {
            // The outcome arrives later through handleActivityResult for
            // RC_GOOGLEPLAY_ACHIEVEMENTS_UI, or through startActivity if getting the UI intent
            // fails.
            int callbackIndex = addCallback(new ICallback() {
                @Override
                public void handle(boolean success) {
                    if (success) {
                        UserManager.fireOnShowAchievementsFinished(userIdentifier);
                    } else {
                        UserManager.fireOnShowAchievementsFailed(userIdentifier);
                    }
                }
            });
            Intent intent = new Intent(Platform.getMainActivity(), PlayGamesBridgeActivity.class);
            intent.putExtra(INTENT_EXTRA_REQUEST_CODE, RC_GOOGLEPLAY_ACHIEVEMENTS_UI);
            intent.putExtra(INTENT_EXTRA_CALLBACK_ID, callbackIndex);
            Platform.getMainActivity().startActivity(intent);
        }
    }

    public static void requestAchievements() {
        if (!checkPlayServicesApi()) {
            UserManager.fireOnAchievementsFailed(userIdentifier);
        } else if (!isSignedIn()) {
            Log.e(LOG_TAG, LOG_TAG + "::requestAchievements: Not signed in");
            UserManager.fireOnAchievementsFailed(userIdentifier);
        } else {
            // Passing true forces a reload from the server instead of accepting cached achievement
            // data.
            Task<AnnotatedData<AchievementBuffer>> loadTask = achievementsClient.load(true);
            loadTask
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData) {
                        try {
                            AchievementBuffer achievements = achievementBufferAnnotatedData.get();
                            if (achievements == null) {
                                UserManager.fireOnAchievementsFailed(userIdentifier);
                            } else {
                                // Results go into a flat array with three strings per achievement:
                                // id, progress percentage and "true"/"false" unlocked. For
                                // example, two achievements give six entries, and the second one
                                // uses indices 3, 4 and 5.
                                int achievementVariables = 3;
                                String[] achievementData
                                    = new String[achievements.getCount() * achievementVariables];

                                int achievementIndex;
                                for (achievementIndex = 0; achievementIndex < achievements.getCount();
                                     achievementIndex++)
                                {
                                    Achievement achievement = achievements.get(achievementIndex);

                                    StringBuilder msg = new StringBuilder();
                                    msg.append("Achievement: \n");
                                    msg.append("    ID:            ")
                                       .append(achievement.getAchievementId()).append("\n");
                                    msg.append("    Name:          ")
                                       .append(achievement.getName()).append("\n");
                                    if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                                        msg.append("    Current Steps: ")
                                           .append(achievement.getCurrentSteps()).append("\n");
                                        msg.append("    Max Steps:     ")
                                           .append(achievement.getTotalSteps()).append("\n");
                                    }
                                    msg.append("    Unlocked:      ")
                                       .append(achievement.getState() ==
                                               Achievement.STATE_UNLOCKED).append("\n");
                                    // Hidden is taken from the same state field as unlocked, so an
                                    // achievement is logged as at most one of the two.
                                    msg.append("    Hidden:        ")
                                       .append(achievement.getState() ==
                                               Achievement.STATE_HIDDEN).append("\n");

                                    Log.i(LOG_TAG, msg.toString());

                                    String id = achievement.getAchievementId();
                                    String progress;
                                    if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                                        int achievementSteps = achievement.getCurrentSteps();
                                        int achievementTotalSteps = achievement.getTotalSteps();
                                        // Float division followed by an int cast truncates toward
                                        // zero. For example, 3 of 7 steps gives 42.857..., which
                                        // becomes "42".
                                        progress = String.valueOf((int)((float)achievementSteps
                                                                        / achievementTotalSteps
                                                                        * 100.0F));
                                    } else { // Standard-Achievement
                                        // A standard achievement has no steps, so its progress is
                                        // all or nothing based on its unlock state.
                                        progress = achievement.getState() == Achievement.STATE_UNLOCKED
                                                    ? "100"
                                                    : "0";
                                    }
                                    String unlocked = achievement.getState() == Achievement.STATE_UNLOCKED
                                                    ? "true"
                                                    : "false";

                                    int index = achievementIndex * achievementVariables;
                                    achievementData[index + 0] = id;
                                    achievementData[index + 1] = progress;
                                    achievementData[index + 2] = unlocked;
                                }
                                // The buffer is released only after every field has been copied
                                // into plain strings, because the Achievement objects read from it
                                // are not used afterwards.
                                achievements.release();
                                UserManager.fireOnAchievementsReceived(userIdentifier, achievementData);
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, LOG_TAG + "::requestAchievements", e);
                            UserManager.fireOnAchievementsFailed(userIdentifier);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(LOG_TAG, LOG_TAG + "::requestAchievements", e);
                        UserManager.fireOnAchievementsFailed(userIdentifier);
                    }
                });
        }
    }

    /**
     * Sets the new state of the achievement depending on the values of steps.
     * If totalSteps is 1 and steps reaches it, the achievement is unlocked.
     * Else the progress will be updated with steps/totalSteps
     * @param achievementId Id of the achievement to update
     * @param steps The achieved steps of this achievement
     * @param totalSteps The total steps to reach this achievements progress or 1 if it is just standard
     */
    public static void updateAchievement(@NonNull String achievementId, int steps, int totalSteps) {
        String logMessage = LOG_TAG + "::updateAchievement\n" +
            "    ID: " + achievementId + "\n" +
            "    Steps: " + steps + "\n" +
            "    Total: " + totalSteps + "\n";
        Log.d(LOG_TAG, logMessage);

        if (checkPlayServicesApi()) {
            if (!isSignedIn()) {
                Log.e(LOG_TAG, LOG_TAG + "::updateAchievement: Not signed in");
            } else if (totalSteps == 1) {
                if (steps >= totalSteps) {
                    Log.i(LOG_TAG, "Unlocking Achievement '" + achievementId + "'");
                    Task<Void> unlockTask = achievementsClient.unlockImmediate(achievementId);

                    try {
                        // Tasks.await blocks until the unlock finishes and throws
                        // IllegalStateException on the main thread, so this branch must be called
                        // from a background thread.
                        Tasks.await(unlockTask);
                    } catch (ExecutionException e) {
                        Log.e(LOG_TAG, LOG_TAG + "::updateAchievement: Failed unlocking", e);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, LOG_TAG + "::updateAchievement: Failed unlocking", e);
                    }
                    // Exceptions are already logged above; this check also catches a cancelled
                    // task and records its cancelled flag.
                    if (!unlockTask.isSuccessful()) {
                        String msg = LOG_TAG + "::updateAchievement: Failed unlocking\n" +
                            "    Cancelled: " + unlockTask.isCanceled() + "\n";
                        Log.e(LOG_TAG, msg);
                    }
                }
            } else {
                Log.i(LOG_TAG, "Updating Progress for Achievement '" + achievementId + "': "
                      + Math.min(steps, totalSteps) + "/" + totalSteps);
                // Steps are clamped to the total, so 12 of 10 is sent as 10. The setSteps task is
                // not awaited and its result is not checked.
                achievementsClient.setSteps(achievementId, Math.min(steps, totalSteps));
            }
        }
    }

    public static void startActivity(@NonNull final PlayGamesBridgeActivity activity,
                                     int requestCode, final int callbackIndex) {
        // Both cases pass the same request code on to startActivityForResult so
        // handleActivityResult can tell them apart. An unknown code does nothing here and leaves
        // the activity open.
        switch(requestCode) {
            case RC_GOOGLEPLAY_SIGNIN:
                // Relies on signInOptions being non-null; signInInternal only reaches the
                // interactive path after checking that.
                GoogleSignInClient signInClient = GoogleSignIn.getClient(activity, signInOptions);
                Intent intent = signInClient.getSignInIntent();
                activity.startActivityForResult(intent, requestCode);
                break;
            case RC_GOOGLEPLAY_ACHIEVEMENTS_UI:
                Task<Intent> task = achievementsClient.getAchievementsIntent();
                task
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, requestCode);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        // When the UI intent cannot be obtained, no result will ever arrive. The
                        // activity is finished and the callback is resolved with false right away.
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(LOG_TAG, LOG_TAG + "::startActivity", e);
                            activity.finish();
                            handleCallback(callbackIndex, false);
                        }
                    });
                break;
            default:
                break;
        }
    }

    public static void handleActivityResult(@NonNull final PlayGamesBridgeActivity activity,
                                            final int callbackIndex,
                                            int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_GOOGLEPLAY_SIGNIN:
                // Sign-in results are read from the returned Intent; resultCode is not checked for
                // this request.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    final GoogleSignInAccount signInAccount = result.getSignInAccount();
                    if (signInAccount != null) {
                        onConnected(signInAccount);
                        playersClient.getCurrentPlayer()
                            .addOnSuccessListener(new OnSuccessListener<Player>() {
                                @Override
                                public void onSuccess(Player result) {
                                    player = result;
                                    signInRequestActive = false;
                                    handleCallback(callbackIndex, true);
                                    activity.finish();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.e(LOG_TAG, LOG_TAG + "::handleActivityResult", e);
                                    onDisconnected();
                                    signInRequestActive = false;
                                    handleCallback(callbackIndex, false);
                                    activity.finish();
                                }
                            });
                        // Leaves the switch while the player load is still pending. Its listeners
                        // later clear the flag, resolve the callback and finish the activity.
                        break;
                    }
                }
                // Reached when the result failed or returned no account. The Google status code
                // and message are logged to help diagnose the failure.
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append(LOG_TAG).append("::handleActivityResult: signInFailed\n");
                errorMsg.append("    Status Code: ")
                        .append(result.getStatus().getStatusCode()).append("\n");
                errorMsg.append("    Message:     ")
                        .append(result.getStatus().getStatusMessage()).append("\n");
                Log.e(LOG_TAG, errorMsg.toString());
                // Cleared before the callback runs, so a callback that starts a new sign-in is not
                // refused as a duplicate.
                signInRequestActive = false;
                onDisconnected();
                handleCallback(callbackIndex, false);
                activity.finish();
                break;
            case RC_GOOGLEPLAY_ACHIEVEMENTS_UI:
                // Closing the achievements UI counts as success whatever the resultCode. The only
                // special case is RESULT_SIGN_OUT, which also reports a sign-out and clears local
                // state.
                handleCallback(callbackIndex, true);
                activity.finish();
                if (resultCode == GamesActivityResultCodes.RESULT_SIGN_OUT) {
                    Log.d(LOG_TAG, LOG_TAG + "::handleActivityResult: Player logged out in the achievements UI");
                    UserManager.fireOnSignOut(userIdentifier);
                    onDisconnected();
                }
                break;
            default:
                activity.finish();
                break;
        }
    }

    /**
     * Ids only grow, so an id from an earlier request can never pick up a newer request's
     * callback.
     */
    private static int addCallback(@NonNull ICallback callback) {
        callbackIndex++;
        callbackObjects.put(callbackIndex, callback);
        return callbackIndex;
    }

    private static void handleCallback(int callbackIndex, boolean success) {
        ICallback callback = callbackObjects.get(callbackIndex);
        // Each request's callback runs once, so it is dropped here.
        callbackObjects.remove(callbackIndex);
        // An unknown or already-resolved id is ignored, so a late second result for the same
        // request does nothing.
        if (callback != null) {
            callback.handle(success);
        }
    }

    /**
     * Every client is rebuilt for the given account and replaces any earlier one. Popups attach to
     * the main activity's content view using the gravity stored by init.
     */
    private static void onConnected(@NonNull GoogleSignInAccount googleSignInAccount) {
        signInAccount = googleSignInAccount;
        achievementsClient = Games.getAchievementsClient(Platform.getMainActivity(), signInAccount);
        playersClient = Games.getPlayersClient(Platform.getMainActivity(), signInAccount);
        GamesClient gamesClient = Games.getGamesClient(Platform.getMainActivity(), signInAccount);
        gamesClient.setViewForPopups(Platform.getMainActivity().findViewById(android.R.id.content));
        gamesClient.setGravityForPopups(popupGravity);
    }

    /**
     * Clears only per-account state; signInOptions, userIdentifier, gravity and pending callbacks
     * stay as they are.
     */
    private static void onDisconnected() {
        signInAccount = null;
        player = null;
        achievementsClient = null;
        playersClient = null;
    }

    // SECRET CONSTRUCTOR
    // ================================================================================================================

    private PlayGamesManager() {}

    // INTERNAL TYPES
    // ================================================================================================================

    private interface ICallback {
        /**
         * Called at most once per stored callback with the overall result of the request.
         */
        public void handle(boolean success);
    }
}
