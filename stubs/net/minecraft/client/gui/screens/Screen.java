package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Stand-in for the Minecraft class of this name: "rendering" prints the title, the text lines and the buttons. */
public class Screen {
	protected final Component title;
	private final List<Button> buttons = new ArrayList<>();

	protected Screen(Component title) { this.title = title; }

	protected void init() {}

	protected <T extends Button> T addRenderableWidget(T widget) {
		buttons.add(widget);
		return widget;
	}

	public Component getTitle() { return title; }

	/** Stand-in: the text the screen shows between its title and its buttons. */
	protected List<String> lines() { return List.of(); }

	/** Stand-in for typing into an input of this screen. */
	public void type(String key, String text) { System.out.println("[client] no input " + key + " on this screen"); }

	public void show() {
		buttons.clear();
		init();
		StringBuilder out = new StringBuilder("== " + title.getString() + " ==\n");
		for (String line : lines()) out.append(line).append('\n');
		for (Button button : buttons) out.append('[').append(button.getMessage().getString()).append("] ");
		System.out.println(out.toString().strip());
	}

	public void press(String label) {
		for (Button button : List.copyOf(buttons)) if (button.getMessage().getString().equals(label)) {
			button.onPress();
			return;
		}
		System.out.println("[client] no button " + label);
	}
}
