package valdazo.com.neutrinoelement;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import valdazo.com.neutrinoelement.SessionController.CommandState;

/**
 * STAND-IN for the six-circuit power module (DISTI), which is a device and is not rebuilt here.
 * It lives on Robolectric's Bluetooth shadows: it advertises to the app's LE scan callbacks, offers
 * the control service when the app connects, keeps the module's settings, answers each frame the
 * app writes and sends the answers back as notifications of at most 20 bytes on the main thread.
 * Its readings and version come from its caller.
 */
public class DistiModule {

    private final String address;
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic characteristic;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    private String version = "2.04";
    private String volts = "12.60V";
    private String temperature = "72.5F";
    private String[] currents = {"00.00", "00.00", "00.00", "00.00", "00.00", "00.00"};
    private short faults;

    final byte[] levels = new byte[6];
    final short[] limits = {0x1000, 0x1000, 0x1000, 0x1000, 0x1000, 0x1000};
    final byte[] delays = new byte[6];
    final byte[][] names = new byte[6][];
    byte memFlags;
    byte pwmFlags = (byte) 0x80;   // miles per hour, as the app starts
    short alarm = 0x1050;
    final short[] setPoints = new short[6];
    final byte[] relays = new byte[6];
    final short[][] generalStores = new short[3][6];

    public DistiModule(String address) {
        this.address = address;
        for (int i = 0; i < 6; i++)
            names[i] = Arrays.copyOf(("Circuit " + (i + 1)).getBytes(StandardCharsets.US_ASCII), 16);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(DISTIData.CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(DISTIData.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(DISTIData.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        services.add(service);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(this::accept);
    }

    public String getAddress() {
        return address;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** Voltage (6 characters), temperature (10), the six currents as "XX.XX" and the fault bits. */
    public void setReadings(String volts, String temperature, String[] currents, short faults) {
        this.volts = volts;
        this.temperature = temperature;
        this.currents = currents;
        this.faults = faults;
    }

    public void setName(int circuit, String name) {
        names[circuit] = Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 16);
    }

    /** Offers another service after the control service, as a module with more than one does. */
    public void offer(BluetoothGattService other) {
        services.add(other);
    }

    /** Calls every LE scan callback the app has registered with this module's scan record. */
    public void advertise() {
        byte[] name = DISTIData.nameMatchArray;
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 0x01;           // flags
        record[2] = 0x06;
        record[3] = (byte) (name.length + 3);
        record[4] = 0x09;           // complete local name: the match bytes and a suffix
        System.arraycopy(name, 0, record, 5, name.length);
        record[5 + name.length] = ' ';
        record[6 + name.length] = 'E';
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        for (BluetoothAdapter.LeScanCallback callback : adapter.getLeScanCallbacks())
            callback.onLeScan(device, -60, record);
    }

    /** Drops the connection, as a module going out of range does. */
    public void drop() {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        app = shadowGatt.getGattCallback();
        for (BluetoothGattService offered : services)
            shadowGatt.addDiscoverableService(offered);
        shadowGatt.allowCharacteristicNotification(characteristic);
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                // The shadow keeps its services in a set: they are put back in the module's order.
                List<BluetoothGattService> found = ReflectionHelpers.getField(Shadow.extract(g), "services");
                found.sort(Comparator.comparingInt(services::indexOf));
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c == characteristic)
                    receive(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        // Reported after connectGatt has returned, as a radio does.
        main.post(() -> {
            ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
            shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    private void receive(byte[] frame) {
        if (frame.length < 5 || frame[0] != SessionController.SYNC_BYTE_1 || frame[1] != SessionController.SYNC_BYTE_2)
            return;
        byte command = frame[3];
        for (int i = 0; i < 6; i++) {
            if (command == (byte) (CommandState.P1VSETCMD.getVal() + i))
                levels[i] = frame[4];
            else if (command == (byte) (CommandState.P1CSETCMD.getVal() + i))
                limits[i] = word(frame, 4);
            else if (command == (byte) (CommandState.P1TSETCMD.getVal() + i))
                delays[i] = frame[4];
            else if (command == (byte) (CommandState.CKT1NAMEUPDATECMD.getVal() + i))
                names[i] = Arrays.copyOfRange(frame, 4, 20);
        }
        for (int s = 0; s < 3; s++) {
            if (command == (byte) (CommandState.GENSAVEREQCMD1.getVal() + 2 * s))
                words(frame, generalStores[s]);
            else if (command == (byte) (CommandState.GENSENDREQCMD1.getVal() + 2 * s))
                send(command, wordBytes(generalStores[s]));
        }
        if (command == CommandState.CKTMEMFLAGSCMD.getVal())
            memFlags = frame[4];
        else if (command == CommandState.CKTPWMFLAGSCMD.getVal())
            pwmFlags = frame[4];
        else if (command == CommandState.ALARMUPDATECMD.getVal())
            alarm = word(frame, 4);
        else if (command == CommandState.TEMPCTLSAVEREQCMD.getVal())
            words(frame, setPoints);
        else if (command == CommandState.PROGRELAYSAVECMD.getVal())
            System.arraycopy(frame, 4, relays, 0, 6);
        else if (command == CommandState.TEMPCTLSENDREQCMD.getVal())
            send(command, wordBytes(setPoints));
        else if (command == CommandState.PROGRELAYSENDCMD.getVal())
            send(command, relays.clone());
        else if (command == CommandState.CIRCUITVSTATCMD.getVal())
            send(command, levels.clone());
        else if (command == CommandState.VERSIONREQCMD.getVal())
            send(command, version.getBytes(StandardCharsets.US_ASCII));
        else if (command == CommandState.CKTNAMESREQCMD.getVal())
            send(command, namesPayload());
        else if (command == CommandState.STATUSREQCMD.getVal())
            send(command, statusPayload());
    }

    private byte[] namesPayload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) {
            out.write(names[i], 0, 16);
            out.write(levels[i]);
            out.write(limits[i] >> 8);
            out.write(limits[i]);
            out.write(delays[i]);
        }
        out.write(memFlags);
        out.write(pwmFlags);
        out.write(alarm >> 8);
        out.write(alarm);
        return out.toByteArray();
    }

    private byte[] statusPayload() {
        // Voltage in 6 bytes, a space, temperature in 10, then each current as "XX.XXA" and a space.
        StringBuilder text = new StringBuilder(String.format("%-6.6s %-10.10s", volts, temperature));
        for (String current : currents)
            text.append(String.format("%-5.5sA ", current));
        byte[] ascii = text.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] payload = Arrays.copyOf(ascii, ascii.length + 2);
        payload[ascii.length] = (byte) (faults >> 8);
        payload[ascii.length + 1] = (byte) faults;
        return payload;
    }

    /** A frame as the module sends it: sync bytes, total length, command, payload, end mark. */
    static byte[] frame(byte command, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = SessionController.SYNC_BYTE_1;
        frame[1] = SessionController.SYNC_BYTE_2;
        frame[2] = (byte) frame.length;
        frame[3] = command;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = SessionController.EOM;
        return frame;
    }

    private void send(byte command, byte[] payload) {
        byte[] frame = frame(command, payload);
        for (int from = 0; from < frame.length; from += 20)
            notify(Arrays.copyOfRange(frame, from, Math.min(from + 20, frame.length)));
    }

    /** Sends one notification, as the radio delivers it. */
    void notify(byte[] notification) {
        main.post(() -> {
            characteristic.setValue(notification);
            app.onCharacteristicChanged(gatt, characteristic);
        });
    }

    private static short word(byte[] data, int at) {
        return (short) (((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF));
    }

    private static void words(byte[] frame, short[] into) {
        for (int i = 0; i < 6; i++)
            into[i] = word(frame, 4 + 2 * i);
    }

    private static byte[] wordBytes(short[] values) {
        byte[] bytes = new byte[12];
        for (int i = 0; i < 6; i++) {
            bytes[2 * i] = (byte) (values[i] >> 8);
            bytes[2 * i + 1] = (byte) values[i];
        }
        return bytes;
    }
}
