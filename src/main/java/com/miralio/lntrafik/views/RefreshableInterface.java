/*
 * Declares callbacks for reloading content from scratch and loading more.
 */
package com.miralio.lntrafik.views;

public interface RefreshableInterface {
	public void startFresh();
	public void startLoadMore();
	
}
