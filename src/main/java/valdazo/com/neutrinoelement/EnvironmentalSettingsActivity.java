/*
 * Mirrors four display settings in DISTIData onto switches: height unit, speed unit, temperature
 * unit and clock type. Each toggle writes back to DISTIData and raises either the circuit PWM
 * update flag or the circuit memory update flag. Each time the screen returns, onResume reloads
 * the switches from DISTIData, shows the app and DISTI version strings and refreshes a sunrise,
 * date and sunset panel. That panel is shown only while DISTIData's sun-set flag is set.
 * goToNbbList opens the NBB list screen.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class EnvironmentalSettingsActivity extends Activity {

    private Switch heightUnitSettingSwitch;
    private Switch speedUnitSettingSwitch;
    private Switch tempUnitSettingSwitch;
    private Switch clockTypeSettingSwitch;

    private TextView appVersionTextView;
    private TextView distiVersionTextView;

    private TextView sunRiseTextView, dateTextView, sunSetTextView;
    private RelativeLayout sunViewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environmental_settings);

        heightUnitSettingSwitch = (Switch) findViewById(R.id.heightUnitSettingSwitch);
        speedUnitSettingSwitch = (Switch) findViewById(R.id.speedUnitSettingSwitch);
        tempUnitSettingSwitch = (Switch) findViewById(R.id.tempUnitSettingSwitch);
        clockTypeSettingSwitch = (Switch) findViewById(R.id.clockTypeSettingSwitch);

        appVersionTextView = (TextView) findViewById(R.id.Version_APP);
        distiVersionTextView = (TextView) findViewById(R.id.Version_DISTI);

        sunRiseTextView = (TextView)findViewById(R.id.sunriseTV);
        dateTextView = (TextView)findViewById(R.id.dateTV);
        sunSetTextView = (TextView)findViewById(R.id.sunsetTV);
        sunViewLayout = (RelativeLayout)findViewById(R.id.sunViewLayout);

        // Height and speed changes raise the PWM update flag, while temperature and clock changes
        // raise the memory update flag.
        heightUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A checked height switch turns elevation mode on; the mapping is direct.
                if (heightUnitSettingSwitch.isChecked()) {
                    DISTIData.setElevationMode(true);
                } else {
                    DISTIData.setElevationMode(false);
                }
                DISTIData.setCktPWMUpdateFlag(true);
            }
        });

        speedUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // This mapping is inverted: a checked speed switch means miles per hour is off,
                // which matches the negation in switchInit.
                if (speedUnitSettingSwitch.isChecked()) {
                    DISTIData.setMilesPerHour(false);
                } else {
                    DISTIData.setMilesPerHour(true);
                }
                DISTIData.setCktPWMUpdateFlag(true);
            }
        });

        tempUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // This is inverted like speed: a checked temperature switch turns Fahrenheit off.
                if (tempUnitSettingSwitch.isChecked()) {
                    DISTIData.setTempFahrenheit(false);
                } else {
                    DISTIData.setTempFahrenheit(true);
                }
                DISTIData.setCktMemoryUpdateFlag(true);
            }
        });

        clockTypeSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (clockTypeSettingSwitch.isChecked()) {
                    DISTIData.setClock24mode(true);
                }
                else {
                    DISTIData.setClock24mode(false);
                }

                DISTIData.setCktMemoryUpdateFlag(true);

                // Rebuilds the sun panel right after the clock mode changes, so its strings are
                // regenerated under the new mode.
                checkSunset();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // setChecked calls the listeners registered in onCreate whenever a switch's state actually
        // changes. Those listeners then write the same value back to DISTIData and raise its
        // update flag.
        switchInit();
        setVersions();
        checkSunset();
    }

    /**
     * The speed and temperature switches are loaded negated, the inverse of their listeners, so a
     * round trip keeps DISTIData's value.
     */
    private void switchInit() {
        heightUnitSettingSwitch.setChecked(DISTIData.isElevationMode());
        speedUnitSettingSwitch.setChecked(!DISTIData.isMilesPerHour());
        tempUnitSettingSwitch.setChecked(!DISTIData.isTempFahrenheit());
        clockTypeSettingSwitch.setChecked(DISTIData.isClock24mode());
    }

    private void setVersions() {
        appVersionTextView.setText(DISTIData.getAPPVersion());
        distiVersionTextView.setText(DISTIData.getDISTIVersion());
    }

    private void checkSunset(){

        if(DISTIData.isSunSetFlag()){
            // SessionController.setSunString must run before the reads below, so DISTIData's sun
            // strings are rebuilt first. Indexes 0, 1 and 2 hold sunrise, date and sunset.
            SessionController.setSunString();

            sunRiseTextView.setText(DISTIData.getSunRiseStrings(0));
            dateTextView.setText(DISTIData.getSunRiseStrings(1));
            sunSetTextView.setText(DISTIData.getSunRiseStrings(2));
            sunViewLayout.setVisibility(View.VISIBLE);
        }
        else{
            // INVISIBLE hides the panel but keeps its layout space, unlike GONE.
            sunViewLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void goToNbbList(View v) {
        Intent intent = new Intent(EnvironmentalSettingsActivity.this, NbbListActivity.class);
        startActivity(intent);
    }
}
