/*
 * Declares the eight custom payloads of the dialogauth channel and registers them with Fabric's
 * configuration-phase registry: four travel to the client and four to the server. Each record
 * pairs a Type identifier in the dialogauth namespace with a StreamCodec built from its private
 * write method and its buffer constructor. Field order in write must therefore match the read
 * order in that constructor, or each later field is misread. Only the first call to initialize
 * registers anything.
 */
package ru.norverio.dialogauth;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class DialogAuthPayloads {
  public static final Identifier CLICK_EVENT_ID = Identifier.fromNamespaceAndPath("dialogauth", "submit");
  /**
   * compareAndSet makes only one caller win, even if two threads call initialize at once.
   */
  private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

  private DialogAuthPayloads() {}

  public static void initialize() {
    if (!INITIALIZED.compareAndSet(false, true)) return;
    // Each type is registered for one direction only, the clientbound registry for these four and
    // the serverbound one below.
    PayloadTypeRegistry.clientboundConfiguration().register(ChallengePayload.TYPE, ChallengePayload.CODEC);
    PayloadTypeRegistry.clientboundConfiguration().register(AuthFormPayload.TYPE, AuthFormPayload.CODEC);
    PayloadTypeRegistry.clientboundConfiguration().register(ServerHelloPayload.TYPE, ServerHelloPayload.CODEC);
    PayloadTypeRegistry.clientboundConfiguration().register(ServerEnableEncryptionPayload.TYPE, ServerEnableEncryptionPayload.CODEC);
    PayloadTypeRegistry.serverboundConfiguration().register(ClientHelloPayload.TYPE, ClientHelloPayload.CODEC);
    PayloadTypeRegistry.serverboundConfiguration().register(ClientEnableEncryptionPayload.TYPE, ClientEnableEncryptionPayload.CODEC);
    PayloadTypeRegistry.serverboundConfiguration().register(EncryptionReadyPayload.TYPE, EncryptionReadyPayload.CODEC);
    PayloadTypeRegistry.serverboundConfiguration().register(ResponsePayload.TYPE, ResponsePayload.CODEC);
  }

  public record ChallengePayload(UUID sessionId, int protocolVersion, String serverId) implements CustomPacketPayload {
    /**
     * Only the one-argument constructor uses this value; the buffer constructor keeps whatever
     * version the peer sent, so any check belongs to the receiver.
     */
    public static final int PROTOCOL_VERSION = 2;

    public static final Type<ChallengePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dialogauth", "challenge"));
    /**
     * ofMember takes the encoder first and the decoder second; every record below repeats this
     * pattern.
     */
    public static final StreamCodec<FriendlyByteBuf, ChallengePayload> CODEC = StreamCodec.ofMember(
        ChallengePayload::write,
        ChallengePayload::new
    );

    /**
     * Sends version 2 and an empty server id.
     */
    public ChallengePayload(UUID sessionId) {
      this(sessionId, PROTOCOL_VERSION, "");
    }

    /**
     * Reads a UUID, a VarInt and then a string with the same 64-character cap that write uses, so
     * any value written within the cap reads back.
     */
    public ChallengePayload(FriendlyByteBuf buf) {
      this(buf.readUUID(), buf.readVarInt(), buf.readUtf(64));
    }

    private void write(FriendlyByteBuf buf) {
      buf.writeUUID(sessionId);
      buf.writeVarInt(protocolVersion);
      buf.writeUtf(serverId, 64);
    }

    @Override
    public Type<ChallengePayload> type() {
      return TYPE;
    }
  }

  /**
   * The error text is capped at 256 characters. The password bounds travel as VarInts, which take
   * one byte each below 128, as with 8 and 64.
   */
  public record AuthFormPayload(
      int protocolVersion,
      boolean registering,
      String error,
      int minPasswordLength,
      int maxPasswordLength
  ) implements CustomPacketPayload {
    public static final Type<AuthFormPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dialogauth", "auth_form"));
    public static final StreamCodec<FriendlyByteBuf, AuthFormPayload> CODEC = StreamCodec.ofMember(
        AuthFormPayload::write,
        AuthFormPayload::new
    );

    public AuthFormPayload(FriendlyByteBuf buf) {
      this(
          buf.readVarInt(),
          buf.readBoolean(),
          buf.readUtf(256),
          buf.readVarInt(),
          buf.readVarInt()
      );
    }

    private void write(FriendlyByteBuf buf) {
      buf.writeVarInt(protocolVersion);
      buf.writeBoolean(registering);
      buf.writeUtf(error, 256);
      buf.writeVarInt(minPasswordLength);
      buf.writeVarInt(maxPasswordLength);
    }

    @Override
    public Type<AuthFormPayload> type() {
      return TYPE;
    }
  }

  /**
   * Sent to the server, with the nonce and public key as length-prefixed byte arrays read back in
   * the same order.
   */
  public record ClientHelloPayload(UUID sessionId, byte[] nonce, byte[] publicKey) implements CustomPacketPayload {
    public static final Type<ClientHelloPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dialogauth", "client_hello"));
    public static final StreamCodec<FriendlyByteBuf, ClientHelloPayload> CODEC = StreamCodec.ofMember(
        ClientHelloPayload::write,
        ClientHelloPayload::new
    );

    public ClientHelloPayload(FriendlyByteBuf buf) {
      this(buf.readUUID(), buf.readByteArray(), buf.readByteArray());
    }

    private void write(FriendlyByteBuf buf) {
      buf.writeUUID(sessionId);
      buf.writeByteArray(nonce);
      buf.writeByteArray(publicKey);
    }

    @Override
    public Type<ClientHelloPayload> type() {
      return TYPE;
    }
  }

  /**
   * Sent to the client with six fields in a fixed order. Swapping two arrays of equal type, such
   * as the nonces, would still decode without error but would carry the wrong values.
   */
  public record ServerHelloPayload(
      UUID sessionId,
      byte[] clientNonce,
      byte[] serverNonce,
      byte[] publicKey,
      byte[] identityPublicKey,
      byte[] signature
  ) implements CustomPacketPayload {
    public static final Type<ServerHelloPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dialogauth", "server_hello"));
    public static final StreamCodec<FriendlyByteBuf, ServerHelloPayload> CODEC = StreamCodec.ofMember(
        ServerHelloPayload::write,
        ServerHelloPayload::new
    );

    public ServerHelloPayload(FriendlyByteBuf buf) {
      this(
          buf.readUUID(),
          buf.readByteArray(),
          buf.readByteArray(),
          buf.readByteArray(),
          buf.readByteArray(),
          buf.readByteArray()
      );
    }

    private void write(FriendlyByteBuf buf) {
      buf.writeUUID(sessionId);
      buf.writeByteArray(clientNonce);
      buf.writeByteArray(serverNonce);
      buf.writeByteArray(publicKey);
      buf.writeByteArray(identityPublicKey);
      buf.writeByteArray(signature);
    }

    @Override
    public Type<ServerHelloPayload> type() {
      return TYPE;
    }
  }

  /**
   * Sent to the server. The codec does not fix the mac length, so any length check belongs to the
   * receiver.
   */
  public record ClientEnableEncryptionPayload(UUID sessionId, byte[] mac) implements CustomPacketPayload {
    public static final Type<ClientEnableEncryptionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dialogauth", "client_enable_encryption"));
    public static final StreamCodec<FriendlyByteBuf, ClientEnableEncryptionPayload> CODEC = StreamCodec.ofMember(
        ClientEnableEncryptionPayload::write,
        ClientEnableEncryptionPayload::new
    );

    public ClientEnableEncryptionPayload(FriendlyByteBuf buf) {
      this(buf.readUUID(), buf.readByteArray());
    }

    private void write(FriendlyByteBuf buf) {
      buf.writeUUID(sessionId);
      buf.writeByteArray(mac);
    }

    @Override
    public Type<ClientEnableEncryptionPayload> type() {
      return TYPE;
    }
  }

  /**
   * Same layout as ClientEnableEncryptionPayload, but sent to the client under its own identifier,
   * so the two never decode as each other.
   */
  public record ServerEnableEncryptionPayload(UUID sessionId, byte[] mac) implements CustomPacketPayload {
    public static final Type<ServerEnableEncryptionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dialogauth", "server_enable_encryption"));
    public static final StreamCodec<FriendlyByteBuf, ServerEnableEncryptionPayload> CODEC = StreamCodec.ofMember(
        ServerEnableEncryptionPayload::write,
        ServerEnableEncryptionPayload::new
    );

    public ServerEnableEncryptionPayload(FriendlyByteBuf buf) {
      this(buf.readUUID(), buf.readByteArray());
    }

    private void write(FriendlyByteBuf buf) {
      buf.writeUUID(sessionId);
      buf.writeByteArray(mac);
    }

    @Override
    public Type<ServerEnableEncryptionPayload> type() {
      return TYPE;
    }
  }

  /**
   * Same layout again, sent to the server under a third identifier.
   */
  public record EncryptionReadyPayload(UUID sessionId, byte[] mac) implements CustomPacketPayload {
    public static final Type<EncryptionReadyPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dialogauth", "encryption_ready"));
    public static final StreamCodec<FriendlyByteBuf, EncryptionReadyPayload> CODEC = StreamCodec.ofMember(
        EncryptionReadyPayload::write,
        EncryptionReadyPayload::new
    );

    public EncryptionReadyPayload(FriendlyByteBuf buf) {
      this(buf.readUUID(), buf.readByteArray());
    }

    private void write(FriendlyByteBuf buf) {
      buf.writeUUID(sessionId);
      buf.writeByteArray(mac);
    }

    @Override
    public Type<EncryptionReadyPayload> type() {
      return TYPE;
    }
  }

  /**
   * Sent to the server. The sequence, nonce and ciphertext have the shapes AuthCrypto.decrypt
   * takes, and a ciphertext from AuthCrypto.encrypt already includes its 16-byte tag.
   */
  public record ResponsePayload(UUID sessionId, int sequence, byte[] nonce, byte[] ciphertext) implements CustomPacketPayload {
    public static final Type<ResponsePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dialogauth", "response"));
    public static final StreamCodec<FriendlyByteBuf, ResponsePayload> CODEC = StreamCodec.ofMember(
        ResponsePayload::write,
        ResponsePayload::new
    );

    public ResponsePayload(FriendlyByteBuf buf) {
      // The sequence is a VarInt, so values from 0 to 127 take one byte and a negative value takes
      // five.
      this(buf.readUUID(), buf.readVarInt(), buf.readByteArray(), buf.readByteArray());
    }

    private void write(FriendlyByteBuf buf) {
      buf.writeUUID(sessionId);
      buf.writeVarInt(sequence);
      buf.writeByteArray(nonce);
      buf.writeByteArray(ciphertext);
    }

    @Override
    public Type<ResponsePayload> type() {
      return TYPE;
    }
  }

}
