/*
 * Drives an on-screen keyboard view inside a host activity and sends each key press over a socket
 * taken from RCBluetooth. The constructor loads a symbol layout and a main layout and leaves the
 * main one showing. The shared listener's onKey either switches layouts, toggles shift, hides the
 * view, or turns the key into a string whose bytes sendData writes on a background task.
 * registerEditText wires an EditText so that focus and taps show this keyboard while the system
 * soft keyboard stays hidden. The Wifi flag decides whether every send uses getSocket or
 * getSocketBT.
 */
package com.e7.airsensmouselite.ui;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.e7.airsensmouselite.R;
import com.e7.airsensmouselite.RCBluetooth;

import java.io.IOException;
import java.io.OutputStream;

public class CustomKeyboard {

    /**
     * Looked up again by viewid on every layout change, so it always points at the view found most
     * recently.
     */
    private MKeyboardView mKeyboardView;
    private Keyboard keyboard;
    private Keyboard keyboardSym;
    private Activity mHostActivity;
    private boolean caps = false;
    /**
     * Shared by every send task and overwritten by each one before it writes.
     */
    private OutputStream out;
    private RCBluetooth rcb;
    private boolean Wifi;
    private int viewid;

    /**
     * One listener instance serves both layouts. ChangeKeyboard attaches it again each time the
     * layout is swapped.
     */
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        // Negative codes that onKey treats specially. Any other code falls to the default branch
        // and is sent as a character.
        public static final int CodeDelete   = -5;
        public static final int CodeSpace    = -2;
        public static final int CodeHideKeyboard    = -7;
        public static final int CodeIntro = -3;
        public static final int CodeChangeSym = -4;
        public static final int CodeChangeHex = -6;
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Stays empty for shift and hide, so those keys still reach sendData but write zero
            // bytes.
            String msg="";
            switch(primaryCode) {
                case CodeChangeSym:
                    ChangeKeyboard(keyboardSym);
                    break;
                case CodeChangeHex:
                    ChangeKeyboard(keyboard);
                    break;
                case CodeDelete :
                    // Delete, space and enter send their key code as a decimal string, so
                    // KEYCODE_DEL (67) goes out as the two bytes '6' and '7'.
                    msg=String.valueOf(KeyEvent.KEYCODE_DEL);
                    break;
                case CodeSpace:
                    msg=String.valueOf(KeyEvent.KEYCODE_SPACE);
                    break;
                case CodeIntro:
                    msg=String.valueOf(KeyEvent.KEYCODE_ENTER);
                    break;
                case CodeHideKeyboard:
                    hideCustomKeyboard();
                    break;
                case Keyboard.KEYCODE_SHIFT:
                    // The shift state is applied to the main layout only. The default branch reads
                    // caps for whichever layout is showing.
                    caps = !caps;
                    keyboard.setShifted(caps);
                    mKeyboardView.invalidateAllKeys();
                    break;
                default:
                    // With caps on, code 97 ('a') is sent as "A". Digits and symbols are sent
                    // unchanged because only letters are upper-cased.
                    if(Character.isLetter(primaryCode) && caps) {
                        msg = ""+Character.toUpperCase((char)primaryCode);
                    } else {
                        msg = Character.toString((char)primaryCode);
                    }
                    break;
            }
            // Layout switches are the only presses that send nothing. Every other code, including
            // shift and hide, triggers a send.
            if (primaryCode!=CodeChangeHex && primaryCode!=CodeChangeSym) {
                // getBytes uses the platform default charset, so a character outside ASCII may
                // become several bytes.
                byte[] tosend = msg.getBytes();

                sendData(tosend);
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }
    };
    /**
     * viewid names the MKeyboardView in the host layout and layoutid the main key layout. rcb must
     * already hold the socket that matches the Wifi flag before the first key is pressed.
     */
    public CustomKeyboard(Activity host, int viewid, int layoutid, RCBluetooth rcb, boolean Wifi) {
        mHostActivity = host;
        this.rcb=rcb;
        this.Wifi=Wifi;
        this.viewid=viewid;
        keyboardSym= new Keyboard(mHostActivity, R.xml.symkbd);
        keyboard = new Keyboard(mHostActivity, layoutid);
        // The symbol layout is set first and the main layout last, so the main keys are what show
        // at start.
        ChangeKeyboard(keyboardSym);
        ChangeKeyboard(keyboard);
        // Keeps the system soft keyboard from opening on its own when the host window gets focus.
        mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Each key press starts its own AsyncTask, keeping socket I/O off the UI thread.
     */
    private void sendData(final byte[] tosend) {

        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(Void... params) {
                try {

                    // Over Wifi, the stream is closed after every write. The Bluetooth stream is
                    // flushed but left open for the next key.
                    if (Wifi)
                        out = rcb.getSocket().getOutputStream();
                    else
                        out = rcb.getSocketBT().getOutputStream();
                    out.write(tosend);
                    out.flush();
                    if (Wifi)
                        out.close();
                } catch (IOException e) {
                    // A failed write is only logged, and that key press is dropped.
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

    }
    private void ChangeKeyboard(Keyboard key) {

        // The view is found by id again on every call, so the host must already have its content
        // view set when the constructor runs.
        mKeyboardView = (MKeyboardView)mHostActivity.findViewById(viewid);
        mKeyboardView.setKeyboard(key);
        // Key previews are turned off, so no popup is drawn above a pressed key.
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
    }

    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    public void showCustomKeyboard( View v ) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        // When a view is given, any open system keyboard for its window is also dismissed.
        if( v!=null ) ((InputMethodManager)mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    // Register EditText
    public void registerEditText(int resid) {
        // Find the EditText 'resid'
        EditText edittext= (EditText)mHostActivity.findViewById(resid);
        // Make the custom keyboard appear
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // NOTE By setting the on focus listener, we can show the custom keyboard when the edit box gets focus, but also hide it when the edit box loses focus
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus shows this keyboard and losing focus hides it. The click listener
                // below covers taps on a box that already has focus.
                if(hasFocus) showCustomKeyboard(v); else hideCustomKeyboard();
            }
        });
        edittext.setOnClickListener(new View.OnClickListener() {
            // NOTE By setting the on click listener, we can show the custom keyboard again, by tapping on an edit box that already had focus (but that had the keyboard hidden).
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });
        // Disable standard keyboard hard way
        edittext.setOnTouchListener(new View.OnTouchListener() {
            // The EditText still runs its own touch handling for cursor placement and focus. Only
            // the input type is blanked around that call so the system keyboard does not open.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText edittext = (EditText) v;
                int inType = edittext.getInputType();       // Backup the input type
                edittext.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
                edittext.onTouchEvent(event);               // Call native handler
                edittext.setInputType(inType);              // Restore input type
                return true; // Consume touch event
            }
        });
        // Disable spell check
        edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
}
