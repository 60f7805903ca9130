package com.valdario.dozi;

import static android.media.MediaMetadataRetriever.*;

import android.app.Application;
import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The start: does the host's part under Robolectric. It launches the launcher screen, or the
 * one that -Dscreen names (409167be65, e1fd447151, e3766c211c or f9cd718877), runs the services
 * the screen starts, prints the track titles on screen, taps the first track and prints dialog 2.
 *
 *   mvn -q test -Pstart
 *   mvn -q test -Pstart -Dscreen=e1fd447151
 *
 * The tracks' files are not on this machine: Robolectric's ShadowMediaMetadataRetriever stands
 * in for the first track's file and gives its tags (set below); the others read as files
 * without tags, so their dialog shows the track's own data.
 */
@RunWith(RobolectricTestRunner.class)
public class DoziStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String screenName = System.getProperty("screen", "").trim();
        Intent launch = screenName.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(app, screenClass(screenName));

        String firstFile = app.getResources().getStringArray(R.array.playlist_files)[0];
        ShadowMediaMetadataRetriever.addMetadata(firstFile, METADATA_KEY_TITLE, "Morning Walk (field recording)");
        ShadowMediaMetadataRetriever.addMetadata(firstFile, METADATA_KEY_ARTIST, "Dozi Sound Walks");
        ShadowMediaMetadataRetriever.addMetadata(firstFile, METADATA_KEY_ALBUM, "Outdoors");
        ShadowMediaMetadataRetriever.addMetadata(firstFile, METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(firstFile, METADATA_KEY_DURATION, "754000");
        ShadowMediaMetadataRetriever.addMetadata(firstFile, METADATA_KEY_MIMETYPE, "audio/mpeg");
        ShadowMediaMetadataRetriever.addMetadata(firstFile, METADATA_KEY_BITRATE, "192000");

        ScreenHost host = new ScreenHost();
        @SuppressWarnings("unchecked")
        Class<? extends PlayerScreen> type =
                (Class<? extends PlayerScreen>) Class.forName(launch.getComponent().getClassName());
        PlayerScreen screen = host.open(launch, type);

        System.out.println();
        System.out.println("Dozi: " + type.getSimpleName() + " (services run: " + host.actionsRun + ")");
        List<String> titles = ScreenHost.titles(screen);
        for (String title : titles) System.out.println("  [" + title + "]");
        if (titles.isEmpty()) throw new AssertionError("the screen shows no tracks");

        System.out.println("Tap [" + titles.get(0) + "]: dialog 2 says");
        for (String line : ScreenHost.tapForInfo(screen, 0).split("\n")) System.out.println("  " + line);
        System.out.println();
        host.closeAll();
    }

    private static Class<?> screenClass(String name) {
        try {
            return Class.forName("com.valdario.dozi.Audioplayer_1589485834_" + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("-Dscreen=" + name
                    + ": no such screen; use 409167be65, e1fd447151, e3766c211c or f9cd718877");
        }
    }
}
