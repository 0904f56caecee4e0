package valdazo.com.neutrinoelement;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen that plays an animation for 4 seconds, then either moves to HomeActivity or shows
 * the disclaimer dialog until it is accepted.
 */
public class SplashActivity extends FragmentActivity implements DisclaimerDialogFragment.NoticeDialogListener{
    private static final String TAG = "Neutrino Splash";
    private AnimationDrawable neutrinoAnimation;
    /**
     * Fetched from the activity itself, so it is only usable for showing dialogs after onCreate
     * has run.
     */
    private final FragmentManager fragMan = getSupportFragmentManager();
    private FileInputStream fileIn;
    private FileOutputStream fileOut;
    /**
     * Static, so the last JSON read or written stays shared across instances of this activity.
     */
    private static String arrayString = null;
    boolean disclaimerAcceptance;
    /**
     * Always 0, so the acceptance state lives in the first element of DISTIData.nbbArray.
     */
    private static int index = 0;

    private Timer updateTimer;
    private TimerTask updateTask;
    private Handler timeHandler;

    // On create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        //get an instance of the image view
        ImageView neutrinoSplash = (ImageView) findViewById(R.id.imageViewSplash);
        //Load an animation XML file into the ImageView
        neutrinoSplash.setBackgroundResource(R.drawable.splash);
        // Seed a one-entry list marked as not accepted, so the dialog callbacks have an element at
        // index 0 to set.
        if(DISTIData.nbbArray == null)
            {
                DISTIData.nbbArray = new ArrayList<>();
                DISTIData.nbbArray.add(index, getResources().getString(R.string.disclaimerNO));
            }
        //Create a local AnimationDrawable instance
        neutrinoAnimation = (AnimationDrawable) neutrinoSplash.getBackground();
        //Start the animation
        neutrinoAnimation.start();
        // Timer tasks run on a background thread, so the timeout is passed through this handler to
        // reach the UI thread before touching views or dialogs.
        timeHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                checkTimeout();
            }
        };
    }

    // Pause
    @Override
    protected void onPause() {
        super.onPause();
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }

    }
    // On resume
    @Override
    protected void onResume() {
        super.onResume();

        // Restart the update timer, unless the disclaimer is already showing
        if (fragMan.findFragmentByTag("Alert Dialog Fragment") == null)
            startTimer();
        // Reset on every resume; only a stored or new acceptance sets it back to true.
        disclaimerAcceptance = false;
    }
    // Creates a specific event when the timer expires
    private void startTimer() {
        updateTask = new TimerTask() {
            @Override
            public void run() {timeHandler.sendEmptyMessage(0);
            }
        };

        // Execute the TimerTask once after the number of milliseconds below
        updateTimer = new Timer();
        // Fires once, 4000 ms after resume; onPause cancels it, so leaving the splash early
        // restarts the full delay.
        updateTimer.schedule(updateTask,4000);
    }

    // Exit after the timer has timed out
    private void checkTimeout() {
        neutrinoAnimation.stop();
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
        fileCheck();
        if(disclaimerAcceptance)
            goHome();
    }

    // Disclaimer control fragment creation
    private void showAlert() {
        DisclaimerDialogFragment disclaimerAlert = new DisclaimerDialogFragment ();
        disclaimerAlert.show(fragMan, "Alert Dialog Fragment");
    }

    // Checks internal storage to see if the alert has
    // ever been displayed or if the user pressed cancel
    private  void fileCheck(){

        // Any exception while opening or parsing is treated as a first run: the seeded list is
        // saved and the dialog is shown.
        boolean fileNotFound;
        try {
            fileNotFound = false;
            fileIn = openFileInput(DISTIData.fileName);
            if(fileIn != null){
                // available() is used as the file size, so the whole small JSON file is read in a
                // single call.
                byte[] buff_in = new byte[fileIn.available()];
                fileIn.read(buff_in);
                arrayString = new String(buff_in, StandardCharsets.UTF_8);
                // Replaces the seeded list with the stored one, so later set(0, ...) calls act on
                // the stored entry. An empty file gives no list, and the seeded one stays.
                ArrayList stored = new Gson().fromJson(arrayString, ArrayList.class);
                if (stored != null)
                    DISTIData.nbbArray = stored;
                if(DISTIData.nbbArray.contains(getResources().getString(R.string.disclaimerYES))){
                    disclaimerAcceptance = true;
                }
                else {
                    disclaimerAcceptance = false;
                    // Stored state is not accepted, so the dialog is shown again; goHome waits for
                    // the positive click.
                    showAlert();
                }
                fileIn.close();
            }
            else Log.i(TAG, "File Empty" );

        } catch (Exception e) {
            fileNotFound = true;
            e.printStackTrace();
            try {
                if (fileIn != null)
                    fileIn.close();
            } catch (IOException closing) {
                closing.printStackTrace();
            }
        }
        if (fileNotFound) {
            fileWrite();
            showAlert();
        }
    }

    // Writes a file to internal memory using Gson serialization
    private void fileWrite(){
        // Nothing is written when the list is null.
        if(DISTIData.nbbArray != null)
            try
            {
                arrayString = new Gson().toJson(DISTIData.nbbArray);
                fileOut = openFileOutput(DISTIData.fileName, MODE_PRIVATE);
                fileOut.write(arrayString.getBytes(Charset.forName("UTF-8")));
                fileOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    // Moves on to the home page once the disclaimer has been accepted
    private void goHome() {
        Intent intent = new Intent(this,HomeActivity.class);
        startActivity(intent);
        finish(); //So we can't go back to this page
    }

    // These two functions set the boolean to true if the OK pressed or false if cancel pressed
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Saved before leaving, so later launches skip the dialog through fileCheck.
        DISTIData.nbbArray.set(index, getResources().getString(R.string.disclaimerYES));
        disclaimerAcceptance = true;
        fileWrite();
        goHome();

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Records the refusal and shows the dialog again; the app cannot proceed until it is
        // accepted.
        DISTIData.nbbArray.set(index, getResources().getString(R.string.disclaimerNO));
        disclaimerAcceptance = false;
        fileWrite();
        Toast.makeText(this,getResources().getString(R.string.mustAccept), Toast.LENGTH_LONG).show();
        showAlert();
    }

}
