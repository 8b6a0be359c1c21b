/*
 * Computes SHA-1, SHA-512 and MD5 digests through MessageDigest and renders bytes as hex or Base64
 * with Bouncy Castle's encoders. The ToHexString methods pass a digest method's result to
 * toHexString, so SHA-1 gives 20 bytes or 40 hex characters, SHA-512 gives 64 bytes or 128
 * characters, and MD5 gives 16 bytes or 32 characters.
 */
package br.com.soldador.digital.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public final class HashUtil {
	
	public static String sha1ToHexString(byte[] conteudo)
			throws NoSuchAlgorithmException {

		return HashUtil.toHexString(sha1(conteudo));
	}
	
	public static String sha512ToHexString(byte[] conteudo)
			throws NoSuchAlgorithmException {

		return HashUtil.toHexString(sha512(conteudo));
	}

	public static String md5ToHexString(byte[] conteudo)
			throws NoSuchAlgorithmException {

		return HashUtil.toHexString(md5(conteudo));
	}

	public static String md5ToHexString(String conteudo)
			throws NoSuchAlgorithmException {

		// The text is hashed as UTF-8 bytes, so the hash is the same on every machine.
		return HashUtil.toHexString(md5(conteudo.getBytes(StandardCharsets.UTF_8)));
	}

	public static byte[] sha1(byte[] conteudo)
			throws NoSuchAlgorithmException {

		// A new MessageDigest is created on each call, so concurrent callers share no digest
		// state.
		MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
		messageDigest.reset();
		messageDigest.update(conteudo);
		
		return messageDigest.digest();
	}
	
	public static byte[] sha512(byte[] conteudo)
			throws NoSuchAlgorithmException {

		MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
		messageDigest.reset();
		messageDigest.update(conteudo);

		return messageDigest.digest();
	}
	
	public static byte[] md5(byte[] conteudo)
			throws NoSuchAlgorithmException {

		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		messageDigest.reset();
		messageDigest.update(conteudo);

		return messageDigest.digest();
	}
	
	public static String toHexString(byte[] content) {
		// Hex output is ASCII, so building the String with the default charset gives the same text
		// on any platform; e.g. bytes {0x0a, 0xff} give "0aff".
		return new String(Hex.encode(content));
	}

	public static byte[] toHexBytes(String content) {
		// Inverse of toHexString: "0aff" gives {0x0a, 0xff}.
		return Hex.decode(content);
	}

	public static byte[] toHexBytes(byte[] content) {
		// Encodes rather than decodes: it returns the hex characters as ASCII bytes, e.g. {0x0a}
		// gives the two bytes of "0a".
		return Hex.encode(content);
	}

	public static String toBase64(byte[] content) {
		// Standard Base64 text, in which every three input bytes become four characters.
		return new String(Base64.encode(content));
	}
}
