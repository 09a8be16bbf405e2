package com.obtanor.atworkseries.billing.dialogs;

import java.security.GeneralSecurityException;

/**
 * Cipher for TermsOptionMap's built-in options. This build holds no decoder: decrypt always
 * throws, so the options stay unloaded and the PDF service address comes from the
 * TermsOptionMap.KEY_PDF_SERVICE_URL setting.
 */
class CryptoHelper {

	CryptoHelper(byte[] key, String secret, byte[] iv) {
	}

	String decrypt(String cipherText) throws GeneralSecurityException {
		throw new GeneralSecurityException("No decoder in this build");
	}
}
