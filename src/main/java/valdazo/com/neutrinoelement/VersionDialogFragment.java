/*
 * Shows a one-button alert whose message is the versionText string formatted with the module
 * version from DISTIData. It reports OK, with this fragment, to the host activity, which must
 * implement NoticeDialogListener because onAttach casts it.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells that the module has one element, so circuit settings are not sent to it.
 */
public class VersionDialogFragment extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
    }

    private NoticeDialogListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (NoticeDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The version is read when the dialog is built, so DISTIData must already hold it; with
        // "DISTI 1.07" the message is versionText formatted with that string.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.versionTitle)
                .setMessage(getString(R.string.versionText, DISTIData.getDISTIVersion()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(VersionDialogFragment.this);
                    }
                })
                .create();
    }
}
