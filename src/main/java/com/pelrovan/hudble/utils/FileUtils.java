package com.pelrovan.hudble.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {
    private static FileUtils instance;
    private RandomAccessFile mRandomAccessFile;

    public static FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    /**
     * Each call opens a new handle and replaces the one that write() uses. Errors are only
     * printed, which leaves the handle unset after a failure on the first call.
     */
    public void creatFile(String fileName) {
        String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            String filePath = sdCardPath + "/" + fileName;
            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Mode "rw" starts the file pointer at 0, so later writes overwrite existing bytes
            // from the start instead of appending.
            mRandomAccessFile = new RandomAccessFile(file, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void write(String log) {
        try {
            // Until creatFile has succeeded, log lines are dropped silently. Bytes use the
            // platform default charset.
            if (mRandomAccessFile != null) {
                mRandomAccessFile.write((log + "\n").getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
