package ch.sysatec.kart.xyjoystick;

import android.graphics.PointF;

/**
 * On release the view reports (0,0), so implementations receive the centre position when the
 * finger lifts.
 */
public interface XYJoystickViewListener
{
    /**
     * This callback is called each time the virtual joystick position changes.
     * The position is normalized to (-1, 1) range: (-1,-1) is top left corner, (1,1) is bottom right corner.
     * @param view  The view that captured the change
     * @param pos   The new joystick position
     */
    void virtualJoystickPositionChanged(XYJoystickView view, PointF pos);
}
