/*
 * Stand-in for the ad service's banner view. The ad service is not rebuilt: this is a plain view
 * that inflates from a layout and takes loadAd without fetching anything.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
