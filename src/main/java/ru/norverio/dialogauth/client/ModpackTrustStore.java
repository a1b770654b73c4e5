/*
 * Compares the signing key the server publishes with a locally pinned copy, and stores the
 * published key once the user accepts it. inspect downloads and parses the key and returns both
 * fingerprints. confirm must then be given that TrustState to overwrite the pin. If either key
 * fails to parse, the error comes out as an IOException.
 */
package ru.norverio.dialogauth.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import ru.norverio.dialogauth.AuthCrypto;

/** Pins the modpack signing key published next to the manifest. */
public final class ModpackTrustStore {
	private final Path key;
	private final Path legacyKey;

	public ModpackTrustStore(Path key, Path legacyKey) {
		this.key = key;
		this.legacyKey = legacyKey;
	}

	public ModpackTrustStore(Path key) {
		this(key, null);
	}

	/** The pinned key is the key file, else the legacy key file, else none. */
	public TrustState inspect(URI manifestUri, HttpClient http) throws IOException {
		// The key path is resolved against the manifest URI, so …/pack/manifest.json becomes
		// …/pack/modpack-public.key.
		byte[] published = ModpackManifest.getBytes(http, manifestUri.resolve("modpack-public.key"), 4096);
		Path pinned = Files.exists(key) ? key : legacyKey != null && Files.exists(legacyKey) ? legacyKey : null;
		try {
			PublicKey publicKey = ModpackManifest.readPublicKey(published);
			String old = pinned == null ? null : AuthCrypto.fingerprint(ModpackManifest.readPublicKey(Files.readAllBytes(pinned)));
			return new TrustState(publicKey, AuthCrypto.fingerprint(publicKey), old);
		} catch (GeneralSecurityException exception) {
			throw new IOException("Invalid modpack public key", exception);
		}
	}

	public void confirm(TrustState state) throws IOException {
		Files.createDirectories(key.getParent());
		// confirm always writes the primary key file and never the legacy one, so from then on
		// inspect reads this pin, even while a legacy file still exists.
		Files.write(key, state.publicKey().getEncoded());
	}

	public record TrustState(PublicKey publicKey, String newFingerprint, String oldFingerprint) {
		public boolean requiresConfirmation() {
			return oldFingerprint == null || !oldFingerprint.equals(newFingerprint);
		}
	}
}
