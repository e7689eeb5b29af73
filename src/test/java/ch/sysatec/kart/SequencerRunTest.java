package ch.sysatec.kart;

import static ch.sysatec.kart.Phone.until;
import static ch.sysatec.kart.SequencerEditingTest.add;
import static ch.sysatec.kart.SequencerEditingTest.dismiss;
import static ch.sysatec.kart.SequencerEditingTest.instructions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import ch.sysatec.kart.sequencer.SequencerActivity;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.KartStandIn;

@RunWith(RobolectricTestRunner.class)
public class SequencerRunTest {

    private KartStandIn standIn;
    private ActivityController<SequencerActivity> controller;
    private SequencerActivity screen;

    @Before
    public void open() {
        standIn = new KartStandIn();
        controller = Phone.open(SequencerActivity.class, standIn);
        screen = controller.get();
    }

    @After
    public void close() {
        Phone.close(controller);
    }

    /**
     * Looked up on every call because recreate replaces the activity and its views.
     */
    private ListView list() {
        return screen.findViewById(R.id.sequenceListView);
    }

    /**
     * Depth-first search of a view tree for the first EditText, so the save dialog's field is
     * found without an id; returns null when the tree has none.
     */
    private static EditText nameField(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = nameField(((ViewGroup) view).getChildAt(i));
            if (field != null)
                return field;
        }
        return null;
    }

    private void save(String name) {
        shadowOf(screen).clickMenuItem(R.id.menu_save);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        // If the dialog had no text field, nameField returns null and this line throws
        // NullPointerException.
        nameField(save.getWindow().getDecorView()).setText(name);
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the save result and its toast appear before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog play() {
        shadowOf(screen).clickMenuItem(R.id.menu_play);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void playSendsTheProgramAndTheKartsCompletionClosesTheBusyDialog() {
        Dialog speed = add(screen, R.id.set_drive);
        ((SeekBar) speed.findViewById(R.id.set_speed_seekbar)).setProgress(20);
        dismiss(speed);
        Dialog leds = add(screen, R.id.drive_leds);
        ((CheckBox) leds.findViewById(R.id.led0)).setChecked(true);
        dismiss(leds);

        Dialog busy = play();
        assertTrue(busy.isShowing() && busy.findViewById(R.id.btStopSequence) != null);
        // The busy dialog closes when the kart reports the sequence done; only then is the program
        // checked.
        until(() -> !busy.isShowing());
        assertEquals(List.of(0x1005, 0x3001, 0xF000), standIn.program());
        // The register back at 0 shows the kart no longer runs the sequence.
        until(() -> standIn.control(KartControlRegister.SequenceControlRegister) == 0);
    }

    @Test
    public void stopCancelsAndASecondPlaySendsNothing() {
        Dialog runFor = add(screen, R.id.run_for);
        ((EditText) runFor.findViewById(R.id.set_angle_textedit)).setText("9000");
        dismiss(runFor);
        Dialog busy = play();
        // RUN_FOR 9000 keeps the sequence running long enough for the test to act while the
        // register reads 2.
        until(() -> standIn.control(KartControlRegister.SequenceControlRegister) == 2);
        assertEquals(List.of(0x9384, 0xF000), standIn.program());

        // A second play while the first still runs must not resend: the program stays the two
        // words of the RUN_FOR sequence.
        dismiss(add(screen, R.id.set_drive));
        play();
        until(() -> screen.kart.isSequenceRunning());
        assertEquals(List.of(0x9384, 0xF000), standIn.program());

        busy.findViewById(R.id.btStopSequence).performClick();
        until(() -> !busy.isShowing() && standIn.control(KartControlRegister.SequenceControlRegister) == 0 && !screen.kart.isSequenceRunning());
    }

    @Test
    public void withTheKartGonePlaySendsNothingUntilItIsBack() throws Exception {
        List<Boolean> connected = Phone.connections(screen.kart);
        dismiss(add(screen, R.id.set_drive));
        // After switching off, waits until the listener has recorded the offline status.
        standIn.switchOff();
        until(() -> connected.contains(false));
        Dialog busy = play();
        // Playing offline still shows the busy dialog but starts nothing, and stop closes it at
        // once.
        assertFalse(screen.kart.isSequenceRunning());
        busy.findViewById(R.id.btStopSequence).performClick();
        assertFalse(busy.isShowing());

        controller.pause().resume();
        Phone.synced(screen, standIn);
        play();
        until(() -> !busy.isShowing());
        assertEquals(List.of(0x1000, 0xF000), standIn.program());
    }

    @Test
    public void savesLoadsAndSurvivesRotation() {
        shadowOf(screen).clickMenuItem(R.id.menu_load);
        // Loading before anything was saved only shows a toast.
        assertEquals("No sequence found !", ShadowToast.getTextOfLatestToast());

        dismiss(add(screen, R.id.set_drive));
        dismiss(add(screen, R.id.set_angle));
        save("a/b");
        // A name with a path separator is rejected, and the toast gives the full file name.
        assertEquals("Sequence not saved: File a/b.kartseq contains a path separator", ShadowToast.getTextOfLatestToast());
        File taken = new File(screen.getFilesDir(), "taken.kartseq");
        // A directory with the target file name makes the save fail; the toast names the file.
        assertTrue(taken.mkdirs());
        save("taken");
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Sequence not saved: .*taken.kartseq.*"));
        // Removing the directory lets the next save succeed as laps.
        assertTrue(taken.delete());
        save("laps");

        controller.recreate();
        screen = controller.get();
        Phone.synced(screen, standIn);
        assertEquals(List.of("SET_SPEED:0", "SET_ANGLE:0"), instructions(list()));

        dismiss(add(screen, R.id.goto_));
        shadowOf(screen).clickMenuItem(R.id.menu_load);
        AlertDialog load = (AlertDialog) ShadowDialog.getLatestDialog();
        // The load dialog lists saved names without the .kartseq extension; loading replaces the
        // current rows, dropping the added GOTO.
        assertEquals("laps", load.getListView().getAdapter().getItem(0));
        shadowOf(load).clickOnItem(0);
        assertEquals(List.of("SET_SPEED:0", "SET_ANGLE:0"), instructions(list()));
    }
}
