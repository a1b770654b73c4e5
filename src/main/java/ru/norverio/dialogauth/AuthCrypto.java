/*
 * Static helpers for a signed key exchange and the password data sent over it: X25519 and Ed25519
 * key pairs, an Ed25519 signature over a length-prefixed handshake transcript, HMAC-SHA256
 * derivation of two AES keys from the X25519 secret, and AES-GCM sealing of a packed password
 * pair. deriveSessionKeys rebuilds the transcript itself, so every caller that signs, verifies or
 * derives must pass the same session id, nonces and public keys in the same order. The only shared
 * state is one SecureRandom behind randomBytes and every GCM nonce.
 */
package ru.norverio.dialogauth;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AuthCrypto {
  private static final SecureRandom RANDOM = new SecureRandom();

  private AuthCrypto() {}

  public static KeyPair generateX25519() throws GeneralSecurityException {
    return KeyPairGenerator.getInstance("X25519").generateKeyPair();
  }

  public static KeyPair generateEd25519() throws GeneralSecurityException {
    return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
  }

  /**
   * A length of 0 gives an empty array; a negative length throws NegativeArraySizeException.
   */
  public static byte[] randomBytes(int length) {
    byte[] value = new byte[length];
    RANDOM.nextBytes(value);
    return value;
  }

  /**
   * The ASCII tag DialogAuth/2 goes first with no length, then each field as a 4-byte big-endian
   * length and its bytes, the UUID as 16 bytes. For example, a 32-byte nonce adds 36 bytes and the
   * UUID adds 20. The prefixes keep field boundaries fixed, so shifting bytes from one field into
   * the next changes the result.
   */
  public static byte[] handshakeTranscript(
      UUID sessionId,
      byte[] clientNonce,
      byte[] serverNonce,
      byte[] clientPublic,
      byte[] serverPublic,
      byte[] identityPublic
  ) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      output.write("DialogAuth/2".getBytes(StandardCharsets.UTF_8));
      write(output, uuidBytes(sessionId));
      write(output, clientNonce);
      write(output, serverNonce);
      write(output, clientPublic);
      write(output, serverPublic);
      write(output, identityPublic);
      return bytes.toByteArray();
    } catch (IOException exception) {
      throw new IllegalStateException(exception);
    }
  }

  /**
   * Ed25519 signs the whole content with no separate hash step; the key must be an Ed25519 private
   * key such as one from generateEd25519.
   */
  public static byte[] sign(PrivateKey key, byte[] content) throws GeneralSecurityException {
    Signature signature = Signature.getInstance("Ed25519");
    signature.initSign(key);
    signature.update(content);
    return signature.sign();
  }

  /**
   * A well-formed but wrong signature returns false, while a malformed one may throw
   * SignatureException instead, so both outcomes mean failure.
   */
  public static boolean verify(PublicKey key, byte[] content, byte[] signatureBytes) throws GeneralSecurityException {
    Signature signature = Signature.getInstance("Ed25519");
    signature.initVerify(key);
    signature.update(content);
    return signature.verify(signatureBytes);
  }

  /**
   * Each wrapper repeats the full agreement and derivation to keep one key, so code that needs
   * both keys should call deriveSessionKeys once.
   */
  public static SecretKey deriveKey(
      PrivateKey privateKey,
      PublicKey peerPublic,
      UUID sessionId,
      byte[] clientNonce,
      byte[] serverNonce,
      byte[] clientPublic,
      byte[] serverPublic,
      byte[] identityPublic
  ) throws GeneralSecurityException {
    return deriveSessionKeys(
        privateKey,
        peerPublic,
        sessionId,
        clientNonce,
        serverNonce,
        clientPublic,
        serverPublic,
        identityPublic
    ).authKey();
  }

  public static SecretKey deriveTransportKey(
      PrivateKey privateKey,
      PublicKey peerPublic,
      UUID sessionId,
      byte[] clientNonce,
      byte[] serverNonce,
      byte[] clientPublic,
      byte[] serverPublic,
      byte[] identityPublic
  ) throws GeneralSecurityException {
    return deriveSessionKeys(
        privateKey,
        peerPublic,
        sessionId,
        clientNonce,
        serverNonce,
        clientPublic,
        serverPublic,
        identityPublic
    ).transportKey();
  }

  /**
   * Both sides reach the same secret when each passes its own private key and the other's public
   * key with identical transcript fields. The secret goes through HMAC-SHA256 keyed by
   * clientNonce||serverNonce to give a 32-byte PRK. expand then draws a 32-byte and a 16-byte AES
   * key from that PRK under different labels, so the two keys differ.
   */
  public static SessionKeys deriveSessionKeys(
      PrivateKey privateKey,
      PublicKey peerPublic,
      UUID sessionId,
      byte[] clientNonce,
      byte[] serverNonce,
      byte[] clientPublic,
      byte[] serverPublic,
      byte[] identityPublic
  ) throws GeneralSecurityException {
    KeyAgreement agreement = KeyAgreement.getInstance("X25519");
    agreement.init(privateKey);
    agreement.doPhase(peerPublic, true);
    byte[] shared = agreement.generateSecret();
    // Declared outside the try so that the finally block can wipe whichever buffers exist; null
    // means that step was never reached.
    byte[] salt = null;
    byte[] prk = null;
    byte[] authKey = null;
    byte[] transportKey = null;
    try {
      byte[] transcript = handshakeTranscript(
          sessionId,
          clientNonce,
          serverNonce,
          clientPublic,
          serverPublic,
          identityPublic
      );
      // With two 32-byte nonces the salt is 64 bytes, client nonce first; a different order on one
      // side would give different keys.
      salt = new byte[clientNonce.length + serverNonce.length];
      System.arraycopy(clientNonce, 0, salt, 0, clientNonce.length);
      System.arraycopy(serverNonce, 0, salt, clientNonce.length, serverNonce.length);

      // HKDF-style extract keyed by both nonces, then one labelled expand per key
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(salt, "HmacSHA256"));
      prk = mac.doFinal(shared);
      authKey = expand(prk, "auth-gcm-v2", transcript, 32);
      transportKey = expand(prk, "transport-aes128-cfb8-v2", transcript, 16);
      // The transcript is returned so that callers can pass the same bytes to transportConfirmMac.
      return new SessionKeys(
          new SecretKeySpec(authKey, "AES"),
          new SecretKeySpec(transportKey, "AES"),
          transcript
      );
    } finally {
      // Runs on success and on failure alike.
      Arrays.fill(shared, (byte) 0);
      if (salt != null) Arrays.fill(salt, (byte) 0);
      if (prk != null) Arrays.fill(prk, (byte) 0);
      if (authKey != null) Arrays.fill(authKey, (byte) 0);
      if (transportKey != null) Arrays.fill(transportKey, (byte) 0);
    }
  }

  /**
   * HMAC-SHA256 keyed by the transport key over label, a colon and the transcript, giving 32
   * bytes; different labels give unrelated MACs from the same key and transcript.
   */
  public static byte[] transportConfirmMac(SecretKey transportKey, String label, byte[] transcript) throws GeneralSecurityException {
    byte[] prefix = (label + ":").getBytes(StandardCharsets.UTF_8);
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(transportKey);
    mac.update(prefix);
    return mac.doFinal(transcript);
  }

  /**
   * MessageDigest.isEqual takes time that does not depend on where the arrays first differ, and
   * returns false for different lengths.
   */
  public static boolean verifyMac(byte[] expected, byte[] actual) {
    return MessageDigest.isEqual(expected, actual);
  }

  /**
   * One HMAC-SHA256 block is cut to length, and both callers ask for 32 bytes or fewer. The full
   * block is wiped after the copy is taken.
   */
  private static byte[] expand(byte[] prk, String label, byte[] transcript, int length) throws GeneralSecurityException {
    byte[] prefix = (label + ":").getBytes(StandardCharsets.UTF_8);
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(prk, "HmacSHA256"));
    mac.update(prefix);
    byte[] okm = mac.doFinal(transcript);
    try {
      return Arrays.copyOf(okm, length);
    } finally {
      Arrays.fill(okm, (byte) 0);
    }
  }

  /**
   * Each call draws a fresh 12-byte nonce and returns it with the ciphertext for decrypt. The AAD
   * binds the result to the session id and sequence without encrypting them. The output is the
   * plaintext plus a 16-byte tag, so 10 bytes in gives 26 out.
   */
  public static Encrypted encrypt(
      SecretKey key,
      UUID sessionId,
      int sequence,
      byte[] plaintext
  ) throws GeneralSecurityException {
    byte[] nonce = randomBytes(12);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
    cipher.updateAAD(aad(sessionId, sequence));
    return new Encrypted(nonce, cipher.doFinal(plaintext));
  }

  /**
   * Throws AEADBadTagException if the key, nonce, session id, sequence or ciphertext differ from
   * what encrypt used, and releases no plaintext.
   */
  public static byte[] decrypt(
      SecretKey key,
      UUID sessionId,
      int sequence,
      byte[] nonce,
      byte[] ciphertext
  ) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
    cipher.updateAAD(aad(sessionId, sequence));
    return cipher.doFinal(ciphertext);
  }

  // Layout: u16 length + password bytes, u16 length + confirmation bytes
  public static byte[] packSecrets(String password, String confirmation) {
    byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
    byte[] confirmationBytes = confirmation.getBytes(StandardCharsets.UTF_8);
    return ByteBuffer.allocate(4 + passwordBytes.length + confirmationBytes.length)
        .putShort((short) passwordBytes.length)
        .put(passwordBytes)
        .putShort((short) confirmationBytes.length)
        .put(confirmationBytes)
        .array();
  }

  /**
   * Reverses packSecrets. It rejects input shorter than two length fields, any length above 1024
   * or beyond the data, and leftover bytes, all as GeneralSecurityException.
   */
  public static String[] unpackSecrets(byte[] packed) throws GeneralSecurityException {
    ByteBuffer buffer = ByteBuffer.wrap(packed);
    if (buffer.remaining() < 4) throw new GeneralSecurityException("Truncated password response");
    byte[] password = read(buffer);
    byte[] confirmation = read(buffer);
    if (buffer.hasRemaining()) throw new GeneralSecurityException("Trailing password response data");
    return new String[]{
        new String(password, StandardCharsets.UTF_8),
        new String(confirmation, StandardCharsets.UTF_8)
    };
  }

  /**
   * Lowercase hex of SHA-256 over the key's encoding, always 64 characters.
   */
  public static String fingerprint(PublicKey key) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()));
    } catch (GeneralSecurityException exception) {
      throw new IllegalStateException(exception);
    }
  }

  private static byte[] read(ByteBuffer buffer) throws GeneralSecurityException {
    if (buffer.remaining() < 2) throw new GeneralSecurityException("Truncated password response");
    int length = Short.toUnsignedInt(buffer.getShort());
    // A declared length of 2000 fails even when 2000 bytes follow.
    if (length > 1024 || length > buffer.remaining()) {
      throw new GeneralSecurityException("Invalid password response length");
    }
    byte[] value = new byte[length];
    buffer.get(value);
    return value;
  }

  /**
   * Uses the UUID's text form, as in <uuid>:response:3, so a ciphertext presented under another
   * sequence or session fails the tag check.
   */
  private static byte[] aad(UUID sessionId, int sequence) {
    return (sessionId + ":response:" + sequence).getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] uuidBytes(UUID uuid) {
    return ByteBuffer.allocate(16)
        .putLong(uuid.getMostSignificantBits())
        .putLong(uuid.getLeastSignificantBits())
        .array();
  }

  private static void write(DataOutputStream output, byte[] value) throws IOException {
    output.writeInt(value.length);
    output.write(value);
  }

  public record Encrypted(byte[] nonce, byte[] ciphertext) {}

  public record SessionKeys(SecretKey authKey, SecretKey transportKey, byte[] transcript) {}
}
