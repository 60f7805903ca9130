package com.valdario.dozi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part under Robolectric, for PlayerScreenTest and the start: it runs the services
 * a screen starts (Robolectric only records startService), delivers broadcasts and lookup
 * answers on the main looper, and reads and taps the grid.
 */
final class ScreenHost {
    /**
     * This caps every wait. A screen that has not settled by then fails the test instead of
     * hanging it.
     */
    static final long WAIT_MILLIS = 10_000;

    /** The actions of the services run since the last open: "LOAD", "EXPAND". */
    final List<String> actionsRun = new ArrayList<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    <T extends PlayerScreen> T open(Class<T> screen) {
        return open(new Intent(RuntimeEnvironment.getApplication(), screen), screen);
    }

    <T extends PlayerScreen> T open(Intent intent, Class<T> screen) {
        // actionsRun is cleared here, so it covers only this open.
        actionsRun.clear();
        // setup() takes the activity through create, start and resume, so its start has already
        // asked for its services.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        settle(controller.get());
        return controller.get();
    }

    /** Runs the started services and waits for the lookups until nothing is left to do. */
    void settle(PlayerScreen screen) {
        Application app = RuntimeEnvironment.getApplication();
        // Each pass runs at most one started service, since running one can start another. The
        // wait ends only when none is queued and the lookup is idle.
        boolean done = await(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) return screen.lookup.isIdle();
            run(started);
            return false;
        });
        if (!done) throw new AssertionError("the screen did not settle in " + WAIT_MILLIS + " ms");
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent) {
        try {
            // The class comes from the intent's component, so only explicit intents can be run.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service.get(), intent);
            service.destroy();
            // The action's text after its last dot is recorded, so an action ending in
            // ".action.LOAD" is kept as "LOAD".
            actionsRun.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("could not run " + intent, e);
        }
    }

    /** Idles the main looper until done is true, at most WAIT_MILLIS. */
    static boolean await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (true) {
            // Idling first lets answers posted by the lookup's threads run before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                // The short sleep gives background lookups time to move on.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and waiting is abandoned.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The text of each cell of the grid, in order. */
    static List<String> titles(PlayerScreen screen) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder cell = screen.grid.findViewHolderForAdapterPosition(i);
            // A cell that is not laid out is given as null.
            titles.add(cell == null ? null : ((TextView) cell.itemView).getText().toString());
        }
        return titles;
    }

    static void tap(PlayerScreen screen, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // The position must belong to a laid-out cell; otherwise there is no view to click.
        screen.grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * The screen's dialog 2 while it shows, or null. (Robolectric's removeDialog forgets a dialog
     * without dismissing it, so ask the screen by id rather than for the latest dialog.)
     */
    static AlertDialog trackInfoDialog(PlayerScreen screen) {
        Dialog dialog = shadowOf(screen).getDialogById(PlayerScreen.DIALOG_TRACK_INFO);
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Taps a track, waits for dialog 2 and gives its text, then closes it. */
    static String tapForInfo(PlayerScreen screen, int position) {
        tap(screen, position);
        if (!await(() -> trackInfoDialog(screen) != null)) throw new AssertionError("dialog 2 did not show");
        AlertDialog dialog = trackInfoDialog(screen);
        String text = String.valueOf(shadowOf(dialog).getMessage());
        // The dialog is dismissed so that the next tap's wait cannot find this one still showing.
        dialog.dismiss();
        return text;
    }

    void closeAll() {
        // Activities are closed in lifecycle order, and the list is emptied for the next open.
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        opened.clear();
    }
}
