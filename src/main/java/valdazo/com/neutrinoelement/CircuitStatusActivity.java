/*
 * Shows live status for six circuits and, while this screen is in front, drives the periodic
 * command traffic to the connected device. onResume copies the selected circuit number into ckt,
 * fills the names, sliders, breaker buttons and totals from the static DISTIData store, and starts
 * a Timer whose task fires every 333 ms. Each tick only posts an empty message to the Handler
 * built in onCreate, so updateCurrent, updateTickCount and checkConnection all run on the UI
 * thread. checkConnection sends at most one command per tick, picked by a fixed priority and gated
 * by the shared allReadySentCnt countdown. onPause cancels the timer, which stops the ticks.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import static valdazo.com.neutrinoelement.SessionController.EOM;
import static valdazo.com.neutrinoelement.SessionController.SYNC_BYTE_1;
import static valdazo.com.neutrinoelement.SessionController.SYNC_BYTE_2;

public class CircuitStatusActivity extends Activity 
{

    // Member fields
    private static final String TAG = "Neutrino";

    /**
     * Created fresh by startTimer in each onResume, then cancelled and set to null in onPause, so
     * it is null while the screen is paused.
     */
    private Timer updateTimer;
    private TimerTask updateTask;
    /**
     * Created in onCreate on the UI thread; the timer thread only posts empty messages to it, so
     * every view change happens on the UI thread.
     */
    private Handler timeHandler;

    /**
     * Selected circuit copied from DISTIData.getSwitchState() in onResume; checkConnection treats
     * it as 1-based (1 maps to index 0, 6 to index 5), and any other value matches no case, so no
     * limit command is sent and the current-limit flag stays set.
     */
    private int ckt;

    /**
     * Circuit name labels; checkFaults recolours and blinks these to show faults.
     */
    private TextView circuit1NameTextView;
    private TextView circuit2NameTextView;
    private TextView circuit3NameTextView;
    private TextView circuit4NameTextView;
    private TextView circuit5NameTextView;
    private TextView circuit6NameTextView;

    /**
     * Per-circuit current readouts, rewritten every tick by updateCurrent.
     */
    private TextView circuit1CurrentTV;
    private TextView circuit2CurrentTV;
    private TextView circuit3CurrentTV;
    private TextView circuit4CurrentTV;
    private TextView circuit5CurrentTV;
    private TextView circuit6CurrentTV;

    /**
     * Per-circuit slider positions from DISTIData; checkConnection forces one to zero when that
     * circuit's limit is zero.
     */
    private ProgressBar circuit1ProgressBar;
    private ProgressBar circuit2ProgressBar;
    private ProgressBar circuit3ProgressBar;
    private ProgressBar circuit4ProgressBar;
    private ProgressBar circuit5ProgressBar;
    private ProgressBar circuit6ProgressBar;

    /**
     * Buttons showing each circuit's breaker limit as text; only populateBreakerButtons sets them,
     * so they refresh on resume.
     */
    private Button circuit1BreakerButton;
    private Button circuit2BreakerButton;
    private Button circuit3BreakerButton;
    private Button circuit4BreakerButton;
    private Button circuit5BreakerButton;
    private Button circuit6BreakerButton;

    /**
     * Summary views: shutdown voltage, the summed breaker limits, the summed live current, and the
     * alarm voltage shown on a button.
     */
    private TextView shutDownVoltageTextView;
    private TextView totalBreakerTextView;
    private TextView totalCurrentTextView;
    private Button alarmVoltageButton;


    /**
     * Binds every view and builds the Handler; onCreate runs before onResume in the lifecycle, so
     * timeHandler exists before startTimer's task can first post to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_status);

        circuit1NameTextView = (TextView)findViewById(R.id.circuit1NameTextView);
        circuit2NameTextView = (TextView)findViewById(R.id.circuit2NameTextView);
        circuit3NameTextView = (TextView)findViewById(R.id.circuit3NameTextView);
        circuit4NameTextView = (TextView)findViewById(R.id.circuit4NameTextView);
        circuit5NameTextView = (TextView)findViewById(R.id.circuit5NameTextView);
        circuit6NameTextView = (TextView)findViewById(R.id.circuit6NameTextView);

        circuit1CurrentTV = (TextView)findViewById(R.id.circuit1AmperageTextView);
        circuit2CurrentTV = (TextView)findViewById(R.id.circuit2AmperageTextView);
        circuit3CurrentTV = (TextView)findViewById(R.id.circuit3AmperageTextView);
        circuit4CurrentTV = (TextView)findViewById(R.id.circuit4AmperageTextView);
        circuit5CurrentTV = (TextView)findViewById(R.id.circuit5AmperageTextView);
        circuit6CurrentTV = (TextView)findViewById(R.id.circuit6AmperageTextView);

        circuit1ProgressBar = (ProgressBar)findViewById(R.id.circuit1ProgressBar);
        circuit2ProgressBar = (ProgressBar)findViewById(R.id.circuit2ProgressBar);
        circuit3ProgressBar = (ProgressBar)findViewById(R.id.circuit3ProgressBar);
        circuit4ProgressBar = (ProgressBar)findViewById(R.id.circuit4ProgressBar);
        circuit5ProgressBar = (ProgressBar)findViewById(R.id.circuit5ProgressBar);
        circuit6ProgressBar = (ProgressBar)findViewById(R.id.circuit6ProgressBar);

        circuit1BreakerButton = (Button)findViewById(R.id.circuit1BreakerButton);
        circuit2BreakerButton = (Button)findViewById(R.id.circuit2BreakerButton);
        circuit3BreakerButton = (Button)findViewById(R.id.circuit3BreakerButton);
        circuit4BreakerButton = (Button)findViewById(R.id.circuit4BreakerButton);
        circuit5BreakerButton = (Button)findViewById(R.id.circuit5BreakerButton);
        circuit6BreakerButton = (Button)findViewById(R.id.circuit6BreakerButton);

        shutDownVoltageTextView = (TextView)findViewById(R.id.shutDownVoltage);
        totalBreakerTextView = (TextView)findViewById(R.id.totalBreakerTextView);
        totalCurrentTextView = (TextView)findViewById(R.id.totalCurrentTextView);
        alarmVoltageButton = (Button)findViewById(R.id.alarmVoltageButton);

        timeHandler = new Handler() {
            /*
             * handleMessage() defines the operations to perform when
             * the Handler receives a message
             */
            @Override
            public void handleMessage(Message m) 
            {
                // Order matters: readings are refreshed first, the hourly tick counter next, and
                // checkConnection last, because it may send a command and also calls checkFaults.
                updateCurrent();
                updateTickCount();
                checkConnection();
            }
        };
    }
    /**
     * Stops the periodic ticks when the screen leaves the foreground, so no status requests are
     * sent from here while it is hidden.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        if (updateTimer != null)
        {
            // cancel stops future runs and purge drops the cancelled task; the field is nulled
            // because a cancelled Timer cannot be scheduled again, and onResume always builds a
            // new one.
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }
    /**
     * Rebuilds all displayed state on each return to this screen, including after the breaker and
     * alarm screens it opens.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Read on each resume so that a circuit chosen in goToBreakerSet is the one whose limit
        // checkConnection sends.
        ckt = DISTIData.getSwitchState();

        // The keep-screen-on flag starts cleared on each resume; checkConnection sets it again
        // once the device reports ready.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The views are filled after the timer starts, but this is safe: the first tick comes 333
        // ms later, and its message cannot run on the UI thread until onResume returns.
        startTimer();
        populateBreakerButtons();
        setNamesAndProgress();
        checkFaults();
    }
    /**
     * Every call replaces updateTimer with a new Timer, and onPause cancels only the one held
     * there, so calls must alternate with onPause.
     */
    private void startTimer()
    {
        // Periodically triggers the UI update through the Handler
        updateTask = new TimerTask()
        {
            /*
             * run() sends a message to the Handler so the views are
             * updated on the UI thread, not in this thread.
             */
            @Override
            public void run() {
                timeHandler.sendEmptyMessage(0);
            }
        };

        // Start a new timer to update other aspects of the user interface
        updateTimer = new Timer();

        // Update every 0.333s
        updateTimer.schedule(updateTask, 333, 333);
    }
    /**
     * Copies the six circuit names (indices 0 to 5), their slider values and the shutdown voltage
     * from DISTIData; called on resume and whenever checkConnection sees the update-received flag.
     */
    private void setNamesAndProgress()
    {
        circuit1NameTextView.setText(DISTIData.getCircuitNameSettingString(0));
        circuit1ProgressBar.setProgress(DISTIData.getSliderValue(0));
        circuit2NameTextView.setText(DISTIData.getCircuitNameSettingString(1));
        circuit2ProgressBar.setProgress(DISTIData.getSliderValue(1));
        circuit3NameTextView.setText(DISTIData.getCircuitNameSettingString(2));
        circuit3ProgressBar.setProgress(DISTIData.getSliderValue(2));
        circuit4NameTextView.setText(DISTIData.getCircuitNameSettingString(3));
        circuit4ProgressBar.setProgress(DISTIData.getSliderValue(3));
        circuit5NameTextView.setText(DISTIData.getCircuitNameSettingString(4));
        circuit5ProgressBar.setProgress(DISTIData.getSliderValue(4));
        circuit6NameTextView.setText(DISTIData.getCircuitNameSettingString(5));
        circuit6ProgressBar.setProgress(DISTIData.getSliderValue(5));
        shutDownVoltageTextView.setText(DISTIData.getShutdownVoltageString());
    }
    /**
     * Each circuit limit is stored as BCD; CircuitBreakerSetActivity maps it to a table index, and
     * DISTIData.getBreakerVal turns that index into amps, which are summed across all six
     * circuits.
     */
    private void populateBreakerButtons()
    {
        double totalBreaker;

        totalBreaker = DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(0))) +
                DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(1))) +
                DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(2))) +
                DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(3))) +
                DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(4))) +
                DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(5)));

        // The loop with a switch has the same effect as six direct calls: circuit n's button shows
        // the text for BCD limit index n-1.
        for (int i = 0; i < 6; i++)
        {
            switch (i)
            {
                case 0:
                    circuit1BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(0)));
                    break;
                case 1:
                    circuit2BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(1)));
                    break;
                case 2:
                    circuit3BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(2)));
                    break;
                case 3:
                    circuit4BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(3)));
                    break;
                case 4:
                    circuit5BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(4)));
                    break;
                case 5:
                    circuit6BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(5)));
                    break;
            }
        }
        alarmVoltageButton.setText(DISTIData.getAlarmVoltageString());

        // For example, limits summing to 45 A show "45.00 A" in gold; a total of exactly 60.0 is
        // still gold, and only totals above it turn red.
        totalBreakerTextView.setText(String.format("%4.2f A", totalBreaker));
        if (totalBreaker > 60.0)
        {
            totalBreakerTextView.setTextColor(getResources().getColor(R.color.Red));
        }
        else
        {
            totalBreakerTextView.setTextColor(getResources().getColor(R.color.Gold));
        }
    }
    /**
     * Converts each circuit's current string into a packed BCD word stored back in DISTIData, and
     * sums the readings in hundredths of an amp for the total line.
     */
    private void updateCurrent()
    {
        String current_string;
        String calculate_results;
        int temp;
        int temp2;
        int temp3;
        int bcd;
        int totalCurrent = 0;

    	
    	// The current displayed has the format XX.XX

    	for (byte i = 0; i < 6; i++)
        {
            // Replace string with BCD
            current_string = DISTIData.getCircuitCurrentValuesString(i);
            // Assumes each string looks like "DD.DD": characters 0, 1, 3 and 4 are read and
            // character 2 is skipped, so a string shorter than five characters throws
            // StringIndexOutOfBoundsException.
            temp = current_string.charAt(0);
            // Shifting the character code and masking keeps only its low four bits in the target
            // nibble; for ASCII digits '0' to '9' those bits equal the digit, so '1' becomes
            // 0x31000, which masks to 0x1000.
            temp = temp << 12;
            temp = temp & 0xF000;

            temp2 = current_string.charAt(1);
            temp2 = temp2 << 8;
            temp2 = temp2 & 0x0F00;
            bcd = temp | temp2;

            // skip decimal place
            temp = current_string.charAt(3);
            temp = temp << 4;
            temp = temp & 0x00F0;

            temp2 = current_string.charAt(4);
            temp2 = temp2 & 0x000F;

            // For "12.34" the packed word becomes 0x1000 | 0x0200 | 0x0030 | 0x0004 = 0x1234.
            bcd = bcd | temp;
            bcd = bcd | temp2;

            // Convert the BCD value to a binary number for the total
            temp3 = bcd & 0x000F;

            temp = (bcd & 0x00f0) >>> 4;
            temp = temp * 10;
            temp += temp3;

            temp2 = (bcd & 0x0f00) >>> 8;
            temp2 = temp2 * 100;

            temp += temp2;

            temp2 = (bcd & 0xf000) >>> 12;
            temp2 = temp2 * 1000;

            temp += temp2;

            // The total stays in hundredths of an amp; even six readings of 99.99 sum to 59994,
            // well within int range.
            totalCurrent += temp;
            // The packed BCD, not the binary value, is what is stored for each circuit; it fits in
            // a short because it is at most 0x9999.
            DISTIData.setCurrentBCD(i, (short) bcd);

        	switch(i)
        	{
        	case 0:
                // The raw string is shown as received, not reformatted from the parsed value.
                circuit1CurrentTV.setText(current_string);
        		break;
        	case 1:
        		circuit2CurrentTV.setText(current_string);
        		break;
        	case 2:
        		circuit3CurrentTV.setText(current_string);
        		break;
        	case 3:
        		circuit4CurrentTV.setText(current_string);
        		break;
        	case 4:
        		circuit5CurrentTV.setText(current_string);
        		break;
        	case 5:
        		circuit6CurrentTV.setText(current_string);
        		break;
        	}
        }

    	// Because totalCurrent is in hundredths, its last two decimal digits are the fraction
    	// shown after the point.
    	calculate_results = Integer.toString(totalCurrent);

    	// Left-pads the decimal digits with zeros to four characters. Example: 980 becomes "0980",
    	// shown as "09.80 A", and a total of 0 becomes "0000", shown as "00.00 A".
    	if (calculate_results.length() < 4)
    	{
    		calculate_results = "0000".substring(calculate_results.length()) + calculate_results;
    	}

        // A point goes before the last two digits, so 12000 is shown as "120.00 A".
        int point = calculate_results.length() - 2;
        // Padding ensures at least four digits, so point is never less than 2 and both substrings
        // are valid.
        calculate_results = calculate_results.substring(0, point) + "." + calculate_results.substring(point) + " A";
        totalCurrentTextView.setText(calculate_results);
    }

    /**
     * Runs once per tick; besides the command scheduling, it keeps the screen awake only while the
     * device is ready and reports the expected version.
     */
    private void checkConnection()
    {
        byte[] val;

        // Unless SpeedCounter is reset elsewhere in between, the speed values are cleared after
        // seven ticks, about 2.3 s.
        if (++DISTIData.SpeedCounter >= 7)
        {
            DISTIData.SpeedCounter = 0;
            DISTIData.SpeedString = "0.0";
            DISTIData.speedHex = 0;
        }

        // The flag state is captured before this tick changes anything, and the branches below use
        // it to avoid redundant add or clear calls.
        int cntl = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if ((DISTIData.isBleReadyFlag()) && (DISTIData.isVersionElementFlag()))
        {
            // Count down until the next command may be sent
            if (DISTIData.allReadySentCnt != 0)
            {
                // Stops at zero; requestStatusUpdate and the vstat and name branches reload it
                // from DISTIData.sentCount after sending.
                DISTIData.allReadySentCnt--;
            }

            // Send the pending command with the highest priority, otherwise a status request
            if (DISTIData.allReadySentCnt == 0)
            {
                // Priority order: alarm value, then circuit limit, then vstat, then names,
                // otherwise a plain status request.
                if (DISTIData.isAlarmValueFlag())
                {
                    // The third byte equals the whole frame length including the sync bytes and
                    // EOM: 7 here with a two-byte payload, 6 with one byte, and 5 with none; the
                    // BCD value is sent high byte first.
                    val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 7, SessionController.CommandState.ALARMUPDATECMD.getVal(), (byte) ((DISTIData.getAlarmValueBCD() >> 8) & 0xff), (byte) (DISTIData.getAlarmValueBCD() & 0xff), EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                    // This branch does not reload allReadySentCnt, so a command can follow on the
                    // very next tick.
                    DISTIData.setAlarmValueFlag(false);
                }
                else if (DISTIData.isCurrentLimitFlag())
                {
                    // Only the circuit chosen in ckt is sent. If its limit is zero and its slider
                    // is not, the first eligible tick sends that circuit's V-set command with
                    // value 0 and zeroes the slider, progress bar and temperature set point, but
                    // leaves the flag set. On the next eligible tick the slider is 0, so the else
                    // branch sends the C-set command with limit 0 and clears the flag: a zero
                    // limit always produces two commands.
                    switch (ckt)
                    {
                        case 1:
                            if ((DISTIData.getCurrentLimitBCD(0) == 0) && (DISTIData.getSliderValue(0) != 0))
                            {
                                DISTIData.setSliderValue(0, (byte) 0);
                                circuit1ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(0, (short) 0);

                                val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 6, SessionController.CommandState.P1VSETCMD.getVal(), 0, EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                            }
                            else
                            {
                                // Same frame shape as the alarm update: length 7, then the
                                // circuit's limit BCD high byte and low byte.
                                val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 7, SessionController.CommandState.P1CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(0) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(0) & 0xff), EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 2:
                            if ((DISTIData.getCurrentLimitBCD(1) == 0) && (DISTIData.getSliderValue(1) != 0))
                            {
                                DISTIData.setSliderValue(1, (byte) 0);
                                circuit2ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(1, (short) 0);

                                val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 6, SessionController.CommandState.P2VSETCMD.getVal(), 0, EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                            }
                            else
                            {
                                val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 7, SessionController.CommandState.P2CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(1) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(1) & 0xff), EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 3:
                            if ((DISTIData.getCurrentLimitBCD(2) == 0) && (DISTIData.getSliderValue(2) != 0))
                            {
                                DISTIData.setSliderValue(2, (byte) 0);
                                circuit3ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(2, (short) 0);

                                val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 6, SessionController.CommandState.P3VSETCMD.getVal(), 0, EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                            }
                            else
                            {
                                val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 7, SessionController.CommandState.P3CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(2) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(2) & 0xff), EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 4:
                            if ((DISTIData.getCurrentLimitBCD(3) == 0) && (DISTIData.getSliderValue(3) != 0))
                            {
                                DISTIData.setSliderValue(3, (byte) 0);
                                circuit4ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(3, (short) 0);

                                val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 6, SessionController.CommandState.P4VSETCMD.getVal(), 0, EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                            }
                            else
                            {
                                val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 7, SessionController.CommandState.P4CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(3) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(3) & 0xff), EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 5:
                            if ((DISTIData.getCurrentLimitBCD(4) == 0) && (DISTIData.getSliderValue(4) != 0))
                            {
                                DISTIData.setSliderValue(4, (byte) 0);
                                circuit5ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(4, (short) 0);

                                val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 6, SessionController.CommandState.P5VSETCMD.getVal(), 0, EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                            }
                            else
                            {
                                val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 7, SessionController.CommandState.P5CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(4) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(4) & 0xff), EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 6:
                            if ((DISTIData.getCurrentLimitBCD(5) == 0) && (DISTIData.getSliderValue(5) != 0))
                            {
                                DISTIData.setSliderValue(5, (byte) 0);
                                circuit6ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(5, (short) 0);

                                val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 6, SessionController.CommandState.P6VSETCMD.getVal(), 0, EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                            }
                            else
                            {
                                val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 7, SessionController.CommandState.P6CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(5) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(5) & 0xff), EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                    }
                }
                else if (DISTIData.isVstatFlag())
                {
                    // A frame with no payload, so the length byte is 5.
                    val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 5, SessionController.CommandState.CIRCUITVSTATCMD.getVal(), EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
                    DISTIData.setVstatFlag(false);

                    // Wait 10 ticks before sending the next command
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                }
                else if (DISTIData.isSendNameFlag())
                {
                    val = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 5, SessionController.CommandState.CKTNAMESREQCMD.getVal(), EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);

                    // Wait 10 ticks before sending the next command
                    DISTIData.allReadySentCnt = DISTIData.sentCount;

                    // A name request also arms the version request, unless one has already been
                    // sent or a version has been received.
                    if ((!DISTIData.isVersionReqSentFlag()) && (!DISTIData.isVersionReceivedFlag()))
                    {
                        DISTIData.setSendVersionReqFlag(true);
                    }

                    DISTIData.setSendNameFlag(false);
                }
                else
                {
                    // Fallback when nothing else is pending, so the device is polled whenever the
                    // countdown reaches zero.
                    requestStatusUpdate();
                }
            }

            // The flag is cleared before the views are refreshed; setNamesAndProgress re-reads
            // every name and slider, not only the changed ones.
            if (DISTIData.isUpdateReceivedFlag())
            {
                DISTIData.setUpdateReceivedFlag(false);
                setNamesAndProgress();
            }

            // This call runs every tick while the device is ready, and each call advances the
            // blink described in checkFaults.
            checkFaults();
            
            if ((cntl & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0)
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        else
        {
            // When the device is not ready, no commands are sent and the countdown is frozen; only
            // the keep-screen-on flag is cleared.
            if ((cntl & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
            {
            	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	}
        }
    }

    /**
     * Sends a status request and reloads the countdown, so checkConnection sends nothing more
     * until it reaches zero again.
     */
    private void requestStatusUpdate()
    {
        byte[] val = {SYNC_BYTE_1, SYNC_BYTE_2, 5, SessionController.CommandState.STATUSREQCMD.getVal(), EOM};
        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, val);
        
        // Wait 10 ticks before sending the next command
        DISTIData.allReadySentCnt = DISTIData.sentCount;
    }

    /**
     * Runs every tick whether or not the device is connected; the counter is static in DISTIData,
     * so it survives this screen being recreated.
     */
    private void updateTickCount()
    {
        // Request a sunset recalculation every 10800 ticks
        DISTIData.tickCount++;
        // 10800 ticks of about 333 ms come to roughly 3596 s, about one hour, or longer if ticks
        // are delayed.
        if (DISTIData.tickCount >= 10800)
        {
            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true);
        }
    }

    /**
     * The fault word holds two bits per circuit: circuit n uses bits 2(n-1) and 2(n-1)+1, giving
     * masks 3, 12, 48, 192, 768 and 3072. Either bit turns the name red. The upper bit toggles
     * visibility on every call, which blinks the name about every 667 ms while ticks run. Only the
     * lower bit set gives a steady red name. For example, 0x0009 makes circuit 1 steady red (bit
     * 0) and circuit 2 blinking red (bit 3).
     */
    private void checkFaults()
    {
        short localFaultStatus = DISTIData.getFaultStatus();

        if ((localFaultStatus & 3) != 0)
        {
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 2) != 0)
            {
                // Blink the name
                if (circuit1NameTextView.getVisibility() == View.VISIBLE)
                {
                    circuit1NameTextView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    circuit1NameTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Restores visibility if a blink left the name hidden and the fault dropped to the
                // steady level.
                if (circuit1NameTextView.getVisibility() == View.INVISIBLE)
                {
                    circuit1NameTextView.setVisibility(View.VISIBLE);
                }
            }
        }
        else  // No fault bits set for this circuit
        {
            // Also forces the name visible, so a blink that stopped while the name was hidden
            // cannot leave it invisible.
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit1NameTextView.setVisibility(View.VISIBLE);
        }
        if ((localFaultStatus & 12) != 0)
        {
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 8) != 0)
            {
                if (circuit2NameTextView.getVisibility() == View.VISIBLE)
                {
                    circuit2NameTextView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    circuit2NameTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (circuit2NameTextView.getVisibility() == View.INVISIBLE)
                {
                    circuit2NameTextView.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit2NameTextView.setVisibility(View.VISIBLE);
        }
        if ((localFaultStatus & 48) != 0)
        {
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 32) != 0)
            {
                if (circuit3NameTextView.getVisibility() == View.VISIBLE)
                {
                    circuit3NameTextView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    circuit3NameTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (circuit3NameTextView.getVisibility() == View.INVISIBLE)
                {
                    circuit3NameTextView.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit3NameTextView.setVisibility(View.VISIBLE);
        }
        if ((localFaultStatus & 192) != 0)
        {
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 128) != 0)
            {
                if (circuit4NameTextView.getVisibility() == View.VISIBLE)
                {
                    circuit4NameTextView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    circuit4NameTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (circuit4NameTextView.getVisibility() == View.INVISIBLE)
                {
                    circuit4NameTextView.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit4NameTextView.setVisibility(View.VISIBLE);
        }
        if ((localFaultStatus & 768) != 0)
        {
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 512) != 0)
            {
                if (circuit5NameTextView.getVisibility() == View.VISIBLE)
                {
                    circuit5NameTextView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    circuit5NameTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (circuit5NameTextView.getVisibility() == View.INVISIBLE)
                {
                    circuit5NameTextView.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit5NameTextView.setVisibility(View.VISIBLE);
        }
        if ((localFaultStatus & 3072) != 0)
        {
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((localFaultStatus & 2048) != 0)
            {
                if (circuit6NameTextView.getVisibility()== View.VISIBLE)
                {
                    circuit6NameTextView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    circuit6NameTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (circuit6NameTextView.getVisibility() == View.INVISIBLE)
                {
                    circuit6NameTextView.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit6NameTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view's tag must be a String holding an integer, otherwise this throws a
     * ClassCastException or a NumberFormatException; the stored value comes back as ckt in
     * onResume after the breaker screen closes.
     */
    public void goToBreakerSet (View view) 
    {
        int tag = Integer.parseInt((String) view.getTag());
        DISTIData.setSwitchState(tag);
        Intent intent = new Intent(this, CircuitBreakerSetActivity.class);

        startActivity(intent);
    }

    /**
     * Opens the alarm voltage screen; when it returns, onResume calls populateBreakerButtons,
     * which refreshes the alarm voltage shown on alarmVoltageButton.
     */
    public void goToAlarmSet (View view) 
    {
        Intent intent = new Intent(this, VoltageAlarmSetActivity.class);
        
        startActivity(intent);
    }

}
