/*
 * Sends a text receipt to a paired Bluetooth printer over a serial-port RFCOMM link. print first
 * calls findPrinter, which picks the bonded device whose address equals the stored preference. It
 * then connects, starts a background reader and writes the text before closing everything. All
 * connection state lives in static fields, so findPrinter must set device before print opens the
 * socket, and every call works on the same shared socket, streams and reader flags.
 */
package hu.melrevel.eta.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth printer services
 *
 */
public class BluetoothPrinter {

    private static BluetoothAdapter adapter;
    private static BluetoothSocket socket;
    private static BluetoothDevice device;
    private static OutputStream outputStream;
    private static InputStream inputStream;
    private static Thread readerThread;
    /**
     * Collects incoming bytes of the current line until a newline arrives; bufferLength is the
     * next write position in it.
     */
    private static byte[] buffer;
    private static int bufferLength;
    /**
     * Written by print and read by the reader thread; volatile makes the reader loop see the stop
     * request.
     */
    private static volatile boolean stopped;

    /**
     * Returns false and leaves device unchanged when no bonded device has the stored address.
     */
    public static Boolean findPrinter(Context context) {

        adapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String printerAddress = prefs.getString("bluetoothPrinterNameKey", "");

        if(pairedDevices.size() > 0) {
            for(BluetoothDevice currentDevice : pairedDevices) {
                // The preference holds the printer's address
                if(currentDevice.getAddress().equals(printerAddress)) {
                    device = currentDevice;
                    return true;
                }
            }
        }
        return false;
    }

    public static void print(Context context, String printString) throws IOException {

        // With no matching printer the text is dropped without an exception.
        if (!findPrinter(context)) {
            return;
        }

        // Serial Port Profile UUID
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        socket = device.createRfcommSocketToServiceRecord(uuid);
        try {
            socket.connect();
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            // The reader starts before the write so replies sent while printing are consumed.
            startReading();

            // ISO-8859-2 maps Hungarian letters such as ő and ű to single bytes.
            outputStream.write(printString.getBytes("ISO-8859-2"));

            // Setting stopped before closing lets the reader loop end on its next check.
            stopped = true;
            outputStream.close();
            inputStream.close();
            socket.close();
        } catch (IOException e) {
            // A failed connect or write stops the reader and closes the socket with its streams.
            stopped = true;
            socket.close();
            throw e;
        }

    }

    private static void startReading() {

        // Reset before the thread starts so a previous print's stop flag and partial line don't
        // carry over.
        stopped = false;
        bufferLength = 0;
        buffer = new byte[1024];

        readerThread = new Thread(new Runnable() {
            public void run() {
                while(!Thread.currentThread().isInterrupted() && !stopped) {
                    try {
                        // available() does not block, so the loop keeps polling while no bytes
                        // arrive.
                        int bytesAvailable = inputStream.available();
                        if(bytesAvailable > 0) {
                            byte[] packetBytes = new byte[bytesAvailable];
                            inputStream.read(packetBytes);
                            for (int i = 0; i < bytesAvailable; i++) {
                                // A newline ends a line: its bytes are copied out and bufferLength
                                // resets, so a packet "OK\nA" leaves "A" buffered for the next
                                // packet.
                                if(packetBytes[i] == '\n') {
                                    byte[] encodedBytes = new byte[bufferLength];
                                    System.arraycopy(buffer, 0, encodedBytes, 0, encodedBytes.length);
                                    bufferLength = 0;
                                } else {
                                    buffer[bufferLength++] = packetBytes[i];
                                }
                            }
                        }
                    } catch (IOException ex) {
                        // A read failure ends the loop the same way as a stop request.
                        stopped = true;
                    }
                }
            }
        });
        readerThread.start();
    }
}
