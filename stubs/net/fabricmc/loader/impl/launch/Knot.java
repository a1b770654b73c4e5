package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/** Stand-in for Fabric Loader's launcher: applies the mod's mixins with the real Mixin library, calls its client entrypoints, runs the client. */
public final class Knot extends ClassLoader {
	private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.", "net.fabricmc.loader.impl."};

	private Knot(ClassLoader parent) { super(parent); }

	public static void main(String[] args) throws Exception {
		// Only --gameDir is read, and only when a value follows it. Every other argument is
		// dropped rather than passed on to the game as Fabric's launcher does.
		for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) System.setProperty("fabric.gameDir", args[i + 1]);
		JsonObject mod;
		try (InputStream input = Knot.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
			mod = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		MixinBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

		Knot loader = new Knot(Knot.class.getClassLoader());
		StandInMixinService.gameLoader = loader;
		Thread.currentThread().setContextClassLoader(loader);
		Class<?> minecraft = loader.loadClass("net.minecraft.client.Minecraft");
		Object client = minecraft.getConstructor().newInstance();
		// Only the client list is run. Fabric Loader would first run the main entrypoints.
		for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
			Class<?> type = loader.loadClass(entrypoint.getAsString());
			type.getMethod("onInitializeClient").invoke(type.getConstructor().newInstance());
		}
		minecraft.getMethod("run").invoke(client);
		System.exit(0);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> loaded = findLoadedClass(name);
			if (loaded != null) return loaded;
			for (String prefix : PARENT_FIRST) if (name.startsWith(prefix)) return super.loadClass(name, resolve);
			byte[] bytes;
			try {
				bytes = StandInMixinService.readClass(name);
			} catch (IOException exception) {
				throw new ClassNotFoundException(name, exception);
			}
			if (bytes == null) return super.loadClass(name, resolve);
			bytes = StandInMixinService.transformer.transformClassBytes(name, name, bytes);
			return defineClass(name, bytes, 0, bytes.length);
		}
	}
}
