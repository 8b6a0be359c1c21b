/*
 * Tests HashUtil: MD5, SHA-1 and SHA-512 as lowercase hex for bytes and strings, Base64 of a SHA-1
 * digest, and the two toHexBytes overloads converting between hex text and raw bytes.
 */
package br.com.soldador.digital.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HashUtilTest {

	@Test
	public void calculaResumosECodificacoes() throws Exception {
		// The three ASCII bytes of "abc" give fixed, widely published digests to compare against.
		byte[] abc = "abc".getBytes("US-ASCII");
		// The String overload hashes the text's bytes, so non-ASCII input is accepted.
		assertEquals("ce762a2c8073e0b6ad5d9bc99283af67", HashUtil.md5ToHexString("ação"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.md5ToHexString(abc));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtil.sha1ToHexString(abc));
		assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
				+ "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", HashUtil.sha512ToHexString(abc));
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", HashUtil.toBase64(HashUtil.sha1(abc)));
		// From text, each pair of hex digits becomes one byte: "0a" gives 0x0a and "ff" gives
		// 0xff.
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, HashUtil.toHexBytes("0aff"));
		// From bytes the other way, the result is the ASCII bytes of the lowercase hex text.
		assertArrayEquals("0aff".getBytes("US-ASCII"), HashUtil.toHexBytes(new byte[] { 0x0a, (byte) 0xff }));
	}
}
