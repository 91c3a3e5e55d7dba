package ie.t5.drm;

/**
 * Stand-in for the deployment file's protection. SDKActivity calls these only when
 * deploymentEncrypted is true; it is always false and the deployment file ships plain.
 * That protection hides the code's own resource from a reader, so no cipher is written here.
 */
public class Protector {

	/**
	 * Always throws, so any call to encrypt or decrypt fails at run time in this build.
	 */
	public static String encrypt(String str) {
		throw new UnsupportedOperationException("deployment file protection is not part of this build");
	}

	public static String decrypt(String str) {
		throw new UnsupportedOperationException("deployment file protection is not part of this build");
	}
}
