/*
 * Working replacement for com.cjj.MaterialRefreshListener (MaterialRefreshLayout library):
 * the callbacks of a MaterialRefreshLayout. Only onRefresh must be overridden.
 */
package com.cjj;

public abstract class MaterialRefreshListener {

	/** Called once when the user pulls down at the top; ends with finishRefresh(). */
	public abstract void onRefresh(MaterialRefreshLayout materialRefreshLayout);

	/** Called once when the user pulls up at the bottom while load-more is on; ends with finishRefreshLoadMore(). */
	public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {
	}
}
