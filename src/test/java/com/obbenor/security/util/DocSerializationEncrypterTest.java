package com.obbenor.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.obbenor.security.TestSupport;
import com.obbenor.security.kcapi.PrivateKeyInfo;
import com.obbenor.woodstock.util.frame.Manager;

class DocSerializationEncrypterTest {

    @Test
    void encryptedDocumentDecryptsHereAndInAnotherProgram() throws Exception {
        // the system key named by ser_crypt.cert must be there before the encrypter loads
        String name = Manager.getProperty("security", "ser_crypt.cert");
        TestSupport.ensureSystemKey(name);
        String id = PrivateKeyInfo.getInstanceByName(null, name).getObjectID();
        byte[] doc = "<Order id=\"17\"><Item>bolts</Item></Order>".getBytes(StandardCharsets.UTF_8);

        String encrypted = DocSerializationEncrypter.encrypt(doc);
        assertTrue(encrypted.startsWith(id + "|"), encrypted);
        assertArrayEquals(doc, DocSerializationEncrypter.decrypt(encrypted));
        // a new program has no cached document key: it unwraps it with the system key
        TestSupport.Run run = TestSupport.run(null, DocSerializationEncrypterTest.class.getName(), encrypted);
        assertTrue(run.output.contains("decrypted <Order id=\"17\"><Item>bolts</Item></Order>"), run.output);
    }

    /** Run by the test in a new JVM: decrypts its argument. */
    public static void main(String[] args) {
        System.out.println("decrypted " + new String(DocSerializationEncrypter.decrypt(args[0]), StandardCharsets.UTF_8));
    }
}
