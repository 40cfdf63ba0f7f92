/*
 * Gives WebView a stream before the resource exists. Readers block in waitForStream on a shared
 * lock until a download thread calls setInputStream, then read straight from the delivered stream.
 * close() and setInputStream coordinate through mClosed under the same lock, so whichever runs
 * second cleans up: a late stream is closed on arrival, and a close wakes blocked readers, who
 * then see end of stream. A null stream, or any read after close, yields -1.
 */
package com.company.sdk.webcache;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * 缓存未命中时先交给WebView的占位流：读操作一直等到下载线程调用setInputStream，再从真正的流读取；
 * 设置为null（下载失败）时读到的是流结束。
 */
public class CacheResInputStream extends InputStream {

    private final String mUrl;
    private final Object mLock = new Object();
    private InputStream mInputStream;
    /**
     * Set by setInputStream; after that readers stop waiting.
     */
    private boolean mReady = false;
    private boolean mClosed = false;

    public CacheResInputStream(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setInputStream(InputStream inputStream) {
        synchronized (mLock) {
            if (mClosed) {
                // 已被关闭，不再有人读
                closeQuietly(inputStream);
                return;
            }
            mInputStream = inputStream;
            mReady = true;
            mLock.notifyAll();
        }
    }

    private InputStream waitForStream() throws IOException {
        synchronized (mLock) {
            // The loop guards against spurious wakeups and exits only on delivery or close.
            while (!mReady && !mClosed) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before turning the wait into an IOException, so
                    // the calling thread can still see that it was interrupted.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("interrupted while waiting for " + mUrl);
                }
            }
            return mClosed ? null : mInputStream;
        }
    }

    @Override
    public int read() throws IOException {
        InputStream in = waitForStream();
        return in == null ? -1 : in.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        InputStream in = waitForStream();
        return in == null ? -1 : in.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        InputStream in;
        synchronized (mLock) {
            mClosed = true;
            in = mInputStream;
            mInputStream = null;
            mLock.notifyAll();
        }
        if (in != null) {
            in.close();
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
