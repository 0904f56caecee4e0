/*
 * Builds the disclaimer alert from string resources with OK and Cancel buttons, and passes each
 * press, together with this fragment, to the activity it is attached to. The host activity must
 * implement NoticeDialogListener, because onAttach casts it. onAttach runs before onCreateDialog
 * in the fragment lifecycle, so the button handlers find the listener set.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the disclaimer; OK and Cancel are handed to the activity that shows it.
 */
public class DisclaimerDialogFragment extends DialogFragment {

    /**
     * Both calls receive the fragment itself, so a host that shows several dialogs can tell them
     * apart.
     */
    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private NoticeDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException when the activity does not implement NoticeDialogListener.
        listener = (NoticeDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.disclaimerTitle)
                .setMessage(R.string.disclaimerText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(DisclaimerDialogFragment.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(DisclaimerDialogFragment.this);
                    }
                })
                .create();
    }
}
