/*
 * Keeps server entries in servers.json and turns each one into a ServerProfile whose modpack key
 * lives under keys/ in the same directory. Every method reloads the whole file, and save rewrites
 * it in full. A new store therefore sees earlier writes at once, and instances cache nothing.
 */
package ru.norverio.dialogauth.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/** Server profiles in servers.json, one per address, read from disk on every call. */
public final class ServerProfileStore {
	private static final Gson GSON = new Gson();
	private final Path directory;

	public ServerProfileStore(Path directory) {
		this.directory = directory;
	}

	/** Legacy entries use the address as serverId. An existing entry for the address is kept. */
	public void ensureLegacy(String address, String url) throws IOException {
		List<Entry> entries = load();
		// Addresses match by exact string. When an entry already exists the call changes nothing,
		// so a later call with another URL keeps the first one.
		if (entries.stream().noneMatch(entry -> entry.address().equals(address))) {
			entries.add(new Entry(address, address, url));
			save(entries);
		}
	}

	public Optional<ServerProfile> findByAddress(String address) throws IOException {
		// If the file holds several entries for one address, the first one wins.
		return load().stream().filter(entry -> entry.address().equals(address)).findFirst().map(this::profile);
	}

	/** Binds the address to serverId and url, replacing the earlier entry for that address. */
	public ServerProfile ensure(String serverId, String address, String url) throws IOException {
		List<Entry> entries = load();
		// Removing before adding keeps one entry per address, even when the serverId changes.
		entries.removeIf(entry -> entry.address().equals(address));
		Entry entry = new Entry(serverId, address, url);
		entries.add(entry);
		save(entries);
		return profile(entry);
	}

	private List<Entry> load() throws IOException {
		Path file = directory.resolve("servers.json");
		// The result is copied into an ArrayList because Arrays.asList is fixed-size, and callers
		// add and remove entries.
		return Files.exists(file) ? new ArrayList<>(Arrays.asList(GSON.fromJson(Files.readString(file), Entry[].class))) : new ArrayList<>();
	}

	private void save(List<Entry> entries) throws IOException {
		Files.createDirectories(directory);
		Files.writeString(directory.resolve("servers.json"), GSON.toJson(entries));
	}

	/** Legacy serverIds are host:port addresses, so ':' becomes '_' in the key file name. */
	private ServerProfile profile(Entry entry) {
		// For example, serverId host:25565 gives keys/host_25565.key. Every other character is
		// kept as it is.
		return new ServerProfile(entry.serverId(), entry.address(), entry.manifestUrl(), directory.resolve("keys").resolve(entry.serverId().replace(':', '_') + ".key"));
	}

	private record Entry(String serverId, String address, String manifestUrl) {}

	public record ServerProfile(String serverId, String address, String manifestUrl, Path modpackKey) {}
}
