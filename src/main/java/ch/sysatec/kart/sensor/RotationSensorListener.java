package ch.sysatec.kart.sensor;

/**
 * Rotation listener
 */
interface RotationSensorListener {
	/**
	 * On the rotation angle changed
	 * @param rotationAngle
	 * @param tiltAngle
	 */
	void onRotationChanged(float rotationAngle, float tiltAngle);
}
