/*
 * Lets the user edit one circuit's automatic program. onResume copies the circuit's packed set
 * point, relay byte and mode word out of DISTIData into fields, and setSpinner unpacks them into
 * the spinners and relay switch. Spinner and switch callbacks pack the user's choices back into
 * setPoint and progRelay and raise saveFlag, and onPause writes both to DISTIData only when
 * saveFlag is set. Momentary pulse changes skip that step and go straight into generalStore1. The
 * blockUpdate flag lets code move the PWM spinner without its next callback running updatePWM.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * This class is the auto set controller view handler.  It sets all the views and
 * spinners, containing the settings for the auto on/off and PWM for each individual
 * circuit, that are located in the activity_auto_set.xml view.  It also contains the
 * methods which handle updates to all of these view elements.
 * <B>public class </B>{@link AutoSetActivity}<B>extends</B> Activity<br>
 *<br>Methods: {@link #onCreate(Bundle)}<br>
 *	{@link #onPause()}<br>
 *	{@link #onResume()}<br>
 *	{@link #setView()}<br>
 *	{@link #populateSpinners()}<br>
 *	{@link #updateAutoControlSpinner()}<br>
 *	{@link #setSpinner()}<br>
 *	{@link #updateTEMP(int)}<br>
 *	{@link #updatePWM(int)}<br>
 *	{@link #updateMOM(int)}<br>
 */
public class AutoSetActivity extends Activity {
	private static final String TAG = "Auto Circuit";

    /**
     * pwmArray supplies the PWM labels. altArray supplies the text shown under the auto spinner,
     * which comes from a different resource than the spinner's own items.
     */
    private String[] pwmArray, altArray;
    private TextView autoValueTextView, circuitPWM, circuitNameTextView;
    private Spinner autoControlSpinner, pwmSetSpinner, momentarySpinner;
    private Switch relayEnableSW;
    /**
     * The lengths bound the range checks in setSpinner. ckt is the 1-based circuit number, so
     * every DISTIData index uses ckt-1.
     */
    private int mom_length, pwm_length, temp_length, ckt, pwm_ptr;
    private short setPoint, cktMode;
    /**
     * progRelay packs the temperature index in bits 0-1 and the PWM index from bit 2 upward.
     * autoMode is the mode kept in the top four bits of setPoint.
     */
    private byte autoMode = 0, progRelay;
    /**
     * blockUpdate, when true, makes the PWM spinner skip its next callback. saveFlag tells onPause
     * to write the fields back.
     */
    private boolean switched, momentary, blockUpdate, saveFlag, relayEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_set);

        autoControlSpinner = (Spinner)findViewById(R.id.autoSpinner);
        pwmSetSpinner = (Spinner)findViewById(R.id.pwmSpinner);
        momentarySpinner = (Spinner)findViewById(R.id.momSpinner);
        circuitNameTextView = (TextView)findViewById(R.id.circuitNameTextView);
        autoValueTextView = (TextView)findViewById(R.id.autoSelectionTextView);
        circuitPWM = (TextView)findViewById(R.id.PWMsettingTextView);
        relayEnableSW = (Switch)findViewById(R.id.relayEnable);

        autoControlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int Temp, long id) {
                updateTEMP(Temp);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        pwmSetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int Pwm, long id) {
                // The flag is consumed by the first callback after it is set, so only one
                // programmatic move is ignored.
                if(blockUpdate) {
                    blockUpdate=false;
                }
                else {
                    updatePWM(Pwm);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        momentarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int Pulse, long id) {
                updateMOM(Pulse);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        relayEnableSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setSpinner's own setChecked calls also reach this listener, so restoring a relay
                // setting can set saveFlag.
                if(relayEnableSW.isChecked()){
                    autoMode = DISTIData.CktRELAY;
                }
                else {
                    autoMode = DISTIData.CktOFF;
                    // Turning the relay off zeroes both packed values, and setSpinner then moves
                    // every spinner back to position 0.
                    progRelay=0;
                    setPoint=0;
                    circuitPWM.setText(pwmArray[0]);
                    setSpinner();
                }
                saveFlag = true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If the low 12 index bits and progRelay are both zero, the whole set point is cleared and
        // saved. Otherwise the mode is merged into the top four bits; for example, mode 1 with
        // index 5 gives 0x1005.
        if((setPoint&0x0FFF)==0 && progRelay==0) {
            setPoint = 0;
            saveFlag = true;
        }
        else {
            setPoint |= (short)(autoMode<<12);
        }
        if(saveFlag) {
            DISTIData.setTemperatureIndexSetPoint(ckt - 1, setPoint);
            DISTIData.setTemperatureSetPointFlag(true);
            DISTIData.setProgRelay(ckt-1, progRelay);
            DISTIData.setProgRelaySaveFlag(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        saveFlag = false;
        setView();
        populateSpinners();
        setSpinner();
    }

    /**
     * Sets up the spinner views based upon global settings.
     * */
    private void setView() {
    ckt = DISTIData.getSwitchState();
    switched = DISTIData.isCircuitPWMFlag(ckt-1);
    circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt-1));
    setPoint = DISTIData.getTemperatureIndexSetPoint(ckt-1);
    // The mode is the set point's top nibble, so 0x1005 yields 1.
    autoMode = (byte)((setPoint&DISTIData.AUTOMODEMASK)>>12);
    cktMode = DISTIData.generalStore1[ckt-1];
    momentary = ((cktMode&DISTIData.CKT_MODE_MASK)==CircuitControlActivity.Momentary);
        // The relay switch only works once relay data has been received from DISTIData. Until then
        // progRelay is forced to 0 and the switch is dimmed and unclickable.
        if(DISTIData.isProgRelayReceivedFlag()) {
            relayEnabled=true;
            progRelay = DISTIData.getProgRelay(ckt-1);
            relayEnableSW.setClickable(true);
            relayEnableSW.setAlpha(1f);
        }
        else {
            relayEnabled=false;
            progRelay = 0;
            relayEnableSW.setClickable(false);
            relayEnableSW.setAlpha(0.5f);
        }
    }

    /**
     * This function populates the spinners in accordance with the device capabilities.
     * */
    private void populateSpinners() {
        updateAutoControlSpinner();
        if(momentary){
            momentarySpinner.setVisibility(View.VISIBLE);
        }
        else {
            momentarySpinner.setVisibility(View.GONE);
        }
        pwmArray = getResources().getStringArray(R.array.pwm_set_array);
        pwm_length = pwmArray.length;
        ArrayAdapter<CharSequence> pwmArrayAdapter = ArrayAdapter.createFromResource(this, R.array.pwm_set_array, R.layout.spinner_item);
        pwmArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        pwmSetSpinner.setAdapter(pwmArrayAdapter);

        ArrayAdapter<CharSequence> momArrayAdapter = ArrayAdapter.createFromResource(this, R.array.momArray, R.layout.spinner_item);
        mom_length = momArrayAdapter.getCount();
        momArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        momentarySpinner.setAdapter(momArrayAdapter);
    }

    private void updateAutoControlSpinner() {
        altArray = getResources().getStringArray(R.array.relayArrayL);
        temp_length = altArray.length;
        ArrayAdapter<CharSequence> autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.relayArray, R.layout.spinner_item);
        autoArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        autoControlSpinner.setAdapter(autoArrayAdapter);
    }


    private void setSpinner() {
        boolean index_error = false;
        int temp_ptr;
        // In relay mode the two fields are unpacked from progRelay. For example, 0x16 gives
        // temperature index 2 and PWM index 5.
        if(autoMode==DISTIData.CktRELAY) {
            temp_ptr = progRelay&0x03;
            pwm_ptr = ((progRelay&0x7C)>>2);
            relayEnableSW.setChecked(true);
        }
        else {
            temp_ptr = 0;
            pwm_ptr = 0;
            relayEnableSW.setChecked(false);
        }

        // This stops the stored PWM position, once restored, from being sent through updatePWM's
        // clamping.
        blockUpdate = true;
        // An index outside the loaded array is reported instead of selected.
        if(temp_ptr<=temp_length-1) {
            autoControlSpinner.setSelection(temp_ptr, true);
        }
        else {
            index_error = true;
            Toast.makeText(this, "Temperature selection range error.", Toast.LENGTH_LONG).show();
        }

        if(pwm_ptr<=pwm_length-1) {
            pwmSetSpinner.setSelection(pwm_ptr, true);
            circuitPWM.setText(pwmArray[pwm_ptr]);
        }
        else {
            index_error = true;
            Toast.makeText(this, "PWM selection range error.", Toast.LENGTH_LONG).show();
        }

        // The momentary pulse index sits in bits 8-11 of cktMode. An out-of-range value clears the
        // mode word and writes it back at once.
        if(((cktMode&0x0F00)>>8)<=mom_length-1) {
            momentarySpinner.setSelection((cktMode&0x0F00)>>8);
        }
        else {
            cktMode = 0;
            DISTIData.generalStore1[ckt-1] = cktMode;
            DISTIData.setGeneralStore1Flag(true);
            Toast.makeText(this, "Momentary selection range error.", Toast.LENGTH_LONG).show();
        }

        // After any range error the relay program is reset to zero, and onPause stores the zeros.
        if(index_error) {
            pwm_ptr = 0;
            setPoint = 0;
            progRelay = 0;
            saveFlag=true;
        }
    }

    private void updateTEMP(int temp) {
        int pwm;
        // In OFF mode the spinners cannot move, so any selection is pushed back to 0.
        if(autoMode==DISTIData.CktOFF) {
            autoControlSpinner.setSelection(0,true);
            pwmSetSpinner.setSelection(0,true);
            relayEnableSW.setChecked(false);
        }
        else {
            if(autoMode==DISTIData.CktRELAY) {
                if(relayEnabled) {
                    // Only the two temperature bits are replaced. For example, progRelay 0x14 with
                    // temp 2 becomes 0x16.
                    progRelay &=0xFC;
                    progRelay |= (byte)(temp&0x03);
                }
                else {
                    progRelay=0;
                    autoControlSpinner.setSelection(0,true);
                }
            }
            else {
                // Outside relay mode the selection goes into the set point's index bits instead.
                setPoint &=~DISTIData.INDEXMASK;
                setPoint |= (short)(temp&DISTIData.INDEXMASK);
            }
            saveFlag = true;

            // Temperature 0 forces PWM 0. Any other choice keeps the current PWM index, raised to
            // at least 1, or uses the last pwmValuesArray index when the circuit is switched.
            if(temp==0) {
                pwm=0;
                if(autoMode!=DISTIData.CktRELAY) {
                    relayEnableSW.setChecked(false);
                }
            }
            else {
                if(!switched){
                    if(pwm_ptr==0) {
                        pwm = 1;
                    }
                    else {
                        pwm=pwm_ptr;
                    }
                }
                else {
                    pwm = DISTIData.pwmValuesArray.length-1;
                }

            }
            // A spinner already at pwm calls back nothing, so the PWM is stored here instead.
            if(pwmSetSpinner.getSelectedItemPosition()==pwm) {
                updatePWM(pwm);
            }
            pwmSetSpinner.setSelection(pwm,true);
        }
        autoValueTextView.setText(altArray[temp]);
    }

    private void updatePWM(int pwm) {
        // In OFF mode the PWM spinner returns to 0 and the set point is cleared.
        if(autoMode==DISTIData.CktOFF) {
            pwmSetSpinner.setSelection(0,true);
            setPoint=0;
        }
        else {
            if(autoMode==DISTIData.CktRELAY) {
                // With no temperature bits selected, or with the relay unavailable, PWM is forced
                // to 0. A switched circuit is pinned to the last index, and otherwise 0 is raised
                // to 1.
                if(((progRelay&0x03)<1)||!relayEnabled) {
                    pwm=0;
                }
                else {
                    if(switched) {
                        if(pwm!=DISTIData.pwmValuesArray.length-1) {
                            pwm=DISTIData.pwmValuesArray.length-1;
                        }
                    }
                    else {
                        if(pwm==0) {
                            pwm=1;
                        }
                    }
                }
                // The temperature bits are kept and the PWM index goes from bit 2 upward. For
                // example, 0x02 with pwm 3 gives 0x0E.
                progRelay &= 0x03;
                progRelay |= (byte)((pwm&0x3F)<<2);
            }
            saveFlag = true;
            // Outside relay mode only this label and saveFlag change.
            circuitPWM.setText(pwmArray[pwm]);
        }
    }

    private void updateMOM(int Pulse) {
        // The low byte of the mode word is kept, and bits 8-15 are rebuilt below.
        cktMode &=(short)0x00FF;
        // A switched circuit gets the last momArray index in the top nibble, and its PWM is pinned
        // to the last value.
        if(switched) {
            cktMode |=((getResources().getStringArray(R.array.momArray).length-1)<<12);
            pwm_ptr = DISTIData.pwmValuesArray.length-1;
        }
        cktMode |= (short)((Pulse & 0x000F) << 8); //set momentary bits, same for switched and switchable
        circuitPWM.setText(pwmArray[pwm_ptr]);
        // A spinner already at pwm_ptr calls back nothing, so there is no callback to swallow.
        blockUpdate = pwmSetSpinner.getSelectedItemPosition() != pwm_ptr;
        pwmSetSpinner.setSelection(pwm_ptr,true);
        // Momentary changes are stored right away and flagged, independent of saveFlag and
        // onPause.
        DISTIData.generalStore1[ckt-1] = cktMode;
        DISTIData.setGeneralStore1Flag(true);
    }
}
