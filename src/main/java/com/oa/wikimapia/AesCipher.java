package com.oa.wikimapia;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the key server's request values and decrypts its answer: AES with a fixed key,
 * written as lowercase hex so that it goes into a URL query as it is.
 */
public class AesCipher
{
	/**
	 * The same key is used both ways, so decode only reads values made by encode.
	 */
	private static final byte[] KEY = "wm4Kx9Qe2LpZ7sTb".getBytes(Charset.forName("UTF-8"));
	private static final String MODE = "AES/ECB/PKCS5Padding";
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public String encode(String text)
	{
		try
		{
			Cipher cipher = Cipher.getInstance(MODE);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			byte[] bytes = cipher.doFinal(text.getBytes(Charset.forName("UTF-8")));
			// Each byte becomes two lowercase hex digits, so the output is twice the cipher
			// length.
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes)
			{
				// The "& 15" drops sign extension: the byte -1 gives 15 and 15, that is "ff"; the
				// byte 10 gives "0a".
				sb.append(HEX[(b >> 4) & 15]).append(HEX[b & 15]);
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	// Gives "" when the text is not hex of a value encoded with this key
	public String decode(String hex)
	{
		try
		{
			hex = hex.trim();
			// Blank, odd-length or badly formed input, or a failed decryption, gives "".
			if (hex.length() == 0 || hex.length() % 2 != 0) return "";
			byte[] bytes = new byte[hex.length() / 2];
			for (int i = 0; i < bytes.length; i++)
			{
				bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance(MODE);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(cipher.doFinal(bytes), Charset.forName("UTF-8"));
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
