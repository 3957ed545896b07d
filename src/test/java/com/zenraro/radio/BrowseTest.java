package com.zenraro.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.zenraro.radio.kurdish.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

public class BrowseTest extends StationServerSupport {
    @Test
    public void searchFiltersNamesCaseInsensitivelyAndCloseBringsBackAll() {
        launch();
        view(R.id.img_search).performClick();
        assertEquals(View.VISIBLE, view(R.id.layout_search).getVisibility());
        ((EditText) view(R.id.edt_search)).setText("RADIO");
        assertEquals(List.of("Radio Newroz", "Cudi Radio"), names());
        ((EditText) view(R.id.edt_search)).setText("");
        assertEquals(12, names().size());
        ((EditText) view(R.id.edt_search)).setText("zagros");
        assertEquals(List.of("Zagros News"), names());
        view(R.id.img_close).performClick();
        assertEquals(12, names().size());
        assertEquals("- ALL RADIO STATIONS [ 12 ]", ((TextView) view(R.id.txt_title)).getText().toString());
    }

    @Test
    public void theGenreMenuFiltersSortsAndBackReturnsToAll() {
        launch();
        view(R.id.img_category).performClick();
        pickMenuItem("NEWS");
        waitLoaded();
        assertEquals(List.of("Zagros News", "Cudi Radio"), names());
        assertEquals("NEWS", ((TextView) view(R.id.txt_title)).getText().toString());

        view(R.id.img_category).performClick();
        pickMenuItem("AVAILABLE RADIO");
        waitLoaded();
        assertEquals(List.of("Dengê Welat", "Zagros News", "Cudi Radio", "Xoşnav FM", "Kurdish Dictionary"), names());

        view(R.id.img_category).performClick();
        pickMenuItem("SORT BY  A-Z");
        waitLoaded();
        assertEquals(List.of("Amed Folk", "Best Of Sorted", "Botan Sound", "Cudi Radio", "Dengê Welat", "Erbil Classic",
                "Hawler FM", "Kurdish Dictionary", "My Recordings", "Radio Newroz", "Xoşnav FM", "Zagros News"), names());

        view(R.id.img_back).performClick();
        assertEquals(12, names().size());
        assertEquals("Dengê Welat", names().get(0));
    }

    @Test
    public void viewAndNightModesKeepTheShownStations() {
        launch();
        view(R.id.img_category).performClick();
        pickMenuItem("FOLK");
        waitLoaded();
        List<String> folk = names();
        view(R.id.layout_mode).performClick();
        assertTrue(!(recycler().getLayoutManager() instanceof GridLayoutManager));
        assertEquals(folk, names());
        view(R.id.layout_privacy).performClick();
        assertEquals(folk, names());
        int night = activity.getColor(R.color.night_item);
        assertEquals(night, ((ColorDrawable) itemView(0).getBackground()).getColor());
        view(R.id.layout_mode).performClick();
        assertTrue(recycler().getLayoutManager() instanceof GridLayoutManager);
        view(R.id.layout_privacy).performClick();
        assertEquals(activity.getColor(R.color.day_item), ((ColorDrawable) itemView(0).getBackground()).getColor());
        assertEquals(folk, names());
    }

    @Test
    public void theVolumeBarSetsTheMusicVolume() {
        launch();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ((SeekBar) view(R.id.sb_volume)).setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theRateMenuOpensTheStoreSharesAndMails() {
        launch();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clearNextStartedActivities();
        view(R.id.layout_rate).performClick();
        pickMenuItem("GO TO FIVE STARS");
        assertEquals("market://details?id=com.zenraro.radio.kurdish", shadow.getNextStartedActivity().getDataString());

        view(R.id.layout_rate).performClick();
        pickMenuItem("SHARE ON SOCIAL NETWORKS");
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.zenraro.radio.kurdish", share.getStringExtra(Intent.EXTRA_TEXT));

        view(R.id.layout_rate).performClick();
        pickMenuItem("CONTACT US");
        assertEquals(null, shadow.getNextStartedActivity());
        assertEquals("No Email on Device", lastToast());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        view(R.id.layout_rate).performClick();
        pickMenuItem("CONTACT US");
        Intent mail = shadow.getNextStartedActivity();
        assertEquals("[FEEDBACK] Kurdish Radio", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void tappingAPromotedAppOpensItsStorePage() {
        launch();
        clickItem("Kurdish Dictionary");
        assertEquals("market://details?id=com.example.dictionary", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
