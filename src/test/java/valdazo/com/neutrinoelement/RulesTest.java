/*
 * Checks the app's protocol and table rules by calling SessionController, DISTIData and
 * CircuitBreakerSetActivity directly, opening a screen only where a scan callback or a Bluetooth
 * connection is needed. Every test frame comes from DistiModule.frame, so its layout is: sync
 * bytes, total length, command, payload, end mark. DISTIData is read and set through static
 * members, and setUp resets the device list before each test. The sun-time test changes the JVM
 * default time zone and restores it in a finally block.
 */
package valdazo.com.neutrinoelement;

import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the screens: frames, advertised names, breaker and alarm codes, sun times. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        Phone.setUp();
        // The scan test compares the whole list, so it must start from exactly this single entry.
        DISTIData.nbbArray = new ArrayList<>(Collections.singletonList("Disclaimer accepted"));
    }

    /**
     * Builds a status reply: 59 ASCII bytes of readings (6-character voltage, a space,
     * 10-character temperature, then six "00.00A " currents of 7 bytes each), then the fault word
     * high byte first. So status(0x8003) ends in 0x80, 0x03, and the frame is 61 + 5 = 66 bytes.
     */
    private static byte[] status(int faults) {
        byte[] text = "12.60V 72.5F     00.00A 00.00A 00.00A 00.00A 00.00A 00.00A ".getBytes(StandardCharsets.US_ASCII);
        byte[] payload = Arrays.copyOf(text, text.length + 2);
        payload[text.length] = (byte) (faults >> 8);
        payload[text.length + 1] = (byte) faults;
        return DistiModule.frame(SessionController.CommandState.STATUSREQCMD.getVal(), payload);
    }

    @Test
    public void shortAndUnknownFramesChangeNothing() {
        // Only the sync bytes and a length of 5: no command or end mark has arrived.
        SessionController.processInputData(new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5});
        // The first 30 of 66 bytes: the length byte still says 66, so the end mark never comes and
        // no reading may be taken.
        SessionController.processInputData(Arrays.copyOf(status(0), 30));
        assertFalse(DISTIData.isUpdateReceivedFlag());
        assertFalse(DISTIData.isStatusReceivedFlag());
        // A complete five-byte frame with an empty payload; the parser does not act on command
        // 0x10, so the update flag stays clear.
        byte[] unknown = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, 0x10, SessionController.EOM};
        SessionController.processInputData(unknown);
        assertFalse(DISTIData.isUpdateReceivedFlag());

        SessionController.processInputData(status(0));
        assertTrue(DISTIData.isUpdateReceivedFlag());
        assertEquals("12.60V", DISTIData.getVoltageValueString());
        // "72.5F" is stored as packed BCD of its digits with the point dropped: 7, 2, 5 become
        // 0x0725.
        assertEquals((short) 0x0725, DISTIData.temperatureBCD);
    }

    @Test
    public void statusFaultBitsSetBatteryAndLevelRequests() {
        // Bits 0x2000 and 0x1000 each raise the battery fault, and a word with neither bit clears
        // it.
        SessionController.processInputData(status(0x2000));
        assertTrue(DISTIData.isBatteryFaultFlag());
        SessionController.processInputData(status(0x1000));
        assertTrue(DISTIData.isBatteryFaultFlag());
        SessionController.processInputData(status(0x0000));
        assertFalse(DISTIData.isBatteryFaultFlag());

        // 0x8000 asks once for the circuit levels and is taken out of the fault bits.
        SessionController.processInputData(status(0x8003));
        assertTrue(DISTIData.isVstatFlag());
        assertEquals(0x0003, DISTIData.getFaultStatus());
        // The same word a second time is stored whole as 0x8003, so the bit is taken out only on
        // the frame that raised the level request.
        SessionController.processInputData(status(0x8003));
        assertEquals((short) 0x8003, DISTIData.getFaultStatus());
    }

    @Test
    public void overlongNotificationDropsTheFrame() {
        Phone.start(HomeActivity.class);
        DistiModule module = new DistiModule("0C:1C:57:00:00:01");
        Phone.connect(module);
        // The version reply is 9 bytes: two sync bytes, length 9, command, "2.50", end mark.
        byte[] version = DistiModule.frame(SessionController.CommandState.VERSIONREQCMD.getVal(), "2.50".getBytes(StandardCharsets.US_ASCII));
        // One 12-byte notification carries the whole frame plus three zero bytes, more than its
        // length byte allows. With the 3-byte tail sent after it, nothing is taken and the version
        // stays at the module's 2.04.
        module.notify(Arrays.copyOf(version, 12));
        module.notify(Arrays.copyOfRange(version, 6, 9));
        // DistiModule.notify only posts to the main looper; this wait runs the queued
        // notifications before the check.
        Phone.waitMs(0);
        assertEquals("DISTI 2.04", DISTIData.getDISTIVersion());
        // The same frame, split into notifications of 6 and 3 bytes, is joined and read as 2.50.
        module.notify(Arrays.copyOfRange(version, 0, 6));
        module.notify(Arrays.copyOfRange(version, 6, 9));
        Phone.waitMs(0);
        assertEquals("DISTI 2.50", DISTIData.getDISTIVersion());
    }

    @Test
    public void advertisedNameMustBeginWithTheMatchBytes() {
        Phone.start(HomeActivity.class);
        // The callbacks the home screen registered; exactly one is expected, so each record below
        // is seen once.
        Set<BluetoothAdapter.LeScanCallback> scans = new HashSet<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        assertEquals(1, scans.size());
        byte[] match = DISTIData.nameMatchArray;
        byte[] longer = Arrays.copyOf(match, match.length + 2);
        byte[] wrongLast = match.clone();
        wrongLast[match.length - 1]++;
        // The match bytes followed by two zero bytes, only their first four bytes, and the match
        // bytes with the last byte raised by one.
        byte[][] names = {longer, Arrays.copyOf(match, 4), wrongLast};
        for (int i = 0; i < names.length; i++) {
            // A 31-byte record of length-type-data structures: a flags structure (length 2, type
            // 0x01, data 0), then a complete local name (type 0x09) whose length counts its type
            // byte, hence names[i].length + 1.
            byte[] record = new byte[31];
            record[0] = 2;             // flags, skipped
            record[1] = 0x01;
            record[3] = (byte) (names[i].length + 1);
            record[4] = 0x09;
            System.arraycopy(names[i], 0, record, 5, names[i].length);
            advertise(scans, "0C:1C:57:00:00:1" + i, record);
        }
        // A name structure whose length byte claims match.length + 9 bytes in a record of four
        // bytes; the final list shows it adds nothing.
        byte[] overrun = {(byte) (match.length + 9), 0x09, 0, 0};
        advertise(scans, "0C:1C:57:00:00:20", overrun);
        // Only the first name was taken: the match bytes must open the name, and extra bytes after
        // them are allowed. An accepted module adds three entries: the default name, its address
        // and "Do not connect".
        assertEquals(Arrays.asList("Disclaimer accepted", "Name me", "0C:1C:57:00:00:10", "Do not connect"), DISTIData.nbbArray);
    }

    /**
     * Hands one record to every registered callback with a signal strength of -70, then lets the
     * main looper run what the callbacks queued before the next record is sent.
     */
    private static void advertise(Set<BluetoothAdapter.LeScanCallback> scans, String address, byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback : scans)
            callback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), -70, record);
        Phone.waitMs(0);
    }

    @Test
    public void breakerAndAlarmCodesMatchTheirLists() {
        // Two BCD digits per byte: 0x1550 reads as 15.50 amps, and 0 is shown as OFF.
        assertEquals("15.50 A", CircuitBreakerSetActivity.breakerBCD2String((short) 0x1550));
        assertEquals("OFF", CircuitBreakerSetActivity.breakerBCD2String((short) 0));
        // 0x0800 (8 A) is entry 24 of the 38-value table, which getBreakerVal(24) = 8.0 confirms.
        assertEquals(24, CircuitBreakerSetActivity.getBreakerValBCDindex((short) 0x0800));
        // A value not in the table gives 37, the last entry, where the alarm lookup below gives -1
        // instead.
        assertEquals(37, CircuitBreakerSetActivity.getBreakerValBCDindex((short) 0x1234));
        assertEquals(8.0, DISTIData.getBreakerVal(24), 0);
        String[][] lists = {Phone.app().getResources().getStringArray(R.array.amperage_array20),
                Phone.app().getResources().getStringArray(R.array.amperage_array15),
                Phone.app().getResources().getStringArray(R.array.amperage_array12)};
        // The 20 A list holds all 38 values; the 15 A and 12 A lists are the table from entries 10
        // and 16 on, holding 28 and 22 values.
        int[] offsets = {0, 10, 16};
        for (int l = 0; l < 3; l++) {
            assertEquals(38 - offsets[l], lists[l].length);
            // Each resource string must equal breakerBCD2String of its table entry, so the table
            // and the three arrays change together.
            for (int i = 0; i < lists[l].length; i++)
                assertEquals(CircuitBreakerSetActivity.breakerBCD2String(CircuitBreakerSetActivity.currentValuesBCD[offsets[l] + i]), lists[l][i]);
        }

        // 0x1050 (10.50 V) is entry 13 of the alarm table, and 0x0800 is entry 23.
        assertEquals(13, DISTIData.getAlarmValBCDindex((short) 0x1050));
        assertEquals(23, DISTIData.getAlarmValBCDindex((short) 0x0800));
        assertEquals(-1, DISTIData.getAlarmValBCDindex((short) 0x1234));
        assertArrayEquals(DISTIData.alarmVoltString, Phone.app().getResources().getStringArray(R.array.alarm_array));
        assertArrayEquals(DISTIData.shutDownVoltString, Phone.app().getResources().getStringArray(R.array.shutdown_array));
    }

    @Test
    public void sunTimesAtGreenwichMatchTheAlmanac() {
        SessionController session = (SessionController) Phone.app();
        double minute = 1 / 60.0;
        // Almanac, in UTC: 21 June 2026 03:43 and 20:21, 21 December 2026 08:04 and 15:53. The
        // listener brings the result into 0..24 as (t + 24) % 24.
        assertEquals(3 + 43 * minute, (session.calculateSunrise(2026, 6, 21, 51.4779, 0.0, 0, 0, false) + 24) % 24, 2 * minute);
        assertEquals(20 + 21 * minute, (session.calculateSunrise(2026, 6, 21, 51.4779, 0.0, 0, 0, true) + 24) % 24, 2 * minute);
        assertEquals(8 + 4 * minute, (session.calculateSunrise(2026, 12, 21, 51.4779, 0.0, 0, 0, false) + 24) % 24, 2 * minute);
        assertEquals(15 + 53 * minute, (session.calculateSunrise(2026, 12, 21, 51.4779, 0.0, 0, 0, true) + 24) % 24, 2 * minute);
        // Local time: an hour east of UTC with an hour of daylight saving.
        assertEquals(5 + 43 * minute, (session.calculateSunrise(2026, 6, 21, 51.4779, 0.0, 1, 1, false) + 24) % 24, 2 * minute);

        // A fix where the phone's zone is five and a half hours east of UTC.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Calendar today = Calendar.getInstance();
            double utc = session.calculateSunrise(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                    today.get(Calendar.DAY_OF_MONTH), 51.4779, 0.0, 0, 0, false);
            DISTIData.setCalculateSunSet(true);
            Phone.fix(51.4779, 0.0, 0, 0f);
            // getSunTime(0) holds hours in the high byte and minutes in the low byte, so 0x0A1E
            // reads as 10 × 60 + 30 = 630 minutes.
            int shown = (DISTIData.getSunTime(0) >> 8) * 60 + (DISTIData.getSunTime(0) & 0xFF);
            // The shown time must equal the UTC sunrise plus 5.5 hours, wrapped into one day and
            // given in minutes, to within a minute. So the app takes its offset, half hour
            // included, from the phone's default zone.
            assertEquals((utc + 5.5 + 24) % 24 * 60, shown, 1);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
