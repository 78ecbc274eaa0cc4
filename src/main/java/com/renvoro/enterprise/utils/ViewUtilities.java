package com.renvoro.enterprise.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * This class provides utility operations for the View package in Android.
 */
public class ViewUtilities {

    /**
     * This method is used to get all of the edit texts in a view group.
     *
     * @param vg {@link ViewGroup} to get EditTexts from
     * @return {@link ArrayList} containing all of the {@link EditText}s
     */
    public static ArrayList<EditText> getAllEditTexts(ViewGroup vg) {
        // A null group gives an empty list rather than an exception.
        if (vg == null) {
            return new ArrayList<>(0);
        }

        int count = vg.getChildCount();
        // The capacity is only a hint, since nested groups can add more entries than there are
        // direct children.
        ArrayList<EditText> editTextList = new ArrayList<>(vg.getChildCount());

        View v;

        for (int i = 0; i < count; i++) {
            v = vg.getChildAt(i);

            // Nested groups are searched recursively, so the result holds EditTexts at any depth
            // in depth-first child order.
            if (v instanceof ViewGroup) {
                editTextList.addAll(getAllEditTexts((ViewGroup) v));
            } else if (v instanceof EditText) {
                editTextList.add((EditText) v);
            }

        }

        return editTextList;
    }

    /**
     * This method is used to get all of the text views in controls
     * that are contained in a layout.
     *
     * @param vg ViewGroup {@link ViewGroup} that contains the text views.
     * @return {@link ArrayList} containing all of the {@link TextView}s
     * within the view group provided through the parameter.
     */
    public static ArrayList<TextView> getAllTextViews(ViewGroup vg) {
        if (vg == null) {
            return new ArrayList<>(0);
        }

        int count = vg.getChildCount();
        ArrayList<TextView> editTextList = new ArrayList<>(vg.getChildCount());

        View v;

        for (int i = 0; i < count; i++) {
            v = vg.getChildAt(i);

            // Recursion matches getAllEditTexts. Buttons, checkable text, chronometers and clocks
            // are TextView subclasses but are left out, while EditText, also a TextView, is kept.
            if (v instanceof ViewGroup) {
                editTextList.addAll(getAllTextViews((ViewGroup) v));
            } else if (v instanceof TextView
                    && !(v instanceof Button)
                    && !(v instanceof CheckedTextView)
                    && !(v instanceof Chronometer)
                    && !(v instanceof TextClock)) {
                editTextList.add((TextView) v);
            }

        }

        return editTextList;
    }


    /**
     * This method is used to convert the provided value in device independent
     * units to pixel units.
     *
     * @param dp      {@link Float} of the value being converted
     * @param context {@link Context} of the view being converted
     * @return Integer value of the dp to pixel conversion
     */
    public static int dpToPx(float dp, Context context) {
        // The result is truncated, not rounded. For example, 1.5 dp at density 1.5 is 2.25 px,
        // which returns 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * This method gets a {@link Bitmap} from a {@link Drawable}.
     * @param drawable Valid {@link Drawable} value to get {@link Bitmap} of
     * @return {@link Bitmap} value
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        // Needs a non-null drawable with positive intrinsic width and height, because createBitmap
        // rejects zero or negative sizes.
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // A drawable paints only inside its bounds, so they are set to cover the whole bitmap
        // before drawing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }
}
