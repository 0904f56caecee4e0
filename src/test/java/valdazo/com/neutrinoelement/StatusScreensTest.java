/*
 * Tests the status screen and the alarm screen against a connected DistiModule set up in setUp.
 * Circuit 1 has a 12 A breaker (limit 0x1200) and the others the module's starting 10 A, with
 * 1.50, 12.25 and 3.00 A flowing on circuits 1, 3 and 6. Changes made on a screen are checked on
 * the status screen and then in the module's stored values, which tickUntil waits for.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;

/** The status screen and the voltage alarm. */
@RunWith(RobolectricTestRunner.class)
public class StatusScreensTest {

    private DistiModule module;
    private Activity status;

    @Before
    public void setUp() {
        Phone.startHome();
        module = new DistiModule("0C:1C:57:00:00:01");
        module.limits[0] = 0x1200;
        module.setReadings("12.80V", "75.0F", new String[]{"01.50", "00.00", "12.25", "00.00", "00.00", "03.00"}, (short) 0);
        Phone.connect(module);
        Phone.press("Status");
        status = Phone.open();
    }

    private String text(int id) {
        return ((TextView) status.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCircuitsAndTotalsAndSendsBreakerChanges() {
        Phone.tick();
        assertEquals("Circuit 1", text(R.id.circuit1NameTextView).trim());
        assertEquals("12.25 A", text(R.id.circuit3AmperageTextView));
        // 1.50 + 12.25 + 3.00 = 16.75.
        assertEquals("16.75 A", text(R.id.totalCurrentTextView));
        assertEquals("12.00 A", text(R.id.circuit1BreakerButton));
        // 12 + 5 × 10 = 62 A of breakers, shown in red.
        assertEquals("62.00 A", text(R.id.totalBreakerTextView));
        assertEquals(status.getResources().getColor(R.color.Red), ((TextView) status.findViewById(R.id.totalBreakerTextView)).getCurrentTextColor());
        // 09.50 V is one volt under the module's starting alarm of 0x1050, 10.50 V.
        assertEquals("09.50 V", text(R.id.shutDownVoltage));

        module.setReadings("12.80V", "75.0F", new String[]{"01.50", "00.00", "05.30", "00.00", "00.00", "03.00"}, (short) 0);
        // The module sends new readings only in answer to a status request, so the total changes
        // only after the app's next request, hence the wait.
        Phone.tickUntil(() -> text(R.id.totalCurrentTextView).equals("09.80 A"));
        module.setReadings("12.80V", "75.0F", new String[]{"20.00", "20.00", "20.00", "20.00", "20.00", "00.50"}, (short) 0);
        // 5 × 20 + 0.50 = 100.50, so the total grows to three integer digits.
        Phone.tickUntil(() -> text(R.id.totalCurrentTextView).equals("100.50 A"));

        status.findViewById(R.id.circuit2BreakerButton).performClick();
        Activity breaker = Phone.open();
        // The spinner offers all 38 values of the breaker table.
        assertEquals(38, ((Spinner) breaker.findViewById(R.id.amperageSpinner)).getAdapter().getCount());
        ((Spinner) breaker.findViewById(R.id.amperageSpinner)).setSelection(24);   // 8 A: 60 A in all
        Phone.waitMs(0);
        Phone.back();
        assertEquals("60.00 A", text(R.id.totalBreakerTextView));
        // At 60 A in all the total turns gold, where 62 A was red.
        assertEquals(status.getResources().getColor(R.color.Gold), ((TextView) status.findViewById(R.id.totalBreakerTextView)).getCurrentTextColor());
        // 0x0800 is 8.00 A in BCD, sent for circuit 2.
        Phone.tickUntil(() -> module.limits[1] == 0x0800);
    }

    @Test
    public void alarmVoltageSetsTheShutdownVoltageAndIsSent() {
        // The alarm button is found by its label, the module's starting 10.50 V.
        Phone.press("10.50 V");
        Activity alarm = Phone.open();
        // 10.50 V is entry 13 of the alarm table.
        assertEquals(13, ((Spinner) alarm.findViewById(R.id.voltageAlarmSpinner)).getSelectedItemPosition());
        ((Spinner) alarm.findViewById(R.id.voltageAlarmSpinner)).setSelection(5);
        Phone.waitMs(0);
        assertEquals("12.50 V", ((TextView) alarm.findViewById(R.id.alarmVoltageTextView)).getText().toString());
        // The shutdown voltage follows one volt under the alarm: 12.50 V gives 11.50 V.
        assertEquals("11.50 V", ((TextView) alarm.findViewById(R.id.shutdownVoltageTextView)).getText().toString());

        Phone.back();
        assertEquals("12.50 V", text(R.id.alarmVoltageButton));
        assertEquals("11.50 V", text(R.id.shutDownVoltage));
        // 0x1250 is 12.50 V in BCD.
        Phone.tickUntil(() -> module.alarm == 0x1250);
    }
}
