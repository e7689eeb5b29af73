package ch.sysatec.kart.comm.protocol.kartv1;

import ch.sysatec.kart.KartControlRegister;
import ch.sysatec.kart.KartStatusRegister;
import ch.sysatec.kart.comm.protocol.Protocol;
import ch.sysatec.kart.comm.protocol.ProtocolListener;
import ch.sysatec.kart.comm.protocol.ProtocolState;
import ch.sysatec.kart.comm.protocol.UiThreadProtocolListenerWrapper;
import ch.sysatec.kart.comm.transport.Transport;
import ch.sysatec.kart.comm.transport.TransportState;

import java.nio.ByteBuffer;

/**
 * Frames are five bytes: start byte 0x55, one address byte, a 16-bit big-endian value, and end
 * byte 0xAA.
 */
public final class KartV1Protocol implements Protocol {

	private UiThreadProtocolListenerWrapper listener;
    private Transport transport;
    private ProtocolState state = ProtocolState.Offline;
    private enum DissectionState {SoF, Address, Data, DataLow, EoF};
    private DissectionState readState = DissectionState.SoF;
    private byte actualDissectionAddress;
    private short actualDissectionValue;
    
    public void initialize(Transport transport, ProtocolListener listener) {
    	// Store the Transport object
    	this.transport = transport;
    	// The transport is connected by now, and the Kart reports that connection itself, so the
    	// state goes Online with no report. A lost connection then counts as a change.
    	this.state = ProtocolState.Online;
    	
		// Set our local reference of ProtocolListener,
		// use an UiThreadProtocolListenerWrapper so we don't
		// alter the original listener indirectly.
		// Callbacks from this object always come into the UI
		// thread for sure, this makes developers life much easier :-)
    	this.listener = new UiThreadProtocolListenerWrapper();
    	this.listener.setListener(listener);
	}

    /**
     * Safe to call twice, since the transport reference is cleared on the first call.
     */
    public void dispose() {
    	// It may have been disposed before, so check if the
    	// Transport object is still present
    	if (transport == null)
    		return;
    	
    	// Disconnect the Transport object,
    	// then remove our reference to it.
    	transport.disconnect();
    	transport = null;
    	
    	// Remove our reference to ProtocolListener object
    	// which must be disposed by ourself.
    	listener.setListener(null);
    }

	public boolean isReady() {
		return transport != null && transport.isConnected();
	}

	public void setRegisterValue(KartControlRegister kartCommand, int value) {
		if (transport==null)
			return;
		
		// Construct the register object
		ByteBuffer frame = ByteBuffer.allocate(5);
		// Only the low 16 bits of value are sent. For example, 70000 goes out as 0x11 0x70.
		frame.put((byte)0x55);
		frame.put((byte)kartCommand.getAddress());
		frame.putShort((short)value);
		// The buffer is left with position 5 and is not flipped, because the transport's write()
		// flips it.
		frame.put((byte)0xAA);
		
		// Send the register object
		transport.write(frame);
	}

	/**
	 * The parser state survives between calls, so any byte of a frame may arrive in a separate
	 * chunk.
	 */
	public void dataIndication(Transport transport, ByteBuffer data) {
		// Dissect incoming data
		while (data.hasRemaining()) {
			switch (readState) {
				case SoF: {
					// We've to look for start of frame
					if (data.get() == (byte)0x55)
						readState = DissectionState.Address;
				} break;
				
				case Address: {
					// We have a start of frame, get the address
					actualDissectionAddress = data.get();
					readState = DissectionState.Data;
				} break;
				
				case Data: {
					// We must try to get 2 byte from buffer
					if (data.remaining() >= 2) {
						// This is a signed read, so the bytes 0xFF 0xFF arrive as -1.
						actualDissectionValue = data.getShort();
						readState = DissectionState.EoF;
					} else {
						// Only the high byte is here, the low byte comes with the next chunk.
						actualDissectionValue = (short)(data.get() << 8);
						readState = DissectionState.DataLow;
					}
				} break;
				
				case DataLow: {
					actualDissectionValue |= data.get() & 0xFF;
					readState = DissectionState.EoF;
				} break;
				
				// A byte other than 0xAA is consumed and the frame is discarded without notifying
				// anyone.
				case EoF: {
					// We need one end of frame byte
					if (data.get() == (byte)0xAA) {
						// Addresses with no matching status register are ignored.
						if (listener != null) {
							// 1st, resolve register from address byte
							KartStatusRegister reg = KartStatusRegister.fromAddress(actualDissectionAddress);
							
							// 2nd, now we can alert the listener
							if (reg != null)
								listener.registerValueIndication(
										this,
										reg,
										actualDissectionValue);
						}
					}
					
					// We're back at idle state
					readState = DissectionState.SoF;
				} break;
			}
		}
	}

	public void errorIndication(Transport transport, String message) {
		// Transport error indication
		if (transport == this.transport) {
			if (listener != null)
				listener.errorIndication(this, "Transport error: "+message);
		}
	}

	public void stateChangeIndication(Transport transport, TransportState state) {
		// Transport state indication
		if (transport == this.transport)
			setState(state == TransportState.Connected ?
				ProtocolState.Online :
				ProtocolState.Offline);
	}

	/**
	 * The listener is told only about real changes. initialize turns the initial Offline into
	 * Online.
	 */
	private void setState(ProtocolState state) {
		if (this.state != state) {
			this.state = state;
			listener.stateChangeIndication(this, state);
		}
	}

}
