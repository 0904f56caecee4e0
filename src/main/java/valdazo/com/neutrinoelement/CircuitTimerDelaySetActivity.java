/*
 * Lets the user choose a timer delay for the circuit that DISTIData's switch state currently
 * selects. The spinner is filled from the delay_array resource. The chosen position is stored in
 * DISTIData as that circuit's delay index, and a delay-time flag is raised. getIndex must run
 * before setName or updateLabels, because it loads the circuit number, the stored index and the
 * delayArray that the labels read. onResume rebuilds the spinner and selects the stored index each
 * time the screen returns.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class CircuitTimerDelaySetActivity extends Activity {

    private int index;
    private int ckt;
    private String[] delayArray;

    private TextView circuitNameTextView;
    private TextView circuitDelayTextView;
    private Spinner circuitTimerSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_timer_delay_set);

        circuitTimerSpinner = (Spinner) findViewById(R.id.delaySpinner);
        circuitNameTextView = (TextView) findViewById(R.id.circuitNameTextView);
        circuitDelayTextView = (TextView) findViewById(R.id.circuitDelayTextView);

        // Loads delayArray here as well, so updateLabels has the array even if the listener fires
        // before onResume.
        getIndex();

        circuitTimerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saves before relabelling, so DISTIData holds the new index when the label
                // changes.
                saveSelection(position);
                updateLabels(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getIndex();

        setName(); // also calls updateLabels
        // The adapter must be set before setSelection, or the spinner has no items to select.
        populateSpinner();
        circuitTimerSpinner.setSelection(index);
    }

    private void setName() {
        circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
        updateLabels(index);
    }

    /**
     * getSwitchState is treated as a 1-based circuit number, and ckt - 1 is the index passed to
     * DISTIData's per-circuit getters and setters.
     */
    private void getIndex() {
        ckt = DISTIData.getSwitchState();
        index = DISTIData.getDelayValueIndex(ckt - 1);
        delayArray = getResources().getStringArray(R.array.delay_array);
    }

    private void populateSpinner() {
        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this,
                R.array.delay_array, R.layout.spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        circuitTimerSpinner.setAdapter(spinnerArrayAdapter);
    }

    private void saveSelection(int position) {
        // The position is narrowed to a byte for storage.
        DISTIData.setDelayValueIndex(ckt - 1, (byte) position);
        DISTIData.setDelayTimeFlag(true);
    }

    private void updateLabels(int position) {
        // At spinner position 26 the label shows DISTIData's shutdown voltage string instead of
        // the array entry. Every other position indexes delayArray directly, so it must lie within
        // delay_array.
        if (position == 26) {
            circuitDelayTextView.setText(DISTIData.getShutdownVoltageString());
        }
        else {
            circuitDelayTextView.setText(delayArray[position]);
        }
    }
}
