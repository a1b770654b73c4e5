package net.minecraft.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/**
 * Stand-in for the game client: one client thread runs queued tasks and the commands typed on
 * standard input (connect ADDRESS, type KEY TEXT, press LABEL, quit); each screen that is set is printed.
 */
public class Minecraft {
	private static Minecraft instance;
	private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
	public Screen screen;

	public Minecraft() { instance = this; }

	public static Minecraft getInstance() { return instance; }

	public void execute(Runnable task) { tasks.add(task); }

	/**
	 * A null screen stays null here, whereas Minecraft's setScreen shows the title screen when no
	 * world is loaded. The old screen's removed() is not called first, as Minecraft does.
	 */
	public void setScreen(Screen screen) {
		this.screen = screen;
		if (screen == null) System.out.println("== (нет экрана) ==");
		else screen.show();
	}

	public void run() throws InterruptedException {
		Thread input = new Thread(() -> {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = reader.readLine()) != null; ) {
					String command = line.strip();
					execute(() -> command(command));
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			execute(() -> command("quit"));
		}, "Input");
		input.setDaemon(true);
		input.start();
		setScreen(null);
		while (true) {
			Runnable task = tasks.take();
			try {
				task.run();
			} catch (QuitException exception) {
				return;
			} catch (RuntimeException exception) {
				exception.printStackTrace();
			}
		}
	}

	private void command(String line) {
		String[] words = line.split(" ", 3);
		switch (words[0]) {
			case "connect" -> ConnectScreen.startConnecting(screen, this, ServerAddress.parseString(words[1]), new ServerData(words[1], words[1], ServerData.Type.OTHER), false, null);
			case "type" -> screen.type(words[1], words.length > 2 ? words[2] : "");
			case "press" -> screen.press(line.substring(6));
			case "quit" -> throw new QuitException();
			default -> System.out.println("[client] connect ADDRESS | type KEY TEXT | press LABEL | quit");
		}
	}

	private static final class QuitException extends RuntimeException {}
}
