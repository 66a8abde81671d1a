/*
 * Robolectric base test that launches a playlist screen through its activity controller and drives
 * it the way a user would, by row taps, view clicks, options menu items and context menu entries.
 * It then checks the outcome on the AudioService and AudioCacheService instances that the
 * ScreenHost holds, and on broadcasts from the screen's playlist manager service. Every action is
 * followed by settle(), so assertions see finished work rather than queued work. AsyncTasks run
 * inline through an overriding executor that counts them in tasks. The arrays, the action prefix
 * and the manager class are all derived from the screen class's simple name, which each subclass
 * passes to the constructor.
 */
package net.quatalor.shariah;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.quatalor.shariah.stubs.MediaHost;
import net.quatalor.shariah.stubs.MediaStoreProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The jobs of a playlist screen, each run through the screen as the app starts it: the host's
 * services (ScreenHost) and the media-host stand-in behind the track arrays. A screen's test
 * extends this with its class and the facts in which it differs; the rest (arrays, manager) is
 * found by the screen's name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest {
    /**
     * The test's Robolectric application. Every resource in these tests is looked up by name
     * through it, so a missing array or string fails at lookup time.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    private final Class<? extends AndromoActivity> screenClass;
    /**
     * The manager's action prefix, which tests complete with EXPAND, SAVE, LOAD or CANCEL.
     * runManager also derives the broadcast prefix from it by replacing the trailing "action.".
     */
    private final String prefix;
    /**
     * Created anew for every test. run() does work the screen queued, ran records the actions it
     * was handed in order, and audio and cache hold the two services whose instances the tests
     * inspect.
     */
    protected ScreenHost host;
    /**
     * Both this field and screen are replaced by restart() and by controller.recreate(), so a test
     * that relaunches must read them again rather than keep old references.
     */
    protected ActivityController<? extends AndromoActivity> controller;
    protected AndromoActivity screen;
    /** Background tasks the screen started (track info, cache sync); they run at once. */
    private int tasks;

    /**
     * For a screen class named X, the prefix becomes
     * "net.quatalor.shariah.X.PlaylistManager.action.".
     */
    protected AudioScreenTest(Class<? extends AndromoActivity> screenClass) {
        this.screenClass = screenClass;
        this.prefix = "net.quatalor.shariah." + screenClass.getSimpleName() + ".PlaylistManager.action.";
    }

    /** False for a screen whose ringtone, notification and alarm entries are switched off. */
    protected boolean soundsEnabled() {
        return true;
    }

    /** False for a screen whose first track does not start by itself on a fresh launch. */
    protected boolean startsPlaying() {
        return true;
    }

    /** What the menu's share says before anything was played; a screen may name no track. */
    protected String launchShareText() {
        // This reads the first row of the list, so it can only be called once the screen has
        // started.
        return "Listening to " + item(0).title;
    }

    /** False for a screen whose list is built from its arrays, with no feed to expand. */
    protected boolean expandable() {
        return true;
    }

    @Before
    public void startScreen() throws Exception {
        // The executor is installed before the host and screen exist, so tasks the screen starts
        // during setup also run at once on the calling thread. Tests reset tasks to 0 just before
        // an action so that they count only the lookups that action started.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks++;
            task.run();
        });
        // settle() uses the host, so it has to exist before start() runs.
        host = new ScreenHost();
        start();
    }

    /**
     * The support LocalBroadcastManager outlives a test's application, so a screen left open
     * would take the next test's broadcasts (and change the lists it shares with that test).
     */
    @After
    public void closeScreen() {
        // The activity goes through pause, stop and destroy in lifecycle order, so it unregisters
        // before the services it is bound to are destroyed below.
        controller.pause().stop().destroy();
        // the host's services and the cache registry go with the test's application
        host.audio.destroy();
        host.cache.destroy();
        // This runs only after the cache service has been destroyed, so nothing registers the
        // cache file name again afterwards.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void start() throws Exception {
        // setup() takes the activity through create, start, resume and becoming visible. settle()
        // then finishes the work those steps queued.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        settle();
    }

    /**
     * The old screen is fully destroyed and settled before a new one is built, so whatever the new
     * launch shows (modes, saved list) must come from what was persisted. The host is kept, so
     * host.ran spans both launches unless the test clears it.
     */
    protected void restart() throws Exception {
        controller.pause().stop().destroy();
        settle();
        start();
    }

    /** Runs what the screen started and lets tracks get ready (10 ms). */
    private void settle() throws Exception {
        // The host runs on both sides of the idle. The first run does work the action queued, the
        // 20 ms idle fires delayed main-thread messages such as the 10 ms readiness, and the
        // second run does work those messages queued.
        host.run();
        ShadowLooper.idleMainLooper(20, MILLISECONDS);
        host.run();
    }

    private AudioService audio() {
        return host.audio.get();
    }

    private RecyclerView list() {
        // The decor is laid out at 480×1600 on every call so the RecyclerView binds rows for the
        // current data. findViewHolderForAdapterPosition gives null for a row that was not laid
        // out, so only rows that fit are reachable by tap or rowText.
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 1600);
        return screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((TrackListAdapter) list().getAdapter()).getItem(position);
    }

    /** The first row whose uri is of the type, on the HTML host or not. */
    private int row(AudioItem.TrackType type, boolean htmlHost) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            // A row counts as being on the HTML host when its uri contains ":" followed by
            // HTML_PORT and "/", that is, when it points at that port.
            if (item(i).type == type && item(i).uri.contains(":" + MediaHost.HTML_PORT + "/") == htmlHost) {
                return i;
            }
        }
        // A screen without a row of the requested kind fails the test here instead of with an
        // index error later.
        throw new AssertionError("no " + type + " row");
    }

    /** Title and state, as the row shows them. */
    private String rowText(int position) {
        View row = list().findViewHolderForAdapterPosition(position).itemView;
        String state = ((TextView) row.findViewById(R.id.row_state)).getText().toString();
        // For example, a playing track titled "A" reads "A | Playing", and a row with an empty
        // state reads just "A".
        return ((TextView) row.findViewById(R.id.row_title)).getText() + (state.isEmpty() ? "" : " | " + state);
    }

    private void tap(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    private void click(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        settle();
    }

    private void menu(int itemId) throws Exception {
        // The shadow routes the click through the activity's options item handling, just as a tap
        // on the toolbar menu would.
        shadowOf(screen).clickMenuItem(itemId);
        settle();
    }

    /** The row's context menu, opened by a long press. */
    private ContextMenuBuilder contextMenu(int position) {
        // The long press must be consumed. The menu it built is then read from the window's
        // private mContextMenu field by reflection.
        assertTrue(list().findViewHolderForAdapterPosition(position).itemView.performLongClick());
        return ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
    }

    /**
     * The context menu entries are told apart only by group id. As these tests use them, 1–3 set
     * sounds, 4 shares, 6 shows track info, 11 downloads and plays, 12 downloads, 13 cancels a
     * download, 18 clears progress and 19 deletes.
     */
    private List<Integer> groups(int position) {
        ContextMenuBuilder menu = contextMenu(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        // The menu is closed so that the next long press builds a fresh one from the row's current
        // state.
        menu.close();
        return groups;
    }

    /** Chooses the group's entry of the row's context menu, or sends it when the menu lacks it. */
    private void choose(int position, int group, boolean run) throws Exception {
        ContextMenuBuilder menu = contextMenu(position);
        MenuItem entry = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                entry = menu.getItem(i);
            }
        }
        menu.performItemAction(entry != null ? entry : menu.add(group, position, 0, "?"), 0);
        if (run) {
            settle();
        }
    }

    private String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A hidden view reads as "", so an assertion of "" covers both an empty view and one that
        // is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private Object tint(int viewId) {
        // Color filters are compared by equality. An active indicator is expected to share the
        // play button's filter, and an inactive one to keep the filter it had at launch.
        return ((ImageView) screen.findViewById(viewId)).getColorFilter();
    }

    private String shared() {
        // This takes the next started activity out of the shadow's queue, so successive calls see
        // successive shares. It also asserts that the activity is a send intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Dialog trackInfo(int position) throws Exception {
        // tasks is reset here, before choosing entry 6, so the caller can assert how many lookups
        // this one opening started.
        tasks = 0;
        choose(position, 6, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The titles the arrays give, each feed replaced by the titles of its items. */
    private List<String> arrayTitles() throws Exception {
        String name = screenClass.getSimpleName();
        String[] files = array(name + "_track_files");
        String[] titles = array(name + "_track_titles");
        String[] types = array(name + "_track_types");
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (!types[i].equalsIgnoreCase("feed")) {
                expected.add(titles[i]);
                continue;
            }
            try (InputStream in = new URL(files[i]).openStream()) {
                Matcher m = Pattern.compile("<item><title>(.*?)</title>").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                while (m.find()) {
                    expected.add(m.group(1));
                }
            }
        }
        return expected;
    }

    private String[] array(String name) {
        // getIdentifier gives 0 for an unknown name, and getStringArray(0) throws
        // Resources.NotFoundException, so a missing array fails here.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name, "array", app.getPackageName()));
    }

    @Test
    public void listShowsTheTracks() throws Exception {
        List<String> expected = arrayTitles();
        // Feed entries are counted by their items rather than as one entry each, so a feed with
        // three items adds three rows.
        assertEquals(expected.size(), list().getAdapter().getItemCount());
        for (int i = 0; i < expected.size(); i++) {
            // the first track starts by itself on a fresh launch
            assertEquals(expected.get(i) + (i == 0 && startsPlaying() ? " | Playing" : ""), rowText(i));
        }
        Toolbar toolbar = screen.findViewById(R.id.andromo_toolbar);
        assertEquals(app.getString(app.getResources().getIdentifier(screenClass.getSimpleName() + "_activity_title",
                "string", app.getPackageName())), toolbar.getTitle());
        // no parent screen: no Up; the list starts below the bar
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        int[] bar = new int[2];
        int[] rows = new int[2];
        toolbar.getLocationInWindow(bar);
        list().getLocationInWindow(rows);
        // The toolbar must have a height, and its bottom must not sit below the top of the list.
        assertTrue(toolbar.getHeight() > 0 && bar[1] + toolbar.getHeight() <= rows[1]);
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        // The first URL row that is not on the HTML host is used, so the test works whatever order
        // a screen's arrays give.
        int url = row(AudioItem.TrackType.URL, false);
        tap(url);
        assertTrue(audio().isPlaying());
        assertEquals(item(url).uri, audio().getCurrentItem().uri);
        assertEquals(item(url).title, text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(item(url).title + " | Playing", rowText(url));
        // Row 0 no longer shows a state, because the tap moved the current track to the URL row.
        assertEquals(item(0).title, rowText(0));
    }

    @Test
    public void pauseStopNextPreviousAndSeek() throws Exception {
        int url = row(AudioItem.TrackType.URL, false);
        tap(url);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(item(url).title + " | Paused", rowText(url));
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(item(url).uri, audio().getCurrentItem().uri);

        click(R.id.next);
        // This assumes another row follows the URL row, since next is expected to move exactly one
        // row down.
        assertEquals(item(url + 1).uri, audio().getCurrentItem().uri);
        assertEquals(item(url + 1).title, text(screen.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        assertEquals(item(url).uri, audio().getCurrentItem().uri);

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's values are milliseconds. Seeking to 13000 shows as "0:13" below.
        assertEquals(30000, bar.getMax());
        // The listener is called directly with fromUser set to true, as a drag by the user would
        // call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 13000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(13000, audio().getCurrentPosition());
        assertEquals("0:13", text(screen.getWindow().getDecorView(), R.id.time_current));

        menu(R.id.stop);
        assertTrue(audio().isStopped());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKept() throws Exception {
        // This is the shuffle indicator's tint at launch, before shuffle is switched on, and it
        // serves as the reference for any inactive indicator.
        Object inactive = tint(R.id.indicator_shuffle);
        assertNotEquals(tint(R.id.play), inactive);
        menu(R.id.shuffle_mode_on);
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
        // Clicking the indicator toggles the mode and announces the new one in a toast: here off,
        // then on again, so shuffle is on at the restart.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, tint(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // The repeat indicator cycles one track → all tracks → off, and the icon changes between
        // the repeat-one and repeat drawables.
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, tint(R.id.indicator_repeat));
        // Repeat is left at all tracks before the restart, so the checks below prove that both
        // modes outlived the destroyed screen.
        menu(R.id.repeat_mode_all);

        restart();
        Toolbar toolbar = screen.findViewById(R.id.andromo_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    }

    private int repeatIcon() {
        // This is the resource id the indicator's current drawable was created from, which tells
        // the two repeat icons apart.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void refreshExpandsTheFeedAndTheNextStartLoadsTheSavedList() throws Exception {
        List<String> expected = arrayTitles();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.andromo_toolbar)).getMenu().findItem(R.id.refresh);
        if (!expandable()) {
            // a list built from the arrays: no refresh, and its manager is never asked
            assertEquals(null, refresh);
            restart();
            assertEquals(expected.size(), list().getAdapter().getItemCount());
            for (String action : host.ran) {
                // String.valueOf lets a null action in the list fail the assertion, with its value
                // as the message, instead of throwing.
                assertFalse(action, String.valueOf(action).startsWith(prefix));
            }
            return;
        }
        assertTrue(host.ran.contains(prefix + "EXPAND"));
        host.ran.clear();
        // The refresh item's action view stays expanded only until settle() finishes the
        // expansion, which shows the wait while the feed loads.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(prefix + "EXPAND", host.ran.get(0));
        assertEquals(expected.size(), list().getAdapter().getItemCount());

        host.ran.clear();
        // Leaving the screen saved the expanded list, and the new launch loads it. That is why
        // EXPAND is absent and the titles still match the feed's items.
        restart();
        assertTrue(host.ran.contains(prefix + "SAVE"));
        assertTrue(host.ran.contains(prefix + "LOAD"));
        assertFalse(host.ran.contains(prefix + "EXPAND"));
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), item(i).title);
        }
    }

    @Test
    public void goToTheCurrentTrack() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() throws Exception {
        // Before anything is tapped, the share text is whatever launchShareText gives. Once a
        // track plays, it is "Listening to <title> <uri>".
        menu(R.id.share);
        assertEquals(launchShareText(), shared());
        int url = row(AudioItem.TrackType.URL, false);
        tap(url);
        menu(R.id.share);
        assertEquals("Listening to " + item(url).title + " " + item(url).uri, shared());
        int stream = row(AudioItem.TrackType.STREAM, false);
        // Entry 4 shares the row it was opened on, not the current track, so the stream row's own
        // title and uri appear.
        choose(stream, 4, true);
        assertEquals("Listening to " + item(stream).title + " " + item(stream).uri, shared());
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() throws Exception {
        int stream = row(AudioItem.TrackType.STREAM, false);
        Dialog dialog = trackInfo(stream);
        // Opening the info for a stream starts exactly one background task, the status lookup.
        assertEquals(1, tasks);
        String[] status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).split("\n");
        assertEquals("The stream is online", status[0]);
        assertTrue(status[1], status[1].matches("Listeners: \\d+ \\(\\d+ unique\\)"));
        assertEquals("Maximum listeners: 32", status[3]);
        assertEquals("Bitrate: 64 kbit/s", status[4]);
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.title_text).matches(item(stream).title + "\n\n.+ tone"));
        assertEquals(item(stream).description, text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetOrOfNoTrack() throws Exception {
        int asset = row(AudioItem.TrackType.ASSET, false);
        // The transform names a file descriptor source by its offset, for example "asset@1234".
        // Computing the same key from the asset's start offset lets the metadata below be attached
        // to exactly what the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source;
        try (AssetFileDescriptor afd = app.getAssets().openFd(audio().getPlaylist().audioFolder + "/" + item(asset).uri)) {
            source = "asset@" + afd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Dialog dialog = trackInfo(asset);
        View info = dialog.getWindow().getDecorView();
        assertEquals(item(asset).title, text(info, R.id.title_text));
        assertEquals("The Bells", text(info, R.id.artist_text));
        assertEquals("Rings", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        // an asset that cannot be opened shows the track's own title and description
        dialog.dismiss();
        // (Robolectric prepares a managed dialog only when it creates it)
        screen.removeDialog(2);
        ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(asset).uri = "missing.wav";
        info = trackInfo(asset).getWindow().getDecorView();
        assertEquals(item(asset).title, text(info, R.id.title_text));
        assertEquals(item(asset).description, text(info, R.id.description_text));
        assertEquals("", text(info, R.id.artist_text));
        // with no track to look up, the wait ends with a toast
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        // (Robolectric's removeDialog forgets the dialog without dismissing it)
        assertEquals(null, shadowOf(screen).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Turned while an asset's track info is looked up, the screen looks it up again when Android
     * restores the wait, before the list has loaded (Robolectric restores no managed dialog, so
     * the test does what Android does).
     */
    @Test
    public void trackInfoIsLookedUpAgainWhenTheScreenIsRecreated() throws Exception {
        int asset = row(AudioItem.TrackType.ASSET, false);
        String title = item(asset).title;
        List<Runnable> held = new ArrayList<>();
        // From here on, tasks are held rather than run, so the lookup that entry 6 starts is still
        // pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        choose(asset, 6, true);
        controller.recreate();
        screen = controller.get();
        // Tasks queued by the old instance and by the new screen's creation are dropped, so held
        // then collects only what restoring the wait starts.
        held.clear();
        // onCreateDialog and onPrepareDialog are called for id 3 on the new screen, as Android
        // does when it restores a managed dialog.
        Dialog wait = ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onCreateDialog", ClassParameter.from(int.class, 3));
        ReflectionHelpers.callInstanceMethod(Activity.class, screen, "onPrepareDialog", ClassParameter.from(int.class, 3),
                ClassParameter.from(Dialog.class, wait), ClassParameter.from(Bundle.class, null));
        // Preparing the restored wait must queue exactly one lookup. Running it and settling then
        // shows the asset's info for the same title.
        assertEquals(1, held.size());
        held.get(0).run();
        settle();
        assertEquals(title, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    /**
     * When the cache service connects, the screen's CacheSyncTask sets its list's records right;
     * offline, a downloaded track whose file is there keeps its flag and plays from the file.
     */
    @Test
    public void cacheRecordsAreMadeRightWhenTheCacheServiceConnects() throws Exception {
        AudioCacheService cache = host.cache.get();
        Playlist list = audio().getPlaylist();
        int last = list.size() - 1;
        int url = row(AudioItem.TrackType.URL, false);
        // Entry 12 downloads the URL row's file, and stopping the screen lets the records below be
        // changed while it is in the background.
        choose(url, 12, true);
        controller.pause().stop();
        // none of the other files is there, and the last track does not play
        cache.setItemStatus(list.getUriAt(last), CacheItem.CacheState.PLAYING);
        cache.setItemFlag(list.getUriAt(0), true);
        cache.setItemStatus(list.getUriAt(2), CacheItem.CacheState.DOWNLOADED);
        // With no active network, the URL row must play from its downloaded file rather than
        // stream.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.restart().resume();
        // host.run() alone lets the sync task finish after the restart, before the records are
        // checked.
        host.run();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(list.getUriAt(last)).state);
        assertFalse(cache.isDownloaded(list.getUriAt(0)));
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(list.getUriAt(2)).state);
        assertTrue(cache.isDownloaded(item(url).uri));
        tap(url);
        assertTrue(audio().isPlaying());
        assertFalse(audio().isStreaming());
    }

    private Class<? extends Service> manager() throws Exception {
        // The manager is found by naming convention. For net.quatalor.shariah.X, it is
        // net.quatalor.shariah.X_PlaylistManager.
        return Class.forName(screenClass.getName() + "_PlaylistManager").asSubclass(Service.class);
    }

    /** Starts a new manager with the intents while its worker waits, then the status of each such broadcast. */
    private List<String> runManager(String broadcast, Intent... intents) throws Exception {
        List<String> statuses = new ArrayList<>();
        // This turns the action prefix into the broadcast action. For X with broadcast ERROR, the
        // result is "net.quatalor.shariah.X.PlaylistManager.broadcast.ERROR". The DEFAULT category
        // is added because a filter matches only when it lists every category the intent carries.
        IntentFilter filter = new IntentFilter(prefix.substring(0, prefix.length() - "action.".length()) + "broadcast." + broadcast);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("net.quatalor.shariah.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        ServiceController<? extends Service> service = Robolectric.buildService(manager()).create();
        // Services.worker gives the service's worker looper. Pausing it queues every start
        // command, with start ids 1, 2, … in order, before any of them is handled, so a later
        // intent can arrive before an earlier one has run.
        ShadowLooper worker = shadowOf(Services.worker(service.get()));
        worker.pause();
        for (int i = 0; i < intents.length; i++) {
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // The worker handles the queued intents, and the main looper then delivers the local
        // broadcasts they sent, before the service is destroyed.
        worker.idle();
        ShadowLooper.idleMainLooper();
        service.destroy();
        return statuses;
    }

    /** Gives the manager an empty list to expand, as a screen does; one built from its arrays never does. */
    private void giveTheManagerAList() throws Exception {
        // The empty list is named "<ScreenName>/playlist_1" and handed to every static method of
        // the manager that takes exactly one Playlist. setAccessible allows this even for private
        // methods.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = screenClass.getSimpleName() + "/playlist_1";
        for (Method set : manager().getDeclaredMethods()) {
            if (Modifier.isStatic(set.getModifiers()) && Arrays.equals(set.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                set.setAccessible(true);
                set.invoke(null, builder.build());
            }
        }
    }

    /** The expanded list reaches the audio service from the manager, with no screen to hand it on. */
    @Test
    public void anExpansionGivesTheAudioServiceTheExpandedList() throws Exception {
        giveTheManagerAList();
        // This AudioService is created with no screen bound, so any list it holds after the
        // expansion can only have come from the manager.
        ServiceController<AudioService> alone = Robolectric.buildService(AudioService.class).create();
        Intent expand = new Intent(prefix + "EXPAND");
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Each extra name is mapped to its array. For example, "TRACK_TYPES" becomes
            // "<ScreenName>_track_types" and "FILES" becomes "<ScreenName>_track_files".
            String name = screenClass.getSimpleName() + "_track_" + array.replace("TRACK_", "").toLowerCase();
            expand.putExtra("net.quatalor.shariah.PlaylistManager.extra." + array + "_RES_ID",
                    app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        assertEquals(1, runManager("PLAYLIST_EXPANDED", expand).size());
        assertEquals(arrayTitles().size(), alone.get().getPlaylist().size());
        alone.destroy();
    }

    /** A cancel that reaches the manager before its expansion runs ends it with one error. */
    @Test
    public void aCancelledExpansionIsReportedOnce() throws Exception {
        giveTheManagerAList();
        // EXPAND and CANCEL are queued together while the worker waits, so the cancel is in place
        // before the expansion runs. Exactly one error status must result.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), runManager("ERROR", new Intent(prefix + "EXPAND"), new Intent(prefix + "CANCEL")));
    }

    /** A saved file that is no list ends the load as an error, not as a load that never ends. */
    @Test
    public void aSavedFileThatIsNoListIsALoadError() throws Exception {
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            // A lone "{" is unterminated JSON, so parsing the saved file fails.
            out.write("{".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("ERROR_LOADING"), runManager("PLAYLIST_NOT_LOADED",
                new Intent(prefix + "LOAD").putExtra("net.quatalor.shariah.PlaylistManager.extra.FILENAME", "broken.json")));
    }

    @Test
    public void aStreamWithAnHtmlStatusPageIsNotAskedAgain() throws Exception {
        int html = row(AudioItem.TrackType.STREAM, true);
        // The first opening looks up the status page once and shows no status text. The second
        // opening starts no task at all, because the earlier answer was kept.
        View info = trackInfo(html).getWindow().getDecorView();
        assertEquals(1, tasks);
        assertEquals(item(html).title, text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        info = trackInfo(html).getWindow().getDecorView();
        assertEquals(0, tasks);
        assertEquals(item(html).description, text(info, R.id.description_text));
    }

    @Test
    public void aStatusPageThatFailsIsRecordedOnlyWhenItAnswered() throws Exception {
        // Port 0 lets the system pick a free port. Every request gets a 404 with no body, since -1
        // means no response body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        int stream = row(AudioItem.TrackType.STREAM, false);
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // an HTTP error status is recorded like an HTML page
            item(stream).uri = host + "/missing";
            trackInfo(stream);
            assertEquals(1, tasks);
            trackInfo(stream);
            assertEquals(0, tasks);
        } finally {
            server.stop(0);
        }
        // a host that cannot be reached is asked again next time
        item(stream).uri = host + "/gone";
        trackInfo(stream);
        assertEquals(1, tasks);
        trackInfo(stream);
        assertEquals(1, tasks);
    }

    @Test
    public void downloadAndDeleteFromTheContextMenu() throws Exception {
        int url = row(AudioItem.TrackType.URL, false);
        String uri = item(url).uri;
        // A URL row offers download (11, 12) but not delete (19) until its file has been
        // downloaded.
        assertTrue(groups(url).containsAll(Arrays.asList(11, 12)));
        assertFalse(groups(url).contains(19));
        choose(url, 12, true);
        File file = new File(host.cache.get().getFilePath(uri));
        assertTrue(host.cache.get().isDownloaded(uri));
        assertTrue(file.length() > 0);
        // Once the file is downloaded, the download entry is gone. Deleting it removes the file
        // and the record, and the entry comes back.
        assertFalse(groups(url).contains(12));
        choose(url, 19, true);
        assertFalse(file.exists());
        assertFalse(host.cache.get().isDownloaded(uri));
        assertTrue(groups(url).contains(12));
    }

    @Test
    public void downloadAndPlayFromTheContextMenu() throws Exception {
        int url = row(AudioItem.TrackType.URL, false);
        choose(url, 11, true);
        assertTrue(host.cache.get().isDownloaded(item(url).uri));
        assertTrue(audio().isPlaying());
        assertEquals(item(url).uri, audio().getCurrentItem().uri);
        // Entry 11 both downloads and plays, so playback comes from the file and isStreaming() is
        // false.
        assertFalse(audio().isStreaming());
    }

    @Test
    public void cancelADownloadFromTheContextMenu() throws Exception {
        int url = row(AudioItem.TrackType.URL, false);
        // run is false, so the download stays QUEUED and the menu offers cancel (13) instead of
        // download (12).
        choose(url, 12, false);
        assertEquals(CacheItem.CacheState.QUEUED, host.cache.get().getItem(item(url).uri).state);
        assertTrue(groups(url).contains(13));
        assertFalse(groups(url).contains(12));
        choose(url, 13, false);
        // the cache service hands the cancel to the downloader that has the track queued
        Intent download = Services.next();
        Intent cancel = Services.next();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        assertEquals("net.quatalor.shariah.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(item(url).uri, cancel.getStringExtra("net.quatalor.shariah.extra.FROM_URI"));
        assertEquals(item(url).uri, download.getStringExtra("net.quatalor.shariah.extra.FROM_URI"));
    }

    @Test
    public void clearProgressFromTheContextMenu() throws Exception {
        int url = row(AudioItem.TrackType.URL, false);
        String uri = item(url).uri;
        assertFalse(groups(url).contains(18));
        choose(url, 12, true);
        tap(url);
        // After the seek and the size change, entry 18 must put playback back near the start
        // (under one second) and reset the record's size to 0.
        audio().seekTo(13000);
        host.cache.get().setItemSize(uri, 4000);
        choose(url, 18, true);
        assertTrue(audio().getCurrentPosition() < 1000);
        assertEquals(0, host.cache.get().getItem(uri).size);
    }

    @Test
    public void soundsFromTheContextMenu() throws Exception {
        int asset = row(AudioItem.TrackType.ASSET, false);
        if (!soundsEnabled()) {
            // With sounds off, entries 1–3 are absent. Choosing them anyway shows no confirmation
            // dialog, hands nothing to the host and starts no activity.
            assertFalse(groups(asset).contains(1) || groups(asset).contains(2) || groups(asset).contains(3));
            host.ran.clear();
            for (int group = 1; group <= 3; group++) {
                choose(asset, group, true);
                // the latest dialog is the context menu's own
                assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            }
            assertEquals(new ArrayList<String>(), host.ran);
            assertEquals(null, shadowOf(screen).getNextStartedActivity());
            return;
        }
        allowSounds();
        // without the write-settings permission the user is asked, and sent to the settings
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(asset, 1, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result comes back. Since all three default URIs are checked
        // below, the ringtone chosen before the permission must take effect once that result
        // arrives.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        settle();
        choose(asset, 2, true);
        choose(asset, 3, true);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Each default sound must resolve to the asset's WAV content through the provider set
            // up in allowSounds.
            assertEquals("audio/x-wav", app.getContentResolver().getType(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
        }
    }

    /** Storage and MediaStore for the sound files; the write-settings permission is up to the test. */
    private void allowSounds() {
        // This registers MediaStoreProvider under the MediaStore authority, mounts external
        // storage and grants the write permission, then allows writing settings for the app.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
    }

    private void writeSettings(int mode) {
        // The mode is set for this process's uid and package, which is what the app's own
        // permission check reads.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void aLiveStreamIsNeitherDownloadedNorASound() throws Exception {
        int stream = row(AudioItem.TrackType.STREAM, false);
        // A live stream offers no download entries. Forcing them leaves the host untouched and
        // creates no cache record.
        assertFalse(groups(stream).contains(11) || groups(stream).contains(12));
        host.ran.clear();
        choose(stream, 11, true);
        choose(stream, 12, true);
        assertEquals(new ArrayList<String>(), host.ran);
        assertFalse(host.cache.get().containsItem(item(stream).uri));
        if (soundsEnabled()) {
            allowSounds();
            choose(stream, 1, true);
            // For a stream, a sound entry gives the live-stream toast naming the ringtone type,
            // and it still hands nothing to the host.
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(new ArrayList<String>(), host.ran);
        }
    }
}
