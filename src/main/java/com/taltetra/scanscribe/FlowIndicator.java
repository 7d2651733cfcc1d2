package com.taltetra.scanscribe;

/**
 * A view which indicates the current position in a ViewFlow.
 * It also listens for view switches of that ViewFlow.
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
	/**
	 * Set the ViewFlow this FlowIndicator should belong to.
	 * @param view ViewFlow this FlowIndicator belongs to.
	 */
	public abstract void setViewFlow(ViewFlow view);

	/**
	 * Called when the ViewFlow scrolls.
	 */
	public abstract void onScrolled(int h, int v, int oldh, int oldv);
}
