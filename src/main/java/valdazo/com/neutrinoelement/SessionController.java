/*
 * Keeps the app-wide session state for a module that talks in framed byte messages, and writes
 * everything it learns into the static fields and flags of DISTIData, which acts as the shared
 * store. The static processInputData checks a frame's sync bytes, maps byte 3 to a CommandState,
 * and unpacks the payload from byte 4 onward into voltages, currents, circuit names, settings and
 * relay tables. onCreate registers the instance for context() and starts GPS updates. Each fix
 * updates elevation, speed and position, and on request computes the day's sunrise and sunset.
 * These are stored as packed hour/minute values, BCD digits and display strings, and adjTime
 * shifts BCD times by stored offsets.
 */
package valdazo.com.neutrinoelement;

import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

import static java.lang.Math.PI;
import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.atan;
import static java.lang.Math.cos;
import static java.lang.Math.floor;
import static java.lang.Math.sin;
import static java.lang.Math.tan;

public class SessionController extends Application {

    /**
     * Shared byte constants for the framing; processInputData only tests SYNC_BYTE_1 and
     * SYNC_BYTE_2, which must be the first two bytes of any accepted frame.
     */
    public static final byte EOM = -2;
    public static final byte SYNC_BYTE_1 = -67;
    public static final byte SYNC_BYTE_2 = -37;

    public static final byte stopped = 0;
    public static final byte accelerating = 1;
    public static final byte cruising = 2;
    public static final byte braking = 3;

    private static final String TAG = "Neutrino Session";
    /**
     * Set in onCreate, so context() works only after the Application has been created; before that
     * it is null.
     */
    private static SessionController sessionController = null;

    private LocationManager lm;
    private LocationListener locationListener;
    /**
     * Counts fixes between automatic sunrise and sunset recalculations; it belongs to this
     * instance and is only touched by the location listener.
     */
    private int locationCount = 0;

    @Override
    public void onCreate(){
        super.onCreate();
        // Registered before setupGps so that anything running from here on can already reach
        // context().
        sessionController = this;
        setupGps();
        // Requests a sun time calculation, so the first location fix fills in sunrise and sunset
        // rather than waiting for the periodic trigger.
        DISTIData.setCalculateSunSet(true);
    }

    public static Context context(){
        return sessionController.getApplicationContext();
    }

    public static void grabCircuitName(byte[] byte_name, int ckt){

        // Decodes the raw bytes as US-ASCII without trimming, so padding bytes in the fixed-width
        // field remain part of the stored name.
        DISTIData.setCircuitNameSettingString(ckt,new String(byte_name,StandardCharsets.US_ASCII));
    }

    public static byte[] circuitNameToByteArray(int index) {

        return DISTIData.getCircuitNameSettingString(index).getBytes(Charset.forName("US-ASCII"));
    }


    /**
     * Frame layout as read here: bytes 0 and 1 are the sync pair, byte 3 is the command and
     * payload starts at byte 4; byte 2 is not read. A frame that is too short throws inside a case
     * and is logged, but fields that case set before the throw keep their new values.
     */
    public static void processInputData(byte[] data){

        if (data.length > 3 && data[0] == SYNC_BYTE_1 && data[1] == SYNC_BYTE_2)  {

            final CommandState command;
            try {
                // Only the received command codes map to an enum value; any other code throws,
                // which is caught below so the frame is dropped without touching the update flags.
                command = CommandState.getCommandState(data[3]);
            } catch (RuntimeException e) {
                Log.i(TAG,"Command not recognized");
                return;
            }
            try {
            switch (command){

                case STATUSREQCMD:
                    // Six ASCII voltage bytes at offsets 4 to 9 are stored as text as they stand.
                    int dataIdx = 4;

                    byte[] volts = new byte[6];
                    for(int i = 0; i < volts.length; i++){
                        volts[i] = data[dataIdx++];
                    }
                    DISTIData.setVoltageValueString(new String(volts,StandardCharsets.US_ASCII));

                    short tempBCD = 0;
                    boolean belowZero = false;
                    // The ten temperature bytes at offsets 11 to 20 are kept as text, and their
                    // digits are also packed one per nibble; for example "23.5" gives 0x0235,
                    // because the '.' is skipped.
                    dataIdx = 11;
                    byte[] temp = new byte[10];
                    for(int i = 0; i < temp.length; i++){
                        // A '-' sets the value to 0 and stops any later digits from being packed,
                        // so a below-zero reading leaves temperatureBCD at 0 while the text keeps
                        // the sign.
                        if( data[dataIdx] == '-'){
                            belowZero = true;
                            tempBCD = 0;
                        }
                        else if( data[dataIdx] >= 0x30 && data[dataIdx] <= 0x39 && !belowZero){
                            tempBCD = (short) (tempBCD << 4);
                            tempBCD = (short) (tempBCD | (data[dataIdx] - 0x30));
                        }
                        temp[i] = data[dataIdx++];
                    }
                    DISTIData.temperatureBCD = tempBCD;
                    DISTIData.setTemperatureValueString(new String(temp));

                    // Six current fields start at offset 21; without an 'A' each consumes seven
                    // bytes plus one skipped separator, so the fault word lands at 21 + 6 * 8 =
                    // 69.
                    dataIdx = 21;
                    byte[] current = new byte[7];
                    for( int i = 0; i < 6; i++){
                        for(int j = 0; j < current.length; j++){
                            current[j] = data[dataIdx++];
                            // The check looks at the byte after the one just copied: if it is 'A',
                            // a space fills the next slot without reading input, so "12.5A"
                            // becomes "12.5 A" and that field consumes one byte fewer.
                            if (data[dataIdx] == 'A' && j + 1 < current.length){
                                current[++j] = 0x20;
                            }
                        }
                        dataIdx++;

                        DISTIData.setCircuitCurrentValuesString(i,new String(current,StandardCharsets.US_ASCII));
                    }

                    // Two bytes read big-endian into the fault status word, taken at wherever the
                    // current loop stopped.
                    short tempFS =  (short) (((data[dataIdx] & 0XFF) << 8) | (data[dataIdx + 1]) & 0xFF    );

                    // Bit 0x2000 sets the battery fault; it is cleared only when both 0x2000 and
                    // 0x1000 are off, so 0x1000 alone leaves the flag as it was.
                    if( (tempFS & 0x2000) == 0x2000){
                        DISTIData.setBatteryFaultFlag(true);
                    }
                    else if( (tempFS & 0x3000) == 0){
                        DISTIData.setBatteryFaultFlag(false);
                    }

                    // Bit 0x8000 sets the Vstat flag once and is removed from the stored status;
                    // if the flag is already set, the bit stays in the stored word.
                    if( (tempFS & 0x8000) == 0x8000 && !DISTIData.isVstatFlag()) {

                        DISTIData.setVstatFlag(true);
                        tempFS &= ~0x8000;
                    }

                    DISTIData.setFaultStatus(tempFS);
                    DISTIData.setStatusReceivedFlag(true);

                    break;

                case VERSIONREQCMD:

                    // The template's last four bytes, "0.00", are overwritten by payload bytes 4
                    // to 7, so the module's four version characters follow "DISTI ".
                    byte[] ascii_ver = {'D','I','S','T','I',' ','0','.','0','0'};
                    for(int i = 0; i < 4; i++){
                        ascii_ver[i+6] = data[i+4];
                    }
                    DISTIData.setDISTIVersion(new String(ascii_ver,StandardCharsets.US_ASCII));
                    DISTIData.setVersionReceivedFlag(true);

                    //Determine if 1 or 2 DISTI Elements in the DISTI module
                    if(data[4] == 0x32){
                        DISTIData.setVersionElementFlag(true);
                    }
                    else{ DISTIData.setVersionElementFlag(false);}

                    break;


                case CIRCUITVSTATCMD:

                    // Payload bytes 4 to 9 are the six slider values, one per circuit.
                    for(int i = 0; i < 6; i++){
                        DISTIData.setSliderValue(i,data[i+4]);
                    }

                    break;

                case CKTNAMESREQCMD:


                    // Six records of 20 bytes follow offset 4: a 16-byte name and four setting
                    // bytes (slider, big-endian current limit, delay index), so the flag bytes sit
                    // at offsets 124 and 125 and the alarm word at 126 and 127.
                    byte[] cktName = new byte[16];
                    byte[] cktSet = new byte[4];
                    dataIdx = 4;

                    for(int i = 0; i < 6; i++){
                        for(int j = 0; j < cktName.length; j++){
                            cktName[j] = data[dataIdx++];
                        }
                        for(int j = 0; j < cktSet.length; j++){
                            cktSet[j] = data[dataIdx++];
                        }
                        SessionController.grabCircuitName(cktName, i);
                        DISTIData.setSliderValue(i,cktSet[0]);
                        DISTIData.setCurrentLimitBCD(i,(short)((((cktSet[1] & 0XFF) << 8) | ((cktSet[2]) & 0xFF))));
                        DISTIData.setDelayValueIndex(i,cktSet[3]);
                    }

                    byte cktmemflags = data[dataIdx++];
                    byte cktpwmflags = data[dataIdx++];

                    // The mask walks bits 0 to 5 of both flag bytes, one bit per circuit, and each
                    // circuit flag is set or cleared explicitly; bits 6 and 7 carry global
                    // settings handled below.
                    for(int i = 0, maskflag = 0x01; i < 6; i++, maskflag <<= 1){

                        if((cktmemflags & maskflag) == maskflag) {
                            DISTIData.setCircuitMemoryFlag(i,true);
                        }
                        else {
                            DISTIData.setCircuitMemoryFlag(i,false);
                        }

                        if((cktpwmflags & maskflag) == maskflag) {
                            DISTIData.setCircuitPWMFlag(i,true);
                        }
                        else {
                            DISTIData.setCircuitPWMFlag(i,false);
                        }
                    }

                    if( (cktmemflags & 0x40) == 0x40){
                        DISTIData.setClock24mode(true);
                    }
                    else{ DISTIData.setClock24mode(false); }

                    // The bit's meaning is inverted: when set it selects Celsius, and Fahrenheit
                    // is chosen only when it is clear.
                    if( (cktmemflags & 0x80) == 0x80){
                        DISTIData.setTempFahrenheit(false);
                    }
                    else{ DISTIData.setTempFahrenheit(true); }

                    if( (cktpwmflags & 0x40) == 0x40){
                        DISTIData.setElevationMode(true);
                    }
                    else{ DISTIData.setElevationMode(false); }

                    if( (cktpwmflags & 0x80) == 0x80){
                        DISTIData.setMilesPerHour(true);
                    }
                    else{ DISTIData.setMilesPerHour(false); }

                    // Java evaluates the operands left to right, so the high byte comes from
                    // offset 126 before the index moves to 127 for the low byte; the 16-bit alarm
                    // value is turned into a table index before being applied.
                    setAlarm(DISTIData.getAlarmValBCDindex ( (short) ((( data[dataIdx++] & 0XFF) << 8) | ((data[dataIdx]) & 0xFF)) ));

                    DISTIData.setSendNameReceivedFlag(true);
                    break;

                case TEMPCTLSENDREQCMD:

                    dataIdx = 4;

                    for(int i = 0; i < 6; i++) {

                        // Six big-endian set points at offsets 4 to 15; the PWM level of each is
                        // looked up in pwmValuesArray with the index held in the PWMMASK bits,
                        // shifted down by 7.
                        DISTIData.setTemperatureIndexSetPoint(i,(short)(((data[dataIdx] & 0xFF) << 8) | (data[dataIdx+1] & 0xFF)));
                        DISTIData.setTemperaturePwmSetPoint(i,DISTIData.pwmValuesArray[((DISTIData.getTemperatureIndexSetPoint(i) & DISTIData.PWMMASK ) >> 7) ] );

                        dataIdx += 2;
                    }

                    DISTIData.setTemperatureReceivedFlag(true);

                    break;

                case PROGRELAYSENDCMD:

                    // Six relay bytes at offsets 4 to 9; they are stored before the consistency
                    // check below reads them back.
                    dataIdx = 4;
                    boolean dbError = false;

                    for(int i = 0; i < 6; i++) {
                        DISTIData.setProgRelay(i,data[dataIdx++]);
                    }
                    DISTIData.setProgRelayReceivedFlag(true);

                    // The check needs the temperature set points from an earlier
                    // TEMPCTLSENDREQCMD, and it clears the request flag so that it runs once per
                    // request.
                    if(DISTIData.isTemperatureReceivedFlag() && DISTIData.isDbCheckFlag()){

                        DISTIData.setDbCheckFlag(false);

                        for ( int i = 0; i < 6; i++) {

                            byte autoMode = (byte) ((DISTIData.getTemperatureIndexSetPoint(i) & DISTIData.AUTOMODEMASK) >> 12);
                            byte progRelay = DISTIData.getProgRelay(i);

                            // A circuit in relay auto mode needs a nonzero function in bits 0 and
                            // 1 and a PWM index in bits 2 to 6 that fits pwmValuesArray; in any
                            // other mode the relay byte must be zero.
                            if( autoMode == DISTIData.CktRELAY) {

                                byte progFun = (byte)(progRelay & 0x03);
                                byte pwm = (byte) ((progRelay & 0x7C) >> 2);

                                if ( progFun == 0 || pwm > (DISTIData.pwmValuesArray.length - 1)){
                                    dbError = true;
                                }
                            }
                            else if( progRelay != 0x00){
                                dbError = true;
                            }

                            // On a mismatch both the set point and the relay byte are zeroed and
                            // their save flags raised; dbError is reset so the next circuit is
                            // judged on its own.
                            if(dbError){

                                dbError = false;
                                DISTIData.setTemperatureIndexSetPoint(i,(short)0);
                                DISTIData.setTemperatureSetPointFlag(true);
                                DISTIData.setProgRelay(i, (byte) 0);
                                DISTIData.setProgRelaySaveFlag(true);

                                Log.i( TAG, "Relay Database Error: Circuit "+Integer.toString(i+1));
                            }
                        }
                    }

                    break;

                case GENSENDREQCMD1:

                    dataIdx = 4;
                    for( int i = 0; i < 6; i++){
                        // The cast to short keeps only the low 16 bits, so a sign-extended high
                        // byte gives the same result as masking it first.
                        DISTIData.generalStore1[i] = (short) ((data[dataIdx] << 8) | (data[dataIdx + 1] & 0xFF));
                        dataIdx +=2;
                    }
                    break;
                case GENSENDREQCMD2:

                    dataIdx = 4;
                    for( int i = 0; i < 6; i++){
                        DISTIData.generalStore2[i] = (short) ((data[dataIdx] << 8) | (data[dataIdx + 1] & 0xFF));
                        dataIdx +=2;
                    }

                    break;
                case GENSENDREQCMD3:

                    dataIdx = 4;

                    for( int i = 0; i < 6; i++){
                        DISTIData.generalStore3[i] = (short) ((data[dataIdx] << 8) | (data[dataIdx + 1] & 0xFF));
                        dataIdx +=2;
                    }
                    break;

                default:
                    Log.i(TAG,"Command not recognized");
            }
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.i(TAG, "Incomplete data for command " + command);
                return;
            }
            // Reached only when the command completed without running past the end of the frame.
            DISTIData.allReadySentCnt = 0;
            DISTIData.setUpdateReceivedFlag(true);
        }
    }

    /**
     * The index selects the same entry in the alarm string, shutdown string and BCD tables, so it
     * must be within range for all of them.
     */
    public static void setAlarm(int index) {

        DISTIData.setAlarmVoltageString(DISTIData.alarmVoltString[index]);

        DISTIData.setShutdownVoltageString(DISTIData.shutDownVoltString[index]);

        DISTIData.setAlarmValueBCD(DISTIData.getAlarmValBCD(index));

        DISTIData.setAlarmVoltageIndex(index);
    }

    public void setupGps() {
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        Criteria criteria = new Criteria();
        // Coarse accuracy with altitude, because elevation is displayed; an enabled provider is
        // preferred.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(true);
        String provider = lm.getBestProvider(criteria, true);
        // With every provider off there is none enabled yet: the best one gives fixes once it is on.
        if (provider == null)
            provider = lm.getBestProvider(criteria, false);
        // Updates arrive at most once per 1000 ms and only after a move of at least 3 m, both as
        // the platform interprets these as minimum limits.
        lm.requestLocationUpdates(provider, 1000L, 3f, locationListener);
    }

    public class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location loc) {

            if (DISTIData.isElevationMode()) {
                // Math.round gives a long that is widened to double, so an altitude of 123.4 m
                // shows as "123.0 M".
                DISTIData.setElevationString(Double.toString(Math.round(loc.getAltitude())) + " M");
            }
            else {
                DISTIData.setElevationString(Double.toString(Math.round(loc.getAltitude() * DISTIData.meterToFoot)) + " FT");
            }
            // While a speed test runs, the speed fields are left alone, so GPS does not overwrite
            // them.
            if (!DISTIData.isSpeedTest())
            {
                if ((DISTIData.isMilesPerHour()))
                {
                    DISTIData.SpeedString = DISTIData.speedFormat.format(loc.getSpeed() * DISTIData.metersPerSecondToMilesPerHour);
                    // Only the low 8 bits of the rounded speed are kept; for example 300 becomes
                    // 44.
                    DISTIData.speedHex = ((short) ((Math.round(loc.getSpeed() * DISTIData.metersPerSecondToMilesPerHour)) & 0XFF));
                }
                else
                    {
                    DISTIData.SpeedString = DISTIData.speedFormat.format(loc.getSpeed() * DISTIData.metersPerSecondToKilometersPerHour);
                    DISTIData.speedHex = ((short) ((Math.round(loc.getSpeed() * DISTIData.metersPerSecondToKilometersPerHour)) & 0XFF));
                }

                DISTIData.oldSpeed = DISTIData.newSpeed;
                // Old and new speeds are kept in metres per second whatever the display unit, and
                // the counter is reset on each fix.
                DISTIData.newSpeed = loc.getSpeed();
                DISTIData.SpeedCounter = 0;

            }

            DISTIData.Latitude = loc.getLatitude();
            DISTIData.Longitude = loc.getLongitude();

            // counter for how many location changes are received
            if (locationCount++ >= 2500)
            {
                locationCount = 0;
                DISTIData.setCalculateSunSet(true);
            }

            // Calculate the SunRise and SunSet when requested
            if (DISTIData.isCalculateSunSet()) {

                Calendar now = Calendar.getInstance();

                // Cleared before computing, so a request made during this fix is consumed by it.
                DISTIData.setCalculateSunSet(false);

                // Get the data to send to the calculateSunrise function
                int year = now.get(Calendar.YEAR);
                int Month = now.get(Calendar.MONTH)+1;
                int Date = now.get(Calendar.DAY_OF_MONTH);

                // Calendar gives the zone and daylight offsets in milliseconds; dividing by
                // 3,600,000 turns them into hours.
                double zone = now.get(Calendar.ZONE_OFFSET)/3600000.0;
                double dst = now.get(Calendar.DST_OFFSET)/3600000.0;

                // Adding 24 before fmod maps any result above -24 into [0, 24); for example -1.5
                // becomes 22.5.
                double localT = fmod(calculateSunrise(year, Month, Date, DISTIData.Latitude, DISTIData.Longitude, zone, dst, false)+24, 24);

                // hours in the high byte, minutes in the low byte
                int result = (int)localT;
                // The fractional hour becomes whole minutes, and the pair is packed in plain
                // binary as hour << 8 | minute, not as BCD digits: 6.75 gives 0x062D.
                int minute = (int) ((localT - result) * 60);

                short bcdResult = (short)((result << 8) & 0XFF00);
                bcdResult = (short)((minute & 0XFF) | bcdResult);

                // Slot 0 of the sun times is sunrise and slot 1 is sunset; the dates are stored as
                // day, month and year in slots 0 to 2.
                DISTIData.setSunTime(0,bcdResult);

                localT = fmod(calculateSunrise(year, Month, Date, DISTIData.Latitude, DISTIData.Longitude, zone, dst, true)+24, 24);

                result = (int)localT;

                minute = (int) ((localT - result) * 60);

                bcdResult = (short)((result << 8) & 0XFF00);
                bcdResult = (short)((minute & 0XFF) | bcdResult);

                DISTIData.setSunTime(1,bcdResult);
                DISTIData.setSunDate(0,Date);
                DISTIData.setSunDate(1,Month);
                DISTIData.setSunDate(2,year);
                DISTIData.setSunSetFlag(true);
                DISTIData.tickCount = 0;

                sunSet2String();
            }
        }

        public void onProviderDisabled(String provider) {
            Toast.makeText(getApplicationContext(), "GPS Disabled", Toast.LENGTH_SHORT).show();
        }

        public void onProviderEnabled(String provider) {
            Toast.makeText(getApplicationContext(), "GPS Enabled", Toast.LENGTH_SHORT).show();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Public entry point for rebuilding the display strings from the stored sun times, for example
     * after the clock mode changes.
     */
    public static void setSunString()   { sunSet2String();
    }

    /**
     * Scratch buffer that each conversion in sunSet2String overwrites.
     */
    private static byte []asciiTime = { 0x00, 0x00, 0x00, 0x00};

    /**
     * Converts the two packed binary times into BCD and into text in the chosen clock format, and
     * builds the date string.
     */
    private static void sunSet2String() {

        int hour = (DISTIData.getSunTime(0) >> 8 ) & 0XFF;
        int min = (DISTIData.getSunTime(0)) & 0XFF;

        // Padding to two digits each turns 6:45 into "0645", and subtracting '0' from each
        // character gives the BCD word 0x0645.
        String argString = String.format(Locale.US,"%02d%02d", hour, min);

        asciiTime = argString.getBytes(Charset.forName("US-ASCII"));

        DISTIData.SunRiseBCD = (short) (((asciiTime[0] - 0x30) << 12) |
                                ((asciiTime[1] - 0x30 ) << 8) |
                                ((asciiTime[2] - 0x30) << 4) |
                                ((asciiTime[3] - 0x30)));
        if (DISTIData.isClock24mode()) {
            argString =  String.format(Locale.US,"Sunrise %02d:%02d", hour, min);
        }
        else {
            // Hour 12 stays 12 and is marked PM, 13 to 23 become 1 to 11 PM, and hour 0 prints as
            // "0:xx AM".
            boolean pm = false;
            if (hour >= 12) {
                pm = true;
                if (hour >= 13) {
                    hour -= 12;
                }
            }
            argString = String.format(Locale.US,"Sunrise %d:%02d %s", hour, min, (pm) ? "PM" : "AM");
        }
        DISTIData.setSunRiseStrings(0, argString);

        hour = (DISTIData.getSunTime(1) >> 8 ) & 0XFF;
        min = (DISTIData.getSunTime(1)) & 0XFF;

        argString = String.format(Locale.US,"%02d%02d", hour, min);

        asciiTime = argString.getBytes(Charset.forName("US-ASCII"));

        DISTIData.SunSetBCD = (short) (((asciiTime[0] - 0x30) << 12) |
                ((asciiTime[1] - 0x30 ) << 8) |
                ((asciiTime[2] - 0x30) << 4) |
                ((asciiTime[3] - 0x30)));

        if (DISTIData.isClock24mode()) {
            argString =  String.format(Locale.US,"Sunset %02d:%02d", hour, min);
        }
        else {
            boolean pm = false;
            if (hour >= 12) {
                pm = true;
                if (hour >= 13) {
                    hour -= 12;
                }
            }
            argString = String.format(Locale.US,"Sunset %d:%02d %s", hour, min, (pm) ? "PM" : "AM");
        }
        DISTIData.setSunRiseStrings(2, argString);

        // Day/month/year in 24-hour mode, month/day/year otherwise; index 1 of the strings holds
        // the date, 0 sunrise and 2 sunset.
        if (DISTIData.isClock24mode()) {
            argString = String.format("%s/%s/%s",
                    Integer.toString(DISTIData.getSunDate(0)),
                    Integer.toString(DISTIData.getSunDate(1) ),
                    Integer.toString(DISTIData.getSunDate(2)));
        }
        else {
            argString = String.format("%s/%s/%s",
                    Integer.toString(DISTIData.getSunDate(1)),
                    Integer.toString(DISTIData.getSunDate(0) ),
                    Integer.toString(DISTIData.getSunDate(2)));
        }

        DISTIData.setSunRiseStrings(1, argString);
    }

    double calculateSunrise(int year, int month, int day, double lat,double lng, double localOffset, double daylightSavings, boolean sunset)
    {
        // These lines give the day of the year. 275 * month / 9 and the other divisions are int
        // division before floor, and N3 is 1 in years divisible by 4 and 2 otherwise; for March 1
        // in a year not divisible by 4, N = 91 - 2 + 1 - 30 = 60.
        double N1 = floor(275 * month / 9);
        double N2 = floor((month + 9) / 12);
        double N3 = (1 + floor((year - 4 * floor(year / 4) + 2) / 3));
        double N = N1 - (N2 * N3) + day - 30;

        //convert the longitude to hour value and calculate an approximate time
        double lngHour = lng / 15.0;
        double t;
        if(sunset)
        {
            // Starting guesses are 18:00 for sunset and 06:00 for sunrise, shifted by the
            // longitude in hours and added to the day count.
            t = N + ((18 - lngHour) / 24);
        }
        else
        {
            t = N + ((6 - lngHour) / 24);
        }

        //calculate the Sun's mean anomaly

        double M = (0.9856 * t) - 3.289;
        // calculate the Sun's true longitude
        double L = M + (1.916 * sin(M*(PI/180.0))) + (0.020 * sin(2 * M * (PI/180.0))) + 282.634;
        // Wraps the true longitude to one turn; fmod keeps the sign, so it gives [0, 360) only
        // when L is not negative.
        L=fmod(L,360.0);
        // calculate the Sun's right ascension
        double RA = atan(0.91764 * tan(L * (PI/180.0)))*(180.0/PI);

        // atan only returns values between -90 and 90 degrees, so RA is moved into the same
        // 90-degree quadrant as L before it is turned into hours.
        double Lquadrant  = (floor( L/(90)))*90.0;
        double RAquadrant = (floor(RA/90.0))* 90.0;
        RA = RA + (Lquadrant - RAquadrant);
        RA = RA / 15.0;

        // calculate the Sun's declination
        double sinDec = 0.39782 * sin(L * (PI/180.0));
        double cosDec = cos(asin(sinDec));

        // calculate the Sun's local hour angle (zenith of -0.83 degrees, in radians)
        double cosH = (sin(-0.014486232791552934) -
                (sin(lat * (PI / 180.0)) * sinDec)) /
                (cos(lat * (PI / 180.0)) * cosDec);

        // finish calculating H and convert into hours


        double H;
        if(sunset){
            H = (180.0 / PI)*acos(cosH);
        } else {
            // Rising uses the hour angle 360 minus acos, setting uses acos directly; dividing by
            // 15 turns degrees into hours.
            H = 360.0-((180.0 / PI)*acos(cosH));
        }
        H = H / 15.0;

        // calculate the local mean time of sunset or sunrise
        double T = H + RA - (0.06571 * t) - 6.622;

        // adjust back to UTC
        double UT = fmod(T - lngHour, 24.0);
        // convert UT value to local time zone of latitude/longitude
        return UT + localOffset + daylightSavings;
    }

    /**
     * Remainder with the sign of x, since the quotient is truncated toward zero: fmod(25, 24) is 1
     * and fmod(-5, 24) is -5.
     */
    private static double fmod(double x, double y) {
        // x % y truncates towards 0
        double t = x/y; // find the number of 'y's in 'x'
        int It = (int)t; // truncate the number of 'y's
        double Yt = It*y; // compute the amount of 'y's in 'x'
        return x-Yt; // return the distance from Yt to x
    }

    /**
     * Shifts a packed BCD time HHMM by the signed BCD offset stored at index & 0x0F; bit 15 of the
     * offset marks subtraction, and an offset of 0 returns the time unchanged.
     */
    public static short adjTime(short sunTime, short index)
    {
      short sun_Time = sunTime;
      short time = DISTIData.sunTimesBcdArray[(index & 0x0F)];

      if(time != 0)
      {
        if ( (time & 0x8000) == 0x8000)
        {

            // Remove the top negative value flag
            time &= 0x7FFF;
            sun_Time -= time;

            // After binary subtraction, a tens-of-minutes nibble of 6 or more means a borrow:
            // 0x0710 - 0x0020 = 0x06F0, and removing 0xA0 gives 0x0650. Only the tens-of-minutes
            // and hour-units nibbles are corrected.
            if ((sun_Time & 0xF0) >= 0x60) {
                sun_Time -= 0xA0;
            }
            if ((sun_Time & 0xF00) >= 0xA00) {
                sun_Time -= 0x600;
            }
            // Wraps below midnight: 0x0000 - 0x0010 goes through 0xFF50 and 0xF950, and removing
            // 0xD600 in 16 bits gives 0x2350, which is 23:50.
            if ((sun_Time & 0xFF00) >= 0xF900) {
                sun_Time -= 0xD600;
            }
        }
        else {
            sun_Time += time;

            // A tens-of-minutes nibble of 6 or more carries one hour: 0x0650 + 0x0020 = 0x0670,
            // and adding 0xA0 gives 0x0710.
            if ((sun_Time & 0xF0) >= 0x60) {
                sun_Time += 0xA0;
            }
            if ((sun_Time & 0xF00) >= 0xA00) {
                sun_Time += 0x600;
            }
            // An hour of 0x24 or more wraps past midnight, so 0x2410 becomes 0x0010.
            if ((sun_Time & 0xFF00) >= 0x2400) {
                sun_Time -= 0x2400;
            }
        }
      }
        return sun_Time;
    }

    public enum CommandState {
        CIRCUITVSTATCMD((byte) -96),
        STATUSREQCMD((byte) -95),
        CKTNAMESREQCMD((byte) -94),
        CKTMEMFLAGSCMD((byte) -93),
        TEMPCFLAGCMD((byte) -92),
        CKTPWMFLAGSCMD((byte) -91),
        ALARMUPDATECMD((byte) -90),
        VERSIONREQCMD((byte) -89),
        TEMPCTLSAVEREQCMD((byte) -88),
        TEMPCTLSENDREQCMD((byte) -87),
        GENSAVEREQCMD1((byte) -86),
        GENSENDREQCMD1((byte) -85),
        GENSAVEREQCMD2((byte) -84),
        GENSENDREQCMD2((byte) -83),
        GENSAVEREQCMD3((byte) -82),
        GENSENDREQCMD3((byte) -81),
        CKT1NAMEUPDATECMD((byte) -80),
        CKT2NAMEUPDATECMD((byte) -79),
        CKT3NAMEUPDATECMD((byte) -78),
        CKT4NAMEUPDATECMD((byte) -77),
        CKT5NAMEUPDATECMD((byte) -76),
        CKT6NAMEUPDATECMD((byte) -75),
        PROGRELAYSAVECMD((byte) -74),
        PROGRELAYSENDCMD((byte) -73),
        P1TSETCMD((byte) -72),
        P2TSETCMD((byte) -71),
        P3TSETCMD((byte) -70),
        P4TSETCMD((byte) -69),
        P5TSETCMD((byte) -68),
        P6TSETCMD((byte) -67),
        P1VSETCMD((byte) -64),
        P2VSETCMD((byte) -63),
        P3VSETCMD((byte) -62),
        P4VSETCMD((byte) -61),
        P5VSETCMD((byte) -60),
        P6VSETCMD((byte) -59),
        P1CSETCMD((byte) -56),
        P2CSETCMD((byte) -55),
        P3CSETCMD((byte) -54),
        P4CSETCMD((byte) -53),
        P5CSETCMD((byte) -52),
        P6CSETCMD((byte) -51);

        /**
         * The signed byte sent on the wire for the command, as returned by getVal.
         */
        private final byte value;

        CommandState(byte value) {
            this.value = value;
        }

        public byte getVal() {
            return value;
        }

        // Only commands that are received from the module are mapped
        public static CommandState getCommandState(byte value) {
            CommandState state;
            switch (value) {
                case -96:
                    state = CIRCUITVSTATCMD;
                    break;
                case -95:
                    state = STATUSREQCMD;
                    break;
                case -94:
                    state = CKTNAMESREQCMD;
                    break;
                case -89:
                    state = VERSIONREQCMD;
                    break;
                case -87:
                    state = TEMPCTLSENDREQCMD;
                    break;
                case -85:
                    state = GENSENDREQCMD1;
                    break;
                case -83:
                    state = GENSENDREQCMD2;
                    break;
                case -81:
                    state = GENSENDREQCMD3;
                    break;
                case -73:
                    state = PROGRELAYSENDCMD;
                    break;
                default:
                    throw new RuntimeException("Unknown value:" + value);
            }
            return state;
        }
    }
}   // end of class SessionController
