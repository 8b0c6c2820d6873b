/*
 * A bottom sheet dialog that lists the apps able to open one short URL, adds an entry for this
 * app's analytics screen, and embeds the minimal analytics fragment below. The URL is read from
 * the arguments when the view is first created. Later it comes through setUrl, which rebuilds the
 * app list through the resolver and passes the URL on to the analytics fragment. The sheet hosts
 * that fragment: it hands inset and translucency queries to the SheetHost found on attach and
 * answers connectivity and sign-in itself. Tapping an item starts its intent and long-pressing
 * opens the app's settings page; either one dismisses the sheet.
 */
package com.garleto.googleurlshortener.ui.disambig;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garleto.googleurlshortener.R;
import com.garleto.googleurlshortener.auth.AuthManager;
import com.garleto.googleurlshortener.ui.TranslucentDecorUtil;
import com.garleto.googleurlshortener.ui.analytics.AnalyticsActivity;
import com.garleto.googleurlshortener.ui.analytics.AnalyticsFragment;
import com.garleto.googleurlshortener.ui.disambig.targets.Target;
import com.garleto.googleurlshortener.ui.disambig.targets.UrlTargetResolver;
import com.garleto.googleurlshortener.ui.recyclerview.GusRecyclerView;
import com.garleto.googleurlshortener.util.AppUtils;
import com.garleto.googleurlshortener.reveal.RevealTarget;

/**
 * Bottom Sheet displayed for the disambiguation page of a short URL.
 */
public final class DisambiguationSheet
    extends BottomSheetDialogFragment
    implements AnalyticsFragment.Host {
  /*
   * The AnalyticsFragment embedded in the sheet.
   */
  AnalyticsDisambigFragment analyticsFragment;

  /**
   * Created in onCreate, before any view exists, so setUrl can fill it at any later point.
   */
  private AppListAdapter adapter;
  private GusRecyclerView appList;
  /**
   * The URL currently shown. It is null before the first setUrl, so the first call always
   * populates the list.
   */
  private String url;
  private UrlTargetResolver resolver;
  /**
   * Set in onAttach. The inset getters, isTranslucent and onDetach all dereference it, so they
   * need the sheet to be attached.
   */
  private SheetHost host;

  /**
   * The sheet forwards inset and translucency queries to this host.
   */
  public interface SheetHost extends TranslucentDecorUtil.InsetsProvider {
    /**
     * Asks the host to close the current view.
     */
    void onClose();
  }

  @Override
  public final int getLeftInset() {
    return host.getLeftInset();
  }

  @Override
  public final int getRightInset() {
    return host.getRightInset();
  }

  @Override
  public final int getTopInset() {
    return host.getTopInset();
  }

  @Override
  public final int getBottomInset() {
    return host.getBottomInset();
  }

  @Override
  public final boolean isConnected() {
    return AppUtils.isNetworkConnected(getContext());
  }

  @Override
  public final boolean isSignedIn() {
    // Only a status of exactly TRUE counts as signed in.
    return AuthManager.getAccountStatus(getContext()) == AuthManager.AuthStatus.TRUE;
  }

  @Override
  public final boolean isTranslucent() {
    return host.isTranslucent();
  }

  /**
   * This sheet has no reveal anchor view and no reveal centre.
   */
  @Override
  public final View getRevealAnchorView(RevealTarget target) {
    return null;
  }

  @Override
  public final int[] getRevealCenter() {
    // An empty array is returned rather than null.
    return new int[0];
  }

  public static DisambiguationSheet newInstance(String shortUrl) {
    DisambiguationSheet sheet = new DisambiguationSheet();
    Bundle args = new Bundle();
    // The same key is read in onViewCreated when the sheet first builds its analytics fragment.
    args.putString("extra_short_url", shortUrl);
    sheet.setArguments(args);
    return sheet;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    adapter = new AppListAdapter();
    resolver = new UrlTargetResolver(getContext());
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    host = AppUtils.findHostFragment(this, SheetHost.class);
  }

  public final void setUrl(String shortUrl) {
    // shortUrl must be non-null. A repeat of the current URL skips both the list rebuild and the
    // analytics update.
    if (shortUrl.equals(this.url)) {
      // Already showing this URL
      return;
    }

    this.url = shortUrl;
    populateApps();
    if (analyticsFragment != null) {
      analyticsFragment.setShortUrl(url);
    }
  }

  private void populateApps() {
    // The list is cleared first so that a new URL replaces the earlier targets instead of adding
    // to them.
    adapter.clearItems();
    adapter.addItems(resolver.resolveForUrl(getContext(), url, getContext().getPackageName()));
    // This app's own analytics entry is always added last, after the resolved apps.
    adapter.addItem(new Target() {
      @Override
      public final Drawable getIcon() {
        // The icon is loaded at the launcher's large-icon density.
        final int density =
            ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE))
                .getLauncherLargeIconDensity();
        return ResourcesCompat.getDrawableForDensity(getResources(), R.mipmap.ic_launcher, density, null);
      }

      @Override
      public final Intent getIntent() {
        // url is read when the intent is built on click, so the entry always opens analytics for
        // the URL shown at that moment.
        Intent analyticsIntent = new Intent(getContext(), AnalyticsActivity.class);
        analyticsIntent.putExtra("extra_short_url", url);
        analyticsIntent.putExtra("extra_origin", AnalyticsActivity.Origin.DISAMBIGUATION_ACTIVITY);
        return analyticsIntent;
      }

      @Override
      public final CharSequence getLabel() {
        return getString(R.string.config_app_name);
      }

      @Override
      public final String getPackageName() {
        return getContext().getPackageName();
      }
    });
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return View.inflate(getContext(), R.layout.fragment_disambiguation_sheet, null /* root*/);
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public final void onShow(DialogInterface dialogInterface) {
        // If the decor view is wider than the maximum, the window width is capped. For example, a
        // 1200px decor with a 600px maximum is set to 600px. A null root counts as width 0 and is
        // never capped.
        final View root = dialog.getWindow().getDecorView();
        final int screenWidth = root == null ? 0 : root.getWidth();
        final int maxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_max_width);
        if (screenWidth > maxWidth) {
          dialog.getWindow().setLayout(maxWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        }
      }
    });
    return dialog;
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    appList = (GusRecyclerView) view.findViewById(R.id.app_list);
    appList.setNestedScrollingEnabled(false);
    appList.setLayoutManager(
        new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    appList.setAdapter(adapter);
    appList.setOnItemClickListener(new GusRecyclerView.ItemClickListener() {
      @Override
      public final void onItemClick(int index) {
        final Target item = adapter.getItem(index);
        launchIntent(item.getIntent());
      }
    });
    appList.setOnItemLongClickListener(new GusRecyclerView.ItemLongClickListener() {
      @Override
      public final boolean onItemLongClick(int index) {
        final Target item = adapter.getItem(index);
        // A long press opens the system app-details page for the target's package.
        Intent intent = new Intent().setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", item.getPackageName(), null /* fragment */));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          // On Lollipop and later the settings page opens as a separate document.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        launchIntent(intent);
        return true;
      }
    });

    // After recreation the child fragment is restored under this tag. Only when it is missing is
    // the URL read from the arguments and the fragment created. setUrl runs first so that url is
    // set before newInstance.
    analyticsFragment = (AnalyticsDisambigFragment) getChildFragmentManager()
        .findFragmentByTag("analytics_fragment_tag");
    if (analyticsFragment == null) {
      setUrl(getArguments().getString("extra_short_url"));
      analyticsFragment = AnalyticsDisambigFragment.newInstance(url);
      getChildFragmentManager()
          .beginTransaction()
          .add(R.id.fragment_container, analyticsFragment, "analytics_fragment_tag")
          .commit();
    }
  }

  @Override
  public final void onModeUpdated() {
  }

  @Override
  public final void onDetach() {
    super.onDetach();
    // isRemoving is true when the sheet itself is being removed, for example through dismiss. The
    // host is then told to close.
    if (isRemoving()) {
      host.onClose();
    }
  }

  @Override
  public final void onShortUrlChanged() {
  }

  private void launchIntent(Intent intent) {
    // The sheet is dismissed after the chosen app or settings page has been started.
    startActivity(intent);
    /*
     * Dismiss the sheet once an app was picked.
     */
    dismiss();
  }
}
