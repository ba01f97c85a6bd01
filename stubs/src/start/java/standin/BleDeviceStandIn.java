/*
 * Stand-in for the Bluetooth LE device, wired into Robolectric's Bluetooth shadows: Bluetooth is
 * on, a scan finds the device (address and name from the input), and a GATT connection to it
 * offers service fee7 with fed5 (write) and fed6 (indicate, with its client configuration
 * descriptor). Once indications are on, each frame written to fed5 goes to a ModbusDeviceStandIn
 * loaded from the input, and its answer comes back as indications on fed6 of at most 20 bytes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

public class BleDeviceStandIn {

    private static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fed5-0000-1000-8000-00805f9b34fb");
    private static final UUID INDICATE = UUID.fromString("0000fed6-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final ModbusDeviceStandIn modbus = new ModbusDeviceStandIn();
    private final BluetoothDevice device;
    private BluetoothGatt gatt;

    public BleDeviceStandIn(Properties input) {
        modbus.load(input);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(input.getProperty("address"));
        shadowOf(device).setName(input.getProperty("name"));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic indicate = new BluetoothGattCharacteristic(INDICATE,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        indicate.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(indicate);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(indicate);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), indicate));
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The device goes out of reach. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Passes the shadow's callbacks on to the app's, and answers each frame the app writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic indicate;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic indicate) {
            this.app = app;
            this.indicate = indicate;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
            app.onCharacteristicWrite(g, written, status);
            boolean indicationsOn = Arrays.equals(indicate.getDescriptor(CLIENT_CONFIG).getValue(),
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            byte[] answer = written.getUuid().equals(WRITE) && indicationsOn ? modbus.answer(written.getValue()) : null;
            for (int i = 0; answer != null && i < answer.length; i += 20) {
                byte[] piece = Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20));
                indicate.setValue(piece);
                app.onCharacteristicChanged(g, indicate, piece);
            }
        }
    }
}
