/*
 * Runs the client and server launchers in separate JVMs and drives a whole sign-in cycle through
 * typed console commands. The client registers with a matching password and confirmation, and the
 * server must show both values after an encrypted handshake. A reconnect with a wrong password
 * must be refused without any unencrypted traffic. A server started from a fresh data folder on
 * the same port must then make the client, which keeps the same game directory, report that the
 * server key changed.
 */
package ru.norverio.dialogauth.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureSignInTest {
	private static final String CLIENT = "net.fabricmc.loader.impl.launch.Knot";
	private static final String SERVER = "net.minecraft.server.Main";

	@Test
	void registersLogsInEncryptedAndRefusesChangedServerKey(@TempDir Path dir) throws Exception {
		int port;
		// Binding port 0 makes the system choose a free port. The socket is released again so that
		// the server can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String address = "127.0.0.1:" + port;
		try (StandInProcess server = new StandInProcess(SERVER, "" + port, dir.resolve("server").toString()); StandInProcess client = new StandInProcess(CLIENT, "--gameDir", dir.toString())) {
			server.await("listening");
			client.await("Dialog Auth initialised");
			client.send("connect " + address);
			client.await("Повторите пароль <confirmation>");
			client.send("type password secret12", "type confirmation secret12", "press Зарегистрироваться");
			String printed = server.await("registration holds");
			// await returns everything the server has printed since it started, so the handshake
			// line printed before registration is part of this text too.
			assertTrue(printed.contains("handshake complete, transport encrypted") && printed.contains("password=secret12 confirmation=secret12"), printed);
			client.await("joined the game");
			client.send("connect " + address);
			client.await("== Вход ==");
			client.send("type password wrong123", "press Войти");
			client.await("Неверный пароль");
			// The returned text covers the whole session of this server process, so no line since
			// its start may mention UNENCRYPTED.
			assertFalse(server.await("login refused").contains("UNENCRYPTED"));
		}
		try (StandInProcess server = new StandInProcess(SERVER, "" + port, dir.resolve("new-identity").toString()); StandInProcess client = new StandInProcess(CLIENT, "--gameDir", dir.toString())) {
			server.await("listening");
			client.send("connect " + address);
			client.await("Ключ сервера изменился");
		}
	}
}
