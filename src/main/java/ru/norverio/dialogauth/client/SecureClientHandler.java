/*
 * Runs the client half of a signed key exchange during the configuration phase, then encrypts the
 * login form's answer. A ChallengePayload creates a Session on the channel and is answered with
 * ClientHello. ServerHello is checked for the echoed nonce, a signed transcript and the pinned
 * identity key, and yields session keys and a client MAC. ServerEnableEncryption must carry the
 * server's MAC before the connection cipher is switched on and the session is marked ready. Only
 * after that does encryptResponse accept the dialog's submit.
 */
package ru.norverio.dialogauth.client;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.CommonButtonData;
import net.minecraft.server.dialog.CommonDialogData;
import net.minecraft.server.dialog.DialogAction;
import net.minecraft.server.dialog.Input;
import net.minecraft.server.dialog.NoticeDialog;
import net.minecraft.server.dialog.action.CustomAll;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.dialog.input.TextInput;

import ru.norverio.dialogauth.AuthCrypto;
import ru.norverio.dialogauth.DialogAuthPayloads;
import ru.norverio.dialogauth.DialogAuthPayloads.AuthFormPayload;
import ru.norverio.dialogauth.DialogAuthPayloads.ChallengePayload;
import ru.norverio.dialogauth.DialogAuthPayloads.ServerEnableEncryptionPayload;
import ru.norverio.dialogauth.DialogAuthPayloads.ServerHelloPayload;
import ru.norverio.dialogauth.mixin.ClientCommonNetworkHandlerAccessorMixin;
import ru.norverio.dialogauth.mixin.ClientConnectionAccessorMixin;

/**
 * Client side of the configuration-phase handshake. State lives on the connection's channel, so
 * it ends with the connection. Any failed check disconnects with a reason.
 */
public final class SecureClientHandler {
	/**
	 * There is one Session per channel, and each new challenge overwrites it.
	 */
	private static final AttributeKey<Session> SESSION = AttributeKey.valueOf("dialogauth:session");

	private SecureClientHandler() {}

	/**
	 * The three handshake steps run through handle, so any exception they throw closes the
	 * connection with its message. The form receiver goes straight to showForm, because building
	 * the dialog needs no session.
	 */
	public static void registerReceivers() {
		ClientConfigurationNetworking.registerGlobalReceiver(ChallengePayload.TYPE, (payload, context) -> handle(context, connection -> onChallenge(connection, payload)));
		ClientConfigurationNetworking.registerGlobalReceiver(ServerHelloPayload.TYPE, (payload, context) -> handle(context, connection -> onServerHello(connection, payload)));
		ClientConfigurationNetworking.registerGlobalReceiver(ServerEnableEncryptionPayload.TYPE, (payload, context) -> handle(context, connection -> onEnableEncryption(connection, payload)));
		ClientConfigurationNetworking.registerGlobalReceiver(AuthFormPayload.TYPE, (payload, context) -> showForm(context, payload));
	}

	/** Sends the dialog's submit as an encrypted ResponsePayload; false when no session is ready. */
	public static boolean encryptResponse(Connection connection, CompoundTag tag) {
		Session session = channel(connection).attr(SESSION).get();
		if (session == null || !session.ready) return false;
		try {
			// The sequence is post-incremented: the first response uses 0 and the next uses 1. The
			// same number travels in the payload, and AuthCryptoTest shows decryption fails under
			// any other sequence or session id.
			int sequence = session.sequence++;
			// A missing field becomes an empty string, so a login form without a confirmation
			// field packs an empty confirmation.
			AuthCrypto.Encrypted encrypted = AuthCrypto.encrypt(session.keys.authKey(), session.sessionId, sequence, AuthCrypto.packSecrets(tag.getStringOr("password", ""), tag.getStringOr("confirmation", "")));
			send(connection, new DialogAuthPayloads.ResponsePayload(session.sessionId, sequence, encrypted.nonce(), encrypted.ciphertext()));
		} catch (GeneralSecurityException exception) {
			// After this failure the channel is closed, yet the method still returns true, because
			// a ready session existed.
			fail(connection, "Не удалось зашифровать ответ");
		}
		return true;
	}

	private static void onChallenge(Connection connection, ChallengePayload challenge) throws GeneralSecurityException {
		// Only the exact protocol version is accepted. Anything else reaches handle and
		// disconnects.
		if (challenge.protocolVersion() != ChallengePayload.PROTOCOL_VERSION) throw new GeneralSecurityException("Неподдерживаемая версия протокола авторизации: " + challenge.protocolVersion());
		// An empty serverId falls back to the remote address text. This name later selects the
		// pinned identity file.
		String serverId = challenge.serverId().isEmpty() ? channel(connection).remoteAddress().toString() : challenge.serverId();
		// Each challenge gets a fresh X25519 key pair and a 32-byte nonce. Setting the attribute
		// drops any earlier session, along with its keys and ready flag.
		Session session = new Session(challenge.sessionId(), serverId, AuthCrypto.generateX25519(), AuthCrypto.randomBytes(32));
		channel(connection).attr(SESSION).set(session);
		send(connection, new DialogAuthPayloads.ClientHelloPayload(session.sessionId, session.nonce, session.keyPair.getPublic().getEncoded()));
	}

	private static void onServerHello(Connection connection, ServerHelloPayload hello) throws GeneralSecurityException, IOException {
		Session session = session(connection, hello.sessionId());
		// The server must echo the nonce created at the challenge, which ties this hello to that
		// session.
		if (!Arrays.equals(hello.clientNonce(), session.nonce)) throw new GeneralSecurityException("Сервер вернул чужой nonce");
		byte[] clientPublic = session.keyPair.getPublic().getEncoded();
		// The transcript binds the session id, both nonces, both ephemeral keys and the identity
		// key. The identity key must have signed it.
		byte[] transcript = AuthCrypto.handshakeTranscript(session.sessionId, session.nonce, hello.serverNonce(), clientPublic, hello.publicKey(), hello.identityPublicKey());
		if (!AuthCrypto.verify(ModpackManifest.readPublicKey(hello.identityPublicKey()), transcript, hello.signature())) throw new GeneralSecurityException("Неверная подпись сервера");
		// The identity key is trusted on first use and must not change afterwards.
		Path pin = FabricLoader.getInstance().getConfigDir().resolve("dialogauth/identities").resolve(session.serverId.replaceAll("[^A-Za-z0-9._-]", "_") + ".key");
		// The file name keeps only letters, digits, '.', '_' and '-', so serverId srv:1 maps to
		// identities/srv_1.key. A pinned key must equal the offered bytes exactly.
		if (Files.isRegularFile(pin)) {
			if (!Arrays.equals(Files.readAllBytes(pin), hello.identityPublicKey())) throw new GeneralSecurityException("Ключ сервера изменился! Подключение прервано: возможна подмена сервера.");
		} else {
			// On first contact the key is stored without asking, and the folder is created if
			// needed.
			Files.createDirectories(pin.getParent());
			Files.write(pin, hello.identityPublicKey());
		}
		// The server's ephemeral key arrives in X.509 encoding, the same form the client sends
		// through getEncoded.
		PublicKey serverPublic = KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(hello.publicKey()));
		// Both peers feed in the same transcript inputs, so their auth and transport keys match
		// only if the server holds the private half of its ephemeral key.
		session.keys = AuthCrypto.deriveSessionKeys(session.keyPair.getPrivate(), serverPublic, session.sessionId, session.nonce, hello.serverNonce(), clientPublic, hello.publicKey(), hello.identityPublicKey());
		// Proves the keys with a MAC labelled client. The server's MAC uses the label server, and
		// AuthCryptoTest shows that one label's MAC is not accepted for the other.
		send(connection, new DialogAuthPayloads.ClientEnableEncryptionPayload(session.sessionId, AuthCrypto.transportConfirmMac(session.keys.transportKey(), "client", session.keys.transcript())));
	}

	private static void onEnableEncryption(Connection connection, ServerEnableEncryptionPayload payload) throws GeneralSecurityException {
		Session session = session(connection, payload.sessionId());
		// keys is null when this payload arrives before a valid ServerHello. That case is refused
		// the same way as a wrong MAC.
		if (session.keys == null || !AuthCrypto.verifyMac(AuthCrypto.transportConfirmMac(session.keys.transportKey(), "server", session.keys.transcript()), payload.mac())) throw new GeneralSecurityException("Сервер не подтвердил ключ шифрования");
		// The decrypting cipher comes first and the encrypting one second, and both use the
		// transport key.
		connection.setEncryptionKey(cipher(Cipher.DECRYPT_MODE, session.keys.transportKey()), cipher(Cipher.ENCRYPT_MODE, session.keys.transportKey()));
		// Only from here on may encryptResponse send a password, because the channel is now
		// encrypted.
		session.ready = true;
		// The ready MAC uses a third label, ready, on the same key and transcript.
		send(connection, new DialogAuthPayloads.EncryptionReadyPayload(session.sessionId, AuthCrypto.transportConfirmMac(session.keys.transportKey(), "ready", session.keys.transcript())));
	}

	private static void showForm(ClientConfigurationNetworking.Context context, AuthFormPayload form) {
		// The password field is always present, and the confirmation field only when registering.
		// Their keys are the tag keys encryptResponse reads.
		List<Input> inputs = new ArrayList<>(List.of(input("password", "Пароль", form)));
		if (form.registering()) inputs.add(input("confirmation", "Повторите пароль", form));
		// A server error replaces the length hint. Otherwise limits 6 and 32 give "Пароль: от 6 до
		// 32 символов."
		String text = form.error().isEmpty() ? "Пароль: от " + form.minPasswordLength() + " до " + form.maxPasswordLength() + " символов." : form.error();
		CommonDialogData common = new CommonDialogData(Component.literal(form.registering() ? "Регистрация" : "Вход"), Optional.empty(), false, false, DialogAction.WAIT_FOR_RESPONSE, List.of(new PlainMessage(Component.literal(text), 200)), inputs);
		// The submit button sends a custom action with CLICK_EVENT_ID that carries all input
		// values.
		ActionButton submit = new ActionButton(new CommonButtonData(Component.literal(form.registering() ? "Зарегистрироваться" : "Войти"), Optional.empty(), 150), Optional.of(new CustomAll(DialogAuthPayloads.CLICK_EVENT_ID, Optional.empty())));
		// The screen that is current now is passed as the dialog's previous screen.
		context.networkHandler().showDialog(Holder.direct(new NoticeDialog(common, submit)), context.client().screen);
	}

	private static Input input(String key, String label, AuthFormPayload form) {
		// Each field is capped at the server's maximum password length. The minimum appears only
		// in the hint text.
		return new Input(key, new TextInput(200, Component.literal(label), true, "", form.maxPasswordLength(), Optional.empty()));
	}

	private static void handle(ClientConfigurationNetworking.Context context, Step step) {
		// The accessor mixin exposes the handler's Connection, which the steps need both to send
		// and to reach the channel attribute.
		Connection connection = ((ClientCommonNetworkHandlerAccessorMixin) context.networkHandler()).dialogauth$getConnection();
		try {
			step.run(connection);
		} catch (GeneralSecurityException | IOException | RuntimeException exception) {
			fail(connection, "Ошибка защищённого входа: " + exception.getMessage());
		}
	}

	private static Session session(Connection connection, UUID sessionId) throws GeneralSecurityException {
		Session session = channel(connection).attr(SESSION).get();
		// Both a missing session, before any challenge, and a different id fail, so a payload from
		// another or replaced session is refused.
		if (session == null || !session.sessionId.equals(sessionId)) throw new GeneralSecurityException("Неизвестная сессия авторизации");
		return session;
	}

	private static Cipher cipher(int mode, SecretKey key) throws GeneralSecurityException {
		// Each direction gets its own Cipher instance, because each keeps its own stream state.
		Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
		cipher.init(mode, key, new IvParameterSpec(key.getEncoded()));
		return cipher;
	}

	private static void send(Connection connection, CustomPacketPayload payload) { connection.send(new ServerboundCustomPayloadPacket(payload)); }
	private static Channel channel(Connection connection) { return ((ClientConnectionAccessorMixin) connection).dialogauth$getChannel(); }

	private static void fail(Connection connection, String reason) {
		// The reason is logged and stored as the connection's disconnection details, and then the
		// channel is closed, which discards the session attribute with it.
		DialogAuthClient.LOGGER.warn(reason);
		((ClientConnectionAccessorMixin) connection).dialogauth$setDisconnectionInfo(new DisconnectionDetails(Component.literal(reason)));
		channel(connection).close();
	}

	/**
	 * Lets a handshake step throw checked exceptions, which handle turns into a disconnect.
	 */
	private interface Step { void run(Connection connection) throws GeneralSecurityException, IOException; }

	/**
	 * keys is set by ServerHello, ready by ServerEnableEncryption, and sequence grows with each
	 * response. Null keys or a false ready flag therefore mean a step has not happened yet.
	 */
	private static final class Session {
		final UUID sessionId;
		final String serverId;
		final KeyPair keyPair;
		final byte[] nonce;
		AuthCrypto.SessionKeys keys;
		boolean ready;
		int sequence;

		Session(UUID sessionId, String serverId, KeyPair keyPair, byte[] nonce) {
			this.sessionId = sessionId;
			this.serverId = serverId;
			this.keyPair = keyPair;
			this.nonce = nonce;
		}
	}
}
