package net.minecraft.client.gui.screens;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Stand-in for the Minecraft class of this name: there is no browser, so opening prints the link. */
public class ConfirmLinkScreen {
	/**
	 * The trusted flag is ignored; Minecraft adds an untrusted-link warning when it is false.
	 */
	public static void confirmLinkNow(Screen lastScreen, URI uri, boolean trusted) {
		Minecraft.getInstance().setScreen(new ConfirmScreen(open -> {
			if (open) System.out.println("[client] opening " + uri);
			Minecraft.getInstance().setScreen(lastScreen);
		}, Component.literal("Открыть ссылку?"), Component.literal(uri.toString())));
	}
}
