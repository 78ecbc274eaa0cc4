/*
 * Runs the agent as a Robolectric test with native graphics, so its screens draw to real bitmaps.
 * start prepares the server, its certificate and device-owner state, then opens MainActivity and
 * captures each screen it reaches. If the enroll property is set, it fills the enrollment form and
 * accepts a EULA if one appears. show prints the visible text of the view tree and saves a 480 by
 * 800 PNG, numbering screens through mScreen.
 */
package com.renvoro.enterprise;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.renvoro.enterprise.activities.MainActivity;
import com.renvoro.enterprise.fragments.EnrollmentFragment;
import com.renvoro.enterprise.fragments.EulaFragment;
import com.renvoro.enterprise.fragments.StatusFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start: the agent in its host, as device owner, with the stand-in server up. It
 * prints what each screen shows and saves it as target/screen-N.png. With
 * -Denroll=id:password:server it enrolls through the screens as a user would.
 * Run: mvn -B test -Dtest=AgentHost [-Denroll=1001:secret:localhost]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgentHost {
    /**
     * Counts captured screens. It starts at 0 and is incremented before use, so the first file is
     * screen-1.png.
     */
    private int mScreen;

    @Test
    public void start() throws Exception {
        Host.server();
        Host.installServerCertificate();
        Host.makeDeviceOwner();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            // The first fragment appears after setup returns, so the test polls until one is shown
            // before capturing it.
            Host.waitFor("first screen", () -> Host.shown(activity) != null);
            show(activity);
            // The empty default means no enrollment is attempted and only the first screen is
            // captured.
            String enroll = System.getProperty("enroll", "");
            // Enrollment is tried only from the enrollment screen; if the agent opens on any other
            // screen, the property is ignored.
            if (!enroll.isEmpty() && Host.shown(activity) instanceof EnrollmentFragment) {
                // The limit of 3 keeps any further colons in the third part, so
                // 1001:secret:localhost:8443 yields the server localhost:8443. Fewer than three
                // parts makes input[1] or input[2] throw ArrayIndexOutOfBoundsException.
                String[] input = enroll.split(":", 3);
                Host.type(activity, input[0], input[1], input[2]);
                TextView footer = activity.findViewById(R.id.footer_status);
                // The wait ends on a EULA or status screen, or when the footer text contains " -
                // ". The footer case covers an answer that leaves the screen unchanged.
                Host.waitFor("the server's answer", () -> Host.shown(activity) instanceof EulaFragment
                        || Host.shown(activity) instanceof StatusFragment || footer.getText().toString().contains(" - "));
                show(activity);
                // Only the EULA needs a second round. A status screen or a footer message ends the
                // run after the capture above.
                if (Host.shown(activity) instanceof EulaFragment) {
                    activity.findViewById(R.id.btn_accept).performClick();
                    Host.waitFor("the server's answer", () -> Host.shown(activity) instanceof StatusFragment
                            || footer.getText().toString().contains(" - "));
                    show(activity);
                }
            }
        }
    }

    private void show(MainActivity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("---- screen " + (++mScreen) + ": " + Host.shown(activity).getClass().getSimpleName());
        print(root);
        // The decor view is measured and laid out at exactly 480 by 800, so the picture does not
        // depend on the size the test window happened to get.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Drawing real pixels into the ARGB_8888 bitmap relies on the class's native graphics
        // mode.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If the target folder does not exist,
        // FileOutputStream throws and the test fails.
        try (OutputStream out = new FileOutputStream("target/screen-" + mScreen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        // A view that is not visible is skipped along with its whole subtree, so text inside
        // hidden layouts never prints.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Prints the text if there is any, otherwise the hint in brackets, otherwise nothing.
            // For example, an empty field with the hint Password prints as [Password].
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        // Recurses depth-first in child order, so printed lines follow layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
