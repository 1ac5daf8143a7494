package com.haipq.android.flagkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the flag library's view: a plain solid placeholder, of a colour each country code,
 * with the code as its content description.
 */
public class FlagImageView extends ImageView {
    public FlagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountryCode(String countryCode) {
        // This stub shows the code as its content description over a coloured fill, not a flag
        // image.
        setContentDescription(countryCode);
        setImageDrawable(new ColorDrawable(Color.HSVToColor(new float[]{Math.floorMod(countryCode.hashCode(), 360), 0.6f, 0.9f})));
    }
}
