/*
 * Stand-in for the Cocos engine's bridge into the game's script: there is no script engine here, so
 * each script line handed in is recorded, in order, in RECEIVED.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Cocos2dxJavascriptJavaBridge {
	public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

	private Cocos2dxJavascriptJavaBridge() {
	}

	/**
	 * Cocos evaluates the script in its engine; here nothing runs, and every script gets the fixed
	 * result 0.
	 */
	public static int evalString(String script) {
		RECEIVED.add(script);
		return 0;
	}
}
