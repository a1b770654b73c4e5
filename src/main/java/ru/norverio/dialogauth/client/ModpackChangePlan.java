/*
 * Works out what a sync would do by checking each manifest mod against the file of the same name.
 * A missing file is added to install, and a file whose hash differs from the manifest's sha256,
 * ignoring case, is added to replace. Whatever ModpackInstaller.staleVersions reports is added to
 * moveAside. Lists keep manifest order. The old fingerprint starts as null, and the caller fills
 * it in through withOldFingerprint.
 */
package ru.norverio.dialogauth.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** File names ModpackInstaller.sync would install, replace or move aside, computed without changing anything. */
public record ModpackChangePlan(List<String> install, List<String> replace, List<String> moveAside, String newFingerprint, String oldFingerprint) {
	static ModpackChangePlan create(ModpackManifest manifest, Path modsDirectory, String newFingerprint) throws IOException {
		List<String> install = new ArrayList<>();
		List<String> replace = new ArrayList<>();
		List<String> moveAside = new ArrayList<>();
		for (ModpackManifest.Mod mod : manifest.mods()) {
			Path target = modsDirectory.resolve(mod.file());
			if (!Files.isRegularFile(target)) install.add(mod.file());
			else if (!ModpackInstaller.hash(target).equalsIgnoreCase(mod.sha256())) replace.add(mod.file());
		}
		// This is skipped when the folder does not exist, so a first install plans only installs.
		if (Files.isDirectory(modsDirectory)) for (Path jar : ModpackInstaller.staleVersions(manifest, modsDirectory)) moveAside.add(jar.getFileName().toString());
		return new ModpackChangePlan(install, replace, moveAside, newFingerprint, null);
	}

	public ModpackChangePlan withOldFingerprint(String oldFingerprint) {
		return new ModpackChangePlan(install, replace, moveAside, newFingerprint, oldFingerprint);
	}

	public boolean isEmpty() {
		return install.isEmpty() && replace.isEmpty() && moveAside.isEmpty();
	}
}
