package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, for the tests and the start: a radio with LE, a compass, GPS fixes, time
 * passing, and screens opened and left as the app asks.
 */
final class Phone {
    /**
     * The screen in front is at the head: push adds a screen, peek reads the front one.
     */
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Holds the first value each static field had, taken the first time resetStatics runs.
     */
    private static final Map<Field, Object> firstValues = new HashMap<>();

    private Phone() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setUp() {
        // The screens left by the test before are paused, so that their timers stop, their scans
        // end with them, and what they posted runs before this test begins.
        while (!screens.isEmpty()) {
            ActivityController<? extends Activity> left = screens.pop();
            // A screen already finishing is not paused again.
            if (!left.get().isFinishing())
                left.pause();
        }
        BluetoothAdapter radio = BluetoothAdapter.getDefaultAdapter();
        // The list is copied because stopLeScan removes entries from the list being walked.
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(radio).getLeScanCallbacks()))
            radio.stopLeScan(scan);
        // Runs what the paused screens posted, so it cannot reach the new test.
        shadowOf(Looper.getMainLooper()).idle();
        // Tests count shown dialogs, so the count starts at zero each time.
        ShadowDialog.reset();
        resetStatics();
        shadowOf(radio).setEnabled(true);
        // Home needs Bluetooth on, LE present and both sensors for its compass.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /**
     * The app keeps its state in static fields, which live as long as the process: each test
     * starts from the values they had when the first test began.
     */
    private static void resetStatics() {
        Class<?>[] holders = {DISTIData.class, HomeActivity.class, CircuitControlActivity.class,
                NbbListActivity.class, SplashActivity.class};
        try {
            for (Class<?> holder : holders) {
                for (Field field : holder.getDeclaredFields()) {
                    // Final fields are skipped, as Field.set cannot change a static final.
                    if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()))
                        continue;
                    field.setAccessible(true);
                    // Later calls put back a copy, so a test changing an array or list cannot
                    // change the stored first value.
                    if (firstValues.containsKey(field))
                        field.set(null, copy(firstValues.get(field)));
                    else
                        firstValues.put(field, copy(field.get(null)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copy(Object value) {
        // Copies are shallow: a list's elements and the rows of a nested array are still shared.
        if (value instanceof ArrayList)
            return new ArrayList<>((ArrayList<?>) value);
        if (value == null || !value.getClass().isArray())
            return value;
        // Array.newInstance with the component type also makes primitive arrays, which
        // System.arraycopy fills.
        Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        System.arraycopy(value, 0, copy, 0, Array.getLength(value));
        return copy;
    }

    /** Starts the launcher activity named in the manifest. */
    static Activity launch() {
        return show(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static <T extends Activity> T start(Class<T> screen) {
        return screen.cast(show(new Intent(app(), screen)));
    }

    /** A new test's Home, as after a launch whose disclaimer was accepted before. */
    static HomeActivity startHome() {
        setUp();
        DISTIData.nbbArray = new ArrayList<>(Collections.singletonList("Disclaimer accepted"));
        return start(HomeActivity.class);
    }

    /** Opens the screen that the one in front asked for. */
    static Activity open() {
        ActivityController<? extends Activity> front = screens.peek();
        // If the front screen asked for nothing, this is null and show fails.
        Intent intent = shadowOf(front.get()).getNextStartedActivity();
        // The order follows Android: the old screen pauses, the new one is created and resumed,
        // then the old one stops.
        front.pause();
        Activity next = show(intent);
        front.stop();
        return next;
    }

    /** Leaves the screen in front, as the back key does. */
    static Activity back() {
        ActivityController<? extends Activity> left = screens.pop();
        left.pause();
        // The screen below resumes before the one left is stopped and destroyed, as with the back
        // key.
        screens.peek().restart().resume();
        left.stop().destroy();
        return screens.peek().get();
    }

    /** Turns the screen off and on again, the screen in front staying in front. */
    static void screenOffAndOn() {
        screens.peek().pause().stop().restart().resume();
        waitMs(0);
    }

    /** Makes the screen in front anew from what it saved, as a change of the phone's settings does. */
    static Activity recreate() {
        // The controller saves the state first and hands it to the new instance.
        Activity made = screens.peek().recreate().get();
        waitMs(0);
        return made;
    }

    private static Activity show(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start and resume and makes the screen visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            screens.push(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets real time pass for the app's timers, then runs what they posted. */
    static void waitMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The looper's clock always moves 50 ms, even when ms is 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main thread's tasks one by one until the screen's timer has ticked once. */
    static void tick() {
        int ticks = DISTIData.tickCount;
        // This needs a running screen timer, or the loop never ends. While the looper is idle, it
        // waits for another thread to post.
        while (DISTIData.tickCount == ticks) {
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.yield();
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    static void tickUntil(BooleanSupplier done) {
        // The condition is checked before each tick, so one already true costs no tick.
        for (int ticks = 0; !done.getAsBoolean(); ticks++) {
            if (ticks > 60)
                throw new AssertionError("not reached in 60 ticks");
            tick();
        }
    }

    /** With Home in front: lets Home find the module, marks it connectable as the device list
     * does, and runs until the handshake has ended: with a status answer, or for a one-element
     * module, which is sent nothing more, with its version. Home scans in spells, so the module
     * advertises at every tick, as a module does. */
    static void connect(DistiModule module) {
        tickUntil(() -> {
            module.advertise();
            return DISTIData.nbbArray.contains(module.getAddress());
        });
        int address = DISTIData.nbbArray.indexOf(module.getAddress());
        // The connect choice is the entry right after the address.
        DISTIData.nbbArray.set(address + 1, app().getString(R.string.connYES));
        tickUntil(() -> {
            module.advertise();
            return DISTIData.isBleReadyFlag();
        });
        // && binds tighter than ||: the version ends the wait only for a one-element module.
        tickUntil(() -> DISTIData.isStatusReceivedFlag()
                || DISTIData.isVersionReceivedFlag() && !DISTIData.isVersionElementFlag());
    }

    /** Presses the view of the screen in front that shows the given text. */
    static void press(String text) {
        // Views are searched depth first in child order, and the first match wins.
        View view = find(screens.peek().get().getWindow().getDecorView(), text);
        if (view == null)
            throw new AssertionError("nothing shows " + text);
        view.performClick();
        waitMs(0);
    }

    private static View find(View view, String text) {
        // The text must match exactly, with no trimming.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A GPS fix, a second after the last one, as the app asks for at most one a second. */
    static void fix(double latitude, double longitude, double altitude, float speed) {
        // Moving the clock a second on lets the fix pass the one-a-second limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone lying flat whose top points at the given azimuth, in degrees. */
    static void compass(double azimuth) {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        double a = Math.toRadians(azimuth);
        float[] gravity = {0f, 0f, 9.81f};
        // Gravity lies along +z, so the phone is face up. The field's level part points to north:
        // at 0 degrees it lies along +y, the top. At 90 degrees it is (-30, 0), north to the left
        // edge, so the top faces east. The -40 is the downward part.
        float[] field = {(float) (-30 * Math.sin(a)), (float) (30 * Math.cos(a)), -40f};
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(gravity).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(field).build());
    }
}
