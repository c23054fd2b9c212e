package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Properties;

/**
 * Stand-in for Apple code signing, which can't be had here. It signs each file of a bundle's
 * folder with the key of a PKCS#12 keystore (SHA-256 over the identifier and the file), and writes
 * the signatures, Base64, to the bundle's Contents/_CodeSignature/CodeResources.
 */
public class MacCodeSigner {
	private final PrivateKey key;
	private String identifier = "";

	/**
	 * Opens the keystore with the password and takes the key of the alias, or of the first alias
	 * when it is empty. A wrong password ends in UnrecoverableKeyException.
	 */
	public MacCodeSigner(String keystorePath, String password, String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keystorePath);
		try {
			keystore.load(in, password.toCharArray());
		} catch (IOException e) {
			if (e.getCause() instanceof UnrecoverableKeyException) {
				throw (UnrecoverableKeyException) e.getCause();
			}
			throw e;
		} finally {
			in.close();
		}
		if (alias.length() == 0) {
			alias = keystore.aliases().nextElement();
		}
		key = (PrivateKey) keystore.getKey(alias, password.toCharArray());
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Signs the files of the folder, which lies in the bundle's Contents.
	 */
	public void signDirectory(String dir) throws IOException, NoSuchAlgorithmException, SignatureException {
		Properties signatures = new Properties();
		signatures.setProperty("identifier", identifier);
		try {
			for (File file : new File(dir).listFiles()) {
				if (file.isFile()) {
					Signature signer = Signature.getInstance("SHA256with" + key.getAlgorithm());
					signer.initSign(key);
					signer.update(identifier.getBytes("UTF-8"));
					signer.update(Files.readAllBytes(file.toPath()));
					signatures.setProperty(file.getName(), Base64.getEncoder().encodeToString(signer.sign()));
				}
			}
		} catch (InvalidKeyException e) {
			throw new SignatureException(e);
		}
		File signatureDir = new File(new File(dir).getParentFile(), "_CodeSignature");
		signatureDir.mkdirs();
		OutputStream out = new FileOutputStream(new File(signatureDir, "CodeResources"));
		try {
			signatures.store(out, "Signatures of " + dir);
		} finally {
			out.close();
		}
	}
}
