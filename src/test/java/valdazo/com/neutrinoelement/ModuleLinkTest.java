/*
 * Exercises the Bluetooth LE link end to end against a simulated module: scanning and listing a
 * found module, the user's connect choice, the GATT handshake, status polling, loss of the link
 * and the request to turn Bluetooth on. setUp starts Home with the disclaimer accepted and creates
 * a module at a fixed address; the enable-request test then starts over with the radio off. The
 * module advertises on every tick because Home scans in spells. DISTIData.nbbArray is the shared
 * list through which the found module's name, address and connect choice are read and changed.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding and connecting the module, the handshake and the status polls. */
@RunWith(RobolectricTestRunner.class)
public class ModuleLinkTest {

    private HomeActivity home;
    private DistiModule module;

    @Before
    public void setUp() {
        home = Phone.startHome();
        module = new DistiModule("0C:1C:57:00:00:01");
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void findsConnectsAndLosesTheModule() {
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0C:1C:57:00:00:02");
        // A second device advertising the name Other: one AD structure of length 6 with type 0x09,
        // the complete local name, and five name bytes, padded with zeros; it goes straight to
        // every registered scan callback at -50 dBm.
        byte[] otherRecord = {6, 0x09, 'O', 't', 'h', 'e', 'r', 0, 0};
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())
            callback.onLeScan(other, -50, otherRecord);
        Phone.tickUntil(() -> {
            module.advertise();
            return DISTIData.nbbArray.contains(module.getAddress());
        });
        // Once the module is listed, more advertising and two ticks must neither add a second
        // entry nor show a second dialog.
        module.advertise();
        Phone.tick();
        Phone.tick();
        // After the disclaimer flag, the list holds the module as name, address and connect
        // choice; the other device is not listed.
        assertEquals(Arrays.asList("Disclaimer accepted", "Name me", module.getAddress(), "Do not connect"), DISTIData.nbbArray);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(home.getString(R.string.nbbText), shadowOf(Phone.dialog()).getMessage());
        // A newly found module starts as Do not connect, so Home stays unconnected.
        assertEquals("No connection", text(R.id.connectionStatus));

        // The entry after the address is the connect choice; changing it lets the next
        // advertisement start a connection.
        DISTIData.nbbArray.set(3, "Connect");
        Phone.tickUntil(() -> {
            module.advertise();
            return DISTIData.isBleReadyFlag();
        });
        // Scanning has stopped once the link is ready.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals("Connecting Name me", text(R.id.connectionStatus));
        assertEquals(home.getResources().getColor(R.color.Yellow), ((TextView) home.findViewById(R.id.connectionStatus)).getCurrentTextColor());
        // The status reads Connecting in yellow until one more tick shows Connected in green.
        Phone.tick();
        assertEquals("Connected Name me", text(R.id.connectionStatus));
        assertEquals(home.getResources().getColor(R.color.Green), ((TextView) home.findViewById(R.id.connectionStatus)).getCurrentTextColor());
        // One wake lock while connected, let go when the link is lost.
        PowerManager.WakeLock lock = HomeActivity.wakeLock;
        Phone.tick();
        // A tick while connected keeps the same lock object instead of taking a new one.
        assertSame(lock, HomeActivity.wakeLock);
        assertTrue(lock.isHeld());

        // After the module drops, three ticks release the wake lock, clear the ready flag and
        // restart scanning.
        module.drop();
        Phone.tick();
        Phone.tick();
        Phone.tick();
        assertFalse(lock.isHeld());
        assertFalse(DISTIData.isBleReadyFlag());
        assertEquals("No connection", text(R.id.connectionStatus));
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanStartsWhenBluetoothIsTurnedOnFromTheRequest() {
        // Starts over from clean state with the radio off, so Home has to ask for Bluetooth
        // instead of scanning.
        Phone.setUp();
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        shadowOf(radio).setEnabled(false);
        DISTIData.nbbArray = new ArrayList<>(Collections.singletonList("Disclaimer accepted"));
        HomeActivity off = Phone.start(HomeActivity.class);
        Intent request = shadowOf(off).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertTrue(shadowOf(radio).getLeScanCallbacks().isEmpty());

        shadowOf(radio).setEnabled(true);
        // Delivering RESULT_OK for that same request, with the radio now on, starts the scan.
        shadowOf(off).receiveResult(request, Activity.RESULT_OK, null);
        assertFalse(shadowOf(radio).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void handshakeShowsTheModulesCircuitsAndStatusPollsItsReadings() {
        module.setName(2, "Light bar");
        module.levels[2] = 40;
        // Circuit 3's name, its level 40 and its general store 0x0180 are set in the module before
        // connecting; the handshake copies them into the app.
        module.generalStores[0][2] = (short) 0x0180;
        // A battery service after the control service: commands still go to the control one.
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The standard Battery Service (0x180F) with its Battery Level characteristic (0x2A19),
        // offered after the control service.
        battery.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        module.offer(battery);
        Phone.connect(module);
        // The chosen command characteristic is the control one, not the battery level.
        assertEquals(UUID.fromString(DISTIData.CHARACTERISTIC_UUID), HomeActivity.BleGattCharacteristic.getUuid());
        assertEquals((short) 0x0180, DISTIData.generalStore1[2]);
        // The version the module reports when none is set.
        assertEquals("DISTI 2.04", DISTIData.getDISTIVersion());
        assertEquals("Light bar", text(R.id.circuit3NameTextView).trim());
        assertEquals(40, ((ProgressBar) home.findViewById(R.id.circuit3ProgressBar)).getProgress());
        // Only one dialog is shown, so there is no version dialog for this module.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // 66 bytes: the answer comes in four notifications.
        module.setReadings("13.20V", "-5.0C", new String[]{"01.50", "00.00", "12.25", "00.00", "00.00", "03.00"}, (short) 0x0002);
        // Waits for the parsed voltage; the next tick puts it on screen.
        Phone.tickUntil(() -> DISTIData.getVoltageValueString().equals("13.20V"));
        Phone.tick();
        assertEquals("13.20V", text(R.id.voltageTextView));
        assertEquals("-5.0C", text(R.id.temperatureTextView).trim());
        // Currents are stored as their text with " A" appended.
        assertEquals("01.50 A", DISTIData.getCircuitCurrentValuesString(0));
        assertEquals("12.25 A", DISTIData.getCircuitCurrentValuesString(2));
        // Fault word 0x0002 turns circuit 1 red.
        assertEquals(home.getResources().getColor(R.color.Red), ((TextView) home.findViewById(R.id.circuit1NameTextView)).getCurrentTextColor());
    }

    @Test
    public void oneElementModuleGetsTheVersionDialog() {
        // A 1.07 module is one-element, so a second dialog appears, formatted with the version.
        module.setVersion("1.07");
        Phone.connect(module);
        // One more tick lets the version dialog show.
        Phone.tick();
        assertEquals("DISTI 1.07", DISTIData.getDISTIVersion());
        assertEquals(home.getString(R.string.versionText, "DISTI 1.07"), shadowOf(Phone.dialog()).getMessage());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
