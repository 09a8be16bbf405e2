package com.obtanor.atworkseries.fragment.backup;

/**
 * Takes the salt, passphrase and optional IV that go with an encrypted app key. This build has no
 * decoder for it: decrypt always throws DropboxAuthException, which decryptAppSecret catches.
 */
public class TokenCipher {

    public TokenCipher(byte[] salt, String passphrase, byte[] iv) {
    }

    public String decrypt(String base64) throws DropboxAuthException {
        throw new DropboxAuthException("The app key cannot be decrypted in this build");
    }
}
