package ch.sysatec.kart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Looper;
import android.view.DragEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.sysatec.kart.KartSequence.Instruction;
import ch.sysatec.kart.KartSequence.Instruction.OpCode;
import ch.sysatec.kart.sequencer.SequencerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.KartStandIn;

@RunWith(RobolectricTestRunner.class)
public class SequencerEditingTest {

    private ActivityController<SequencerActivity> controller;
    private SequencerActivity screen;
    private ListView list;

    @Before
    public void open() {
        controller = Phone.open(SequencerActivity.class, new KartStandIn());
        screen = controller.get();
        list = screen.findViewById(R.id.sequenceListView);
    }

    @After
    public void close() {
        Phone.close(controller);
    }

    /**
     * Reads through the adapter, so it also sees rows scrolled out of view, unlike getChildAt.
     */
    static Instruction at(ListView list, int index) {
        return (Instruction) list.getAdapter().getItem(index);
    }

    /**
     * Walks every adapter position, not only laid-out children; two fresh rows give
     * ["SET_SPEED:0", "SET_ANGLE:0"].
     */
    static List<String> instructions(ListView list) {
        List<String> instructions = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            instructions.add(at(list, i).toString());
        return instructions;
    }

    /** Taps an instruction button and returns the editor it opens. */
    static Dialog add(SequencerActivity screen, int button) {
        screen.findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private Dialog tap(int row) {
        // Idles first so the list has laid out its child views; getChildAt(row) is a visible-child
        // index and matches the adapter position only while the list is scrolled to the top.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getChildAt(row), row, row);
        return ShadowDialog.getLatestDialog();
    }

    private static void enter(Dialog editor, String text) {
        EditText field = editor.findViewById(R.id.set_angle_textedit);
        field.setText(text);
        // The Done action is what closes a numeric editor; the assertion checks that before idling
        // lets the list refresh.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(editor.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Closes an editor; its dismiss listener stores the operand. */
    static void dismiss(Dialog editor) {
        editor.dismiss();
        // Idling runs any work the dismissal queued on the main looper before the caller reads the
        // list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DragEvent drag(int action, float y, ClipData data) throws ClassNotFoundException {
        // Builds a DragEvent through the platform's hidden static obtain method, since the class
        // has no public constructor; the parameter types must match that method exactly, which is
        // why two of them are looked up by name and may throw ClassNotFoundException. x is fixed
        // at 10, only y varies, and the ClipData rides along as both description and data.
        return ReflectionHelpers.callStaticMethod(DragEvent.class, "obtain",
                ClassParameter.from(int.class, action), ClassParameter.from(float.class, 10f), ClassParameter.from(float.class, y),
                ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 0f), ClassParameter.from(int.class, 0),
                ClassParameter.from(Object.class, null), ClassParameter.from(ClipDescription.class, data.getDescription()),
                ClassParameter.from(ClipData.class, data), ClassParameter.from(Class.forName("android.view.SurfaceControl"), null),
                ClassParameter.from(Class.forName("com.android.internal.view.IDragAndDropPermissions"), null), ClassParameter.from(boolean.class, false));
    }

    @Test
    public void eachButtonAddsItsInstructionAndOpensItsEditor() {
        // The three arrays are parallel: button i must append an instruction with opCodes[i] at
        // position i and open a dialog holding editors[i]; SET_LED and CLEAR_LED share the radio
        // group, and the four numeric instructions share one text field.
        int[] buttons = {R.id.set_drive, R.id.set_angle, R.id.drive_leds, R.id.set_led, R.id.clear_led, R.id.run_distance, R.id.run_for, R.id.goto_};
        OpCode[] opCodes = {OpCode.SET_SPEED, OpCode.SET_ANGLE, OpCode.DRIVE_LEDS, OpCode.SET_LED, OpCode.CLEAR_LED, OpCode.RUN_DISTANCE, OpCode.RUN_FOR, OpCode.GOTO_IF_REG_NZ};
        int[] editors = {R.id.set_speed_seekbar, R.id.set_angle_textedit, R.id.led0, R.id.led_group, R.id.led_group, R.id.set_angle_textedit, R.id.set_angle_textedit, R.id.set_angle_textedit};
        for (int i = 0; i < buttons.length; i++) {
            Dialog editor = add(screen, buttons[i]);
            assertEquals(i + 1, list.getCount());
            assertEquals(opCodes[i], at(list, i).getOpCode());
            assertTrue(editor.isShowing());
            assertNotNull(editor.findViewById(editors[i]));
            // Dismissing without changes keeps the row, so the count grows by one per button.
            editor.dismiss();
        }
        // Row 4 is the CLEAR_LED row; tapping it reopens the LED editor with the turn-off label.
        assertEquals("Turn LED off:", ((TextView) tap(4).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void editorsSetTheOperands() {
        Dialog editor = add(screen, R.id.set_drive);
        ((SeekBar) editor.findViewById(R.id.set_speed_seekbar)).setProgress(0);
        assertEquals("-15", ((TextView) editor.findViewById(R.id.set_speed_display)).getText().toString());
        dismiss(editor);
        assertEquals(-15, at(list, 0).getOperand());
        // Tapping the row builds a new editor whose seek bar starts from the stored operand, so
        // -15 comes back as progress 0.
        Dialog again = tap(0);
        assertNotSame(editor, again);
        assertEquals(0, ((SeekBar) again.findViewById(R.id.set_speed_seekbar)).getProgress());
        ((SeekBar) again.findViewById(R.id.set_speed_seekbar)).setProgress(30);
        dismiss(again);
        assertEquals(15, at(list, 0).getOperand());

        enter(add(screen, R.id.set_angle), "250");
        enter(add(screen, R.id.run_distance), "77");
        enter(add(screen, R.id.goto_), "1");
        enter(add(screen, R.id.run_for), "1234");
        // RUN_FOR stores the typed value divided by ten with the remainder dropped: 1234 becomes
        // 123, and reopening shows 123 * 10 = "1230".
        assertEquals(List.of("SET_SPEED:15", "SET_ANGLE:250", "RUN_DISTANCE:77", "GOTO_IF_REG_NZ:1", "RUN_FOR:123"), instructions(list));
        Dialog runFor = tap(4);
        assertEquals("1230", ((EditText) runFor.findViewById(R.id.set_angle_textedit)).getText().toString());
        // Text that is not a number still closes the editor but leaves the operand at 123.
        enter(runFor, "soon");
        assertEquals(123, at(list, 4).getOperand());

        Dialog leds = add(screen, R.id.drive_leds);
        ((CheckBox) leds.findViewById(R.id.led0)).setChecked(true);
        ((CheckBox) leds.findViewById(R.id.led2)).setChecked(true);
        dismiss(leds);
        // DRIVE_LEDS stores a bit mask of the checked boxes: led0 (1) plus led2 (4) gives 5.
        assertEquals(5, at(list, 5).getOperand());
        Dialog on = add(screen, R.id.set_led);
        ((RadioButton) on.findViewById(R.id.led2)).setChecked(true);
        // Checking a radio button closes the SET_LED editor at once; led2 is stored as 4 and,
        // below, led3 on CLEAR_LED as 8, one bit per LED.
        assertFalse(on.isShowing());
        ((RadioButton) add(screen, R.id.clear_led).findViewById(R.id.led3)).setChecked(true);
        // Idling lets the CLEAR_LED editor's close and row update land before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DRIVE_LEDS:5", "SET_LED:4", "CLEAR_LED:8"), instructions(list).subList(5, 8));
    }

    @Test
    public void longPressTakesARowOutAndADropPutsItBack() throws Exception {
        for (int button : new int[] {R.id.set_drive, R.id.set_angle, R.id.drive_leds})
            add(screen, button).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the long-click listener directly; the screen takes the row out of the list at
        // once, so only two rows remain.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        assertEquals(List.of("SET_SPEED:0", "SET_ANGLE:0"), instructions(list));
        // The clip mirrors the removed row: its label is the Instruction class name and its single
        // item is the row's text form.
        ClipData data = new ClipData(Instruction.class.getCanonicalName(), new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item("DRIVE_LEDS:0"));
        shadowOf(Looper.getMainLooper()).idle();
        // The list must accept the drag at its start, or it would not receive the drop.
        assertTrue(list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, data)));
        View first = list.getChildAt(0);
        // Dropping at the vertical middle of the first visible row inserts before it, making
        // DRIVE_LEDS the new first row.
        list.dispatchDragEvent(drag(DragEvent.ACTION_DROP, (first.getTop() + first.getBottom()) / 2f, data));
        assertEquals(List.of("DRIVE_LEDS:0", "SET_SPEED:0", "SET_ANGLE:0"), instructions(list));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, data));
        // A drop on the last pixel row, below every child, appends at the end.
        list.dispatchDragEvent(drag(DragEvent.ACTION_DROP, list.getHeight() - 1, data));
        assertEquals(List.of("SET_SPEED:0", "SET_ANGLE:0", "DRIVE_LEDS:0"), instructions(list));

        // Thirty more rows make the list taller than the screen so it can scroll.
        for (int i = 0; i < 30; i++)
            add(screen, R.id.set_angle).dismiss();
        // After scrolling, child 0 is the first visible row at adapter position top, above zero;
        // the drop on it must land at position top, so the drop's y has to be mapped through the
        // scroll offset rather than treated as a plain child index.
        list.setSelection(20);
        shadowOf(Looper.getMainLooper()).idle();
        int top = list.getFirstVisiblePosition();
        assertTrue(top > 0);
        first = list.getChildAt(0);
        list.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED, 0, data));
        list.dispatchDragEvent(drag(DragEvent.ACTION_DROP, (first.getTop() + first.getBottom()) / 2f, data));
        assertEquals("DRIVE_LEDS:0", at(list, top).toString());
    }
}
