package ru.norverio.dialogauth.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** File names ModpackInstaller.sync would install, replace or move aside, computed without changing anything. */
public record ModpackChangePlan(List<String> install, List<String> replace, List<String> moveAside, String newFingerprint, String oldFingerprint) {
	static ModpackChangePlan create(ModpackManifest manifest, Path modsDirectory, String newFingerprint) throws IOException {
		List<String> install = new ArrayList<>();
		List<String> replace = new ArrayList<>();
		List<String> moveAside = new ArrayList<>();
		Map<String, String> fileById = new HashMap<>();
		for (ModpackManifest.Mod mod : manifest.mods()) {
			fileById.put(mod.id(), mod.file());
			Path target = modsDirectory.resolve(mod.file());
			if (!Files.isRegularFile(target)) install.add(mod.file());
			else if (!ModpackInstaller.hash(target).equalsIgnoreCase(mod.sha256())) replace.add(mod.file());
		}
		if (Files.isDirectory(modsDirectory)) {
			try (Stream<Path> paths = Files.list(modsDirectory)) {
				// Same rule as ModpackInstaller.removeStaleVersions.
				for (Path jar : paths.toList()) {
					String name = jar.getFileName().toString();
					ModpackInstaller.ModInfo info = Files.isRegularFile(jar) && name.endsWith(".jar") ? ModpackInstaller.readModInfo(jar) : null;
					String desired = info == null ? null : fileById.get(info.id());
					if (desired != null && !desired.equals(name)) moveAside.add(name);
				}
			}
		}
		return new ModpackChangePlan(install, replace, moveAside, newFingerprint, null);
	}

	public ModpackChangePlan withOldFingerprint(String oldFingerprint) {
		return new ModpackChangePlan(install, replace, moveAside, newFingerprint, oldFingerprint);
	}

	public boolean isEmpty() {
		return install.isEmpty() && replace.isEmpty() && moveAside.isEmpty();
	}
}
