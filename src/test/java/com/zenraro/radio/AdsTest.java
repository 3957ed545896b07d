package com.zenraro.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.zenraro.radio.kurdish.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AdsTest extends StationServerSupport {
    private View banner() {
        return ((ViewGroup) view(R.id.layout_bottom)).getChildAt(0);
    }

    private List<Integer> adPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items().size(); i++) if (items().get(i) instanceof NativeAd) positions.add(i);
        return positions;
    }

    private String stations(int count) {
        StringBuilder json = new StringBuilder("0[");
        for (int i = 0; i < count; i++) json.append(i == 0 ? "" : ",").append("{\"name\": \"S").append(i).append("\", \"link\": \"l").append(i).append("\"}");
        return json.append("]").toString();
    }

    /** Waits for the native ad that the app loads ten seconds after the list is shown. */
    private void waitForNativeAd() {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        waitUntil(() -> !adPositions().isEmpty());
    }

    @Test
    public void theBannerAndNativeAdsShowWhenTheListAllowsThem() {
        launch();
        assertTrue(banner() instanceof AdView);
        assertEquals(View.VISIBLE, banner().getVisibility());
        // The ad goes into the shown list on the main thread, the one the adapter reads it on.
        List<Thread> inserting = new ArrayList<>();
        ReflectionHelpers.setField(recycler().getAdapter(), "items", new ArrayList<Object>(items()) {
            @Override
            public void add(int index, Object item) {
                inserting.add(Thread.currentThread());
                super.add(index, item);
            }
        });
        waitForNativeAd();
        assertEquals(List.of(Looper.getMainLooper().getThread()), inserting);
        assertEquals(List.of(5), adPositions());
        assertTrue(((TextView) itemView(5)).getText().toString().startsWith("Sponsored"));

        view(R.id.img_category).performClick();
        pickMenuItem("FOLK");
        waitLoaded();
        assertEquals(List.of(1), adPositions());
    }

    @Test
    public void withAdsHiddenNothingLoads() throws Exception {
        launch(serve("1" + stations(12).substring(1)));
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals(View.GONE, banner().getVisibility());
        assertTrue(adPositions().isEmpty());
    }

    @Test
    public void theFifthTapShowsTheHintThenTheInterstitial() {
        AppPrefs.putInt(context, "number_click", 5);
        launch();
        Object interstitial = ReflectionHelpers.getField(activity, "interstitialAd");
        InterstitialAdListener listener = ReflectionHelpers.getField(interstitial, "listener");
        List<String> calls = new ArrayList<>();
        ReflectionHelpers.setField(interstitial, "listener", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{InterstitialAdListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.invoke(listener, args);
                }));
        // No interstitial is loaded before one is due: the first due tap loads it, the next shows it.
        clickItem("Amed Folk");
        assertEquals(5, AppPrefs.getInt(context, "number_click"));
        clickItem("Amed Folk");
        assertEquals(View.VISIBLE, view(R.id.layout_ad_hint).getVisibility());
        assertEquals(0, AppPrefs.getInt(context, "number_click"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("5", ((TextView) view(R.id.txt_5)).getText().toString());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, view(R.id.layout_ad_hint).getVisibility());
        assertTrue(calls.contains("onInterstitialDisplayed"));
    }

    @Test
    public void aListIsInjectedOnceAndNotAtAllWithAdsDisabled() throws Exception {
        Map<Integer, List<Integer>> expected = Map.of(7, List.of(1), 60, List.of(5, 26, 49));
        for (int count : expected.keySet()) {
            launch(serve(stations(count)));
            waitForNativeAd();
            view(R.id.img_category).performClick();
            pickMenuItem("- ALL RADIO STATIONS [ " + count + " ]");
            waitLoaded();
            assertEquals(expected.get(count), adPositions());
            controller.pause().stop().destroy();
        }

        AppPrefs.putBoolean(context, "is_ads_disable", true);
        launch();
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(adPositions().isEmpty());
    }
}
