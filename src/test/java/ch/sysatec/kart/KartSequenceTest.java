/*
 * Checks KartSequence: saving and loading in app storage and in a Bundle, parsing the text form of
 * an instruction, and how the Builder turns calls into 16-bit kart VM words. From the asserted
 * words, the opcode sits in the top four bits and a 12-bit operand below it, so SET_SPEED -3 is
 * 0x1000 | 0xFFD = 0x1FFD and END is 0xF000. openFiles counts the process's open descriptors, to
 * show that repeated loads, whether they succeed or fail, leave none open.
 */
package ch.sysatec.kart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.KartSequence.Instruction.OpCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KartSequenceTest {

    private static KartSequence sample() {
        return KartSequence.Builder().drive(-3).steer(300).outputs(5).during(1234).jump(0).build();
    }

    private static int openFiles() {
        // This lists /proc/self/fd, so it only works where that Linux directory exists.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void savesAndLoadsInAppStorage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        sample().save("zigzag", context);
        assertTrue(Arrays.asList(KartSequence.availableSequences(context)).contains("zigzag"));
        assertArrayEquals(sample().getKartVMInstructions(), KartSequence.load("zigzag", context).getKartVMInstructions());
        int open = openFiles();
        for (int i = 0; i < 20; i++)
            KartSequence.load("zigzag", context);
        assertEquals(open, openFiles());
    }

    @Test
    public void unknownOpcodeInAFileFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // load takes a bare name: "bad" reads the bad.kartseq file written here.
        try (FileOutputStream out = context.openFileOutput("bad.kartseq", Context.MODE_PRIVATE)) {
            out.write("<KartSequence>\n<Instruction opcode=\"FLY\" operand=\"1\"/>\n</KartSequence>\n".getBytes());
        }
        assertThrows(IOException.class, () -> KartSequence.load("bad", context));
        int open = openFiles();
        for (int i = 0; i < 20; i++)
            assertThrows(IOException.class, () -> KartSequence.load("bad", context));
        assertEquals(open, openFiles());
    }

    @Test
    public void bundleRoundTrip() {
        Bundle bundle = new Bundle();
        sample().saveToBundle(bundle);
        assertArrayEquals(sample().getKartVMInstructions(), KartSequence.loadFromBundle(bundle).getKartVMInstructions());
        // A null bundle gives an empty sequence, not null.
        assertEquals(0, KartSequence.loadFromBundle(null).size());
    }

    @Test
    public void instructionTextAndWords() {
        assertEquals(OpCode.RUN_FOR, Instruction.fromString("RUN_FOR:12").getOpCode());
        // The text form is OPCODE:operand. A missing operand, an unknown opcode, a non-numeric
        // operand or an extra field each give null.
        assertNull(Instruction.fromString("RUN_FOR"));
        assertNull(Instruction.fromString("FLY:1"));
        assertNull(Instruction.fromString("RUN_FOR:x"));
        assertNull(Instruction.fromString("MODIFY_REGISTER:1:2"));
        assertEquals(0x1FFD, new Instruction(OpCode.SET_SPEED, (short) -3).getKartVMInstruction());
        assertEquals(0xF000, new Instruction(OpCode.END, (short) 0).getKartVMInstruction());
    }

    @Test
    public void builderClampsAndChecks() {
        // Out-of-range values are clamped, not rejected. Drive 20 becomes 15 (0x100F) and drive
        // -15 stays 0xFF1. Steer 5000 and -1 become 4095 and 0. during and travel cap at 0xFFF,
        // and outputs 0x15 keeps its low four bits, 5.
        assertArrayEquals(new int[] {0x100F, 0x1FF1, 0x2FFF, 0x2000, 0x3005, 0x9FFF, 0x8FFF},
                KartSequence.Builder().drive(20).drive(-15).steer(5000).steer(-1).outputs(0x15).during(99999).travel(9999).build().getKartVMInstructions());
        // during counts milliseconds in steps of ten: 1234 gives 123 = 0x7B, hence 0x907B.
        assertEquals(0x907B, KartSequence.Builder().during(1234).build().getKartVMInstructions()[0]);
        assertThrows(IndexOutOfBoundsException.class, () -> KartSequence.Builder().ledOn(4));
        assertThrows(IndexOutOfBoundsException.class, () -> KartSequence.Builder().ledOff(-1));
        // A jump must target an instruction already present, so after a single nop, index 1 is out
        // of range.
        assertThrows(IndexOutOfBoundsException.class, () -> KartSequence.Builder().nop().jump(1));
    }
}
