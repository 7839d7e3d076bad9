/*
 * Lifecycle states the interstitial, native and reward-video listeners record for their ads.
 */
package org.cocos2dx.javascript.ad;

public enum AdState
{
	AD_STATE_NOT_READY, 
	AD_STATE_LOADING, 
	AD_STATE_LOADED, 
	AD_STATE_SHOW, 
	AD_STATE_HIDE, 
	AD_STATE_DESTROYED, 
	AD_STATE_ERROR
}
