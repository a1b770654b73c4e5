/*
 * Shows modpack sync progress or an error as a confirmation-style screen whose decline button
 * returns to the parent screen. Each status update builds a fresh screen with the same parent and
 * restart flag, and restartRequired switches to the restart title with a fixed message.
 */
package ru.norverio.dialogauth.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Progress/error screen; declining returns to the parent screen.
 */
public final class ModpackDownloadScreen extends ConfirmScreen {
	private final Screen parent;
	private final boolean restart;

	public ModpackDownloadScreen(Screen parent) {
		this(parent, "Проверяем сборку сервера…", false);
	}

	private ModpackDownloadScreen(Screen parent, String status, boolean restart) {
		// The callback captures the original parent, so declining from any replacement screen
		// still goes back to the same place.
		super(accepted -> { if (!accepted) Minecraft.getInstance().setScreen(parent); }, Component.literal(restart ? "Dialog Auth — требуется перезапуск" : "Dialog Auth — синхронизация модов"), Component.literal(status));
		this.parent = parent;
		this.restart = restart;
	}

	/**
	 * The text is fixed when a screen is built, so changing it means replacing the current screen;
	 * the receiving instance only supplies parent and restart.
	 */
	public void status(String value) { Minecraft.getInstance().setScreen(new ModpackDownloadScreen(parent, value, restart)); }
	public void restartRequired() { Minecraft.getInstance().setScreen(new ModpackDownloadScreen(parent, "Моды установлены с резервной копией прежних файлов. Перезапустите Minecraft перед подключением.", true)); }
}
