/*
 * Describes a signed mod list and downloads it. fetch downloads the manifest bytes and a detached
 * signature named manifest.sig beside it. It verifies the Ed25519 signature over the exact raw
 * bytes before Gson parses anything, then validates the fields and turns a missing serverId into
 * an empty string. getBytes is the shared HTTP helper, also used for mod downloads, and requires
 * status 200 within a size limit.
 */
package ru.norverio.dialogauth.client;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Minecraft-independent signed mod manifest model. */
public record ModpackManifest(int formatVersion, String minecraft, String fabricLoader, List<Mod> mods, String serverId) {
	/**
	 * Leaves serverId empty, which callers read as "no server id declared".
	 */
	public ModpackManifest(int formatVersion, String minecraft, String fabricLoader, List<Mod> mods) {
		this(formatVersion, minecraft, fabricLoader, mods, "");
	}
	private static final Gson GSON = new Gson();
	/**
	 * Limits are 1 MiB for the manifest and 64 MiB per mod file.
	 */
	public static final int MAX_MANIFEST_BYTES = 1024 * 1024;
	public static final int MAX_MOD_BYTES = 64 * 1024 * 1024;

	public static ModpackManifest fetch(URI uri, PublicKey publicKey, HttpClient http) throws IOException {
		try {
			byte[] json = getBytes(http, uri, MAX_MANIFEST_BYTES);
			// Resolving the relative name replaces the last path segment of the manifest URI, so
			// the signature must sit in the same directory.
			byte[] signature = getBytes(http, uri.resolve("manifest.sig"), 4096);
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(publicKey);
			verifier.update(json);
			// Verification runs before parsing, so content that fails the signature check never
			// reaches Gson or validate.
			if (!verifier.verify(signature)) throw new IOException("Invalid modpack manifest signature");
			ModpackManifest manifest = GSON.fromJson(new String(json, StandardCharsets.UTF_8), ModpackManifest.class);
			manifest.validate();
			// Format 1 manifests carry no serverId; treat it as empty like the short constructor does.
			return manifest.serverId() == null ? new ModpackManifest(manifest.formatVersion(), manifest.minecraft(), manifest.fabricLoader(), manifest.mods()) : manifest;
		} catch (GeneralSecurityException | JsonParseException | IllegalArgumentException exception) {
			throw new IOException("Invalid signed modpack manifest", exception);
		}
	}

	public static PublicKey readPublicKey(byte[] encoded) throws GeneralSecurityException {
		// Expects the X.509 SubjectPublicKeyInfo encoding, which ModpackSigner writes through
		// getEncoded.
		return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
	}

	public static byte[] getBytes(HttpClient http, URI uri, int limit) throws IOException {
		HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build();
		try {
			HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
			if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode() + " for " + uri);
			// The limit is checked on the length of the received body.
			if (response.body().length > limit) throw new IOException("Response too large: " + uri);
			return response.body();
		} catch (InterruptedException exception) {
			// Restores the interrupt flag before converting to IOException, so callers can still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new IOException("Download interrupted", exception);
		}
	}

	private void validate() throws IOException {
		if ((formatVersion != 1 && formatVersion != 2) || minecraft == null || fabricLoader == null || mods == null) throw new IOException("Unsupported modpack manifest");
		// A format 2 serverId starts with a lowercase letter or digit and is at most 64 characters
		// long.
		if (formatVersion == 2 && (serverId == null || !serverId.matches("[a-z0-9][a-z0-9._-]{0,63}"))) throw new IOException("Invalid or missing serverId");
		Set<String> files = new HashSet<>();
		for (Mod mod : mods) {
			if (mod == null || mod.file() == null || mod.url() == null || mod.sha256() == null) throw new IOException("Invalid mod entry");
			// The pattern allows no path separators and no leading dot, so resolving the name
			// keeps it inside the mods directory; repeated names are rejected.
			if (!mod.file().matches("[A-Za-z0-9][A-Za-z0-9._+-]*\\.jar") || !files.add(mod.file())) throw new IOException("Unsafe or duplicate mod filename: " + mod.file());
			// The hash must be exactly 64 hex characters, the length of a SHA-256 digest.
			if (mod.size() <= 0 || mod.size() > MAX_MOD_BYTES || !mod.sha256().matches("[0-9a-fA-F]{64}")) throw new IOException("Invalid mod size or hash: " + mod.file());
			String scheme = URI.create(mod.url()).getScheme();
			// A null scheme means a relative URL, which is allowed and later resolved against the
			// manifest URI.
			if (scheme != null && !scheme.equals("http") && !scheme.equals("https")) throw new IOException("Unsupported mod URL scheme");
		}
	}

	public record Mod(String id, String version, String file, String url, String sha256, long size, boolean required, String homepage, String sources) {
		/**
		 * Defaults to a required mod with empty homepage and sources.
		 */
		public Mod(String id, String version, String file, String url, String sha256, long size) {
			this(id, version, file, url, sha256, size, true, "", "");
		}
	}
}
