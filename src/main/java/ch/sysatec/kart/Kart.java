package ch.sysatec.kart;

import android.os.Handler;

import ch.sysatec.kart.comm.CommunicationSetup;
import ch.sysatec.kart.comm.CommunicationSetupListener;
import ch.sysatec.kart.comm.discovery.DiscoveryEntity;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.protocol.ProtocolState;
import ch.sysatec.kart.utils.Limits;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Represents a kart entity.
 */
public class Kart {

    /* The time between two consecutive injections of control registers. */
    private static final int CONTROL_REGISTER_SYNC_INTERVAL_MS = 100;

    /* The maximal driving speed of the kart. */
    public static final int MAXIMAL_SPEED = 15;

    /* The minimal driving speed of the kart. */
    public static final int MINIMAL_SPEED = -MAXIMAL_SPEED;

    /* The minimal voltage level of the batteries. */
    private static final float MINIMAL_BATTERIES_LEVEL = 22000.0F;

    /* The maximal voltage level of the batteries. */
    private static final float MAXIMAL_BATTERIES_LEVEL = 26000.0F;

    /* Task used to sync control registers. */
    private CommitTask commitTask;

    /* The communication protocol used by this kart entity. */
    private Protocol protocol;

    /* Communication setup (discovery) callback listener. */
    private final CommunicationSetupListener commSetupListener = new CommunicationSetupListener() {

        @Override
        public void communicationSetupSucceeded(Protocol protocol) {
            Kart.this.protocol = protocol;
            // Queue every control register so the whole local state is pushed to the kart after
            // each connection, including values set while disconnected.
            uncommittedControlRegisters.addAll(EnumSet.allOf(KartControlRegister.class));
            // This task runs once. Later changes are sent by tasks posted from
            // commitControlRegisters. Its Handler binds to the Looper of the current thread, so
            // this callback must run on a thread that has one.
            commitTask = new CommitTask(false);
            commitTask.start();
            for(KartListener listener : kartListeners) {
                listener.connectionStatusChanged(Kart.this, true);
            }
        }

        @Override
        public void communicationSetupFailed(String error) {
            // On failure listeners get the message first and then the offline status. The protocol
            // field is left as it was.
            for(KartListener listener : kartListeners) {
                listener.message(Kart.this, "Connection setup error: " + error);
            }
            for(KartListener listener : kartListeners) {
                listener.connectionStatusChanged(Kart.this, false);
            }
        }
    };

    /* The protocol callback listener. */
    private final ProtocolListener protocolListener = new ProtocolListener() {

        @Override
        public void registerValueIndication(Protocol protocol, KartStatusRegister register, int value) {
            switch(register) {

                /* Special pre-processing for the steering position register. */
                case SteeringPosition:

                    /* The steering reached position zero: the reset is done, clear the restart flag. */
                    if(value == 0 && steeringResetInProgress) {
                        // Clearing RestartSlaves ends the reset started by resetSteering. The flag
                        // makes sure a zero position read at any other time leaves the hardware
                        // settings alone.
                        setup().clearHwSetting(KartHardwareSettings.RestartSlaves);
                        steeringResetInProgress = false;
                    }

                /* Keep 16 bit for unsigned values. */
                case HallSensorCounter1:
                case HallSensorCounter2:
                case BatteryVoltageLevel:
                case DistanceSensor:
                case SequenceStatus:
                case ProximitySensor1:
                case ProximitySensor2:
                case ProximitySensor3:
                case ProximitySensor4:
                case AmbientLightSensor1:
                case AmbientLightSensor2:
                case AmbientLightSensor3:
                case AmbientLightSensor4:
                    // SteeringPosition has no break and falls through to here, so it is masked to
                    // 16 bits as well. For example, -1 becomes 65535. Registers not listed in this
                    // switch keep the value exactly as received, signed.
                    value = value & 0xFFFF;
                    break;

                /* Keep only 2 bit. */
                case SteeringStatus:
                    value = value & 0x0003;
                    break;

                /* Keep only 1 bit. */
                case ExternalEndSwitchState:
                    value = value & 0x0001;
                    break;
            }

            // Stored before any listener runs, so getters called from a listener already see the
            // new value. The address must be below 16, the size of the array.
            statusRegisters[register.getAddress()] = value;

            // The constructor registers kartListenerDispatcher first, so it sees each change
            // before listeners added later.
            for(KartStatusRegisterListener listener : statusRegistersListeners) {
                listener.statusRegisterHasChanged(Kart.this, register, value);
            }
        }

        @Override
        public void stateChangeIndication(Protocol protocol, ProtocolState state) {
            // Every state other than Online counts as disconnected.
            boolean status = state == ProtocolState.Online;
            for(KartListener listener : kartListeners) {
                listener.connectionStatusChanged(Kart.this, status);
            }

            /* When the communication link goes down, close the open resources. */
            if(!status) {
                // Listeners hear about the loss before resources are closed. disconnect tolerates
                // being called again.
                disconnect();
            }
        }

        @Override
        public void errorIndication(Protocol protocol, String error) {
            for(KartListener listener : kartListeners) {
                listener.message(Kart.this, "Communication error: " + error);
            }
        }
    };

    /* Indicates that the steering reset is in progress. */
    private boolean steeringResetInProgress = false;

    /* The control registers holding control data. */
    private final int[] controlRegisters = new int[KartControlRegister.COUNT];

    /* The uncommitted control registers. */
    private final EnumSet<KartControlRegister> uncommittedControlRegisters = EnumSet.allOf(KartControlRegister.class);

    /* The status registers holding status information. */
    private final int[] statusRegisters = new int[KartStatusRegister.COUNT];

    /* The status register listeners list. */
    private final List<KartStatusRegisterListener> statusRegistersListeners = new LinkedList<KartStatusRegisterListener>();

    /* The kart change listeners list. */
    private final List<KartListener> kartListeners = new LinkedList<KartListener>();

    /* The internal status register listener that forwards status register changes to the kart listeners. */
    private final KartStatusRegisterListener kartListenerDispatcher = new KartStatusRegisterListener() {

        @Override
        public void statusRegisterHasChanged(final Kart kart, final KartStatusRegister register, final int newValue) {
            switch(register) {
                case SteeringPosition:
                    for(KartListener listener : kartListeners) {
                        listener.steeringPositionChanged(Kart.this, getSteeringPosition(), getSteeringPositionNormalized());
                    }
                    break;

                case BatteryVoltageLevel:
                    for(KartListener listener : kartListeners) {
                        listener.batteryVoltageChanged(Kart.this, getBatteryLevel());
                    }
                    break;

                case SequenceStatus: {
                    // Bit 0 of SequenceStatus is set while the kart runs a sequence. Busy moves to
                    // Running on the first report with bit 0 set. Running goes back to Idle when
                    // bit 0 clears, and only then are listeners told the sequence completed. A
                    // report with bit 0 clear while Busy changes nothing.
                    if(sequenceState == SequenceState.Busy && (newValue & 0x01) == 0x01) {
                        sequenceState = SequenceState.Running;
                    } else if(sequenceState == SequenceState.Running && (newValue & 0x01) == 0) {
                        // Written straight to the protocol. It bypasses controlRegisters, so the
                        // value is neither cached nor resent when the kart reconnects.
                        protocol.setRegisterValue(KartControlRegister.SequenceControlRegister, 0);
                        sequenceState = SequenceState.Idle;
                        for(KartListener listener : kartListeners) {
                            listener.sequenceCompleted(Kart.this);
                        }
                    }
                    break;
                }

                case SteeringStatus:
                    for(KartListener listener : kartListeners) {
                        listener.steeringPositionReachedChanged(Kart.this, isSteeringPositionReached());
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /* The current sequence state. */
    private SequenceState sequenceState = SequenceState.Idle;


    /* The various states of a sequence. */
    private static enum SequenceState {

        /* No Sequence is running. */
        Idle,

        /* A Sequence is about to run (busy loading the instructions into the kart). */
        Busy,

        /* The Sequence is running on the kart. */
        Running
    }

    /* Task for syncing the control registers. */
    private class CommitTask implements Runnable {

        /* Indicates if the sync operation should only run once, or continuously. */
        private final boolean continuously;

        /* Handler for repetitive operations. */
        final Handler commitHandler = new Handler();

        CommitTask(final boolean continuously) {
            this.continuously = continuously;
        }

        @Override
        public void run() {
            // If the protocol is missing or not ready, nothing is sent and the registers stay
            // queued for a later task.
            if(protocol != null && protocol.isReady()) {
                EnumSet<KartControlRegister> uncommitted;
                synchronized(uncommittedControlRegisters) {
                    // This is the same set object, not a copy, so the loop walks the live set.
                    // EnumSet iterators never throw ConcurrentModificationException, so each
                    // register can be removed right after it is sent.
                    uncommitted = uncommittedControlRegisters;
                }

                for(KartControlRegister register : uncommitted) {
                    // Sends the value held at send time, not the value held when the register was
                    // marked.
                    protocol.setRegisterValue(register, controlRegisters[register.getAddress()]);
                    synchronized(uncommittedControlRegisters) {
                        uncommittedControlRegisters.remove(register);
                    }
                }
            }
            if(continuously) {
                // Reschedules only when continuous. Every task in this class is built with false.
                commitHandler.postDelayed(this, CONTROL_REGISTER_SYNC_INTERVAL_MS);
            }
        }

        void start() {
            commitHandler.post(this);
        }

        void stop() {
            // removeCallbacks only removes posts of this Runnable instance.
            commitHandler.removeCallbacks(this);
        }
    }


    /* Instance of the setup object of this Kart instance. */
    private final KartSetup setup = new KartSetup(new KartSetup.KartSetupListener() {

        @Override
        public void parameterChanged(KartSetup.Parameter parameter) {
            switch(parameter) {
                case DrivePwmPeriod:
                    setControlRegister(KartControlRegister.DrivePwmPeriod, setup.drivePwmPeriod());
                    break;

                case DriveMaxSpeed:
                    /* Adjust the driving speed if the current value is above the maximal driving speed. */
                    setDriveSpeed(getDriveSpeed());

                case SteeringStepPeriod:
                    setControlRegister(KartControlRegister.SteeringStepPeriod, setup.steeringStepPeriod());
                    break;

                case SteeringEndSwitchAddress:
                    setControlRegister(KartControlRegister.SteeringEndSwitchAddress, setup.steeringEndSwitchAddress());
                    break;

                case SteeringMaxPosition:
                    /* Adjust the current steering position to respect the new absolute maximals. */
                    setSteeringPositionNormalized(0.0F);
                    break;

                case HardwareSettings:
                    setControlRegister(KartControlRegister.HardwareSettings, KartHardwareSettings.toInt(setup.hardwareSettings()));
                    break;

                case UpdateInterval:
                    setControlRegister(KartControlRegister.UpdateInterval, setup.updateIntervalMs());
                    break;

                default:
                    break;
            }
        }
    });

    /* Constructs a new, default, kart instance. */
    Kart() {

        /* Initialize the control registers. The steering position starts at the center. */
        setControlRegister(KartControlRegister.DrivePwmPeriod, setup.drivePwmPeriod());
        setControlRegister(KartControlRegister.SteeringStepPeriod, setup.steeringStepPeriod());
        setControlRegister(KartControlRegister.SteeringEndSwitchAddress, setup.steeringEndSwitchAddress());
        setControlRegister(KartControlRegister.HardwareSettings, KartHardwareSettings.toInt(setup.hardwareSettings()));
        setControlRegister(KartControlRegister.UpdateInterval, setup.updateIntervalMs());
        // Registers start at 0, so setting DriveSpeed and LEDs to 0 marks nothing. All registers
        // are already queued by the initializer of uncommittedControlRegisters. commitTask is
        // still null here, so no commit is posted.
        setControlRegister(KartControlRegister.DriveSpeed, 0);
        setControlRegister(KartControlRegister.SteeringPosition, setup.steeringCenterPosition());

        /* Switch off all LEDs by default. */
        setControlRegister(KartControlRegister.LEDs, 0);

        /* Add a status register listener for the kart instance. */
        addStatusRegisterListener(kartListenerDispatcher);
    }

    /**
     * @return the kart setup instance associated to this kart instance.
     */
    public KartSetup setup() {
        return setup;
    }

    /**
     * Opens the communication link with the entity specified by the argument. After the connection is established,
     * the communication (discovery) callback listener will be called.
     *
     * @param entity the kart entity to connect to.
     */
    void connect(DiscoveryEntity entity) {
        // The outcome arrives through commSetupListener. Register traffic afterwards goes to
        // protocolListener.
        CommunicationSetup.connect(entity, protocolListener, commSetupListener);
    }

    /**
     * Closes the communication link with this kart. This method has no effect if the communication link is already
     * closed, and might be called multiple times.
     */
    void disconnect() {
        if(commitTask != null) {
            // One-shot tasks posted by commitControlRegisters are separate Runnables and stay
            // queued. They find protocol null and send nothing.
            commitTask.stop();
        }
        if(protocol != null) {
            protocol.dispose();
        }
        // A null protocol stops CommitTask from sending, and makes a repeated call skip dispose.
        protocol = null;
    }

    /**
     * Commits all the control registers. This method returns immediately and does not wait for completion.
     */
    private void commitControlRegisters() {
        if(commitTask != null) {
            // Until the first successful connection commitTask is null and nothing is posted;
            // changes wait in the uncommitted set. The new task creates its own Handler on the
            // calling thread, which therefore needs a Looper, but it is posted to and runs on
            // commitTask's handler.
            commitTask.commitHandler.post(new CommitTask(false));
        }
    }

    /**
     * Set the driving speed of the kart (CONTROL_REGISTER). A positive value results in forward driving,
     * and a negative results in backward driving. The updated value is commited, but probably not to the
     * hardware yet.
     *
     * @param speed the new speed.
     */
    public void setDriveSpeed(int speed) {
        // The magnitude is clipped and the sign is kept. With driveMaxSpeed 15, -20 gives -1 * 15
        // = -15. Zero stays zero because its signum is 0.
        speed = Integer.signum(speed) * Limits.limit(Math.abs(speed), 0, setup.driveMaxSpeed()).intValue();
        setControlRegister(KartControlRegister.DriveSpeed, speed);
    }

    /**
     * Set the driving speed of the kart (CONTROL_REGISTER). A positive value results in forward driving,
     * and a negative results in backward driving. The updated value is commited, but probably not to the
     * hardware yet.
     *
     * @param speed the new normalized speed.
     */
    public void setDriveSpeedNormalized(float speed) {
        // Scaled by MAXIMAL_SPEED and then clipped to setup.driveMaxSpeed(). The cast truncates
        // toward zero: 0.5 gives 7.5, which becomes 7, and -0.5 becomes -7.
        setDriveSpeed((int) (MAXIMAL_SPEED * speed));
    }

    /**
     * Increase the driving speed of the kart by one. The new value is clipped to the absolute maximal.
     */
    public void increaseDriveSpeed() {
        // The clip applied is setup.driveMaxSpeed(), not MAXIMAL_SPEED.
        setDriveSpeed(getDriveSpeed() + 1);
    }

    /**
     * Decrease the driving speed of the kart by one. The new value is clipped to the absolute minimal.
     */
    public void decreaseDriveSpeed() {
        setDriveSpeed(getDriveSpeed() - 1);
    }

    /**
     * @return the current driving speed (CONTROL_REGISTER). A positive value indicates forward driving,
     * a negative value indicates backward driving. The returned value might no reflect the current
     * driving speed on the hardware.
     */
    public int getDriveSpeed() {
        return getControlRegisterSigned(KartControlRegister.DriveSpeed);
    }

    /**
     * @return the current driving speed (CONTROL_REGISTER). A positive value indicates forward driving,
     * a negative value indicates backward driving. The returned value might no reflect the current
     * driving speed on the hardware.
     */
    public float getDriveSpeedNormalized() {
        // Divides by MAXIMAL_SPEED whatever the setup limit is. A speed of 7 gives 7 / 15 ≈ 0.47.
        return getControlRegisterSigned(KartControlRegister.DriveSpeed) / (float) MAXIMAL_SPEED;
    }

    /**
     * Sets the particular position of the steering (CONTROL_REGISTER). The value is limited to the range
     * between zero and the maximal steering position of the setup; the center position of the setup is the
     * center of the steering.
     *
     * @param position the desired steering position.
     */
    public void setSteeringPosition(int position) {
        // Out-of-range positions are clamped, not rejected.
        position = Limits.limit(position, 0, setup.steeringMaxPosition()).intValue();
        setControlRegister(KartControlRegister.SteeringPosition, position);
    }

    /**
     * Sets the particular position of the steering (CONTROL_REGISTER). A value of zero indicates the
     * center of the steering, -1 and 1 the two ends of the steering range.
     *
     * @param position the desired normalized steering position.
     */
    public void setSteeringPositionNormalized(float position) {
        // Maps the center c to c * position + c. With c = 1000, -1 gives 0, 0 gives 1000 and 1
        // gives 2000, and the result is then clamped to [0, steeringMaxPosition].
        setSteeringPosition((int) (setup.steeringCenterPosition() * position + setup.steeringCenterPosition()));
    }

    /**
     * Returns the current steering position (CONTROL_REGISTER), as an unsigned 16 bit value.
     *
     * @return the current steering position.
     */
    public int getSteeringControlPosition() {
        // Reads the register as unsigned 16 bits, so a stored -1 reads as 65535.
        return getControlRegisterSigned(KartControlRegister.SteeringPosition) & 0xFFFF;
    }

    /**
     * Returns the current steering position (CONTROL_REGISTER). The value is normalized to the interval
     * [-1,1].
     *
     * @return the current steering position.
     */
    public float getSteeringControlPositionNormalized() {
        // Inverse of setSteeringPositionNormalized. With center 1000, 1500 gives 0.5 and 0 gives
        // -1.
        return (float) getSteeringControlPosition() / setup.steeringCenterPosition() - 1.0F;
    }

    /**
     * Turns the steering by the argument.
     *
     * @param turn the desired turn, in absolute value.
     */
    public void turnSteeringBy(int turn) {
        setSteeringPosition(getSteeringControlPosition() + turn);
    }

    /**
     * Turns the steering by the argument. The argument is normalized, 0 being the center, 1 the
     * maximum and -1 the minimum.
     *
     * @param turn the desired turn, as a multiple between the minimal normalized turn and the maximal
     * normalized turn.
     */
    public void turnSteeringNormalizedBy(float turn) {
        // The normalized range from -1 to 1 spans 2, so turn is a fraction of the full span. A
        // turn of 0.25 moves the position by 0.5.
        setSteeringPositionNormalized(getSteeringControlPositionNormalized() + 2 * turn);
    }

    /**
     * @return the effective value of the steering position (STATUS_REGISTER). The value is in absolute
     * encoder values.
     */
    public int getSteeringPosition() {
        // Status value from the kart, not the requested control value.
        return getStatusRegisterSigned(KartStatusRegister.SteeringPosition) & 0xFFFF;
    }

    /**
     * @return the effective value of the steering position (STATUS_REGISTER). The returned value is
     * normalized, 0 being the center of the steering.
     */
    public float getSteeringPositionNormalized() {
        return (float) getSteeringPosition() / setup.steeringCenterPosition() - 1.0F;
    }

    /**
     * @return <code>true</code> if the steering has reached the position set by a previous call to
     * <code>setSteeringPosition</code> or <code>turnSteeringBy</code>, <code>false</code> otherwise. If the
     * steering did not reach the desired position yet, then it is probably still turning.
     */
    public boolean isSteeringPositionReached() {
        // Bit 1 of SteeringStatus, which is kept to 2 bits when received.
        return (getStatusRegisterSigned(KartStatusRegister.SteeringStatus) & 0x0002) != 0;
    }

    /**
     * @return <code>true</code> if the mechanical end switch on the steering is pressed, <code>false</code>
     * otherwise.
     */
    public boolean isSteeringEndContactTriggered() {
        // Bit 0 of SteeringStatus.
        return (getStatusRegisterSigned(KartStatusRegister.SteeringStatus) & 0x0001) != 0;
    }

    /**
     * Resets the steering unit. This operation is asynchronous : the execution of the reset command happens
     * on the hardware level.
     *
     * <strong>Only use this function if you know what you are doing.</strong>
     */
    public void resetSteering() {
        // The flag is raised before the setting is sent, so the zero position reported after the
        // restart finds it set and clears RestartSlaves.
        steeringResetInProgress = true;
        setup().setHwSetting(KartHardwareSettings.RestartSlaves);
    }

    /**
     * @return the current battery level, normalized.
     */
    public float getBatteryLevel() {
        // Maps the unsigned raw value linearly onto [0, 1]. 24000 gives (24000 - 22000) / 4000 =
        // 0.5. Values at or below 22000 give 0, and values at or above 26000 give 1.
        return Limits.limit(((getStatusRegisterSigned(KartStatusRegister.BatteryVoltageLevel) & 0xFFFF) - MINIMAL_BATTERIES_LEVEL)
                            / (MAXIMAL_BATTERIES_LEVEL - MINIMAL_BATTERIES_LEVEL), 0.0F, 1.0F).floatValue();
    }

    /**
     * Controls an individual LED on the kart.
     *
     * @param led the index of the LED [0..3].
     * @param state the new state of the LED, where <code>true</code> turns the LED on, and <code>false</code>
     * turns the LED off.
     */
    public void setLed(final int led, final boolean state) {
        // Only bits 0 to 3 of the LEDs register are used.
        if(led < 0 || led >= 4) {
            throw new IndexOutOfBoundsException("Led index must be [0..3]");
        }
        int ledMask = getControlRegisterSigned(KartControlRegister.LEDs);
        if(state) {
            // LED 2 sets mask bit 0b0100. The other bits are kept.
            ledMask |= (1 << led);
        } else {
            ledMask &= ~(1 << led);
        }
        setControlRegister(KartControlRegister.LEDs, ledMask);
    }

    /**
     * Returns the state of an individual LED on the kart.
     *
     * @param led The index of the LED [0..3].
     * @return The current state of the LED, where <code>true</code> means the LED is on, and
     * <code>false</code> means the LED is off.
     */
    public boolean getLed(final int led) {
        if(led < 0 || led >= 4) {
            throw new IndexOutOfBoundsException("Led index must be [0..3]");
        }
        int ledMask = getControlRegisterSigned(KartControlRegister.LEDs);
        return (ledMask & (1 << led)) != 0;
    }

    /**
     * Toggles the state of an individual LED on the kart.
     *
     * @param led the index of the LED [0..3].
     */
    public void toggleLed(final int led) {
        if(led < 0 || led >= 4) {
            throw new IndexOutOfBoundsException("Led index must be [0..3]");
        }
        int ledMask = getControlRegisterSigned(KartControlRegister.LEDs);
        // XOR flips only the bit of this LED.
        ledMask ^= (1 << led);
        setControlRegister(KartControlRegister.LEDs, ledMask);
    }

    /**
     * Sets the value for a particular control register. If the new value is different than the current
     * value, then the register is marked as uncommitted and will be committed as soon as possible.
     *
     * @param register the control register to set.
     * @param value the new value.
     */
    public void setControlRegister(KartControlRegister register, int value) {
        // Compared with the cached value, so writing an unchanged value sends nothing.
        final boolean uncommitted = (value != controlRegisters[register.getAddress()]);

        controlRegisters[register.getAddress()] = value;

        /* Mark the control register as uncommited and start the control register commit process. */
        if(uncommitted) {
            // Marked under the same lock CommitTask holds when it removes a register.
            synchronized(uncommittedControlRegisters) {
                uncommittedControlRegisters.add(register);

                /* Post a commit task to the commit handler. */
                commitControlRegisters();
            }
        }
    }

    /**
     * @param register The register
     * @return The value of the register in signed representation.
     */
    public int getControlRegisterSigned(KartControlRegister register) {
        return controlRegisters[register.getAddress()];
    }

    /**
     * @param register The register.
     * @return The value of the register in unsigned representation.
     */
    public int getControlRegisterUnsigned(KartControlRegister register) {
        // Example: a stored -1 reads as 65535.
        return controlRegisters[register.getAddress()] & 0xFFFF;
    }

    /**
     * @param register The register.
     * @return The value of the status register, in signed representation.
     */
    public int getStatusRegisterSigned(KartStatusRegister register) {
        return statusRegisters[register.getAddress()];
    }

    /**
     * @param register The register.
     * @return The value of the status register, in unsigned representation.
     */
    public int getStatusRegisterUnsigned(KartStatusRegister register) {
        return statusRegisters[register.getAddress()] & 0xFFFF;
    }

    /**
     * Adds a listener for status register changes. If the specified listener is already registered, then nothing happens.
     *
     * @param listener a non null kart status register listener.
     * @exception NullPointerException if the <code>listener</code> is <code>null</code>.
     */
    public void addStatusRegisterListener(final KartStatusRegisterListener listener) {
        Objects.requireNonNull(listener);
        // Duplicates are detected with equals, so an equal listener is registered only once.
        if(!statusRegistersListeners.contains(listener)) {
            statusRegistersListeners.add(listener);
        }
    }

    /**
     * Removes a listener for status register changes. If the specified listener is not registered, then nothing happens.
     *
     * @param listener a non null kart status register listener.
     * @exception NullPointerException if the <code>listener</code> is <code>null</code>.
     */
    public void removeStatusRegisterListener(final KartStatusRegisterListener listener) {
        Objects.requireNonNull(listener);
        statusRegistersListeners.remove(listener);
    }

    /**
     * Adds a kart listener for kart status change. If the specified listener is already registered, then nothing happens.
     *
     * @param listener a non null kart listener.
     * @exception NullPointerException if the <code>listener</code> is <code>null</code>.
     */
    public void addKartListener(final KartListener listener) {
        Objects.requireNonNull(listener);
        if(!kartListeners.contains(listener)) {
            kartListeners.add(listener);
        }
    }

    /**
     * Removes a kart listener. If the specified listener is not registered, then nothing happens.
     *
     * @param listener a non null kart listener.
     * @exception NullPointerException if the <code>listener</code> is <code>null</code>.
     */
    public void removeKartListener(final KartListener listener) {
        Objects.requireNonNull(listener);
        kartListeners.remove(listener);
    }

    /**
     * @return <code>true</code> if the kart is currently running a sequence, <code>false</code>
     * otherwise.
     */
    public boolean isSequenceRunning() {
        // Busy also counts as running, so run() refuses to start while instructions are still
        // being loaded.
        return sequenceState != SequenceState.Idle;
    }

    /**
     * Cancels the running sequence, if any.
     */
    public void cancelRunningSequence() {
        // Without a connection there is nothing to cancel. sequenceState is not changed here; it
        // goes back to Idle through the SequenceStatus report.
        if(protocol != null) {
            protocol.setRegisterValue(KartControlRegister.SequenceControlRegister, 0);
        }
    }

    /**
     * Runs the sequence. This function returns almost immediately, as it is non blocking. The completion of
     * the sequence is reported to the kart listeners. Nothing happens if a sequence is already running.
     *
     * @param sequence The sequence to run.
     */
    public void run(KartSequence sequence) {
        // Only one sequence at a time, and only over an open connection. Otherwise the call
        // returns silently.
        if(sequenceState != SequenceState.Idle || protocol == null) {
            return;
        }

        /* Set the state to busy, since the sequence is not running on the kart yet. */
        sequenceState = SequenceState.Busy;

        int[] instructions = sequence.getKartVMInstructions();
        // Needs an open connection. The protocol order is: 1 on the control register, every
        // instruction into the FIFO, an END terminator, then 2. These writes skip controlRegisters
        // and are never resent.
        protocol.setRegisterValue(KartControlRegister.SequenceControlRegister, 1);
        for(int instruction : instructions) {
            protocol.setRegisterValue(KartControlRegister.SequenceFifoRegister, instruction);
        }

        /* Send a terminator to stop the sequencer. */
        protocol.setRegisterValue(KartControlRegister.SequenceFifoRegister,
                                  new KartSequence.Instruction(KartSequence.Instruction.OpCode.END, (short) 0).getKartVMInstruction());
        // The state stays Busy until the kart reports SequenceStatus bit 0 set.
        protocol.setRegisterValue(KartControlRegister.SequenceControlRegister, 2);
    }
}
