/*
 * Hardware options sent to the kart as one packed int: toInt encodes an EnumSet and fromInt
 * decodes one, each the inverse of the other for bits 0 to 4.
 */
package ch.sysatec.kart;

import java.util.EnumSet;

public enum KartHardwareSettings {
    InverseDriveMotorDirection,
    InverseSteeringDirection,
    InverseSteeringEndContactPosition,
    EmulateSteeringEndContact,
    RestartSlaves;

    static int toInt(EnumSet<KartHardwareSettings> hwSettings) {
        // Bits 0 to 2 start set and are cleared to select their option, while bits 3 and 4 start
        // clear and are added; because an EnumSet holds no duplicates, each addition happens at
        // most once. Example: InverseSteeringDirection plus RestartSlaves gives 0b111 & ~0b010 =
        // 0b101, plus 16 = 21.
        int val = 0b00000111;

        for (KartHardwareSettings set : hwSettings) {
            switch (set) {
                case InverseDriveMotorDirection:
                    val &= ~0x01;
                    break;
                case InverseSteeringDirection:
                    val &= ~0x02;
                    break;
                case InverseSteeringEndContactPosition:
                    val &= ~0x04;
                    break;
                case EmulateSteeringEndContact:
                    val += 1 << 3;
                    break;
                case RestartSlaves:
                    val += 1 << 4;
                    break;
            }

        }

        return val;
    }

    static EnumSet<KartHardwareSettings> fromInt(int val) {
        EnumSet<KartHardwareSettings> settings = EnumSet.noneOf(KartHardwareSettings.class);

        if ((val & 0x01) == 0)
            settings.add(InverseDriveMotorDirection);

        if ((val & 0x02) == 0)
            settings.add(InverseSteeringDirection);

        if ((val & 0x04) == 0)
            settings.add(InverseSteeringEndContactPosition);

        if ((val & 0x08) != 0)
            settings.add(EmulateSteeringEndContact);

        if ((val & 0x10) != 0)
            settings.add(RestartSlaves);

        return settings;
    }
}
