/*
 * Holds shared Bluetooth LE state as public fields: the scanned device list, the chosen device,
 * its GATT connection, read and write characteristics, connection flags and the device style. The
 * methods work on that state. SetDeviceStyle derives devstyle from a name and a style code,
 * getdevicelist turns the scanned list into JSON, and SetDevice picks a device from that list by
 * address. Three further helpers format bytes.
 */
package app.syratra.ess.local;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Bluttoothlocal{
	
	public List<BluetoothDevice> mlistDevice;
	public BluetoothAdapter mBluetoothAdapter;
	public BluetoothDevice mmDevice;
	public BluetoothGatt mBluetoothGatt;
	public SyratraCharger objchg;
	public Syratra10 objrenac;
	public Syratra50 objrenacnew;
	public Kstar120 objKstar;
	public SyratraStorage objsto;
	public BluetoothGattCharacteristic rchar=null;
	public BluetoothGattCharacteristic wchar=null;
	public final String BLE_SERVICE_UUID = "0000fee7-0000-1000-8000-00805f9b34fb";
	public final String BLE_INDICATE_CHARACTERISTIC_UUID = "0000fed6-0000-1000-8000-00805f9b34fb";
	public final String BLE_WRITE_CHARACTERISTIC_UUID = "0000fed5-0000-1000-8000-00805f9b34fb";
	public final String BLE_INDICATE_CHARACTERISTIC_UUID_CONFIG = "0000fec8-0000-1000-8000-00805f9b34fb";
	public final String BLE_WRITE_CHARACTERISTIC_UUID_CONFIG = "0000fec7-0000-1000-8000-00805f9b34fb";
	public boolean bend=false;
	public boolean bisok=false;
	public byte []revbs;
	public final int STATE_DISCONNECTED = 0;
	public final int STATE_CONNECTING = 1;
	public final int STATE_CONNECTED = 2;
	public Context actcontext;
	public final String TAG = "ConnectThread";
	public int devstyle=0;
	public byte sea_module[]={(byte) 0xAA,0x55,0x01,0x00,0x00,(byte) 0xFE,0x15,0x00,0x00,0x02,0x13};
	
	public  boolean bReadOk=false;
	
	/**
	 * setDeviceStyle
	 * Device names of length 21 or 12 always get style 0.
	 * @param devname device name
	 * @param style style code; "1" and "2" are swapped, others are used as is
	 */
	public void SetDeviceStyle(String devname,String style){
		
		// A style other than "1" or "2" that is not numeric makes Integer.parseInt throw
		// NumberFormatException.
		if(devname.length()==21||devname.length()==12)
			devstyle=0;
		else if(style.equals("1"))
			devstyle=2;
		else if(style.equals("2"))
			devstyle=1;
		else
			devstyle=Integer.parseInt(style);

	}
	/**
	 * Long 转 8字节的小端byte数组
	 * @param l
	 * @return
	 */
	public byte[] longToByte(long l){
		byte[] temp=new byte[8];
		// Lowest byte first: 0x0102 gives {0x02, 0x01, 0, 0, 0, 0, 0, 0}.
		for(int i=0;i<8;i++){
			temp[i]=(byte)(l&0xff);
			l=l>>8;
		}
		return temp;
	}
	
	public String printbyte(byte []rbs)
	{
		StringBuilder sb = new StringBuilder("RecvData:");
		for(byte c: rbs){
			// %02X prints each byte as two uppercase hex digits, so 0xAA becomes "AA", and each
			// pair is followed by a space.
			sb.append(String.format("%02X ",c));	
		}		
		return sb.toString();
	}
	
	public String ByteArraytoHex(byte []rbs)
	{
		StringBuilder sb = new StringBuilder();
		for(byte c: rbs){
			sb.append(String.format("%02X ",c));	
		}		
		return sb.toString();
	}
	
	public String getdevicelist(){
		int i;
		String sret="";
		
		try{
			JSONObject obj=new JSONObject();
			
			// Keys are 1-based positions mapped to device addresses, so two devices give keys "1"
			// and "2", and an empty list gives "{}".
			for(i=0;i<mlistDevice.size();i++){
				sret=String.format("%d", i+1);		
				obj.put(sret, mlistDevice.get(i).getAddress());				
			}
			
			sret=obj.toString();
			
		} catch (JSONException e) {

		}
		
		return sret;
	}
	

	public void SetDevice(String Dname){
				
		// The first device whose address matches is kept; with no match, mmDevice keeps its
		// previous value.
		for(int i=0;i<mlistDevice.size();i++){
			if(mlistDevice.get(i).getAddress().equals(Dname)){	
				mmDevice=mlistDevice.get(i);
											
				break;
			}				
				
		}		
		
	}	

}
