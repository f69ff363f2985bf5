/*
 * A text field for the server address that passes focus on: finishEditing hides the soft keyboard
 * and focuses the control given to setNextControl, and D-pad down does the same before the input
 * method sees the key.
 */
package cool.ldd.kankanya.nativeapp;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class ServerAddressInput extends EditText {

    private View nextControl;

    ServerAddressInput(Context context) {
        super(context);
    }

    void setNextControl(View next) {
        nextControl = next;
    }

    void finishEditing() {
        InputMethodManager input = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) {
            input.hideSoftInputFromWindow(getWindowToken(), 0);
        }
        if (nextControl != null) {
            nextControl.requestFocus();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Both the down and up events are consumed so neither reaches the IME, but only the down
        // event moves focus; without a next control the key takes the default path.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && nextControl != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                finishEditing();
            }
            // D-pad down leaves the field for the next control before the IME sees it.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
