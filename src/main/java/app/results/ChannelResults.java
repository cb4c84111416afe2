package app.results;

import java.util.ArrayList;

/** Result types and callbacks of the channel's calls. */
public final class ChannelResults {
	private ChannelResults() {}

	/** Receives a call's result, or the error that ended it. */
	public interface ResultCallback<T> {
		void success(T result);

		void onFailure(Throwable error);
	}

	/** Receives the end of a call that has no result, or the error that ended it. */
	public interface VoidResultCallback {
		void onVoidSuccess();

		void onFailure(Throwable error);
	}

	public static final class ResponseOne {}

	public static final class ResponseTwo {}

	public static final class ResponseThree {}

	public static final class ResponseFour {}

	public static final class ResponseFive {}

	/** The reply for a failed call: the error's class name, its message and its cause. */
	public static ArrayList<Object> toErrorList(Throwable error) {
		final ArrayList<Object> list = new ArrayList<>(3);
		list.add(error.getClass().getName());
		list.add(error.getMessage());
		list.add(String.valueOf(error.getCause()));
		return list;
	}
}
