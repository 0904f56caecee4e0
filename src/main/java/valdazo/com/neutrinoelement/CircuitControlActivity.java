/*
 * Drives one power circuit of a Bluetooth-connected controller from a single screen. A slider or
 * the forward and reverse buttons set its output level, a spinner picks its mode, and a switch
 * sets its memory flag; each change goes into the shared DISTIData store along with a matching
 * update flag. In onResume a Timer starts posting to a main-thread Handler every 333 ms. Each tick
 * refreshes the clock, compass heading, circuit current and speed, then checkConnection sends at
 * most one pending command frame, picked by a fixed flag priority, or else a status request.
 * Sensor callbacks keep the heading current, and onPause stops both the sensors and the timer.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static valdazo.com.neutrinoelement.SessionController.EOM;
import static valdazo.com.neutrinoelement.SessionController.SYNC_BYTE_1;
import static valdazo.com.neutrinoelement.SessionController.SYNC_BYTE_2;

public class CircuitControlActivity extends Activity {
    private static final String TAG = "Neutrino Slider";
    /**
     * Mode codes kept in the CKT_MODE_MASK bits of each generalStore1 entry. Variable, Switched
     * and Momentary equal their spinner positions, so updateMODE can store a position directly.
     * Any code other than Variable makes the slider snap to 0 or 100.
     */
    public static final short Variable = 0;
    public static final short Switched = 1;
    public static final short Momentary = 2;
    public static final short Flash = 3;
    public static final short FlashInv = 4;
    public static final short Brake = 5;
    public static final short Servo = 6;
    /**
     * Position of Servo in the mode spinner; compare Servo = 6.
     */
    public static final short ServoShort = 3;

    public static final short Link = 7;
    /**
     * True when the circuit's mode is anything but Variable. The slider then only rests at 0 or
     * 100, and the step buttons jump straight to an end.
     */
    private boolean switched = false;
    /**
     * True when the shown circuit is in Servo mode. It selects the servo view and makes
     * breakerCheck and updateCurrent look at circuits 4 and 6 together.
     */
    private boolean servo = false;

    /**
     * PWM flags of all six circuits as read on the last resume. updateMODE reads entries 3 and 5
     * to decide whether the partner circuit keeps its PWM flag when a servo pairing is undone.
     * Being static, the array is shared by every instance of this screen.
     */
    private static boolean[] pwmRestore = {false, false, false, false, false, false};
    /**
     * Snapshot of the partner circuit's generalStore1 value, taken in setNameAndProgress: circuit
     * 6 when circuit 4 is shown, circuit 4 when circuit 6 is shown. It is written back when servo
     * mode is left.
     */
    private short cm6Restore;
    private short cm4Restore;
    /**
     * The shown circuit's generalStore1 value. updateMODE replaces only its CKT_MODE_MASK bits and
     * keeps the rest.
     */
    private short cktMode;

    private TextView onScreenSpeedView;

    /**
     * Created again on every resume and cancelled and nulled on pause, because a cancelled Timer
     * cannot schedule new tasks.
     */
    private Timer updateTimer;
    private TimerTask updateTask;
    private Handler timeHandler;
    private Spinner circuitModeSpinner;
    private ArrayAdapter<CharSequence> circuitModeAdapter;
    private TextView onScreenTimeView;
    private LinearLayout sliderView;
    private LinearLayout servoView;

    private TextView onScreenCktDisabled;

    /**
     * 1-based circuit number, so every DISTIData array is indexed with ckt - 1 (circuit 1 is index
     * 0). The forward and reverse buttons overwrite it with 4 or 6, and updateMODE restores it
     * from cktSave.
     */
    private int ckt;
    private int progress;
    private int cktSave;

    /**
     * Last compass azimuth in whole degrees, from 0 to 360. The sensor listener writes it and
     * updateHeading reads it on each tick.
     */
    private double heading;

    //sensor arrays for electronic compass
    private final float mGravs[] = new float[3];
    /**
     * Latest magnetometer and accelerometer readings. Each sensor event refreshes one array, and
     * the rotation is rebuilt from both.
     */
    private final float mGeoMags[] = new float[3];
    /**
     * 4x4 matrices, a size getRotationMatrix accepts as well as 3x3. getOrientation fills the
     * first three entries of mOrientation, azimuth first.
     */
    private final float mRotationM[] = new float[16];
    private final float mInclinationM[] = new float[16];
    private final float mOrientation[] = new float[4];

    /**
     * Auto mode of the shown circuit, taken from its temperature set point on resume.
     * checkAutoMode compares it with DISTIData.CktRELAY.
     */
    private byte autoMode = 0;

    private Button forwardButton;
    private Button reverseButton;

    private SensorManager sensorManager;

    /**
     * Set by breakerCheck when a needed current limit is zero. While it is true, the buttons and
     * step controls are ignored and the slider is forced to 0 when released.
     */
    private boolean breakerOFF = false;
    private TextView circuitTextView;
    private TextView circuitCurrentTextView;
    private TextView statusBarVoltageTextView;
    private TextView statusBarHeadingTextView;
    private TextView statusBarElevationTextView;
    private TextView statusBarTemperatureTextView;

    private SeekBar circuitSeekBar;
    private Switch circuitMemorySwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_control);

        circuitTextView = (TextView) findViewById(R.id.circuitLabelTextView);

        circuitSeekBar = (SeekBar) findViewById(R.id.circuitSeekBar);
        circuitModeSpinner = (Spinner) findViewById(R.id.cktModeSpinner);
        circuitMemorySwitch = (Switch) findViewById(R.id.circuitMemorySwitch);

        statusBarVoltageTextView = (TextView) findViewById(R.id.voltageTextView);
        statusBarHeadingTextView = (TextView) findViewById(R.id.headingTextView);
        statusBarElevationTextView = (TextView) findViewById(R.id.altitudeTextView);
        statusBarTemperatureTextView = (TextView) findViewById(R.id.temperatureTextView);
        circuitCurrentTextView = (TextView) findViewById(R.id.currentText);
        onScreenTimeView = (TextView) findViewById(R.id.onScreenClockView);
        onScreenSpeedView = (TextView) findViewById(R.id.onScreenSpeedView);

        onScreenCktDisabled = (TextView) findViewById(R.id.onScreenCiruitDisabed);

        sliderView = (LinearLayout) findViewById(R.id.sliderView);
        servoView = (LinearLayout) findViewById(R.id.servoView);

        forwardButton = (Button) findViewById(R.id.forwardButton);
        reverseButton = (Button) findViewById(R.id.reverseButton);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Only the release of the slider acts. Dragging writes nothing to DISTIData until
        // checkSwitched runs, and setProgress calls made elsewhere in this class never queue a
        // value by themselves.
        circuitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                checkSwitched();
            }

        });

        // Each selection the spinner reports goes to updateMODE, which rewrites generalStore1 and
        // flags the mode for sending.
        circuitModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int Mode, long id) {
                // The spinner has Servo at position 3, while the Servo mode code is 6, so
                // position 3 is mapped to 6 before it is stored. Variable, Switched and
                // Momentary keep their positions as their codes.
                if (Mode == ServoShort)
                    Mode = Servo;
                updateMODE(Mode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Uses ckt - 1 as the index, so the flag goes to whichever circuit ckt names at that
        // moment. Raising the update flag makes a later tick send the packed memory-flags frame.
        circuitMemorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (circuitMemorySwitch.isChecked())
                    DISTIData.setCircuitMemoryFlag(ckt - 1, true);
                else
                    DISTIData.setCircuitMemoryFlag(ckt - 1, false);
                DISTIData.setCktMemoryUpdateFlag(true);
            }
        });

        // Pressing sets circuit 4 (index 3) to 100 and releasing sets it to 0, so the output
        // follows the finger. ckt is moved to 4 so that checkConnection sends the voltage frame
        // for that circuit. Returning false leaves the event to the button's own handling.
        forwardButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With the breaker off, neither a press nor a release changes anything, including
                // the text colour.
                if (!breakerOFF) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ckt = 4;
                        DISTIData.setSliderValue(3, (byte) 100);
                        DISTIData.setVoltageValueUpdateFlag(true);
                        forwardButton.setTextColor(getResources().getColor(R.color.White));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        DISTIData.setSliderValue(3, (byte) 0);
                        DISTIData.setVoltageValueUpdateFlag(true);
                        forwardButton.setTextColor(getResources().getColor(R.color.Gold));
                    }
                }
                return false;
            }
        });

        // Mirror of the forward button for circuit 6 (index 5): ckt becomes 6 on press, and the
        // value is 100 while held and 0 on release.
        reverseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!breakerOFF) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ckt = 6;
                        DISTIData.setSliderValue(5, (byte) 100);
                        DISTIData.setVoltageValueUpdateFlag(true);
                        reverseButton.setTextColor(getResources().getColor(R.color.White));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        DISTIData.setSliderValue(5, (byte) 0);
                        DISTIData.setVoltageValueUpdateFlag(true);
                        reverseButton.setTextColor(getResources().getColor(R.color.Gold));
                    }
                }
                return false;
            }
        });

        // Created in onCreate on the main thread, so handleMessage runs there and may change
        // views; the timer thread only posts empty messages. checkConnection runs last in each
        // tick, after the display refreshes.
        timeHandler = new Handler() {
            public void handleMessage(Message m) {
                updateClock();
                updateHeading();
                updateCurrent();
                updateTickCount();
                checkConnection();

            }
        };
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }


    @Override
    protected void onPause()    //App in background, turn off app functions
    {
        super.onPause();
        // Stops the sensor callbacks and the timer so no ticks or Bluetooth writes happen while
        // the screen is hidden. onResume registers and starts them again.
        sensorManager.unregisterListener(sensorEventListener);
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }


    @Override
    protected void onResume()   //App in focus, initialize...
    {
        super.onResume();
        // The screen is kept awake only while connected. The flag is cleared here, and
        // checkConnection adds it back on the first connected tick.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // setNameAndProgress must come first, because it loads ckt and servo, which breakerCheck
        // reads.
        setNameAndProgress();
        breakerCheck();
        // One listener serves both sensors and tells them apart by type. SENSOR_DELAY_UI gives a
        // rate suited to display updates.
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        startTimer();
        // Runs right away so the label colours are correct before the first tick, 333 ms later.
        checkFaults();
        // Restarts the speed timeout that upDateLocations counts.
        DISTIData.SpeedCounter = 0;
    }

    //Timer to update display
    void startTimer() {
        // The TimerTask runs on the Timer's own thread and only posts message 0, which leaves all
        // view work to timeHandler on the main thread.
        updateTask = new TimerTask() {
            public void run() {
                timeHandler.sendEmptyMessage(0);
            }
        };

        updateTimer = new Timer();
        // The first tick comes after 333 ms and the rest every 333 ms, about three per second.
        // Every tick counter in this class counts these ticks.
        updateTimer.schedule(updateTask, 333L, 333L);

    }

    //Update the heading
    private void updateHeading() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Adds a fixed offset for the current display rotation: 90 for ROTATION_270, 270
        // otherwise. One subtraction brings it back under 360, so it relies on the value starting
        // below 360. For example, 100 + 270 = 370 becomes 10, which shows as N. The offset goes on
        // a copy, so a tick with no new reading shows the last one again.
        double heading = this.heading;
        if (display.getRotation() == Surface.ROTATION_270) {
            heading += 90;
        } else {
            heading += 270;
        }

        if (heading >= 360.0) {
            heading -= 360.0;
        }

        // Each sector is 45 degrees wide and centred on its compass point, and a boundary value
        // falls in the lower sector. For example, 22 shows N, 23 shows NE and 338 shows N.
        if (heading > 337.5 || ((heading >= 0) && ((heading <= 22.5)))) {
            statusBarHeadingTextView.setText("N");
        } else if (heading > 22.5 && heading <= 67.5) {
            statusBarHeadingTextView.setText("NE");
        } else if (heading > 67.5 && heading <= 112.5) {
            statusBarHeadingTextView.setText("E");
        } else if (heading > 112.5 && heading <= 157.5) {
            statusBarHeadingTextView.setText("SE");
        } else if (heading > 157.5 && heading <= 202.5) {
            statusBarHeadingTextView.setText("S");
        } else if (heading > 202.5 && heading <= 247.5) {
            statusBarHeadingTextView.setText("SW");
        } else if (heading > 247.5 && heading <= 292.5) {
            statusBarHeadingTextView.setText("W");
        } else {
            statusBarHeadingTextView.setText("NW");
        }
    }

    /**
     * Counts ticks while this screen runs. 10800 ticks of 333 ms is about one hour, after which
     * the count restarts and a sun set recalculation is requested.
     */
    private void updateTickCount() {
        DISTIData.tickCount++;
        if (DISTIData.tickCount >= 10800) {
            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true);
        }
    }

    //Update the current display
    private void updateCurrent() {
        // In servo mode, pressing forward sets ckt to 4; if the reverse slot (index 5) still holds
        // a nonzero value, that circuit's current is shown instead, and the same holds the other
        // way round. Otherwise the current of the circuit named by ckt is shown.
        if (servo && ckt == 4 && DISTIData.getSliderValue(5) != 0) // FWD servo
            circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(5));
        else if (servo && ckt == 6 && DISTIData.getSliderValue(3) != 0) //REV servo
            circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(3));
        else
            circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(ckt - 1));
    }

    /**
     * Runs on every tick. Nothing is sent unless Bluetooth is ready and the version flag is set.
     * Then at most one frame goes out per tick, chosen by the first set flag in the chain below,
     * with a status request when none is set. Each frame is SYNC_BYTE_1, SYNC_BYTE_2, a byte equal
     * to the frame's total length, the command byte, any payload, then EOM.
     */
    private void checkConnection() {
        upDateLocations();
        if (DISTIData.isBleReadyFlag() && DISTIData.isVersionElementFlag()) {
            // allReadySentCnt counts down by one per tick after a request that expects a reply,
            // and sending resumes only at 0. For example, if sentCount were 3, a status request
            // sent on one tick would be followed by two silent ticks, and the third tick would
            // send again.
            if (DISTIData.allReadySentCnt != 0)
                DISTIData.allReadySentCnt--;

            if (DISTIData.allReadySentCnt == 0) {
                // The voltage frame carries the slider value, 0 to 100, of the circuit named by
                // ckt only. This is why the forward and reverse buttons set ckt before raising the
                // flag.
                if (DISTIData.isVoltageValueUpdateFlag()) {
                    switch (ckt) {
                        case 1:
                            byte[] P1_SET_VOL = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P1VSETCMD.getVal(), DISTIData.getSliderValue(0), EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P1_SET_VOL);
                            break;
                        case 2:
                            byte[] P2_SET_VOL = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P2VSETCMD.getVal(), DISTIData.getSliderValue(1), EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P2_SET_VOL);
                            break;
                        case 3:
                            byte[] P3_SET_VOL = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P3VSETCMD.getVal(), DISTIData.getSliderValue(2), EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P3_SET_VOL);
                            break;
                        case 4:
                            byte[] P4_SET_VOL = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P4VSETCMD.getVal(), DISTIData.getSliderValue(3), EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P4_SET_VOL);
                            break;
                        case 5:
                            byte[] P5_SET_VOL = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P5VSETCMD.getVal(), DISTIData.getSliderValue(4), EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P5_SET_VOL);
                            break;
                        case 6:
                            byte[] P6_SET_VOL = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P6VSETCMD.getVal(), DISTIData.getSliderValue(5), EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P6_SET_VOL);
                            break;
                    }
                    // Cleared after the switch, so when ckt is outside 1 to 6 the flag is dropped
                    // without a frame.
                    DISTIData.setVoltageValueUpdateFlag(false);
                } else if (DISTIData.isGeneralStore1Flag()) {
                    // 17-byte frame holding six 16-bit generalStore1 values, high byte first, in
                    // bytes 4 to 15. For example, 0x0106 goes out as 0x01 then 0x06.
                    byte[] gen_store1 = {SYNC_BYTE_1, SYNC_BYTE_2, 0x11, SessionController.CommandState.GENSAVEREQCMD1.getVal(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, EOM};
                    int offset = 4;

                    for (int i = 0; i < 6; i++) {
                        gen_store1[offset++] = (byte) ((DISTIData.generalStore1[i] & 0xff00) >> 8);
                        gen_store1[offset++] = (byte) (DISTIData.generalStore1[i] & 0xff);
                    }

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, gen_store1);
                    DISTIData.setGeneralStore1Flag(false);
                } else if (DISTIData.isVstatFlag()) {
                    // Request with no payload. allReadySentCnt is loaded so the following ticks
                    // wait for the reply.
                    byte[] vstat = {SYNC_BYTE_1, SYNC_BYTE_2, 0x05, SessionController.CommandState.CIRCUITVSTATCMD.getVal(), EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, vstat);
                    DISTIData.setVstatFlag(false);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                } else if (DISTIData.isCurrentLimitFlag()) {
                    // If the circuit's current limit is 0 while its slider is not, the first pass
                    // zeroes the slider, seek bar and temperature set point and sends a 0 voltage
                    // frame, but keeps the flag set. On the next sending tick the slider is 0, so
                    // the else branch sends the 16-bit limit, high byte first, and clears the
                    // flag. With a nonzero limit only the second step happens.
                    switch (ckt) {
                        case 1:

                            if (DISTIData.getCurrentLimitBCD(0) == 0 && DISTIData.getSliderValue(0) != 0) {
                                DISTIData.setSliderValue(0, (byte) 0);
                                this.circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(0, (short) 0);

                                byte[] P1_SET_VOL = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P1VSETCMD.getVal(), 0, EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P1_SET_VOL);
                            } else {
                                byte[] P1_SET_C = {SYNC_BYTE_1, SYNC_BYTE_2, 0x07, SessionController.CommandState.P1CSETCMD.getVal(), (byte) (((DISTIData.getCurrentLimitBCD(0) >> 8)) & 0xff), (byte) ((DISTIData.getCurrentLimitBCD(0)) & 0xff), EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P1_SET_C);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        case 2:
                            if (DISTIData.getCurrentLimitBCD(1) == 0 && DISTIData.getSliderValue(1) != 0) {
                                DISTIData.setSliderValue(1, (byte) 0);
                                this.circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(1, (short) 0);

                                byte[] P2_SET_VOL = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P2VSETCMD.getVal(), 0, EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P2_SET_VOL);
                            } else {
                                byte[] P2_SET_C = {SYNC_BYTE_1, SYNC_BYTE_2, 0x07, SessionController.CommandState.P2CSETCMD.getVal(), (byte) (((DISTIData.getCurrentLimitBCD(1) >> 8)) & 0xff), (byte) ((DISTIData.getCurrentLimitBCD(1)) & 0xff), EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P2_SET_C);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        case 3:
                            if (DISTIData.getCurrentLimitBCD(2) == 0 && DISTIData.getSliderValue(2) != 0) {
                                DISTIData.setSliderValue(2, (byte) 0);
                                this.circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(2, (short) 0);

                                byte[] P3_SET_VOL = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P3VSETCMD.getVal(), 0, EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P3_SET_VOL);
                            } else {
                                byte[] P3_SET_C = {SYNC_BYTE_1, SYNC_BYTE_2, 0x07, SessionController.CommandState.P3CSETCMD.getVal(), (byte) (((DISTIData.getCurrentLimitBCD(2) >> 8)) & 0xff), (byte) ((DISTIData.getCurrentLimitBCD(2)) & 0xff), EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P3_SET_C);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        case 4:
                            if (DISTIData.getCurrentLimitBCD(3) == 0 && DISTIData.getSliderValue(3) != 0) {
                                DISTIData.setSliderValue(3, (byte) 0);
                                this.circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(3, (short) 0);

                                byte[] P4_SET_VOL = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P4VSETCMD.getVal(), 0, EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P4_SET_VOL);
                            } else {
                                byte[] P4_SET_C = {SYNC_BYTE_1, SYNC_BYTE_2, 0x07, SessionController.CommandState.P4CSETCMD.getVal(), (byte) (((DISTIData.getCurrentLimitBCD(3) >> 8)) & 0xff), (byte) ((DISTIData.getCurrentLimitBCD(3)) & 0xff), EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P4_SET_C);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        case 5:
                            if (DISTIData.getCurrentLimitBCD(4) == 0 && DISTIData.getSliderValue(4) != 0) {
                                DISTIData.setSliderValue(4, (byte) 0);
                                this.circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(4, (short) 0);

                                byte[] P5_SET_VOL = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P5VSETCMD.getVal(), 0, EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P5_SET_VOL);
                            } else {
                                byte[] P5_SET_C = {SYNC_BYTE_1, SYNC_BYTE_2, 0x07, SessionController.CommandState.P5CSETCMD.getVal(), (byte) (((DISTIData.getCurrentLimitBCD(4) >> 8)) & 0xff), (byte) ((DISTIData.getCurrentLimitBCD(4)) & 0xff), EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P5_SET_C);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;

                        case 6:
                            if (DISTIData.getCurrentLimitBCD(5) == 0 && DISTIData.getSliderValue(5) != 0) {
                                DISTIData.setSliderValue(5, (byte) 0);
                                this.circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(5, (short) 0);

                                byte[] P6_SET_VOL = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P6VSETCMD.getVal(), 0, EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P6_SET_VOL);
                            } else {
                                byte[] P6_SET_C = {SYNC_BYTE_1, SYNC_BYTE_2, 0x07, SessionController.CommandState.P6CSETCMD.getVal(), (byte) (((DISTIData.getCurrentLimitBCD(5) >> 8)) & 0xff), (byte) ((DISTIData.getCurrentLimitBCD(5)) & 0xff), EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P6_SET_C);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                    }

                } else if (DISTIData.isCircuitNameFlag()) {
                    // 22-byte frame. The command goes at index 3, and the name bytes from
                    // circuitNameToByteArray are copied from index 4. A 16-byte name fills indices
                    // 4 to 19 and leaves index 20 at 0 before EOM.
                    byte[] new_name = {SYNC_BYTE_1, SYNC_BYTE_2, 0x16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, EOM};
                    byte[] returned_name = new byte[16];

                    switch (ckt) {
                        case 1:
                            returned_name = SessionController.circuitNameToByteArray(0); //Circuit 1
                            new_name[3] = SessionController.CommandState.CKT1NAMEUPDATECMD.getVal();
                            break;

                        case 2:
                            returned_name = SessionController.circuitNameToByteArray(1); //Circuit 2
                            new_name[3] = SessionController.CommandState.CKT2NAMEUPDATECMD.getVal();
                            break;

                        case 3:
                            returned_name = SessionController.circuitNameToByteArray(2); //Circuit 3
                            new_name[3] = SessionController.CommandState.CKT3NAMEUPDATECMD.getVal();
                            break;

                        case 4:
                            returned_name = SessionController.circuitNameToByteArray(3); //Circuit 4
                            new_name[3] = SessionController.CommandState.CKT4NAMEUPDATECMD.getVal();
                            break;

                        case 5:
                            returned_name = SessionController.circuitNameToByteArray(4); //Circuit 5
                            new_name[3] = SessionController.CommandState.CKT5NAMEUPDATECMD.getVal();
                            break;

                        case 6:
                            returned_name = SessionController.circuitNameToByteArray(5); //Circuit 6
                            new_name[3] = SessionController.CommandState.CKT6NAMEUPDATECMD.getVal();
                            break;
                    }

                    for (int i = 0; i < returned_name.length; i++)
                        new_name[i + 4] = returned_name[i];

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, new_name);
                    DISTIData.setCircuitNameFlag(false);
                } else if (DISTIData.isCktMemoryUpdateFlag()) {
                    // Bits 0 to 5 hold the memory flags of circuits 1 to 6. Bit 6 is set in
                    // 24-hour clock mode, and bit 7 when the temperature unit is not Fahrenheit.
                    // For example, memory on circuits 1 and 3 with the 24-hour clock and a
                    // non-Fahrenheit unit gives 0x01 | 0x04 | 0x40 | 0x80 = 0xC5.
                    int i;
                    byte memFlags = 0;
                    byte flg = 0x01;

                    i = 0;
                    do {
                        if (DISTIData.isCircuitMemoryFlag(i))
                            memFlags |= flg;
                        i++;
                        flg = (byte) (flg << 1);

                    } while (i < 6);

                    if (DISTIData.isClock24mode())
                        memFlags |= 0x40;

                    if (!DISTIData.isTempFahrenheit())
                        memFlags |= 0x80;

                    byte[] mem_flags = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.CKTMEMFLAGSCMD.getVal(), memFlags, EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, mem_flags);
                    DISTIData.setCktMemoryUpdateFlag(false);
                } else if (DISTIData.isCktPWMUpdateFlag()) {
                    // Packed like the memory flags: bits 0 to 5 are the PWM flags of circuits 1 to
                    // 6, bit 6 is elevation mode and bit 7 is miles per hour.
                    int i;
                    byte pwmFlags = 0;
                    byte flg = 0x01;

                    i = 0;
                    do {
                        if (DISTIData.isCircuitPWMFlag(i))
                            pwmFlags |= flg;
                        i++;
                        flg = (byte) (flg << 1);

                    } while (i < 6);

                    if (DISTIData.isElevationMode())
                        pwmFlags |= 0x40;

                    if (DISTIData.isMilesPerHour())
                        pwmFlags |= 0x80;

                    byte[] pwm_flags = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.CKTPWMFLAGSCMD.getVal(), pwmFlags, EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, pwm_flags);
                    DISTIData.setCktPWMUpdateFlag(false);
                } else if (DISTIData.isTemperatureSetPointFlag()) {
                    // Same 17-byte layout as the general store frame: six 16-bit set points, high
                    // byte first. The top bits that setNameAndProgress reads as the auto mode go
                    // out with them.
                    byte[] temp_array = {SYNC_BYTE_1, SYNC_BYTE_2, 0x11, SessionController.CommandState.TEMPCTLSAVEREQCMD.getVal(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, EOM};
                    int offset = 4;

                    for (int i = 0; i < 6; i++) {
                        temp_array[offset++] = (byte) ((DISTIData.getTemperatureIndexSetPoint(i) >> 8) & 0xff);
                        temp_array[offset++] = (byte) (DISTIData.getTemperatureIndexSetPoint(i) & 0xff);
                    }

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, temp_array);
                    DISTIData.setTemperatureSetPointFlag(false);
                } else if (DISTIData.isSendTemperatureReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                    byte[] temp_set_point_req = {SYNC_BYTE_1, SYNC_BYTE_2, 0x05, SessionController.CommandState.TEMPCTLSENDREQCMD.getVal(), EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, temp_set_point_req);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    DISTIData.setSendTemperatureReqFlag(false);
                    DISTIData.setTemperatureSetPointSentFlag(true);
                } else if (DISTIData.isProgRelaySaveFlag()) {
                    // 11-byte frame with one byte per circuit from getProgRelay, in bytes 4 to 9.
                    byte[] relay_array = {SYNC_BYTE_1, SYNC_BYTE_2, 0x0b, SessionController.CommandState.PROGRELAYSAVECMD.getVal(), 0, 0, 0, 0, 0, 0, EOM};
                    for (int i = 0; i < 6; i++)
                        relay_array[i + 4] = DISTIData.getProgRelay(i);
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, relay_array);
                    DISTIData.setProgRelaySaveFlag(false);
                } else if (DISTIData.isSendProgRelayReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                    byte[] prog_relay_req = {SYNC_BYTE_1, SYNC_BYTE_2, 0x05, SessionController.CommandState.PROGRELAYSENDCMD.getVal(), EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, prog_relay_req);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    DISTIData.setSendProgRelayReqFlag(false);
                    DISTIData.setProgRelaySentFlag(true);
                } else if (DISTIData.isDelayTimeFlag()) {
                    // Like the voltage frames, only the circuit named by ckt is sent, with its
                    // delay index byte as the payload.
                    switch (ckt) {
                        case 1:
                            byte[] P1_SET_T = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P1TSETCMD.getVal(), DISTIData.getDelayValueIndex(0), EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P1_SET_T);
                            break;

                        case 2:
                            byte[] P2_SET_T = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P2TSETCMD.getVal(), DISTIData.getDelayValueIndex(1), EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P2_SET_T);
                            break;

                        case 3:
                            byte[] P3_SET_T = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P3TSETCMD.getVal(), DISTIData.getDelayValueIndex(2), EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P3_SET_T);
                            break;

                        case 4:
                            byte[] P4_SET_T = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P4TSETCMD.getVal(), DISTIData.getDelayValueIndex(3), EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P4_SET_T);
                            break;

                        case 5:
                            byte[] P5_SET_T = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P5TSETCMD.getVal(), DISTIData.getDelayValueIndex(4), EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P5_SET_T);
                            break;

                        case 6:
                            byte[] P6_SET_T = {SYNC_BYTE_1, SYNC_BYTE_2, 0x06, SessionController.CommandState.P6TSETCMD.getVal(), DISTIData.getDelayValueIndex(5), EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, P6_SET_T);
                            break;
                    }
                    DISTIData.setDelayTimeFlag(false);
                } else if (DISTIData.isSendNameFlag()) {
                    byte[] ckt_names_request = {SYNC_BYTE_1, SYNC_BYTE_2, 0x05, SessionController.CommandState.CKTNAMESREQCMD.getVal(), EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, ckt_names_request);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;

                    // Also arms a version request if none has been sent or received yet, so it
                    // goes out on a later tick.
                    if (!DISTIData.isVersionReqSentFlag() && !DISTIData.isVersionReceivedFlag())
                        DISTIData.setSendVersionReqFlag(true);

                    DISTIData.setSendNameFlag(false);
                } else
                    requestStatusUpdate();

                // Counted only on ticks where a frame is sent, and 1800 of those is about ten
                // minutes. The temperature and relay requests are re-armed only when both earlier
                // replies have arrived; otherwise the count starts over and the check waits
                // another 1800.
                if (++DISTIData.dbCheckLoop >= 1800) {
                    DISTIData.dbCheckLoop = 0;
                    if (DISTIData.isProgRelayReceivedFlag() && DISTIData.isTemperatureReceivedFlag()) {
                        DISTIData.setTemperatureSetPointSentFlag(false);
                        DISTIData.setTemperatureReceivedFlag(false);
                        DISTIData.setSendTemperatureReqFlag(true);

                        DISTIData.setProgRelaySentFlag(false);
                        DISTIData.setProgRelayReceivedFlag(false);
                        DISTIData.setSendProgRelayReqFlag(true);
                        DISTIData.setDbCheckFlag(true);
                    }
                }
            }

            // Sits outside the send gate, so the labels follow the device even while the code
            // waits for a reply.
            if (DISTIData.isUpdateReceivedFlag()) {
                upDateLabels();
                DISTIData.setUpdateReceivedFlag(false);
            }

            checkFaults();

            // Keeps the screen awake while connected. The else branch below clears the flag once
            // the link drops.
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
    }


    /**
     * Default frame when nothing else is pending: a command with no payload. Loading
     * allReadySentCnt holds off further sends for sentCount ticks so the reply can arrive.
     */
    private void requestStatusUpdate() {
        byte[] status_request = {SYNC_BYTE_1, SYNC_BYTE_2, 0x5, SessionController.CommandState.STATUSREQCMD.getVal(), EOM};
        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, status_request);
        DISTIData.allReadySentCnt = DISTIData.sentCount;
    }


    //Update the clock
    private void updateClock() {
        // Both patterns use Locale.US, so digits and the AM/PM marker do not follow the phone's
        // language. The result looks like 14:05:09 in 24-hour mode and 2:05:09 PM otherwise. A new
        // formatter is built each tick.
        String format24 = "HH:mm:ss";
        String format12 = "h:mm:ss a";

        if (DISTIData.isClock24mode()) {
            SimpleDateFormat sdf = new SimpleDateFormat(format24, Locale.US);
            onScreenTimeView.setText(sdf.format(new Date()));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(format12, Locale.US);
            onScreenTimeView.setText(sdf.format(System.currentTimeMillis()));
        }
    }

    //Refresh the slider, voltage and temperature after an update from the device
    private void upDateLabels() {
        // Sets only the seek bar and does not call saveProgress, so the device's value is shown
        // without being sent back.
        circuitSeekBar.setProgress(DISTIData.getSliderValue(ckt - 1));
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
    }

    //Set the name of the circuit when entering view
    private void setNameAndProgress() {
        // getSwitchState gives the 1-based circuit. cktSave keeps it so updateMODE can undo the
        // changes the forward and reverse buttons make to ckt.
        ckt = DISTIData.getSwitchState();
        cktSave = ckt;
        circuitSeekBar.setProgress(DISTIData.getSliderValue(ckt - 1));

        switched = DISTIData.isCircuitPWMFlag(ckt - 1);
        circuitMemorySwitch.setChecked(DISTIData.isCircuitMemoryFlag(ckt - 1));

        circuitTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
        forwardButton.setText(DISTIData.getCircuitNameSettingString(3));
        reverseButton.setText(DISTIData.getCircuitNameSettingString(5));
        // The top 4 bits of the temperature set point hold the auto mode; the low 12 bits are
        // masked off. For example, 0x7123 gives 7, which checkAutoMode shows as relay controlled.
        autoMode = (byte) ((DISTIData.getTemperatureIndexSetPoint(ckt - 1) & DISTIData.AUTOMODEMASK) >> 12);

        cktMode = DISTIData.generalStore1[ckt - 1];

        // Refilled on every resume, so updateMODE compares against the PWM state from when this
        // screen was entered.
        for (int i = 0; i < 6; i++)
            pwmRestore[i] = DISTIData.isCircuitPWMFlag(i);

        // Set on every resume, so a servo circuit shown before leaves nothing behind.
        servo = (cktMode & DISTIData.CKT_MODE_MASK) == Servo;

        // Circuits 4 and 6 get the full mode list, which has Servo at position 3. Every other
        // circuit gets the short list.
        if (ckt == 4 || ckt == 6)
            circuitModeAdapter = ArrayAdapter.createFromResource(this, R.array.cktModeArray, R.layout.spinner_item);
        else
            circuitModeAdapter = ArrayAdapter.createFromResource(this, R.array.cktModeArrayShort, R.layout.spinner_item);

        circuitModeSpinner.setAdapter(circuitModeAdapter);

        // Servo's code 6 is not a list position, so it is selected by position ServoShort. Every
        // other mode uses its code as the position.
        if (servo)
            circuitModeSpinner.setSelection(ServoShort, true);
        else
            circuitModeSpinner.setSelection(cktMode & DISTIData.CKT_MODE_MASK, true);

        statusBarHeadingTextView.setText(DISTIData.getHeadingString());
        statusBarElevationTextView.setText(DISTIData.getElevationString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        onScreenSpeedView.setText(DISTIData.isMilesPerHour() ? "0.0 MPH" : "0.0 KPH");

        // Keeps the partner circuit's value for updateMODE to restore. When the partner is already
        // in Servo, only its high byte is kept, so the restored value has a zero low byte.
        if (ckt == 4) {
            cm6Restore = DISTIData.generalStore1[5];
            if ((DISTIData.generalStore1[5] & DISTIData.CKT_MODE_MASK) == Servo)
                cm6Restore = (short) (cm6Restore & 0xff00);

        } else if (ckt == 6) {
            cm4Restore = DISTIData.generalStore1[3];
            if ((DISTIData.generalStore1[3] & DISTIData.CKT_MODE_MASK) == Servo)
                cm4Restore = (short) (cm4Restore & 0xff00);
        }
    }

    //check for tripped fuse / breaker
    private void breakerCheck() {
        // A servo pair needs both the circuit 4 and circuit 6 limits to be nonzero; any other mode
        // checks only the shown circuit. A tripped state dims both views to half opacity.
        breakerOFF = false;

        if (servo) {
            servoDisplay(true);
            if (DISTIData.getCurrentLimitBCD(3) == 0 || DISTIData.getCurrentLimitBCD(5) == 0)
                breakerOFF = true;
        } else {
            servoDisplay(false);
            if (DISTIData.getCurrentLimitBCD(ckt - 1) == 0)
                breakerOFF = true;
        }

        if (breakerOFF) {
            sliderView.setAlpha(0.5f);
            servoView.setAlpha(0.5f);
        } else {
            sliderView.setAlpha(1.0f);
            servoView.setAlpha(1.0f);
        }

        // The breaker warning takes priority over the relay-controlled notice, so checkAutoMode
        // runs only when the breaker is on.
        if (breakerOFF) {
            onScreenCktDisabled.setText(getResources().getString(R.string.breaker_off_warning));
            onScreenCktDisabled.setTextColor(getResources().getColor(R.color.Red));
            onScreenCktDisabled.setVisibility(View.VISIBLE);
        } else
            checkAutoMode();
    }

    //update circuit mode
    private void updateMODE(int Mode) {
        // Starts from cktSave because the forward and reverse buttons may have moved ckt to 4 or
        // 6.
        ckt = cktSave;

        if (Mode == Servo) {
            servo = true;
            servoDisplay(true);
        } else {
            servo = false;
            servoDisplay(false);
        }

        // Snap example: progress 37 becomes 0 and 64 becomes 100. saveProgress then stores the new
        // value and flags it for sending.
        switched = Mode != Variable;

        if (switched) {
            progress = circuitSeekBar.getProgress();
            circuitSeekBar.setProgress(progress <= 50 ? 0 : 100);
            saveProgress();
            DISTIData.setCircuitPWMFlag(ckt - 1, true);
        } else {
            DISTIData.setCircuitPWMFlag(ckt - 1, false);
        }

        // Servo ties circuits 4 and 6 together: choosing it on one writes the Servo code into the
        // other's mode bits and sets its PWM flag. Choosing another mode while the partner is
        // Servo writes back the snapshot from setNameAndProgress. The partner's PWM flag is then
        // cleared if the restored mode is Variable or the flag was clear on resume.
        if (ckt == 4) {//forward
            if (Mode == Servo) {

                DISTIData.generalStore1[5] &= ~DISTIData.CKT_MODE_MASK;
                DISTIData.generalStore1[5] |= Mode & DISTIData.CKT_MODE_MASK;

                DISTIData.setCircuitPWMFlag(5, true);

            } else if ((DISTIData.generalStore1[5] & DISTIData.CKT_MODE_MASK) == Servo) {
                DISTIData.generalStore1[5] = cm6Restore;

                if ((cm6Restore & DISTIData.CKT_MODE_MASK) == Variable) {
                    DISTIData.setCircuitPWMFlag(5, false);
                } else if (!pwmRestore[5])
                    DISTIData.setCircuitPWMFlag(5, false);
            }
        } else if (ckt == 6) { //reverse
            if (Mode == Servo) {
                DISTIData.generalStore1[3] &= ~DISTIData.CKT_MODE_MASK;
                DISTIData.generalStore1[3] |= Mode & DISTIData.CKT_MODE_MASK;

                DISTIData.setCircuitPWMFlag(3, true);

            } else if ((DISTIData.generalStore1[3] & DISTIData.CKT_MODE_MASK) == Servo) {
                DISTIData.generalStore1[3] = cm4Restore;
                if ((cm4Restore & DISTIData.CKT_MODE_MASK) == Variable) {
                    DISTIData.setCircuitPWMFlag(3, false);
                } else if (!pwmRestore[3])
                    DISTIData.setCircuitPWMFlag(3, false);
            }
        }

        // Only the mode bits change; the rest of cktMode is kept before it is stored back for this
        // circuit.
        cktMode &= ~DISTIData.CKT_MODE_MASK;
        cktMode |= Mode & DISTIData.CKT_MODE_MASK;

        DISTIData.generalStore1[ckt - 1] = cktMode;

        // With these flags raised, later ticks follow checkConnection's priority order. They send
        // the slider value if saveProgress ran, then the general store frame, then the PWM flags.
        DISTIData.setCktPWMUpdateFlag(true);
        DISTIData.setGeneralStore1Flag(true);
        // Runs again because the servo choice changes which current limits are tested and which
        // view is shown.
        breakerCheck();
    }

    //Display the appropriate slider based on servo setting
    private void servoDisplay(boolean servoMode) {
        if (servoMode) {
            sliderView.setVisibility(View.GONE);
            servoView.setVisibility(View.VISIBLE);
        } else {
            servoView.setVisibility(View.GONE);
            sliderView.setVisibility(View.VISIBLE);
        }
    }

    //Increment the circuit slider by 10%
    public void incrementSlider(View v)
    {
        // A switched circuit jumps straight to 100. Otherwise the value rises in steps of 10
        // capped at 100, so 85 becomes 95 and 93 becomes 100.
        if (!breakerOFF) {
            progress = circuitSeekBar.getProgress();

            if (switched)
                circuitSeekBar.setProgress(100);
            else
                circuitSeekBar.setProgress(progress < 90 ? progress + 10 : 100);
            saveProgress();
        }
    }

    //Decrement the circuit slider by 10%
    public void decrementSlider(View v)     //DEC
    {
        // A switched circuit jumps to 0. Otherwise the value falls in steps of 10 floored at 0, so
        // 15 becomes 5 and 8 becomes 0.
        if (!breakerOFF) {
            progress = circuitSeekBar.getProgress();

            if (switched)
                circuitSeekBar.setProgress(0);
            else
                circuitSeekBar.setProgress(progress > 10 ? progress - 10 : 0);
            saveProgress();
        }
    }

    public void goToSettings(View v)    //switch to the settings activity screen
    {
        Intent intent = new Intent(this, CircuitEditActivity.class);
        startActivity(intent);
    }

    public void goToAppPreferences(View v)    //switch to the App Preferences activity screen
    {
        Intent intent = new Intent(this, EnvironmentalSettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Runs when the slider is released and always ends with saveProgress, so each release queues a
     * voltage frame for the next sending tick.
     */
    private void checkSwitched() {
        if (!breakerOFF) {
            progress = circuitSeekBar.getProgress();
            // In switched mode, releasing the slider at or below 50 sets it to 0 and above 50 sets
            // it to 100, as updateMODE snaps it. With the breaker off it is always forced to 0.
            if (switched) {
                if (progress <= 50)
                    circuitSeekBar.setProgress(0);
                else
                    circuitSeekBar.setProgress(100);
            }
        } else
            circuitSeekBar.setProgress(0);

        saveProgress();
    }

    /**
     * A progress of 0 to 100 fits in a byte unchanged. The flag makes checkConnection send it for
     * ckt on its next sending tick.
     */
    private void saveProgress() {
        DISTIData.setSliderValue(ckt - 1, (byte) circuitSeekBar.getProgress());
        DISTIData.setVoltageValueUpdateFlag(true);
    }

    /**
     * Runs at the start of each tick's connection check, whether or not the link is up.
     */
    private void upDateLocations() {

        statusBarElevationTextView.setText(DISTIData.getElevationString());
        // After 7 ticks, about 2.3 s, the speed drops to 0.0. In the code shown, the counter is
        // reset only here and in onResume.
        if (++DISTIData.SpeedCounter >= 7) {
            DISTIData.SpeedCounter = 0;
            DISTIData.SpeedString = "0.0";
            DISTIData.speedHex = 0;
        }
        // Speed value
        onScreenSpeedView.setText(DISTIData.isMilesPerHour() ? DISTIData.SpeedString + " MPH" : DISTIData.SpeedString + " KPH");
    }

    /**
     * Shows the relay-controlled notice in green when autoMode equals DISTIData.CktRELAY, and
     * hides the notice otherwise. INVISIBLE keeps its space in the layout.
     */
    private void checkAutoMode() {
        if (autoMode == DISTIData.CktRELAY) {
            onScreenCktDisabled.setText(getResources().getString(R.string.relayControlled));
            onScreenCktDisabled.setTextColor(getResources().getColor(R.color.Green));
            onScreenCktDisabled.setVisibility(View.VISIBLE);
        } else
            onScreenCktDisabled.setVisibility(View.INVISIBLE);
    }

    /**
     * Each circuit has two bits in the fault word: circuit n uses mask 3 shifted left by 2(n-1),
     * and the higher of the two bits makes the label blink. For circuit 3 that is mask 0x30 with
     * blink bit 0x20. Any set bit turns the label red.
     */
    private void checkFaults() {
        boolean blinkFlag = false;
        boolean redFlag = false;
        short localFaultStatus = DISTIData.getFaultStatus();

        switch (ckt) {
            case 1:
                if ((localFaultStatus & 3) != 0) {
                    redFlag = true;
                    if ((localFaultStatus & 2) != 0)
                        blinkFlag = true;
                }
                break;

            case 2:
                if ((localFaultStatus & 0x0c) != 0) {
                    redFlag = true;
                    if ((localFaultStatus & 0x08) != 0)
                        blinkFlag = true;
                }
                break;

            case 3:
                if ((localFaultStatus & 0x30) != 0) {
                    redFlag = true;
                    if ((localFaultStatus & 0x20) != 0)
                        blinkFlag = true;
                }
                break;

            case 4:
                if ((localFaultStatus & 0xc0) != 0) {
                    redFlag = true;
                    if ((localFaultStatus & 0x80) != 0)
                        blinkFlag = true;
                }
                break;

            case 5:
                if ((localFaultStatus & 0x300) != 0) {
                    redFlag = true;
                    if ((localFaultStatus & 0x200) != 0)
                        blinkFlag = true;
                }
                break;

            case 6:
                if ((localFaultStatus & 0xc00) != 0) {
                    redFlag = true;
                    if ((localFaultStatus & 0x800) != 0)
                        blinkFlag = true;
                }
                break;

        }

        if (redFlag) {
            circuitTextView.setTextColor(getResources().getColor(R.color.Red));
            if (blinkFlag) {
                // Blinking toggles visibility on each call, so at one call per tick the label
                // flashes every 333 ms.
                if (circuitTextView.getVisibility() == View.VISIBLE)
                    circuitTextView.setVisibility(View.INVISIBLE);
                else
                    circuitTextView.setVisibility(View.VISIBLE);
            } else if (circuitTextView.getVisibility() == View.INVISIBLE)
                circuitTextView.setVisibility(View.VISIBLE);
        } else {
            circuitTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuitTextView.setVisibility(View.VISIBLE);
        }

        // Bits 12 and 13 work the same way for the voltage label: 0x3000 turns it red, and 0x2000
        // makes it blink.
        if ((localFaultStatus & 0x3000) != 0) {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 0x2000) != 0) {
                if (statusBarVoltageTextView.getVisibility() == View.VISIBLE)
                    statusBarVoltageTextView.setVisibility(View.INVISIBLE);
                else
                    statusBarVoltageTextView.setVisibility(View.VISIBLE);
            } else if (statusBarVoltageTextView.getVisibility() == View.INVISIBLE)
                statusBarVoltageTextView.setVisibility(View.VISIBLE);
        } else {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Gold));
            statusBarVoltageTextView.setVisibility(View.VISIBLE);
        }
    }

    public void goToCompositeView(View v)    //switch to the circuit status screen
    {
        Intent intent = new Intent(this, CircuitStatusActivity.class);
        startActivity(intent);

    }


    /**
     * Handles both sensors; any other type returns before the orientation is computed.
     */
    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            boolean success;
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, mGeoMags, 0, 3);
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, mGravs, 0, 3);
                    break;
                default:
                    return;
            }

            // Builds the rotation from the latest pair of readings. If the call fails, for example
            // while one array is still zeros, heading keeps its last value.
            success = SensorManager.getRotationMatrix(mRotationM, mInclinationM, mGravs, mGeoMags);
            if (success) {
                SensorManager.getOrientation(mRotationM, mOrientation);
                // getOrientation gives the azimuth in radians from -pi to pi. Converted to degrees
                // and plus 180, it spans 0 to 360 and is rounded to whole degrees. For example,
                // -1.5708 rad gives -90 + 180 = 90.
                heading = Math.round(Math.toDegrees(mOrientation[0]) + 180);
            }
        }
    };
}
