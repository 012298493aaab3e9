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
     * Each call closes the handle that write() uses and opens a new one. Errors are only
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
            if (mRandomAccessFile != null) {
                mRandomAccessFile.close();
            }
            // Mode "rw" starts the file pointer at 0, so it is moved to the end: writes append.
            mRandomAccessFile = new RandomAccessFile(file, "rw");
            mRandomAccessFile.seek(mRandomAccessFile.length());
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
