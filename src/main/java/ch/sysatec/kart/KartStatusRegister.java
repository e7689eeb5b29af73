/*
 * Names the kart's sixteen status registers by address 0x00 to 0x0F. Within their groups, the
 * proximity and ambient-light sensors take addresses in reverse order, 0x0B down to 0x08 and 0x0F
 * down to 0x0C. fromAddress searches the constants linearly and throws InvalidParameterException
 * for any address without one, for example 16.
 */
package ch.sysatec.kart;

import java.security.InvalidParameterException;

public enum KartStatusRegister {
    HallSensorCounter1(0x00),
    HallSensorCounter2(0x01),
    SteeringStatus(0x02),
    SteeringPosition(0x03),
    ExternalEndSwitchState(0x04),
    BatteryVoltageLevel(0x05),
    DistanceSensor(0x06),
    SequenceStatus(0x07),
    ProximitySensor1(0x08 + 3),
    ProximitySensor2(0x08 + 2),
    ProximitySensor3(0x08 + 1),
    ProximitySensor4(0x08 + 0),
    AmbientLightSensor1(0x08 + 7),
    AmbientLightSensor2(0x08 + 6),
    AmbientLightSensor3(0x08 + 5),
    AmbientLightSensor4(0x08 + 4),
    ;

    /**
     * Matches the number of constants, which fill addresses 0 to 15 without gaps.
     */
    final static int COUNT = 16;

    private final int address;

    KartStatusRegister(int address) {
        this.address = address;
    }

    public int getAddress() {
        return address;
    }

    public static KartStatusRegister fromAddress(int address) throws InvalidParameterException {
        for (KartStatusRegister r : KartStatusRegister.values()) {
            if (address == r.getAddress())
                return r;
        }

        throw new InvalidParameterException("No KartStatusRegister with address " + address + " defined!");
    }


}
