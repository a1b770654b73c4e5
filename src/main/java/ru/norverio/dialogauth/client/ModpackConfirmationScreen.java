/*
 * Confirmation dialog shown before a modpack sync. Its message lists the planned file changes and
 * the state of the signing key. The confirm button runs the install callback, and an extra button
 * runs openSite.
 */
package ru.norverio.dialogauth.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Asks before the mods folder is changed or a new modpack key is trusted. Cancelling returns to
 * the parent screen.
 */
public final class ModpackConfirmationScreen extends ConfirmScreen {
	private final Runnable openSite;

	public ModpackConfirmationScreen(Screen parent, ModpackChangePlan plan, String serverId, String address, Runnable install, Runnable openSite) {
		// ConfirmScreen passes true for the first button and false for the second. Only true runs
		// install. False puts the parent screen back, so cancelling writes nothing.
		super(accepted -> { if (accepted) install.run(); else Minecraft.getInstance().setScreen(parent); }, Component.literal("Dialog Auth — сборка сервера " + serverId), Component.literal(describe(plan, address)), Component.literal("Установить"), Component.literal("Отмена"));
		this.openSite = openSite;
	}

	@Override
	protected void init() {
		super.init();
		// The site button is added after super.init has built the standard buttons, so it joins
		// the same widget list.
		addRenderableWidget(Button.builder(Component.literal("Сайт сервера"), button -> openSite.run()).build());
	}

	private static String describe(ModpackChangePlan plan, String address) {
		StringBuilder text = new StringBuilder("Сервер " + address + " использует подписанную сборку модов.");
		section(text, "Установить", plan.install());
		section(text, "Заменить", plan.replace());
		section(text, "Убрать в резервную копию", plan.moveAside());
		// There are three key cases. With no pinned key, the fingerprint is shown as new. With a
		// different pinned key, a warning shows both. With an equal one, only the key is shown.
		// For example, install [a.jar] with no old key gives the header, then "Установить: a.jar",
		// then "Новый ключ сборки: " and the fingerprint.
		if (plan.oldFingerprint() == null) text.append("\nНовый ключ сборки: ").append(plan.newFingerprint());
		else if (!plan.oldFingerprint().equals(plan.newFingerprint())) text.append("\nВНИМАНИЕ: ключ сборки изменился!\nПрежний: ").append(plan.oldFingerprint()).append("\nНовый: ").append(plan.newFingerprint());
		else text.append("\nКлюч сборки: ").append(plan.newFingerprint());
		return text.toString();
	}

	private static void section(StringBuilder text, String title, List<String> files) {
		// An empty list adds nothing, so the message names only the kinds of change that will
		// happen.
		if (!files.isEmpty()) text.append('\n').append(title).append(": ").append(String.join(", ", files));
	}
}
