package messaging;

/** Callbacks that answer a message sent over a channel. */
public final class MessageCallbacks {
	private MessageCallbacks() {}

	/** Sends the reply to a message back over its channel. */
	public interface ReplyCallback {
		void reply(Object reply);
	}
}
