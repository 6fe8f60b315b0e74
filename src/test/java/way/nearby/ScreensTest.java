/*
 * Drives the real activities under Robolectric against a local Places server that is started for
 * each test. Background AsyncTask work waits on a paused executor until a helper runs it, so each
 * step of a fetch can be inspected. The phone's location and permission are set before any screen
 * is built. Rows are identified by their place_id, and the tests cover lists, paging, the offline
 * cache, details, settings and failures.
 */
package way.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import places.PlacesServer;

/**
 * What the app does, through its own screens, against the Places stand-in (4 places a page). The
 * phone stands at Saffron Thali House (P01): its restaurants within 5 km are P01, P02, P03, P04
 * (no rating), then P06, P05; P07 is 8 km away. Within 1 km: P01, P02.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private PlacesServer server;
    /**
     * Holds every AsyncTask's background step until runAll is called.
     */
    private PausedExecutorService background = new PausedExecutorService();
    private Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, so a test that stops it does not affect the next one.
        server = new PlacesServer(0, 4);
        // Must be set before any screen builds a GPlaceApi, because the base URL is read at
        // construction.
        System.setProperty("places.url", server.url());
        // Routes AsyncTask execution to the paused executor, so no background work runs on its
        // own.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // With the permission granted, GPSTracker passes its check and reads the fix below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.8131);
        fix.setLongitude(70.8741);
        fix.setTime(System.currentTimeMillis());
        // Becomes the GPS provider's last known location, the first one GPSTracker tries. It puts
        // the phone exactly at P01, which is why P01 shows a distance of 0.00.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    @After
    public void tearDown() {
        // Releases the server after each test.
        server.stop();
    }

    private void settle() {
        // The first idle runs posted fragment transactions and starts their tasks. runAll then
        // runs the background steps, and the second idle delivers their results on the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the background work, then checks that the list shown is untouched until it is posted. */
    private void settleShowing(ListView list, int rows) {
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        // Checked between the background step and the main-thread delivery. Only the posted result
        // may change the adapter's list.
        assertEquals(rows, placeIds(list).size());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void offline() {
        // With no active network, ConnectionDetector reports offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private HomeActivity home() {
        // setup runs create, start and resume; the spinner's first selection then requests the
        // first category.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        return home;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.listPosts);
    }

    private static List<String> placeIds(ListView list) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows without an item, such as the footer, are skipped, so the list holds places
            // only.
            if (item != null) {
                ids.add(((Map<?, ?>) item).get("place_id").toString());
            }
        }
        return ids;
    }

    private static View row(ListView list, int position) {
        // For the footer row the adapter returns the footer view itself, so later visibility
        // checks on it see the screen's changes.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the footer, which is the last row. */
    private static View tapLoadMore(ListView list) {
        // With four places and the footer the count is 5, so the footer is at position 4.
        int last = list.getAdapter().getCount() - 1;
        View footer = row(list, last);
        list.performItemClick(footer, last, last);
        return footer;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private ActivityController<DetailsActivity> openDetails() {
        HomeActivity home = home();
        // Robolectric records the started intent but does not launch it, so the details screen is
        // built from that intent below.
        list(home).performItemClick(row(list(home), 0), 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("P01", intent.getStringExtra("place_id"));
        ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
        settle();
        return details;
    }

    @Test
    public void splashOpensHomeAfterSixSeconds() throws Exception {
        // The launcher intent must resolve to the splash screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Splash> left = Robolectric.buildActivity(Splash.class, launch).setup();
        // The first splash is left with Back and destroyed before its timer could fire.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        assertFalse(splash.getActionBar().isShowing());
        // At five seconds nothing has been started yet.
        Thread.sleep(5000);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        Intent next = null;
        // Polls for up to five more seconds, so HomeActivity must start between five and ten
        // seconds after launch.
        for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The splash left with Back opens nothing.
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void categoryListsTypedPlacesNearThePhone() {
        // The first category's first page is four restaurants near the phone.
        ListView list = list(home());
        assertEquals(List.of("P01", "P02", "P03", "P04"), placeIds(list));
        View first = row(list, 0);
        assertEquals("Saffron Thali House", text(first, R.id.title));
        assertEquals("Sanala Road, Morbi", text(first, R.id.vicinity));
        assertEquals("Distance : 0.00", text(first, R.id.txtDistance));
        assertEquals("Rating : 4.3", text(first, R.id.txtRating));
        // P04 has no rating, so its rating line is hidden rather than empty.
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.txtRating).getVisibility());
    }

    @Test
    public void categoryCacheShowsOfflineWithToast() {
        List<String> online = placeIds(list(home()));
        offline();
        // Only the main looper is idled and no background step runs, so the list must come from
        // the cached category.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(online, placeIds(list(again)));
        // The cache path also tells the user that the app is offline.
        assertEquals("Please connect to working internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadMoreAppendsTheNextPageUntilTheLast() {
        HomeActivity home = home();
        // Fetched before the tap, and checked again after the last page.
        View footer = row(list(home), 4);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("Load more", text(footer, R.id.txtLoadMore));
        tapLoadMore(list(home));
        // The appended page must not reach the four shown rows until it is posted.
        settleShowing(list(home), 4);
        assertEquals(List.of("P01", "P02", "P03", "P04", "P06", "P05"), placeIds(list(home)));
        // P05 ends the results, so no further page is offered.
        assertEquals(View.GONE, footer.getVisibility());
        // The whole list, appended page included, is what the category's cache keeps.
        offline();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, placeIds(list(again)).size());
    }

    @Test
    public void searchListsKeywordMatchesAndNoRowTwice() {
        HomeActivity home = home();
        EditText search = (EditText) home.findViewById(R.id.searchText);
        search.setText("CAFE");
        // Simulates pressing the keyboard's search key.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        ListView list = list(home);
        assertTrue(home.getFragmentManager().findFragmentById(R.id.frame_container) instanceof SearchFragment);
        // The keyword matches regardless of case.
        assertEquals(List.of("P08", "P09", "P10", "P11"), placeIds(list));
        // A second tap before the first page arrives fetches a page that is already listed.
        tapLoadMore(list);
        tapLoadMore(list);
        // Only one page of two new places is added, and the duplicate request adds no rows.
        settleShowing(list, 4);
        List<String> ids = placeIds(list);
        assertEquals(6, ids.size());
        // The set's size equals the list's, so no place_id appears twice.
        assertEquals(6, new HashSet<String>(ids).size());
    }

    @Test
    public void detailsShowThePlaceAndDrawFromCacheTheSecondTime() {
        DetailsActivity details = openDetails().get();
        assertEquals("Saffron Thali House", details.getActionBar().getTitle());
        View content = details.findViewById(R.id.contentPlaceView);
        assertEquals("Saffron Thali House", text(content, R.id.title));
        assertEquals("Distance : 0.00", text(content, R.id.txtDistance));
        assertEquals("Rating : 4.3", text(content, R.id.txtRating));
        // The place's types are joined with " / ".
        assertEquals("restaurant / food", text(content, R.id.types));
        assertEquals("Sanala Road, Morbi, Gujarat, India", text(content, R.id.txtAddress));
        assertEquals("+91 2822 230101", text(content, R.id.txtPhone));
        // One row for each of the place's two reviews.
        assertEquals(2, ((LinearLayout) content.findViewById(R.id.reviewLayout)).getChildCount());

        ViewFlipper flipper = (ViewFlipper) content.findViewById(R.id.viewFlipper1);
        assertEquals(2, flipper.getChildCount());
        // The flipper starts cycling its two photos without any touch.
        assertTrue(flipper.isFlipping());
        // Robolectric leaves the window's visibility at GONE, where a phone shows the window.
        details.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        // Three seconds of simulated time advances the flipper to the second photo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, flipper.getDisplayedChild());
        long t = SystemClock.uptimeMillis();
        // A swipe from x 400 to x 100 changes the photo by hand and brings back the first of the
        // two.
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 50, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 50, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 50, 0));
        assertEquals(0, flipper.getDisplayedChild());

        // With the server gone, the second open can only draw from the place's cached details.
        server.stop();
        DetailsActivity again = Robolectric.buildActivity(DetailsActivity.class, details.getIntent()).setup().get();
        assertEquals("Saffron Thali House", again.getActionBar().getTitle());
        assertEquals(2, ((LinearLayout) again.findViewById(R.id.reviewLayout)).getChildCount());
    }

    @Test
    public void driveToOpensTheRouteFromThePhone() {
        DetailsActivity details = openDetails().get();
        details.findViewById(R.id.btnDriveto).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // saddr is the phone's fix and daddr is the place's position. They are equal here because
        // the phone stands at P01.
        assertEquals("http://maps.google.com/maps?saddr=@22.8131,70.8741&daddr=@22.8131,70.8741", intent.getDataString());
    }

    @Test
    public void reviewOpensItsAuthorsPage() {
        DetailsActivity details = openDetails().get();
        ((LinearLayout) details.findViewById(R.id.reviewLayout)).getChildAt(0).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        // The author link comes from the server's reply, with the space form-encoded as "+".
        assertEquals(server.url() + "contrib?name=Asha+Patel", intent.getStringExtra("url"));
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        // The WebView is the first child of the content root.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(intent.getStringExtra("url"), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void settingsChooseRadiusAndLanguageForTheNextFetch() {
        HomeActivity home = home();
        // The overflow item starts SettingsActivity.
        shadowOf(home).clickMenuItem(R.id.action_lg_menu);
        Intent intent = shadowOf(home).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        Spinner radius = (Spinner) settings.findViewById(R.id.radiusSpinner);
        // Nothing is stored yet, so the default of 5 km is selected.
        assertEquals("5", radius.getSelectedItem());
        radius.setSelection(0);
        ((Spinner) settings.findViewById(R.id.languageSpinner)).setSelection(2);
        // Idling lets the spinners report both selections, which writes the values.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = app.getSharedPreferences("PARSEDATA", Context.MODE_PRIVATE);
        // Entry 0 of the radius list is 1 km.
        assertEquals(1, prefs.getInt("selected_lenght", 5));
        assertEquals("gu", prefs.getString("selected_language", "en"));
        // A new home screen fetches with the 1 km radius, which leaves only two places.
        assertEquals(List.of("P01", "P02"), placeIds(list(home())));
    }

    @Test
    public void upClosesDetailsAndItsMenuOpensSettings() {
        DetailsActivity details = openDetails().get();
        // The details screen's menu also offers settings.
        shadowOf(details).clickMenuItem(R.id.action_lg_menu);
        assertEquals(SettingsActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // Up finishes the details screen.
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertTrue(details.isFinishing());
    }

    @Test
    public void adBannerRunsThroughTheDetailsLifecycle() {
        ActivityController<DetailsActivity> details = openDetails();
        View banner = details.get().findViewById(R.id.adFragment);
        assertNotNull(banner.findViewById(R.id.adView));
        // The banner must survive pause, resume, pause, stop and destroy without throwing.
        details.pause().resume().pause().stop().destroy();
    }

    @Test
    public void failedRepliesChangeNothing() throws Exception {
        HomeActivity home = home();
        // The server stops after the first page, so the next fetch fails.
        server.stop();
        tapLoadMore(list(home));
        settle();
        // The failed page leaves the list as it was.
        assertEquals(List.of("P01", "P02", "P03", "P04"), placeIds(list(home)));

        Intent intent = new Intent(app, DetailsActivity.class).putExtra("place_id", "P01");
        // Opened directly, with no server, so the details fetch fails.
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        settle();
        // Nothing is drawn into the content view.
        assertEquals(0, ((ViewGroup) details.findViewById(R.id.contentPlaceView)).getChildCount());
        assertEquals("Could not load this place", ShadowToast.getTextOfLatestToast());
        // Nothing was cached, so the next open fetches again.
        server = new PlacesServer(0, 4);
        // Set again because the new server has its own URL. Only GPlaceApi objects built after
        // this see it.
        System.setProperty("places.url", server.url());
        DetailsActivity again = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        settle();
        assertEquals("Saffron Thali House", again.getActionBar().getTitle());
    }

    @Test
    public void turnedScreensAreRebuiltWithTheirLists() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        // recreate destroys the screen and builds a new one, as turning the phone does.
        home.recreate();
        settle();
        assertEquals(List.of("P01", "P02", "P03", "P04"), placeIds(list(home.get())));
        EditText search = (EditText) home.get().findViewById(R.id.searchText);
        search.setText("CAFE");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        home.recreate();
        settle();
        // The search results come back, not the category list, after the second rebuild.
        assertEquals(4, placeIds(list(home.get())).size());
    }

    @Test
    public void offlineLoadMoreToastsFromTheBackground() throws Exception {
        HomeActivity home = home();
        offline();
        // A real thread pool runs the tap's background step, so the toast is raised from the
        // actual background path.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        tapLoadMore(list(home));
        // Idles the main looper for up to five seconds, until a toast has been shown.
        for (long end = System.currentTimeMillis() + 5000; ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This message differs from the one the cached category shows when offline.
        assertEquals("Please connect mobile with working Internet", ShadowToast.getTextOfLatestToast());
        // The failed page leaves the four rows in place.
        assertEquals(4, placeIds(list(home)).size());
    }

    @Test
    public void withoutLocationSearchAsksForItAndUsesTheDefaultPosition() {
        // Denied before the screen is built, so GPSTracker stops at its permission check.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeActivity home = home();
        // HomeActivity asked for the permission on create.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        EditText search = (EditText) home.findViewById(R.id.searchText);
        search.setText("atm");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        // The search still returns places, even though GPSTracker gives 0 for both coordinates.
        assertEquals(List.of("P14", "P15", "P16", "P18"), placeIds(list(home)));
        shadowOf(home).clearNextStartedActivities();
        // The location dialog's positive button opens the system's location settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }
}
