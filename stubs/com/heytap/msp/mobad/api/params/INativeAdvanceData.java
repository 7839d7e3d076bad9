/*
 * Stand-in for the mobile ad SDK's native ad item: the game shows its title with the icon.
 */
package com.heytap.msp.mobad.api.params;

public interface INativeAdvanceData {
	String getTitle();
}
