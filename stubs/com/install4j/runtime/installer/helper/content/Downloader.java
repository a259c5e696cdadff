package com.install4j.runtime.installer.helper.content;

import com.install4j.api.context.DefaultUnattendedProgressInterface;
import com.install4j.api.context.UserCanceledException;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for the installer runtime's downloader (not available here): fetches a URL into a file
 * through the JDK and reports the percentage done. It shows no proxy dialogs.
 */
public class Downloader {
    private final int attempts;
    private final DefaultUnattendedProgressInterface progress;
    private URL url;

    public Downloader(int attempts, DefaultUnattendedProgressInterface progress) {
        this.attempts = attempts;
        this.progress = progress;
    }

    public void setParentWindow(Window parent) {
    }

    public void setShowProxyOnErrorCode(boolean show) {
    }

    public void setAskForProxy(boolean ask) {
    }

    public Downloader connect(String url) throws IOException {
        this.url = new URL(url);
        return this;
    }

    /**
     * @param size the expected size, or -1 to take the server's
     * @param append whether to add to an existing file instead of replacing it
     */
    public void download(File file, long size, boolean append) throws IOException, UserCanceledException {
        IOException failure = null;
        for (int i = 0; i < Math.max(1, attempts); i++) {
            try {
                URLConnection connection = url.openConnection();
                long total = size >= 0 ? size : connection.getContentLengthLong();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        if (total > 0) {
                            progress.setPercentCompleted((int) (done * 100 / total));
                        }
                    }
                }
                return;
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }
}
