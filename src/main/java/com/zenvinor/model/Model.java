package com.zenvinor.model;

public class Model {

	// The working file beside szFileName: encryption writes here before renaming it over the
	// original, and decryption leaves the plain copy here.
	public static String RTRenameFile(String szFileName) {
		return szFileName + ".tmp";
	}
}
