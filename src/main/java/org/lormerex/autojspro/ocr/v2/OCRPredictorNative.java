/*
 * Wraps a native OCR predictor. Loading the class loads two native libraries, and the constructor
 * passes a Config's model paths and CPU or OpenCL settings to the native init, keeping the
 * returned handle in nativePtr. forwardWithMat then runs recognition against that handle and
 * returns a float array. The handle must stay nonzero from construction until release, and
 * finalize frees it once when the object is collected.
 */
package org.lormerex.autojspro.ocr.v2;

import kotlin.jvm.internal.Intrinsics;
import loader.LibraryLoader;

public final class OCRPredictorNative {
    /**
     * Handle to the native predictor context returned by init. Zero means no context is held, and
     * finalize relies on that to skip release.
     */
    public long nativePtr;

    static {
        // Runs once per class load, before any native method of this class can be called. The
        // order matters if the second library links against the first.
        LibraryLoader.loadLibrary.invoke("paddle_light_api_shared");
        LibraryLoader.loadLibrary.invoke("ocrautojspro");
    }

    /**
     * The boolean becomes 1 or 0 because the native init takes an int flag. cpuPower is passed
     * unchanged as the cpuMode string.
     */
    public OCRPredictorNative(Config config) {
        this.nativePtr = init(config.detModelFilename, config.recModelFilename, config.clsModelFilename,
                config.useOpencl ? 1 : 0, config.cpuThreadNum, config.cpuPower);
    }

    @Override
    public final void finalize() {
        // Setting the handle to zero after release makes a repeated finalize a no-op, so the same
        // context is never freed twice.
        if (nativePtr != 0) {
            release(nativePtr);
            nativePtr = 0;
        }
    }

    public final native long init(String detModelFilename, String recModelFilename, String clsModelFilename,
                                  int useOpencl, int threadNum, String cpuMode);

    public final native void release(long ctx);

    /**
     * ctx must be the live handle from init. The remaining arguments describe the input image by
     * address, width, height and channel count, plus a flag.
     */
    public final native float[] forwardWithMat(long ctx, long addr, int width, int height, int channels, int flag);

    public static final class Config {
        public boolean useOpencl;
        // threads used by cpu
        public int cpuThreadNum;
        public String cpuPower;
        public String detModelFilename;
        public String recModelFilename;
        public String clsModelFilename;

        public Config(boolean useOpencl, int cpuThreadNum, String cpuPower,
                      String detModelFilename, String recModelFilename, String clsModelFilename) {
            this.useOpencl = useOpencl;
            this.cpuThreadNum = cpuThreadNum;
            this.cpuPower = cpuPower;
            this.detModelFilename = detModelFilename;
            this.recModelFilename = recModelFilename;
            this.clsModelFilename = clsModelFilename;
        }

        /**
         * Two configs are equal only when all six fields match. The string fields compare
         * null-safely, so two null cpuPower values count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof Config)) {
                return false;
            } else {
                Config config = (Config)o;
                if (this.useOpencl != config.useOpencl) {
                    return false;
                } else if (this.cpuThreadNum != config.cpuThreadNum) {
                    return false;
                } else if (!Intrinsics.areEqual(this.cpuPower, config.cpuPower)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.detModelFilename, config.detModelFilename)) {
                    return false;
                } else if (!Intrinsics.areEqual(this.recModelFilename, config.recModelFilename)) {
                    return false;
                } else {
                    return Intrinsics.areEqual(this.clsModelFilename, config.clsModelFilename);
                }
            }
        }

        /**
         * Folds the fields in declaration order with multiplier 31, and a null cpuPower adds 0.
         * For example, useOpencl true with 4 threads gives 1*31+4 = 35 before cpuPower is mixed
         * in; the three filenames are then folded in the same way.
         */
        @Override
        public int hashCode() {
            int result = this.useOpencl ? 1 : 0;

            result = result * 31 + this.cpuThreadNum;
            String power = this.cpuPower;
            int powerHash = 0;
            int base = result * 31;
            if (power != null) {
                powerHash = power.hashCode();
            }

            result = (base + powerHash) * 31;
            return ((this.detModelFilename.hashCode() + result) * 31 + this.recModelFilename.hashCode()) * 31 + this.clsModelFilename.hashCode();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Config(useOpencl=");
            builder.append(this.useOpencl);
            builder.append(", cpuThreadNum=");
            builder.append(this.cpuThreadNum);
            builder.append(", cpuPower=");
            builder.append(this.cpuPower);
            builder.append(", detModelFilename=");
            builder.append(this.detModelFilename);
            builder.append(", recModelFilename=");
            builder.append(this.recModelFilename);
            builder.append(", clsModelFilename=");
            builder.append(this.clsModelFilename);
            builder.append(')');
            return builder.toString();
        }
    }
}
