/*
 * Runs MinimalisticKartControlActivity against a KartStandIn that plays the kart over
 * Robolectric's Bluetooth shadows, and checks the screen's connection lifecycle, its failure
 * handling and its setup dialog. Each test creates a KartStandIn before the activity, then reads
 * back, through control(), the register values that instance received. Waiting goes through until
 * and Phone.synced. Nearly every opened controller is passed to Phone.close at the end.
 * heldAtSteeringZero must be hooked onto the kart before the screen connects, or it misses the
 * first steering reports.
 */
package ch.sysatec.kart;

import static ch.sysatec.kart.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;

import ch.sysatec.kart.minimalistic.MinimalisticKartControlActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.KartStandIn;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {

    /** Records what the kart held in HardwareSettings each time it reported the steering at 0. */
    private static List<Integer> heldAtSteeringZero(Kart kart, KartStandIn standIn) {
        List<Integer> held = new ArrayList<>();
        kart.addStatusRegisterListener((k, register, value) -> {
            // Only a SteeringPosition report of exactly 0 counts, so the list grows by one
            // HardwareSettings value per zero report and ignores every other register and value.
            if (register == KartStatusRegister.SteeringPosition && value == 0)
                held.add(standIn.control(KartControlRegister.HardwareSettings));
        });
        return held;
    }

    @Test
    public void connectsSyncsAndReconnects() {
        KartStandIn standIn = new KartStandIn();
        // Calling create() alone gives a kart object to hook listeners on before start and resume
        // open the link, so the first connect and the first steering report are both recorded.
        ActivityController<MinimalisticKartControlActivity> controller =
                Robolectric.buildActivity(MinimalisticKartControlActivity.class, Phone.intentFor(KartStandIn.KART_1)).create();
        Kart kart = controller.get().kart;
        List<Integer> held = heldAtSteeringZero(kart, standIn);
        List<Boolean> connected = Phone.connections(kart);
        controller.start().resume().visible();
        Phone.synced(controller.get(), standIn);

        // There has been one connect so far. The KartStandIn's battery report reads as level 0.5,
        // and the kart has pushed its drive, steering and update settings, with steering at 300,
        // the rest position seen in MinimalisticScreenTest.
        assertEquals(List.of(true), connected);
        assertEquals(0.5f, kart.getBatteryLevel(), 0f);
        assertEquals(64, standIn.control(KartControlRegister.DrivePwmPeriod));
        assertEquals(100, standIn.control(KartControlRegister.SteeringStepPeriod));
        assertEquals(300, standIn.control(KartControlRegister.SteeringPosition));
        assertEquals(64, standIn.control(KartControlRegister.UpdateInterval));
        // While steering read 0, the kart held HardwareSettings at 0x17. Afterwards it reads 0x07,
        // the value KartHardwareSettings.toInt gives for an empty set.
        assertEquals(List.of(0x17), held);
        assertEquals(0x07, standIn.control(KartControlRegister.HardwareSettings));

        // Pausing drops the link, so connected gains a false. A speed set while paused still
        // reaches the kart after resume, and the steering-zero report repeats once with 0x17.
        controller.pause();
        kart.setDriveSpeed(4);
        controller.resume();
        Phone.synced(controller.get(), standIn);
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 4);
        assertEquals(List.of(0x17, 0x17), held);
        assertEquals(List.of(true, false, true), connected);
        assertFalse(controller.get().isFinishing());
        Phone.close(controller);
    }

    @Test
    public void aFailedSendDoesNotCrashAndTheKartSwitchingOffClosesTheScreen() throws Exception {
        KartStandIn standIn = new KartStandIn();
        ActivityController<MinimalisticKartControlActivity> controller = Phone.open(MinimalisticKartControlActivity.class, standIn);
        // Once the KartStandIn stops listening, the sends below fail. Idling the main looper makes
        // them run, and the only requirement is that nothing throws.
        standIn.stopListening();
        controller.get().kart.setDriveSpeed(3);
        controller.get().kart.setSteeringPosition(100);
        shadowOf(Looper.getMainLooper()).idle();
        Phone.close(controller);

        ActivityController<MinimalisticKartControlActivity> switchedOff = Phone.open(MinimalisticKartControlActivity.class, standIn);
        // Switching the kart off closes the link from the device side. That finishes the screen
        // and shows the transport error as a toast.
        standIn.switchOff();
        until(() -> switchedOff.get().isFinishing());
        assertEquals("Communication error: Transport error: Connection closed by the device", ShadowToast.getTextOfLatestToast());
        Phone.close(switchedOff);
    }

    /** The user turns the pairing down: the request is taken, and the kart stays unbonded. */
    @Implements(BluetoothDevice.class)
    public static class PairingRejected extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected boolean createBond() {
            // Returning true without any change of bond state is what leads to the "Unable to pair
            // with device!" toast expected below.
            return true;
        }
    }

    @Test
    @Config(shadows = PairingRejected.class)
    public void setupFailureOrNoKartClosesTheScreen() {
        // The KartStandIn is created only for its side effects; with the adapter disabled, setup
        // must fail before any pairing.
        new KartStandIn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MinimalisticKartControlActivity> controller =
                Robolectric.buildActivity(MinimalisticKartControlActivity.class, Phone.intentFor(KartStandIn.KART_1)).setup();
        until(() -> controller.get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection setup error: Bluetooth adapter is deactivated"));
        Phone.close(controller);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<MinimalisticKartControlActivity> rejected =
                Robolectric.buildActivity(MinimalisticKartControlActivity.class, Phone.intentFor(KartStandIn.KART_1)).setup();
        until(() -> rejected.get().isFinishing());
        assertEquals("Connection setup error: Unable to pair with device!", ShadowToast.getTextOfLatestToast());
        Phone.close(rejected);

        // An intent without an entity extra is refused during create() itself, so the screen is
        // already finishing without start or resume.
        MinimalisticKartControlActivity noKart = Robolectric.buildActivity(MinimalisticKartControlActivity.class, new Intent()).create().get();
        assertEquals("No Kart entity!", ShadowToast.getTextOfLatestToast());
        assertTrue(noKart.isFinishing());
    }

    @Test
    public void setupDialogReachesTheKartAndIsSavedForIt() {
        KartStandIn standIn = new KartStandIn();
        ActivityController<MinimalisticKartControlActivity> controller = Phone.open(MinimalisticKartControlActivity.class, standIn);
        Kart kart = controller.get().kart;
        // Five clicks raise the drive speed. Setting the max speed to 3 below leaves DriveSpeed at
        // 3.
        for (int i = 0; i < 5; i++)
            controller.get().findViewById(R.id.FasterButton).performClick();
        controller.get().findViewById(R.id.settings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((SeekBar) dialog.findViewById(R.id.driveMaxSpeed)).setProgress(3);
        EditText pwm = dialog.findViewById(R.id.drivePwmPeriod);
        // 70000 is clamped to 65535, as KartSetup.drivePwmPeriod does. Confirming empty text later
        // restores the last accepted value, hence "65535 150".
        pwm.setText("70000");
        pwm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((SeekBar) dialog.findViewById(R.id.steeringMaxPosition)).setProgress(250);
        EditText step = dialog.findViewById(R.id.steeringStepPeriod);
        step.setText("150");
        step.onEditorAction(EditorInfo.IME_ACTION_DONE);
        pwm.setText("");
        pwm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        step.setText("");
        step.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("65535 150", pwm.getText() + " " + step.getText());
        ((Switch) dialog.findViewById(R.id.inverseDriveMotorDirection)).setChecked(true);
        ((Switch) dialog.findViewById(R.id.inverseSteeringDirection)).setChecked(true);
        // With both inverse switches on, HardwareSettings reads 0x04. Adding the end-contact
        // switch takes it to 0x00.
        until(() -> standIn.control(KartControlRegister.HardwareSettings) == 0x04);
        ((Switch) dialog.findViewById(R.id.inverseSteeringEndContactPosition)).setChecked(true);
        until(() -> standIn.control(KartControlRegister.HardwareSettings) == 0x00);
        // DriveSpeed shows the earlier clicks capped at the max speed of 3, and SteeringPosition
        // equals the chosen steering max of 250.
        assertEquals(3, standIn.control(KartControlRegister.DriveSpeed));
        assertEquals(65535, standIn.control(KartControlRegister.DrivePwmPeriod));
        assertEquals(250, standIn.control(KartControlRegister.SteeringPosition));
        assertEquals(150, standIn.control(KartControlRegister.SteeringStepPeriod));

        // The listener is hooked only now, so just the reset's steering-zero reports count. During
        // the reset, HardwareSettings held 0x10.
        List<Integer> held = heldAtSteeringZero(kart, standIn);
        dialog.findViewById(R.id.resetSteering).performClick();
        Phone.synced(controller.get(), standIn);
        assertEquals(List.of(0x10), held);

        // saveDefault stores the setup for this kart, so the reopened screen loads it and pushes
        // the same values to the KartStandIn.
        dialog.findViewById(R.id.saveDefault).performClick();
        Phone.close(controller);
        controller = Phone.open(MinimalisticKartControlActivity.class, standIn);
        assertEquals(65535, controller.get().kart.setup().drivePwmPeriod());
        assertEquals(65535, standIn.control(KartControlRegister.DrivePwmPeriod));
        assertEquals(150, standIn.control(KartControlRegister.SteeringStepPeriod));
        assertEquals(250, standIn.control(KartControlRegister.SteeringPosition));
        assertEquals(0x00, standIn.control(KartControlRegister.HardwareSettings));
        Phone.close(controller);
    }
}
