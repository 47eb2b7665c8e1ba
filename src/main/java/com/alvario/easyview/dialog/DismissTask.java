/*
 * Timer task that dismisses its owning BaseDialog through dismiss2 when run.
 */
package com.alvario.easyview.dialog;

import java.util.TimerTask;

class DismissTask extends TimerTask {
    final BaseDialog owner;

    DismissTask(BaseDialog owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dismiss2();
    }
}
