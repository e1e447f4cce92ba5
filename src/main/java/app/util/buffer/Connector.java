/*
 * Connects to one BLE peripheral and turns it into a byte stream pair: bytes received on one
 * characteristic fill a ring buffer, and bytes written go out as writes to another characteristic.
 * connect() opens the GATT link. The callback then runs service discovery, and after that
 * enableTxNotification() subscribes to notifications and creates fresh streams. Each notification
 * or successful read is appended to the static rxBuffer, which BleInputStream polls, while
 * BleOutputStream splits data into 150-byte writes. Progress is published through static volatile
 * state fields, so callers construct, call connect(), wait for notifyState to become sTrue, and
 * only then fetch and use the streams.
 */
package app.util.buffer;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;

import com.renratra.rdservice.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class Connector {
    private final static String LOG_TAG = "b";

    /**
     * Set true by the callback on a successful connect and false on disconnect or close().
     */
    public boolean connected = false;
    /**
     * Set to -101 on connect and -102 on disconnect; static, so the last event from any instance
     * wins.
     */
    public static int connectionCode;

    private String deviceAddress;
    /**
     * Static, so every Connector instance and every BleInputStream share this one buffer.
     */
    private static ByteRingBuffer rxBuffer = new ByteRingBuffer(250000);
    /**
     * Replaced by enableTxNotification(), so getInputStream() should be called after notifications
     * are enabled; any instance reads the same rxBuffer.
     */
    private static BleInputStream  inputStream = new BleInputStream();
    private BleOutputStream  outputStream = new BleOutputStream();
    Context context;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;

    public enum ConnectionState {unAssigned,sTrue,sFalse}

    /**
     * Reset to unAssigned by connect(), then set by the GATT callback thread.
     * BleInputStream.read() polls it to stop waiting once it becomes sFalse.
     */
    public static volatile ConnectionState connectionState = ConnectionState.unAssigned;
    /**
     * sTrue once the UART service is found during enableTxNotification(), sFalse if it is missing.
     */
    public static volatile ConnectionState txState = ConnectionState.unAssigned;
    /**
     * sTrue right after the descriptor write has been requested; sFalse if the TX characteristic
     * is missing, an exception occurs, or close() runs.
     */
    public static volatile ConnectionState notifyState = ConnectionState.unAssigned;

    private int linkState;

    /**
     * Set to 3 by connect() for a new handle and zeroed by disconnect() and by any successful
     * status; each failing status with a positive value uses one reconnect.
     */
    private int retryCount = 0;

    //UUID
    public final static UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The peer notifies on TX_CHAR, which is read into rxBuffer, and accepts writes on RX_CHAR,
     * which writeRxCharacteristic targets.
     */
    public final static UUID
            UART_SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
            TX_CHAR_UUID    = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616"),
            RX_CHAR_UUID    = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

    //Constants
    private static final String
            ACTION_GATT_CONNECTED            = "com.bm70.microchip.ACTION_GATT_CONNECTED",
            ACTION_GATT_DISCONNECTED         = "com.bm70.microchip.ACTION_GATT_DISCONNECTED",
            ACTION_DATA_AVAILABLE            = "com.bm70.microchip.ACTION_DATA_AVAILABLE",
            DEVICE_DOES_NOT_SUPPORT_UART     = "com.bm70.microchip.DEVICE_DOES_NOT_SUPPORT_UART";



    //Constructer
    public Connector(Context context) {
        new LocalBinder();
        this.context = context;
        // initialize() reads this.context rather than its argument, so the field must be assigned
        // first.
        initialize(context);
    }

    //GATT callback
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Runs on the Bluetooth binder thread. A successful status updates the shared state and,
        // on connect, starts discovery. A failing status either reconnects the same handle or
        // tears it down.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.debug(LOG_TAG,"onConnectionStateChange "+status);

            if (status == BluetoothGatt.GATT_SUCCESS) {

                // With retries zeroed, a later failing status goes straight to teardown instead of
                // reconnecting.
                retryCount = 0;

                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    connectionCode = -101;
                    linkState = BluetoothProfile.STATE_CONNECTED;
                    connected = true;
                    Logger.debug(LOG_TAG,"log for BluetoothProfile.STATE_CONNECTED "+connected);
                    connectionState = ConnectionState.sTrue;
                    broadcastAction(ACTION_GATT_CONNECTED);
                    Logger.debug(LOG_TAG, "Connected to GATT server.");
                    // Discovery runs on the field handle, and its boolean result is only logged;
                    // onServicesDiscovered continues the setup chain.
                    Logger.debug(LOG_TAG, "Attempting to start service discovery:" + Connector.this.gatt.discoverServices());
                    logMessage("onConnectionStateChange: service discovery started...?");
                } else if(newState == BluetoothProfile.STATE_DISCONNECTED){


                    connectionCode = -102;
                    linkState = BluetoothProfile.STATE_DISCONNECTED;
                    connected = false;
                    Logger.debug(LOG_TAG,"log for BluetoothProfile.STATE_DISCONNECTED ");
                    connectionState = ConnectionState.sFalse;
                    Logger.debug(LOG_TAG, "Disconnected from GATT server.");
                    broadcastAction(ACTION_GATT_DISCONNECTED);
                }

            } else {
                // Post-decrement: with retryCount 3, failures seen at values 3, 2 and 1 reconnect,
                // and the fourth failure falls through. A failing status with retries exhausted
                // and a state other than disconnected changes nothing.
                if (retryCount-- > 0) {

                    Logger.debug(LOG_TAG,"Why its reaching here need to figure out");
                    gatt.connect();
                    logMessage("Connection attempt failed, trying again");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    logMessage("onConnectionStateChange: Retrying connection...");

                    gatt.close();
                    // The closed handle is dropped, so the next connect() opens a new connection.
                    Connector.this.gatt = null;
                    connectionCode = -102;
                    linkState = BluetoothProfile.STATE_DISCONNECTED;
                    connectionState = ConnectionState.sFalse;
                    connected = false;
                    broadcastAction(ACTION_GATT_DISCONNECTED);
                    logMessage("Unexpectedly disconnected from BLE device");
                }
            }
        }

        // Only a successful discovery goes on to enable notifications; on failure txState and
        // notifyState stay unAssigned.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Logger.debug(LOG_TAG, "onServicesDiscovered");

            if (status == BluetoothGatt.GATT_SUCCESS) {

                Logger.debug(LOG_TAG, "onServicesDiscovered mBluetoothGatt = " + String.valueOf(Connector.this.gatt));

                enableTxNotification();
            } else {
                Logger.debug(LOG_TAG, "onServicesDiscovered received: " + status);
            }
        }

        // Only successful reads reach the buffer, flagged fromRead true.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic,true);
            }
        }

        // Each notification is appended to rxBuffer through broadcastUpdate.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, false);
        }


        // Only logs the status; the retries in writeRxCharacteristic act on writeCharacteristic's
        // return value, not on this callback.
        public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){

            Logger.info ( "onCharacteristicWrite", "----------Status, " + status );

            if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH){


                Logger.info ( "onCharacteristicWrite", "------------Failed BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, retrying" );

            }
            if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {


                Logger.info ( "onCharacteristicWrite", "------------Failed BluetoothGatt.GATT_WRITE_NOT_PERMITTED, retrying" );


            }
            super.onCharacteristicWrite ( gatt, characteristic, status );
        }
    };

    // Intentionally does nothing
    private void broadcastAction(String action) {

    }

    /**
     * The action argument is not used. Only values from TX_CHAR are appended to rxBuffer, and any
     * other characteristic is just logged.
     */
    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic,
                                 boolean fromRead) {

        if (TX_CHAR_UUID.equals(characteristic.getUuid())) {

            try {
                byte[] packet = characteristic.getValue();

                // An InterruptedException from the buffer is printed and not rethrown, so the
                // callback thread carries on.
                rxBuffer.write(packet);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            Logger.debug(LOG_TAG,"broadcastUpdate different charateristic blread_notchange "+fromRead);
        }

    }



    private void logMessage( String message ) {

        Logger.debug(LOG_TAG, message);

    }

    /**
     * Does nothing when no handle is open. Otherwise it releases the handle and clears the
     * address, so the next connect() builds a new connection.
     */
    public void close() {
        if (gatt == null) {
            return;
        }
        Logger.debug(LOG_TAG,"mBluetoothGatt closed");
        deviceAddress = null;
        gatt.close();
        gatt = null;
        broadcastAction(ACTION_GATT_DISCONNECTED);
        connected=false;
        notifyState = ConnectionState.sFalse;
    }

    /**
     * Writes one packet to the peer's RX characteristic. A null gatt, a missing service or
     * characteristic, or a write that still fails after the retries throws IOException.
     */
    public  void writeRxCharacteristic ( byte[] packet ) throws IOException {

        try {
            // Looks up the service in the results of the last discovery, so calling this before
            // discovery finishes ends in the not-found IOException.
            BluetoothGattService RxService = gatt.getService(UART_SERVICE_UUID);
            logMessage("writeRXCharacteristic : mBluetoothGatt : " + gatt);
            if (RxService == null) {
                logMessage("Rx service not found!");
                broadcastAction(DEVICE_DOES_NOT_SUPPORT_UART);
                throw new IOException("Rx service not found");
            }
            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
            if (RxChar == null) {
                logMessage("Rx charateristic not found!");
                broadcastAction(DEVICE_DOES_NOT_SUPPORT_UART);
                throw new IOException("Rx characteristic not found");
            }
            // The value is set once; every retry below resends the same bytes.
            RxChar.setValue(packet);
            boolean status = gatt.writeCharacteristic(RxChar);

            Logger.debug(LOG_TAG, ">>>> write TXchar - status=" + status);
            // One initial attempt plus up to 3 retries, 200 ms apart. The caller blocks for at
            // most about 600 ms, and a final failure throws IOException.
            int maxretry=3;
            while(maxretry>0){
                if(status){
                    Logger.debug(LOG_TAG,"inside if for break statement ");
                    break;
                }
                maxretry--;
                SystemClock.sleep ( 200 );
                status = gatt.writeCharacteristic(RxChar);
                Logger.debug(LOG_TAG,"inside the !status = "+status);

            }
            if (!status)
                throw new IOException("Rx characteristic write failed");
        } catch (Exception ex) {

            Logger.debug(LOG_TAG,">>>> write TXchar Exception ="+ex);
            ex.printStackTrace();
            // IOExceptions thrown above pass through unchanged; anything else, such as a
            // NullPointerException from a null gatt, is wrapped.
            throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
        }

    }

    public class LocalBinder extends Binder {
    }

    /**
     * The context parameter is not used. The manager is cached after the first success, while the
     * adapter is fetched again on every call. The constructor ignores the false result, in which
     * case bluetoothAdapter stays null and connect() returns false.
     */
    public boolean initialize( Context context) {

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.debug(LOG_TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Logger.debug(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        Logger.debug(LOG_TAG, "initialize complete");
        return true;
    }

    @SuppressLint("NewApi")
    public boolean connect( String address) {
        Logger.debug(LOG_TAG, "connect");
        // All three states are cleared first, so waiters do not see results from an earlier
        // connection.
        connectionState = ConnectionState.unAssigned;
        txState = ConnectionState.unAssigned;
        notifyState = ConnectionState.unAssigned;
        Logger.debug(LOG_TAG, " " + bluetoothAdapter);
        Logger.debug(LOG_TAG, " address " + address);

        if (bluetoothAdapter == null || address == null) {
            Logger.debug(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Same address with a live handle: reconnects that handle and returns its connect()
        // result, leaving retryCount unchanged.
        if (deviceAddress != null && address.equals(deviceAddress)
                && gatt != null) {
            Logger.debug(LOG_TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (gatt.connect()) {

                return true;
            } else {
                return false;
            }
        }

        Logger.debug(LOG_TAG, "connect: start connecting");
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.debug(LOG_TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // Set before connectGatt so the first callback already sees the retry budget.
        retryCount = 3;
        // A handle held for another address is closed before it is replaced.
        if (gatt != null)
            gatt.close();
        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces the LE transport
        // for dual-mode devices.
        gatt = device.connectGatt(context, false, gattCallback,  BluetoothDevice.TRANSPORT_LE);

        Logger.debug(LOG_TAG, "Trying to create a new connection.");
        // Recorded so a later connect() to the same address takes the reuse path above.
        deviceAddress = address;
        logMessage("connect: almost connect go to callback");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){

            // The MTU request is issued before the link is reported up, and the negotiated size is
            // never read back; writes are still cut at WRITE_DATA_PACKET_LENGTH.
            gatt.requestMtu(1024);
        }

        // True means the attempt started, not that the link is up; callers watch connectionState
        // for the outcome.
        return true;
    }

    public void disconnect() {
        if (bluetoothAdapter == null || gatt == null) {
            Logger.debug(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Zeroing retries keeps the resulting disconnect callback from reconnecting. The handle
        // stays open until close().
        retryCount = 0;
        gatt.disconnect();
    }

    /**
     * Called from onServicesDiscovered. It checks the service and TX characteristic, replaces both
     * streams, then turns notifications on locally and on the peer.
     */
    public void enableTxNotification()
    {

        try{
            Logger.debug(LOG_TAG, "enableTXNotification : to validate the UUIDs");
            BluetoothGattService TxService = gatt.getService(UART_SERVICE_UUID);
            if (TxService == null) {
                logMessage("Rx service not found!");
                broadcastAction(DEVICE_DOES_NOT_SUPPORT_UART);
                txState = ConnectionState.sFalse;
                return;
            }
            // Set as soon as the service exists, before the characteristic is checked.
            txState = ConnectionState.sTrue;
            BluetoothGattCharacteristic TxChar = TxService.getCharacteristic(TX_CHAR_UUID);
            if (TxChar == null) {
                logMessage("Tx charateristic not found!");
                broadcastAction(DEVICE_DOES_NOT_SUPPORT_UART);
                notifyState = ConnectionState.sFalse;
                return;
            }

            logMessage("enableTXNotification: hope fully right sevice and charateristic is matched");
            inputStream = new BleInputStream();
            outputStream = new BleOutputStream();
            // This only routes notifications locally; the peer starts sending them after the CCCD
            // write below.
            gatt.setCharacteristicNotification(TxChar, true);
            BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD_UUID);

            // A missing CCCD gives a null descriptor here, and the resulting exception is caught
            // and sets notifyState to sFalse.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            notifyState = ConnectionState.sTrue;
            Logger.debug(LOG_TAG,"enableTXNotification: Did it connected...?");

        } catch(Exception ex){
            Logger.debug(LOG_TAG,"enableTXNotification: Exception in con,ser,charact "+ex);
            notifyState = ConnectionState.sFalse;

        }

    }
    public BleInputStream getInputStream() {
        return inputStream;
    }

    public BleOutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Outgoing data is cut into writes of at most this many bytes.
     */
    private static final int WRITE_DATA_PACKET_LENGTH = 150;

    /**
     * An inner class, so it writes through the owning Connector's current gatt.
     */
    public class BleOutputStream extends OutputStream {

        private BleOutputStream() {

        }

        @Override
        public void close() throws IOException {
            super.close();
        }

        @Override
        public void flush() throws IOException {
            super.flush();
        }

        @Override
        public void write(int oneByte) throws IOException {
            // Single-byte writes are rejected; callers must pass arrays.
            throw new IOException("Not supported by BLE Output Stream");
        }


        @Override
        public void write(byte[] buffer) throws IOException {
            write(buffer, 0, buffer.length);
        }

        @Override
        public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            // Only the byteCount bytes from byteOffset on are sent.
            buffer = Arrays.copyOfRange(buffer, byteOffset, byteOffset + byteCount);
            Logger.debug(LOG_TAG,"BleOutputStream Writing Len : "+buffer.length);

            // Worked example: 400 bytes gives count 2, and the remainder 100 raises it to 3, so
            // chunks are 150, 150 and 100. Exactly 300 bytes gives two chunks of 150. 150 bytes or
            // fewer, including zero, go out as one write.
            if (buffer.length > WRITE_DATA_PACKET_LENGTH) {
                int count = buffer.length / WRITE_DATA_PACKET_LENGTH;
                if ((buffer.length % WRITE_DATA_PACKET_LENGTH) != 0)
                    count++;
                logMessage("write :  count : " + count);
                for (int i = 0; i < count; i++) {
                    int lim = WRITE_DATA_PACKET_LENGTH;

                    if (i < count - 1)
                        lim = WRITE_DATA_PACKET_LENGTH;
                    else
                        lim = buffer.length - (WRITE_DATA_PACKET_LENGTH * (i));


                    byte[] packet = new byte[lim];
                    System.arraycopy(buffer, (WRITE_DATA_PACKET_LENGTH * (i)), packet, 0, lim);
                    writeRxCharacteristic(packet);
                    // Pauses 10 ms between chunks, and 2 ms after a single write, before
                    // returning.
                    SystemClock.sleep ( 10 );
                    logMessage("write : i count : " + i);
                    logMessage("write :  lim : " + lim);
                }
            }else {
                Logger.debug(LOG_TAG,"else part in write");
                writeRxCharacteristic(buffer);
                SystemClock.sleep ( 2 );
            }
        }
    }

    /**
     * Static, so it holds no Connector reference and only reads the shared rxBuffer and
     * connectionState.
     */
    public static class  BleInputStream extends InputStream{

        private BleInputStream() {

        }

        /**
         * Polls every 10 ms until data arrives or connectionState becomes sFalse. While the state
         * is unAssigned or sTrue and nothing arrives, it keeps waiting.
         */
        @Override
        public int read() {
            try {
                if (rxBuffer.getCount() == 0) {
                    while (rxBuffer.getCount() == 0) {
                        SystemClock.sleep(10);
                        Logger.debug(LOG_TAG, "BleInputStream read() Waiting for data...");
                        if(connectionState == ConnectionState.sFalse){
                            break;
                        }
                    }
                }

                // Checked even when bytes are buffered, so once the state is sFalse any remaining
                // bytes are not returned.
                if (connectionState == ConnectionState.sFalse) {
                    return -1;
                }
                // Masking maps the signed byte to 0..255, keeping -1 free for end of stream.
                return rxBuffer.read() & 0xff;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }

        }

        @Override
        public int read(byte[] buffer) {

            return read(buffer, 0, buffer.length);

        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) {
            try {
                // An invalid buffer throws here, and the catch below turns that into -1.
                if (buffer == null || buffer.length < byteOffset + byteCount)
                    throw new IOException(LOG_TAG+" Invalid Input buffer");
                int i = 0;
                // Waits like read() for the first byte, then copies what is already buffered, up
                // to byteCount, from byteOffset on. Returns -1 once the link is down.
                while (i == 0 || rxBuffer.getCount() > 0) {
                    // With byteCount 0 this breaks on the first pass and returns 0 without
                    // waiting.
                    if (i == byteCount)
                        break;
                    int data = read();
                    if (data == -1)
                        return i == 0 ? -1 : i;
                    buffer[byteOffset + i++] = (byte) data;
                }
                return i;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            }
        }

        @Override
        public int available() {
            try{
                return rxBuffer.getCount();
            }catch(Exception ex){
                ex.printStackTrace();
                return -1;
            }
        }
    }
}
