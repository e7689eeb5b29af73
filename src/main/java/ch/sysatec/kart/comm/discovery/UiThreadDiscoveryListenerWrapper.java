package ch.sysatec.kart.comm.discovery;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * <p>Wrapper that can be used to listen to all discovery callbacks on a specific
 * callback listener class. This class uses a {@link Handler} to pass the
 * calls on the UI thread.</p>
 */
public class UiThreadDiscoveryListenerWrapper implements DiscoveryListener {
	//
	// Attributes
	//

	private DiscoveryListener listener = null;
	/**
	 * Static and built without an explicit Looper, so it binds to the thread that first loads this
	 * class. That must be the main thread for queued callbacks to reach the UI thread.
	 */
	private static final Handler handler = new MessageHandler();

	//
	// Operations
	//

	/**
	 * Sets the listener to be called on the UI thread.
	 * @param listener Listener to be called on the UI thread.
	 */
	public void setListener(DiscoveryListener listener) {
		this.listener = listener;
	}

	@Override
	public void entityFoundIndication(final Discovery discovery, final DiscoveryEntity remoteEntity) {
		if (listener == null)
			return;

		// Already on the main thread: call straight through, with no Handler round trip.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			listener.entityFoundIndication(discovery, remoteEntity);
		} else {
			Message message = Message.obtain();
			// The listener is captured now. A later setListener() does not redirect messages
			// already queued.
			message.obj = new MessageContent(discovery, remoteEntity, listener);
			handler.sendMessage(message);
		}
	}

	@Override
	public void errorIndication(final Discovery discovery, final String errorString) {
		if (listener == null)
			return;

		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			listener.errorIndication(discovery, errorString);
		} else {
			Message message = Message.obtain();
			// errorIndication may pass a null discovery (see CommunicationSetup.startDiscovery),
			// and it is forwarded unchanged.
			message.obj = new MessageContent(discovery, errorString, listener);
			handler.sendMessage(message);
		}
	}

	/**
	 * Serializes a callback from a discovery into a Handler.
	 */
	private static class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only this class posts to the shared handler, so obj is always a MessageContent.
			final MessageContent content = (MessageContent)msg.obj;
			switch(content.type) {
				case EntityFoundIndication:
                    if (content.listener != null)
					    content.listener.entityFoundIndication(content.discovery, (DiscoveryEntity)content.subject);
					break;

				case ErrorIndication:
                    if (content.listener != null)
					    content.listener.errorIndication(content.discovery, (String)content.subject);
					break;
			}
		}
	}

	private class MessageContent {
		public final MessageType type;
		public final Object subject;
		public final Discovery discovery;
        public final DiscoveryListener listener;

		public MessageContent(final Discovery discovery, final DiscoveryEntity entity, final DiscoveryListener listener) {
			this.type = MessageType.EntityFoundIndication;
			this.subject = entity;
			this.discovery = discovery;
            this.listener = listener;
		}

		public MessageContent(final Discovery discovery, final String errorMessage, final DiscoveryListener listener) {
			this.type = MessageType.ErrorIndication;
			this.subject = errorMessage;
			this.discovery = discovery;
            this.listener = listener;
		}
	}

	private static enum MessageType {
		EntityFoundIndication,
		ErrorIndication
	}
}
