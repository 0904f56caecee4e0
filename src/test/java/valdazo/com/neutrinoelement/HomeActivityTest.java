/*
 * Checks Home's dashboard with no module connected: the compass heading under each landscape
 * rotation, the clock, speed and elevation from a GPS fix in the chosen units, and the red and
 * blinking fault markers. setUp starts Home fresh with the disclaimer already accepted, and every
 * check lets Home's timers run through Phone before it reads a label.
 */
package valdazo.com.neutrinoelement;

import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Home dashboard. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private HomeActivity home;

    @Before
    public void setUp() {
        home = Phone.startHome();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private String headingFor(double azimuth) {
        // Each tick turns the last reading again, so the reading is given just before one tick.
        Phone.waitMs(0);
        // Sends one flat-phone compass reading; the tick after it turns the reading into the
        // heading label.
        Phone.compass(azimuth);
        Phone.tick();
        return text(R.id.headingTextView);
    }

    @Test
    public void headingIsWhereTheLandscapeScreenFaces() throws Exception {
        // The manifest declares Home sensor-landscape, which leaves ROTATION_90 and ROTATION_270
        // as the rotations it runs in.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                home.getPackageManager().getActivityInfo(home.getComponentName(), 0).screenOrientation);
        // At ROTATION_90 the screen's top is the phone's right edge, 90 degrees on from its top.
        assertEquals("N", headingFor(270));
        // At ROTATION_90 the heading is the azimuth plus 90: 270 gives 360, which is N, and 0
        // gives 90, which is E.
        assertEquals("E", headingFor(0));
        assertEquals("W", headingFor(170));     // 260: past SW's bound of 247.5
        // At ROTATION_270 the screen's top is the phone's left edge.
        shadowOf(home.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // At ROTATION_270 the heading is the azimuth minus 90, so 90 gives 0, which is N.
        assertEquals("N", headingFor(90));
    }

    @Test
    public void showsClockSpeedAndElevationInTheChosenUnits() {
        // A fix at 10 m/s and 100 m: 10 × 2.23694 ≈ 22.4 mph and 100 × 3.28084 ≈ 328.0 ft, in the
        // default units.
        Phone.fix(40.0, -75.0, 100, 10f);
        // Lets real time pass so that Home's clock timer fires before the labels are read.
        Phone.waitMs(340);
        assertEquals(new SimpleDateFormat("h:mm", Locale.US).format(new Date()), text(R.id.onScreenClockTextView));
        assertEquals(new SimpleDateFormat("a", Locale.US).format(new Date()), text(R.id.onScreenAMview));
        // Seconds always show as two digits.
        assertTrue(text(R.id.onScreenSECview).matches("\\d\\d"));
        assertEquals("22.4", text(R.id.onScreenSpeedTextView));
        assertEquals("MPH", text(R.id.speedUnitTextView));
        assertEquals("328.0 FT", text(R.id.altitudeTextView));
        // No module is connected in this test.
        assertEquals("No connection", text(R.id.connectionStatus));

        DISTIData.setClock24mode(true);
        DISTIData.setMilesPerHour(false);
        // After the next timer run, the 24-hour and km/h settings give an HH:mm clock, a hidden
        // AM/PM label and a KPH unit.
        Phone.waitMs(340);
        assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(new Date()), text(R.id.onScreenClockTextView));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.onScreenAMview).getVisibility());
        assertEquals("KPH", text(R.id.speedUnitTextView));
    }

    @Test
    public void faultsTurnNamesAndVoltageRedAndTheHighBitBlinks() {
        int red = home.getResources().getColor(R.color.Red);
        int gold = home.getResources().getColor(R.color.Gold);
        TextView circuit1 = home.findViewById(R.id.circuit1NameTextView);
        TextView circuit2 = home.findViewById(R.id.circuit2NameTextView);
        TextView voltage = home.findViewById(R.id.voltageTextView);
        assertEquals(gold, circuit1.getCurrentTextColor());

        // Circuit 1 blinks (0x02), circuit 2 is red and steady (0x04), the voltage blinks (0x2000).
        DISTIData.setFaultStatus((short) 0x2006);
        // Going to preferences and back pauses and resumes Home; after this round the blinking
        // markers are hidden.
        home.goToAppPreferences(null);
        Phone.open();
        Phone.back();
        assertEquals(red, circuit1.getCurrentTextColor());
        assertEquals(View.INVISIBLE, circuit1.getVisibility());
        assertEquals(red, circuit2.getCurrentTextColor());
        assertEquals(View.VISIBLE, circuit2.getVisibility());
        assertEquals(red, voltage.getCurrentTextColor());
        assertEquals(View.INVISIBLE, voltage.getVisibility());
        assertEquals(gold, ((TextView) home.findViewById(R.id.circuit3NameTextView)).getCurrentTextColor());

        // A second round shows the blinking markers again.
        home.goToAppPreferences(null);
        Phone.open();
        Phone.back();
        assertEquals(View.VISIBLE, circuit1.getVisibility());
        assertEquals(View.VISIBLE, voltage.getVisibility());

        DISTIData.setFaultStatus((short) 0);
        // With the faults cleared, the names and the voltage return to gold.
        home.goToAppPreferences(null);
        Phone.open();
        Phone.back();
        assertEquals(gold, circuit1.getCurrentTextColor());
        assertEquals(gold, voltage.getCurrentTextColor());
    }
}
