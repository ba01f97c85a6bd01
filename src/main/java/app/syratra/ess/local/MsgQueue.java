package app.syratra.ess.local;

/**
 * One queued request for a device: the start register, the Modbus function, the data length in
 * bytes (twice the register count), the data to write, and whether it is a read.
 */
public class MsgQueue {
	public int iaddr;
	public int cmd;
	public int ilen;
	public byte[] bdata;
	public boolean bread;
}
