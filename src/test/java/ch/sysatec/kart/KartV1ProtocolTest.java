/*
 * Feeds KartV1Protocol byte chunks the way a transport would, and records each register value it
 * reports to the listener. The chunks split frames across two calls, put a stray byte before a
 * frame, and include a malformed frame. The expected list shows that split frames arrive whole and
 * in order, that the broken frame is dropped without losing the frame after it, and that 0xFFFF
 * comes out as -1.
 */
package ch.sysatec.kart;

import static org.junit.Assert.assertEquals;

import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.protocol.ProtocolState;
import ch.sysatec.kart.comm.protocol.kartv1.KartV1Protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KartV1ProtocolTest {

    @Test
    public void splitFramesArriveAndBrokenFramesAreDropped() {
        List<String> received = new ArrayList<>();
        KartV1Protocol protocol = new KartV1Protocol();
        protocol.initialize(null, new ProtocolListener() {
            public void registerValueIndication(Protocol source, KartStatusRegister register, int value) { received.add(register + "=" + value); }
            public void stateChangeIndication(Protocol source, ProtocolState state) {}
            public void errorIndication(Protocol source, String error) {}
        });
        protocol.dataIndication(null, ByteBuffer.wrap(new byte[] {0x00, 0x55, 0x05}));
        protocol.dataIndication(null, ByteBuffer.wrap(new byte[] {0x5D, (byte) 0xC0, (byte) 0xAA}));
        // The bytes before the second 0x55 form a frame that does not end properly and are
        // discarded. The frame after them still yields SteeringPosition=-1.
        protocol.dataIndication(null, ByteBuffer.wrap(new byte[] {0x55, 0x00, 0x00, 0x07, 0x00, 0x55, 0x03, (byte) 0xFF, (byte) 0xFF, (byte) 0xAA}));
        protocol.dataIndication(null, ByteBuffer.wrap(new byte[] {0x55, 0x05, 0x5D}));
        protocol.dataIndication(null, ByteBuffer.wrap(new byte[] {(byte) 0xC1, (byte) 0xAA}));
        assertEquals(List.of("BatteryVoltageLevel=24000", "SteeringPosition=-1", "BatteryVoltageLevel=24001"), received);
    }
}
