/*
 * Runnable that calls notifyTransferCompleted on the service it was built with when it runs; it
 * keeps no other state.
 */
package com.velbevik.dao.services;

/**
 * Posted by the sync service a moment after a transfer reports success: tells the listeners that
 * the transfer completed.
 */
final class SuccessRunnable implements Runnable
{

    private final AutoSyncManadgerIntentService owner;

    SuccessRunnable(AutoSyncManadgerIntentService owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.notifyTransferCompleted();
    }
}
