/*
 * After about 4.2 s the splash screen either shows the disclaimer dialog or goes straight to the
 * home screen, depending on the stored file. setUp clears the static device list, so the three
 * tests differ only in that file: absent, holding the accepted entry, or empty.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and disclaimer. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        Phone.setUp();
        DISTIData.nbbArray = null;
    }

    /**
     * Reads the whole stored file as ASCII, for comparison with the expected JSON text.
     */
    private static String storedFile() throws IOException {
        try (FileInputStream in = Phone.app().openFileInput(DISTIData.fileName)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void firstLaunchShowsDisclaimerUntilAccepted() throws IOException {
        Activity splash = Phone.launch();
        assertTrue(splash instanceof SplashActivity);
        Phone.waitMs(4200);
        assertTrue(Phone.dialog().isShowing());

        // Declining shows the mustAccept toast and keeps the dialog up. The refusal is still
        // written to the file, and no activity is started.
        Phone.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.waitMs(0);
        assertEquals(splash.getString(R.string.mustAccept), ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.dialog().isShowing());
        assertEquals("[\"Disclaimer not accepted\"]", storedFile());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Accepting overwrites the refusal, opens the home screen and finishes the splash.
        Phone.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitMs(0);
        assertEquals("[\"Disclaimer accepted\"]", storedFile());
        assertTrue(Phone.open() instanceof HomeActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterLaunchWithAcceptanceGoesStraightHome() throws IOException {
        // Mode 0 is Context.MODE_PRIVATE; the accepted entry is written before launch.
        try (FileOutputStream out = Phone.app().openFileOutput(DISTIData.fileName, 0)) {
            out.write("[\"Disclaimer accepted\"]".getBytes(StandardCharsets.US_ASCII));
        }
        Activity splash = Phone.launch();
        Phone.waitMs(4200);
        // When the file already records acceptance, no dialog is created at all.
        assertNull(Phone.dialog());
        assertTrue(Phone.open() instanceof HomeActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void emptyStoredFileShowsTheDisclaimerAndAcceptingSavesIt() throws IOException {
        // Creating and closing the file at once leaves it empty, which is handled like a first
        // launch.
        Phone.app().openFileOutput(DISTIData.fileName, 0).close();
        Phone.launch();
        Phone.waitMs(4200);
        Phone.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitMs(0);
        assertEquals("[\"Disclaimer accepted\"]", storedFile());
        assertTrue(Phone.open() instanceof HomeActivity);
    }
}
