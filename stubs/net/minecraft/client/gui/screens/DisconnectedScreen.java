/*
 * Shows the disconnect reason as one text line, plus a button that reopens the parent screen.
 */
package net.minecraft.client.gui.screens;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for the Minecraft class of this name. */
public class DisconnectedScreen extends Screen {
	private final Screen parent;
	private final Component reason;

	public DisconnectedScreen(Screen parent, Component title, Component reason) {
		super(title);
		this.parent = parent;
		this.reason = reason;
	}

	@Override
	protected void init() { addRenderableWidget(Button.builder(Component.literal("Назад"), button -> Minecraft.getInstance().setScreen(parent)).build()); }

	@Override
	protected List<String> lines() { return List.of(reason.getString()); }
}
