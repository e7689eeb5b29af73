package ch.sysatec.kart.sequencer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sysatec.kart.Kart;
import ch.sysatec.kart.KartSequence;
import ch.sysatec.kart.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The adapter for the structure that holds the sequence.
 *
 * This class makes it possible to use a ListView to edit the sequence in a friendly SDK like manner.
 */
@SuppressLint("InflateParams")
class SequenceListAdapter extends BaseAdapter {
    /**
     * The sequence itself.
     */
    private KartSequence sequence;

    /**
     * Layout inflater.
     */
    private final LayoutInflater inflater;

    /**
     * Creates a new instance of the adapter.
     * @param activity The activity this adapter is related to.
     */
    public SequenceListAdapter(SequencerActivity activity) {
        // The adapter starts with an empty sequence, so run() returns false until an instruction
        // is added or a sequence is loaded.
        this.sequence = new KartSequence();
        this.inflater = activity.getLayoutInflater();
    }

    /**
     * Returns the number of elements in the list.
     * @return The number of elements in the list.
     */
    @Override
    public int getCount() {
        return this.sequence.size();
    }

    /**
     * Returns the instruction at position.
     * @param i The position in the sequence.
     * @return A Instruction objects with the instruction at position.
     */
    @Override
    public Object getItem(int i) {
        return this.sequence.getInstruction(i);
    }

    /**
     * The id is the row position, so ids are not stable: an insert or remove shifts the id of
     * every row after it.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * This methods is called to turn an instruction at position into a cell to be positioned in the sequence.
     * @param i The instruction position
     * @param view View used as recycler.
     * @param viewGroup ViewGroup parent.
     * @return A view with the cell for the instruction at position i.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SequenceViewCell cell;

        // A null view means there is nothing to recycle, so the row layout is inflated and its
        // child views are looked up once, here.
        if (view == null) {
            // The layout is inflated with no parent; the class-level SuppressLint covers the
            // warning this raises.
            view = this.inflater.inflate(R.layout.sequencer_list_item_layout, null);

            cell = new SequenceViewCell();
            cell.index = (TextView)view.findViewById(R.id.index);
            cell.icon = (ImageView)view.findViewById(R.id.icon);
            cell.opcode = (TextView)view.findViewById(R.id.opcode);
            cell.operand = (TextView)view.findViewById(R.id.operand);

            // The holder is stored in the tag so a recycled row skips findViewById; the else
            // branch below relies on every inflated row having this tag.
            view.setTag(cell);
        } else {
            cell = (SequenceViewCell)view.getTag();
        }

        // The index shown is the zero-based position in the sequence.
        cell.index.setText(String.valueOf(i));

        KartSequence.Instruction instruction = this.sequence.getInstruction(i);
        switch(instruction.getOpCode())
        {
            case NOP:
                cell.icon.setImageResource(R.drawable.ic_sequencer_nop);
                cell.opcode.setText("No operation");
                cell.operand.setText("-");
                break;

            case SET_ANGLE:
                cell.icon.setImageResource(R.drawable.ic_sequencer_set_angle);
                cell.opcode.setText("Set steering angle to:");
                cell.operand.setText(String.valueOf(instruction.getOperand()));
                break;

            case SET_SPEED:
                cell.icon.setImageResource(R.drawable.ic_sequencer_set_speed);
                cell.opcode.setText("Set speed to:");
                cell.operand.setText(String.valueOf(instruction.getOperand()));
                break;

            case DRIVE_LEDS:
                cell.icon.setImageResource(R.drawable.ic_sequencer_drive_leds);
                cell.opcode.setText("Set LED outputs to:");
                String driveLedText = "";
                // Only bits 0 to 3 are shown, LED 0 first; higher bits are ignored. For example,
                // operand 0x05 gives " 1 0 1 0", each value with a leading space.
                for(int led = 0 ; led < 4 ; led++)
                    if((instruction.getOperand() & (1 << led)) != 0)
                        driveLedText += " 1";
                    else
                        driveLedText += " 0";
                cell.operand.setText(driveLedText);
                break;

            case SET_LED:
                cell.icon.setImageResource(R.drawable.ic_sequencer_set_led);
                cell.opcode.setText("Turn LED on:");
                String setLedText = "INVALID";
                // Only a single-bit mask names an LED. Zero or several bits, such as 0x03, leave
                // the text as "INVALID".
                switch(instruction.getOperand())
                {
                    case 0x01: setLedText = "LED 0"; break;
                    case 0x02: setLedText = "LED 1"; break;
                    case 0x04: setLedText = "LED 2"; break;
                    case 0x08: setLedText = "LED 3"; break;
                }
                cell.operand.setText(setLedText);
                break;

            case CLEAR_LED:
                cell.icon.setImageResource(R.drawable.ic_sequencer_clear_led);
                cell.opcode.setText("Turn LED off:");
                String clearLedText = "INVALID";
                // Uses the same single-bit mask rule as SET_LED: anything other than 0x01, 0x02,
                // 0x04 or 0x08 shows "INVALID".
                switch(instruction.getOperand())
                {
                    case 0x01:
                        clearLedText = "LED 0";
                        break;
                    case 0x02:
                        clearLedText = "LED 1";
                        break;
                    case 0x04:
                        clearLedText = "LED 2";
                        break;
                    case 0x08:
                        clearLedText = "LED 3";
                        break;
                }
                cell.operand.setText(clearLedText);
                break;

            case RUN_FOR:
                cell.icon.setImageResource(R.drawable.ic_sequencer_run_for);
                cell.opcode.setText("Run for (milliseconds):");
                // The operand counts units of 10 ms, so an operand of 25 shows "250". The product
                // is computed as an int.
                cell.operand.setText(String.valueOf(instruction.getOperand()*10));
                break;

            case RUN_DISTANCE:
                cell.icon.setImageResource(R.drawable.ic_sequencer_run_distance);
                cell.opcode.setText("Run distance (pulses):");
                cell.operand.setText(String.valueOf(instruction.getOperand()));
                break;

            case GOTO_IF_REG_NZ:
                cell.icon.setImageResource(R.drawable.ic_sequencer_goto);
                cell.opcode.setText("Goto sequence position:");
                cell.operand.setText(String.valueOf(instruction.getOperand()));
                break;

            case MODIFY_REGISTER:
                break;

            // Any opcode without its own case shows its enum name and raw operand.
            default:
                cell.opcode.setText(instruction.getOpCode().toString());
                cell.operand.setText(String.valueOf(instruction.getOperand()));
                break;
        }

        return view;
    }

    /**
     * Returns the instruction at position.
     * @param i Instruction position.
     * @return An Instruction object with the instruction at position.
     */
    public KartSequence.Instruction getInstruction(int i) {
        return this.sequence.getInstruction(i);
    }

    /**
     * Adds a new instruction at the end of the sequence.
     * @param opCode Opcode of the new instruction.
     * @param operand Operand of the new instruction.
     * @return The position of the new instruction in the sequence.
     */
    public int addInstruction(KartSequence.Instruction.OpCode opCode, short operand) {
        this.sequence.addInstruction(opCode, operand);
        // Every change to the sequence must notify the ListView so it asks again for the count and
        // the rows.
        this.notifyDataSetChanged();
        // The new instruction was appended, so its index is size - 1.
        return this.sequence.size()-1;
    }

    public int addInstruction(KartSequence.Instruction instruction) {
        this.sequence.addInstruction(instruction);
        this.notifyDataSetChanged();
        return this.sequence.size()-1;
    }

    /**
     * Inserts a new instruction in the sequence.
     * @param i The position for the insertion.
     * @param instruction The instruction to be added
     */
    public void insertInstruction(int i, KartSequence.Instruction instruction) {
        this.sequence.insertInstruction(i, instruction);
        this.notifyDataSetChanged();
    }

    /**
     * Remove an instruction from the list
     * @param i The position of the instruction to remove
     */
    public void removeInstruction(int i) {
        this.sequence.removeInstruction(i);
        this.notifyDataSetChanged();
    }

    /**
     * Saves the current sequence to a file.
     * @param fileName Name of the sequence file.
     * @param context Current context
     * @throws IOException If the file can't be opened for write.
     */
    public void saveSequence(String fileName, Context context) throws IOException {
        this.sequence.save(fileName, context);
    }

    /**
     * Loads a sequence from a file.
     * @param context Current context
     * @param fileName Name of the file to load
     * @throws IOException If the file can't be opened for read.
     * @throws XmlPullParserException If the sequence is corrupted.
     */
    public void loadSequence(String fileName, Context context) throws IOException, XmlPullParserException {
        // The sequence is replaced only after loading succeeds; if load throws, the current
        // sequence and the list stay unchanged.
        this.sequence = KartSequence.load(fileName, context);
        this.notifyDataSetChanged();
    }

    /**
     * Saves the current sequence into a Bundle for later restore (configuration changes,
     * save/restore activity state).
     * @param bundle Bundle used to save the state of this view.
     */
    public void saveSequenceToBundle(Bundle bundle) {
        this.sequence.saveToBundle(bundle);
    }

    /**
     * Restores a sequence saved with saveSequenceToBundle()
     * @param bundle Bundle used to save the state of this view.
     */
    public void loadSequenceFromBundle(Bundle bundle) {
        // This replaces the whole sequence object, so the list is refreshed just as after a file
        // load.
        this.sequence = KartSequence.loadFromBundle(bundle);
        this.notifyDataSetChanged();
    }

    /**
     * Attempts to run the current sequence loaded in the Kart.
     * @param kart The Kart robot to use to execute the sequence.
     * @return true if the command was sent, false otherwise (empty sequence).
     */
    public boolean run(Kart kart) {
        // An empty sequence is never sent to the kart.
        if(this.sequence.size() > 0) {
            kart.run(this.sequence);
            return true;
        } else {
            return false;
        }
    }
}
