/*
 * TimerTask that closes its EasyDialog through dismiss3 when the Timer fires.
 */
package com.alvario.easyview.dialog;

import java.util.TimerTask;

class DismissTimerTask extends TimerTask {
	final EasyDialog owner;

	DismissTimerTask(EasyDialog owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.dismiss3();
	}
}
