package com.velbevik.view.poi;

/**
 * Defers onOperationFailed so it can be posted to a handler or view; the ids may be null and are
 * passed through unchanged.
 */
final class BrowsePoiRunnable implements Runnable {

	private final BaseBrowsePoiActivity activity;
	
	private final Integer poiId;
	private final Integer secondId;
	private final String  key;
	
	public BrowsePoiRunnable(
			BaseBrowsePoiActivity activity, 
			Integer poiId,
			Integer secondId,
			String  key){
		this.activity = activity;
		this.poiId = poiId;
		this.secondId = secondId;
		this.key = key;
	}
	
	@Override
	public final void run() {
		activity.showOperationFailed(this.poiId, this.secondId, this.key);
	}
	
}
