/*
 * Checks what the first screen shows for different station lists served by the stub server. These
 * are the station names, the genre popup built from them, the title, and the message shown when
 * the list is empty, missing or the device is offline. A served list may begin with one flag
 * character before its JSON, and the tests check how that character sets activity.adsHidden.
 */
package com.zenraro.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.zenraro.radio.kurdish.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

public class LaunchTest extends StationServerSupport {
    /**
     * Two stations with no genre field, served with and without a leading flag character.
     */
    private static final String TWO_STATIONS = "[{\"name\": \"One\", \"link\": \"a\"}, {\"name\": \"Two\", \"link\": \"b\"}]";

    /**
     * Opens the category popup and reads its entry titles in menu order.
     */
    private List<String> genreMenu() {
        view(R.id.img_category).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private String message() {
        TextView message = view(R.id.txt_message);
        // Null means the message view is hidden, so comparing with null checks that no message is
        // on screen.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }

    @Test
    public void launchShowsTheStationsAndTheGenreMenu() {
        launch();
        assertEquals(12, names().size());
        assertEquals("Dengê Welat", names().get(0));
        assertEquals(List.of("- ALL RADIO STATIONS [ 12 ]", "OTHER RADIO", "KURDISH POP", "NEWS", "FOLK",
                "AVAILABLE RADIO", "SORT BY  A-Z", "FAV RADIO"), genreMenu());
        assertEquals(null, message());
    }

    @Test
    public void anEmptyOrFailedListShowsTheServerErrorAndOfflineTheNoNetworkMessage() throws Exception {
        // The leading 0 is the flag and the list after it is empty, which gives the same server
        // error as a list that cannot be fetched at all.
        launch(serve("0[]"));
        assertEquals(activity.getString(R.string.server_error), message());
        controller.pause().stop().destroy();

        launch(server.address() + "/missing.json");
        assertEquals(activity.getString(R.string.server_error), message());
        controller.pause().stop().destroy();

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same missing list produces the no-network message instead,
        // plus a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch(server.address() + "/missing.json");
        assertEquals(activity.getString(R.string.no_network_connection_message), message());
        assertEquals(activity.getString(R.string.no_network_connection_toast), lastToast());
    }

    @Test
    public void theFirstCharacterOfTheListIsTheAdsFlag() throws Exception {
        launch(serve("1" + TWO_STATIONS));
        assertTrue(activity.adsHidden);
        assertEquals(List.of("One", "Two"), names());
        controller.pause().stop().destroy();

        launch(serve("0" + TWO_STATIONS));
        assertFalse(activity.adsHidden);
        assertEquals(List.of("One", "Two"), names());
        controller.pause().stop().destroy();

        // No flag character at all: the JSON still parses and adsHidden stays false.
        launch(serve(TWO_STATIONS));
        assertFalse(activity.adsHidden);
        assertEquals(List.of("One", "Two"), names());
    }

    @Test
    public void otherRadioIsOfferedOnlyBesideOtherGenres() throws Exception {
        launch(serve("1" + TWO_STATIONS));
        // Stations without genres give only the entry with the total count, here 2, and none of
        // the other entries.
        assertEquals(List.of("- ALL RADIO STATIONS [ 2 ]"), genreMenu());
    }

    @Test
    public void aRelaunchShowsTheSavedStationName() {
        AppPrefs.putString(context, "station_name", "Radio Newroz");
        launch();
        assertEquals("Radio Newroz", ((TextView) view(R.id.txt_title)).getText().toString());
    }
}
