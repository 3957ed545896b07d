/*
 * Exercises favourites end to end: a long press on a station followed by the dialog's confirm
 * toggles its mark, the heart button narrows the list to marked stations, and a relaunch reloads
 * the marks from storage. The last test drives RadioDatabase directly, opening it before use and
 * closing it after.
 */
package com.zenraro.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.zenraro.radio.kurdish.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavouritesTest extends StationServerSupport {
    /**
     * The same long press both adds and removes, so calling this twice on one station undoes the
     * mark; waitLoaded covers the list reload that follows the confirm.
     */
    private void toggleFavourite(String name) {
        itemView(positionOf(name)).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitLoaded();
    }

    private Station shown(String name) {
        return (Station) items().get(positionOf(name));
    }

    @Test
    public void aLongPressAddsAFavouriteThatTheViewShowsAndARelaunchKeeps() {
        launch();
        toggleFavourite("Amed Folk");
        assertEquals("Added Amed Folk to Favourite", lastToast());
        view(R.id.img_favourite).performClick();
        waitLoaded();
        assertEquals(List.of("Amed Folk"), names());
        assertEquals("FAVOURITE", ((TextView) view(R.id.txt_title)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.img_back).getVisibility());
        controller.pause().stop().destroy();

        launch();
        // After the activity is rebuilt, each Station's favourite field comes back from storage: 1
        // for the marked station, 0 for an unmarked one.
        assertEquals(1, shown("Amed Folk").favourite);
        assertEquals(0, shown("Botan Sound").favourite);
    }

    @Test
    public void removingAFavouriteInsideTheViewDropsIt() {
        launch();
        toggleFavourite("Amed Folk");
        toggleFavourite("Cudi Radio");
        view(R.id.img_favourite).performClick();
        waitLoaded();
        // Compared as a set because the order of the two favourites is not what this test checks.
        assertEquals(Set.of("Cudi Radio", "Amed Folk"), new HashSet<>(names()));
        toggleFavourite("Cudi Radio");
        assertEquals("Removed Cudi Radio from Favourite", lastToast());
        assertEquals(List.of("Amed Folk"), names());
    }

    @Test
    public void withNoFavouritesTheHintIsShownAndTheListStays() {
        launch();
        view(R.id.img_favourite).performClick();
        waitLoaded();
        assertEquals("FAVOURITE", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // All 12 stub stations remain, so an empty favourites view shows the hint dialog and
        // leaves the full list in place.
        assertEquals(12, names().size());
    }

    @Test
    public void theDatabaseKeepsFavouritesByLink() {
        RadioDatabase database = RadioDatabase.getInstance(context);
        database.openDatabase();
        database.insertFavourite("http://a");
        database.insertFavourite("http://b");
        database.insertFavourite("http://a");
        assertEquals(Set.of("http://a", "http://b"), new HashSet<>(database.getFavouriteLinks()));
        database.updateFavourite("http://b", 0);
        assertEquals(List.of("http://a"), database.getFavouriteLinks());
        database.deleteFavourite("http://a");
        database.updateFavourite("http://a", 1);
        database.closeDatabase();
        database.openDatabase();
        // The update on an already deleted link does not bring it back, and the empty result holds
        // after a close and reopen.
        assertTrue(database.getFavouriteLinks().isEmpty());
        database.closeDatabase();
    }
}
