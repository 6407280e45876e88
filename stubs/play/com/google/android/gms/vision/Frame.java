// Stand-in for Google Play services' vision Frame: an image handed to a detector. Only the
// camera-preview form (raw YUV bytes) is offered, as the app builds it.
package com.google.android.gms.vision;

import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class Frame {

    private final ByteBuffer data;
    private final Metadata metadata;

    private Frame(ByteBuffer data, Metadata metadata) {
        this.data = data;
        this.metadata = metadata;
    }

    /** The image bytes; for NV21, NV16 and YV12 the first width*height bytes are the Y plane. */
    public ByteBuffer getGrayscaleImageData() {
        return data;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private final int width;
        private final int height;

        Metadata(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public static class Builder {
        private ByteBuffer data;
        private int width;
        private int height;

        /** format must be ImageFormat.NV21, NV16 or YV12, as for the real Frame. */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (format != ImageFormat.NV21 && format != ImageFormat.NV16 && format != ImageFormat.YV12) {
                throw new IllegalArgumentException("Unsupported image format: " + format);
            }
            if (data == null || width <= 0 || height <= 0 || data.capacity() < width * height) {
                throw new IllegalArgumentException("Invalid image data size.");
            }
            this.data = data;
            this.width = width;
            this.height = height;
            return this;
        }

        public Frame build() {
            if (data == null) {
                throw new IllegalStateException("Missing image data.");
            }
            return new Frame(data, new Metadata(width, height));
        }
    }
}
