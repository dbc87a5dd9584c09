/*
 * Draws the keyboard as KeyboardView normally does, then paints a small white secondary character
 * near the top right of certain keys. Keys are matched by their first code: 48–57 are the
 * characters '0'–'9' and 97–122 are 'a'–'z', and every code in those ranges has one fixed label.
 * The letters q, w, e, r, t, y, u, i, o, p show the digits 1–9 and 0, while the other letters and
 * all ten digit keys show symbols. Keys with any other code get no extra label.
 */
package com.e7.airsensmouselite.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import java.util.List;

public  class MKeyboardView extends KeyboardView {

    /**
     * The two-argument constructor lets the view be inflated from a layout XML file, as
     * CustomKeyboard expects when it looks the view up by id.
     */
    public MKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The normal keys are drawn first so the extra labels are painted on top of them.
        super.onDraw(canvas);
        // A new Paint is created on every draw. Its text size of 18 is in pixels, so it does not
        // scale with screen density.
        Paint paint = new Paint();
        paint.setTextSize(18);
        paint.setColor(Color.WHITE);

        // Uses whichever layout is currently attached, so the labels follow a layout switch as
        // long as its keys use these codes.
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for(Keyboard.Key key: keys) {

            // codes[0] is the key's primary code, the same value onKey receives.
            switch (key.codes[0]){
                case 48:
                    // The label is drawn at x = key.x - 5 + width/2 + width/4 and at a baseline 30
                    // pixels below the key's top. For example, a key at x 0 with width 40 gives 0
                    // - 5 + 20 + 10 = 25. The integer divisions round down, so width 41 gives the
                    // same 25.
                    canvas.drawText("?",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 49:
                    canvas.drawText("~",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 50:
                    canvas.drawText("\\",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 51:
                    canvas.drawText("|",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 52:
                    canvas.drawText("^",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 53:
                    canvas.drawText("=",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 54:
                    canvas.drawText("[",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 55:
                    canvas.drawText("]",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 56:
                    canvas.drawText("{",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 57:
                    canvas.drawText("}",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 97:
                    canvas.drawText("@",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 98:
                    canvas.drawText(";",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 99:
                    canvas.drawText("'",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 100:
                    canvas.drawText("$",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 101:
                    // The letter keys of the top row carry digits: e shows 3 here, and q through p
                    // give 1 to 9 and 0.
                    canvas.drawText("3",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 102:
                    canvas.drawText("%",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 103:
                    canvas.drawText("&",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 104:
                    canvas.drawText("-",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 105:
                    canvas.drawText("8",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 106:
                    canvas.drawText("+",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 107:
                    canvas.drawText("(",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 108:
                    canvas.drawText(")",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 109:
                    // The m key shows "?", the same label as the '0' key.
                    canvas.drawText("?",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 110:
                    canvas.drawText("!",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 111:
                    canvas.drawText("9",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 112:
                    // p closes the top row with 0.
                    canvas.drawText("0",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 113:
                    canvas.drawText("1",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 114:
                    canvas.drawText("4",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 115:
                    canvas.drawText("#",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 116:
                    canvas.drawText("5",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 117:
                    canvas.drawText("7",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 118:
                    canvas.drawText(":",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 119:
                    canvas.drawText("2",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 120:
                    // The x key shows a double quote, escaped inside the Java string.
                    canvas.drawText("\"",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 121:
                    canvas.drawText("6",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
                case 122:
                    canvas.drawText("*",key.x-5+key.width/2+key.width/4 , key.y + 30, paint);
                    break;
            }
        }
    }
}
