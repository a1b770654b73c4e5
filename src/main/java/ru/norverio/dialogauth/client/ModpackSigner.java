/*
 * A command-line tool that produces the keys and signatures ModpackManifest.fetch checks. The
 * generate command writes a PKCS#8 private key and an X.509 public key, limits the private key
 * file to owner read and write, and prints the public key in Base64. The sign command signs a
 * manifest file's raw bytes with Ed25519 and writes the signature file. Any other argument shape
 * throws with the usage text.
 */
package ru.norverio.dialogauth.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class ModpackSigner {
	private ModpackSigner() {}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && args[0].equals("generate")) {
			// Paths are made absolute first, so getParent is not null even for a bare file name.
			Files.createDirectories(argsPath(args[1]).getParent());
			KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
			KeyPair pair = generator.generateKeyPair();
			write(argsPath(args[1]), pair.getPrivate().getEncoded());
			write(argsPath(args[2]), pair.getPublic().getEncoded());
			Files.setPosixFilePermissions(argsPath(args[1]), PosixFilePermissions.fromString("rw-------"));
			System.out.println("Public key: " + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
			return;
		}
		if (args.length == 4 && args[0].equals("sign")) {
			PrivateKey key = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(argsPath(args[1]))));
			Signature signer = Signature.getInstance("Ed25519");
			signer.initSign(key);
			byte[] manifest = Files.readAllBytes(argsPath(args[2]));
			// The bytes are signed as stored, so reformatting the manifest afterwards makes the
			// signature fail verification.
			signer.update(manifest);
			write(argsPath(args[3]), signer.sign());
			return;
		}
		throw new IllegalArgumentException("Usage: generate private.key public.key | sign private.key manifest.json manifest.sig");
	}

	private static Path argsPath(String value) { return Path.of(value).toAbsolutePath(); }
	private static void write(Path path, byte[] bytes) throws Exception { Files.createDirectories(path.getParent()); Files.write(path, bytes); }
}
