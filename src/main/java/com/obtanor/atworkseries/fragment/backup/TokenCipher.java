package com.obtanor.atworkseries.fragment.backup;

/**
 * Holds the salt, passphrase and optional IV that go with an encrypted app key. This build has no
 * decoder for it: decrypt always throws DropboxAuthException, which decryptAppSecret catches.
 */
public class TokenCipher {

    private final byte[] salt;
    private final String passphrase;
    private final byte[] iv;

    public TokenCipher(byte[] salt, String passphrase, byte[] iv) {
        this.salt = salt;
        this.passphrase = passphrase;
        this.iv = iv;
    }

    public String decrypt(String base64) throws DropboxAuthException {
        throw new DropboxAuthException("The app key cannot be decrypted in this build");
    }
}
