package app.results;

import messaging.MessageCallbacks;

import java.util.ArrayList;

/**
 * {@link ChannelResults.ResultCallback} holding a reply callback and a pre-filled list of values.
 * <p>
 * On success the result is put at the front of the list and the list is sent through the reply
 * callback; on failure the error list is sent instead.
 */
class PrependResultCallbackEI implements ChannelResults.ResultCallback<ChannelResults.ResponseOne> {
	final ArrayList results;
	final MessageCallbacks.ReplyCallback callback;

	PrependResultCallbackEI(ArrayList results, MessageCallbacks.ReplyCallback callback) {
		this.results = results;
		this.callback = callback;
	}

	@Override
	public void onFailure(Throwable error) {
		// Failure replies with a new list from toErrorList. The pre-filled values are not sent and
		// the held list is left unchanged.
		callback.reply(ChannelResults.toErrorList(error));
	}

	/**
	 * Changes the held list in place, so [a, b] becomes [result, a, b]. A second call would
	 * prepend again.
	 */
	@Override
	public void success(ChannelResults.ResponseOne result) {
		// Put the result at the front of the list.
		results.add(0, result);
		// Send the list back through the reply callback.
		callback.reply(results);
	}
}
