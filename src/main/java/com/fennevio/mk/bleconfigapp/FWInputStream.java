/*
 * Wraps a firmware stream in a buffer and reads it in two stages: readHeader takes a length byte
 * and then the rest of the header, pulling out a 16-bit block size; readPacket then hands out
 * chunks the size of the caller's buffer. Both paths add to bytesRead. available() reports the
 * count taken at construction minus bytesRead, and reset() zeroes that count so reading can start
 * over.
 */
package com.fennevio.mk.bleconfigapp;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FWInputStream extends FilterInputStream {

    /**
     * Both totals come from the source stream's available() at construction, before any byte is
     * read.
     */
    private int available = 0;
    private int size = 0;
    private int bytesRead = 0;
    private byte mSizeOfHeader = 0;

    private int mBlockSize = 0;
    private byte[] mFileHeader = null;

    protected FWInputStream(InputStream in) throws IOException {
        super(new BufferedInputStream(in));

        available = in.available();
        size = in.available();
    }

    @Override
    public int available() {
        return available - bytesRead;
    }

    public int readPacket(byte[] buffer) throws IOException {

        InputStream in = this.in;

        int result = 0;

        if (available() > 0) {
            result = in.read(buffer, 0, buffer.length);

            DebugLogger.logi("FWInputStream", "[readPacket] : Result = " + String.format("%d", result));

            bytesRead += result;
        }

        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return readPacket(buffer);
    }

    public byte[] readHeader() throws IOException {

        InputStream in = this.in;

        int result = 0;

        if (available() > 0) {
            mFileHeader = new byte[1];
            result = in.read(mFileHeader, 0, 1);
            mSizeOfHeader = mFileHeader[0];

            bytesRead += result;
        }

        // The length byte must be above 14 so that offsets 12 and 13 exist, and below the stream
        // size. For example, 0x14 gives a 20-byte header whose first byte holds that length.
        if (available() > 0 && mSizeOfHeader > 0x000E && mSizeOfHeader < size) {

            mFileHeader = new byte[mSizeOfHeader];

            mFileHeader[0] = mSizeOfHeader;

            result = in.read(mFileHeader, 1, mSizeOfHeader - 1);

            // Block size is an unsigned 16-bit big-endian value at offset 12
            mBlockSize = (((mFileHeader[12] & 0xFF) << 8) | (mFileHeader[13] & 0xFF));

            bytesRead += result;

            if (mBlockSize == 0) {
                return null;
            }
        }

        return mFileHeader;
    }

    public int getBlockSize() {
        return mBlockSize;
    }

    public int sizeInBytes() {
        return size;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        bytesRead = 0;
    }
}
