/*
 * Checks that HexUtil turns bytes into uppercase hex pairs and back without loss, including the
 * separator-stripped form.
 */
package com.talvatia.uart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexUtilTest {
	@Test
	public void hexRoundTripKeepsEveryByte() {
		// The values cover zero, both sides of the signed-byte boundary (0x7F, 0x80) and 0xFF, so
		// negative bytes must still give two-digit pairs.
		byte[] bytes = {0x00, 0x0A, 0x7F, (byte) 0x80, (byte) 0xFF};
		assertEquals("000A7F80FF", HexUtil.toHexString(bytes));
		assertArrayEquals(bytes, HexUtil.hexToBytes("000A7F80FF"));
		// BluetoothUartController turns a colon-separated MAC address into its six bytes.
		assertArrayEquals(new byte[]{0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E},
				HexUtil.hexToBytes("00:1A:2B:3C:4D:5E".replaceAll(":", "")));
	}
}
