/*
 * Connects AES-CTR encryption to the DocumentDataProvider hook for encrypted files.
 * isAssignableFor claims a request only when its data type is ENCRYPTED_FILE. The host's decode
 * and encode calls then go straight to CryptoUtils.decrypt and encrypt, using a key fixed when the
 * provider is built.
 */
package com.evtania.office.examples.provider;

import com.evtania.app.support.Params;
import com.evtania.app.support.appcompat.DocumentDataProvider;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class MyEncryptedServerFileProvider implements DocumentDataProvider {

    private final CryptoUtils crypto;

    public MyEncryptedServerFileProvider() {
        // The literal encodes to 16 UTF-8 bytes, the one length CryptoUtils can use as both key
        // and IV.
        byte[] keyBytes = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8);
        crypto = new CryptoUtils(keyBytes);
    }

    @Override
    public boolean isAssignableFor(String s, Map<String, String> map, Map<String, List<String>> map1, Params.DataType dataType, CallbackType callbackType) {

        if (Params.DataType.ENCRYPTED_FILE.equals(dataType)) {
            return true;
        }

        return false;

    }

    @Override
    public byte[] decode(byte[] bytes) throws Exception {
        return crypto.decrypt(bytes);
    }

    @Override
    public byte[] encode(byte[] bytes) throws Exception {
        return crypto.encrypt(bytes);
    }
}
