package ch.sysatec.kart.sequencer;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Structure used to hold a cell for the Sequence ListView.
 */
class SequenceViewCell {
    /**
     * These fields are filled once when a row is inflated and reused through the view's tag.
     */
    TextView index;
    ImageView icon;
    TextView opcode;
    TextView operand;
}
