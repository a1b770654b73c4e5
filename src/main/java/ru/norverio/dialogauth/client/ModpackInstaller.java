/*
 * Installs the mods a signed manifest lists, in two phases. sync first downloads each mod whose
 * local file is missing or has a different SHA-256, checks its size and hash, and writes it to a
 * staging directory. Only after every download passes does it move stale versions and outdated
 * files into a timestamped backup folder and move staged files into place. staleVersions finds
 * installed jars whose fabric.mod.json id matches a manifest entry under another file name. sync
 * returns the changed file names, and the caller uses them to decide whether a restart is needed.
 */
package ru.norverio.dialogauth.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Mod synchronizer. Every missing mod is downloaded and hash-checked into a staging directory
 * before any installed jar is moved or replaced.
 */
public final class ModpackInstaller {
	private static final Gson GSON = new Gson();

	private ModpackInstaller() {}

	public static List<String> sync(ModpackManifest manifest, URI manifestUri, Path modsDirectory, HttpClient http) throws IOException {
		Path staging = modsDirectory.resolve(".dialogauth-staging");
		Files.createDirectories(staging);
		List<Pending> pending = new ArrayList<>();
		for (ModpackManifest.Mod mod : manifest.mods()) {
			Path target = modsDirectory.resolve(mod.file());
			// A file already present with the expected hash is skipped, so a fully synced
			// directory downloads nothing.
			if (Files.isRegularFile(target) && hash(target).equalsIgnoreCase(mod.sha256())) continue;
			Path downloaded = staging.resolve(mod.file());
			// Mod URLs resolve against the manifest URI, so a relative url points next to the
			// manifest.
			byte[] bytes = ModpackManifest.getBytes(http, manifestUri.resolve(mod.url()), ModpackManifest.MAX_MOD_BYTES);
			// Any size or hash failure throws before any installed jar is touched; files staged in
			// earlier iterations stay in the staging directory.
			if (bytes.length != mod.size()) throw new IOException("Unexpected size for " + mod.file());
			String actual;
			try {
				actual = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
			} catch (NoSuchAlgorithmException exception) {
				throw new IOException(exception);
			}
			if (!actual.equalsIgnoreCase(mod.sha256())) throw new IOException("Hash mismatch for " + mod.file());
			Files.write(downloaded, bytes);
			pending.add(new Pending(mod.file(), downloaded, target));
		}
		// The folder name is the current instant in ISO form with colons turned into dashes,
		// giving one backup folder per sync run.
		Path backup = modsDirectory.resolve(".dialogauth-backup").resolve(Instant.now().toString().replace(':', '-'));
		List<String> changed = new ArrayList<>();
		// Stale jars are also reported in the result, so removing an old version alone still
		// triggers a restart prompt.
		removeStaleVersions(manifest, modsDirectory, backup, changed);
		for (Pending item : pending) {
			// An existing target reaching this point had the wrong hash, so it is backed up rather
			// than overwritten in place.
			if (Files.exists(item.target())) {
				Files.createDirectories(backup);
				Files.move(item.target(), backup.resolve(item.target().getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(item.downloaded(), item.target(), StandardCopyOption.REPLACE_EXISTING);
			changed.add(item.target().getFileName().toString());
		}
		// The returned list is unmodifiable; it is empty only when nothing was staged and no stale
		// jar was found.
		return List.copyOf(changed);
	}

	/** Moves jars whose mod id is in the manifest under a different file name into the backup directory. */
	private static void removeStaleVersions(ModpackManifest manifest, Path modsDirectory, Path backup, List<String> changed) throws IOException {
		for (Path jar : staleVersions(manifest, modsDirectory)) {
			String fileName = jar.getFileName().toString();
			Files.createDirectories(backup);
			Files.move(jar, backup.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
			changed.add(fileName);
		}
	}

	/** Jars whose mod id is in the manifest under a different file name; ModpackChangePlan lists the same ones. */
	static List<Path> staleVersions(ModpackManifest manifest, Path modsDirectory) throws IOException {
		Map<String, String> desiredFileById = new HashMap<>();
		// If two manifest entries share an id, the later entry's file name wins.
		for (ModpackManifest.Mod mod : manifest.mods()) desiredFileById.put(mod.id(), mod.file());
		List<Path> jars = new ArrayList<>();
		try (Stream<Path> paths = Files.list(modsDirectory)) {
			for (Path path : paths.toList()) {
				if (Files.isRegularFile(path) && path.getFileName().toString().endsWith(".jar")) jars.add(path);
			}
		}
		List<Path> stale = new ArrayList<>();
		for (Path jar : jars) {
			String fileName = jar.getFileName().toString();
			String id = readModId(jar);
			// Jars without a readable fabric.mod.json, id or version are never treated as stale.
			if (id == null) continue;
			String desired = desiredFileById.get(id);
			// Jars whose id is not in the manifest are left in place.
			if (desired != null && !desired.equals(fileName)) stale.add(jar);
		}
		return stale;
	}

	public static ModInfo readModInfo(Path jar) {
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			ZipEntry entry = zip.getEntry("fabric.mod.json");
			if (entry == null) return null;
			try (InputStream input = zip.getInputStream(entry)) {
				String json = new String(input.readAllBytes(), StandardCharsets.UTF_8);
				ModInfo info = GSON.fromJson(json, ModInfo.class);
				// A manifest without both id and version counts as no info, the same as a missing
				// fabric.mod.json.
				return info == null || info.id == null || info.version == null ? null : info;
			}
		} catch (IOException | RuntimeException exception) {
			return null;
		}
	}

	private static String readModId(Path jar) {
		ModInfo info = readModInfo(jar);
		return info == null ? null : info.id();
	}

	/**
	 * Reads the file in 8 KB chunks and returns lowercase hex, which callers compare ignoring case
	 * against the manifest hash.
	 */
	public static String hash(Path file) throws IOException {
		try (InputStream input = Files.newInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) >= 0) digest.update(buffer, 0, read);
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException exception) {
			throw new IOException(exception);
		}
	}

	private record Pending(String name, Path downloaded, Path target) {}

	/** Mod id and version read from a jar's fabric.mod.json; unreadable jars yield no info. */
	public record ModInfo(String id, String version) {}
}
