/*
 * Tests the settings screen, the device list and GPS handling, each starting from a home screen
 * opened in setUp. Phone.press clicks a button by its label, Phone.open returns the activity just
 * started, and Phone.back returns to the screen before. Values set on a screen are checked in
 * DISTIData, in the home screen's text, in a connected DistiModule's stored bytes, or in the saved
 * device-list file.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App settings, the device list and GPS. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private HomeActivity home;

    @Before
    public void setUp() {
        home = Phone.startHome();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void unitAndClockSwitchesReachTheModule() {
        DistiModule module = new DistiModule("0C:1C:57:00:00:01");
        Phone.connect(module);
        Phone.press("Settings");
        Activity settings = Phone.open();
        // Both versions read 2.04; the module's is its starting version, prefixed with DISTI.
        assertEquals("APP 2.04", text(settings, R.id.Version_APP));
        assertEquals("DISTI 2.04", text(settings, R.id.Version_DISTI));
        // Each of the four switches is flipped once from its starting state.
        for (int id : new int[]{R.id.heightUnitSettingSwitch, R.id.speedUnitSettingSwitch, R.id.tempUnitSettingSwitch, R.id.clockTypeSettingSwitch})
            settings.findViewById(id).performClick();
        assertFalse(DISTIData.isMilesPerHour());
        assertTrue(DISTIData.isClock24mode());

        Phone.back();
        // Waits until the module has received both flag frames: pwmFlags moves from its starting
        // 0x80 to 0x40, and memFlags from 0 to 0xC0.
        Phone.tickUntil(() -> module.pwmFlags == 0x40 && module.memFlags == (byte) 0xC0);
        assertEquals("KPH", text(home, R.id.speedUnitTextView));
    }

    @Test
    public void gpsFixGivesSpeedElevationAndSunTimesInTheChosenUnits() {
        Phone.fix(51.4779, 0.0, 100, 10f);
        Phone.tick();
        // The fix gives a speed of 10 and a height of 100: 10 m/s is 22.4 mph (10 × 2.237), and
        // 100 m is 328.0 ft (100 × 3.281).
        assertEquals("22.4", text(home, R.id.onScreenSpeedTextView));
        assertEquals("328.0 FT", text(home, R.id.altitudeTextView));

        Phone.press("Settings");
        Activity settings = Phone.open();
        Calendar today = Calendar.getInstance();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.sunViewLayout).getVisibility());
        // In 12-hour mode, times carry AM or PM with no leading zero, and the date reads
        // month/day/year.
        assertTrue(text(settings, R.id.sunriseTV).matches("Sunrise \\d{1,2}:\\d\\d AM"));
        assertTrue(text(settings, R.id.sunsetTV).matches("Sunset \\d{1,2}:\\d\\d PM"));
        assertEquals((today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH) + "/" + today.get(Calendar.YEAR),
                text(settings, R.id.dateTV));
        settings.findViewById(R.id.heightUnitSettingSwitch).performClick();
        settings.findViewById(R.id.speedUnitSettingSwitch).performClick();
        settings.findViewById(R.id.clockTypeSettingSwitch).performClick();
        // After the height, speed and clock switches, times have two-digit hours and no AM/PM, and
        // the date reads day/month/year.
        assertTrue(text(settings, R.id.sunriseTV).matches("Sunrise \\d\\d:\\d\\d"));
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.YEAR),
                text(settings, R.id.dateTV));

        Phone.back();
        Phone.fix(51.4779, 0.0001, 100, 10f);
        Phone.tick();
        // In km/h the same 10 m/s reads 36.0 (10 × 3.6), and height is shown in metres.
        assertEquals("36.0", text(home, R.id.onScreenSpeedTextView));
        assertEquals("100.0 M", text(home, R.id.altitudeTextView));

        // The app starts with location off; the fixes come once GPS is on.
        ShadowLocationManager location = shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE));
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER})
            location.setProviderEnabled(provider, false);
        // Running the application's onCreate again with every provider off repeats start-up with
        // no location available.
        Phone.app().onCreate();
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Phone.fix(51.4779, 0.0002, 250, 10f);
        Phone.tick();
        // The fix after GPS is enabled still reaches the home screen, in the metres chosen above.
        assertEquals("250.0 M", text(home, R.id.altitudeTextView));
    }

    @Test
    public void deviceListEmptyAtFirstTakesEntriesFoundLater() {
        Phone.press("Settings");
        Phone.open();
        Phone.press("Devices");
        Activity list = Phone.open();
        // With no module in the list, the count shows the emptyList string and Next cannot be
        // clicked.
        assertEquals(list.getString(R.string.emptyList), text(list, R.id.ListCount));
        assertFalse(list.findViewById(R.id.NextButton).isClickable());

        // While the screen is off, a module is found and connected.
        DISTIData.nbbArray.addAll(Arrays.asList("Van", "0C:1C:57:00:00:01", "Connect"));
        DISTIData.setBleReadyFlag(true);
        // Turning the screen off and on makes the open list screen show the entries added
        // meanwhile.
        Phone.screenOffAndOn();
        assertEquals("1 of 1", text(list, R.id.ListCount));
        assertTrue(list.findViewById(R.id.NextButton).isClickable());
        assertTrue(list.findViewById(R.id.ConnectableSW).isClickable());
        // With the BLE ready flag set, Delete stays disabled for the single entry.
        assertFalse(list.findViewById(R.id.DeleteButton).isClickable());
    }

    @Test
    public void deviceListRenamesMarksWrapsDeletesAndSaves() throws IOException {
        DISTIData.nbbArray.addAll(Arrays.asList("Van", "0C:1C:57:00:00:01", "Connect", "Boat", "0C:1C:57:00:00:02", "Do not connect"));
        Phone.press("Settings");
        Phone.open();
        Phone.press("Devices");
        Activity list = Phone.open();
        EditText name = list.findViewById(R.id.NBB_Name);
        Switch connectable = list.findViewById(R.id.ConnectableSW);
        // The first module is shown first; index 0 of nbbArray is the disclaimer, so its name is
        // at index 1.
        assertEquals("1 of 2", text(list, R.id.ListCount));
        assertEquals("Van", name.getText().toString());
        assertEquals("0C:1C:57:00:00:01", text(list, R.id.ID_String));
        assertTrue(connectable.isChecked());

        // A 22-character name turns the field red and is not stored: index 1 keeps "Van" until a
        // shorter name is typed.
        name.setText("A name of twenty-two c");
        assertEquals(list.getResources().getColor(R.color.Red), name.getCurrentTextColor());
        assertEquals("Van", DISTIData.nbbArray.get(1));
        name.setText("Camper");

        Phone.press("Next");
        assertEquals("2 of 2", text(list, R.id.ListCount));
        assertEquals("Boat", name.getText().toString());
        assertFalse(connectable.isChecked());
        connectable.performClick();
        // Next from the last entry wraps back to the first, which now shows the new name.
        Phone.press("Next");
        assertEquals("1 of 2", text(list, R.id.ListCount));
        assertEquals("Camper", name.getText().toString());

        // Delete removes the entry shown and moves to the one that is left.
        Phone.press("Delete");
        assertEquals("1 of 1", text(list, R.id.ListCount));
        assertEquals("Boat", name.getText().toString());
        Phone.back();
        // After leaving the list, the file holds nbbArray as a JSON array of strings. Boat's
        // switch, turned on above, is saved as "Connect".
        try (FileInputStream in = list.openFileInput(DISTIData.fileName)) {
            assertEquals("[\"Disclaimer accepted\",\"Boat\",\"0C:1C:57:00:00:02\",\"Connect\"]",
                    new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }
}
