/*
 * Drives the XY joystick screen on the default screen and on a large landscape one: touching near
 * the top-right of the joystick area sends full speed and full steering, and lifting or cancelling
 * the touch stops and centres. Both tests run the same joystickDrives steps, with only the screen
 * configuration differing.
 */
package ch.sysatec.kart;

import static ch.sysatec.kart.Phone.until;
import static ch.sysatec.kart.TelecommandScreenTest.touch;

import android.view.MotionEvent;
import android.widget.ImageView;

import ch.sysatec.kart.xyjoystick.XYJoystickActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.KartStandIn;

@RunWith(RobolectricTestRunner.class)
public class XYJoystickScreenTest {

    /** Touches the joystick area where the user sees it: near its top-right corner, through the image matrix. */
    static void touchTopRight(ImageView view, int action) {
        // The corner in image coordinates, moved 10 units inward on both axes, is mapped to view
        // pixels so both screen sizes hit the same spot.
        float[] point = {2175.9f - 10, 271.4f + 10};
        view.getImageMatrix().mapPoints(point);
        touch(view, action, point[0], point[1]);
    }

    private static void joystickDrives() {
        KartStandIn standIn = new KartStandIn();
        ActivityController<XYJoystickActivity> controller = Phone.open(XYJoystickActivity.class, standIn);
        ImageView view = (ImageView) TelecommandScreenTest.content(controller.get());
        touchTopRight(view, MotionEvent.ACTION_DOWN);
        // Top-right means full forward 15 and full right 600; a lift returns speed 0 and centre
        // 300.
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 15 && standIn.control(KartControlRegister.SteeringPosition) == 600);
        touchTopRight(view, MotionEvent.ACTION_UP);
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 0 && standIn.control(KartControlRegister.SteeringPosition) == 300);
        touchTopRight(view, MotionEvent.ACTION_DOWN);
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 15);
        // A cancelled touch must reset the kart just like a lift.
        touchTopRight(view, MotionEvent.ACTION_CANCEL);
        until(() -> standIn.control(KartControlRegister.DriveSpeed) == 0 && standIn.control(KartControlRegister.SteeringPosition) == 300);
        Phone.close(controller);
    }

    @Test
    public void joystickDrivesOnTheDefaultScreen() {
        joystickDrives();
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void joystickDrivesOnALandscapeScreen() {
        joystickDrives();
    }
}
