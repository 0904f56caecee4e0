/*
 * Plays a first visit through on Robolectric and prints what appears, asserting nothing. The
 * splash waits 4.2 s for the disclaimer, which is accepted. The home screen then sees a module
 * advertise while GPS fixes arrive every 333 ms, a second dialog is accepted, and the compass is
 * set before the home screen's text views are printed. The printed lines are the only result, so
 * changed screen text shows up here rather than as a failure.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the app on Robolectric as a first-time user, with a module in range,
 * and prints what it shows. Run alone with: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        Phone.setUp();
        Phone.fix(40.7128, -74.0060, 10, 13.4f);
        Activity screen = Phone.launch();
        System.out.println("== " + screen.getClass().getSimpleName());
        Phone.waitMs(4200);
        printDialog();
        Phone.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitMs(0);

        Activity home = Phone.open();
        System.out.println("== " + home.getClass().getSimpleName());
        new DistiModule("0C:1C:57:00:00:01").advertise();
        // Nine fixes over about three seconds, each 0.0001 degree of longitude further east than
        // the last.
        for (int tick = 0; tick < 9; tick++) {
            Phone.fix(40.7128, -74.0060 + tick * 0.0001, 10, 13.4f);
            Phone.waitMs(333);
        }
        printDialog();
        Phone.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen is in landscape (ROTATION_90): its top is the phone's right edge.
        System.out.println("[compass] phone lying flat, its top pointing west (azimuth 270): the screen faces N");
        Phone.compass(270);
        Phone.tick();
        printTexts(home.getWindow().getDecorView());
    }

    private static void printDialog() {
        System.out.println("[dialog] " + shadowOf(Phone.dialog()).getTitle() + ": " + shadowOf(Phone.dialog()).getMessage());
    }

    /**
     * Walks the view tree depth first and prints each TextView that has an id and is not GONE,
     * under its resource entry name; invisible views are still printed.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getId() != View.NO_ID && view.getVisibility() != View.GONE)
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
