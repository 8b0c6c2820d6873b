/*
 * Base activity that gives each screen of the app a theme, a login gate, a toolbar with up
 * navigation, optional translucent system bars, the sign-in and permission-rationale dialogs, a
 * Custom Tabs launcher and a settings hint snackbar. onCreate picks the theme before
 * super.onCreate and sends the user to LoginActivity when no account is stored. onStart and
 * onResume resync the dialogs and the Custom Tabs launcher, while onPostCreate and onResume build
 * or tear down the translucent wrapper layout. Sign-in flows from ensureAuthenticated or
 * checkPlayServices through startAuthentication, onAuthResult and onActivityResult, shares the
 * authenticating flag, and ends in onAccountRefreshed or onAuthFailed. Insets travel from
 * SystemBarScrimLayout through onInsetsChanged into content_root padding and the snackbar margin.
 */
package com.garleto.googleurlshortener.ui;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.garleto.googleurlshortener.AppConstants;
import com.garleto.googleurlshortener.BuildConfig;
import com.garleto.googleurlshortener.GusApplication;
import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.auth.TokenFetchTask;
import com.garleto.googleurlshortener.customtabs.CustomTabsLauncher;
import com.garleto.googleurlshortener.log.AnalyticsEvent;
import com.garleto.googleurlshortener.log.AnalyticsReporter;
import com.garleto.googleurlshortener.model.AppUsersTable;
import com.garleto.googleurlshortener.ui.login.LoginActivity;
import com.garleto.googleurlshortener.ui.settings.SettingsActivity;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.util.FeedbackHelper;
import com.garleto.googleurlshortener.notification.NotificationHelper;
import com.garleto.googleurlshortener.util.permission.PermissionManager;

import org.chromium.customtabsclient.shared.CustomTabsHelper;
import org.chromium.customtabsclient.shared.ServiceConnection;

import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * Base class for the activities of this app.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements AlertDialogFragment.CancelListener, AlertDialogFragment.ButtonListener,
        AlertDialogFragment.DismissListener, AuthDialogFragment.AuthListener,
        TranslucentDecorUtil.InsetsListener, TranslucentDecorUtil.InsetsProvider {

    private static final String LOG_TAG = AppUtils.logTagOf(BaseActivity.class);

    /**
     * Request codes for the Play services error dialog, the account picker and recovery intents.
     * onActivityResult switches on them, so they must stay distinct from any code a subclass uses.
     */
    private static final int REQUEST_CODE_GCM_EXCEPTION = 1002;
    private static final int REQUEST_CODE_ROUTE_TO_CHOOSE_ACCOUNT = 1001;
    private static final int REQUEST_CODE_SUGGESTED_APP = 1003;
    private static final int REQUEST_CODE_PLAY_SERVICES_EXCEPTION = 1000;
    /**
     * Keys for the sign-in state written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String BUNDLE_KEY_AUTHENTICATED_RESULT = "BUNDLE_KEY_AUTHENTICATED_RESULT";
    private static final String BUNDLE_KEY_AUTHENTICATING = "BUNDLE_KEY_AUTHENTICATING";
    /**
     * Fragment tags under which the two dialogs are added, so syncAccountDialogs can find them
     * again after recreation.
     */
    private static final String AUTHENTICATE_FRAGMENT_TAG = "AUTHENTICATE_FRAGMENT_TAG";
    private static final String MISSING_PERMISSION_FRAGMENT_TAG =
            "MISSING_PERMISSION_FRAGMENT_TAG";

    /**
     * True when waiting for the authentication task to complete.
     */
    private boolean authenticating = false;
    /**
     * Null except between a restore and the next syncAccountDialogs or onResume.
     */
    private AuthManager.AuthStatus authResult;

    /**
     * True when this activity is in the {@code @state} resumed
     */
    protected boolean resumed = false;

    /**
     * Attached sign-in dialog, or null. The fragment manager keeps the dialog across recreation
     * but this field is lost, so syncAccountDialogs re-reads it by tag.
     */
    private AuthDialogFragment authFragment;

    /**
     * A missing permission dialog asking the user to see the rationale.
     */
    private AlertDialogFragment permissionFragment;

    /**
     * Toolbar found by the id toolbar_actionbar in setUpToolbar. It stays null when the layout has
     * none, and then onCreateOptionsMenu inflates no default menu.
     */
    protected Toolbar toolbar;

    /**
     * Created or dropped by refreshCustomTabsLauncher from the open-link-in-app preference.
     * onStart binds it and onDestroy unbinds it.
     */
    public CustomTabsLauncher customTabsLauncher;

    /**
     * Settings hint shown by onResume. Its bottom margin follows the bottom inset through
     * updateSnackbarMargin.
     */
    Snackbar snackbar;

    /**
     * Wrapper placed between root and its first child while translucent decor is on, and null
     * otherwise. While it is null, every inset getter returns 0.
     */
    private SystemBarScrimLayout insetsLayout;

    /**
     * View with the id {@code content_root}, padded by the system bar insets.
     */
    private View contentRoot;

    /** View with the id {@code root}. */
    private ViewGroup rootLayout;

    /**
     * Initial padding of the content view, added to the insets.
     *
     * @see #onInsetsChanged(int, int, int, int, boolean)
     */
    private int paddingTop = 0;
    /**
     * Captured once, the first time syncTranslucentDecor looks up rootLayout, so insets never
     * stack. Example: an original left padding of 16 plus a left inset of 24 gives 40 on every
     * pass, never 64.
     */
    private int paddingLeft = 0;
    private int paddingRight = 0;

    /**
     * -1 until setTheme is first called. It holds the last theme applied, compared with the wanted
     * one in onCreate and syncTranslucentDecor.
     */
    private int themeResId = -1;

    /**
     * Subclasses return true to keep a theme they handle themselves. Then onCreate applies no
     * theme and syncTranslucentDecor returns at once.
     */
    protected boolean isThemeSkipped() {
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that windows and views created from
        // then on use it. The comparison with themeResId skips a setTheme the subclass already
        // made with the same id.
        if (!isThemeSkipped()) {
            final int defaultThemeResId = resolveThemeResId();
            if (defaultThemeResId != themeResId) {
                setTheme(defaultThemeResId);
            }
        }
        super.onCreate(savedInstanceState);

        // On Lollipop and later the recents entry uses the subclass's description. When the
        // subclass returns null, it falls back to the app's task color with no title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription description = getTaskDescription();
            if (description == null) {
                description = createTaskDescription(this, null);
            }

            setTaskDescription(description);
        }

        // Login gate: any activity other than LoginActivity with no stored account starts
        // LoginActivity and finishes itself. onCreate still returns normally afterwards, so
        // subclass code after super.onCreate keeps running on a finishing activity.
        if (!(this instanceof LoginActivity) &&
                AuthManager.getInstance().getAccount(this) == null) {
            startActivity(LoginActivity.createIntent(this));
            finish();
            if (BuildConfig.DEBUG) {
                Log.wtf(LOG_TAG, String.format("Finishing activity '%s', login is required",
                        this.getClass().getSimpleName()));
            }
            AnalyticsReporter.getInstance().reportEvent(
                    AnalyticsEvent.uiEvent(
                            AnalyticsEvent.EventAction.UI_OPEN_LOGIN_ACTIVITY,
                            getUiOrigin(),null));
        }
    }

    /**
     * The toolbar is wired right after inflation so subclasses can use the support action bar at
     * once. onPostCreate calls setUpToolbar again, which also covers layouts set through other
     * setContentView overloads.
     */
    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        setUpToolbar();
    }

    /**
     * Records the applied theme so onCreate and syncTranslucentDecor can compare it with
     * resolveThemeResId before deciding to set or recreate.
     */
    @Override
    public void setTheme(final int resId) {
        themeResId = resId;
        super.setTheme(resId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // refreshCustomTabsLauncher must run before the launcher is read below. Otherwise a launcher
        // dropped or created because of a changed preference would be bound or skipped wrongly.
        syncAccountDialogs();
        refreshCustomTabsLauncher();

        // A local reference, so every binding step below works on the launcher that
        // refreshCustomTabsLauncher just settled on.
        final CustomTabsLauncher launcher = customTabsLauncher;
        if (launcher != null) {
            // Binds the Custom Tabs service unless already connected.
            if (launcher.isConnected()) {
                Log.w(CustomTabsLauncher.TAG, "setup: no op, already connected.");
            } else {
                boolean hasPackageName = true;
                // A package stored by an earlier bind is reused. Only an empty one triggers a
                // lookup of a browser that supports Custom Tabs.
                if (TextUtils.isEmpty(launcher.customTabsPackage)) {
                    // Looks up a browser package supporting Custom Tabs.
                    launcher.customTabsPackage =
                            CustomTabsHelper.getPackageNameToUse(launcher.appContext);
                    // With no capable browser, no bind is attempted, but ensureSession below still
                    // runs.
                    if (launcher.customTabsPackage == null) {
                        Log.w(CustomTabsLauncher.TAG,
                                "setup: failed, getPackageNameToUse returned null.");
                        hasPackageName = false;
                    }
                }
                if (hasPackageName) {
                    // A new ServiceConnection is created for each bind attempt. When binding is
                    // refused, the field goes back to null, so it holds a connection only when the
                    // bind was accepted.
                    launcher.connection = new ServiceConnection(launcher.connectionCallbacks);
                    if (!CustomTabsClient.bindCustomTabsService(launcher.appContext,
                            launcher.customTabsPackage, launcher.connection)) {
                        Log.w(CustomTabsLauncher.TAG,
                                "setup: failed, bindCustomTabsService returned false.");
                        launcher.connection = null;
                    }
                }
            }
            // Runs whether the bind succeeded, failed or was skipped because the launcher was
            // already connected.
            customTabsLauncher.ensureSession(true);
        }
    }

    /**
     * Releases the service bound in onStart. refreshCustomTabsLauncher also unbinds earlier when
     * the preference is turned off.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (customTabsLauncher != null) {
            customTabsLauncher.unbind();
        }
    }

    /**
     * By this point the subclass layout is in place, so the toolbar and the root and content_root
     * views needed by the decor code can be found.
     */
    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setUpToolbar();
        syncTranslucentDecor();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void syncTranslucentDecor() {
        if (isThemeSkipped()) {
            return;
        }

        // Translucent decor is wanted but the device is older than KitKat. Zero insets are
        // reported and no wrapper is built.
        if (wantsTranslucentDecor() && !TranslucentDecorUtil.getInstance().isKitKatOrLater()) {
            onInsetsChanged(0, 0, 0, 0, false);
            return;
        }

        if (wantsTranslucentDecor()) {
            // Previous or current request for translucent decor.
            // Sync parent layout: fully translucent view decor and color background.

            final int defaultThemeResId = resolveThemeResId();
            // This happens when wantsTranslucentDecor changed since onCreate picked the theme.
            // Returning right away avoids rearranging views that recreate is about to destroy.
            if (themeResId != defaultThemeResId) {
                // Recreate() will ensure proper theme and children reset.
                recreate();
                return;
            }

            if (rootLayout == null) {
                // Root layout has an important, special significance. It is the parent of all the
                // views manipulated by this process: content_root and the wrapper for the system
                // bar scrim.
                rootLayout = (ViewGroup) findViewById(R.id.root);
                contentRoot = findViewById(R.id.content_root);
                if (rootLayout == null || contentRoot == null) {
                    throw new IllegalStateException("You must have 'root' and 'content_root' " +
                            "elements in your layout.");
                }

                // Original padding is read only on this first lookup. A later read would already
                // include insets added by onInsetsChanged.
                paddingTop = contentRoot.getPaddingTop();
                paddingLeft = contentRoot.getPaddingLeft();
                paddingRight = contentRoot.getPaddingRight();
            }

            if (insetsLayout == null) {
                // Special custom layout wrapping other layouts.
                insetsLayout = new SystemBarScrimLayout(this);

                // Transfer children from root to its insets child.
                View child = rootLayout.getChildAt(0);
                // Only the first child of root moves into the wrapper, so the layout is expected
                // to keep all content under one child of root. Any further children stay outside
                // the scrim.
                rootLayout.removeView(child);
                insetsLayout.addView(child);

                // Add insetsLayout to root layout.
                rootLayout.addView(insetsLayout, new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

                // Each inset change reported by the wrapper is forwarded with values read back
                // through the inset getters, together with the global translucent setting.
                insetsLayout.setOnInsetsCallback(
                        new SystemBarScrimLayout.InsetsCallback() {
                            @Override
                            public final void onInsetsChanged() {
                                final BaseActivity thisListener = BaseActivity.this;
                                thisListener.onInsetsChanged(
                                        thisListener.getTopInset(),
                                        thisListener.getBottomInset(),
                                        thisListener.getLeftInset(),
                                        thisListener.getRightInset(),
                                        TranslucentDecorUtil.getInstance()
                                                .isTranslucentDecorEnabled()
                                );
                            }
                        });
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Include navigation bar in content.
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                // Background will be drawn beneath decor.
                insetsLayout.setColors(Integer.MAX_VALUE);
            } else {
                // Reset default color.
                insetsLayout.setColors(ContextCompat.getColor(this, R.color.theme_primary_dark));
            }

            // Insets are applied at once instead of waiting for the first callback, so padding is
            // correct right after a resume or a rebuilt wrapper.
            onInsetsChanged(getTopInset(), getBottomInset(), getLeftInset(), getRightInset(),
                    TranslucentDecorUtil.getInstance().isTranslucentDecorEnabled());

        } else if (insetsLayout != null) {
            // Previous request for translucent decor, current request for non translucent decor.
            // Reset.

            // Remove insets handler from layout.
            insetsLayout.setOnInsetsCallback(null);
            // Undo path: detaching the wrapper and moving its single child back to index 0
            // restores the layout as inflated.
            rootLayout.removeView(insetsLayout);
            // The content child moves back to root, first as it was.
            View child = insetsLayout.getChildAt(0);
            insetsLayout.removeView(child);
            rootLayout.addView(child, 0);

            // Clearing the field makes hasInsets false, so every getter returns 0 and a later
            // translucent request builds a new wrapper. rootLayout and the saved paddings are kept
            // for reuse.
            insetsLayout = null;
            onInsetsChanged(0, 0, 0, 0,
                    TranslucentDecorUtil.getInstance().isTranslucentDecorEnabled());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any account error notification whenever a screen of the app resumes.
        NotificationHelper.cancelAccountError(this);

        syncAccountDialogs();

        // Pairs with GusApplication.lock in onPause, so the app is unlocked exactly while one of
        // these activities is in the foreground.
        GusApplication.unlock();

        refreshCustomTabsLauncher();

        // Order matters: syncAccountDialogs above has already used the restored authenticating and
        // authResult values. Clearing them here keeps a restored in-flight sign-in from blocking a
        // later startAuthentication.
        resumed = true;
        authenticating = false;
        authResult = null;
        syncTranslucentDecor();

        // Set a snack bar to share basic knowledge with users.
        if (supportsSettings()) {
            final View currentView = findViewById(android.R.id.content);
            if (currentView == null) {
                return;
            }
            final SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPreferences.getBoolean(
                    getString(R.string.settings_show_warning_key), true)) {
                // Indefinite length: it stays until its action is used or until a later resume,
                // with the preference off, dismisses it.
                snackbar = Snackbar.make(currentView, R.string.settings_hint_message,
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.settings_hint_action,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                final SharedPreferences sharedPreferences =
                                        PreferenceManager.getDefaultSharedPreferences(
                                                BaseActivity.this);
                                // The preference is switched off before leaving, so the next
                                // onResume takes the dismiss branch and shows no hint.
                                sharedPreferences.edit()
                                        .putBoolean(getString(R.string.settings_show_warning_key),
                                                false).apply();
                                Intent i = new Intent(BaseActivity.this, SettingsActivity.class);
                                // The extras open SettingsActivity directly on its settings
                                // fragment with the header list hidden.
                                i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                                        SettingsActivity.SettingsFragment.class.getName());
                                i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                                BaseActivity.this.startActivity(i);
                                snackbar = null;
                            }
                        }
                );
                // The margin is set before show so the bar clears the bottom system bar from its
                // first frame.
                updateSnackbarMargin();
                snackbar.show();
            } else {
                if (snackbar != null) {
                    snackbar.dismiss();
                    snackbar = null;
                }
            }
        }
    }

    /**
     * The default menu is inflated only when setUpToolbar found a toolbar. The result of the final
     * super call decides whether the menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (toolbar != null) {
            getMenuInflater().inflate(R.menu.activity_default, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Feedback is handled here for every subclass. Any other item goes to super, so subclasses
     * that override this should pass unhandled items up.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_send_feedback:
                FeedbackHelper.sendFeedback(this, getWindow());
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Syncs the authentication and missing permission dialogs with the current account status.
     */
    private void syncAccountDialogs() {
        // Fragments survive recreation in the fragment manager while these fields do not, so both
        // dialogs are looked up again by tag on every call from onStart and onResume.
        authFragment = (AuthDialogFragment)
                getSupportFragmentManager().findFragmentByTag(AUTHENTICATE_FRAGMENT_TAG);
        permissionFragment = (AlertDialogFragment)
                getSupportFragmentManager().findFragmentByTag(MISSING_PERMISSION_FRAGMENT_TAG);

        final AuthManager.AuthStatus authStatus =
                AuthManager.getInstance().getAccountStatus(this);
        final boolean isAuthenticated =
                authStatus == AuthManager.AuthStatus.TRUE;
        final boolean requiresPermission =
                authStatus == AuthManager.AuthStatus.UNKNOWN_MISSING_PERMISSION;
        // permissionsDenied is the negation of what recordDeniedPermissions returns for the app's
        // required permissions.
        final boolean permissionsDenied =
                !PermissionManager.getInstance().recordDeniedPermissions(this,
                        AppConstants.REQUIRED_PERMISSIONS);
        // Once the account is valid, a leftover sign-in dialog, for example one reattached after
        // rotation, is dismissed and the sign-in counts as finished.
        if (authFragment != null && isAuthenticated) {
            // Dismisses the dialog.
            authFragment.dismiss();
            authFragment = null;
            authenticating = false;
        }
        // The rationale is removed when no required permission counts as denied, or while a
        // sign-in is running, so the two dialogs never stack.
        if (permissionFragment != null &&
                (!permissionsDenied || authenticating)) {
            permissionFragment.dismiss();
            permissionFragment = null;
        }

        // A missing-permission status brings the rationale back unless sign-in is running.
        // showPermissionRationale itself does nothing when a rationale is already attached.
        if (requiresPermission && !authenticating) {
            showPermissionRationale();
        }

        // authResult is the status saved in onSaveInstanceState. If it was saved as
        // UNKNOWN_MISSING_PERMISSION and is TRUE now, the account became valid while the activity
        // was gone, so onAccountRefreshed runs once. Clearing the field prevents a second run on
        // the next sync.
        if (authResult != null) {
            if (authResult != AuthManager.AuthStatus.TRUE &&
                    authStatus == AuthManager.AuthStatus.TRUE) {
                onAccountRefreshed();
            }
            authResult = null;
        }
    }

    /**
     * Shows at most one rationale at a time. The field is cleared again by onDismissed,
     * onCancelled or syncAccountDialogs, and only then can another rationale appear.
     */
    public final void showPermissionRationale() {
        if (permissionFragment != null) {
            return;
        }

        permissionFragment = createPermissionRationale();
        // Shows the dialog.
        permissionFragment.show(getSupportFragmentManager(), MISSING_PERMISSION_FRAGMENT_TAG);
        AnalyticsReporter.getInstance().reportEvent(
                AnalyticsEvent.uiEvent(
                        AnalyticsEvent.EventAction.UI_VITAL_RATIONALE_SHOW,
                        getUiOrigin(), null));
    }

    /**
     * @return The rationale prompt provided to the user, which explains why each
     * {@link AppConstants#REQUIRED_PERMISSIONS} is required.
     */
    protected AlertDialogFragment createPermissionRationale() {
        // Continue is the positive button and sign out the negative one. They match
        // onPositiveClicked and onNegativeClicked, which act only when the dialog is the one
        // stored in permissionFragment.
        return AlertDialogFragment.newInstance(
                getString(R.string.permission_rationale_dialog_title),
                getString(R.string.permission_rationale_dialog_message),
                getString(R.string.action_continue),
                getString(R.string.action_sign_out),
                false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here, so resumed is false from onPause until the next onResume.
        resumed = false;
        // Balances GusApplication.unlock in onResume.
        GusApplication.lock();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (BuildConfig.DEBUG) {
            Log.d(LOG_TAG, "onSaveInstanceState: mAuthenticating=" + authenticating);
        }
        // onRestoreInstanceState runs after onStart, so the restored flag reaches the
        // syncAccountDialogs call in onResume before onResume clears it. While it is set, that
        // sync hides the rationale instead of showing it.
        outState.putBoolean(BUNDLE_KEY_AUTHENTICATING, authenticating);

        // Snapshot of the account status at save time, compared after restore in
        // syncAccountDialogs.
        authResult = AuthManager.getInstance().getAccountStatus(this);
        outState.putSerializable(BUNDLE_KEY_AUTHENTICATED_RESULT, authResult);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        authenticating = savedInstanceState.getBoolean(BUNDLE_KEY_AUTHENTICATING, false);
        // authResult is null when the bundle lacks the key, and syncAccountDialogs then skips the
        // status comparison.
        authResult =
                (AuthManager.AuthStatus) savedInstanceState.getSerializable(
                        BUNDLE_KEY_AUTHENTICATED_RESULT);
        if (BuildConfig.DEBUG) {
            Log.v(LOG_TAG,
                    String.format("onRestoreInstanceState: Done. mAuthenticating=%b " +
                                    "mRestoredAuthenticatedResult=%b",
                            authenticating, authResult));
        }
    }

    /**
     * Tries to obtain bearer token if available with the given account.
     */
    protected final void checkPlayServices() {
        final int googlePlayAvailability =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any availability code other than 0 is treated as unavailable. The library's resolution
        // dialog reports back to onActivityResult under REQUEST_CODE_PLAY_SERVICES_EXCEPTION,
        // which runs this check again.
        if (googlePlayAvailability != 0) {
            Dialog googlePlayServicesDialog =
                    GooglePlayServicesUtil.getErrorDialog(googlePlayAvailability, this,
                            REQUEST_CODE_PLAY_SERVICES_EXCEPTION, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(final DialogInterface dialogInterface) {
                                    onAuthFailed();
                                }
                            }
                    );

            // When no dialog is returned for the code, or the user cancels it, sign-in fails at
            // once through onAuthFailed.
            if (googlePlayServicesDialog != null) {
                googlePlayServicesDialog.show();
            } else {
                onAuthFailed();
            }
        } else {
            // Not reentrant from here: while a sign-in is already running, this call does nothing.
            startAuthentication(false);
        }
    }

    /**
     * Starts bearer token request or routes to account management and permissions request.
     *
     * @param allowReentrancy When true, we can call this method even if {@link #authenticating}
     *                        is true
     */
    private void startAuthentication(boolean allowReentrancy) {
        // Reentrancy is allowed when the account picker or a recovery activity returns OK, because
        // authenticating is still true from the attempt that launched it.
        if (!authenticating || allowReentrancy) {
            authenticating = true;
            AuthManager.AuthStatus accountCheckResult =
                    AuthManager.getInstance().getAccountStatus(this);
            // The account is already valid, so there is nothing to fetch, and onAccountRefreshed
            // clears the flag.
            if (accountCheckResult == AuthManager.AuthStatus.TRUE) {
                onAccountRefreshed();
            } else if (accountCheckResult ==
                    AuthManager.AuthStatus.UNKNOWN_MISSING_PERMISSION) {
                // On this path the flag stays set until onAccountRefreshed, onAuthFailed or the
                // next onResume clears it.
                showPermissionRationale();
            } else {
                // The dialog is added only when none is attached, including one reattached by
                // syncAccountDialogs after recreation.
                if (authFragment == null) {
                    authFragment = AuthDialogFragment.newInstance(
                            AuthManager.getInstance().getEmail(this));
                    authFragment.setAuthTask(new TokenFetchTask());
                    final FragmentTransaction fragmentTransaction =
                            getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(authFragment, AUTHENTICATE_FRAGMENT_TAG);
                    // The token task is attached before the dialog is added, and its outcome comes
                    // back through onAuthResult. commitAllowingStateLoss lets the add go through
                    // even after the state has been saved, for example when called from
                    // onActivityResult, at the cost that the add can be lost on recreation.
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public final void onAuthResult(final Pair<AuthDialogFragment.AuthResult, Object> result) {
        if (BuildConfig.DEBUG) {
            Log.v(LOG_TAG, "onTaskFinished: result=" + result.first);
        }

        // Each action branch returns with authenticating still set, because the flow continues in
        // onActivityResult. The two error results and any unknown result fall through to
        // onAuthFailed.
        switch (result.first) {
            case SUCCESS:
                onAccountRefreshed();
                return;
            case ACTION_REQUIRED_ACCOUNT_NOT_FOUND:

                // The picker is limited to Google accounts. The chosen name comes back in
                // onActivityResult under REQUEST_CODE_ROUTE_TO_CHOOSE_ACCOUNT.
                final String[] accountTypes = new String[]{"com.google"};
                // Requesting account and route auth when successful.
                final Intent googleChooseAccountLaunchIntent = AccountPicker.newChooseAccountIntent(
                        null, null, accountTypes, true, null, null, null, null);
                startActivityForResult(googleChooseAccountLaunchIntent, REQUEST_CODE_ROUTE_TO_CHOOSE_ACCOUNT);
                return;
            case ACTION_REQUIRED_USER_RECOVERABLE_EXCEPTION:
                // result.second carries the recovery intent in this case and the availability code
                // in the next. The casts rely on AuthDialogFragment pairing each result with that
                // type.
                startActivityForResult((Intent) result.second, REQUEST_CODE_GCM_EXCEPTION);
                return;
            case ACTION_REQUIRED_GOOGLE_PLAY_SERVICES_UNAVAILABLE:
                // Cancelling the dialog counts as a failed sign-in, as in checkPlayServices.
                final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                        (Integer) result.second, this, REQUEST_CODE_PLAY_SERVICES_EXCEPTION,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                onAuthFailed();
                            }
                        });
                dialog.show();
                return;
            case ERROR_AUTHENTICATION:
            case ERROR_IO:
                break;
            default:
                Log.e(LOG_TAG, "onTaskFinished: unknown result. Aborting.");
                break;
        }

        onAuthFailed();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (BuildConfig.DEBUG) {
            Log.d(LOG_TAG, "onActivityResult: requestCode=" + requestCode
                    + " resultCode=" + resultCode);
        }

        // Any result, even under an unrelated request code, first checks whether the account
        // became valid. If it did, the flow ends through onAccountRefreshed and the request code
        // is never examined.
        if (AuthManager.getInstance().getAccountStatus(this) ==
                AuthManager.AuthStatus.TRUE) {
            Log.e(LOG_TAG, "onActivityResult: ignored, user was actually already authenticated.");
            onAccountRefreshed();
            return;
        }

        // Unknown request codes fall to the default branch and are ignored, which leaves room for
        // subclass requests.
        switch (requestCode) {
            case REQUEST_CODE_PLAY_SERVICES_EXCEPTION:
                // After the Play services dialog returns, the whole availability check runs again.
                // It starts sign-in only if services are available now.
                checkPlayServices();
                break;
            case REQUEST_CODE_ROUTE_TO_CHOOSE_ACCOUNT:
                // Catching OK result.
                if (resultCode == Activity.RESULT_OK) {
                    // On RESULT_OK the picker's intent carries the chosen account name under
                    // AccountManager.KEY_ACCOUNT_NAME.
                    final String accName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    // Add the account to the database.
                    final Cursor userCursor = AuthManager.getInstance().getUserCursor(this);
                    if (userCursor != null) {
                        userCursor.close();
                        throw new IllegalStateException("User already selected. Should sign out.");
                    }
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("email", accName);
                    // The row is inserted before startAuthentication(true), which reads the
                    // account status again.
                    getContentResolver().insert(AppUsersTable.CONTENT_URI,
                            contentValues);

                    startAuthentication(true);

                    break;
                }

                onAuthFailed();
                break;
            case REQUEST_CODE_GCM_EXCEPTION:
            case REQUEST_CODE_SUGGESTED_APP:
                // Recovery intents and the suggested-app request both retry sign-in with
                // reentrancy when the result is OK. Any other result counts as a failure.
                if (resultCode == Activity.RESULT_OK) {
                    startAuthentication(true);
                    break;
                }
                onAuthFailed();
                break;
            default:
                break;
        }
    }

    /**
     * The translucent theme is chosen only when the subclass asks for it and the device is KitKat
     * or later; otherwise the base Gus style is used. For example, a subclass wanting translucent
     * decor on an older device still gets R.style.Gus.
     */
    private int resolveThemeResId() {
        return wantsTranslucentDecor() && TranslucentDecorUtil.getInstance().isKitKatOrLater() ?
                getThemeResId() : R.style.Gus;
    }

    /**
     * @return The default theme ID when translucent decor is enabled. Public because it overrides
     * the platform's hidden ContextThemeWrapper.getThemeResId().
     */
    public int getThemeResId() {
        return R.style.Gus_Translucent;
    }

    /**
     * Reports the global translucent-decor setting, not this activity's wantsTranslucentDecor.
     */
    @Override
    public final boolean isTranslucent() {
        return TranslucentDecorUtil.getInstance().isTranslucentDecorEnabled();
    }

    /**
     * Common end of every failed path. It shows a toast, clears the flag so a later
     * ensureAuthenticated can start over, and finishes unless a subclass opts out.
     */
    protected final void onAuthFailed() {

        Toast.makeText(this, R.string.sign_in_failed, Toast.LENGTH_LONG)
                .show();
        authenticating = false;
        if (shouldFinishOnAuthFailure()) {
            finish();
        }
    }

    /**
     * Override this method if the activity should not be finished if authentication fails.
     *
     * @return Whether the activity should finish when authentication fails.
     */
    protected boolean shouldFinishOnAuthFailure() {
        return true;
    }

    /**
     * Runs on success and when a restored status turned TRUE. An override that skips super leaves
     * authenticating true, and later startAuthentication calls then do nothing. A status that
     * still reports a missing permission brings up the rationale.
     */
    protected void onAccountRefreshed() {
        authenticating = false;
        final AuthManager.AuthStatus accountCheckResult =
                AuthManager.getInstance().getAccountStatus(this);
        if (accountCheckResult ==
                AuthManager.AuthStatus.UNKNOWN_MISSING_PERMISSION) {
            showPermissionRationale();
        }
    }

    /**
     * @return True when OAuth credentials are valid, false in any other case.
     * If a permission is missing, shows the "permissions required" alert.
     * If no account is set, shows the account picker.
     */
    public final boolean ensureAuthenticated() {
        if (AuthManager.getInstance().getAccountStatus(this) ==
                AuthManager.AuthStatus.TRUE) {
            return true;
        }

        // When handleAccountChange returns false, the Play services check starts and leads into
        // sign-in. When it returns true, nothing more starts here. Either way the caller gets
        // false and learns of success through onAccountRefreshed.
        if (!AuthManager.getInstance().handleAccountChange(this)) {
            checkPlayServices();
        }

        return false;
    }

    /**
     * Each inset getter returns 0 until the wrapper exists and has received insets, as checked by
     * hasInsets.
     */
    @Override
    public final int getBottomInset() {
        if (hasInsets()) {
            return insetsLayout.getInsets().bottom;
        }
        return 0;
    }

    @Override
    public final int getTopInset() {
        if (hasInsets()) {
            return insetsLayout.getInsets().top;
        }
        return 0;
    }

    @Override
    public final int getLeftInset() {
        if (hasInsets()) {
            return insetsLayout.getInsets().left;
        }
        return 0;
    }

    @Override
    public final int getRightInset() {
        if (hasInsets()) {
            return insetsLayout.getInsets().right;
        }
        return 0;
    }

    /**
     * Both conditions are needed: the wrapper exists only with translucent decor, and its insets
     * stay null until the system first delivers them.
     */
    public final boolean hasInsets() {
        return insetsLayout != null && insetsLayout.getInsets() != null;
    }

    /**
     * Callback for system bars insets changes. Default implementation of {@link
     * TranslucentDecorUtil.InsetsListener#onInsetsChanged(int, int, int, int, boolean)}. Changes
     * padding of the 'content_root' view accordingly.
     */
    @Override
    public void onInsetsChanged(int top, int bottom, int left, int right,
                                boolean translucentStateEnabled) {
        if (BuildConfig.DEBUG) {
            Log.v(LOG_TAG, "dispatchDecorInsetChanged: top=" + top + " bottom=" + bottom +
                    " left=" + left + " right=" + right +
                    " translucentEnabled=" + translucentStateEnabled);
        }

        // Original padding plus insets on top, left and right, while bottom padding stays as it
        // is. The bottom inset is applied only to the snackbar margin. Example: top padding 8 with
        // a status bar inset of 24 gives 32.
        if (contentRoot != null) {
            contentRoot.setPadding(left + paddingLeft, top + paddingTop, right + paddingRight,
                    contentRoot.getPaddingBottom());
        }

        updateSnackbarMargin();

    }

    /**
     * Runs from both setContentView and onPostCreate. Each run sets the support action bar again
     * and installs a new navigation listener in place of the earlier one.
     */
    private void setUpToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            BaseActivity.this.setSupportActionBar(toolbar);
            if (showsActionBarTitle()) {
                // The up icon is taken from the theme's homeAsUpIndicator attribute, and the
                // attribute array is recycled once the listener is set.
                TypedArray attributes = obtainStyledAttributes(new int[]{R.attr.homeAsUpIndicator});
                toolbar.setNavigationIcon(attributes.getDrawable(0));
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent upIntent = NavUtils.getParentActivityIntent(BaseActivity.this);
                        boolean shouldRecreateTask;
                        // From Lollipop, a new task is built whenever the activity was started
                        // with an action other than MAIN, for example a VIEW intent from another
                        // app. Older versions ask NavUtils instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            String action = getIntent().getAction();
                            shouldRecreateTask = action != null
                                    && !action.equals(Intent.ACTION_MAIN);
                        } else {
                            shouldRecreateTask =
                                    NavUtils.shouldUpRecreateTask(BaseActivity.this, upIntent);
                        }
                        if (shouldRecreateTask) {
                            // This activity is NOT part of this app's task, so create a new task
                            // when navigating up, with a synthesized back stack.
                            TaskStackBuilder taskStackBuilder =
                                    TaskStackBuilder.create(BaseActivity.this);
                            // Add all of this activity's parents to the back stack, then the up
                            // intent itself at the top.
                            taskStackBuilder.addNextIntentWithParentStack(upIntent);
                            // Navigate up to the closest parent
                            taskStackBuilder.startActivities();
                            finish();
                        } else {
                            // This activity is part of this app's task, so simply
                            // navigate up to the logical parent activity.
                            NavUtils.navigateUpTo(BaseActivity.this, upIntent);
                        }

                    }
                });

                attributes.recycle();
            }
        }
    }

    /**
     * A null icon leaves the system's default icon in place, and a null title does the same for
     * the label.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static ActivityManager.TaskDescription buildTaskDescription(final String title,
                                                                        final int color) {
        return new ActivityManager.TaskDescription(title, null, color);
    }

    /**
     * Used by onCreate with a null title when the subclass supplies no description of its own.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected static ActivityManager.TaskDescription createTaskDescription(final Context context,
                                                                           final String extraTitle) {
        final int color = ContextCompat.getColor(context, R.color.theme_primary_task_description);
        return buildTaskDescription(extraTitle, color);
    }

    /**
     * Subclasses may return null to get the default from createTaskDescription.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected abstract ActivityManager.TaskDescription getTaskDescription();

    /**
     * Returning false skips the up icon and the up navigation handler in setUpToolbar.
     */
    protected boolean showsActionBarTitle() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Receive result from permission request.
        int i = 0;
        for (final String permission : permissions) {
            final int grantResult = grantResults[i++];
            switch (grantResult) {
                case PackageManager.PERMISSION_GRANTED:
                    PermissionManager.getInstance().clearDeniedPermission(this,
                            permission);
                    AnalyticsReporter.getInstance().reportEvent(
                            new AnalyticsEvent(AnalyticsEvent.EventCategory.PERMISSION.toString(),
                                    AnalyticsEvent.EventAction.PERMISSION_RESULT_GRANTED.toString(),
                                    permission));
                    break;
                // A denial that can still show a rationale is cleared from the denied record. A
                // denial with no rationale available, where the system no longer prompts, is
                // recorded. The analytics flag marks which of the two cases occurred.
                case PackageManager.PERMISSION_DENIED:
                    final boolean shouldShowRationale =
                            ActivityCompat.shouldShowRequestPermissionRationale(this, permission);

                    if (shouldShowRationale) {
                        PermissionManager.getInstance()
                                .clearDeniedPermission(this, permission);
                        AnalyticsReporter.getInstance().reportEvent(
                                AnalyticsEvent.permissionEvent(permission, false));
                    } else {
                        PermissionManager.getInstance().recordDeniedPermission(this, permission);
                        AnalyticsReporter.getInstance().reportEvent(
                                AnalyticsEvent.permissionEvent(permission, true));
                    }
                    break;
                default:
                    // Only granted and denied codes are handled. Any other value throws.
                    throw new InvalidParameterException(
                            String.format(Locale.US, "Unexpected grantResult=%d", grantResult));
            }
        }
    }

    /**
     * Only the rationale's negative button, sign out, has an effect. Negative clicks from other
     * dialogs are ignored.
     */
    @Override
    public final void onNegativeClicked(AlertDialogFragment dialogFragment) {
        if (dialogFragment == permissionFragment) {
            signOutAndFinish();
        }
    }

    protected void signOutAndFinish() {
        AuthManager.getInstance().signOut(BaseActivity.this);
        finish();
        AnalyticsReporter.getInstance().reportEvent(
                AnalyticsEvent.uiEvent(
                        AnalyticsEvent.EventAction.UI_VITAL_RATIONALE_SIGN_OUT,
                        getUiOrigin(), null));
    }

    /**
     * Cancelling the rationale clears the field before finishOnRationaleCancel, so a dismissal
     * callback afterwards no longer matches it.
     */
    @Override
    public final void onCancelled(AlertDialogFragment dialogFragment) {
        if (dialogFragment == permissionFragment) {
            permissionFragment = null;
            finishOnRationaleCancel();
            AnalyticsReporter.getInstance().reportEvent(
                    AnalyticsEvent.uiEvent(
                            AnalyticsEvent.EventAction.UI_VITAL_RATIONALE_CANCEL,
                            getUiOrigin(), null));
        }
    }

    @Override
    public final void onDismissed(AlertDialogFragment dialogFragment) {
        if (dialogFragment == permissionFragment) {
            permissionFragment = null;
        }
    }

    /**
     * Subclasses can override this to stay open when the rationale is cancelled.
     */
    protected void finishOnRationaleCancel() {
        finish();
    }

    @Override
    public final void onPositiveClicked(AlertDialogFragment dialogFragment) {
        if (dialogFragment == permissionFragment) {
            // When PermissionManager says the app settings should be opened, the user is sent
            // there with a short instruction toast. Otherwise the runtime request is made and its
            // results arrive in onRequestPermissionsResult.
            if (PermissionManager.getInstance().shouldOpenAppSettings(this,
                    AppConstants.REQUIRED_PERMISSIONS)) {
                AppUtils.openAppSettings(this);
                AppUtils.showShortToast(
                        getString(R.string.permission_rationale_app_info_instructions));
            } else {
                // Request permission.
                PermissionManager.getInstance().requestPermissions(this,
                        AppConstants.REQUIRED_PERMISSIONS);
            }
            AnalyticsReporter.getInstance().reportEvent(
                    AnalyticsEvent.uiEvent(
                            AnalyticsEvent.EventAction.UI_VITAL_RATIONALE_CONTINUE,
                            getUiOrigin(), null));
        }
    }

    /**
     * Source passed with every UI analytics event this class reports.
     */
    protected abstract AnalyticsEvent.EventSource getUiOrigin();

    /**
     * Also decides, in refreshCustomTabsLauncher, whether a Custom Tabs launcher exists at all.
     */
    public abstract boolean supportsSearch();

    /**
     * Returning true enables the settings hint snackbar in onResume.
     */
    protected boolean supportsSettings() {
        return false;
    }

    /**
     * @return Whether this activity requests a translucent decor.
     */
    protected abstract boolean wantsTranslucentDecor();

    /**
     * Sets the default Custom Tabs options.
     * Sub-classes should override this method to add more options.
     *
     * @param customTabsIntentBuilder The intent builder to configure
     */
    public void configureCustomTabs(final CustomTabsIntent.Builder customTabsIntentBuilder) {
        if (customTabsIntentBuilder == null) {
            return;
        }

        // Setting default flags for tab appearance.
        final int accentColour =
                ContextCompat.getColor(this, R.color.theme_accent);
        // The toolbar uses the theme accent color, and the default share item, URL bar hiding on
        // scroll and the page title are turned on. A null builder is ignored.
        customTabsIntentBuilder.setToolbarColor(accentColour);
        customTabsIntentBuilder.addDefaultShareMenuItem();
        customTabsIntentBuilder.enableUrlBarHiding();
        customTabsIntentBuilder.setShowTitle(true);
    }

    /**
     * The launcher exists only when the activity supports search and the open-link-in-app
     * preference, which defaults to true, is on. A new launcher starts a session at once, and
     * turning the preference off unbinds and drops it. Calling this from onStart and onResume
     * makes a change made in settings take effect on return.
     */
    private void refreshCustomTabsLauncher() {
        final boolean openLinkInApp = supportsSearch()
                && PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                getString(R.string.settings_open_link_in_app_key), true);
        if (openLinkInApp) {
            if (this.customTabsLauncher == null) {
                this.customTabsLauncher = new CustomTabsLauncher(this);
                this.customTabsLauncher.ensureSession(true);
            }
        } else {
            if (this.customTabsLauncher != null) {
                this.customTabsLauncher.unbind();
                this.customTabsLauncher = null;
            }
        }
    }

    /**
     * Lifts the snackbar above the bottom system bar by the current bottom inset, which is 0
     * without the wrapper. It runs before show and on every inset change.
     */
    private void updateSnackbarMargin() {
        if (snackbar == null) {
            return;
        }

        final int bottomInset = getBottomInset();
        final View snackBarView = snackbar.getView();
        if (snackBarView != null) {
            AppUtils.setBottomMargin(snackBarView, bottomInset);
        }
    }
}
