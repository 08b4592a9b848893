package com.obbenor.security.asnutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.junit.jupiter.api.Test;

class SCICMSCompressedDataTest {

    @Test
    void berCompressedDataDecodesAndDecompresses() throws Exception {
        byte[] content = "Message-ID: 42\r\n\r\nhello hello hello hello".repeat(100).getBytes(StandardCharsets.US_ASCII);
        // BER with indefinite lengths and a segmented OCTET STRING, as BouncyCastle writes it
        byte[] ber = new CMSCompressedDataGenerator()
                .generate(new CMSProcessableByteArray(content), new ZlibCompressor())
                .toASN1Structure().getContent().toASN1Primitive().getEncoded();

        SCICMSCompressedData data = new SCICMSCompressedData();
        data.decode(new ByteArrayInputStream(ber));

        assertArrayEquals(content, data.getDecompressedData());
    }
}
