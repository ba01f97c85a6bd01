/*
 * Runs one Bluetooth LE session with an energy device from a single screen. onCreate fills the
 * shared Bluttoothlocal bt with the adapter, an empty device list and one protocol object per
 * device kind; Scan fills bt.mlistDevice, and Connect picks the device and style and opens GATT.
 * The GATT callback goes from connection to service discovery to enabling indications, and only
 * then sets bisok and starts ConnectThread, which polls in a loop and sends queued setting
 * messages through exchange. Reply fragments collect in bt.revbs until the CRC check passes and
 * sets bReadOk for the waiting exchange. Read and Write only queue a message, and ConnectThread
 * sends it before its next poll frame.
 */
package app.syratra.ess;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import app.syratra.ess.local.Bluttoothlocal;
import app.syratra.ess.local.Kstar120;
import app.syratra.ess.local.KstarData;
import app.syratra.ess.local.MsgQueue;
import app.syratra.ess.local.Syratra10;
import app.syratra.ess.local.Syratra50;
import app.syratra.ess.local.SyratraCharger;
import app.syratra.ess.local.SyratraStorage;

/**
 * Main screen: shows the push device id, opens the Wi-Fi setup, finds and connects a device over
 * Bluetooth LE, shows its live reading, and reads and writes its settings. bt.devstyle picks the
 * device object: 0 charger, 1 Syratra10, 2 Syratra50, 3 Kstar120, 4 and 5 storage (stostyle 0, 1).
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The client configuration descriptor: onServicesDiscovered writes ENABLE_INDICATION_VALUE to
     * it on rchar so the device pushes its replies.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Shared by the UI thread, the GATT callbacks and ConnectThread: the flags bend, bisok and
     * bReadOk, the reply buffer revbs, the GATT handles and the device objects all live here.
     */
    private final Bluttoothlocal bt = new Bluttoothlocal();
    private TextView devidText, devicesText, statusText, resultText, readingText;
    private EditText addressEdit, styleEdit, registerEdit, valueEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        devidText = findViewById(R.id.textDeviceId);
        devicesText = findViewById(R.id.textDevices);
        statusText = findViewById(R.id.textStatus);
        resultText = findViewById(R.id.textResult);
        readingText = findViewById(R.id.textReading);
        addressEdit = findViewById(R.id.editAddress);
        styleEdit = findViewById(R.id.editStyle);
        registerEdit = findViewById(R.id.editRegister);
        valueEdit = findViewById(R.id.editValue);
        // Any of these buttons that is not Wifi, Scan or Connect is handled as Read or Write in
        // onClick.
        for (int id : new int[]{R.id.btnWifi, R.id.btnScan, R.id.btnConnect, R.id.btnRead, R.id.btnWrite}) {
            findViewById(id).setOnClickListener(this);
        }

        // The device objects are created only here, and connect never recreates them, so their
        // state carries over to a later reconnect.
        bt.actcontext = this;
        bt.mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        bt.mlistDevice = new ArrayList<>();
        bt.objchg = new SyratraCharger();
        bt.objrenac = new Syratra10();
        bt.objrenacnew = new Syratra50();
        bt.objKstar = new Kstar120();
        bt.objsto = new SyratraStorage();

        // From Android 12 (S) on, LE scanning and connecting need BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT; earlier versions need fine location for LE scans.
        ActivityCompat.requestPermissions(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        // Lets the application reach this screen, so push registration can hand its id to
        // senddeviceid.
        MainApplication app = (MainApplication) getApplication();
        app.act = this;
        app.registerPush();
    }

    @Override
    protected void onDestroy() {
        // bend is set before the close so ConnectThread's loop and any exchange still waiting for
        // a reply both stop.
        bt.bend = true;
        if (bt.mBluetoothGatt != null) {
            bt.mBluetoothGatt.close();
        }
        super.onDestroy();
    }

    /** Called by MainApplication with the id that push registration handed out. */
    public void senddeviceid(String id) {
        devidText.setText("Device id: " + id);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnWifi) {
            startActivityForResult(new Intent(this, WifiSettingActivity.class), 1);
        } else if (id == R.id.btnScan) {
            scan();
        } else if (id == R.id.btnConnect) {
            connect();
        } else {
            // true for the Read button and false for Write.
            setting(id == R.id.btnRead);
        }
    }

    private void scan() {
        // A missing adapter and Bluetooth turned off both leave no scanner, so both get the same
        // message.
        BluetoothLeScanner scanner = bt.mBluetoothAdapter == null ? null : bt.mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            statusText.setText("Bluetooth is off");
            return;
        }
        statusText.setText("Scanning...");
        // The scan keeps running until connect stops it, and each result goes to scanCallback.
        scanner.startScan(scanCallback);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The callback fires again and again for the same advertiser, so devices are kept once
            // per address, in the order they were found.
            for (BluetoothDevice known : bt.mlistDevice) {
                if (known.getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            bt.mlistDevice.add(device);
            devicesText.setText(bt.getdevicelist());
        }
    };

    private void connect() {
        // bisok turns true only once indications are on, so this covers a finished connection, not
        // one still being set up.
        if (bt.bisok) {
            statusText.setText("Already connected to " + bt.mmDevice.getAddress());
            return;
        }
        // Cleared so that when SetDevice finds no match the null check below sees null, not the
        // previous device.
        bt.mmDevice = null;
        bt.SetDevice(addressEdit.getText().toString().trim());
        if (bt.mmDevice == null) {
            statusText.setText("That address is not in the list");
            return;
        }
        String name = bt.mmDevice.getName();
        try {
            // SetDeviceStyle sets bt.devstyle from the name and the typed style. A style that is
            // not a number throws here, and no connection is attempted.
            bt.SetDeviceStyle(name == null ? "" : name, styleEdit.getText().toString().trim());
        } catch (NumberFormatException e) {
            statusText.setText("The style is not a number");
            return;
        }
        // The dispatch switches below send every value other than 0 to 3 to the storage object, so
        // the range is checked here.
        if (bt.devstyle < 0 || bt.devstyle > 5) {
            statusText.setText("Unknown device style " + bt.devstyle);
            return;
        }
        // Style 5 gives stostyle 1, which makes pollFrames ask for re_data3 instead of re_data1.
        bt.objsto.stostyle = bt.devstyle == 5 ? 1 : 0;
        BluetoothLeScanner scanner = bt.mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        // Reset before connectGatt: bend false lets the new ConnectThread loop, and an empty revbs
        // keeps stale bytes out of the first reply.
        bt.bend = false;
        bt.bisok = false;
        bt.revbs = new byte[0];
        statusText.setText("Connecting to " + bt.mmDevice.getAddress() + "...");
        // autoConnect false makes a direct connection attempt. The GATT handle is kept in bt for
        // exchange and onDestroy.
        bt.mBluetoothGatt = bt.mmDevice.connectGatt(this, false, gattCallback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // These callbacks run off the UI thread, so views are updated through show.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                show(statusText, "Connected, discovering services...");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // bend stops ConnectThread after its current step, and bisok false lets Connect
                // start again.
                bt.bend = true;
                bt.bisok = false;
                gatt.close();
                show(statusText, "Disconnected");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Without this service nothing gets enabled and bisok stays false, so polling never
            // starts.
            BluetoothGattService service = gatt.getService(UUID.fromString(bt.BLE_SERVICE_UUID));
            if (service == null) {
                show(statusText, "The device has no service " + bt.BLE_SERVICE_UUID);
                return;
            }
            bt.rchar = service.getCharacteristic(UUID.fromString(bt.BLE_INDICATE_CHARACTERISTIC_UUID));
            bt.wchar = service.getCharacteristic(UUID.fromString(bt.BLE_WRITE_CHARACTERISTIC_UUID));
            // Turning notification on locally is not enough; the device also needs the descriptor
            // write. Setup finishes in onDescriptorWrite.
            gatt.setCharacteristicNotification(bt.rchar, true);
            BluetoothGattDescriptor config = bt.rchar.getDescriptor(CLIENT_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor write above is the only one made, so its completion marks the link as
            // ready and starts exactly one ConnectThread per connection.
            bt.bisok = true;
            show(statusText, "Connected to " + bt.mmDevice.getAddress());
            new ConnectThread().start();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A reply can arrive split over several indications. Each part is appended to a new
            // array, so an array already handed out by exchange is never changed. Once
            // Syratra10.checkcrc16 over the whole buffer returns 0, the reply counts as complete;
            // for a reply in three parts, the check fails after parts one and two and passes after
            // part three.
            byte[] part = characteristic.getValue();
            byte[] all = Arrays.copyOf(bt.revbs, bt.revbs.length + part.length);
            System.arraycopy(part, 0, all, bt.revbs.length, part.length);
            bt.revbs = all;
            if (Syratra10.checkcrc16(all.length, all) == 0) {
                bt.bReadOk = true;
            }
        }
    };

    /**
     * The exchange loop: the chosen device's poll frames one at a time, each preceded by one
     * queued message if there is one; the round repeats every few seconds until bend.
     */
    private class ConnectThread extends Thread {
        @Override
        public void run() {
            // bend is checked once per round, but exchange returns null at once when bend is set,
            // so a disconnect ends the round quickly.
            while (!bt.bend) {
                for (byte[] frame : pollFrames()) {
                    // One queued message goes before each poll frame, so Syratra10, with two
                    // frames, can send up to two queued messages per round.
                    sendQueued();
                    // null marks Kstar120's second slot. Its frame depends on the invstyle parsed
                    // from the sea_sn reply.
                    if (frame == null) {
                        // Kstar120's model reply picks its next frame.
                        KstarData data = bt.objKstar.basicdata;
                        // Until a sea_sn reply has been parsed there is no invstyle, so the rest
                        // of this round, sea_other and sea_other2, is skipped.
                        if (data == null) {
                            break;
                        }
                        // "150" is tested first, so an invstyle that holds both "150" and "120"
                        // gets sea_inv150. One that holds neither gets sea_inv40.
                        frame = data.invstyle.contains("150") ? bt.objKstar.sea_inv150
                                : data.invstyle.contains("120") ? bt.objKstar.sea_inv120 : bt.objKstar.sea_inv40;
                    } else if (frame == bt.objKstar.sea_other) {
                        bt.objKstar.cmdid = 1;
                    }
                    byte[] reply = exchange(frame);
                    // With no reply the screen keeps its last reading. transInfo's boolean is not
                    // used, and the reading is redrawn after every reply.
                    if (reply != null) {
                        transInfo(reply);
                        show(readingText, reading());
                    }
                }
                try {
                    // Two seconds between rounds. An interrupt ends the thread.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Writes one frame and waits for the whole reply; null when none came. */
    private byte[] exchange(byte[] frame) {
        if (bt.bend) {
            return null;
        }
        // Both are cleared before the write, since the callback appends to revbs and sets bReadOk
        // as soon as the CRC passes.
        bt.revbs = new byte[0];
        bt.bReadOk = false;
        bt.wchar.setValue(frame);
        bt.mBluetoothGatt.writeCharacteristic(bt.wchar);
        // Waits at most 150 × 20 ms = 3 s, and leaves early on a complete reply or on bend.
        for (int i = 0; i < 150 && !bt.bReadOk && !bt.bend; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
        if (!bt.bReadOk) {
            return null;
        }
        Log.i(bt.TAG, bt.printbyte(bt.revbs));
        return bt.revbs;
    }

    private void sendQueued() {
        MsgQueue mq = popMsg();
        if (mq == null) {
            return;
        }
        // Kstar120 has no read frame, so a read message for it reports "no answer" without sending
        // anything.
        byte[] frame = mq.bread ? transReadMsg(mq) : transMsg(mq);
        byte[] reply = frame == null ? null : exchange(frame);
        String text;
        if (reply == null) {
            text = "no answer";
        } else if (mq.bread) {
            text = getTransReadMsg(reply, mq);
            // The device objects return an empty string when they cannot decode the reply.
            if (text.isEmpty()) {
                text = "read failed";
            }
        } else {
            text = getTransWriteMsg(reply, mq) ? "write accepted" : "write refused";
        }
        // The result line starts with the start register, for example "50058: write accepted".
        show(resultText, mq.iaddr + ": " + text);
    }

    /**
     * Runs on the UI thread and only queues a message on the device object; ConnectThread sends it
     * with a later poll frame.
     */
    private void setting(boolean read) {
        if (!bt.bisok) {
            resultText.setText("Not connected");
            return;
        }
        // Kstar120 has no read frame builder (transReadMsg returns null for it), so its reads are
        // refused here, before anything is queued.
        if (read && bt.devstyle == 3) {
            resultText.setText("Kstar120 has no read");
            return;
        }
        try {
            // Parse errors from parseInt and from the device setters are RuntimeExceptions, caught
            // below.
            int register = Integer.parseInt(registerEdit.getText().toString().trim());
            String value = valueEdit.getText().toString().trim();
            if (read) {
                readValue(register);
            } else if (bt.devstyle == 3 && register == 3300) {
                bt.objKstar.SetInvTime(value);
            } else {
                setExpValue(register, value);
            }
            // sendQueued replaces this text once the message has been answered or has timed out.
            resultText.setText(register + ": sending...");
        } catch (RuntimeException e) {
            // A register or value that does not parse: nothing was queued.
            resultText.setText("Not a valid register or value: " + e.getMessage());
        }
    }

    /**
     * Frame order matters: for Kstar120, the sea_sn reply must be parsed before the null slot can
     * pick its frame. default covers styles 4 and 5.
     */
    private byte[][] pollFrames() {
        switch (bt.devstyle) {
            case 0: return new byte[][]{bt.objchg.re_id1};
            case 1: return new byte[][]{bt.objrenac.re_1, bt.objrenac.re_2};
            case 2: return new byte[][]{bt.objrenacnew.re_1, bt.objrenacnew.re_data1};
            case 3: return new byte[][]{bt.objKstar.sea_sn, null, bt.objKstar.sea_other, bt.objKstar.sea_other2};
            default: return new byte[][]{bt.objsto.re_id1, bt.objsto.re_id2,
                    bt.objsto.stostyle == 0 ? bt.objsto.re_data1 : bt.objsto.re_data3, bt.objsto.re_data2};
        }
    }

    private boolean transInfo(byte[] reply) {
        switch (bt.devstyle) {
            case 0: return bt.objchg.TransInfo(reply);
            case 1: return bt.objrenac.TransInfo(reply);
            case 2: return bt.objrenacnew.TransInfo(reply);
            case 3: return bt.objKstar.TransInfo(reply);
            default: return bt.objsto.TransInfo(reply);
        }
    }

    private MsgQueue popMsg() {
        switch (bt.devstyle) {
            case 0: return bt.objchg.PopMsg();
            case 1: return bt.objrenac.PopMsg();
            case 2: return bt.objrenacnew.PopMsg();
            case 3: return bt.objKstar.PopMsg();
            default: return bt.objsto.PopMsg();
        }
    }

    private byte[] transReadMsg(MsgQueue mq) {
        switch (bt.devstyle) {
            case 0: return bt.objchg.TransReadMsg(mq);
            case 1: return bt.objrenac.TransReadMsg(mq);
            case 2: return bt.objrenacnew.TransReadMsg(mq);
            case 3: return null;
            default: return bt.objsto.TransReadMsg(mq);
        }
    }

    private byte[] transMsg(MsgQueue mq) {
        switch (bt.devstyle) {
            case 0: return bt.objchg.TransMsg(mq);
            case 1: return bt.objrenac.TransMsg(mq);
            case 2: return bt.objrenacnew.TransMsg(mq);
            case 3: return bt.objKstar.TransMsg(mq);
            default: return bt.objsto.TransMsg(mq);
        }
    }

    private String getTransReadMsg(byte[] reply, MsgQueue mq) {
        switch (bt.devstyle) {
            case 0: return bt.objchg.GetTransReadMsg(reply, mq);
            case 1: return bt.objrenac.GetTransReadMsg(reply, mq);
            case 2: return bt.objrenacnew.GetTransReadMsg(reply, mq);
            case 3: return "";
            default: return bt.objsto.GetTransReadMsg(reply, mq);
        }
    }

    private boolean getTransWriteMsg(byte[] reply, MsgQueue mq) {
        switch (bt.devstyle) {
            case 0: return bt.objchg.GetTransWriteMsg(reply, mq);
            case 1: return bt.objrenac.GetTransWriteMsg(reply, mq);
            case 2: return bt.objrenacnew.GetTransWriteMsg(reply, mq);
            // Kstar120 decodes write replies with GetTransMsg.
            case 3: return bt.objKstar.GetTransMsg(reply, mq);
            default: return bt.objsto.GetTransWriteMsg(reply, mq);
        }
    }

    /**
     * There is no case 3 because setting refuses Kstar120 reads before this point; style 3 would
     * otherwise fall to the storage object.
     */
    private void readValue(int register) {
        switch (bt.devstyle) {
            case 0: bt.objchg.ReadValue(register); break;
            case 1: bt.objrenac.ReadValue(register); break;
            case 2: bt.objrenacnew.ReadValue(register); break;
            default: bt.objsto.ReadValue(register); break;
        }
    }

    private void setExpValue(int register, String value) {
        switch (bt.devstyle) {
            case 0: bt.objchg.SetExpValue(register, value); break;
            case 1: bt.objrenac.SetExpValue(register, value); break;
            case 2: bt.objrenacnew.SetExpValue(register, value); break;
            case 3: bt.objKstar.SetExpValue(register, value); break;
            default: bt.objsto.SetExpValue(register, value); break;
        }
    }

    /** The chosen device's reading, one "name: value" line each. */
    private String reading() {
        // The charger and Kstar120 readings are printed field by field through reflection, and the
        // others come from their JSON. Each gives "" until a reply has been parsed.
        switch (bt.devstyle) {
            case 0: return fields(bt.objchg.basicdata);
            case 1: return bt.objrenac.basicdata == null ? "" : lines(bt.objrenac.basicdata.getData());
            case 2: return bt.objrenacnew.basicdata == null ? "" : lines(bt.objrenacnew.basicdata.getNewData());
            case 3: return fields(bt.objKstar.basicdata);
            default: return bt.objsto.basicdata == null ? "" : lines(bt.objsto.basicdata.getData());
        }
    }

    private static String lines(JSONObject json) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Lines follow the JSONObject's key order.
            sb.append(key).append(": ").append(json.opt(key)).append('\n');
        }
        return sb.toString();
    }

    private static String fields(Object data) {
        if (data == null) {
            return "";
        }
        // Grouping is off, so 11040.0 prints as "11040", not "11,040". The default of at most
        // three fraction digits prints 385.6 as "385.6". The decimal sign follows the default
        // locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        StringBuilder sb = new StringBuilder();
        // getFields lists public fields only, inherited ones included. Reflection fixes no order
        // for them.
        for (Field f : data.getClass().getFields()) {
            Object v;
            try {
                v = f.get(data);
            } catch (IllegalAccessException e) {
                continue;
            }
            // A double[] is printed on one line, for example {1.5, 2.0} as "1.5 2".
            if (v instanceof double[]) {
                StringBuilder all = new StringBuilder();
                for (double d : (double[]) v) {
                    all.append(nf.format(d)).append(' ');
                }
                v = all.toString().trim();
            } else if (v instanceof Double) {
                v = nf.format(v);
            } else if (v instanceof KstarData.SerialInfo) {
                // The nested port info is flattened onto one line, for example "iaddr1: 2 buad1:
                // 19200 iaddr2: 1 buad2: 9600".
                v = fields(v).replace('\n', ' ').trim();
            }
            sb.append(f.getName()).append(": ").append(v).append('\n');
        }
        return sb.toString();
    }

    /**
     * Posts to the UI thread, so the GATT callbacks and ConnectThread can update views.
     */
    private void show(final TextView view, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }
}
