/*
 * Runs the same checks over four player screens, each paired with the name of the field it keeps
 * its lookup error in. A ScreenHost opens each screen under Robolectric, runs the services the
 * screen starts and waits for its lookups, so every test begins on a settled screen. Tests then
 * check which service actions ran, the text of the grid cells, the track info dialog, the grid's
 * span count, and the error field, which is read by reflection. Tag data and read failures are
 * registered on ShadowMediaMetadataRetriever before a screen opens, so that the lookups run at
 * start see them.
 */
package com.valdario.dozi;

import static android.media.MediaMetadataRetriever.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The four jobs of issue 5 on each player screen, then the lookup error paths. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The test name is {0}, the short id. Each row gives that id, the screen class, and the name
     * of the field declared on that class that holds its lookup error.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return asList(new Object[][] {
            {"409167be65", Audioplayer_1589485834_409167be65.class, "lookupErrorMessage"},
            {"e1fd447151", Audioplayer_1589485834_e1fd447151.class, "failedLookup"},
            {"e3766c211c", Audioplayer_1589485834_e3766c211c.class, "lookupMessage"},
            {"f9cd718877", Audioplayer_1589485834_f9cd718877.class, "lastError"},
        });
    }

    private final Class<? extends PlayerScreen> screen;
    /**
     * The error field has a different name on each screen, so lookupError looks it up by this
     * name.
     */
    private final String errorField;
    /**
     * JUnit builds a new test instance for each test, so actionsRun and the list of opened screens
     * start empty.
     */
    private final ScreenHost host = new ScreenHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests index these arrays up to 2.
     */
    private final String[] files = app.getResources().getStringArray(R.array.playlist_files);
    private final String[] titles = app.getResources().getStringArray(R.array.playlist_titles);

    public PlayerScreenTest(String name, Class<? extends PlayerScreen> screen, String errorField) {
        this.screen = screen;
        this.errorField = errorField;
    }

    @After
    public void close() {
        // closeAll also clears its list, so screens a test already closed are not closed a second
        // time.
        host.closeAll();
    }

    // 1. the playlist appears, expanded from the arrays and saved on the first start, loaded on the next
    @Test
    public void opensThePlaylist() {
        PlayerScreen first = host.open(screen);
        // open clears actionsRun, so the list holds only this start's services: LOAD first, then
        // EXPAND because no saved file existed yet.
        assertEquals(asList("LOAD", "EXPAND"), host.actionsRun);
        assertEquals(asList(titles), ScreenHost.titles(first));
        // The expanded playlist is written to the app's files directory under the screen's own
        // file name.
        assertTrue(new File(app.getFilesDir(), PlayerScreen.playlistFileName(screen)).isFile());
        Playlist expanded = first.currentPlaylist();
        host.closeAll();

        // This time the saved file exists, so only LOAD runs.
        PlayerScreen next = host.open(screen);
        assertEquals(asList("LOAD"), host.actionsRun);
        assertEquals(asList(titles), ScreenHost.titles(next));
        // A different object with the same titles shows the playlist was read back from the file
        // rather than kept in memory.
        assertNotSame(expanded, next.currentPlaylist());
        assertEquals(files[2], next.currentPlaylist().tracks.get(2).path);
    }

    // 2. a tap shows the tags, or the track's own data when its file has none or isn't there
    @Test
    public void tapShowsTrackInfo() {
        // Track 0 has tags, reading track 2 throws, and track 1 has nothing registered, so tracks
        // 1 and 2 must both fall back to their own data.
        tags(files[0], "Tagged Walk", "Ann Artist", "Field Notes");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[2]), new IllegalArgumentException("no file"));
        PlayerScreen s = host.open(screen);

        String tagged = ScreenHost.tapForInfo(s, 0);
        assertTrue(tagged, tagged.contains(titles[0]));
        assertTrue(tagged, tagged.contains("Artist: Ann Artist"));
        assertTrue(tagged, tagged.contains("Album: Field Notes"));
        // No "Artist" line means no tag was shown for these tracks.
        for (int track : new int[] {1, 2}) {
            String own = ScreenHost.tapForInfo(s, track);
            assertTrue(own, own.contains(titles[track]));
            assertFalse(own, own.contains("Artist"));
        }
    }

    @Test
    public void noAnswerInTimeShowsTheTracksOwnData() {
        tags(files[0], "Tagged Walk", "Ann Artist", "Field Notes");
        PlayerScreen s = host.open(screen);
        // The new lookup's task handler does nothing with each task, so no answer ever comes back.
        s.lookup.close();
        s.lookup = new TrackLookup(task -> {}); // never answers
        ScreenHost.tap(s, 0);
        // While the lookup waits, the progress dialog shows and the track info dialog does not
        // yet.
        assertTrue(shadowOf(s).getDialogById(PlayerScreen.DIALOG_GETTING_TRACK_INFO).isShowing());
        assertNull(ScreenHost.trackInfoDialog(s));
        // Moving the main looper's clock on by exactly the timeout is enough for the fallback to
        // fire and show the track's own data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerScreen.TRACK_INFO_TIMEOUT_MILLIS));
        String own = String.valueOf(shadowOf(ScreenHost.trackInfoDialog(s)).getMessage());
        assertTrue(own, own.contains(titles[0]));
        assertFalse(own, own.contains("Ann Artist"));
    }

    // 3. a looked-up title fills a track that has none; a lookup error is kept
    @Test
    public void lookupFillsTitlesAndKeepsErrors() throws Exception {
        // Only LOAD runs at this start because a saved file exists; the lookups that follow fill
        // in the empty title and record the failure for the missing file.
        tags("/music/untitled.mp3", "Found By Tags", "", "");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/gone.mp3"), new IllegalArgumentException("no file"));
        save(new AudioItem("/music/untitled.mp3", "", "d", "audio/mpeg"), new AudioItem("/music/gone.mp3", "Gone", "d", "audio/mpeg"));
        PlayerScreen s = host.open(screen);
        assertEquals(asList("LOAD"), host.actionsRun);
        // The grid shows the looked-up title in place of the empty one, while "Gone" keeps its
        // own.
        assertEquals(asList("Found By Tags", "Gone"), ScreenHost.titles(s));
        // The found title is written into the playlist's track as well, not only into the cell.
        assertEquals("Found By Tags", s.currentPlaylist().tracks.get(0).title);
        // The stored error is the screen's own wording with the path, not the exception's message.
        assertEquals("No file at /music/gone.mp3", lookupError(s));
    }

    // 4. the grid's column count follows its width
    @Test
    public void gridColumnsFollowTheWidth() {
        PlayerScreen upright = host.open(screen);
        // The default qualifiers give a reference width of 320 and no adjustment, so the grid
        // keeps the base count of 2.
        assertEquals(320, DisplayUtils.getReferenceWidthPixels(upright));
        assertFalse(DisplayUtils.shouldAdjustColumns(upright));
        assertEquals(2, ((GridLayoutManager) upright.grid.getLayoutManager()).getSpanCount());
        host.closeAll();

        // The new qualifiers apply to screens opened from here on.
        RuntimeEnvironment.setQualifiers("w900dp-h400dp");
        PlayerScreen wide = host.open(screen);
        // With a reference of 400 and the base 2 columns, a column is 200 px; 900 / 4 = 225 is 25
        // away and 900 / 5 = 180 is 20 away, so 5 is the nearest count.
        assertEquals(400, DisplayUtils.getReferenceWidthPixels(wide));
        assertTrue(DisplayUtils.shouldAdjustColumns(wide));
        // columns nearest the 400 / 2 px of the base count: 900 / 5 = 180
        assertEquals(5, ((GridLayoutManager) wide.grid.getLayoutManager()).getSpanCount());
        // attached again, it counts from the base count once more
        ViewGroup parent = (ViewGroup) wide.grid.getParent();
        // Removing and adding the grid detaches it and attaches it again.
        parent.removeView(wide.grid);
        parent.addView(wide.grid);
        assertEquals(5, ((GridLayoutManager) wide.grid.getLayoutManager()).getSpanCount());
    }

    // error paths: a file that is there but can't be read (-3) keeps its error, and a tap toasts
    @Test
    public void readFailureIsKeptAndToasts() throws Exception {
        // A real file is written so the path exists; the registered exception then yields "Unable
        // to read" rather than "No file at".
        File broken = new File(app.getFilesDir(), "broken.mp3");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[] {1, 2, 3});
        }
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalStateException("bad header"));
        save(new AudioItem(broken.getPath(), "Broken", "d", "audio/mpeg"));
        PlayerScreen s = host.open(screen);
        // The error joins the path and the exception's message.
        assertEquals("Unable to read " + broken.getPath() + ": bad header", lookupError(s));

        // The tap's lookup fails again, and await idles the looper until a toast appears.
        ScreenHost.tap(s, 0);
        assertTrue(ScreenHost.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getDialogById(PlayerScreen.DIALOG_GETTING_TRACK_INFO)); // removed
        assertNull(ScreenHost.trackInfoDialog(s));
    }

    @Test
    public void trackWithoutAPathIsNoFile() throws Exception {
        // An empty path gives the "no file" error, yet a tap still shows the track's own title.
        save(new AudioItem("", "Nowhere", "d", "audio/mpeg"));
        PlayerScreen s = host.open(screen);
        assertEquals("The track has no file", lookupError(s));
        String own = ScreenHost.tapForInfo(s, 0);
        assertTrue(own, own.contains("Nowhere"));
    }

    private static void tags(String path, String title, String artist, String album) {
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, album);
    }

    /** Saves the screen's playlist file, so that its start loads these tracks. */
    private void save(AudioItem... tracks) throws IOException {
        // The screen's fixed id and name are used, so the saved file loads as the screen's own
        // playlist.
        Playlist playlist = new Playlist(PlayerScreen.PLAYLIST_ID, PlayerScreen.PLAYLIST_NAME);
        playlist.tracks.addAll(asList(tracks));
        // This is the same file name and directory that opensThePlaylist checks after expanding.
        new Playlist.PlaylistLoader(playlist).save(app, PlayerScreen.playlistFileName(screen));
    }

    private String lookupError(PlayerScreen s) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on the screen class itself; no setAccessible
        // call is made, so the field must be reachable from this package.
        return (String) screen.getDeclaredField(errorField).get(s);
    }
}
