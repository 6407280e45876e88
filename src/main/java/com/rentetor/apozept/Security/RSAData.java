/*
 * Holds one RSA key pair and the OAEP ciphers built from it, for encrypting and decrypting short
 * byte arrays. Keys come from createRSAKeys, which generates a fresh pair, or from setRsaData,
 * which parses Base64 text in the PKCS#1 form that the two base64Encoded methods emit. Both paths
 * end in initCiphers, which builds a cipher only for each key that is present, so a public-only
 * instance can encrypt but not decrypt. Errors are printed and reported as false or null.
 */
package com.rentetor.apozept.Security;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class RSAData {

	private final static String TAG = "RSAData";

	/**
	 * Modulus size for generated keys; with OAEP over SHA-1 it limits each plaintext to 256 - 2*20
	 * - 2 = 214 bytes.
	 */
	final int bits = 2048;

	Cipher encryptCipher;
	Cipher decryptCipher;
	PublicKey publicKey;
	PrivateKey privateKey;

	public RSAData() {

	}

	/**
	 * Keys are assigned only after generation succeeds, so a failure leaves the previous keys and
	 * ciphers in place.
	 */
	public void createRSAKeys(  ) {

		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance( "RSA" );

			SecureRandom random = new SecureRandom(  );
			keyPairGenerator.initialize( bits, random );
			
			KeyPair keyPair = keyPairGenerator.generateKeyPair();
			privateKey = keyPair.getPrivate();
			publicKey = keyPair.getPublic();
			
			initCiphers();

		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Both ciphers use OAEP with SHA-1 as digest and MGF1 hash and an empty label; the other side
	 * must use the same parameters or decryption fails. A null key leaves its cipher as it was.
	 */
	private void initCiphers() {

		try {
			if ( this.privateKey != null ) {
				this.decryptCipher = Cipher.getInstance( "RSA/NONE/OAEPPadding" );

				OAEPParameterSpec oaepParams = new OAEPParameterSpec(
					"SHA-1",
					"MGF1",
					new MGF1ParameterSpec( "SHA-1" ),
					PSource.PSpecified.DEFAULT );

				decryptCipher.init( Cipher.DECRYPT_MODE, this.privateKey, oaepParams );
			}

			if ( this.publicKey != null ) {
				this.encryptCipher = Cipher.getInstance( "RSA/NONE/OAEPPadding");

				OAEPParameterSpec oaepParams = new OAEPParameterSpec(
					"SHA-1",
					"MGF1",
					new MGF1ParameterSpec( "SHA-1" ),
					PSource.PSpecified.DEFAULT );

				encryptCipher.init( Cipher.ENCRYPT_MODE, this.publicKey, oaepParams );
			}

		} catch ( Exception e ) {
			e.printStackTrace();
		}

	}

	/**
	 * A private key takes precedence and the public argument is then ignored: the public key is
	 * derived from the modulus and public exponent in the same PKCS#1 structure. With both
	 * arguments null no key changes and it still returns true. The result reflects only decoding
	 * and parsing, because initCiphers prints and swallows its own errors.
	 */
	public boolean setRsaData( String publicKeyBase64Encoded, String privateKeyBase64Encoded ) {

		try {
			KeyFactory factory = KeyFactory.getInstance( "RSA" );

			if ( privateKeyBase64Encoded != null ) {

				byte[] privateData = Base64.decode( privateKeyBase64Encoded, Base64.NO_WRAP );

				// The decoded bytes are a bare PKCS#1 RSAPrivateKey; wrapping them in a
				// PrivateKeyInfo tagged rsaEncryption lets parsePrivateKey read them back as that
				// structure.
				ASN1InputStream stream = new ASN1InputStream(privateData);
				PrivateKeyInfo pkInfo = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), stream.readObject());

				RSAPrivateKey rsaPrivateKey = RSAPrivateKey.getInstance(pkInfo.parsePrivateKey());

				RSAPrivateKeySpec privateSpec = new RSAPrivateKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPrivateExponent());
				this.privateKey = factory.generatePrivate(privateSpec);

				RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(rsaPrivateKey.getModulus(), rsaPrivateKey.getPublicExponent());
				this.publicKey = factory.generatePublic(publicSpec);

			} else if ( publicKeyBase64Encoded != null ) {
				byte[] data = Base64.decode( publicKeyBase64Encoded, Base64.NO_WRAP );

				// The bytes are a bare PKCS#1 RSAPublicKey, placed as the key bits of a
				// SubjectPublicKeyInfo so that parsePublicKey can decode them.
				SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), data);
				RSAPublicKey rsaPublicKey = RSAPublicKey.getInstance(publicKeyInfo.parsePublicKey());

				RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
				this.publicKey = factory.generatePublic(publicSpec);
			}

			this.initCiphers();

			return true;

		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Strips the X.509 SubjectPublicKeyInfo wrapper from the key encoding and returns the inner
	 * PKCS#1 RSAPublicKey as unwrapped Base64, the form setRsaData's public branch reads; any
	 * error, including a missing public key, gives null.
	 */
	public String base64EncodedPublicKey() {
		try {
			SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
			byte[] pkByte = publicKeyInfo.parsePublicKey().getEncoded();

			return Base64.encodeToString(pkByte, Base64.NO_WRAP );
		}catch (Exception e){
			return null;
		}
	}

	/**
	 * Counterpart for the private key: unwraps the PKCS#8 encoding to the inner PKCS#1
	 * RSAPrivateKey, which setRsaData's private branch reads back; null without a private key.
	 */
	public String base64EncodedPrivateKey() {
		try {
			PrivateKeyInfo pkInfo = PrivateKeyInfo.getInstance(privateKey.getEncoded());

			byte[] pkByte = pkInfo.parsePrivateKey().toASN1Primitive().getEncoded();

			return Base64.encodeToString(pkByte, Base64.NO_WRAP );
		}catch (Exception e){
			return null;
		}

	}

	public byte[] decryptData( byte[] encryptedData ) {
		try {
			return decryptCipher.doFinal( encryptedData );
		} catch ( Exception e ) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Input longer than the OAEP limit, 214 bytes for a 2048-bit key, fails and yields null, so
	 * larger data can't go through here in one call.
	 */
	public byte[] encryptData( byte[] decryptedData ) {
		try {

			return encryptCipher.doFinal( decryptedData );
		} catch ( Exception e ) {
			e.printStackTrace();
			return null;
		}
	}
}
