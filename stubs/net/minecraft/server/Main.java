package net.minecraft.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;

import ru.norverio.dialogauth.AuthCrypto;
import ru.norverio.dialogauth.DialogAuthPayloads;
import ru.norverio.dialogauth.DialogAuthPayloads.AuthFormPayload;
import ru.norverio.dialogauth.DialogAuthPayloads.ClientEnableEncryptionPayload;
import ru.norverio.dialogauth.DialogAuthPayloads.ClientHelloPayload;
import ru.norverio.dialogauth.DialogAuthPayloads.EncryptionReadyPayload;
import ru.norverio.dialogauth.DialogAuthPayloads.ResponsePayload;

/**
 * Stand-in game server (not the real one): on loopback, plays the server's side of Dialog Auth's
 * configuration phase with the mod's own AuthCrypto and payloads, for one account kept in memory.
 * Arguments: PORT [DATA_DIR]; the identity key is kept in DATA_DIR (default stand-in-server).
 */
public final class Main {
	private static final int MIN_PASSWORD = 6;
	private static final int MAX_PASSWORD = 32;
	private static volatile String password;

	public static void main(String[] args) throws Exception {
		DialogAuthPayloads.initialize();
		KeyPair identity = identity(Path.of(args.length > 1 ? args[1] : "stand-in-server"));
		Channel server = new ServerBootstrap().group(Connection.NETWORK).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<>() {
			@Override protected void initChannel(Channel channel) {
				// Each connection starts straight in configuration, with none of the handshake or
				// login phases that Minecraft's server runs first.
				Connection connection = new Connection(false);
				connection.configure(channel);
				connection.setListener(new Session(connection, identity));
			}
		}).bind("127.0.0.1", Integer.parseInt(args[0])).syncUninterruptibly().channel();
		System.out.println("[server] listening on " + server.localAddress() + ", identity " + AuthCrypto.fingerprint(identity.getPublic()));
		server.closeFuture().syncUninterruptibly();
	}

	private static KeyPair identity(Path directory) throws Exception {
		Path file = directory.resolve("identity.key");
		if (!Files.exists(file)) {
			Files.createDirectories(directory);
			try (ObjectOutputStream output = new ObjectOutputStream(Files.newOutputStream(file))) {
				output.writeObject(AuthCrypto.generateEd25519());
			}
		}
		try (ObjectInputStream input = new ObjectInputStream(Files.newInputStream(file))) {
			return (KeyPair) input.readObject();
		}
	}

	private static final class Session implements PacketListener {
		private final Connection connection;
		private final KeyPair identity;
		private final UUID sessionId = UUID.randomUUID();
		private AuthCrypto.SessionKeys keys;
		private boolean ready;
		private int sequence;

		Session(Connection connection, KeyPair identity) {
			this.connection = connection;
			this.identity = identity;
			connection.send(new ClientboundCustomPayloadPacket(new DialogAuthPayloads.ChallengePayload(sessionId)));
		}

		@Override
		public void handle(Packet<?> packet) {
			try {
				if (packet instanceof ServerboundCustomClickActionPacket click) System.out.println("[server] UNENCRYPTED click " + click.id() + " " + click.payload().orElse(null));
				else if (packet instanceof ServerboundCustomPayloadPacket custom) receive(custom.payload());
			} catch (GeneralSecurityException exception) {
				System.out.println("[server] refused: " + exception.getMessage());
				connection.disconnect(Component.literal(exception.getMessage()));
			}
		}

		private void receive(CustomPacketPayload payload) throws GeneralSecurityException {
			if (payload instanceof ClientHelloPayload hello && hello.sessionId().equals(sessionId)) {
				KeyPair pair = AuthCrypto.generateX25519();
				byte[] serverNonce = AuthCrypto.randomBytes(32);
				byte[] serverPublic = pair.getPublic().getEncoded();
				byte[] identityPublic = identity.getPublic().getEncoded();
				keys = AuthCrypto.deriveSessionKeys(pair.getPrivate(), KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(hello.publicKey())), sessionId, hello.nonce(), serverNonce, hello.publicKey(), serverPublic, identityPublic);
				byte[] signature = AuthCrypto.sign(identity.getPrivate(), keys.transcript());
				send(new DialogAuthPayloads.ServerHelloPayload(sessionId, hello.nonce(), serverNonce, serverPublic, identityPublic, signature));
			} else if (payload instanceof ClientEnableEncryptionPayload enable && keys != null) {
				check(enable.mac(), "client");
				send(new DialogAuthPayloads.ServerEnableEncryptionPayload(sessionId, AuthCrypto.transportConfirmMac(keys.transportKey(), "server", keys.transcript())));
				connection.setEncryptionKey(cipher(Cipher.DECRYPT_MODE), cipher(Cipher.ENCRYPT_MODE));
			} else if (payload instanceof EncryptionReadyPayload encryptionReady && keys != null) {
				check(encryptionReady.mac(), "ready");
				ready = true;
				System.out.println("[server] handshake complete, transport encrypted");
				form("");
			} else if (payload instanceof ResponsePayload response && ready && response.sessionId().equals(sessionId) && response.sequence() == sequence) {
				sequence++;
				String[] secrets = AuthCrypto.unpackSecrets(AuthCrypto.decrypt(keys.authKey(), sessionId, response.sequence(), response.nonce(), response.ciphertext()));
				System.out.println("[server] decrypted response " + response.sequence() + ": password=" + secrets[0] + " confirmation=" + secrets[1]);
				answer(secrets[0], secrets[1]);
			} else throw new GeneralSecurityException("unexpected " + payload.type().id());
		}

		private void answer(String given, String confirmation) {
			String error;
			if (password == null) {
				if (given.length() < MIN_PASSWORD || given.length() > MAX_PASSWORD) error = "Пароль должен быть от " + MIN_PASSWORD + " до " + MAX_PASSWORD + " символов";
				else if (!given.equals(confirmation)) error = "Пароли не совпадают";
				else {
					password = given;
					error = null;
				}
				System.out.println("[server] registration " + (error == null ? "holds" : "refused: " + error));
			} else {
				error = given.equals(password) ? null : "Неверный пароль";
				System.out.println("[server] login " + (error == null ? "holds" : "refused: " + error));
			}
			if (error == null) connection.send(ClientboundFinishConfigurationPacket.INSTANCE);
			else form(error);
		}

		private void form(String error) {
			send(new AuthFormPayload(DialogAuthPayloads.ChallengePayload.PROTOCOL_VERSION, password == null, error, MIN_PASSWORD, MAX_PASSWORD));
		}

		private void check(byte[] mac, String label) throws GeneralSecurityException {
			if (!AuthCrypto.verifyMac(AuthCrypto.transportConfirmMac(keys.transportKey(), label, keys.transcript()), mac)) throw new GeneralSecurityException("bad " + label + " confirmation");
		}

		private Cipher cipher(int mode) throws GeneralSecurityException {
			Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
			cipher.init(mode, keys.transportKey(), new IvParameterSpec(keys.transportKey().getEncoded()));
			return cipher;
		}

		private void send(CustomPacketPayload payload) { connection.send(new ClientboundCustomPayloadPacket(payload)); }

		@Override
		public void onDisconnect(DisconnectionDetails details) { System.out.println("[server] client left: " + details.reason().getString()); }
	}
}
