/*
 * Keeps process-wide flags and a last-update time on the Application object, each as a plain field
 * with a getter and setter, so components that reach the Application can share them.
 */
package com.bravinex.ragereader;

import android.app.Application;

public class Global extends Application {

	private Boolean _notification = false;
    private Boolean isAppAmazon = false;

	/**
	 * Starts at 0 until a caller sets it.
	 */
	private long _lastUpdate = 0;

	public Boolean getIsAppAmazon() {
		return isAppAmazon;
	}
	public void setIsAppAmazon(Boolean isAppAmazon) {
		this.isAppAmazon = isAppAmazon;
	}

	public long get_lastUpdate() {
		return _lastUpdate;
	}
	public void set_lastUpdate(long _lastUpdate) {
		this._lastUpdate = _lastUpdate;
	}

	private boolean bLoading = false;

	public boolean isbLoading() {
		return bLoading;
	}

	public void setbLoading(boolean bLoading) {
		this.bLoading = bLoading;
	}

    /**
     * Starts true, while the other flags start false.
     */
    private Boolean beta = true;

    public Boolean getBeta() {
        return beta;
    }

    public void setBeta(Boolean beta) {
        this.beta = beta;
    }

	public Global() {

	}

	public Boolean get_notification() {
		return _notification;
	}

	public void set_notification(Boolean noti) {
		this._notification = noti;
	}

}
