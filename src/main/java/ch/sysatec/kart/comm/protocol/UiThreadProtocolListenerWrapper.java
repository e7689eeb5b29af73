/*
 * Moves protocol callbacks onto the main thread. Each callback goes straight to the wrapped
 * listener when the caller is already on the main looper's thread. Otherwise it is packed into a
 * MessageContent and posted to a single static Handler, whose handleMessage unpacks it by its type
 * tag and calls the listener that was current when the message was sent. All wrapper instances
 * share that one Handler.
 */
package ch.sysatec.kart.comm.protocol;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ch.sysatec.kart.KartStatusRegister;

/**
 * <p>Wrapper that can be used to listen to all protocol callbacks on a specific
 * callback listener class. This class uses a {@link Handler} to pass the
 * calls on the UI thread.</p>
 */
public class UiThreadProtocolListenerWrapper implements ProtocolListener {
	//
	// Attributes
	//

	private ProtocolListener listener;
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that first loads this
	 * class, so that thread is where queued callbacks are delivered.
	 */
	private final static Handler handler = new MessageHandler();

	//
	// Operations
	//

	/**
	 * Sets the listener to be called on the UI thread.
	 * @param listener Listener to be called on the UI thread.
	 */
	public void setListener(ProtocolListener listener) {
		// A null listener makes every callback a silent no-op. Messages already queued keep the
		// listener captured when they were sent, so a new listener does not redirect them.
		this.listener = listener;
	}

	@Override
	public void registerValueIndication(final Protocol source, final KartStatusRegister output, final int value) {
		if (listener == null)
			return;
		// On the main thread the call is synchronous, so the callback has finished before this
		// method returns.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			listener.registerValueIndication(source, output, value);
		} else {
			Message message = Message.obtain();
			// The int value is autoboxed into the subject field, and handleMessage casts it back
			// to Integer.
			message.obj = new MessageContent(source, output, value, listener);
			handler.sendMessage(message);
		}
	}

	@Override
	public void stateChangeIndication(final Protocol source, final ProtocolState newState) {
		if (listener == null)
			return;
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			listener.stateChangeIndication(source, newState);
		} else {
			Message message = Message.obtain();
			message.obj = new MessageContent(source, newState, listener);
			handler.sendMessage(message);
		}
	}

	@Override
	public void errorIndication(final Protocol source, final String error) {
		if (listener == null)
			return;
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			listener.errorIndication(source, error);
		} else {
			Message message = Message.obtain();
			message.obj = new MessageContent(source, error, listener);
			handler.sendMessage(message);
		}
	}

	/**
	 * Serializes a callback from a protocol into a Handler.
	 */
	private static class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			final MessageContent content = (MessageContent)msg.obj;
			// The type tag selects which cast is applied to subject, so each constructor must set
			// the type that matches the payload it stores.
			switch(content.type) {
				case RegisterValueIndication:
					if (content.listener != null)
					    content.listener.registerValueIndication(content.protocol, content.register, (Integer)content.subject);
					break;

				case StateChangeIndication:
					if (content.listener != null)
					    content.listener.stateChangeIndication(content.protocol, (ProtocolState)content.subject);
					break;

				case ErrorIndication:
					if (content.listener != null)
					    content.listener.errorIndication(content.protocol, (String) content.subject);
					break;
			}
		}
	}

	private class MessageContent {
		public final MessageType type;
		public final KartStatusRegister register;
		public final Object subject;
		public final Protocol protocol;
		public final ProtocolListener listener;

		public MessageContent(final Protocol source, final KartStatusRegister output, final int value, final ProtocolListener listener) {
			this.type = MessageType.RegisterValueIndication;
			this.register = output;
			this.subject = value;
			this.protocol = source;
			this.listener = listener;
		}

		public MessageContent(final Protocol source, final ProtocolState newState, final ProtocolListener listener) {
			this.type = MessageType.StateChangeIndication;
			// Non-register messages fill register with a placeholder, because the field is final
			// and is only read in the RegisterValueIndication case.
			this.register = KartStatusRegister.SequenceStatus;
			this.subject = newState;
			this.protocol = source;
			this.listener = listener;
		}

		public MessageContent(final Protocol source, final String errorMessage, final ProtocolListener listener) {
			this.type = MessageType.ErrorIndication;
			this.register = KartStatusRegister.SequenceStatus;
			this.subject = errorMessage;
			this.protocol = source;
			this.listener = listener;
		}
	}

	private static enum MessageType {
		RegisterValueIndication,
		StateChangeIndication,
		ErrorIndication
	}
}
