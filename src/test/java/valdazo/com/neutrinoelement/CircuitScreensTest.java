/*
 * Drives the circuit screens against a simulated module through Phone, and checks both what each
 * screen shows and what the module receives. Each test starts Home with the disclaimer already
 * accepted, connects the module at a fixed address and opens one circuit's control screen from its
 * row on Home. Phone.open and Phone.back then move through further screens, which keeps Phone's
 * stack of screens in step. Values sent to the module are awaited over timer ticks with tickUntil
 * rather than checked at once.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Circuit control, circuit edit, breaker limit, off-timer and relay setup. */
@RunWith(RobolectricTestRunner.class)
public class CircuitScreensTest {

    /**
     * A fresh simulated module for each test; circuit n is index n - 1 in its arrays, so circuit 3
     * is levels[2], names[2] and limits[2].
     */
    private DistiModule module;
    private HomeActivity home;

    @Before
    public void setUp() {
        // Phone resets the app's static fields before Home starts, so each test begins from the
        // same values.
        home = Phone.startHome();
        module = new DistiModule("0C:1C:57:00:00:01");
    }

    /**
     * Connects the module, clicks the row that holds the given circuit's name label on Home, and
     * returns the screen that click started; circuit runs from 1 to 6, so 3 picks rows[2].
     */
    private Activity openCircuit(int circuit) {
        Phone.connect(module);
        int[] rows = {R.id.circuit1NameTextView, R.id.circuit2NameTextView, R.id.circuit3NameTextView,
                R.id.circuit4NameTextView, R.id.circuit5NameTextView, R.id.circuit6NameTextView};
        ((View) home.findViewById(rows[circuit - 1]).getParent()).performClick();
        return Phone.open();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void select(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        // The spinner reports a selection through the main looper, so the pending handler has to
        // run before the test reads the result.
        Phone.waitMs(0);
    }

    /** A finger drags the bar from one percentage of its width to another and lets go. */
    private static void drag(SeekBar bar, int from, int to) {
        long now = SystemClock.uptimeMillis();
        // The vertical centre of the bar, so every touch lands on it.
        float y = bar.getHeight() / 2f;
        float[] xs = {at(bar, from), at(bar, (from + to) / 2), at(bar, to)};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // Four events 50 ms apart: DOWN at from, MOVE at the midpoint, then MOVE and UP at to,
        // because xs[Math.min(i, 2)] repeats the last x for UP; drag(bar, 100, 30) touches at 100
        // %, 65 % and 30 %.
        for (int i = 0; i < actions.length; i++)
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * i, actions[i], xs[Math.min(i, 2)], y, 0));
        Phone.waitMs(0);
    }

    private static float at(SeekBar bar, int percent) {
        // Maps a percentage onto the track between the paddings; with width 200 and padding 16 on
        // each side, 30 % gives 16 + 168 × 0.3 = 66.4.
        return bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
    }

    @Test
    public void controlSendsLevelsSwitchedModeAndMemory() {
        Activity control = openCircuit(3);
        assertTrue(control instanceof CircuitControlActivity);
        assertEquals("Circuit 3", text(control, R.id.circuitLabelTextView).trim());
        SeekBar level = control.findViewById(R.id.circuitSeekBar);
        Phone.press("+");
        Phone.press("+");
        Phone.press("+");
        Phone.press("-");
        // Starting from 0, three presses of + and one of - end at 20, which means steps of 10.
        assertEquals(20, level.getProgress());
        Phone.tickUntil(() -> module.levels[2] == 20);

        ((Switch) control.findViewById(R.id.circuitMemorySwitch)).performClick();
        // Turning on the memory switch shows up in the module as bit 0x04 of memFlags.
        Phone.tickUntil(() -> (module.memFlags & 0x04) != 0);

        // Switched snaps 50 and below to 0; + then goes straight to 100.
        select(control, R.id.cktModeSpinner, 1);
        // The earlier 20 is at or below 50, so switched mode snaps it to 0.
        assertEquals(0, level.getProgress());
        Phone.press("+");
        assertEquals(100, level.getProgress());
        // Let go below the middle it is off, above it on.
        drag(level, 100, 30);
        assertEquals(0, level.getProgress());
        drag(level, 0, 70);
        assertEquals(100, level.getProgress());
        // In the module, switched mode leaves level 100, bit 0x04 of pwmFlags set, and 1 in the
        // low nibble of the circuit's general store.
        Phone.tickUntil(() -> module.levels[2] == 100 && (module.pwmFlags & 0x04) != 0
                && (module.generalStores[0][2] & 0x0F) == 1);
    }

    @Test
    public void servoOnCircuit4DrivesTheForwardAndReversePair() {
        Activity control = openCircuit(4);
        // Mode position 3 swaps the slider for forward and reverse buttons and writes 6 into the
        // low nibble of both circuit 4's and circuit 6's stores.
        select(control, R.id.cktModeSpinner, 3);
        assertEquals(View.GONE, control.findViewById(R.id.sliderView).getVisibility());
        assertEquals(View.VISIBLE, control.findViewById(R.id.servoView).getVisibility());
        Phone.tickUntil(() -> (module.generalStores[0][3] & 0x0F) == 6 && (module.generalStores[0][5] & 0x0F) == 6);

        View reverse = control.findViewById(R.id.reverseButton);
        assertEquals("Circuit 6", ((TextView) reverse).getText().toString().trim());
        long now = SystemClock.uptimeMillis();
        // While the reverse button is held, circuit 6 runs at 100; releasing it 500 ms later drops
        // it to 0, and circuit 4 stays at 0 throughout.
        reverse.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Phone.tickUntil(() -> module.levels[5] == 100);
        reverse.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        Phone.tickUntil(() -> module.levels[5] == 0);
        assertEquals(0, module.levels[3]);

        // Status, then circuit 3's breaker: back on this screen, circuit 3 is Variable and the
        // servo pair stays as it was.
        Phone.press("Status");
        Phone.open().findViewById(R.id.circuit3BreakerButton).performClick();
        Phone.open();
        // The first back leaves the breaker screen and the second leaves the status screen, which
        // brings the control screen to the front again.
        Phone.back();
        Phone.back();
        assertEquals(0, ((Spinner) control.findViewById(R.id.cktModeSpinner)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, control.findViewById(R.id.sliderView).getVisibility());
        assertEquals(0, DISTIData.generalStore1[2] & 0x0F);
        assertEquals(6, DISTIData.generalStore1[3] & 0x0F);
        assertEquals(6, DISTIData.generalStore1[5] & 0x0F);
    }

    @Test
    public void breakerOffShowsTheNoticeAndDimsTheSettings() {
        // The zero limit is set before connecting, so the app learns it during the handshake.
        module.limits[2] = 0;
        Activity control = openCircuit(3);
        TextView notice = control.findViewById(R.id.onScreenCiruitDisabed);
        assertEquals("Breaker OFF", notice.getText().toString());
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(control.getResources().getColor(R.color.Red), notice.getCurrentTextColor());
        // With the breaker off, + leaves the level at 0.
        Phone.press("+");
        assertEquals(0, ((SeekBar) control.findViewById(R.id.circuitSeekBar)).getProgress());

        Phone.press("Edit");
        Activity edit = Phone.open();
        assertEquals("OFF", text(edit, R.id.circuitBreakerSettingButton));
        // Settings that depend on the breaker are dimmed to half opacity and made unclickable;
        // only the breaker button stays clickable.
        assertEquals(0.5f, edit.findViewById(R.id.offTimer).getAlpha(), 0f);
        assertFalse(edit.findViewById(R.id.autoCircuit).isClickable());
        assertFalse(edit.findViewById(R.id.OffTimerSettingButton).isClickable());
        assertTrue(edit.findViewById(R.id.circuitBreakerSettingButton).isClickable());
    }

    @Test
    public void editRenamesWithinSixteenCharacters() {
        openCircuit(3);
        Phone.press("Edit");
        Activity edit = Phone.open();
        // A fresh module reports 10.00 A, no off-timer and no relay for circuit 3.
        assertEquals("10.00 A", text(edit, R.id.circuitBreakerSettingButton));
        assertEquals("OFF", text(edit, R.id.OffTimerSettingButton));
        assertEquals("OFF", text(edit, R.id.autoCircuitButton));
        EditText name = edit.findViewById(R.id.circuitNameEditText);
        name.setText("Light bar");
        // The hint follows the typed text.
        assertEquals("Light bar", name.getHint().toString());
        // Made anew, the screen gives the name it had back to the same circuit.
        edit = Phone.recreate();
        name = edit.findViewById(R.id.circuitNameEditText);
        assertEquals("Light bar", name.getText().toString());
        name.setText("Seventeen letters");
        // "Seventeen letters" has 17 characters, one over the limit: the field turns red and the
        // stored name stays "Light bar".
        assertEquals(edit.getResources().getColor(R.color.Red), name.getCurrentTextColor());
        assertEquals("Light bar", DISTIData.getCircuitNameSettingString(2));

        Activity control = Phone.back();
        assertEquals("Light bar", text(control, R.id.circuitLabelTextView));
        // The name reaches the module as US-ASCII bytes, with a NUL after the text.
        Phone.tickUntil(() -> new String(module.names[2], StandardCharsets.US_ASCII).startsWith("Light bar\0"));
    }

    @Test
    public void breakerLimitOverSixtyAmpsInAllIsRefused() {
        openCircuit(3);
        Phone.press("Edit");
        Phone.open();
        // The edit screen's breaker button is found by its label.
        Phone.press("10.00 A");
        Activity breaker = Phone.open();
        TextView warning = breaker.findViewById(R.id.OverCurrentWarningTV);
        assertEquals(View.INVISIBLE, warning.getVisibility());

        select(breaker, R.id.amperageSpinner, 0);   // 12 A with five at 10 A: 62 A
        assertEquals("12.00 A", text(breaker, R.id.circuitAmperageTextView));
        assertEquals(View.VISIBLE, warning.getVisibility());
        // The app refuses the 12 A, so the BCD limit stays at 0x1000, which is 10.00 A.
        assertEquals(0x1000, DISTIData.getCurrentLimitBCD(2));

        // 8 A makes 58 A in all, which is within 60: the warning hides and 0x0800 is stored, shown
        // as 08.00 A.
        select(breaker, R.id.amperageSpinner, 8);   // 8 A
        assertEquals(View.INVISIBLE, warning.getVisibility());
        assertEquals(0x0800, DISTIData.getCurrentLimitBCD(2));
        assertEquals("08.00 A", text(Phone.back(), R.id.circuitBreakerSettingButton));
        Phone.back();
        // After backing out to the control screen, the module receives 0x0800.
        Phone.tickUntil(() -> module.limits[2] == 0x0800);
    }

    @Test
    public void offTimerLastEntryStandsForTheShutdownVoltage() {
        openCircuit(3);
        Phone.press("Edit");
        Activity edit = Phone.open();
        edit.findViewById(R.id.OffTimerSettingButton).performClick();
        Activity timer = Phone.open();
        assertTrue(timer instanceof CircuitTimerDelaySetActivity);
        select(timer, R.id.delaySpinner, 3);
        assertEquals("3 min", text(timer, R.id.circuitDelayTextView));
        select(timer, R.id.delaySpinner, 26);
        // Position 26 is the last entry and shows a voltage instead of a time.
        assertEquals("09.50 V", text(timer, R.id.circuitDelayTextView));
        assertEquals("09.50 V", text(Phone.back(), R.id.OffTimerSettingButton));
        Phone.back();
        // The module receives the entry index 26 itself.
        Phone.tickUntil(() -> module.delays[2] == 26);
    }

    @Test
    public void relaySetupIsSavedOnLeaving() {
        openCircuit(3);
        Phone.press("Edit");
        Activity edit = Phone.open();
        edit.findViewById(R.id.autoCircuitButton).performClick();
        Activity auto = Phone.open();
        assertTrue(auto instanceof AutoSetActivity);
        ((Switch) auto.findViewById(R.id.relayEnable)).performClick();
        // Enables the relay and picks temperature entry 2 and PWM entry 5, which reads 30%.
        select(auto, R.id.autoSpinner, 2);
        select(auto, R.id.pwmSpinner, 5);
        assertEquals("Relay on at temperature 2", text(auto, R.id.autoSelectionTextView));
        assertEquals("30%", text(auto, R.id.PWMsettingTextView));
        // The screen goes off and on: what is chosen after that is saved too.
        Phone.screenOffAndOn();
        select(auto, R.id.autoSpinner, 1);

        assertEquals("ON", text(Phone.back(), R.id.autoCircuitButton));
        // 0x7000 is the set point for entry 1, the last temperature chosen.
        assertEquals(0x7000, DISTIData.getTemperatureIndexSetPoint(2));
        // 1 | 5 << 2 = 21: bit 0 is the relay enable, and the PWM entry sits from bit 2 up.
        assertEquals(1 | 5 << 2, DISTIData.getProgRelay(2));
        Activity control = Phone.back();
        assertEquals("Relay controlled", text(control, R.id.onScreenCiruitDisabed));
        Phone.tickUntil(() -> module.setPoints[2] == 0x7000 && module.relays[2] == (1 | 5 << 2));
    }

    @Test
    public void momentaryPulseGoesIntoTheModeWord() {
        Activity control = openCircuit(3);
        // Mode position 2 is Momentary, which makes the pulse spinner visible on the relay screen.
        select(control, R.id.cktModeSpinner, 2);
        Phone.press("Edit");
        Activity edit = Phone.open();
        edit.findViewById(R.id.autoCircuitButton).performClick();
        Activity auto = Phone.open();
        assertEquals(View.VISIBLE, auto.findViewById(R.id.momSpinner).getVisibility());
        // A switched circuit's relay runs at the last PWM, which the spinner already shows.
        ((Switch) auto.findViewById(R.id.relayEnable)).performClick();
        select(auto, R.id.autoSpinner, 1);
        Phone.back();
        // 1 | 19 << 2 = 77: the relay is enabled at PWM entry 19.
        assertEquals(1 | 19 << 2, DISTIData.getProgRelay(2));

        edit.findViewById(R.id.autoCircuitButton).performClick();
        auto = Phone.open();
        // Pulse entry 4, which ends up in bits 8-11 of the mode word.
        select(auto, R.id.momSpinner, 4);
        // After the pulse, no temperature takes the PWM to 0 %.
        select(auto, R.id.autoSpinner, 0);
        assertEquals("0%", text(auto, R.id.PWMsettingTextView));
        Phone.back();
        Phone.back();
        // Momentary (2), pulse 4 in bits 8-11, and a switched circuit's top nibble at the last pulse.
        Phone.tickUntil(() -> module.generalStores[0][2] == (short) 0xF402);
    }
}
