/*
 * Stand-in for the Cocos engine's activity base: the game's view is a plain frame the activity shows,
 * and there is no GL thread, so work handed to it runs at once on the calling thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	protected FrameLayout mFrameLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFrameLayout = new FrameLayout(this);
		setContentView(mFrameLayout);
	}

	/**
	 * Cocos queues the runnable on the GL thread and returns before it runs; here it has already
	 * run when this call returns.
	 */
	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
