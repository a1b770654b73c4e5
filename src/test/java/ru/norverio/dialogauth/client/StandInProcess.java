/*
 * Starts a main class in a child JVM with this JVM's own java binary and class path, and lets a
 * test talk to it. A daemon thread feeds each line of the child's combined stdout and stderr into
 * a queue. await takes lines off that queue up to the first match, so a later await sees only
 * newer lines. The accumulated log keeps every line for assertions and failure messages. send
 * writes command lines to the child's standard input, and close ends the child and waits for it to
 * exit.
 */
package ru.norverio.dialogauth.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A stand-in program started in its own JVM as the README starts it; its output is read line by line. */
final class StandInProcess implements AutoCloseable {
	private final Process process;
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
	private final StringBuilder seen = new StringBuilder();

	StandInProcess(String... arguments) throws IOException {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
		command.addAll(List.of(arguments));
		// Merging stderr into stdout lets the single reader thread drain both streams, and error
		// output appears in the same log.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The thread ends by itself when the child closes its output. Being a daemon, it never
		// keeps the test JVM alive.
		Thread reader = new Thread(() -> process.inputReader(StandardCharsets.UTF_8).lines().forEach(lines::add));
		reader.setDaemon(true);
		reader.start();
	}

	/** Waits for a line holding text; returns all the output read so far. */
	String await(String text) throws InterruptedException {
		// Each call gets its own 30-second budget. Once the remaining time is zero or negative,
		// poll returns null at once and the loop ends.
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		for (String line; (line = lines.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
			seen.append(line).append('\n');
			if (line.contains(text)) return seen.toString();
		}
		// fail always throws, and its generic return type only lets it stand as this method's
		// String result. The message lists every line seen so far.
		return fail("No \"" + text + "\" in:\n" + seen);
	}

	void send(String... commands) throws IOException {
		// Each command is written as one UTF-8 line, and a single flush sends them all together
		// after the loop.
		for (String command : commands) process.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().flush();
	}

	@Override
	public void close() throws InterruptedException {
		// destroy only asks the child to end; waitFor then blocks until it has exited. A following
		// process can then use the same port and directories.
		process.toHandle().destroy();
		process.waitFor();
	}
}
