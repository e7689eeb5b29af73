/*
 * Lets the user build, edit, store and run a kart instruction sequence from a list screen. A
 * SequenceListAdapter holds the instructions and backs the ListView. Each add button appends an
 * instruction with a default operand and opens an editor dialog chosen by its opcode. Each editor
 * writes the operand back into the shared Instruction object when its dialog is dismissed, then
 * refreshes the list. Long-pressing a row removes it and starts a drag that carries the
 * instruction as text; the list's drag listener parses that text and reinserts the instruction
 * where it is dropped. The options menu plays the sequence on the inherited kart behind a busy
 * dialog, saves or loads named sequences, and the adapter contents are kept across state saving
 * through a Bundle.
 */
package ch.sysatec.kart.sequencer;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.sysatec.kart.AbstractKartControlActivity;
import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartSequence;
import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Of the kart listener callbacks implemented at the bottom, only sequence completion changes
 * anything on this screen.
 */
public class SequencerActivity extends AbstractKartControlActivity {

    /** The adapter for the sequence list view. */
    private SequenceListAdapter sequenceListAdapter;

    /** The dialog to show when running a sequence. */
    private AlertDialog busyDialog;

    /**
     * Builds the screen in one pass. The adapter must exist before the ListView and every listener
     * that uses it. busyDialog is created here because playSequence and sequenceCompleted use it
     * directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Sequencer");
        setContentView(R.layout.sequencer_layout);

        // Create the adapter for the list view and populate with initial instructions.
        sequenceListAdapter = new SequenceListAdapter(this);
        // Restores the sequence from saved state when the activity is recreated;
        // onRestoreInstanceState later loads the same bundle again.
        sequenceListAdapter.loadSequenceFromBundle(savedInstanceState);

        // Link the adapter to the ListView.
        final ListView listView = (ListView) findViewById(R.id.sequenceListView);
        listView.setAdapter(sequenceListAdapter);

        // Register callback to edit an instruction when clicking on a list element.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Instruction instruction = sequenceListAdapter.getInstruction(position);

                // A position with no instruction opens no editor.
                if (instruction != null)
                    editInstruction(instruction);
            }
        });

        // Register callback to delete and drag an instruction if the user holds its item.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The instruction is read before it is removed so that its text can still travel
                // in the drag data after its row is gone.
                Instruction instruction = sequenceListAdapter.getInstruction(position);

                // Delete the instruction and refresh the list.
                sequenceListAdapter.removeInstruction(position);
                // The row disappears at once; the instruction only comes back into the list when
                // the drop handler reinserts it.
                sequenceListAdapter.notifyDataSetChanged();

                // Setup drag data.
                ClipData.Item item = new ClipData.Item(instruction.toString());

                // The clip label is the Instruction class name. The drag listener accepts only a
                // drag that has this label and a plain text MIME type, so drags from other sources
                // are refused at DRAG_STARTED.
                ClipData dragData = new ClipData(Instruction.class.getCanonicalName(), new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
                View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);

                // No local state is passed, so the drop handler rebuilds the instruction only from
                // the clip text through Instruction.fromString.
                listView.startDrag(dragData,  // the data to be dragged
                        myShadow,             // the drag shadow builder
                        null,                   // no need to use local data
                        0                       // flags (not currently used, set to 0)
                );
                return true;
            }
        });

        // Register drag listener to re-insert in the sequence the dropped instruction.
        listView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                boolean result;

                // The framework uses only the results of DRAG_STARTED and DROP; the values
                // returned for the other actions have no effect.
                switch(dragEvent.getAction()) {
                    // Returning false here tells the framework that this view wants no further
                    // events for this drag, the drop included.
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Determines if this View can accept the dragged data
                        ClipDescription description = dragEvent.getClipDescription();
                        if (description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
                                Instruction.class.getCanonicalName().equals(description.getLabel())) {
                            result = true;
                        }  else {
                            result = false;
                        }
                        break;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        result = false;
                        break;

                    case DragEvent.ACTION_DRAG_LOCATION:
                        // Ignore the event.
                        result = true;
                        break;

                    case DragEvent.ACTION_DRAG_EXITED:
                        result = false;
                        break;

                    // result starts false and becomes true once the instruction is inserted or
                    // appended; this value is reported back to the drag as the drop result.
                    case DragEvent.ACTION_DROP:
                        // Gets the item containing the dragged data
                        result = false;
                        ClipData clipData = dragEvent.getClipData();

                        // Only a clip with exactly one item, as built by the long-click handler,
                        // is handled.
                        if (clipData != null && clipData.getItemCount() == 1) {
                            ClipData.Item item = clipData.getItemAt(0);

                            if (item != null) {
                                // A text that does not parse gives null and is ignored, so nothing
                                // is inserted.
                                Instruction instruction = Instruction.fromString(item.getText().toString());

                                // Only treat dropped instructions if they are not null.
                                if (instruction != null) {
                                    // Use the y position of the drop to insert the instruction in the list.
                                    for (int i = 0; i < sequenceListAdapter.getCount(); i++) {
                                        // Children are indexed from the first visible row, so
                                        // child i stands for adapter position
                                        // getFirstVisiblePosition() + i.
                                        View itemView = listView.getChildAt(i);

                                        // We have visible List View Items.
                                        if (itemView != null && itemView.getVisibility() == View.VISIBLE) {
                                            // The drop y is relative to the list view, which is
                                            // the same frame as the child's top and bottom.
                                            int dropYPosition = (int) dragEvent.getY();

                                            // Insert before the item whose vertical span contains the drop position.
                                            if (itemView.getBottom() > dropYPosition) {
                                                // Both bounds are strict. A drop exactly on the
                                                // border between two rows satisfies neither row and
                                                // falls through to the append at the end.
                                                if (itemView.getTop() < dropYPosition) {
                                                    // Worked example: if the first visible position is 3
                                                    // and the rows span 0–100 and 100–200, a drop at y
                                                    // 150 matches child 1 and inserts at position 4,
                                                    // pushing the old item 4 down.
                                                    sequenceListAdapter.insertInstruction(listView.getFirstVisiblePosition() + i, instruction);
                                                    result = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Add at end of the sequence if was not applied given the y position.
                                    if (!result) {
                                        // Drops below the last row, or onto an empty list, put the
                                        // instruction at the end of the sequence.
                                        sequenceListAdapter.addInstruction(instruction);
                                        result = true;
                                    }
                                }
                            }
                        }


                        break;

                    case DragEvent.ACTION_DRAG_ENDED:
                        result = false;
                        break;

                    default: //unknown case
                        result = false;
                        break;
                }

                return result;
            }
        });

        // Register drive instruction adding button listener.
        findViewById(R.id.set_drive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // addInstruction returns the index of the new instruction, which is used to open
                // the editor on it; speed starts at 0.
                int index = sequenceListAdapter.addInstruction(Instruction.OpCode.SET_SPEED, (short) 0);
                // The scroll is posted so that it runs after the list has taken in the adapter
                // change and its count includes the new row.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(listView.getCount() - 1);
                    }
                });

                // The editor opens straight away, so the new instruction is configured as soon as
                // it is added.
                editInstruction(sequenceListAdapter.getInstruction(index));
            }
        });

        // Register set angle instruction adding button listener.
        findViewById(R.id.set_angle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = sequenceListAdapter.addInstruction(Instruction.OpCode.SET_ANGLE, (short) 0);
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(listView.getCount() - 1);
                    }
                });

                editInstruction(sequenceListAdapter.getInstruction(index));
            }
        });

        // Register drive leds instruction adding button listener.
        findViewById(R.id.drive_leds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = sequenceListAdapter.addInstruction(Instruction.OpCode.DRIVE_LEDS, (short) 0);
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(listView.getCount() - 1);
                    }
                });

                editInstruction(sequenceListAdapter.getInstruction(index));
            }
        });

        // Register set led instruction adding button listener.
        findViewById(R.id.set_led).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LED instructions start with operand 1, the bit of the first LED, which matches
                // the radio button the editor checks for that value.
                int index = sequenceListAdapter.addInstruction(Instruction.OpCode.SET_LED, (short) 1);
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(listView.getCount() - 1);
                    }
                });

                editInstruction(sequenceListAdapter.getInstruction(index));
            }
        });

        // Register clear led instruction adding button listener.
        findViewById(R.id.clear_led).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same default as SET_LED, so a new clear-LED instruction targets the first LED
                // until edited.
                int index = sequenceListAdapter.addInstruction(Instruction.OpCode.CLEAR_LED, (short) 1);
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(listView.getCount() - 1);
                    }
                });

                editInstruction(sequenceListAdapter.getInstruction(index));
            }
        });

        // Register run distance instruction adding button listener.
        findViewById(R.id.run_distance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = sequenceListAdapter.addInstruction(Instruction.OpCode.RUN_DISTANCE, (short) 0);
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(listView.getCount() - 1);
                    }
                });

                editInstruction(sequenceListAdapter.getInstruction(index));
            }
        });

        // Register run for instruction adding button listener.
        findViewById(R.id.run_for).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = sequenceListAdapter.addInstruction(Instruction.OpCode.RUN_FOR, (short) 0);
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(listView.getCount() - 1);
                    }
                });

                editInstruction(sequenceListAdapter.getInstruction(index));
            }
        });

        // Register goto instruction adding button listener.
        findViewById(R.id.goto_).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The jump target starts at sequence position 0 and is set in the value editor.
                int index = sequenceListAdapter.addInstruction(Instruction.OpCode.GOTO_IF_REG_NZ, (short) 0);
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(listView.getCount() - 1);
                    }
                });

                editInstruction(sequenceListAdapter.getInstruction(index));
            }
        });

        // Create the dialog shown while a sequence is running.
        View busyLayoutView = getLayoutInflater().inflate(R.layout.sequencer_busy_layout, null);
        // setCancelable(false) stops back presses and outside touches from closing the dialog, so
        // it stays until the stop button or sequenceCompleted closes it.
        busyDialog = new AlertDialog.Builder(this).setView(busyLayoutView).setCancelable(false).create();

        // Register callback for the stop sequence button in the busy dialog.
        busyLayoutView.findViewById(R.id.btStopSequence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The kart is told to stop before the dialog closes; if sequenceCompleted still
                // arrives afterwards, it finds the dialog hidden and does nothing.
                kart.cancelRunningSequence();
                busyDialog.cancel();
            }
        });
    }

    // Load instructions on state restore.
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so the adapter already exists; it reloads the same bundle that
        // onCreate read.
        sequenceListAdapter.loadSequenceFromBundle(savedInstanceState);
    }

    // Save instructions on state saving.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The instructions are written after the superclass state, into the same outState bundle
        // that onCreate and onRestoreInstanceState read back.
        sequenceListAdapter.saveSequenceToBundle(outState);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sequencer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Every menu item, known or not, is reported as handled because the method always returns
        // true.
        if (id == R.id.menu_play) {
            playSequence();
        } else if (id == R.id.menu_save) {
            saveSequence();
        } else if (id == R.id.menu_load) {
            loadSequence();
        }

        return true;
    }

    private void playSequence() {
        // The dialog is shown before the run starts, so it is already up when the kart reports
        // completion.
        busyDialog.show();
        // kart is inherited from AbstractKartControlActivity; the adapter drives the run and
        // completion returns through sequenceCompleted.
        sequenceListAdapter.run(kart);
    }

    private void saveSequence() {
        final EditText sequenceName = new EditText(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Choose Name for Sequence...")
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            // The typed name is passed exactly as entered; a failure from the
                            // adapter is shown to the user instead of closing silently.
                            sequenceListAdapter.saveSequence(sequenceName.getText().toString(), SequencerActivity.this);
                        } catch (IOException | IllegalArgumentException e) {
                            e.printStackTrace();
                            Toast.makeText(SequencerActivity.this, "Sequence not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null).create();

        // 25 dp is converted to pixels using the screen density; at density 2.0 this gives 50 px
        // of left and right padding around the name field.
        final float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (25*scale);

        dialog.setView(sequenceName, dpAsPixels, 0, dpAsPixels, 0);
        // Forces the keyboard open so the user can type the name without first tapping the field.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.show();
    }

    private void loadSequence() {
        // Lists the names of stored sequences, which become the dialog's choices.
        final String[] sequenceFiles = KartSequence.availableSequences(this);

        // With no stored sequence, no selection dialog is built and a toast is shown instead.
        if (sequenceFiles.length >= 1) {
            new AlertDialog.Builder(this)
                    .setTitle("Select Sequence...")
                    .setItems(sequenceFiles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                // which is the index of the tapped entry, so it picks the matching
                                // name from the same array shown in the dialog.
                                sequenceListAdapter.loadSequence(sequenceFiles[which], SequencerActivity.this);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(SequencerActivity.this, "Sequence not loaded: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                                Toast.makeText(SequencerActivity.this, "Sequence not loaded: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }

                    }).create().show();
        } else {
            Toast.makeText(this, "No sequence found !", Toast.LENGTH_LONG).show();
        }
    }

    // Edit instruction depending on its opcode.
    private void editInstruction(Instruction instruction) {
        // Picks an editor by opcode; an opcode not listed here opens nothing.
        switch (instruction.getOpCode()) {
            case SET_SPEED:
                editSetSpeedInstruction(instruction);
                break;

            case SET_ANGLE:
            case RUN_DISTANCE:
            case RUN_FOR:
            case GOTO_IF_REG_NZ:
                editValueInstruction(instruction);
                break;

            case DRIVE_LEDS:
                editDriveLedsInstruction(instruction);
                break;

            case SET_LED:
            case CLEAR_LED:
                editSetClearLedInstruction(instruction);
                break;

            case MODIFY_REGISTER:
                editRegisterInstruction(instruction);
                break;
        }
    }

    /**
     * The operand is written only when the dialog is dismissed. Dragging the bar updates just the
     * text display, and releasing it closes the dialog.
     */
    private void editSetSpeedInstruction(final Instruction instruction) {
        View layout = getLayoutInflater().inflate(R.layout.sequencer_edit_set_speed_layout, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();

        // Add a seekbar from -15 to 15 to set speed.
        final TextView setSpeedDisplay = (TextView) layout.findViewById(R.id.set_speed_display);
        setSpeedDisplay.setText(String.valueOf(instruction.getOperand()));

        final SeekBar setSpeedControl = (SeekBar) layout.findViewById(R.id.set_speed_seekbar);
        // The seek bar works only in non-negative progress, so the operand is shifted by
        // Kart.MAXIMAL_SPEED: with M for that constant, operand -M maps to progress 0, 0 maps to M
        // and M maps to 2M.
        setSpeedControl.setProgress(instruction.getOperand() + Kart.MAXIMAL_SPEED);
        setSpeedControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Undoes the shift for display; for example, progress 0 shows -M.
                short speed = (short)(i - Kart.MAXIMAL_SPEED);
                setSpeedDisplay.setText(String.valueOf(speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Releasing the bar closes the dialog, and the dismiss listener then stores the value.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // When the seek bar is released, automatically dismiss the dialog for quick editing.
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // This runs on every kind of dismissal, so the bar's current position is always
                // stored, whether the user released the bar or closed the dialog another way.
                instruction.setOperand((short) (setSpeedControl.getProgress() - Kart.MAXIMAL_SPEED));
                sequenceListAdapter.notifyDataSetChanged();
            }
        });

        dialog.show();
    }

    private void editValueInstruction(final Instruction instruction) {
        View layout = getLayoutInflater().inflate(R.layout.sequencer_edit_set_value_layout, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();

        // SET_ANGLE keeps the label text from the layout; the other opcodes replace it.
        TextView text = (TextView) layout.findViewById(R.id.text);

        switch (instruction.getOpCode())
        {
            case SET_ANGLE:
                break;

            case RUN_DISTANCE:
                text.setText("Run distance (pulses):");
                break;

            case RUN_FOR:
                text.setText("Run for (milliseconds):");
                break;

            case GOTO_IF_REG_NZ:
                text.setText("Goto sequence position:");
                break;
        }

        final EditText setValueControl = (EditText) layout.findViewById(R.id.set_angle_textedit);

        // RUN_FOR operands are kept in tens of milliseconds, so an operand of 25 is shown as 250.
        if (instruction.getOpCode() == Instruction.OpCode.RUN_FOR)
            setValueControl.setText(String.valueOf(instruction.getOperand() * 10));
        else
            setValueControl.setText(String.valueOf(instruction.getOperand()));

        // Select the whole text in the edit text field on every mouse/finger click.
        setValueControl.setSelectAllOnFocus(true);

        // Dismiss dialog when pressing on OK button in keyboard.
        setValueControl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action closes the dialog; other editor actions are left to the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Keep the previous operand if the entered text is not a valid number.
                try {
                    if (instruction.getOpCode() == Instruction.OpCode.RUN_FOR)
                        instruction.setOperand((short)(Integer.parseInt(setValueControl.getText().toString()) / 10));
                    else
                        instruction.setOperand(Short.parseShort(setValueControl.getText().toString()));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // The list is refreshed even when parsing failed, so it always shows the operand
                // the instruction now holds.
                sequenceListAdapter.notifyDataSetChanged();
            }
        });

        // Opens the keyboard at once so the number can be typed without tapping the field.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.show();
    }

    private void editDriveLedsInstruction(final Instruction instruction)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.sequencer_edit_drive_leds_layout, null);
        builder.setView(layout);
        AlertDialog dialog = builder.create();

        final CheckBox led0 = (CheckBox) layout.findViewById(R.id.led0);
        // The operand is a bit mask with one bit per LED: bit value 1 for led0, 2 for led1, 4 for
        // led2 and 8 for led3.
        led0.setChecked((instruction.getOperand() & 1) != 0);

        final CheckBox led1 = (CheckBox) layout.findViewById(R.id.led1);
        led1.setChecked((instruction.getOperand() & 2) != 0);

        final CheckBox led2 = (CheckBox) layout.findViewById(R.id.led2);
        led2.setChecked((instruction.getOperand() & 4) != 0);

        final CheckBox led3 = (CheckBox) layout.findViewById(R.id.led3);
        led3.setChecked((instruction.getOperand() & 8) != 0);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The mask is rebuilt from scratch, so unchecked LEDs clear their bits; with led0
                // and led2 checked, the operand becomes 1 | 4 = 5.
                short operand = 0;

                if (led0.isChecked())
                    operand |= 1;
                if (led1.isChecked())
                    operand |= 2;
                if (led2.isChecked())
                    operand |= 4;
                if (led3.isChecked())
                    operand |= 8;

                // Any bits above value 8 in the old operand are dropped here.
                instruction.setOperand(operand);
                sequenceListAdapter.notifyDataSetChanged();
            }
        });

        dialog.show();
    }

    private void editSetClearLedInstruction(final Instruction instruction)
    {
        View layout = getLayoutInflater().inflate(R.layout.sequencer_edit_set_clear_led_layout, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(layout).create();

        // SET_LED keeps the label from the layout; only CLEAR_LED changes it.
        if (instruction.getOpCode() == Instruction.OpCode.CLEAR_LED) {
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText("Turn LED off:");
        }

        final RadioButton led0 = (RadioButton) layout.findViewById(R.id.led0);
        final RadioButton led1 = (RadioButton) layout.findViewById(R.id.led1);
        final RadioButton led2 = (RadioButton) layout.findViewById(R.id.led2);
        final RadioButton led3 = (RadioButton) layout.findViewById(R.id.led3);

        // Any operand other than 2, 4 or 8 checks led0. For example, an operand of 3 shows led0
        // and is stored as 1 when the dialog is dismissed.
        switch (instruction.getOperand()) {
            case 2:
                led1.setChecked(true);
                break;

            case 4:
                led2.setChecked(true);
                break;

            case 8:
                led3.setChecked(true);
                break;

            default:
                led0.setChecked(true);
                break;
        }

        RadioGroup group = (RadioGroup) layout.findViewById(R.id.led_group);
        // Picking a different LED closes the dialog at once for quick editing; the dismiss
        // listener then stores the choice.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The checked radio button is turned back into the single LED bit it stands for.
                if (led0.isChecked())
                    instruction.setOperand((short) 1);
                else if (led1.isChecked())
                    instruction.setOperand((short) 2);
                else if (led2.isChecked())
                    instruction.setOperand((short) 4);
                else if (led3.isChecked())
                    instruction.setOperand((short) 8);

                sequenceListAdapter.notifyDataSetChanged();
            }
        });

        dialog.show();
    }

    private void editRegisterInstruction(Instruction instruction){
    }

    /**
     * Steering, battery, connection and message callbacks from the kart leave this screen
     * unchanged.
     */
    @Override
    public void steeringPositionChanged(Kart kart, int absolutePosition, float normalizedPosition) {

    }

    @Override
    public void steeringPositionReachedChanged(Kart kart, boolean reached) {

    }

    @Override
    public void batteryVoltageChanged(Kart kart, float level) {

    }

    @Override
    public void connectionStatusChanged(Kart kart, boolean online) {

    }

    @Override
    public void sequenceCompleted(Kart kart) {
        // The isShowing check makes a late completion harmless after the stop button has already
        // cancelled the dialog.
        if(busyDialog.isShowing())
            busyDialog.dismiss();
    }

    @Override
    public void message(Kart kart, String message) {

    }
}
