/*
 * Test helpers that read and drive an activity's views the way a user sees them: by visible text
 * or icon label, content description and tag. waitFor is the common loop. It runs the main looper
 * and sleeps between checks so background threads can post their results, and it fails after 20
 * seconds. Clicking waits until the view shows and is enabled, then runs the looper once so work
 * posted by the click is applied before the caller checks the screen.
 */
package cool.ldd.kankanya.nativeapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Reads and drives what an activity shows, as a person would: by visible texts and tags. */
final class Screen {
    private Screen() {}

    static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    /** Runs the main looper until the condition holds, letting background work finish meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, because background threads run on real time, not on the paused
        // looper clock.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Runs every task due on the main looper before the condition is checked; the sleep
            // below gives other threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible view hides its whole subtree, because its children are never visited.
        if (view.getVisibility() != View.VISIBLE) return;
        // Blank labels are skipped, so layout-only text views do not fill the list.
        if (view instanceof TextView && !label((TextView) view).trim().isEmpty()) out.add(label((TextView) view));
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), out);
            }
        }
    }

    /** The text, or for an icon button (no text) the label it reads out. */
    static String label(TextView view) {
        CharSequence text = view.getText();
        // Only an empty text falls back to the content description; whitespace text stays as it
        // is.
        if (text.length() == 0 && view.getContentDescription() != null) return view.getContentDescription().toString();
        return text.toString();
    }

    static boolean shows(Activity activity, String text) { return shows(root(activity), text); }

    static boolean shows(View root, String text) {
        // Matches a substring, so a search for a label also matches a longer text that contains
        // it.
        for (String shown : texts(root)) if (shown.contains(text)) return true;
        return false;
    }

    /** The first visible view whose text is the given text. */
    static TextView withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // An exact match, searched depth first; the first match in child order wins.
        if (view instanceof TextView && label((TextView) view).equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                TextView found = withText(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view with that text once it shows and is enabled, as a person can. */
    static void click(Activity activity, String text) {
        // withText is looked up again on each check because views may be rebuilt while waiting.
        waitFor(() -> withText(root(activity), text) != null && withText(root(activity), text).isEnabled());
        withText(root(activity), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks what the opener opens and returns the dialog's views. */
    static View dialog(Activity activity, String opener) {
        click(activity, opener);
        // Takes the most recently created dialog and fails if it is not showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!dialog.isShowing()) throw new AssertionError("no dialog");
        return dialog.getWindow().getDecorView();
    }

    /**
     * Unlike the activity variant, this clicks at once without waiting, then lets the looper run.
     */
    static void click(View root, String text) {
        withText(root, text).performClick();
        waitFor(() -> true);
    }

    /** The first view whose content description contains the given text. */
    static <T extends View> T described(Activity activity, String description) {
        return describedIn(root(activity), description);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T describedIn(View root, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Android matches content descriptions here by case-insensitive containment, so the first
        // view whose description contains the text is returned.
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : (T) found.get(0);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T tagged(Activity activity, String tag) {
        // An unchecked cast: a tag on a view of another type fails with ClassCastException where
        // the caller uses the result.
        return (T) root(activity).findViewWithTag(tag);
    }
}
