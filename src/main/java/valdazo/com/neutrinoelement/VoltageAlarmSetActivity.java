/*
 * Lets the user pick an alarm voltage from a spinner and shows the matching shutdown voltage. Each
 * selection is written into shared DISTIData state: both strings, the encoded alarm value and the
 * position. onResume rebuilds the spinner, then restores the stored text and selection, so the
 * screen reopens on the last choice.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class VoltageAlarmSetActivity extends Activity {


    private Spinner alarmVoltageSpinner;
    private TextView alarmVoltage;
    private TextView shutDownVoltage;
    /**
     * alarmArray and shutdownArray are parallel, so one spinner position indexes both and the two
     * resources need equally many entries.
     */
    private String[] alarmArray;
    private String[] shutdownArray;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voltage_alarm_set);

        alarmVoltageSpinner = (Spinner) findViewById(R.id.voltageAlarmSpinner);
        alarmVoltage = (TextView) findViewById(R.id.alarmVoltageTextView);
        shutDownVoltage = (TextView) findViewById(R.id.shutdownVoltageTextView);

        alarmVoltageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                 alarmVoltage.setText(alarmArray[position]);
                 shutDownVoltage.setText(shutdownArray[position]);
                 DISTIData.setAlarmVoltageString(alarmArray[position]);
                 DISTIData.setShutdownVoltageString(shutdownArray[position]);
                 // The encoded value is looked up by position, not parsed from the displayed
                 // string.
                 DISTIData.setAlarmValueBCD(DISTIData.getAlarmValBCD(position));
                 DISTIData.setAlarmVoltageIndex(position);
                // The alarm value flag is raised only while the ready flag is set; earlier
                // selections still update the stored values.
                if(DISTIData.isBleReadyFlag()){
                    DISTIData.setAlarmValueFlag(true);
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Do Nothing
            }
        });
    }

    private void populateSpinner() {
        alarmArray = getResources().getStringArray(R.array.alarm_array);
        shutdownArray = getResources().getStringArray(R.array.shutdown_array);
        // Built from the same alarm_array resource as alarmArray, so spinner positions match array
        // indices.
        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.alarm_array, R.layout.spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        alarmVoltageSpinner.setAdapter(spinnerArrayAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        populateSpinner();
        alarmVoltage.setText(DISTIData.getAlarmVoltageString());
        shutDownVoltage.setText(DISTIData.getShutdownVoltageString());
        // Needs the adapter set above; the stored index must lie within alarm_array.
        alarmVoltageSpinner.setSelection(DISTIData.getAlarmVoltageIndex());
    }
}
