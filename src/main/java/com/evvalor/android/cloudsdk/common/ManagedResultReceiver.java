/*
 * Relays results from one stable ResultReceiver to a target receiver that consumers can attach and
 * detach. While no target is attached, the latest result is held and replayed by register. Cancel
 * stops both relaying and holding for good, whereas disconnect only detaches the target, so
 * results are still held.
 */
package com.evvalor.android.cloudsdk.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ManagedResultReceiver extends ResultReceiver
{
    private boolean mIsCanceled;
    private ResultReceiver mConcreteReceiver;
    private boolean mIntermediateResultReceived;
    private int mIntermediateResultCode;
    private Bundle mIntermediateResultData;

    public ManagedResultReceiver(Handler handler)
    {
        super(handler);
    }

    public void register(ResultReceiver concreteReceiver)
    {
        // Replays the single held result, then clears the flag so a later register does not send
        // it again.
        if (mIntermediateResultReceived)
        {
            concreteReceiver.send(mIntermediateResultCode, mIntermediateResultData);
            mIntermediateResultReceived = false;
        }
        mConcreteReceiver = concreteReceiver;
    }

    public void cancel()
    {
        mConcreteReceiver = null;
        mIsCanceled = true;
    }

    public void disconnect()
    {
        mConcreteReceiver = null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        super.onReceiveResult(resultCode, resultData);
        // Snapshot the receiver so a concurrent disconnect cannot null it between check and use
        ResultReceiver concreteReceiver = mConcreteReceiver;
        if (concreteReceiver != null)
        {
            concreteReceiver.send(resultCode, resultData);
        }
        else if (!mIsCanceled)
        {
            mIntermediateResultReceived = true;
            mIntermediateResultCode = resultCode;
            // Clones the bundle so later changes by the sender do not alter the held copy; each
            // new result overwrites the one held before it.
            mIntermediateResultData = resultData != null ? (Bundle)resultData.clone() : null;
        }
    }
}
