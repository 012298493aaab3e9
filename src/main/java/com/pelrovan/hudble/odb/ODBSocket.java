/*
 * Keeps one TCP connection per ip:port, sends bytes to it, and forwards each complete packet it
 * receives through IBleWrite. A first send starts a SocketRunnable that connects, writes the bytes
 * and then reads in a loop, while later sends for that endpoint are written on pool threads.
 * Incoming bytes gather in a per-connection buffer, and resolveODBService cuts them into packets
 * of two framing kinds. The isStop flag, set by closeAllSocket and cleared by the next send, ends
 * parsing, and an IOException on a connection removes it from the map so the next send reconnects.
 */
package com.pelrovan.hudble.odb;

import android.text.TextUtils;

import com.pelrovan.hudble.ble.IBleWrite;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ODBSocket {

    private IBleWrite mBleWrite;
    private final String TAG = "ODBSocket";
    /**
     * Key is ip + ":" + port, and the same key is used to check, add and remove a connection.
     */
    private Map<String, ODBSocketStream> map = new ConcurrentHashMap<>();
    /**
     * Read by the parsing loops on reader threads; true makes them stop after the current packet.
     */
    private boolean isStop = false;
    /**
     * The pool grows as needed, because each reader task blocks for as long as its connection
     * lives.
     */
    private ExecutorService mThreadPool = Executors.newCachedThreadPool();

    public ODBSocket(IBleWrite bleWrite) {
        mBleWrite = bleWrite;
    }

    private void connectSocket(String ip, int port, byte[] bytes) {
        mThreadPool.execute(new SocketRunnable(ip, port, bytes));
    }

    /**
     * Closes every stream and empties the map, so the next sendSocket for any endpoint opens a new
     * connection.
     */
    public void closeAllSocket() {
        for (ODBSocketStream odbSocketStream : map.values()) {
            odbSocketStream.close();
        }
        map.clear();
        isStop = true;
    }

    /**
     * If a key is present but its socket is not connected, this call sends nothing.
     */
    public void sendSocket(String ip, int port, byte[] bytes) {
        if (!map.containsKey(ip + ":" + port)) {
            isStop = false;
            // The connection sends these bytes itself once it is open.
            connectSocket(ip, port, bytes);
        } else if (map.get(ip + ":" + port) != null && map.get(ip + ":" + port).mSocket.isConnected()) {
            isStop = false;
            sendData(map.get(ip + ":" + port), bytes);
        }

    }

    /**
     * The write runs on a pool thread, so this returns before the bytes are sent.
     */
    private void sendData(final ODBSocketStream socket, final byte[] data) {
        if (socket.mSocket.isConnected()) {
            mThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (socket != null && socket.mSocket != null && socket.mSocket.getInetAddress() != null) {
                            writeToService(socket.mSocket, data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        socket.close();
                        // The key is rebuilt from the socket's resolved address, which matches the
                        // stored key when the caller passed a numeric IP.
                        map.remove(socket.mSocket.getInetAddress().getHostAddress().replace("/", "") + ":" + socket.mSocket.getPort());
                    }
                }
            });
        }
    }

    private void writeToService(Socket socket, byte[] data) throws IOException {
        OutputStream outputStream = socket.getOutputStream();
        outputStream.write(data);
        outputStream.flush();
    }

    /**
     * 从接收缓冲中拆出完整的数据包并转发，不完整的数据留待下次读取
     *
     * @param list 接收缓冲
     * @param ip   服务器地址
     * @param port 服务器端口
     */
    private void resolveODBService(List<Byte> list, String ip, int port) {
        // Each pass either sends one packet, drops bytes to resync, or stops to wait for more
        // data; fewer than three bytes are never parsed.
        while (list.size() > 2 && !isStop) {
            int length = list.size();
            // 0xFA 0xFA 开头，第10、11字节为内容长度，以 0xFB 结尾
            if (list.get(0) == (byte) 0xFA && list.get(1) == (byte) 0xFA) {
                // Bytes 10 and 11 must be present before the length can be read.
                if (length <= 11) {
                    break;
                }
                int high = list.get(10) & 0xFF;
                int low = list.get(11) & 0xFF;
                // Big-endian length: bytes 0x00 0x05 give len 5, so the packet is 19 bytes long
                // and 0xFB must be at index 18.
                int len = high << 8 | low;
                if (length < len + 14) {
                    break;
                }
                // A missing end byte means the header was false, so one byte is dropped and the
                // search for a header starts again.
                if (list.get(len + 13) != (byte) 0xFB) {
                    list.remove(0);
                    continue;
                }
                byte[] packet = new byte[len + 14];

                for (int i = 0; i < len + 14; i++) {
                    packet[i] = list.get(i);
                }
                // Only the bytes of this packet are removed; any bytes after it stay for the next
                // pass.
                list.subList(0, len + 14).clear();
                sendVerificationData(ip, port, packet);
            } else if (list.get(0) == (byte) 0x5B) {
                // A frame that starts with 0x5B takes the whole buffer when the buffer ends in
                // 0x5D or 0x5D 0x0A.
                if (list.get(length - 1) == (byte) 0x5D
                        || (list.get(length - 2) == (byte) 0x5D && list.get(length - 1) == (byte) 0x0A)) {
                    byte[] packet = new byte[length];
                    for (int i = 0; i < length; i++) {
                        packet[i] = list.get(i);
                    }
                    sendVerificationData(ip, port, packet);
                    list.clear();
                    continue;
                } else if (list.get(length - 1) == (byte) 0x5B) {
                    list.subList(0, length - 1).clear();
                    continue;
                } else if (length > 3 && list.get(length - 1) == (byte) 0xFA && list.get(length - 2) == (byte) 0xFA) {
                    list.subList(0, length - 2).clear();
                    continue;
                }
                // An unfinished 0x5B frame waits for the next read with the buffer unchanged.
                break;
            } else {
                // A leading byte that starts neither kind of frame is dropped one at a time.
                list.remove(0);
            }
        }
    }

    private void sendVerificationData(String ip, int port, byte[] data) {
        if (mBleWrite != null) {
            if (isValidIP(ip)) {
                mBleWrite.sendDataToOBDWithHost(ip, port, data);
            } else {
                mBleWrite.sendDataToOBDWithHost0x07(ip, port, data);
            }
        }
    }

    /**
     * One instance serves one connection for its whole life: it connects, sends the first bytes,
     * then reads until an IOException.
     */
    private class SocketRunnable implements Runnable {
        private String ip;
        private int port;
        private byte[] data;
        /**
         * Holds bytes that have been received but not yet parsed, across reads of this connection
         * only.
         */
        private List<Byte> mBytes = new ArrayList<>();

        SocketRunnable(String ip, int port, byte[] data) {
            this.ip = ip;
            this.port = port;
            this.data = data;
        }

        @Override
        public void run() {
            ODBSocketStream socketStream = null;
            try {
                Socket socket;
                // Checked, connected and first written under one lock: a send for a host that an
                // earlier send is still connecting to waits, then goes out on that connection.
                synchronized (map) {
                    if (map.containsKey(ip + ":" + port)) {
                        sendData(map.get(ip + ":" + port), data);
                        return;
                    }
                    // Blocks until connected and throws IOException when the host can't be
                    // resolved or reached, so a failed connect never enters the map.
                    socket = new Socket(ip, port);
                    socketStream = new ODBSocketStream(socket);
                    map.put(ip + ":" + port, socketStream);
                    writeToService(socket, data);
                }
                if (socket.isConnected()) {
                    OutputStream outputStream = socket.getOutputStream();
                    InputStream inputStream = socket.getInputStream();
                    socketStream.mOutputStream = outputStream;
                    socketStream.mInputStream = inputStream;
                    // Polls available() without blocking, and reads only the bytes that are
                    // already there, so a read never waits.
                    while (socket.isConnected() && !socket.isInputShutdown()) {
                        int available = inputStream.available();
                        if (available != 0) {
                            byte[] buff = new byte[available];
                            inputStream.read(buff);
                            for (byte b : buff) {
                                mBytes.add(b);
                            }
                            resolveODBService(mBytes, ip, port);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Unparsed bytes are dropped with the entry, so a later connection starts with an
                // empty buffer.
                mBytes.clear();
                map.remove(ip + ":" + port);
                if (socketStream != null) {
                    socketStream.close();
                }
            }
        }
    }

    /**
     * Holds a socket with its streams; the streams are filled in only after the first write
     * succeeds.
     */
    private class ODBSocketStream {
        private Socket mSocket;
        private OutputStream mOutputStream;
        private InputStream mInputStream;

        ODBSocketStream(Socket socket, OutputStream outputStream, InputStream inputStream) {
            mSocket = socket;
            mOutputStream = outputStream;
            mInputStream = inputStream;
        }

        public ODBSocketStream(Socket socket) {
            mSocket = socket;
        }

        /**
         * Streams are closed before the socket; null streams, such as those of a connection that
         * never started reading, are skipped.
         */
        void close() {
            try {
                if (mOutputStream != null) {
                    mOutputStream.close();
                }
                if (mInputStream != null) {
                    mInputStream.close();
                }
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 判断是否为合法IP
     *
     * @return 是否为合法IP
     */
    public static boolean isValidIP(String ipAddress) {
        if (!TextUtils.isEmpty(ipAddress)) {
            String[] split = ipAddress.split("\\.");
            if (split.length != 4) {
                return false;
            }
            for (String s : split) {
                int ipNumber;
                try {
                    ipNumber = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    return false;
                }
                if (ipNumber < 0 || ipNumber > 255) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
