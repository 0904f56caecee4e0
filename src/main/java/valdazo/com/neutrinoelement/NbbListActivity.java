/*
 * Browses and edits the NBB entries kept in DISTIData.nbbArray, one entry at a time. The name is
 * editable, the device ID is shown and a switch sets the connectable flag. The static index points
 * at the current entry's name slot, with the ID at index + 1 and the flag at index + 2.
 * calculateArray recomputes the count and button states from the array size, then setName, setID
 * and setConnectable fill the views unless listEmpty is set. Name edits and deletes set
 * listModified, and onPause then writes the whole array as JSON to the private file
 * DISTIData.fileName.
 */
package valdazo.com.neutrinoelement;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.nio.charset.Charset;

public class NbbListActivity extends Activity {

    private static final String TAG = "NBB List";

    // NBB array: entries from index 1 on are stored as triples of name, device ID and connectable flag

    private static int index = 0;
    /**
     * Number of entries, taken as listSize / 3. The leading slot adds no entry, so a size of 7
     * gives 2.
     */
    private static int nbbCount = 0;
    /**
     * Array size last read by calculateArray. clickNextNBB uses it to decide when to wrap.
     */
    private static int listSize = 0;

    private EditText nbbNameEditText;
    private Switch connectableSW;

    private TextView deviceString;
    private TextView listCount;

    private Button nextNBBbutton;
    private Button deleteButton;

    private FileOutputStream fileOut;

    private String arrayString = null;

    /**
     * Set only by name edits and deletes, and cleared on each resume and after a write.
     */
    private boolean listModified = false;
    /**
     * While true, the setters leave the views alone and name edits are not stored.
     */
    private boolean listEmpty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nbb_list);

        nbbNameEditText = (EditText) findViewById(R.id.NBB_Name);

        nextNBBbutton = (Button) findViewById(R.id.NextButton);
        deleteButton = (Button) findViewById(R.id.DeleteButton);

        listCount = (TextView) findViewById(R.id.ListCount);
        deviceString = (TextView) findViewById(R.id.ID_String);

        connectableSW = (Switch) findViewById(R.id.ConnectableSW);

        // afterTextChanged also runs when setName or setEmptyList set the text. Loading an entry
        // therefore writes the same name back and marks the list modified.
        nbbNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                setNbbNameOnChange();
            }
        });

        // This also fires when setConnectable changes the switch, rewriting the flag slot with the
        // same value.
        connectableSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // update array
                if (connectableSW.isChecked()) {
                    DISTIData.nbbArray.set((index + 2),getResources().getString(R.string.connYES));
                } else {
                    DISTIData.nbbArray.set((index + 2),getResources().getString(R.string.connNO));
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts at 1, the first entry's name slot, because slot 0 is not part of any entry.
        index = 1;
        listModified = false;

        // Runs before calculateArray, so listEmpty still holds the result of the last visit;
        // calculateArray checks again when the list holds entries.
        checkDelete();
        calculateArray();
        setName();
        setID();
        setConnectable();
    }

    @Override
    protected void onPause(){
        super.onPause();

        if (listModified){
            fileWrite();
            listModified = false;
        }
    }

    private void calculateArray() {
        listSize = DISTIData.nbbArray.size();

        // A size of 1 means only the leading slot remains, so the list is empty. Sizes 0, 2 and 3
        // match neither branch and leave the views as they were.
        if (listSize == 1) {
            setEmptyList();
        }
        else if (DISTIData.nbbArray.size() >= 4) {
            listEmpty = false;
            nextNBBbutton.setClickable(true);
            nextNBBbutton.setAlpha(1f);
            connectableSW.setClickable(true);
            checkDelete();
            nbbCount = listSize / 3;
            // index / 3 + 1 turns the name slot into an entry number: index 1 gives 1 and index 4
            // gives 2. With a size of 7 at index 4, the counter reads "2 of 2".
            listCount.setText(String.format("%s of %s", Integer.toString((index / 3) + 1),
                    Integer.toString(nbbCount)));
        }
    }

    private void setID() {
        if (!listEmpty)
            deviceString.setText(DISTIData.nbbArray.get(index + 1));
    }

    private void setName() {
        if (!listEmpty)
            nbbNameEditText.setText(DISTIData.nbbArray.get(index));
    }

    private void setConnectable() {
        if (!listEmpty)
            connectableSW.setChecked(DISTIData.nbbArray.get(index + 2).equals(getResources().getString(R.string.connYES)));
    }

    private void setNbbNameOnChange() {
        if (!listEmpty){
            String newName = nbbNameEditText.getText().toString();
            // Names over 21 characters turn red and are not stored, so the array keeps the last
            // valid name, yet listModified is still set.
            if (newName.length() > 21) {
                nbbNameEditText.setTextColor(getResources().getColor(R.color.Red));
            }
            else {
                nbbNameEditText.setTextColor(getResources().getColor(R.color.Gold));
                DISTIData.nbbArray.set(index, newName);
            }
            listModified = true;
        }
    }

    public void clickDelete(View v) {
        if (DISTIData.nbbArray.size() >= 4) {
            // Removing at the same index three times takes out name, ID and flag, because later
            // items shift left after each removal.
            for (int i = 0; i < 3; i++) {
                DISTIData.nbbArray.remove(index);
            }

            // If the last entry was deleted, index now points past the end and steps back to the
            // new last entry. For example, with a size of 7 at index 4 the delete leaves 4 items,
            // so index becomes 1. When the array shrinks to 1, calculateArray's setEmptyList
            // resets index to 0 instead.
            if ((index >= DISTIData.nbbArray.size()) && index >= 4)
                index = DISTIData.nbbArray.size() - 3;

            listModified = true;
            calculateArray();
            // After the list empties, nbbCount is 0, so the views keep the empty-list text.
            if (nbbCount >= 1) {
                setName();
                setID();
                setConnectable();
            }
        }
    }

    public void clickNextNBB(View v) {
        // Wraps to the first entry when no full entry follows. With a size of 7, index 4 gives 7
        // >= 7, so index returns to 1.
        if ((index + 3) >= listSize)
            index = 1;
        else
            index += 3;
        calculateArray();
        checkDelete();
        setID();
        setName();
        setConnectable();
    }

    private void checkDelete(){
        // delete is locked while BLE is ready and the list is not empty
        if (DISTIData.isBleReadyFlag() && !listEmpty){
            deleteButton.setClickable(false);
            deleteButton.setAlpha(.5f);
        }
        else {
            deleteButton.setClickable(true);
            deleteButton.setAlpha(1f);
        }
    }

    /**
     * Index 0 makes the setters harmless, but they are skipped anyway while listEmpty is true.
     */
    private void setEmptyList() {
        listEmpty = true;
        index = 0;
        nbbCount = 0;
        listCount.setText(getResources().getString(R.string.emptyList));
        deviceString.setText(getResources().getString(R.string.emptyList));
        nbbNameEditText.setText(getResources().getString(R.string.emptyList));
        nextNBBbutton.setClickable(false);
        nextNBBbutton.setAlpha(.5f);
        deleteButton.setClickable(false);
        deleteButton.setAlpha(.5f);
        // calculateArray makes next and the switch clickable again, and checkDelete delete, once
        // the list holds entries.
        connectableSW.setClickable(false);
    }

    private void fileWrite(){
        if (DISTIData.nbbArray != null) {
            try {

                // convert the list to a JSON string
                arrayString = new Gson().toJson(DISTIData.nbbArray);

                // write string to a text file
                fileOut = openFileOutput(DISTIData.fileName, MODE_PRIVATE);
                // Writes the JSON as UTF-8 bytes, replacing the file's previous contents.
                fileOut.write(arrayString.getBytes(Charset.forName("UTF-8")));
                fileOut.close();
            }
            catch (Exception e) {
                // Any exception during conversion or writing is only printed, and onPause clears
                // listModified either way.
                e.printStackTrace();
            }
        }
    }
}
