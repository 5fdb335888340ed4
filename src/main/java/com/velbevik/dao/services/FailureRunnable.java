/*
 * Runnable that calls notifyTransferFailed on the service it was built with when it runs; it keeps
 * no other state.
 */
package com.velbevik.dao.services;

/**
 * Posted by the sync service a moment after a transfer reports an error: tells the listeners that
 * the transfer failed.
 */
final class FailureRunnable implements Runnable
{

    private final AutoSyncManadgerIntentService owner;

    FailureRunnable(AutoSyncManadgerIntentService owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.notifyTransferFailed();
    }
}
