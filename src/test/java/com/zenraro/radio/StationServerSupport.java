/*
 * Base for the Robolectric tests. Each test gets a stub StationServer over stubs/data and can add
 * servers for its own station lists. It launches MainActivity on a list URL stored in AppPrefs,
 * then uses the helpers to wait, tap and read the screen. Actions on the activity post work to the
 * main looper, so the helpers idle it before reading results, and waitUntil also lets real threads
 * run. After each test the extra servers stop and the app's static state is reset, since statics
 * outlive the activity.
 */
package com.zenraro.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.zenraro.radio.kurdish.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

/** Starts the stub station server and MainActivity as the app joins them, and waits for their work. */
@RunWith(RobolectricTestRunner.class)
public abstract class StationServerSupport {
    protected StationServer server;
    /**
     * Servers made by serve(), kept so stopAll can stop each one.
     */
    private final List<StationServer> servers = new ArrayList<>();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed here, and the tests read the URL from address() rather than assuming a
        // port.
        server = new StationServer(new File("stubs/data"), 0);
    }

    /** Serves one station list from a folder of its own and gives its address. */
    protected String serve(String stationsJson) throws Exception {
        // Each list gets a fresh temp folder, so every served list sits at /stations.json without
        // overwriting another.
        File folder = Files.createTempDirectory("stations").toFile();
        Files.write(new File(folder, "stations.json").toPath(), stationsJson.getBytes(StandardCharsets.UTF_8));
        StationServer listServer = new StationServer(folder, 0);
        servers.add(listServer);
        return listServer.address() + "/stations.json";
    }

    @After
    public void stopAll() {
        for (StationServer listServer : servers) listServer.stop();
        // The player, timer, resumed flag and database instance are statics that would otherwise
        // carry over into the next test.
        MainActivity.releasePlayer();
        MainActivity.setTimerActive(false);
        ReflectionHelpers.setStaticField(MainActivity.class, "resumed", false);
        ReflectionHelpers.setStaticField(RadioDatabase.class, "instance", null);
        // Snackbar's queue is static: one left waiting on a past test's looper would hold back the next.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        server.stop();
    }

    /** Launches MainActivity on the stub server's station list and waits until it is shown. */
    protected MainActivity launch() {
        return launch(server.address() + "/stations.json");
    }

    protected MainActivity launch(String stationsUrl) {
        // Written before the build, since the activity reads the list URL as it starts.
        AppPrefs.putString(context, "stations_url", stationsUrl);
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The category button turns enabled when the list task ends; LaunchTest shows this holds
        // for failed lists too.
        waitUntil(() -> view(R.id.img_category).isEnabled());
        return activity;
    }

    /** Runs the main looper, its clock and the app's threads until the condition holds. */
    protected void waitUntil(BooleanSupplier condition) {
        // A 20-second wall-clock limit, after which the assertion fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round advances the looper's clock by 10 ms and sleeps 2 ms of real time, so the
            // server, the player and background tasks can make progress.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the final round posted, without moving the clock.
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Waits until the progress bar that a list task shows is gone again. */
    protected void waitLoaded() {
        waitUntil(() -> view(R.id.prg_loading).getVisibility() == View.GONE);
    }

    /** The text of the latest toast, which the app shows in its own layout. */
    protected String lastToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txt_message)).getText().toString();
    }

    /** The next intent that started the given service, skipping those of other services. */
    protected Intent startedService(Class<?> service) {
        Intent intent;
        // Intents are consumed as they are read, skipped ones included, and null means the queue
        // is empty; tests loop on this to drain it.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(service.getName())) return intent;
        return null;
    }

    /** Taps a button of the latest alert dialog; its listener runs from the main looper. */
    protected void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // The idle runs the listener that the click posted.
        shadowOf(activity.getMainLooper()).idle();
    }

    protected String snackbarText() {
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /** Picks an entry of the latest popup menu, as a tap on it would. */
    protected void pickMenuItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title))
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
        shadowOf(activity.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // An unchecked cast to whatever view type the caller expects.
        return (T) activity.findViewById(id);
    }

    /** The drawable resource that a view's background was set from. */
    protected int backgroundOf(int id) {
        // Robolectric records the resource id a drawable was created from, and the tests compare
        // it with R.drawable ids.
        return shadowOf(view(id).getBackground()).getCreatedFromResId();
    }

    protected RecyclerView recycler() {
        return view(R.id.recycler_view);
    }

    protected List<Object> items() {
        // The adapter's list may hold entries other than Station, which names and positionOf skip.
        return ((StationAdapter) recycler().getAdapter()).getItems();
    }

    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object item : items()) if (item instanceof Station) names.add(((Station) item).name);
        return names;
    }

    /** The item view at an adapter position, scrolled into view and laid out. */
    protected View itemView(int position) {
        recycler().scrollToPosition(position);
        shadowOf(activity.getMainLooper()).idle();
        // Without a size the RecyclerView lays out no children; 1080 by 1920 gives it room, so the
        // holder at the scrolled-to position exists.
        recycler().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler().layout(0, 0, 1080, 1920);
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    protected int positionOf(String name) {
        for (int i = 0; i < items().size(); i++)
            if (items().get(i) instanceof Station && ((Station) items().get(i)).name.equals(name)) return i;
        // A missing station fails with its name in the message.
        throw new AssertionError(name + " not shown");
    }

    protected void clickItem(String name) {
        itemView(positionOf(name)).performClick();
        // Idling lets the work the tap posted run before the caller checks anything.
        shadowOf(activity.getMainLooper()).idle();
    }
}
