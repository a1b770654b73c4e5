package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for the Minecraft class of this name. */
public class ConfirmScreen extends Screen {
	protected final BooleanConsumer callback;
	private final Component message;
	private final Component yesButton;
	private final Component noButton;

	public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
		// Fixed Russian labels stand in for Minecraft's translatable yes/no texts, so a press must
		// use these exact strings.
		this(callback, title, message, Component.literal("Да"), Component.literal("Нет"));
	}

	public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
		super(title);
		this.callback = callback;
		this.message = message;
		this.yesButton = yesButton;
		this.noButton = noButton;
	}

	@Override
	protected void init() {
		addRenderableWidget(Button.builder(yesButton, button -> callback.accept(true)).build());
		addRenderableWidget(Button.builder(noButton, button -> callback.accept(false)).build());
	}

	@Override
	protected List<String> lines() { return List.of(message.getString()); }
}
