/*
 * Holds the kart's tunable parameters with defaults and keeps each inside a fixed range when set.
 * Each setter reports its change to an optional KartSetupListener as a Parameter value and returns
 * this so changes can be chained. apply copies another setup through those same setters, so the
 * listener hears each parameter once. save and load store a setup in SharedPreferences under a
 * caller-chosen name. The update interval is kept in milliseconds but read and set in seconds.
 */
package ch.sysatec.kart;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import ch.sysatec.kart.utils.Limits;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class KartSetup {
    /**
     * Defaults used both for a fresh setup and as fallbacks when a stored key is missing.
     */
    private static final int DefaultDrivePwmPeriod = 64;
    private static final int DefaultDriveMaxSpeed = 15;
    private static final int DefaultSteeringMaxPosition = 600;
    private static final int DefaultSteeringStepPeriod = 100;
    private static final int DefaultSteeringEndSwitchAddress = 4;
    private static final int DefaultUpdateInterval = 64;

    private int drivePwmPeriod = DefaultDrivePwmPeriod;
    private int driveMaxSpeed = DefaultDriveMaxSpeed;
    private int steeringMaxPosition = DefaultSteeringMaxPosition;
    private int steeringStepPeriod = DefaultSteeringStepPeriod;
    private int steeringEndSwitchAddress = DefaultSteeringEndSwitchAddress;

    /**
     * Final and filled in place, so the set returned by hardwareSettings() stays the live one;
     * changes made through it reach no listener.
     */
    private final EnumSet<KartHardwareSettings> hardwareSettings = EnumSet.noneOf(KartHardwareSettings.class);

    private int updateInterval = DefaultUpdateInterval;

    /**
     * Null for setups built with the public constructor, which is why every setter checks it.
     */
    private final KartSetupListener listener;

    public int drivePwmPeriod() {
        return drivePwmPeriod;
    }

    public KartSetup drivePwmPeriod(int drivePwmPeriod) {
        // Limits.limit bounds the period to 1..65535, the unsigned 16-bit range.
        this.drivePwmPeriod = Limits.limit(drivePwmPeriod, 1, (1 << 16) - 1).intValue();

        if (listener != null)
            listener.parameterChanged(Parameter.DrivePwmPeriod);

        return this;
    }

    public int driveMaxSpeed() {
        return driveMaxSpeed;
    }

    public KartSetup driveMaxSpeed(int driveMaxSpeed) {
        this.driveMaxSpeed = Limits.limit(driveMaxSpeed, 0, Kart.MAXIMAL_SPEED).intValue();

        if (listener != null)
            listener.parameterChanged(Parameter.DriveMaxSpeed);

        return this;
    }

    public int steeringMaxPosition() {
        return steeringMaxPosition;
    }

    /**
     * Integer half of the maximum: 600 gives 300, and 601 also gives 300.
     */
    int steeringCenterPosition() {
        return steeringMaxPosition / 2;
    }

    public KartSetup steeringMaxPosition(int steeringMaxPosition) {
        this.steeringMaxPosition = Limits.limit(steeringMaxPosition, 0, (1 << 16) - 1).intValue();

        if (listener != null)
            listener.parameterChanged(Parameter.SteeringMaxPosition);

        return this;
    }

    /**
     * Stored as the maximum, so the center is doubled: 300 sets a maximum of 600, and the
     * maximum's own range then applies.
     */
    public KartSetup steeringCenterPosition(int centerPosition) {
        return steeringMaxPosition(2 * centerPosition);
    }

    public int steeringStepPeriod() {
        return steeringStepPeriod;
    }

    public KartSetup steeringStepPeriod(int steeringStepPeriod) {
        this.steeringStepPeriod = Limits.limit(steeringStepPeriod, 1, (1 << 16) - 1).intValue();

        if (listener != null)
            listener.parameterChanged(Parameter.SteeringStepPeriod);

        return this;
    }

    public int steeringEndSwitchAddress() {
        return steeringEndSwitchAddress;
    }

    public KartSetup steeringEndSwitchAddress(int steeringEndSwitchAddress) {
        // Limited to 0..31, the range of five bits.
        this.steeringEndSwitchAddress = Limits.limit(steeringEndSwitchAddress, 0, 31).intValue();

        if (listener != null)
            listener.parameterChanged(Parameter.SteeringEndSwitchAddress);

        return this;
    }

    public EnumSet<KartHardwareSettings> hardwareSettings() {
        return hardwareSettings;
    }

    /**
     * Clearing and refilling keeps this object's own set instance, and one notification covers the
     * whole replacement.
     */
    public KartSetup hardwareSettings(EnumSet<KartHardwareSettings> hardwareSettings) {
        this.hardwareSettings.clear();
        this.hardwareSettings.addAll(hardwareSettings);

        if (listener != null)
            listener.parameterChanged(Parameter.HardwareSettings);

        return this;
    }

    public KartSetup setHwSetting(KartHardwareSettings hwSetting) {
        hardwareSettings.add(hwSetting);

        if (listener != null)
            listener.parameterChanged(Parameter.HardwareSettings);

        return this;
    }

    public KartSetup clearHwSetting(KartHardwareSettings hwSetting) {
        hardwareSettings.remove(hwSetting);

        if (listener != null)
            listener.parameterChanged(Parameter.HardwareSettings);

        return this;
    }

    /**
     * Milliseconds converted to seconds: the default 64 reads as 0.064.
     */
    public float updateInterval() {
        return updateInterval / 1000f;
    }

    int updateIntervalMs() {
        return updateInterval;
    }

    public KartSetup updateInterval(float updateInterval) {
        // Seconds are limited to 0.001..65 and converted to whole milliseconds by truncation:
        // 0.0645 becomes 64.
        this.updateInterval = (int) (Limits.limit(updateInterval, 0.001f, 65.0f).floatValue() * 1000f);

        if (listener != null)
            listener.parameterChanged(Parameter.UpdateInterval);

        return this;
    }

    /**
     * Copies through the public setters, so each value is range-limited again and the listener
     * gets one notification per parameter, seven in all.
     */
    public KartSetup apply(KartSetup other) {
        drivePwmPeriod(other.drivePwmPeriod);
        driveMaxSpeed(other.driveMaxSpeed);
        steeringMaxPosition(other.steeringMaxPosition);
        steeringStepPeriod(other.steeringStepPeriod);
        steeringEndSwitchAddress(other.steeringEndSwitchAddress);
        hardwareSettings(other.hardwareSettings);
        updateInterval(other.updateInterval());

        return this;
    }

    public KartSetup() {
        listener = null;
    }

    /**
     * Writes each field under its own key, the hardware settings as a set of enum names and the
     * interval in milliseconds; apply commits asynchronously.
     */
    public void save(String setupName, Activity activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(setupName, Context.MODE_PRIVATE).edit();
        editor.putInt("DrivePwmPeriod", drivePwmPeriod);
        editor.putInt("DriveMaxSpeed", driveMaxSpeed);
        editor.putInt("SteeringMaxPosition", steeringMaxPosition);
        editor.putInt("SteeringStepPeriod", steeringStepPeriod);
        editor.putInt("SteeringEndSwitchAddress", steeringEndSwitchAddress);

        Set<String> hwSet = new HashSet<>();
        for (KartHardwareSettings hw : hardwareSettings)
            hwSet.add(hw.toString());

        editor.putStringSet("HardwareSettings", hwSet);

        editor.putInt("UpdateInterval", updateInterval);

        editor.apply();
    }

    /**
     * The DrivePwmPeriod key marks whether a setup of that name was saved; without it, null is
     * returned. Values pass through the setters, so stored numbers are range-limited on the way
     * in.
     */
    public static KartSetup load(String setupName, Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(setupName, Context.MODE_PRIVATE);

        if (sharedPreferences.contains("DrivePwmPeriod")) {
            KartSetup setup = new KartSetup();

            setup.drivePwmPeriod(sharedPreferences.getInt("DrivePwmPeriod", DefaultDrivePwmPeriod));
            setup.driveMaxSpeed(sharedPreferences.getInt("DriveMaxSpeed", DefaultDriveMaxSpeed));
            setup.steeringMaxPosition(sharedPreferences.getInt("SteeringMaxPosition", DefaultSteeringMaxPosition));
            setup.steeringStepPeriod(sharedPreferences.getInt("SteeringStepPeriod", DefaultSteeringStepPeriod));
            setup.steeringEndSwitchAddress(sharedPreferences.getInt("SteeringEndSwitchAddress", DefaultSteeringEndSwitchAddress));

            Set<String> hwSet = sharedPreferences.getStringSet("HardwareSettings", null);
            if (hwSet != null) {
                for (String s : hwSet) {
                    try {
                        // A stored name that matches no constant is logged and skipped rather than
                        // failing the whole load.
                        KartHardwareSettings hardwareSetting = KartHardwareSettings.valueOf(s);
                        setup.setHwSetting(hardwareSetting);
                    } catch (NullPointerException e) {
                        Log.e("KartSetup", "Exception during load:", e);
                    } catch (IllegalArgumentException e) {
                        Log.e("KartSetup", "Exception during load:", e);
                    }
                }
            }

            // The stored value is already in milliseconds, so it goes straight into the field
            // instead of through updateInterval(float), which expects seconds.
            setup.updateInterval = sharedPreferences.getInt("UpdateInterval", DefaultUpdateInterval);

            return setup;
        }

        return null;
    }

    /**
     * The listener is fixed for the object's lifetime and is told of every setter call.
     */
    KartSetup(KartSetupListener listener) {
        this.listener = listener;
    }

    /**
     * One value per setter group; the three hardware-setting methods all report HardwareSettings.
     */
    enum Parameter {
        DrivePwmPeriod,
        DriveMaxSpeed,
        SteeringMaxPosition,
        SteeringStepPeriod,
        SteeringEndSwitchAddress,
        HardwareSettings,
        UpdateInterval
    }

    interface KartSetupListener {
        void parameterChanged(Parameter param);
    }
}
