/*
 * Tests the client modpack rules against a local HTTP server that serves whatever byte arrays sit
 * in the files map, keyed by request path. Tests fill the map through publish and serve, then
 * check change planning, key pinning, profile storage, signed manifest fetching, installation with
 * backups, the join flow in a launched client and the signing tool. Helper jars differ in bytes by
 * id and version, and folders are compared by file hashes.
 */
package ru.norverio.dialogauth.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.norverio.dialogauth.AuthCrypto;

class ModpackRulesTest {
	/**
	 * The map changes during a test, so later requests see the new content. The trust and sync
	 * tests rely on this.
	 */
	private final Map<String, byte[]> files = new HashMap<>();
	private final HttpClient http = HttpClient.newHttpClient();
	private HttpServer server;
	private URI manifestUri;
	@TempDir Path dir;

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build manifestUri.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A path with no body gets 404, with length -1 meaning no response body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Keys and mod urls resolve relative to this URI, so every served file lives under /pack/.
		manifestUri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/pack/manifest.json");
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void changePlanPredictsSyncWithoutTouchingMods() throws Exception {
		byte[] a = jar("a", "1"), b = jar("b", "2"), c = jar("c", "1"), d = jar("d", "2");
		// a.jar matches the manifest, b.jar is an older build, d-1.jar is an older d under another
		// name, and other.jar belongs to no manifest mod.
		Path mods = mods(Map.of("a.jar", a, "b.jar", jar("b", "1"), "d-1.jar", jar("d", "1"), "other.jar", jar("x", "1")));
		Map<String, String> before = contents(mods);
		ModpackChangePlan plan = ModpackChangePlan.create(manifest(mod("a", "a.jar", a), mod("b", "b.jar", b), mod("c", "c.jar", c), mod("d", "d.jar", d)), mods, "new");
		// c.jar and d.jar are absent, so they are installed in manifest order. b.jar hashes
		// differently and is replaced. d-1.jar is moved aside, while other.jar is left alone.
		assertEquals(List.of("c.jar", "d.jar"), plan.install());
		assertEquals(List.of("b.jar"), plan.replace());
		assertEquals(List.of("d-1.jar"), plan.moveAside());
		assertFalse(plan.isEmpty());
		// Planning must leave every file and hash in the folder as it was.
		assertEquals(before, contents(mods));
		// With only a in the manifest, nothing is missing or different and nothing counts as
		// stale, so the plan is empty.
		assertTrue(ModpackChangePlan.create(manifest(mod("a", "a.jar", a)), mods, "new").isEmpty());
	}

	@Test
	void trustAsksOnFirstUseAndWhenPublishedKeyChanges() throws Exception {
		KeyPair first = AuthCrypto.generateEd25519(), second = AuthCrypto.generateEd25519();
		ModpackTrustStore trust = new ModpackTrustStore(dir.resolve("keys/srv.key"), dir.resolve("legacy.key"));
		files.put("/pack/modpack-public.key", first.getPublic().getEncoded());
		ModpackTrustStore.TrustState state = trust.inspect(manifestUri, http);
		// Neither the key file nor the legacy file exists yet, so there is no old fingerprint and
		// confirmation is required.
		assertTrue(state.requiresConfirmation());
		assertNull(state.oldFingerprint());
		trust.confirm(state);
		// Once confirm has written keys/srv.key, the same published key needs no confirmation.
		assertFalse(trust.inspect(manifestUri, http).requiresConfirmation());
		files.put("/pack/modpack-public.key", second.getPublic().getEncoded());
		// Publishing the second key makes it differ from the pin, so the state carries both
		// fingerprints.
		state = trust.inspect(manifestUri, http);
		assertTrue(state.requiresConfirmation());
		assertEquals(AuthCrypto.fingerprint(first.getPublic()), state.oldFingerprint());
		assertEquals(AuthCrypto.fingerprint(second.getPublic()), state.newFingerprint());
		// Without its own key file, a server's key is checked against the legacy one.
		Files.write(dir.resolve("legacy.key"), second.getPublic().getEncoded());
		// legacy.key now holds the same key that is published, so nothing is asked.
		assertFalse(new ModpackTrustStore(dir.resolve("keys/other.key"), dir.resolve("legacy.key")).inspect(manifestUri, http).requiresConfirmation());
	}

	@Test
	void profilesMigrateAndRebindAddresses() throws Exception {
		Path config = dir.resolve("config");
		ServerProfileStore store = new ServerProfileStore(config);
		store.ensureLegacy("play.example:25565", "https://a/manifest.json");
		// The second call is ignored because the address already has an entry, so URL a stays.
		store.ensureLegacy("play.example:25565", "https://b/manifest.json");
		// A legacy profile uses the address as serverId and turns ':' into '_' in the key file
		// name.
		assertEquals(new ServerProfileStore.ServerProfile("play.example:25565", "play.example:25565", "https://a/manifest.json", config.resolve("keys/play.example_25565.key")), store.findByAddress("play.example:25565").orElseThrow());
		assertTrue(store.findByAddress("other").isEmpty());
		// Rebinding the address to srv replaces the legacy entry and moves the key path to
		// keys/srv.key.
		ServerProfileStore.ServerProfile profile = store.ensure("srv", "play.example:25565", "https://c/manifest.json");
		assertEquals(new ServerProfileStore.ServerProfile("srv", "play.example:25565", "https://c/manifest.json", config.resolve("keys/srv.key")), profile);
		// A fresh store over the same folder reads the rebound entry back from disk.
		assertEquals(profile, new ServerProfileStore(config).findByAddress("play.example:25565").orElseThrow());
	}

	@Test
	void fetchAcceptsOnlyValidSignedManifests() throws Exception {
		KeyPair key = AuthCrypto.generateEd25519();
		ModpackManifest.Mod mod = mod("a", "a.jar", jar("a", "1"));
		publish(new ModpackManifest(2, "1.21", "0.16", List.of(mod), "srv"), key);
		// A correctly signed manifest that has a serverId is accepted and returned.
		assertEquals("srv", ModpackManifest.fetch(manifestUri, key.getPublic(), http).serverId());
		// Checking against an unrelated key must fail with IOException.
		assertThrows(IOException.class, () -> ModpackManifest.fetch(manifestUri, AuthCrypto.generateEd25519().getPublic(), http));
		publish(new ModpackManifest(2, "1.21", "0.16", List.of(mod), null), key);
		// A manifest with a null serverId is refused even though its signature is valid.
		assertThrows(IOException.class, () -> ModpackManifest.fetch(manifestUri, key.getPublic(), http));
	}

	@Test
	void syncRefusesHashMismatchUntouchedThenInstallsWithBackup() throws Exception {
		byte[] a = jar("a", "1"), b = jar("b", "2"), oldB = jar("b", "1"), c = jar("c", "2"), oldC = jar("c", "1");
		Path mods = mods(Map.of("b.jar", oldB, "c-1.jar", oldC));
		Map<String, String> before = contents(mods);
		// a.jar is served with bytes that do not match its manifest hash, so sync must fail.
		ModpackManifest manifest = manifest(serve(mod("b", "b.jar", b), b), serve(mod("c", "c.jar", c), c), serve(mod("a", "a.jar", a), jar("a", "2")));
		assertThrows(IOException.class, () -> ModpackInstaller.sync(manifest, manifestUri, mods, http));
		// The failed sync left every file as it was.
		assertEquals(before, contents(mods));
		serve(mod("a", "a.jar", a), a);
		// With the right a.jar served, sync reports installed a.jar, replaced b.jar, new c.jar and
		// moved-aside c-1.jar. Order is not checked.
		assertEquals(Set.of("a.jar", "b.jar", "c.jar", "c-1.jar"), Set.copyOf(ModpackInstaller.sync(manifest, manifestUri, mods, http)));
		// Only regular files are counted, so the backup folder does not show up here.
		assertEquals(Map.of("a.jar", sha256(a), "b.jar", sha256(b), "c.jar", sha256(c)), contents(mods));
		try (Stream<Path> backups = Files.list(mods.resolve(".dialogauth-backup"))) {
			// The backup folder holds one subfolder containing the replaced b.jar and the stale
			// c-1.jar, byte for byte.
			assertEquals(Map.of("b.jar", sha256(oldB), "c-1.jar", sha256(oldC)), contents(backups.toList().get(0)));
		}
	}

	@Test
	void joiningManagedServerAsksThenInstallsSignedMods() throws Exception {
		KeyPair key = AuthCrypto.generateEd25519();
		byte[] a = jar("a", "1");
		files.put("/pack/modpack-public.key", key.getPublic().getEncoded());
		publish(manifest(serve(mod("a", "a.jar", a), a)), key);
		Path config = Files.createDirectories(dir.resolve("config/dialogauth"));
		// Writes modpack settings into the launched client's config folder: the local manifest URL
		// and the address managed.test.
		Files.writeString(config.resolve("modpack.properties"), "url=" + manifestUri + "\nservers=managed.test");
		// Starts a client through the Knot launch class with dir as its game directory.
		// try-with-resources closes it.
		try (StandInProcess client = new StandInProcess("net.fabricmc.loader.impl.launch.Knot", "--gameDir", dir.toString())) {
			client.send("connect managed.test");
			// Waits for a screen showing the site button and checks the screen text it returns.
			String screens = client.await("[Сайт сервера]");
			// This is first use, so the message shows the new-key line rather than the changed-key
			// warning.
			assertTrue(screens.contains("Установить: a.jar") && screens.contains("Новый ключ сборки: " + AuthCrypto.fingerprint(key.getPublic())), screens);
			client.send("press Установить");
			// The install must reach the restart message before the mods folder is checked.
			client.await("Перезапустите Minecraft");
		}
		// Only a.jar, carrying the manifest's hash, ends up in the mods folder.
		assertEquals(Map.of("a.jar", sha256(a)), contents(dir.resolve("mods")));
	}

	@Test
	void signerSignsWithGeneratedKeyAndRefusesOtherArguments() throws Exception {
		Path privateKey = dir.resolve("keys/private.key"), publicKey = dir.resolve("keys/public.key"), signature = dir.resolve("manifest.sig");
		Path manifest = Files.writeString(dir.resolve("manifest.json"), "{}");
		ModpackSigner.main(new String[] {"generate", privateKey.toString(), publicKey.toString()});
		ModpackSigner.main(new String[] {"sign", privateKey.toString(), manifest.toString(), signature.toString()});
		// A signature made with the generated private key must verify with the generated public
		// key over the manifest bytes.
		assertTrue(AuthCrypto.verify(ModpackManifest.readPublicKey(Files.readAllBytes(publicKey)), Files.readAllBytes(manifest), Files.readAllBytes(signature)));
		// sign without its manifest and signature paths is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ModpackSigner.main(new String[] {"sign", privateKey.toString()}));
	}

	/**
	 * Stores the manifest JSON and its detached signature side by side under /pack/, where fetch
	 * finds them.
	 */
	private void publish(ModpackManifest manifest, KeyPair key) throws Exception {
		byte[] json = new Gson().toJson(manifest).getBytes(StandardCharsets.UTF_8);
		files.put("/pack/manifest.json", json);
		files.put("/pack/manifest.sig", AuthCrypto.sign(key.getPrivate(), json));
	}

	private ModpackManifest.Mod serve(ModpackManifest.Mod mod, byte[] body) {
		// The body may differ from the content the mod was hashed from. The sync test uses this to
		// force a mismatch.
		files.put("/pack/" + mod.url(), body);
		return mod;
	}

	private Path mods(Map<String, byte[]> jars) throws IOException {
		Path mods = Files.createDirectories(dir.resolve("mods"));
		for (Map.Entry<String, byte[]> jar : jars.entrySet()) Files.write(mods.resolve(jar.getKey()), jar.getValue());
		return mods;
	}

	private static ModpackManifest manifest(ModpackManifest.Mod... mods) {
		return new ModpackManifest(1, "1.21", "0.16", List.of(mods));
	}

	/** Upper-case hashes, since the installer compares them ignoring case. */
	private static ModpackManifest.Mod mod(String id, String file, byte[] content) throws Exception {
		// The file name doubles as the download url, and the size is the content length.
		return new ModpackManifest.Mod(id, "1", file, file, sha256(content).toUpperCase(), content.length);
	}

	private static byte[] jar(String id, String version) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// fabric.mod.json carries the id and version, so jars differ in bytes, and therefore in
		// hash, whenever either one differs.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("fabric.mod.json"));
			zip.write(("{\"id\":\"" + id + "\",\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/** Hashes of the regular files directly in a folder, by name. */
	private static Map<String, String> contents(Path folder) throws Exception {
		Map<String, String> contents = new TreeMap<>();
		try (Stream<Path> paths = Files.list(folder)) {
			// Directories such as the backup folder are skipped.
			for (Path path : paths.toList()) if (Files.isRegularFile(path)) contents.put(path.getFileName().toString(), sha256(Files.readAllBytes(path)));
		}
		return contents;
	}

	private static String sha256(byte[] bytes) throws Exception {
		// Gives lower-case hex, the form HexFormat.of() produces. mod() upper-cases it for the
		// manifest.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}
}
