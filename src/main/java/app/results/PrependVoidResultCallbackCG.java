package app.results;

import messaging.MessageCallbacks;

import java.util.ArrayList;

/**
 * {@link ChannelResults.VoidResultCallback} holding a reply callback and a pre-filled list of values.
 * <p>
 * On success null is put at the front of the list and the list is sent through the reply
 * callback; on failure the error list is sent instead.
 */
class PrependVoidResultCallbackCG implements ChannelResults.VoidResultCallback {
	final ArrayList results;
	final MessageCallbacks.ReplyCallback callback;

	PrependVoidResultCallbackCG(ArrayList results, MessageCallbacks.ReplyCallback callback) {
		this.results = results;
		this.callback = callback;
	}

	@Override
	public void onFailure(Throwable error) {
		// Failure replies with a new list from toErrorList, and the pre-filled values are not
		// sent.
		callback.reply(ChannelResults.toErrorList(error));
	}

	/**
	 * Null fills index 0 so the pre-filled values still start at index 1: [a, b] becomes [null, a,
	 * b].
	 */
	@Override
	public void onVoidSuccess() {
		// Put null at the front of the list.
		results.add(0, null);
		// Send the list back through the reply callback.
		callback.reply(results);
	}
}
