/*
 * Marks the owning connection-check fragment as finished, fades out its connecting view, then
 * tells its listener the connection succeeded.
 */
package com.belvaren.ui.fragment;

class ConnectedRunnable implements Runnable
{
    final CheckIridiumConnectionFragment fragment;

    ConnectedRunnable(CheckIridiumConnectionFragment owner)
    {
        this.fragment = owner;
    }

    @Override
    public void run()
    {
        fragment.finished = true;
        fragment.fadeOutConnecting();
        fragment.listener.onIridiumConnected();
    }
}
