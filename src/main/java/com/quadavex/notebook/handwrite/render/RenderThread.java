/*
 * Runs rendering on a background looper thread and returns the results through one shared result
 * handler. run() creates the worker Handler and passes it through a one-slot queue to
 * getHandler(), which blocks until it arrives. Message 101 renders msg.obj; when render returns a
 * list, it is posted as message 100, and the result handler calls the thread's listener. Message
 * 102 posts 103 back, and the result handler then quits the worker's looper.
 */
package com.quadavex.notebook.handwrite.render;

import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quadavex.notebook.handwrite.element.WordItem;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public abstract class RenderThread<Target> extends Thread {

	/**
	 * GestureRenderer compares value and builds text spans only at NORMAL (1) or above.
	 */
	public enum Priority {
		FATEST(0), NORMAL(1);
		public int value;

		private Priority(int value) {
			this.value = value;
		}
	}

	public interface ResultListener {
		void onResult(List<WordItem> result);
	}

	private static final String TAG = RenderThread.class.getSimpleName();
	/**
	 * Handler() without a looper binds to the looper of the thread that initializes this class, so
	 * listener callbacks and quit relays for every RenderThread run there.
	 */
	private static Handler resultHandler = new ResultHandler();
	/**
	 * With capacity one, run() puts the handler in once and the first getHandler() call takes it
	 * out.
	 */
	private ArrayBlockingQueue<Handler> handlerQueue = new ArrayBlockingQueue<Handler>(1);
	public ResultListener listener;
	private Handler workerHandler;
	public Paint.FontMetricsInt fontMetrics;

	/**
	 * setHeight zeroes width, so the renderer fits words by height alone.
	 */
	protected float width, height;
	protected boolean splitStrokes = true;

	protected RenderThread() {
		this.setName(RenderThread.class.getSimpleName());
		// This resolves to the abstract setPriority(Priority), not Thread.setPriority(int), so it
		// sets only the renderer's field and not the thread's scheduling priority.
		this.setPriority(Priority.FATEST);
	}

	/** can be invoked from any thread after run() */
	public final Handler getHandler() {
		// Blocks in take() until run() publishes the handler. take() empties the queue, so later
		// calls rely on the cached field. On interrupt it returns null, which callers must handle.
		if (workerHandler != null) {
			return workerHandler;
		} else {
			try {
				workerHandler = handlerQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return null;
			}
			return workerHandler;
		}
	}

	protected abstract List<WordItem> render(Target source);

	public final void setHeight(float height) {
		this.width = 0;
		this.height = height;
	}

	public abstract void setPriority(Priority priority);

	public final void setSplitStrokes(boolean splitStrokes) {
		this.splitStrokes = splitStrokes;
	}

	/** can be invoked after getHandler() != null */
	public final void quit() {
		// Looper.quit drops messages still queued; before the worker exists, this does nothing.
		if (workerHandler != null) {
			workerHandler.getLooper().quit();
		}
	}

	public final RectF getBounds() {
		return new RectF(0, 0, width, height);
	}

	/** prepares the worker handler and runs its looper */
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// Looper.prepare must come before the Handler is created, because the Handler binds to
		// this thread's looper.
		Looper.prepare();
		workerHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				if (msg == null) {
					super.handleMessage(msg);
					return;
				}
				@SuppressWarnings("unchecked")
				Target target = (Target) msg.obj;
				switch (msg.what) {
				case 101:/* render */
					final List<WordItem> words = render(target);
					if (words != null) {
						resultHandler.obtainMessage(100, new RenderMessage(RenderThread.this, words)).sendToTarget();
					}
					break;
				case 102:/* quit */
					// Quitting is relayed through the result thread, which then calls quit(), so
					// messages already posted are processed first.
					resultHandler.obtainMessage(103, new RenderMessage(RenderThread.this)).sendToTarget();
					break;
				}
			}
		};
		try {
			// Publishing the handler unblocks getHandler() callers; Looper.loop then runs until
			// quit().
			handlerQueue.put(workerHandler);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Looper.loop();
	}

	private static final class RenderMessage {

		final RenderThread<?> renderThread;
		final List<WordItem> words;

		/**
		 * This form, with null words, carries the quit relay (message 103).
		 */
		RenderMessage(RenderThread<?> renderThread) {
			this.renderThread = renderThread;
			this.words = null;
		}

		RenderMessage(RenderThread<?> renderThread, List<WordItem> words) {
			this.renderThread = renderThread;
			this.words = words;
		}
	}

	public static final class ResultHandler extends android.os.Handler {

		@Override
		public final void handleMessage(android.os.Message msg) {
			if (msg == null || !(msg.obj instanceof RenderMessage)) {
				super.handleMessage(msg);
				return;
			}
			RenderMessage result = (RenderMessage) msg.obj;
			switch (msg.what) {
			case 100:
				RenderThread<?> thread = result.renderThread;
				List<WordItem> words = result.words;
				if (thread.listener != null) {
					thread.listener.onResult(words);
				}
				break;
			case 103:
				result.renderThread.quit();
				break;
			}
		}
	}

}
