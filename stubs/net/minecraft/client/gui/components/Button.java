package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the Minecraft class of this name: a label and what a press does. */
public class Button {
	private final Component message;
	private final OnPress onPress;

	private Button(Component message, OnPress onPress) {
		this.message = message;
		this.onPress = onPress;
	}

	public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }
	public Component getMessage() { return message; }
	public void onPress() { onPress.onPress(this); }

	public interface OnPress {
		void onPress(Button button);
	}

	public record Builder(Component message, OnPress onPress) {
		public Button build() { return new Button(message, onPress); }
	}
}
