package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * This class is the Circuit view handler.  It sets the views for The
 * Circuit Labels and buttons to open the individual circuit editing views.
 * (CircuitBreakerSetActivity, AutoSetActivity, CircuitTimerDelaySet ).  This
 * View is located in the activity_circuit_edit.xml view.
 * <B>public class </B>{@link CircuitEditActivity}<B>extends</B> Activity<br>
 *<br>Methods: {@link #onCreate(Bundle)}<br>
 *	{@link #onResume()}<br>
 *	{@link #setCircuitNameOnStart()}<br>
 *	{@link #setCircuitNameOnChange()}<br>
 *	{@link #breakerCheck()}<br>
 *	{@link #goToAppPreferences(View)}<br>
 *	{@link #goToCircuitBreakerSettingView(View)}<br>
 *	{@link #goToCircuitTimerSettingView(View)}<br>
 *	{@link #goToAutoSettingView(View)}<br>
 */
public class CircuitEditActivity extends Activity {
    private static final String TAG = "Circuit Edit";
    private LinearLayout autoCircuit, offTimer;
    private Button autoCircuitButton, circuitBreakerButton, circuitTimerButton;
    private EditText circuitNameEditText;
    private int ckt;
    private String[] stringArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circuit_edit);
		
		circuitBreakerButton = (Button)findViewById(R.id.circuitBreakerSettingButton);
		circuitTimerButton = (Button)findViewById(R.id.OffTimerSettingButton);
		autoCircuitButton = (Button)findViewById(R.id.autoCircuitButton);

		circuitNameEditText = (EditText)findViewById(R.id.circuitNameEditText);

        autoCircuit = (LinearLayout)findViewById(R.id.autoCircuit);
        offTimer = (LinearLayout)findViewById(R.id.offTimer);
		// Set before onResume, as a name restored after a restart reaches the watcher first.
		ckt = DISTIData.getSwitchState();
		
		circuitNameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				setCircuitNameOnChange();
			}
			
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setCircuitNameOnStart();
		breakerCheck();
	}
	
	private void setCircuitNameOnStart() {
        ckt = DISTIData.getSwitchState();
        // The last delay_array entry stands for a voltage-based shutdown, so its label comes from
        // the shutdown voltage string.
        short index = DISTIData.getDelayValueIndex(ckt-1);
        stringArray = getResources().getStringArray(R.array.delay_array);
		
		circuitNameEditText.setHint(DISTIData.getCircuitNameSettingString(ckt-1));
		
		circuitBreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(ckt-1)));

			if(index == stringArray.length-1) {
                circuitTimerButton.setText(DISTIData.getShutdownVoltageString());
            }
             else {
                circuitTimerButton.setText(stringArray[index]);
                }

		// The top four bits of the set point hold the auto mode; 7 means relay control is on.
		if(((DISTIData.getTemperatureIndexSetPoint(ckt-1)&DISTIData.AUTOMODEMASK)>>12)==DISTIData.CktRELAY) {
            autoCircuitButton.setText(getResources().getText(R.string.onText));
        }
		else {
            autoCircuitButton.setText(getResources().getText(R.string.offText));
        }


	}
	
	private void setCircuitNameOnChange() {
        String newName = circuitNameEditText.getText().toString();
        // Names longer than 16 characters are flagged in red and not stored.
        if(newName.length()>16) {
            circuitNameEditText.setTextColor(getResources().getColor(R.color.Red));
        } else {
            circuitNameEditText.setTextColor(getResources().getColor(R.color.Gold));
            DISTIData.setCircuitNameSettingString(ckt - 1, newName);
            circuitNameEditText.setHint(DISTIData.getCircuitNameSettingString(ckt - 1));
            DISTIData.setCircuitNameFlag(true);
        }
	}
	
	private void breakerCheck () {
		// A limit of 0 means the breaker is off, so the auto and timer settings are dimmed and
		// made unclickable.
		if(DISTIData.getCurrentLimitBCD(ckt-1)==0) {
			autoCircuitButton.setClickable(false);
			autoCircuit.setClickable(false);
			autoCircuit.setAlpha(0.5f);
			circuitTimerButton.setClickable(false);
			offTimer.setClickable(false);
			offTimer.setAlpha(0.5f);
		}
		else{
			autoCircuitButton.setClickable(true);
			autoCircuit.setClickable(true);
			autoCircuit.setAlpha(1f);
			circuitTimerButton.setClickable(true);
			offTimer.setClickable(true);
			offTimer.setAlpha(1f);
		}
	}

	/**
	 * This method it called when the application settings button is
	 * clicked and starts the EnvironmentalSettingsActivity activity.
	 * <b>Parameter: </B><I><br> 
	 * <b>View v</B> - the view that is currently active and contains the button object.
	 * */
	public void goToAppPreferences(View v) {
        Intent intent = new Intent(this, EnvironmentalSettingsActivity.class);

        startActivity(intent);
	}
	
	/**
	 * This method it called when the circuit breaker settings button is
	 * clicked and starts the CircuitBreakerSetActivity activity.
	 * <b>Parameter: </B><I><br> 
	 * <b>View v</B> - the view that is currently active and contains the button object.
	 * */
	public void goToCircuitBreakerSettingView(View v) {
        Intent intent = new Intent(this, CircuitBreakerSetActivity.class);
        startActivity(intent);
	}
	
	/**
	 * This method it called when the circuit timer settings button is
	 * clicked and starts the CircuitTimerDelaySetActivity activity.
	 * <b>Parameter: </B><I><br> 
	 * <b>View v</B> - the view that is currently active and contains the button object.
	 * */
	public void goToCircuitTimerSettingView(View v) {
        Intent intent = new Intent(this, CircuitTimerDelaySetActivity.class);
        startActivity(intent);
	}

	/**
	 * This method it called when the auto settings button is
	 * clicked and starts the AutoSetActivity activity.
	 * <b>Parameter: </B><I><br> 
	 * <b>View v</B> - the view that is currently active and contains the button object.
	 * */
	public void goToAutoSettingView(View v) {
        Intent intent = new Intent(this, AutoSetActivity.class);
        startActivity(intent);
	}
}
