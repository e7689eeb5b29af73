/*
 * Holds an ordered list of kart program instructions, each an opcode with a small signed operand,
 * and moves it between three forms. It writes and reads XML files in app-private storage (save,
 * load, availableSequences), string arrays in a Bundle (saveToBundle, loadFromBundle), and 16-bit
 * words for the kart's VM (getKartVMInstructions). Every path that adds an instruction goes
 * through isValid, so an invalid instruction is dropped without an error. The Builder appends
 * instructions with its inputs bounded to what the 12-bit operand field holds, and build hands
 * over the finished sequence while starting a new empty one.
 */
package ch.sysatec.kart;

import android.content.Context;
import android.os.Bundle;

import ch.sysatec.kart.utils.Limits;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KartSequence {
    private final List<Instruction> instructions = new LinkedList<>();

    public static Builder Builder() {
        return new Builder();
    }

    public int size() {
        return instructions.size();
    }

    /**
     * Returns null rather than throwing for an index outside 0..size-1.
     */
    public Instruction getInstruction(int index) {
        if (index >= 0 && index < instructions.size())
            return instructions.get(index);
        else
            return null;
    }

    public void addInstruction(Instruction.OpCode opCode, short operand) {
        addInstruction(new Instruction(opCode, operand));
    }

    public void addInstruction(Instruction instruction) {
        if (instruction != null && instruction.isValid())
            instructions.add(instruction);
    }

    public void insertInstruction(int pos, Instruction.OpCode opCode, short operand) {
        insertInstruction(pos, new Instruction(opCode, operand));
    }

    /**
     * An invalid instruction is dropped, but a valid one at a position below 0 or above size makes
     * LinkedList.add throw IndexOutOfBoundsException.
     */
    public void insertInstruction(int pos, Instruction instruction) {
        if (instruction != null && instruction.isValid())
            instructions.add(pos, instruction);
    }

    public void removeInstruction(int pos) {
        if (pos >= 0 && pos < instructions.size())
            instructions.remove(pos);
    }

    /**
     * Writes the opening KartSequence tag, one indented Instruction tag per line, then the closing
     * tag to the app-private file filename.kartseq, replacing any earlier content. The finally
     * block closes the stream even if a write fails, and getBytes uses the platform default
     * charset.
     */
    public void save(String filename, Context context) throws IOException {
        FileOutputStream fos = context.openFileOutput(filename + ".kartseq", Context.MODE_PRIVATE);
        try {
            fos.write("<KartSequence>\n".getBytes());

            for (Instruction ins : instructions)
                fos.write(("    " + ins.toXmlTag() + "\n").getBytes());

            fos.write("</KartSequence>\n".getBytes());
        } finally {
            fos.close();
        }
    }

    /**
     * Reads filename.kartseq back with a pull parser and creates an instruction from each
     * Instruction start tag once both its opcode and operand attributes have been seen; other tags
     * are skipped. An unknown opcode name becomes an IOException, while a non-numeric operand
     * surfaces as the unchecked NumberFormatException from Short.parseShort. Instructions that
     * fail isValid are dropped by addInstruction.
     */
    public static KartSequence load(String filename, Context context) throws IOException, XmlPullParserException {
        KartSequence sequence = new KartSequence();
        FileInputStream fis = context.openFileInput(filename + ".kartseq");

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(fis, null);

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("Instruction".equals(parser.getName())) {
                        Instruction.OpCode opCode = null;
                        Short operand = null;

                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if ("opcode".equals(parser.getAttributeName(i))) {
                                try {
                                    opCode = Instruction.OpCode.valueOf(parser.getAttributeValue(i));
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    throw new IOException("Invalid opcode: " + parser.getAttributeValue(i));
                                }
                            } else if ("operand".equals(parser.getAttributeName(i))) {
                                operand = Short.parseShort(parser.getAttributeValue(i));
                            }

                            if (opCode != null && operand != null)
                                sequence.addInstruction(opCode, operand);
                        }
                    }
                }

                eventType = parser.next();
            }

            return sequence;
        } finally {
            fis.close();
        }
    }

    /**
     * Lists the app files ending in .kartseq and strips that suffix, giving names that load
     * accepts directly; for example, lap.kartseq becomes lap.
     */
    public static String[] availableSequences(Context context) {
        String[] sequences = context.getFilesDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".kartseq");
            }
        });

        for (int i = 0; i < sequences.length; i++) {
            sequences[i] = sequences[i].replace(".kartseq", "");
        }

        return sequences;
    }

    /**
     * Stores each instruction in its toString form, for example SET_SPEED:5, under the key
     * sequence; loadFromBundle reverses this.
     */
    public void saveToBundle(Bundle bundle) {
        String[] sequenceStrings = new String[instructions.size()];
        for (int i = 0; i < instructions.size(); i++)
            sequenceStrings[i] = instructions.get(i).toString();

        bundle.putStringArray("sequence", sequenceStrings);
    }

    /**
     * A null bundle or a missing key gives an empty sequence, and strings that fail to parse or
     * validate are skipped.
     */
    public static KartSequence loadFromBundle(Bundle bundle) {
        KartSequence sequence = new KartSequence();

        if (bundle != null) {
            String[] sequenceStrings = bundle.getStringArray("sequence");

            if (sequenceStrings != null) {
                for (String sequenceString : sequenceStrings) {
                    Instruction ins = Instruction.fromString(sequenceString);
                    if (ins != null && ins.isValid())
                        sequence.addInstruction(ins);
                }
            }
        }

        return sequence;
    }

    int[] getKartVMInstructions() {
        int[] instructions = new int[this.instructions.size()];
        for (int ins = 0; ins < instructions.length; ins++)
            instructions[ins] = this.instructions.get(ins).getKartVMInstruction();

        return instructions;
    }

    public static class Instruction {
        private final OpCode opCode;
        private short operand;

        public Instruction(OpCode opCode, short operand) {
            this.opCode = opCode;
            this.operand = operand;
        }

        /**
         * Valid means a non-null opcode and an operand from -15 up to 4095, the top of the 12-bit
         * field.
         */
        boolean isValid() {
            return !(opCode == null || operand < -0b1111 || operand >= 1 << 12);
        }

        public OpCode getOpCode() {
            return opCode;
        }

        public short getOperand() {
            return operand;
        }

        /**
         * No range check happens here, so a caller changing the operand must keep it within what
         * isValid accepts.
         */
        public void setOperand(short operand) {
            this.operand = operand;
        }

        /**
         * Places the 4-bit opcode in bits 12 to 15 and the operand's low 12 bits below it, so
         * negative operands appear in two's complement. Example: SET_ANGLE with 300 gives 0x2000 |
         * 0x12C = 0x212C, and an operand of -5 contributes 0xFFB.
         */
        int getKartVMInstruction() {
            int i = (opCode.toByte() << 12);
            i |= (operand & 0xFFF);

            return i;
        }

        public String toXmlTag() {
            return String.format("<Instruction opcode=\"%s\" operand=\"%s\"/>", opCode.toString(), operand);
        }

        @Override
        public String toString() {
            // Locale.ENGLISH keeps the number in ASCII digits, so fromString can parse it whatever
            // the device locale.
            return String.format(Locale.ENGLISH, "%s:%d", opCode.toString(), operand);
        }

        /**
         * Only the two-token form OPCODE:operand yields an instruction; every other input,
         * including three tokens, returns null. NumberFormatException is an
         * IllegalArgumentException, so a bad number is caught by the same handler as a bad opcode
         * name.
         */
        public static Instruction fromString(String s) {
            if (s != null) {
                String[] tokens = s.split(":");

                if (tokens.length == 2) {
                    try {
                        OpCode opC = OpCode.valueOf(tokens[0]);
                        short op = Short.parseShort(tokens[1]);

                        return new Instruction(opC, op);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }
                } else if (tokens.length == 3) {
                    OpCode opC;
                    try {
                        opC = OpCode.valueOf(tokens[0]);
                    } catch (IllegalArgumentException e) {
                        return null;
                    }

                    if (opC == OpCode.MODIFY_REGISTER) {

                    }

                    return null;
                }
            }

            return null;
        }

        /**
         * Each code fits in four bits, because getKartVMInstruction shifts it into the top nibble
         * of the word.
         */
        public enum OpCode {
            NOP((byte) 0x00),
            SET_SPEED((byte) 0x01),
            SET_ANGLE((byte) 0x02),
            DRIVE_LEDS((byte) 0x03),
            SET_LED((byte) 0x04),
            CLEAR_LED((byte) 0x05),
            RUN_DISTANCE((byte) 0x08),
            RUN_FOR((byte) 0x09),
            MODIFY_REGISTER((byte) 0x0D),
            GOTO_IF_REG_NZ((byte) 0x0E),
            END((byte) 0x0F);

            private final byte opCode;

            OpCode(byte opCode) {
                this.opCode = opCode;
            }

            public byte toByte() {
                return opCode;
            }
        }
    }

    /**
     * Each method appends one instruction and returns this for chaining.
     */
    public static class Builder {
        private KartSequence sequenceToConstruct = new KartSequence();

        private Builder() {
        }

        public Builder nop() {
            sequenceToConstruct.addInstruction(Instruction.OpCode.NOP, (short) 0);
            return this;
        }

        public Builder drive(int speed) {
            // Speed is limited to the range between Kart.MINIMAL_SPEED and Kart.MAXIMAL_SPEED
            // before the short cast.
            speed = Limits.limit(speed, Kart.MINIMAL_SPEED, Kart.MAXIMAL_SPEED).intValue();
            sequenceToConstruct.addInstruction(Instruction.OpCode.SET_SPEED, (short) speed);
            return this;
        }

        public Builder steer(int position) {
            position = Limits.limit(position, 0, (1 << 12) - 1).intValue();
            sequenceToConstruct.addInstruction(Instruction.OpCode.SET_ANGLE, (short) position);
            return this;
        }

        public Builder outputs(int bitmap) {
            // Only the low four bits are kept, one per output; for example, 0x1A becomes 0xA.
            sequenceToConstruct.addInstruction(Instruction.OpCode.DRIVE_LEDS, (short) (bitmap & 0b1111));
            return this;
        }

        public Builder ledOn(int output) {
            if (output < 0 || output >= 4)
                throw new IndexOutOfBoundsException("There are only four LEDs/outputs on the kart (0-3)");

            sequenceToConstruct.addInstruction(Instruction.OpCode.SET_LED, (short) output);
            return this;
        }

        public Builder ledOff(int output) {
            if (output < 0 || output >= 4)
                throw new IndexOutOfBoundsException("There are only four LEDs/outputs on the kart (0-3)");

            sequenceToConstruct.addInstruction(Instruction.OpCode.CLEAR_LED, (short) output);
            return this;
        }

        public Builder travel(int distance) {
            distance = Limits.limit(distance, 0, (1 << 12) - 1).intValue();
            sequenceToConstruct.addInstruction(Instruction.OpCode.RUN_DISTANCE, (short) distance);
            return this;
        }

        public Builder during(int ms) {
            // The operand counts 10 ms steps, so ms is limited to 0..40950 and divided with
            // truncation: 1234 ms becomes 123 steps, that is 1230 ms.
            ms = Limits.limit(ms, 0, 10 * ((1 << 12) - 1)).intValue();
            sequenceToConstruct.addInstruction(Instruction.OpCode.RUN_FOR, (short) (ms / 10));
            return this;
        }

        public Builder jump(int destination) {
            // The destination must index an instruction already added, whose index is below the
            // one this jump will get, so a jump can only target an earlier step of the sequence
            // being built.
            if (destination < 0 || destination >= sequenceToConstruct.size())
                throw new IndexOutOfBoundsException("Jump destination is outside sequence!");

            sequenceToConstruct.addInstruction(Instruction.OpCode.GOTO_IF_REG_NZ, (short) destination);
            return this;
        }

        public KartSequence build() {
            // The built sequence is handed over and the Builder starts fresh, so later calls do
            // not change a sequence already returned.
            KartSequence newSequence = sequenceToConstruct;
            sequenceToConstruct = new KartSequence();
            return newSequence;
        }

        public int sequenceSize() {
            return sequenceToConstruct.size();
        }
    }
}
