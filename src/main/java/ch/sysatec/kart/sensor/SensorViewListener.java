package ch.sysatec.kart.sensor;

import android.graphics.PointF;

/**
 * Listen to sensors
 */
interface SensorViewListener {
	/**
	 * On the joystick position changed
	 * @param view
	 * @param position
	 */
	void virtualJoystickPositionChanged(SensorView view, PointF position);

	/**
	 * On the menu pushed
	 * @param view
	 */
	void menuRequested(SensorView view);
}
