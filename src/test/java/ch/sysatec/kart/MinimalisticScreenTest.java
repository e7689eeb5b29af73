/*
 * Drives the minimalistic control screen against a KartStandIn using clicks and touches, and
 * checks both the registers the KartStandIn receives and what the screen shows. The Bluetooth
 * connect is held back at first, so the screen can be seen before the kart is online. hold sends
 * one touch event of the given action at (10, 10), which is enough for the press-and-hold steering
 * buttons.
 */
package ch.sysatec.kart;

import static ch.sysatec.kart.Phone.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.sysatec.kart.minimalistic.MinimalisticKartControlActivity;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.KartStandIn;

@RunWith(RobolectricTestRunner.class)
public class MinimalisticScreenTest {

    static void hold(View button, int action) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    @Test
    public void drivesTheKart() throws Exception {
        KartStandIn standIn = new KartStandIn();
        ShadowBluetoothSocket socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(KartStandIn.KART_1)
                .createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // blockConnect keeps the RFCOMM connect pending, so the Faster button stays disabled until
        // unblockConnect lets the link come up.
        socket.blockConnect();
        ActivityController<MinimalisticKartControlActivity> controller =
                Robolectric.buildActivity(MinimalisticKartControlActivity.class, Phone.intentFor(KartStandIn.KART_1)).setup();
        MinimalisticKartControlActivity screen = controller.get();
        assertFalse(screen.findViewById(R.id.FasterButton).isEnabled());
        socket.unblockConnect();
        Phone.synced(screen, standIn);
        assertTrue(screen.findViewById(R.id.FasterButton).isEnabled());
        // A battery level of 0.5, the value ControlScreenTest reads from the same KartStandIn,
        // shows as a percentage with two decimals.
        assertEquals("50.00 %", ((TextView) screen.findViewById(R.id.BatteryVoltage)).getText().toString());

        for (int i = 0; i < 3; i++)
            screen.findViewById(R.id.FasterButton).performClick();
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 3);
        screen.findViewById(R.id.SlowerButton).performClick();
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 2);
        ((CheckBox) screen.findViewById(R.id.Led2)).setChecked(true);
        // Checking Led2 sets only bit 1 of the LEDs register.
        until(() -> standIn.control(KartControlRegister.LEDs) == 0b0010);

        TextView position = screen.findViewById(R.id.PositionTextView);
        // Steering is press-and-hold. Holding Left drives to 0, releasing returns to the 300 rest
        // position, and holding Right drives to 600, with the position text turning green.
        hold(screen.findViewById(R.id.LeftButton), MotionEvent.ACTION_DOWN);
        until(() -> standIn.control(KartControlRegister.SteeringPosition) == 0 && position.getText().toString().equals("0"));
        hold(screen.findViewById(R.id.LeftButton), MotionEvent.ACTION_UP);
        until(() -> standIn.control(KartControlRegister.SteeringPosition) == 300);
        hold(screen.findViewById(R.id.RightButton), MotionEvent.ACTION_DOWN);
        until(() -> standIn.control(KartControlRegister.SteeringPosition) == 600 && position.getText().toString().equals("600"));
        assertEquals(Color.GREEN, position.getCurrentTextColor());
        Phone.close(controller);
    }
}
