/*
 * Lets the user pick one circuit's breaker limit while keeping the combined limit of all six
 * circuits within a ceiling. onResume copies the six stored limits into a static local array,
 * picks the amperage list and table offset for the current circuit, and selects the stored value,
 * which fires updateLabels. Each selection maps spinner position plus offset into currentValuesBCD
 * and updates the local copy. The new limit reaches DISTIData only while the summed total stays at
 * or below 60. breakerBCD2String is also used by CircuitEditActivity.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * This class is the circuit breaker controller view handler.  It sets all the views and
 * spinners, containing the settings for the circuit breaker for each individual
 * circuit, that are located in the activity_circuit_breaker_set.xml view.  It also contains the
 * methods which handle updates to all of these view elements.
 * <B>public class </B>{@link CircuitBreakerSetActivity}<B>extends</B> Activity<br>
 *<br>Methods: {@link #getBreakerValBCDindex(short)}<br>
 *	{@link #breakerBCD2String(short)}<br>
 *	{@link #onCreate(Bundle)}<br>
 *	{@link #onResume()}<br>
 *	{@link #populateSpinner()}<br>
 *	{@link #setName()}<br>
 *	{@link #updateLabels(int)}<br>
 *	{@link #calcCurrentTotal()}<br>
 *	{@link #setSpinner()}<br>
 *	{@link #grabBreakerSetting()}<br>
 *	{@link #getLocalBreakerBCD(int)}<br>
 *	{@link #setLocalBreakerBCD(int, short)}<br>
 */
public class CircuitBreakerSetActivity extends Activity {
    private static final String TAG = "Neutrino Circuit Breaker Set";
	/**
	 * There are 38 entries in descending order, and the final 0x0000 entry is the zero value.
	 */
	public static final short[] currentValuesBCD = {0x2000, 0x1950, 0x1900, 0x1850, 0x1800, 0x1750, 0x1700, 0x1650,
            0x1600, 0x1550, 0x1500, 0x1450, 0x1400, 0x1350, 0x1300, 0x1250, 0x1200, 0x1150, 0x1100, 0x1050,
            0x1000, 0x0950, 0x0900, 0x0850, 0x0800, 0x0750, 0x0700, 0x0650, 0x0600, 0x0550, 0x0500,
            0x0450, 0x0400, 0x0350, 0x0300, 0x0250, 0x0200, 0x0000};
	private int ckt;
	private short offset;
	private TextView circuitAmperageTextView, circuitNameTextView, overCurrentTV;
	private Spinner circuitBreakerSpinner;
	/**
	 * This static copy of all six circuits' limits lets calcCurrentTotal count a selection before
	 * it is committed.
	 */
	private static final short[] localBreakerBCD = new short[6];
	private String[] amperageArray;
    private ArrayAdapter<CharSequence> spinnerArrayAdapter;
	boolean overCurrent = false;

	/**
	 * A value not found in the table returns 37, the index of the zero entry.
	 */
	public static int getBreakerValBCDindex(short ValBCD) {
        int index;
		for(index=0; index<38; index++){
            if(ValBCD == currentValuesBCD[index]) {
                return index;
            }
		}
		return 37;
	}
	
	/**
	 * Each BCD nibble is ORed onto an ASCII '0' around a fixed decimal point. For example, 0x0750
	 * becomes "07.50 A", and 0 becomes "OFF".
	 */
	public static String breakerBCD2String(short bcdVal) {
		String s;
		if(bcdVal != 0) {
			byte[] ascii = {0x30, 0x30, 0x2E, 0x30, 0x30, 0x20, 0x41}; //00.00 A
			ascii[0] |= (bcdVal>>12) & 0x0F;
			ascii[1] |= (bcdVal>>8) & 0x0F;
			ascii[3] |= (bcdVal>>4) & 0x0F;
			ascii[4] |= (bcdVal & 0x0F);
			s = new String(ascii, StandardCharsets.US_ASCII);
		}
		else {
			s = "OFF";
		}

		return s;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circuit_breaker_set);
		
		circuitBreakerSpinner = (Spinner)findViewById(R.id.amperageSpinner);
		circuitNameTextView = (TextView)findViewById(R.id.circuitNameTextView);
		circuitAmperageTextView = (TextView)findViewById(R.id.circuitAmperageTextView);
		overCurrentTV = (TextView)findViewById(R.id.OverCurrentWarningTV);

		
		circuitBreakerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateLabels(position);
		
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
	}
	
	private void populateSpinner() {
        ckt = DISTIData.getSwitchState();

        // Circuit 2 uses the full list from index 0. Circuits 4 and 6 start at index 10, and 1, 3
        // and 5 start at 16, so spinner position plus offset is the table index.
        switch(ckt) {
			case 2:
                amperageArray = getResources().getStringArray(R.array.amperage_array20);
                spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.amperage_array20, R.layout.spinner_item);
				offset = 0;
				break;
			case 4:
			case 6:
                amperageArray = getResources().getStringArray(R.array.amperage_array15);
                spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.amperage_array15, R.layout.spinner_item);
				offset = 10;
				break;
			case 1:
			case 3:
			case 5:
                amperageArray = getResources().getStringArray(R.array.amperage_array12);
                spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.amperage_array12, R.layout.spinner_item);
				offset = 16;
		}
		
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		circuitBreakerSpinner.setAdapter(spinnerArrayAdapter);
	}
	
	private void setName() {
		circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt-1));
		circuitAmperageTextView.setText(CircuitBreakerSetActivity.breakerBCD2String(getLocalBreakerBCD(ckt - 1)));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The order matters. All six limits must be loaded before any total is computed, and
		// populateSpinner sets ckt and offset before setName and setSpinner use them.
		grabBreakerSetting();
		populateSpinner();
		setName();
		setSpinner();
	}

	private void updateLabels(int position) {
		circuitAmperageTextView.setText(amperageArray[position]);
		// For example, circuit 4 at position 0 maps to table index 10, which is 0x1500.
		setLocalBreakerBCD(ckt - 1, currentValuesBCD[offset + position]);
		if(getLocalBreakerBCD(ckt - 1) != DISTIData.getCurrentLimitBCD(ckt-1)) {
			calcCurrentTotal();
			// A new limit is committed only if the total stays within the ceiling. It is flagged
			// for sending only when the BLE link is ready, and an over-limit choice clears the
			// flag instead.
			if(!overCurrent) {
				DISTIData.setCurrentLimitBCD(ckt - 1, getLocalBreakerBCD(ckt - 1));
				if(DISTIData.isBleReadyFlag()) {
					DISTIData.setCurrentLimitFlag(true);
				}
			}
			else {
				DISTIData.setCurrentLimitFlag(false);
			}
		}
		// Running this again keeps the colour and warning in step even when the selection matches
		// the stored value.
		calcCurrentTotal();
	}
	
	private void calcCurrentTotal() {
		// Each circuit's BCD value is turned into a table index and summed via
		// DISTIData.getBreakerVal. A total above 60 shows the warning and blocks commits.
		if(DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(0))) +
				DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(1))) +
				DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(2))) +
				DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(3))) +
				DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(4))) +
				DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(5))) > 60d) {
			circuitAmperageTextView.setTextColor(getResources().getColor(R.color.Red));
			overCurrentTV.setVisibility(View.VISIBLE);
			overCurrent = true;
		}
		else {
			circuitAmperageTextView.setTextColor(getResources().getColor(R.color.Gold));
			overCurrentTV.setVisibility(View.INVISIBLE);
			overCurrent = false;
		}
	}
	
	private void setSpinner() {
		// The table index minus the circuit's offset gives the spinner position, and selecting it
		// fires updateLabels.
		circuitBreakerSpinner.setSelection(getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(ckt-1)) - offset);
	}
	
	private static void grabBreakerSetting() {
		for(int i=0; i<6; i++) {
			localBreakerBCD[i] = DISTIData.getCurrentLimitBCD(i);
		}
	}
	
	private static short getLocalBreakerBCD(int index) {
		return localBreakerBCD[index];
	}
	
	private static void setLocalBreakerBCD(int index, short arg) {
		localBreakerBCD[index] = arg;
	}

}
