/*
 * Test helpers that start MainActivity with StubServer running and fill in the activation form.
 * activated starts the app, enters a code and waits until the home screen's "电影" tab shows, so
 * tests that use it begin on the catalog.
 */
package cool.ldd.kankanya.nativeapp;

import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity against the server stand-in and, where a test needs it, activates it. */
final class App {
    private App() {}

    static ActivityController<MainActivity> start() throws Exception {
        // StubServer.start runs before the activity is built, so any request made during setup
        // finds the server.
        StubServer.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.waitFor(() -> true);
        return controller;
    }

    static void enterCode(MainActivity activity, String code) {
        EditText field = Screen.tagged(activity, "activation-code");
        field.setText(code);
        Screen.click(activity, "激活");
    }

    /** Starts the app and activates it with a fresh code; returns once the home screen shows. */
    static ActivityController<MainActivity> activated() throws Exception {
        return activated(StubServer.nextCode());
    }

    static ActivityController<MainActivity> activated(String code) throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        enterCode(activity, code);
        Screen.waitFor(() -> Screen.shows(activity, "电影"));
        return controller;
    }
}
