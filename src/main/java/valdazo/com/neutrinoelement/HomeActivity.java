/*
 * Main Android screen for a Bluetooth LE controller. It scans for advertisers whose local name
 * starts with DISTIData.nameMatchArray and connects over GATT to the one marked for connection. It
 * then enables indications on the control characteristic and reassembles incoming frames for
 * SessionController.processInputData. A 333 ms timer drives a main-thread handler that refreshes
 * the clock, compass heading and labels, and sends the next queued command frame. The BLE
 * callbacks and the timer ticks share state only through static fields here and in DISTIData: the
 * callbacks set the flags, and checkConnection reads and clears them.
 */
package valdazo.com.neutrinoelement;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static valdazo.com.neutrinoelement.SessionController.EOM;
import static valdazo.com.neutrinoelement.SessionController.SYNC_BYTE_1;
import static valdazo.com.neutrinoelement.SessionController.SYNC_BYTE_2;

public class HomeActivity extends FragmentActivity implements NbbDialogFragment.NoticeDialogListener, VersionDialogFragment.NoticeDialogListener
{
// Debug properties
	private final static String TAG = "Neutrino Home";	// Set to Class Name where the Tag is Used

// Bluetooth Globals
   private static BluetoothAdapter BleAdapter;
   private static BluetoothManager BleManager;
   /**
    * Single GATT connection, static so the static writeCharacteristic can reach it. It is set by
    * connect, and closed and set to null on disconnect.
    */
   private static BluetoothGatt BleGatt;
   /**
    * Written as a side effect of parseName and read by the scan callback just after, so parseName
    * must run before the check.
    */
   private static boolean nameMatch;
   private static final int REQUEST_ENABLE_BT = 1;
   private static final UUID UUID_NEUTRINO_DISTI_CONTROL =
       UUID.fromString(DISTIData.CHARACTERISTIC_UUID);
   /**
    * Holds the characteristic that every outgoing frame is written to. Service discovery leaves it
    * at the control characteristic when one is found.
    */
   public static BluetoothGattCharacteristic BleGattCharacteristic;
   /**
    * Address passed to the last connectGatt. connect compares against it to reuse BleGatt instead
    * of opening a second connection.
    */
   private String BleDeviceAddress;
   /**
    * Position in DISTIData.nbbArray of the scanned device's address. The name sits one slot before
    * it and the connection state one slot after.
    */
   private static int localNBBindex = 0;
   /**
    * Write position in dataBuffer while a frame is being assembled from notification packets.
    */
   private static int bufPointer;
   /**
    * Expected total frame length, taken unsigned from the third byte of a packet that starts with
    * the sync bytes.
    */
   private static int bufLength;
   /**
    * Counts ticks spent waiting for the name reply. It starts at 0 from setFlags and the check is
    * post-increment, so the request is queued again on the 11th tick, about every 3.7 s.
    */
   private static int sendNameLoop;
   /**
    * Whether the green connected label is already shown, so it is written once rather than on
    * every tick.
    */
   private static boolean connected = false;
   /**
    * Frame under assembly. It is null before the first sync packet and after an oversized frame is
    * dropped.
    */
   private static byte[] dataBuffer;
   public static PowerManager powerManager;
   /**
    * Partial wake lock held while the link is ready, released by checkConnection when the link is
    * lost.
    */
   public static PowerManager.WakeLock wakeLock;

   private TextView onScreenTimeView;
   private TextView onScreenAMPMView;
   private TextView onScreenSECView;
   private TextView onScreenSpeedView;
   private TextView onScreenMKPHView;
   private TextView statusBarHeadingTextView;
   private TextView statusBarVoltageTextView;
   private TextView statusBarTemperatureTextView;
   private TextView statusBarElevationTextView;
   private TextView connectionStatus;
   private TextView circuit1NameTextView;
	private TextView circuit2NameTextView;
	private TextView circuit3NameTextView;
	private TextView circuit4NameTextView;
	private TextView circuit5NameTextView;
	private TextView circuit6NameTextView;
	private ProgressBar circuit1ProgressBar;
	private ProgressBar circuit2ProgressBar;
	private ProgressBar circuit3ProgressBar;
	private ProgressBar circuit4ProgressBar;
	private ProgressBar circuit5ProgressBar;
	private ProgressBar circuit6ProgressBar;

	private Context context;
	private Timer updateTimer;
	private TimerTask updateTask;
	private Handler timeHandler;
	private SensorManager sensorManager;
	/**
	 * Latest azimuth in whole degrees, 0 to 360, written by the sensor listener and read by
	 * updateHeading.
	 */
	private double heading;
	/**
	 * Latest accelerometer and magnetometer vectors. Each event updates only its own array, and
	 * the rotation matrix is rebuilt from both.
	 */
	private final float[] mGravs = new float[3];
	private final float[] mGeoMags = new float[3];
	/**
	 * Sized 16 so getRotationMatrix fills 4x4 matrices. getOrientation writes only the first three
	 * entries of mOrientation.
	 */
	private final float[] mRotationM = new float[16];
	private final float[] mInclinationM = new float[16];
	private final float[] mOrientation = new float[4];

	private List<BluetoothGattService> BleGattServices = new ArrayList<BluetoothGattService>();
	private List<BluetoothGattCharacteristic> BleCharacteristics =
       new ArrayList<BluetoothGattCharacteristic>();

	/**
	 * Shows the NBB and version dialogs from checkConnection.
	 */
	private final FragmentManager fragMan = getSupportFragmentManager();

   /**
    * Runs on the main thread for the registration made in onResume. It stores each reading and
    * recomputes the heading only when a rotation matrix can be formed.
    */
   private final SensorEventListener sensorEventListener = new SensorEventListener() {
      public void onAccuracyChanged(Sensor sensor, int accuracy) {}
      public void onSensorChanged(SensorEvent event)
      {
         switch(event.sensor.getType())
         {
            case Sensor.TYPE_ACCELEROMETER:
               System.arraycopy(event.values, 0, mGravs, 0, 3);
               break;
            case Sensor.TYPE_MAGNETIC_FIELD:
               System.arraycopy(event.values, 0, mGeoMags, 0, 3);
               break;
            default:
               // Other sensor types leave both vectors and the heading unchanged.
               return;
         }

         // getRotationMatrix returns false when the gravity vector is too weak, for example in
         // free fall. heading then keeps its previous value.
         boolean success = SensorManager.getRotationMatrix(mRotationM,
                  mInclinationM, mGravs, mGeoMags);
         if(success)
         {
            SensorManager.getOrientation(mRotationM, mOrientation);
            // Azimuth comes back in radians between -pi and pi. In degrees plus 180 that is 0 to
            // 360, so an azimuth of -90 degrees is stored as 90.
            heading = Math.round(Math.toDegrees(mOrientation[0]) + 180);
         }
      }
   };

   /**
    * Called for each advertisement while a scan runs. The work is posted to the UI thread so
    * nbbArray, the views and connect run on the main thread.
    */
   private final BluetoothAdapter.LeScanCallback BleScanCallback = new BluetoothAdapter.LeScanCallback()
   {
      @Override
      public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
      {
         runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
            	// parseName must run here, inside the log call and before the check, because it
            	// sets nameMatch.
            	Log.i(TAG,"Scan Callback " + device + " RSSI " + rssi + " Name: " + parseName(scanRecord) + " Match " + nameMatch);
            	if(nameMatch)
            	{
            		// nbbArray stores one triple per device: a name placeholder, the address, then
            		// a connection-state string. An address already present is not added again.
            		if(DISTIData.nbbArray.contains(device.getAddress()))
            			Log.i(TAG,"nbbArray already contains device " + device);
            		else
            		{
            			DISTIData.nbbArray.add(getResources().getString(R.string.nameMe));
            			DISTIData.nbbArray.add(device.getAddress());
            			DISTIData.nbbArray.add(getResources().getString(R.string.connNO));
            			// When neither dialog bit of the low nibble is set, bit 0 asks
            			// checkConnection to show the NBB dialog on its next tick.
            			if((DISTIData.AlertFlag & 0x0F) == 0x00)
            				DISTIData.AlertFlag |= 0x01;
            		}
            		localNBBindex = DISTIData.nbbArray.indexOf(device.getAddress());
            		// Connects only when the state slot after the address holds the connYES string
            		// and connect starts a GATT attempt. Scanning then stops.
            		if(DISTIData.nbbArray.get(localNBBindex + 1).equals(getResources().getString(R.string.connYES)) && connect(device.getAddress()))
            		{
            			scanBleDevice(false);
            			// Points at the name slot, which checkConnection shows in the connection
            			// label.
            			DISTIData.nbbIndex = localNBBindex - 1;
            		}
            	}
            }
         });
      }
   };

	private final BluetoothGattCallback BleGattCallback = new BluetoothGattCallback()
	{
      // Runs on a Bluetooth binder thread. On connect it starts service discovery, whose result
      // arrives in onServicesDiscovered.
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
      {
         if (newState == BluetoothProfile.STATE_CONNECTED)
         {
            Log.i(TAG,"Connected to GATT server.");
            Log.i(TAG, "Attempting to start service discovery: " + BleGatt.discoverServices());

         }
         else if (newState == BluetoothProfile.STATE_DISCONNECTED)
         {
            Log.i(TAG,"Disconnected from GATT server.");
            // Clearing the ready flag and the handshake flags makes the next tick show "no
            // connection" and release the wake lock. A later connection restarts the name, version
            // and data requests from scratch.
            DISTIData.setBleReadyFlag(false);
            initFlags();
            if(BleGattServices != null)
            {
               BleGattServices.clear();
               BleCharacteristics = null;
               // Closing and nulling BleGatt makes writeCharacteristic skip writes and makes
               // connect open a fresh GATT next time.
               BleGatt.close();
               BleGatt = null;
            }
            // BleScanning is cleared first so scanBleDevice(true) takes its fresh-start branch
            // instead of toggling.
            DISTIData.BleScanning = false;
            scanBleDevice(true);
          }
       }

       // Walks every characteristic of every service, looking for the control UUID.
       // setCharacteristicNotification then writes the config descriptor, and onDescriptorWrite
       // completes the setup.
       @Override
       public void onServicesDiscovered(BluetoothGatt gatt, int status)
       {
          if (status == BluetoothGatt.GATT_SUCCESS)
          {
              Log.i(TAG,"onServicesDiscovered received: " + status + " " + gatt.getService(UUID.fromString(DISTIData.SERVICE_UUID)));
	           BleGattServices = getSupportedGattServices();
	           services:
	           for(BluetoothGattService nbbService : BleGattServices)
    	       {
				   BleCharacteristics = nbbService.getCharacteristics();
	    	       for(BluetoothGattCharacteristic nbbCharacteristic : BleCharacteristics)
    	       	       	{
   	       	       		BleGattCharacteristic = nbbCharacteristic;
                    // The static characteristic ends up holding the control characteristic when it
                    // is found. The break leaves both loops, so no later service replaces it.
                    if(UUID_NEUTRINO_DISTI_CONTROL.equals(BleGattCharacteristic.getUuid()))
    	       				{
    	       	       		setCharacteristicNotification(BleGattCharacteristic,true);
                        break services;
    	       				}
    	       	    	}
	    	       	}
    	      	}
    	      	else
	          	Log.i(TAG,"onServicesDiscovered Failed: " + status);
          }

          @Override
          public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status)
          {
			}

			// Reassembles frames that may span several notifications. For example, a frame whose
			// third byte is 0x19 (25) arriving as a 20-byte packet then a 5-byte packet is passed
			// on after the second packet.
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
			{
             byte[] data = characteristic.getValue();
             if(data != null && data.length > 0)
             {
                // Any packet of at least three bytes that begins with the two sync bytes starts a
                // new frame, discarding a partly filled one. The length byte counts the whole
                // frame, sync bytes and EOM included, as in the 5-byte request frames built below.
                if(data.length > 2 && data[0] == SYNC_BYTE_1 && data[1] == SYNC_BYTE_2)
                {
						  bufPointer = 0;
						  bufLength = data[2];
						  // Masking reads the length unsigned, so 0x80 to 0xFF give 128 to 255
						  // rather than a negative array size.
						  bufLength = bufLength & 0x0ff;
						  dataBuffer = new byte[bufLength];
                }
                if(dataBuffer != null)
                {
                   // A packet that would run past the frame length drops the frame. Later packets
                   // are then ignored until the next sync packet.
                   if(bufPointer + data.length > dataBuffer.length)
                   {
                      Log.i(TAG,"Notification data exceeds frame length, frame dropped");
                      dataBuffer = null;
                   }
                   else
                   {
                      for(int i = 0;i < data.length;i++)
							       dataBuffer[bufPointer++] = data[i];
						     // Only a completely filled frame is handed on, so SessionController
						     // never sees a partial one.
						     if(bufPointer == bufLength)
							       SessionController.processInputData(dataBuffer);
                   }
                    }
              }
    		 }

    		 @Override
          public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status)
          {
			 }

          // Completes the connection setup. Success raises the ready flag that checkConnection
          // waits for. Failure clears the flag and the handshake state, so nothing is sent.
          @Override
          public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
          {
              if(status == BluetoothGatt.GATT_SUCCESS)
                  DISTIData.setBleReadyFlag(true);
              else
              {
                  DISTIData.setBleReadyFlag(false);
                  initFlags();
              }
          }

          @Override
          public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
          {
          }
    };

	/**
	 * Finds the views, fills them from DISTIData, starts Bluetooth setup, and creates the handler
	 * that carries each timer tick onto the main thread. The handler exists before onResume starts
	 * the timer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

// Status Bar labels
		statusBarVoltageTextView = (TextView) findViewById(R.id.voltageTextView);
		statusBarHeadingTextView = (TextView) findViewById(R.id.headingTextView);
		statusBarElevationTextView = (TextView) findViewById(R.id.altitudeTextView);
		statusBarTemperatureTextView = (TextView) findViewById(R.id.temperatureTextView);
		onScreenAMPMView = (TextView) findViewById(R.id.onScreenAMview);
		onScreenSECView = (TextView) findViewById(R.id.onScreenSECview);
		onScreenSpeedView = (TextView) findViewById(R.id.onScreenSpeedTextView);
		onScreenTimeView = (TextView) findViewById(R.id.onScreenClockTextView);
		onScreenMKPHView = (TextView) findViewById(R.id.speedUnitTextView);
	  	connectionStatus = (TextView) findViewById(R.id.connectionStatus);

		statusBarHeadingTextView.setText(DISTIData.getHeadingString());
		statusBarElevationTextView.setText(DISTIData.getElevationString());
		statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
		statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
		onScreenSpeedView.setText("0.0");

		// Copied from SessionController but not read again in this class.
		context = SessionController.context();
		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		setCircuitNamesAndProgress();
		setUpBLE();

      timeHandler = new Handler()
      {
         @Override
         public void handleMessage(Message m)
         {
            updateClock();
            updateHeading();
            updateTickCount();
            checkConnection();
         }
      };
	}

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      // Stops any scan so the callback is not kept registered after the screen is gone.
      scanBleDevice(false);
   }

   @Override
   public void onStop()
   {
      super.onStop();
   }

   @Override
   public void onRestart()
   {
      super.onRestart();
   }

	/**
	 * Stops sensor updates and the tick timer while the screen is hidden. Clearing connected makes
	 * the first tick after resume write the connected label again.
	 */
	@Override
	protected void onPause()
	{
   	super.onPause();
	   sensorManager.unregisterListener(sensorEventListener);
	   if (updateTimer != null)
		{
		    updateTimer.cancel();
		    updateTimer.purge();
		    updateTimer = null;
		}
      connected = false;
	}

	/**
	 * Restarts the ticks and the sensors. The screen-on flag is cleared here and set again by
	 * checkConnection once the link is ready.
	 */
	@Override
	protected void onResume()
	{
   	super.onResume();
		if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		startTimer();
	   setCircuitNamesAndProgress();
		checkFaults();
		sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(sensorEventListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_UI);
		// Zeroing the counter gives upDateLocations a full seven-tick window before it forces the
		// speed to 0.0.
		DISTIData.SpeedCounter = 0;
	}

	/**
	 * The TimerTask runs on the timer's own thread, so it only posts an empty message. All view
	 * work then happens in the handler on the main thread. A new Timer is made on each resume
	 * because onPause cancels the old one.
	 */
	private void startTimer()
	{
		updateTask = new TimerTask()
													{
         												@Override
		                                        public void run()
		                                        	{
		                                        		timeHandler.sendEmptyMessage(0);
		                                        	}
	            									};
		updateTimer = new Timer();
		updateTimer.schedule(updateTask, 333, 333);
	}

	/**
	 * Redrawn on every tick. The AM/PM view is hidden in 24-hour mode, while seconds are shown in
	 * both modes.
	 */
	private void updateClock()
	{
		String format24 = "HH:mm";
		String format12 = "h:mm";
		String formatAm = "a";
    	String formatSec = "ss";

		if(DISTIData.isClock24mode())
		{
			SimpleDateFormat sdf = new SimpleDateFormat(format24,Locale.US);
   		onScreenTimeView.setText(sdf.format(new Date()));
   		onScreenAMPMView.setVisibility(View.INVISIBLE);
		}
		else
		{
			SimpleDateFormat sdf = new SimpleDateFormat(format12,Locale.US);
   		onScreenTimeView.setText(sdf.format(System.currentTimeMillis()));
			SimpleDateFormat sdfAMPM = new SimpleDateFormat(formatAm,Locale.US);
   		onScreenAMPMView.setText(sdfAMPM.format(System.currentTimeMillis()));
   		onScreenAMPMView.setVisibility(View.VISIBLE);
		}
		SimpleDateFormat sdfSEC = new SimpleDateFormat(formatSec,Locale.US);
	   onScreenSECView.setText(sdfSEC.format(System.currentTimeMillis()));
	}

	/**
	 * Maps the heading into eight 45-degree sectors centred on the compass points. N takes both
	 * ends of the range, above 337.5 or up to 22.5.
	 */
	private void updateHeading()
	{
     Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
     // Applies an offset for display rotation and then wraps into 0..360. For example, 200 + 270 =
     // 470, which wraps to 110, read as "E". The offset goes on a copy, so a tick with no new
     // reading shows the last one again.
     double heading = this.heading;
     if(display.getRotation() == Surface.ROTATION_270)
         heading += 90;
     else
         heading += 270;
     if (heading >= 360)
     	heading -= 360;
     if (heading > 337.5 || (heading >= 0 && heading <= 22.5))
     	statusBarHeadingTextView.setText("N");
     else if (heading > 22.5 && heading <= 67.5)
     	statusBarHeadingTextView.setText("NE");
     else if (heading > 67.5 && heading <= 112.5)
     	statusBarHeadingTextView.setText("E");
     else if (heading > 112.5 && heading <= 157.5)
     	statusBarHeadingTextView.setText("SE");
     else if (heading > 157.5 && heading <= 202.5)
     	statusBarHeadingTextView.setText("S");
     else if (heading > 202.5 && heading <= 247.5)
     	statusBarHeadingTextView.setText("SW");
     else if (heading > 247.5 && heading <= 292.5)
     	statusBarHeadingTextView.setText("W");
     else
     	statusBarHeadingTextView.setText("NW");
	}

	/**
	 * Runs on every tick. It shows the NBB dialog when asked, drives the request handshake and
	 * command queue while the link is ready, keeps the screen and wake lock in step with the link,
	 * and toggles the scan.
	 */
	private void checkConnection()
	{
		upDateLocations();
		if((DISTIData.AlertFlag & 0x0F) == 0x01)
		{
			showNbbAlert();
			DISTIData.AlertFlag |= 0x02;
		}
		if(DISTIData.isBleReadyFlag())
		{
			// Until SessionController reports the name reply, the label shows "connecting", and
			// the name request is queued again every 11 ticks.
			if(!DISTIData.isSendNameReceivedFlag())
			{
              	connectionStatus.setText(String.format(getResources().getString(R.string.connecting) + " %s",DISTIData.nbbArray.get(DISTIData.nbbIndex)));
              	connectionStatus.setTextColor(getResources().getColor(R.color.Yellow));
              	if(sendNameLoop++ >= 10)
              	{
              		DISTIData.setSendNameFlag(true);
              		sendNameLoop = 0;
              	}
            }
           	else
            if(!connected)
           	{
              	connectionStatus.setText(String.format(getResources().getString(R.string.connected) + " %s",DISTIData.nbbArray.get(DISTIData.nbbIndex)));
              	connectionStatus.setTextColor(getResources().getColor(R.color.Green));
              	connected = true;
               }
			// Countdown after each request write. With a sentCount of 3, a request written on tick
			// t is followed by the next one on tick t+3. While it is above zero, no command is
			// sent.
			if(DISTIData.allReadySentCnt != 0)		// loop count for request sent for a while
				 DISTIData.allReadySentCnt--;
			if(DISTIData.allReadySentCnt == 0)
			{
				if(DISTIData.isSendNameFlag())
				{
		         // Every request is a 5-byte frame: two sync bytes, the length 5, the command code
		         // and EOM.
		         byte[] data = {SYNC_BYTE_1,SYNC_BYTE_2,0x05,SessionController.CommandState.CKTNAMESREQCMD.getVal(),EOM};
					writeCharacteristic(BleGattCharacteristic,data);
					DISTIData.allReadySentCnt = DISTIData.sentCount;
					// Queues the version, temperature and relay requests still outstanding.
					// Temperature is queued only once the version reply has arrived.
					if(!DISTIData.isVersionReqSentFlag() && !DISTIData.isVersionReceivedFlag())
						DISTIData.setSendVersionReqFlag(true);
					if(!DISTIData.isSendTemperatureReqFlag() && !DISTIData.isTemperatureReceivedFlag() && DISTIData.isVersionReceivedFlag())
						DISTIData.setSendTemperatureReqFlag(true);
					if(!DISTIData.isProgRelaySentFlag() && !DISTIData.isProgRelayReceivedFlag())
					{
						DISTIData.setSendProgRelayReqFlag(true);
						DISTIData.setFetchGeneralStore1Flag(true);
					}
					DISTIData.setSendNameFlag(false);
				}
				else
				if(DISTIData.isSendVersionReqFlag() && DISTIData.isSendNameReceivedFlag())
				{
         		byte[] data = {SYNC_BYTE_1,SYNC_BYTE_2,0x05,SessionController.CommandState.VERSIONREQCMD.getVal(),EOM};
					writeCharacteristic(BleGattCharacteristic,data);
					DISTIData.allReadySentCnt = DISTIData.sentCount;
					DISTIData.setSendVersionReqFlag(false);
					DISTIData.setVersionReqSentFlag(true);
				}
				// The rest of the queue runs only for devices flagged as the version element. The
				// if-else chain sends at most one of these per tick, in this priority order, and
				// falls back to a status request.
				if(DISTIData.isVersionElementFlag())
				{
					if(DISTIData.isTemperatureSetPointFlag())
					{
						// 17-byte frame (0x11): four header bytes, six 16-bit set points
						// big-endian, then EOM. A set point of 0x01F4 becomes 0x01, 0xF4.
						byte[] temp_array = {SYNC_BYTE_1,SYNC_BYTE_2,0x11,SessionController.CommandState.TEMPCTLSAVEREQCMD.getVal(),0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,EOM};
                  int index = 4;
                  for(int i = 0;i < 6;i++)
                  {
                     temp_array[index++] = (byte)((DISTIData.getTemperatureIndexSetPoint(i) >> 8) & 0xFF);
                     temp_array[index++] = (byte)(DISTIData.getTemperatureIndexSetPoint(i) & 0xFF);
                  }
						// Save frames do not reload allReadySentCnt, so the next tick may send
						// again without waiting.
						writeCharacteristic(BleGattCharacteristic,temp_array);
						DISTIData.setTemperatureSetPointFlag(false);
					}
					else
					if(DISTIData.isSendTemperatureReqFlag() && DISTIData.isSendNameReceivedFlag())
					{
						byte[] data = {SYNC_BYTE_1,SYNC_BYTE_2,0x05,SessionController.CommandState.TEMPCTLSENDREQCMD.getVal(),EOM};
						writeCharacteristic(BleGattCharacteristic,data);
						DISTIData.allReadySentCnt = DISTIData.sentCount;
						DISTIData.setSendTemperatureReqFlag(false);
						DISTIData.setTemperatureSetPointSentFlag(true);
					}
					else
					if(DISTIData.isProgRelaySaveFlag())
					{
						// 11-byte frame (0x0B): four header bytes, one byte per relay for relays 0
						// to 5, then EOM.
						byte[] relay_array = {SYNC_BYTE_1,SYNC_BYTE_2,0x0B,SessionController.CommandState.PROGRELAYSAVECMD.getVal(),0x00,0x00,0x00,0x00,0x00,0x00,EOM};
						for(int i = 0;i < 6;i++)
							relay_array[i + 4] = DISTIData.getProgRelay(i);
						writeCharacteristic(BleGattCharacteristic,relay_array);
						DISTIData.setProgRelaySaveFlag(false);
					}
					else
					if(DISTIData.isSendProgRelayReqFlag() && DISTIData.isSendNameReceivedFlag())
					{
						byte[] data = {SYNC_BYTE_1,SYNC_BYTE_2,0x05,SessionController.CommandState.PROGRELAYSENDCMD.getVal(),EOM};
						writeCharacteristic(BleGattCharacteristic,data);
						DISTIData.allReadySentCnt = DISTIData.sentCount;
						DISTIData.setSendProgRelayReqFlag(false);
						DISTIData.setProgRelaySentFlag(true);
					}
					else
               if(DISTIData.isFetchGeneralStore1Flag())
               {
						byte[] data = {SYNC_BYTE_1,SYNC_BYTE_2,0x05,SessionController.CommandState.GENSENDREQCMD1.getVal(),EOM};
						writeCharacteristic(BleGattCharacteristic,data);
						DISTIData.allReadySentCnt = DISTIData.sentCount;
						DISTIData.setFetchGeneralStore1Flag(false);
					}
					else
					if(DISTIData.isVstatFlag())
					{
						byte[] data = {SYNC_BYTE_1,SYNC_BYTE_2,0x05,SessionController.CommandState.CIRCUITVSTATCMD.getVal(),EOM};
						writeCharacteristic(BleGattCharacteristic,data);
						DISTIData.setVstatFlag(false);
						DISTIData.allReadySentCnt = DISTIData.sentCount;
					}
					else
					if(DISTIData.isCktMemoryUpdateFlag())
					{
                  // Bits 0 to 5 mark the circuits with memory set, bit 6 means 24-hour clock, and
                  // bit 7 means Celsius. Circuits 0 and 2 with a 24-hour clock give 0x45.
                  byte index = 0x00;
						byte memFlags = 0x00;
                  do
                  {
                     if(DISTIData.isCircuitMemoryFlag(index))
                        memFlags |= (1 << index);
                  }while(++index < 6);
						if(DISTIData.isClock24mode())
							memFlags |= (0x01 << 6);
						if(!DISTIData.isTempFahrenheit())
							memFlags |= (0x01 << 7);
                  byte[] data = {SYNC_BYTE_1,SYNC_BYTE_2,0x06,SessionController.CommandState.CKTMEMFLAGSCMD.getVal(),memFlags,EOM};
						writeCharacteristic(BleGattCharacteristic,data);
						DISTIData.setCktMemoryUpdateFlag(false);
					}
					else
					if(DISTIData.isCktPWMUpdateFlag())
					{
                  // Bits 0 to 5 mark the circuits in PWM mode, bit 6 is elevation mode, and bit 7
                  // is miles per hour.
                  byte index = 0x00;
                  byte pwmFlags = 0x00;
                  do
                  {
                     if(DISTIData.isCircuitPWMFlag(index))
                        pwmFlags |= (1 << index);
                  } while(++index < 6);
						if(DISTIData.isElevationMode())
							pwmFlags |= (0x01 << 6);
						if(DISTIData.isMilesPerHour())
							pwmFlags |= (0x01 << 7);
                  byte[] data = {SYNC_BYTE_1,SYNC_BYTE_2,0x06,SessionController.CommandState.CKTPWMFLAGSCMD.getVal(),pwmFlags,EOM};
						writeCharacteristic(BleGattCharacteristic,data);
						DISTIData.setCktPWMUpdateFlag(false);
					}
                    else
                    if(DISTIData.isGeneralStore1Flag())
                    {
                        // Same 17-byte layout as the set-point frame, carrying the six
                        // generalStore1 words high byte first.
                        byte[] gen_store1 = {SYNC_BYTE_1,SYNC_BYTE_2,0x11,SessionController.CommandState.GENSAVEREQCMD1.getVal(),0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,EOM};
                        int index = 4;
                        for(int i = 0;i < 6;i++)
                        {
                            gen_store1[index++] = (byte)((DISTIData.generalStore1[i] & 0xFF00) >> 8);
                            gen_store1[index++] = (byte)(DISTIData.generalStore1[i] & 0x00FF);
                        }
                        writeCharacteristic(BleGattCharacteristic,gen_store1);
                        DISTIData.setGeneralStore1Flag(false);
                    }
					else
						requestStatusUpdate();											// request for current status
					// Counted only on ticks that reach this point. After 1800 of them, once both
					// relay and temperature data have arrived, both are requested again and the
					// db-check flag is raised.
					if(++DISTIData.dbCheckLoop >= 1800)			// 10min timer
					{
						DISTIData.dbCheckLoop = 0;
                  if(DISTIData.isProgRelayReceivedFlag() && DISTIData.isTemperatureReceivedFlag())
                  {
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
			}
			// SessionController raises this flag when a frame changes circuit names, sliders,
			// voltage or temperature.
			if(DISTIData.isUpdateReceivedFlag())
			{
				upDateLabels();
				DISTIData.setUpdateReceivedFlag(false);
			}
			// Called on every ready tick, since the blinking in checkFaults advances once per
			// call.
			checkFaults();
			if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	// keep screen on when connection established
			// One lock while the link stays ready, released when it is lost.
			if(wakeLock == null || !wakeLock.isHeld())
			{
				powerManager = (PowerManager)this.getSystemService(POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"NeutrinoProWakelockTag");
				wakeLock.acquire();
			}
			// Shown at most once per connection. Bit 4 blocks it until initFlags clears AlertFlag
			// after a disconnect.
			if(DISTIData.isVersionReceivedFlag() && !DISTIData.isVersionElementFlag() && (DISTIData.AlertFlag & 0xF0) == 0x00)
			{
				showVersionAlert();
				DISTIData.AlertFlag |= 0x10;
			}
		}
		else
		if(!connectionStatus.getText().toString().equals(getResources().getString(R.string.noConnection)))
		{
			connectionStatus.setText(getResources().getString(R.string.noConnection));
			connectionStatus.setTextColor(getResources().getColor(R.color.Red));
			connected = false;
			if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	// screen sleep when no connection
			if(wakeLock != null && wakeLock.isHeld())
				wakeLock.release();
		}
		// While BleScanning is set, every fifth tick calls scanBleDevice(true), which toggles the
		// scan and resets the count. The scan is thus on and off in turns of about 1.7 s.
		if(DISTIData.BleScanning)
			if(++DISTIData.scanLoopCount == 5)
				scanBleDevice(true);
	}

	/**
	 * Looks up the six circuit name and progress views, then fills them from DISTIData.
	 */
	private void setCircuitNamesAndProgress()
	{
	 	circuit1NameTextView = (TextView) findViewById(R.id.circuit1NameTextView);
	 	circuit1ProgressBar = (ProgressBar) findViewById(R.id.circuit1ProgressBar);
		circuit2NameTextView = (TextView) findViewById(R.id.circuit2NameTextView);
	 	circuit2ProgressBar = (ProgressBar) findViewById(R.id.circuit2ProgressBar);
		circuit3NameTextView = (TextView) findViewById(R.id.circuit3NameTextView);
	 	circuit3ProgressBar = (ProgressBar) findViewById(R.id.circuit3ProgressBar);
		circuit4NameTextView = (TextView) findViewById(R.id.circuit4NameTextView);
	 	circuit4ProgressBar = (ProgressBar) findViewById(R.id.circuit4ProgressBar);
		circuit5NameTextView = (TextView) findViewById(R.id.circuit5NameTextView);
	 	circuit5ProgressBar = (ProgressBar) findViewById(R.id.circuit5ProgressBar);
		circuit6NameTextView = (TextView) findViewById(R.id.circuit6NameTextView);
	 	circuit6ProgressBar = (ProgressBar) findViewById(R.id.circuit6ProgressBar);
	 	upDateLabels();
	}

	/**
	 * Default request when nothing else is queued. It reloads the countdown like the other
	 * requests.
	 */
	private void requestStatusUpdate()
	{
		byte[] data = {SYNC_BYTE_1,SYNC_BYTE_2,0x05,SessionController.CommandState.STATUSREQCMD.getVal(),EOM};
		writeCharacteristic(BleGattCharacteristic,data);
		DISTIData.allReadySentCnt = DISTIData.sentCount;
	}

	private void upDateLocations()
	{
		statusBarElevationTextView.setText(DISTIData.getElevationString());
      // Seven ticks (about 2.3 s) after SpeedCounter was last zeroed, the shown speed is forced to
      // 0.0.
      if(++DISTIData.SpeedCounter >= 7)
      {
         DISTIData.SpeedCounter = 0;
         DISTIData.SpeedString = "0.0";
         DISTIData.speedHex = 0x0000;
      }
		onScreenSpeedView.setText(DISTIData.SpeedString);
		onScreenMKPHView.setText(DISTIData.isMilesPerHour() ? "MPH" : "KPH");
	}

	/**
	 * Circuit views 1 to 6 show DISTIData entries 0 to 5.
	 */
	private void upDateLabels()
	{
	   circuit1NameTextView.setText(DISTIData.getCircuitNameSettingString(0));
	   circuit2NameTextView.setText(DISTIData.getCircuitNameSettingString(1));
	   circuit3NameTextView.setText(DISTIData.getCircuitNameSettingString(2));
	   circuit4NameTextView.setText(DISTIData.getCircuitNameSettingString(3));
	   circuit5NameTextView.setText(DISTIData.getCircuitNameSettingString(4));
	   circuit6NameTextView.setText(DISTIData.getCircuitNameSettingString(5));
	   circuit1ProgressBar.setProgress(DISTIData.getSliderValue(0));
	   circuit2ProgressBar.setProgress(DISTIData.getSliderValue(1));
	   circuit3ProgressBar.setProgress(DISTIData.getSliderValue(2));
	   circuit4ProgressBar.setProgress(DISTIData.getSliderValue(3));
	   circuit5ProgressBar.setProgress(DISTIData.getSliderValue(4));
	   circuit6ProgressBar.setProgress(DISTIData.getSliderValue(5));
	   statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
	   statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
	}

	private void updateTickCount()
	{
		// 10800 ticks of 333 ms is about one hour between sunset recalculation requests.
		if(++DISTIData.tickCount >= 10800)
		{
			DISTIData.tickCount = 0;
			DISTIData.setCalculateSunSet(true);
		}
	}

	/**
	 * Resets the handshake and data-received state on a disconnect or a failed descriptor write.
	 * Zeroing AlertFlag lets both dialogs show again on the next connection.
	 */
	private void initFlags()
	{
		DISTIData.setSendNameReceivedFlag(false);
   	DISTIData.setVersionReceivedFlag(false);
   	DISTIData.setVersionReqSentFlag(false);
   	DISTIData.setSendVersionReqFlag(false);
		DISTIData.setTemperatureSetPointSentFlag(false);
      DISTIData.setTemperatureReceivedFlag(false);
      DISTIData.setSendTemperatureReqFlag(false);
		DISTIData.setProgRelayReceivedFlag(false);
		DISTIData.setProgRelaySentFlag(false);
		DISTIData.setSendProgRelayReqFlag(false);
		DISTIData.setVersionElementFlag(false);
		DISTIData.setStatusReceivedFlag(false);
		DISTIData.AlertFlag = 0x00;
	}

	/**
	 * Queues the name, version, temperature and relay requests for a new link, and restarts the
	 * name retry count.
	 */
	private void setFlags()
	{
		DISTIData.setSendNameFlag(true);
		DISTIData.setSendVersionReqFlag(true);
		DISTIData.setSendTemperatureReqFlag(true);
		DISTIData.setSendProgRelayReqFlag(true);
		sendNameLoop = 0;
	}

	/**
	 * Stores the circuit number, 1 to 6, in DISTIData before opening CircuitControlActivity. The
	 * five handlers below differ only in that number.
	 */
	public void goToCircuit1Preferences(View v)
	{
		DISTIData.setSwitchState(1);
		Intent intent=new Intent(this,CircuitControlActivity.class);
		startActivity(intent);
	}

	public void goToCircuit2Preferences(View v)
	{
		DISTIData.setSwitchState(2);
		Intent intent=new Intent(this,CircuitControlActivity.class);
		startActivity(intent);
	}

	public void goToCircuit3Preferences(View v)
	{
		DISTIData.setSwitchState(3);
		Intent intent=new Intent(this,CircuitControlActivity.class);
		startActivity(intent);
	}

	public void goToCircuit4Preferences(View v)
	{
		DISTIData.setSwitchState(4);
		Intent intent=new Intent(this,CircuitControlActivity.class);
		startActivity(intent);
	}

	public void goToCircuit5Preferences(View v)
	{
		DISTIData.setSwitchState(5);
		Intent intent=new Intent(this,CircuitControlActivity.class);
		startActivity(intent);
	}

	public void goToCircuit6Preferences(View v)
	{
		DISTIData.setSwitchState(6);
		Intent intent=new Intent(this,CircuitControlActivity.class);
		startActivity(intent);
	}

	public void goToAppPreferences(View v)
	{
		Intent intent=new Intent(this,EnvironmentalSettingsActivity.class);
		startActivity(intent);
	}

	public void goToCompositeView(View v)
	{
		Intent intent=new Intent(this,CircuitStatusActivity.class);
		startActivity(intent);
	}

	/**
	 * Each circuit has two fault bits, circuit n using bits 2(n-1) and 2n-1, and bits 12 and 13
	 * serve the voltage label. Either bit turns the label red. The upper bit also flips visibility
	 * on each call, blinking at the tick rate. A status of 0x0008 makes circuit 2 red and
	 * blinking.
	 */
	private void checkFaults()
	{
		short localFaultStatus = DISTIData.getFaultStatus();
		if((localFaultStatus & 0x03) != 0)
		{
			circuit1NameTextView.setTextColor(getResources().getColor(R.color.Red));
			if((localFaultStatus & 0x02) != 0)
			{
				if(circuit1NameTextView.getVisibility() == View.VISIBLE)
					circuit1NameTextView.setVisibility(View.INVISIBLE);
				else
					circuit1NameTextView.setVisibility(View.VISIBLE);
			}
      		    else
     				if(circuit1NameTextView.getVisibility() == View.INVISIBLE)
						circuit1NameTextView.setVisibility(View.VISIBLE);
		}
      	else
        	{
	       		circuit1NameTextView.setTextColor(getResources().getColor(R.color.Gold));
				circuit1NameTextView.setVisibility(View.VISIBLE);
        	}

		if((localFaultStatus & 0x0C) != 0)
		{
			circuit2NameTextView.setTextColor(getResources().getColor(R.color.Red));
			if((localFaultStatus & 0x08) != 0)
			{
				if(circuit2NameTextView.getVisibility() == View.VISIBLE)
					circuit2NameTextView.setVisibility(View.INVISIBLE);
				else
					circuit2NameTextView.setVisibility(View.VISIBLE);
			}
      		else
				if(circuit2NameTextView.getVisibility() == View.INVISIBLE)
					circuit2NameTextView.setVisibility(View.VISIBLE);
		}
      	else
        	{
	       		circuit2NameTextView.setTextColor(getResources().getColor(R.color.Gold));
				circuit2NameTextView.setVisibility(View.VISIBLE);
        	}

		if((localFaultStatus & 0x30) != 0)
		{
			circuit3NameTextView.setTextColor(getResources().getColor(R.color.Red));
			if((localFaultStatus & 0x20) != 0)
			{
				if(circuit3NameTextView.getVisibility() == View.VISIBLE)
					circuit3NameTextView.setVisibility(View.INVISIBLE);
				else
					circuit3NameTextView.setVisibility(View.VISIBLE);
			}
      		else
				if(circuit3NameTextView.getVisibility() == View.INVISIBLE)
					circuit3NameTextView.setVisibility(View.VISIBLE);
		}
      	else
        	{
	       		circuit3NameTextView.setTextColor(getResources().getColor(R.color.Gold));
				circuit3NameTextView.setVisibility(View.VISIBLE);
        	}

		if((localFaultStatus & 0xC0) != 0)
		{
			circuit4NameTextView.setTextColor(getResources().getColor(R.color.Red));
			if((localFaultStatus & 0x80) != 0)
			{
				if(circuit4NameTextView.getVisibility() == View.VISIBLE)
					circuit4NameTextView.setVisibility(View.INVISIBLE);
				else
					circuit4NameTextView.setVisibility(View.VISIBLE);
			}
      		else
				if(circuit4NameTextView.getVisibility() == View.INVISIBLE)
					circuit4NameTextView.setVisibility(View.VISIBLE);
		}
      	else
        	{
	       		circuit4NameTextView.setTextColor(getResources().getColor(R.color.Gold));
				circuit4NameTextView.setVisibility(View.VISIBLE);
        	}

		if((localFaultStatus & 0x300) != 0)
		{
			circuit5NameTextView.setTextColor(getResources().getColor(R.color.Red));
			if((localFaultStatus & 0x200) != 0)
			{
				if(circuit5NameTextView.getVisibility() == View.VISIBLE)
					circuit5NameTextView.setVisibility(View.INVISIBLE);
				else
					circuit5NameTextView.setVisibility(View.VISIBLE);
			}
      		else
				if(circuit5NameTextView.getVisibility() == View.INVISIBLE)
					circuit5NameTextView.setVisibility(View.VISIBLE);
		}
      	else
        	{
	       		circuit5NameTextView.setTextColor(getResources().getColor(R.color.Gold));
				circuit5NameTextView.setVisibility(View.VISIBLE);
        	}

		if((localFaultStatus & 0xC00) != 0)
		{
			circuit6NameTextView.setTextColor(getResources().getColor(R.color.Red));
			if((localFaultStatus & 0x800) != 0)
			{
				if(circuit6NameTextView.getVisibility() == View.VISIBLE)
					circuit6NameTextView.setVisibility(View.INVISIBLE);
				else
					circuit6NameTextView.setVisibility(View.VISIBLE);
			}
      		else
				if(circuit6NameTextView.getVisibility() == View.INVISIBLE)
					circuit6NameTextView.setVisibility(View.VISIBLE);
		}
      	else
        	{
	       		circuit6NameTextView.setTextColor(getResources().getColor(R.color.Gold));
				circuit6NameTextView.setVisibility(View.VISIBLE);
        	}

        	if((localFaultStatus & 0x3000) != 0)
		{
			statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Red));
			if((localFaultStatus & 0x2000) != 0)
			{
				if(statusBarVoltageTextView.getVisibility() == View.VISIBLE)
					statusBarVoltageTextView.setVisibility(View.INVISIBLE);
				else
					statusBarVoltageTextView.setVisibility(View.VISIBLE);
			}
      		else
				statusBarVoltageTextView.setVisibility(View.VISIBLE);
		}
      	else
        	{
	       		statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Gold));
				statusBarVoltageTextView.setVisibility(View.VISIBLE);
        	}
	}

	/**
	 * Uses the same tag as the version dialog.
	 */
	private void showNbbAlert()
	{
    	NbbDialogFragment nbbAlert = new NbbDialogFragment();
    	nbbAlert.show(fragMan, "Alert Dialog Fragment");
	}

	@Override
    public void onDialogPositiveClick(DialogFragment dialog)
    {
    	// Only logged, so dismissing either dialog has no other effect.
    	Log.i(TAG, "Okay Detected.");
    }

	private void showVersionAlert()
	{
    	VersionDialogFragment versionAlert = new VersionDialogFragment();
    	versionAlert.show(fragMan, "Alert Dialog Fragment");
	}

	// Bluetooth turned on from the request made by setUpBLE: the scan starts now.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A refusal leaves Bluetooth off and no scan is started.
		if(requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK)
			setUpBLE();
	}

	/**
	 * Asks the user to turn Bluetooth on when the adapter is missing or off, and resumes via
	 * onActivityResult. With a ready link from before it stops scanning, otherwise it starts a
	 * scan.
	 */
	private void setUpBLE()
	{
      BleManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
      BleAdapter = BleManager.getAdapter();
      if(BleAdapter == null || !BleAdapter.isEnabled())
      {
      	Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      	startActivityForResult(enableBtIntent,REQUEST_ENABLE_BT);
      }
      else
      if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
      {
         Toast.makeText(this, "No BLE Support.",Toast.LENGTH_LONG).show();
   	}
      else
      if(DISTIData.isBleReadyFlag())
      	scanBleDevice(false);
      else
	   	scanBleDevice(true);
	}

   /**
    * With enable true and a scan already running or a link ready, it toggles scanning on or off,
    * which drives the on/off rhythm set by checkConnection. Otherwise it starts a new scan
    * session. With enable false it stops only an active session.
    */
   private void scanBleDevice(final boolean enable)
   {
      if(enable)
      {
      	if(DISTIData.BleScanning || DISTIData.isBleReadyFlag())
      	{
            if(DISTIData.BleScanOn)
            {
                BleAdapter.stopLeScan(BleScanCallback);
                DISTIData.BleScanOn = false;
            }
				else
				{
					BleAdapter.startLeScan(BleScanCallback);
					DISTIData.BleScanOn = true;
				}
				DISTIData.scanLoopCount = 0;
      	}
      	else
      	{
				BleAdapter.startLeScan(BleScanCallback);
				DISTIData.BleScanning = true;
				DISTIData.BleScanOn = true;
				DISTIData.scanLoopCount = 0;
      	}
      }
      else
      if(DISTIData.BleScanning)
      {
         BleAdapter.stopLeScan(BleScanCallback);
         DISTIData.BleScanning = false;	// Mark Scanning Stopped
         DISTIData.BleScanOn = false;
         DISTIData.scanLoopCount = 0;
      }
   }

   /**
    * Returns true as soon as a connection attempt starts. The outcome arrives later in
    * onConnectionStateChange. autoConnect false asks for a direct attempt rather than a background
    * reconnect.
    */
   private boolean connect(final String address)
   {
      if(BleAdapter == null || address == null)
      	return false;
      // Previously connected device?  Try to reconnect.
      if(BleDeviceAddress != null && address.equals(BleDeviceAddress) && BleGatt != null)
      	return BleGatt.connect();
      // The address must be a valid Bluetooth address string, as the scan results supply.
      final BluetoothDevice device = BleAdapter.getRemoteDevice(address);
      if (device == null) {
         return false;
      }
      // Here is where we actually use Connect GATT!!!
      BleGatt = device.connectGatt(this, false, BleGattCallback);
      BleDeviceAddress = address;
      return true;
   }

   public static void writeCharacteristic(final BluetoothGattCharacteristic characteristic, byte[] nbbData)
   {
      // Writes are skipped, not queued, while there is no adapter or GATT object. A copy is
      // used, as a disconnect on another thread may clear BleGatt.
      final BluetoothGatt gatt = BleGatt;
      if(BleAdapter == null || gatt == null)
		{
			Log.i(TAG,"BluetoothAdapter not initialized");
         return;
      }
      characteristic.setValue(nbbData);
      gatt.writeCharacteristic(characteristic);
   }

   /**
    * Enables local notification delivery, then writes the enable-indication value to the client
    * configuration descriptor. The descriptor write result reaches onDescriptorWrite. setFlags
    * runs even when the descriptor is absent, but the ready flag is then never raised.
    */
   private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
   {
      if(BleAdapter == null || BleGatt == null)
		{
			Log.i(TAG,"BluetoothAdapter not initialized");
         return;
      }
      Log.i(TAG,"Characteristic Notification " + characteristic.getUuid());
      if(!BleGatt.setCharacteristicNotification(characteristic, enabled))
      {
      	Log.i(TAG,"Enable Notification Failed");
      	return;
      }
      else
     	if(UUID_NEUTRINO_DISTI_CONTROL.equals(characteristic.getUuid()))
     	{
      	characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      	Log.i(TAG,"Characteristic " + enabled + " Properties " + characteristic.getProperties() + " Permissions " + characteristic.getPermissions());
      	BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(DISTIData.CLIENT_CHARACTERISTIC_CONFIG));
        setFlags();	// set connection flags for connected state

        if(descriptor != null)
        {
        	descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : new byte[] { 0x00, 0x00 });
				BleGatt.writeDescriptor(descriptor);
				Log.i(TAG,"Characteristic Descriptor " + descriptor.getUuid());
			}
			else
				Log.i(TAG,"Characteristic Descriptor = null");
		}
	}

	/**
	 * Null when there is no GATT connection.
	 */
	private List<BluetoothGattService> getSupportedGattServices()
	{
		return (BleGatt == null) ? null : BleGatt.getServices();
	}

	/**
	 * Two lowercase hex digits per byte, zero-padded, so the bytes 0x0A and 0xFF give "0aff".
	 */
	public static String byteArrayToHexString(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
		for(byte value : b)
		{
			int temp = value & 0xFF;
			if(temp < 0x10)
				sb.append("0");
			sb.append(Integer.toHexString(temp));
		}
		return sb.toString();
	}

	/**
	 * Walks the advertisement's length-prefixed structures, where each length byte counts the type
	 * byte plus the data. It returns the first shortened or complete local name, or null, and sets
	 * nameMatch when the name begins with nameMatchArray.
	 */
	private String parseName(byte[] advData)
	{
		int ptr = 0;
		nameMatch = false;
      while(ptr < advData.length - 2)
      {
        int length = advData[ptr++] & 0xFF;
        int ad_type;

        // A zero length ends the meaningful data, as the rest of the record is padding.
        if(length == 0x00)
        	break;
        ad_type = advData[ptr++] & 0xFF;
        switch(ad_type)
        {
        	case 0x08:
        	case 0x09:      // Complete Local Name
            // The name's last byte sits at ptr + length - 2, so a structure claiming more bytes
            // than remain returns null with nameMatch false.
            if(ptr + length - 1 > advData.length)
               return null;
            byte[] name = new byte[length-1];
            int localPtr = 0;
            length--;
            while(length-- > 0)
              name[localPtr++] = advData[ptr++];
           	int localNameCharPtr = 0;
				   // Compares byte by byte and stops at the first mismatch. A name shorter than
				   // the pattern fails, while extra trailing bytes still match.
				   do
				   {
						if(localNameCharPtr >= name.length || name[localNameCharPtr] != DISTIData.nameMatchArray[localNameCharPtr])
							nameMatch = false;
						else
							nameMatch = true;
					}while(++localNameCharPtr < DISTIData.nameMatchArray.length && nameMatch);
	            return new String(name);
	        default:
      		// Skips the data bytes of a structure of any other type. The type byte has already
      		// been consumed.
      		ptr += length - 1;
           break;
        }
     }
     return null ;
	}
}
