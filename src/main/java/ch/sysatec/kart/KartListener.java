/*
 * Callbacks reporting a Kart's battery, steering, sequence, connection and message events, each
 * naming the Kart concerned.
 */
package ch.sysatec.kart;

public interface KartListener {
    void batteryVoltageChanged(Kart k, float Vcc);
    void steeringPositionChanged(Kart k, int steeringAbsPos, float steeringNormPos);
    void steeringPositionReachedChanged(Kart k, boolean steeringReached);
    void sequenceCompleted(Kart k);

    void connectionStatusChanged(Kart k, boolean connected);

    void message(Kart k, String msg);
}
