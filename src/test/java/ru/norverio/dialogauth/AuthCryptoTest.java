/*
 * Unit tests for AuthCrypto and the payload codecs. Both peers must derive the same keys.
 * Signatures and MACs must fail when the transcript or label changes. Encrypted responses must be
 * tied to their session and sequence. Packed secrets must be refused when cut short or extended.
 * Every codec must round-trip byte for byte.
 */
package ru.norverio.dialogauth;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

import ru.norverio.dialogauth.DialogAuthPayloads.*;

class AuthCryptoTest {
  /**
   * One random id is shared by all tests. Only equality with it matters, never its value.
   */
  private static final UUID SESSION = UUID.randomUUID();

  @Test
  void peersDeriveSameKeysAndRefuseTamperedTranscriptOrMac() throws Exception {
    KeyPair client = AuthCrypto.generateX25519(), server = AuthCrypto.generateX25519(), identity = AuthCrypto.generateEd25519();
    byte[] clientNonce = AuthCrypto.randomBytes(32), serverNonce = AuthCrypto.randomBytes(32);
    byte[][] publics = {client.getPublic().getEncoded(), server.getPublic().getEncoded(), identity.getPublic().getEncoded()};
    // Each side combines its own private key with the other's public key over identical transcript
    // inputs, so both derived keys must match byte for byte.
    AuthCrypto.SessionKeys clientKeys = AuthCrypto.deriveSessionKeys(client.getPrivate(), server.getPublic(), SESSION, clientNonce, serverNonce, publics[0], publics[1], publics[2]);
    AuthCrypto.SessionKeys serverKeys = AuthCrypto.deriveSessionKeys(server.getPrivate(), client.getPublic(), SESSION, clientNonce, serverNonce, publics[0], publics[1], publics[2]);
    assertArrayEquals(serverKeys.authKey().getEncoded(), clientKeys.authKey().getEncoded());
    assertArrayEquals(serverKeys.transportKey().getEncoded(), clientKeys.transportKey().getEncoded());

    // The server signs its own transcript and the client verifies against its own, which shows
    // both sides built the same transcript.
    byte[] signature = AuthCrypto.sign(identity.getPrivate(), serverKeys.transcript());
    assertTrue(AuthCrypto.verify(identity.getPublic(), clientKeys.transcript(), signature));
    // Only the identity key argument differs here, so the failing verify shows the identity key is
    // part of the signed transcript.
    byte[] tampered = AuthCrypto.handshakeTranscript(SESSION, clientNonce, serverNonce, publics[0], publics[1], AuthCrypto.randomBytes(44));
    assertFalse(AuthCrypto.verify(identity.getPublic(), tampered, signature));

    byte[] mac = AuthCrypto.transportConfirmMac(serverKeys.transportKey(), "server", serverKeys.transcript());
    // A MAC matches only when key, label and transcript all agree. Changing the label to client,
    // or swapping in the tampered transcript, makes it fail.
    assertTrue(AuthCrypto.verifyMac(AuthCrypto.transportConfirmMac(clientKeys.transportKey(), "server", clientKeys.transcript()), mac));
    assertFalse(AuthCrypto.verifyMac(AuthCrypto.transportConfirmMac(clientKeys.transportKey(), "client", clientKeys.transcript()), mac));
    assertFalse(AuthCrypto.verifyMac(AuthCrypto.transportConfirmMac(clientKeys.transportKey(), "server", tampered), mac));
  }

  @Test
  void responseDecryptsOnlyForItsSessionAndSequence() throws Exception {
    SecretKey key = new SecretKeySpec(AuthCrypto.randomBytes(32), "AES");
    // Encrypted for SESSION at sequence 3. Sequence 4, or any other session id, must throw, so the
    // ciphertext is bound to both values.
    AuthCrypto.Encrypted encrypted = AuthCrypto.encrypt(key, SESSION, 3, AuthCrypto.packSecrets("secret12", ""));
    // An empty confirmation comes back as an empty string rather than being dropped.
    assertArrayEquals(new String[] {"secret12", ""}, AuthCrypto.unpackSecrets(AuthCrypto.decrypt(key, SESSION, 3, encrypted.nonce(), encrypted.ciphertext())));
    assertThrows(GeneralSecurityException.class, () -> AuthCrypto.decrypt(key, SESSION, 4, encrypted.nonce(), encrypted.ciphertext()));
    assertThrows(GeneralSecurityException.class, () -> AuthCrypto.decrypt(key, UUID.randomUUID(), 3, encrypted.nonce(), encrypted.ciphertext()));
  }

  @Test
  void unpackRefusesTruncatedAndTrailingData() {
    byte[] packed = AuthCrypto.packSecrets("abc", "abc");
    // The invalid inputs are a short hand-built buffer, the valid packing without its last byte,
    // and the valid packing with one zero byte appended by Arrays.copyOf.
    for (byte[] invalid : List.of(new byte[] {0, 3, 'a', 'b', 'c'}, Arrays.copyOf(packed, packed.length - 1), Arrays.copyOf(packed, packed.length + 1))) {
      assertThrows(GeneralSecurityException.class, () -> AuthCrypto.unpackSecrets(invalid));
    }
  }

  @Test
  void everyPayloadCodecReadsWhatItWrites() {
    // Random fillers of fixed lengths. The codecs only need to carry them through unchanged.
    byte[] a = AuthCrypto.randomBytes(32), b = AuthCrypto.randomBytes(44), c = AuthCrypto.randomBytes(12), d = AuthCrypto.randomBytes(64), e = AuthCrypto.randomBytes(8);
    roundTrip(ChallengePayload.CODEC, new ChallengePayload(SESSION, 2, "survival"));
    roundTrip(AuthFormPayload.CODEC, new AuthFormPayload(2, true, "Неверный пароль", 6, 32));
    roundTrip(ClientHelloPayload.CODEC, new ClientHelloPayload(SESSION, a, b));
    roundTrip(ServerHelloPayload.CODEC, new ServerHelloPayload(SESSION, a, b, c, d, e));
    roundTrip(ClientEnableEncryptionPayload.CODEC, new ClientEnableEncryptionPayload(SESSION, a));
    roundTrip(ServerEnableEncryptionPayload.CODEC, new ServerEnableEncryptionPayload(SESSION, a));
    roundTrip(EncryptionReadyPayload.CODEC, new EncryptionReadyPayload(SESSION, a));
    roundTrip(ResponsePayload.CODEC, new ResponsePayload(SESSION, 7, c, a));
  }

  /** Written, read back and written again: the same bytes, all of them read. */
  private static <T> void roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T payload) {
    ByteBuf first = Unpooled.buffer();
    codec.encode(new FriendlyByteBuf(first), payload);
    // ByteBufUtil.getBytes copies the readable bytes without moving the reader index, so the same
    // buffer can still be decoded next.
    byte[] written = ByteBufUtil.getBytes(first);
    T read = codec.decode(new FriendlyByteBuf(first));
    // No bytes left over proves decode consumed exactly what encode wrote.
    assertEquals(0, first.readableBytes());
    ByteBuf second = Unpooled.buffer();
    codec.encode(new FriendlyByteBuf(second), read);
    // Re-encoding the decoded value must give the same bytes, which catches a field that decodes
    // to something different.
    assertArrayEquals(written, ByteBufUtil.getBytes(second));
  }
}
