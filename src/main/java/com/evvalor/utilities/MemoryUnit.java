/*
 * Converts memory sizes between bytes, kilobytes, megabytes and gigabytes using binary factors of
 * 1024; each constant implements all four conversions from its own unit.
 */
package com.evvalor.utilities;

public enum MemoryUnit {
    BYTES {
        @Override
        public long toKB(long bytes) {
            // Integer division truncates: 1536 bytes gives 1, and anything under 1024 gives 0.
            return bytes / 1024;
        }

        @Override
        public long toMB(long bytes) {
            return bytes / 1024 / 1024;
        }

        @Override
        public long toGB(long bytes) {
            // Each division truncates, e.g. 3221225472 / 1024 / 1024 / 1024 = 3, while 1073741823
            // bytes gives 0.
            return bytes / 1024 / 1024 / 1024;
        }

        @Override
        public long toBytes(long bytes) {
            return bytes;
        }
    },
    KILOBYTES {
        @Override
        public long toKB(long kb) {
            return kb;
        }

        @Override
        public long toMB(long kb) {
            return kb / 1024;
        }

        @Override
        public long toGB(long kb) {
            return kb / 1024 / 1024;
        }

        @Override
        public long toBytes(long kb) {
            // Results are exact only while they fit in a long; larger inputs overflow silently.
            return kb * 1024;
        }
    },
    MEGABYTES {
        @Override
        public long toKB(long mb) {
            return mb * 1024;
        }

        @Override
        public long toMB(long mb) {
            return mb;
        }

        @Override
        public long toGB(long mb) {
            return mb / 1024;
        }

        @Override
        public long toBytes(long mb) {
            return mb * 1024 * 1024;
        }
    },
    GIGABYTES {
        @Override
        public long toKB(long gb) {
            return gb * 1024 * 1024;
        }

        @Override
        public long toMB(long gb) {
            return gb * 1024;
        }

        @Override
        public long toGB(long gb) {
            return gb;
        }

        @Override
        public long toBytes(long gb) {
            // The arithmetic is done in long because gb is long, so 2 GB gives 2147483648 without
            // int overflow.
            return gb * 1024 * 1024 * 1024;
        }
    },;

    public abstract long toKB(long memoryUnit);

    public abstract long toMB(long memoryUnit);

    public abstract long toGB(long memoryUnit);

    public abstract long toBytes(final long memoryUnit);
}
