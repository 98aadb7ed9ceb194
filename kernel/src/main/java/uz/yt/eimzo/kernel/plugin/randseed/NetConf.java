/*
 * Serializes the host name and every network interface into nested tag-length-value records
 * through static helpers that share no state. The public entry encodeNetworkConfigInfo writes the
 * name under tag 1 and each non-empty interface record under tag -127, then wraps everything in an
 * outer tag -118. Each interface record holds hardware address, index, name, MTU and flag bits,
 * followed by one nested record per inet address (-127) and per interface address (-126). Any
 * failure while encoding one item is written in its place as the exception class and message, so a
 * single bad entry does not stop the rest.
 */
package uz.yt.eimzo.kernel.plugin.randseed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Map;

import uz.yt.eimzo.kernel.utils.tlv.TagLengthValue;

/**
 * Кодирует сетевую конфигурацию.
 */
public class NetConf {

	/**
	 * Sets bit i for flags[i]; toByteArray puts bit 0 in the low bit of byte 0 and drops trailing
	 * zero bytes, so (true,false,true) gives {0x05} and all-false gives an empty array.
	 */
	private static byte[] boolsToBits(boolean... flags) {
        BitSet bs = new BitSet(flags.length);

        for (int i=0;i<flags.length;++i) {
            bs.set(i, flags[i]);
        }

        return bs.toByteArray();        
    }    

	/**
	 * Big-endian two bytes, e.g. prefix length 24 gives {0x00,0x18}.
	 */
	private static byte[] fromShort(short value) {
		byte[] result = {
			(byte)(0xFF & (value >>> 8)),
			(byte)(0xFF & (value)) };
		return result;
	}

	/**
	 * Little-endian four bytes, the opposite order to fromShort, e.g. 1500 (0x05DC) gives
	 * {0xDC,0x05,0x00,0x00}.
	 */
	private static byte[] convertIntToBytes(int i) {    
    	byte[] b = new byte[4];
    	b[0] = (byte) (0xFF & i);
    	b[1] = (byte) ((0xFF00 & i) >> 8);
    	b[2] = (byte) ((0xFF0000 & i) >> 16);
    	b[3] = (byte) ((0xFF000000 & i) >> 24);
    	return b;
	}

	/**
	 * Кодирует адрес интерфейса.
	 */
    private static byte[] encodeInterfaceAddress(InterfaceAddress ia) throws SocketException, IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Tag 1 holds the raw address (4 bytes for IPv4, 16 for IPv6); tag 2 appears only when a
		// broadcast address exists, so records vary in length.
		os.write(TagLengthValue.encode((byte) 1, ia.getAddress().getAddress()));
		if (ia.getBroadcast() != null) 
			os.write(TagLengthValue.encode((byte) 2, ia.getBroadcast().getAddress()));
		os.write(TagLengthValue.encode((byte) 3, fromShort(ia.getNetworkPrefixLength())));
		return os.toByteArray();
	}

	/**
	 * Кодирует сетевой адрес.
	 */
	private static byte[] encodeInetAddress(InetAddress ia) throws SocketException, IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(TagLengthValue.encode((byte) 1, ia.getAddress()));
		// Bit order is fixed by argument position: any-local is bit 0 and site-local is bit 9, so
		// a reader must decode the bits in this same sequence.
		os.write(TagLengthValue.encode((byte) 2, boolsToBits(ia.isAnyLocalAddress(),ia.isLinkLocalAddress(),ia.isLoopbackAddress(),ia.isMCGlobal(),ia.isMCLinkLocal(),ia.isMCNodeLocal(),ia.isMCOrgLocal(),ia.isMCSiteLocal(),ia.isMulticastAddress(),ia.isSiteLocalAddress())));
		return os.toByteArray();
	}

	/**
	 * Кодирует сетевой интерфейс.
	 */
	private static byte[] encodeNetworkInterface(NetworkInterface ni) throws SocketException, IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Empty output here is the signal that encodeNetworkConfigInfo checks to leave the
		// interface out entirely.
		if (ni.getHardwareAddress() == null)
			return os.toByteArray();	// это не считается ошибкой и игнорируется
		os.write(TagLengthValue.encode((byte) 1, ni.getHardwareAddress()));
		// Index and MTU both use the little-endian four-byte form.
		os.write(TagLengthValue.encode((byte) 2, convertIntToBytes(ni.getIndex())));
		if (ni.getName() != null)
			os.write(TagLengthValue.encode((byte) 3, ni.getName().getBytes()));
		os.write(TagLengthValue.encode((byte) 4, convertIntToBytes(ni.getMTU())));
		os.write(TagLengthValue.encode((byte) 5, boolsToBits(ni.isUp(),ni.isLoopback(),ni.isVirtual(),ni.isPointToPoint(),ni.supportsMulticast())));
		Enumeration<InetAddress> eia = ni.getInetAddresses();
		while (eia.hasMoreElements()) {
			// Each address is tried on its own, so one failure adds a -117 error record and the
			// loop continues.
			try {
				byte[] enia = encodeInetAddress(eia.nextElement());
				os.write(TagLengthValue.encode((byte) -127, enia));
			} catch (Throwable t) {
				os.write(TagLengthValue.encode((byte) -117, (t.getClass().getName() + ": " + t.getMessage()).getBytes()));
			}
		}
		// Same pattern as above, with -126 for success and -116 for error text.
		for (InterfaceAddress eif : ni.getInterfaceAddresses()) {
			try {
				byte[] einf = encodeInterfaceAddress(eif);
				os.write(TagLengthValue.encode((byte) -126, einf));
			} catch (Throwable t) {
				os.write(TagLengthValue.encode((byte) -116, (t.getClass().getName() + ": " + t.getMessage()).getBytes()));
			}
		}
		return os.toByteArray();
	}

	/**
	 * Возвращает имя компьютера
	 */
	private static String getComputerName() {
		// COMPUTERNAME takes priority over HOSTNAME; when neither is set, tag 1 is still written
		// with an empty value.
		Map<String, String> env = System.getenv();
		if (env.containsKey("COMPUTERNAME"))
			return env.get("COMPUTERNAME");
		else if (env.containsKey("HOSTNAME"))
			return env.get("HOSTNAME");
		else 
			return "";
	}

	/**
	 * Кодирует всю сетевую конфигурацию.
	 */
	public static byte[] encodeNetworkConfigInfo() throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		os.write(TagLengthValue.encode((byte) 1, getComputerName().getBytes()));

		Enumeration<NetworkInterface> networkInterfaces;
        networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface ni = networkInterfaces.nextElement();
			try {
				byte[] nie = encodeNetworkInterface(ni);
				// Skips the interfaces dropped for lacking a hardware address.
				if (nie.length != 0) {
					os.write(TagLengthValue.encode((byte) -127, nie));
				}
            } catch (Throwable t) {
				// An interface that throws is recorded as -118 error text, the same tag used for
				// the outer wrapper.
				os.write(TagLengthValue.encode((byte) -118, (t.getClass().getName() + ": " + t.getMessage()).getBytes()));
            }
		}

		return TagLengthValue.encode((byte) -118, os.toByteArray());
	}

}
