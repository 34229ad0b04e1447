package com.evvalor.android.drawlib.zoom;

/**
 * A fixed-size queue of focus movement deltas that keeps a running 
 * sum of the values it currently holds.
 */
public class FocusMovementQueue {
    private static final int QUEUE_CAPACITY = 5;
    
    private float[] mQueue = new float[QUEUE_CAPACITY];
    private int mSize = 0;
    private float mSum = 0;
    private int mIndex = 0;
    
    /**
     * Empties the queue. 
     */
    public void clear() {
        mSize = 0;
        mSum = 0;
        mIndex = 0;
        
        for (int i = 0; i < QUEUE_CAPACITY; i++) {
            mQueue[i] = 0;
        }
    }
    
    /**
     * Adds a delta to the queue, replacing the oldest one once the 
     * queue is full.
     */
    public void add(float delta) {
        
        // The sum is kept incrementally. Once the queue is full, the value being overwritten is
        // subtracted, so the sum covers only the last five deltas. With 1,2,3,4,5 queued, adding 6
        // gives 15 + 6 - 1 = 20.
        mSum += delta;
        
        if (mSize < QUEUE_CAPACITY) {
            mSize += 1;
        }
        else {
            mSum -= mQueue[mIndex];
        }
        
        mQueue[mIndex] = delta;
        // The index wraps within 0..4 and always points at the oldest slot once the queue is full.
        mIndex = (mIndex + 1) % QUEUE_CAPACITY;
    }

    /**
     * Returns the sum of the deltas currently in the queue.
     */
    public float getSum() {
        return mSum;
    }
}
