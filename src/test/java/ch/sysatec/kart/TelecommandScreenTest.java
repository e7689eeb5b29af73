package ch.sysatec.kart;

import static ch.sysatec.kart.Phone.until;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ch.sysatec.kart.telecommand.TelecommandActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import standin.KartStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TelecommandScreenTest {

    /** What the view draws: its bitmaps by resource name, then its texts. */
    static String drawn(View view) {
        // A Canvas without a bitmap is enough, since Robolectric's shadow records draw calls
        // instead of rendering pixels.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++)
            texts.append('\n').append(shadow.getDrawnTextEvent(i).text);
        // The bitmaps come first and the texts follow, each after a newline, so the last text
        // drawn can be matched with endsWith.
        return ShadowCanvas.visualize(canvas) + texts;
    }

    static View content(Activity screen) {
        // The first child of the content frame is the screen's own root view.
        return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void touch(View view, int action, float x, float y) {
        // A single pointer at (x, y), with down time, event time and meta state all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void sticksDriveAndTheLedShowsTheBattery() {
        KartStandIn standIn = new KartStandIn();
        // The test expects 24400 mV to show as 60 % with the amber LED.
        standIn.setBatteryMillivolts(24400);
        ActivityController<TelecommandActivity> controller = Phone.open(TelecommandActivity.class, standIn);
        TelecommandActivity screen = controller.get();
        View view = content(screen);
        String drawn = drawn(view);
        assertTrue(drawn, drawn.contains("drawable/telecommand_ledamber") && drawn.endsWith("\n60 %"));

        float density = view.getResources().getDisplayMetrics().density;
        // Stick centres sit 151 dp left and right of the view centre and 156 dp above its bottom,
        // scaled by density; the touches then move 150 pixels away from them.
        float leftX = view.getWidth() / 2f - 151 * density, rightX = view.getWidth() / 2f + 151 * density, y = view.getHeight() - 156 * density;
        touch(view, MotionEvent.ACTION_DOWN, leftX, y - 150);
        // Pushing the left stick up gives a positive speed and pulling it down a negative one;
        // moving toward the right stick then steers above 300.
        until(() -> (short) standIn.control(KartControlRegister.DriveSpeed) > 0);
        touch(view, MotionEvent.ACTION_MOVE, leftX, y + 150);
        until(() -> (short) standIn.control(KartControlRegister.DriveSpeed) < 0);
        touch(view, MotionEvent.ACTION_MOVE, rightX + 150, y);
        until(() -> standIn.control(KartControlRegister.SteeringPosition) > 300);

        // Calls the listener directly with normalized levels: 0.8 shows the green LED, 0.05 the
        // red one.
        screen.batteryVoltageChanged(screen.kart, 0.8f);
        assertTrue(drawn(view).contains("drawable/telecommand_ledgreen"));
        screen.batteryVoltageChanged(screen.kart, 0.05f);
        assertTrue(drawn(view).contains("drawable/telecommand_ledred"));
        Phone.close(controller);
    }
}
