/*
 * Shows a one-button alert built from the nbbTitle and nbbText strings, and reports the OK press,
 * with this fragment, to the host activity. onAttach casts the host to the listener before
 * onCreateDialog runs, so the host must implement NoticeDialogListener.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells that a new module was found and where it is named and allowed to connect.
 */
public class NbbDialogFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    private NoticeDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without NoticeDialogListener fails here with ClassCastException.
        listener = (NoticeDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.nbbTitle)
                .setMessage(R.string.nbbText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The alert has only a positive button, so OK is the only answer it
                        // reports.
                        listener.onDialogPositiveClick(NbbDialogFragment.this);
                    }
                })
                .create();
    }
}
