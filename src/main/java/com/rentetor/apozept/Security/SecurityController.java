/*
 * Keeps the app's own RSA key, loading it from pk.dat or creating and saving a new one, and offers
 * AES-CTR helpers for keys, nonces and encryption. The Bouncy Castle provider is registered on
 * construction.
 */
package com.rentetor.apozept.Security;

import android.util.Base64;

import com.rentetor.apozept.Controllers.Files.FileController;

import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SecurityController {

	/**
	 * Holds the private key as raw PKCS#1 DER bytes, not Base64: createRSAKey decodes before
	 * saving and loadOrCreateRSAKey encodes again after loading.
	 */
	static final String keyFileName = "pk.dat";

	RSAData ownKey;
	SecureRandom random = new SecureRandom();

	public SecurityController() {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Expects Base64 of a PKCS#1 private key; the matching public key is derived from it.
	 */
	public void setOwnRSAKey(String privateKeyBase64Encoded) {
		ownKey = new RSAData();
		ownKey.setRsaData(null, privateKeyBase64Encoded);
	}

	public void createRSAKey() {
		try {
			ownKey = new RSAData();
			ownKey.createRSAKeys();
			FileController.saveFile(keyFileName, android.util.Base64.decode(ownKey.base64EncodedPrivateKey(), android.util.Base64.NO_WRAP));
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void loadOrCreateRSAKey() {
		try {
			// Load the stored RSA key; a new one is created below if none could be loaded
			byte[] keyFileData = FileController.loadFile(keyFileName);
			if (keyFileData != null) {
				ownKey = new RSAData();
				if (!ownKey.setRsaData(null, android.util.Base64.encodeToString(keyFileData, android.util.Base64.NO_WRAP))) ownKey = null;
			}

		} catch (Exception e) {
			e.printStackTrace();


		} finally {
			// Creates a new key when none was loaded: the file is missing, or its key fails to
			// parse.
			if (ownKey == null)
				this.createRSAKey();
		}
	}

	public RSAData getOwnRSAKey() {
		return ownKey;
	}

	/**
	 * keyLength is in bytes; AES accepts 16, 24 or 32, and any other length makes the encrypt and
	 * decrypt helpers return null.
	 */
	public byte[] createAesKey( int keyLength ) {
		byte[] keyBytes = new byte[ keyLength ];
		this.random.nextBytes( keyBytes );

		return keyBytes;
	}

	/**
	 * Returns 8 random bytes followed by 8 zero bytes; as the CTR initial counter block, the zero
	 * half counts blocks, so one nonce covers 2^64 blocks of 16 bytes before a carry reaches the
	 * random half.
	 */
	public byte[] createAesCtrNonce() {
		byte[] nonce = new byte[ 8 ];
		this.random.nextBytes( nonce );

		byte[] nonceCtr = new byte[ 16 ];
		System.arraycopy( nonce, 0, nonceCtr, 0, 8 );

		return nonceCtr;
	}

	/**
	 * CTR needs no padding, so the output is exactly as long as data; aesNonce must be a 16-byte
	 * block such as createAesCtrNonce returns. Any failure returns null.
	 */
	public byte[] encryptWithAesKey( byte[] aesKey, byte[] aesNonce, byte[] data ) {

		try {
			Cipher aesCipher = Cipher.getInstance("AES/CTR/NoPadding");
			SecretKeySpec aesKeySpec = new SecretKeySpec( aesKey, "AES" );
			IvParameterSpec iv = new IvParameterSpec( aesNonce );

			aesCipher.init( Cipher.ENCRYPT_MODE, aesKeySpec, iv );
			return aesCipher.doFinal( data );
		} catch( Exception e ) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Mirrors encryptWithAesKey: CTR applies the same keystream, so it needs the exact key and
	 * nonce used for encryption.
	 */
	public byte[] decryptWithAesKey( byte[] aesKey, byte[] aesNonce, byte[] data ) {
		try {
			Cipher aesCipher = Cipher.getInstance( "AES/CTR/NoPadding" );
			SecretKeySpec aesKeySpec = new SecretKeySpec( aesKey, "AES" );
			IvParameterSpec iv = new IvParameterSpec( aesNonce );

			aesCipher.init( Cipher.DECRYPT_MODE, aesKeySpec, iv );
			return aesCipher.doFinal( data );

		} catch( Exception e ) {
			e.printStackTrace();
		}

		return null;
	}
}
