package com.zenraro.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.zenraro.radio.kurdish.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

public class LaunchTest extends StationServerSupport {
    private List<String> genreMenu() {
        view(R.id.img_category).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void launchShowsTheStationsAndTheGenreMenu() {
        launch();
        assertEquals(12, names().size());
        assertEquals("Dengê Welat", names().get(0));
        assertEquals(List.of("- ALL RADIO STATIONS [ 12 ]", "OTHER RADIO", "KURDISH POP", "NEWS", "FOLK",
                "AVAILABLE RADIO", "SORT BY  A-Z", "FAV RADIO"), genreMenu());
        assertEquals(View.GONE, view(R.id.txt_message).getVisibility());
    }
}
