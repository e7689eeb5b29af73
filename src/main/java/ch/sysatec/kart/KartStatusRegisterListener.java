/*
 * Callback for a changed status register, given its Kart, the register and the new value.
 */
package ch.sysatec.kart;

public interface KartStatusRegisterListener {
    void statusRegisterHasChanged(Kart k, KartStatusRegister r, int value);
}
