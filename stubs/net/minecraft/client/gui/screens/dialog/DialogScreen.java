package net.minecraft.client.gui.screens.dialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.dialog.DialogAction;
import net.minecraft.server.dialog.Input;
import net.minecraft.server.dialog.NoticeDialog;
import net.minecraft.server.dialog.body.PlainMessage;

/**
 * Stand-in for the Minecraft dialog screen: text inputs keep at most their maxLength characters;
 * a custom action button sends a custom click action with every input's value.
 */
public class DialogScreen extends Screen {
	private final Screen previousScreen;
	private final NoticeDialog dialog;
	private final Connection connection;
	private final Map<String, Input> inputs = new LinkedHashMap<>();
	private final CompoundTag values = new CompoundTag();

	public DialogScreen(Screen previousScreen, NoticeDialog dialog, Connection connection) {
		super(dialog.common().title());
		this.previousScreen = previousScreen;
		this.dialog = dialog;
		this.connection = connection;
		for (Input input : dialog.common().inputs()) {
			inputs.put(input.key(), input);
			values.putString(input.key(), input.control().initial());
		}
	}

	@Override
	protected void init() { addRenderableWidget(Button.builder(dialog.action().button().label(), button -> click()).build()); }

	@Override
	protected List<String> lines() {
		List<String> lines = new ArrayList<>();
		for (PlainMessage body : dialog.common().body()) lines.add(body.contents().getString());
		// Values are shown as one asterisk per character, whereas Minecraft's text input shows the
		// typed text.
		for (Input input : inputs.values()) lines.add(input.control().label().getString() + " <" + input.key() + ">: " + "*".repeat(values.getStringOr(input.key(), "").length()));
		return lines;
	}

	@Override
	public void type(String key, String text) {
		if (!inputs.containsKey(key)) {
			super.type(key, text);
			return;
		}
		values.putString(key, text.substring(0, Math.min(text.length(), inputs.get(key).control().maxLength())));
		show();
	}

	private void click() {
		dialog.action().action().ifPresent(custom -> connection.send(new ServerboundCustomClickActionPacket(custom.id(), Optional.of(values))));
		// Every afterAction other than NONE returns to the previous screen, so WAIT_FOR_RESPONSE
		// behaves like CLOSE here. Minecraft instead shows a waiting screen until the server
		// answers.
		if (dialog.common().afterAction() != DialogAction.NONE) Minecraft.getInstance().setScreen(previousScreen);
	}
}
