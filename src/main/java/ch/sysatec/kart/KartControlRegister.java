package ch.sysatec.kart;

/**
 * All the registers holding control data on the robot kart.
 */
public enum KartControlRegister {

    /**
     * Drive PWM period setting. Lower value equals higher frequency.
     */
    DrivePwmPeriod(0),

    /**
     * Drive speed.
     */
    DriveSpeed(1),

    /**
     * Steering step period setting. Lower value equals higher frequency.
     */
    SteeringStepPeriod(2),

    /**
     * Steering absolute position.
     */
    SteeringPosition(3),

    /**
     * Steering motor end switch address.
     */
    SteeringEndSwitchAddress(4),

    /**
     * Hardware settings, see {@link KartHardwareSettings}.
     */
    HardwareSettings(5),

    /**
     * Controls the onboard LEDs. Bits 0 to 3 control the four LEDs on the kart.
     */
    LEDs(6),

    /**
     * Register that controls the kart sequence task.
     */
    SequenceControlRegister(7),

    /**
     * Register used to transfer values that are part of a kart sequence.
     */
    SequenceFifoRegister(8),

    /**
     * Controls the frequency of updates for {@link KartListener} callbacks.
     */
    UpdateInterval(15);

    /* The number of control registers. */
    static final int COUNT = 16;

    /* The address of the control register. */
    private final int address;

    /**
     * The address indexes Kart.controlRegisters, so it must stay below COUNT. Addresses 9 to 14
     * belong to no constant and are still sent on each connection.
     */
    KartControlRegister(final int address) {
        this.address = address;
    }

    /**
     * @return the absolute address of the register.
     */
    public int getAddress() {
        return address;
    }
}
