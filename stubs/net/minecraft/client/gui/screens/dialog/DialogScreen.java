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
import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.dialog.DialogAction;
import net.minecraft.server.dialog.Input;
import net.minecraft.server.dialog.NoticeDialog;
import net.minecraft.server.dialog.action.CustomAll;
import net.minecraft.server.dialog.body.DialogBody;
import net.minecraft.server.dialog.body.PlainMessage;
import net.minecraft.server.dialog.input.TextInput;

/**
 * Stand-in for the Minecraft dialog screen: text inputs keep at most their maxLength characters;
 * a custom action button sends a custom click action with every input's value.
 */
public class DialogScreen extends Screen {
	private final Screen previousScreen;
	private final Dialog dialog;
	private final Connection connection;
	private final Map<String, String> values = new LinkedHashMap<>();

	public DialogScreen(Screen previousScreen, Dialog dialog, Connection connection) {
		super(dialog.common().title());
		this.previousScreen = previousScreen;
		this.dialog = dialog;
		this.connection = connection;
		for (Input input : dialog.common().inputs()) values.put(input.key(), ((TextInput) input.control()).initial());
	}

	@Override
	protected void init() {
		ActionButton action = ((NoticeDialog) dialog).action();
		addRenderableWidget(Button.builder(action.button().label(), button -> click(action)).build());
	}

	@Override
	protected List<String> lines() {
		List<String> lines = new ArrayList<>();
		for (DialogBody body : dialog.common().body()) lines.add(((PlainMessage) body).contents().getString());
		for (Input input : dialog.common().inputs()) lines.add(((TextInput) input.control()).label().getString() + " <" + input.key() + ">: " + "*".repeat(values.get(input.key()).length()));
		return lines;
	}

	@Override
	public void type(String key, String text) {
		Input input = dialog.common().inputs().stream().filter(candidate -> candidate.key().equals(key)).findFirst().orElse(null);
		if (input == null) {
			super.type(key, text);
			return;
		}
		int maxLength = ((TextInput) input.control()).maxLength();
		values.put(key, text.length() > maxLength ? text.substring(0, maxLength) : text);
		show();
	}

	private void click(ActionButton action) {
		if (action.action().orElse(null) instanceof CustomAll custom) {
			CompoundTag tag = new CompoundTag();
			values.forEach(tag::putString);
			connection.send(new ServerboundCustomClickActionPacket(custom.id(), Optional.of(tag)));
		}
		if (dialog.common().afterAction() != DialogAction.NONE) Minecraft.getInstance().setScreen(previousScreen);
	}
}
