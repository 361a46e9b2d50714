/*
 * Holds two fixed UUIDs: sppUuid is passed to connectSpp for classic links, and getCurrentUuid
 * returns serviceUuid.
 */
package bluetooth.connect;

import java.util.UUID;

public class BluetoothUuids {

	public static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

	 public static final UUID serviceUuid=UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb") ;
	private static UUID currentUuid = serviceUuid;

	public static UUID getCurrentUuid() {
		return currentUuid;
	}
}
