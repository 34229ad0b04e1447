/*
 * Reads free space at a path and formats byte counts as GB or MB text. StorageChecker is a Handler
 * that polls free space once per mCheckTimeoutMs by re-posting one message to itself. It maps the
 * free megabytes to a status id through thresholds sorted in a TreeSet. It calls the listener only
 * when that status changes.
 */
package com.evvalor.utilities;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

public class Storage {
    /**
     * Binary units: a gigabyte here is 1024^3 bytes, a megabyte 1024^2.
     */
    private static final double BYTES_IN_GIGABYTE = 1024d * 1024d * 1024d;
    private static final double BYTES_IN_MEGABYTE = 1024d * 1024d;

    // Returns the bytes available at the given path, or 0 if the path can't be queried.
    public static long getAvailableStorage(String folderPath) {
        try {
            StatFs fs = new StatFs(folderPath);
            long bytesAvailable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bytesAvailable = fs.getAvailableBytes();
            } else {
                bytesAvailable = (long) fs.getAvailableBlocksLong() * (long) fs.getBlockSizeLong();
            }
            return bytesAvailable;
        }
        catch (IllegalArgumentException e) {
            // StatFs rejects a path it cannot query with IllegalArgumentException. That path
            // reports 0 bytes, which the checker treats as the lowest free-space level.
            return 0;
        }
    }

    /**
     * Formats bytes as a string with unit, in GB from one gigabyte up and in MB below that.
     */
    public static String formatStorage(Context context, long storageBytes) {
        String formatted;
        // Example: 1610612736 bytes is 1.5 GB and uses format_gb; 536870912 bytes is 0.5 GB, so it
        // falls through to format_mb as 512.0. Locale.US keeps "." as the decimal separator
        // whatever the device locale.
        double storageGB = storageBytes / BYTES_IN_GIGABYTE;
        if (storageGB >= 1.0d) {
            formatted = String.format(Locale.US,
                    context.getString(R.string.format_gb), storageGB);
        } else {
            double storageMB = storageBytes / BYTES_IN_MEGABYTE;
            formatted = String.format(Locale.US,
                    context.getString(R.string.format_mb), storageMB);
        }
        return formatted;
    }

    public static class StatusEntry implements Comparable<StatusEntry> {
        public final long availableMB;
        public final int statusId;

        public StatusEntry(long availableStorageMB, int statusId) {
            this.availableMB = availableStorageMB;
            this.statusId = statusId;
        }

        // Use availableMB when comparing two objects.
        @Override
        public final int compareTo(StatusEntry other) {
            // Only availableMB is compared, so a TreeSet treats two entries with equal MB as one
            // and keeps the first one added.
            return Long.signum(this.availableMB - other.availableMB);
        }
    }

    public interface StorageListener {
        public static final int STATUS_NORMAL = 0;
        void onStorageStatusChange(int statusId, long availableMB);
    }

    public static class StorageChecker extends Handler {
        private static final int WHAT_CHECK_STORAGE = 0;
        private final TreeSet<StatusEntry> mStatusLevels = new TreeSet<>();
        private final StorageListener mListener;
        private final String mStoragePathToCheck;
        private long mCheckTimeoutMs = 1000;
        private boolean mKeepChecking;
        private int mCurrentStatus = StorageListener.STATUS_NORMAL;

        public StorageChecker(StorageListener listener, String folderPath, StatusEntry... entries) {
            mStoragePathToCheck = folderPath;
            // Added first, this Long.MAX_VALUE entry is always at least any measured value, so
            // ceiling() below never returns null. A caller entry with Long.MAX_VALUE would be
            // dropped as a duplicate of it.
            mStatusLevels.add(new StatusEntry(Long.MAX_VALUE, StorageListener.STATUS_NORMAL));
            mStatusLevels.addAll(Arrays.asList(entries));
            mListener = listener;
        }

        @Override
        // Check storage and call back when status changes.
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_CHECK_STORAGE && mKeepChecking) {
                // Get status level key for current storage level.
                long availableMb = MemoryUnit.BYTES.toMB(getAvailableStorage(mStoragePathToCheck));
                XLog.x(this, "%dMB available", availableMb);
                // ceiling picks the smallest threshold at or above the free MB. With entries (100,
                // 1) and (500, 2), 300 MB maps to status 2, 50 MB to status 1, and 1000 MB to
                // STATUS_NORMAL. The probe's status 0 is ignored because comparison uses MB only.
                StatusEntry checkStatusEntry = mStatusLevels.ceiling(new StatusEntry(availableMb, 0));

                // If amount of storage has crossed a status threshold, notify.
                if (checkStatusEntry.statusId != mCurrentStatus) {
                    mCurrentStatus = checkStatusEntry.statusId;
                    mListener.onStorageStatusChange(mCurrentStatus, availableMb);
                }

                // Each handled check posts the next one, so polling continues until mKeepChecking
                // goes false or the message is removed.
                sendEmptyMessageDelayed(WHAT_CHECK_STORAGE, mCheckTimeoutMs);
            }
        }

        public void startChecking() {
            // Skipping the post when one is already queued keeps a second startChecking from
            // starting a second polling chain. The queued message is handled later on the
            // Handler's looper, where it reads mKeepChecking.
            if (!hasMessages(WHAT_CHECK_STORAGE)) {
                sendEmptyMessage(WHAT_CHECK_STORAGE);
            }
            mKeepChecking = true;
        }

        public void stopChecking() {
            mKeepChecking = false;
            // Clearing the flag also stops a check that is already being dispatched from posting
            // another.
            removeMessages(WHAT_CHECK_STORAGE);
        }

        public boolean isChecking() {
            return mKeepChecking;
        }
    }

}
