/*
 * Tests SCICMSCompressedData on CMS CompressedData built with BouncyCastle: decode reads the
 * encoding from a stream, and getDecompressedData inflates the content. One case round-trips
 * BouncyCastle's BER output; the other feeds DER whose zlib stream is cut in half.
 */
package com.obbenor.security.asnutils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.CompressedData;
import org.bouncycastle.asn1.cms.ContentInfo;

import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.junit.jupiter.api.Test;

class SCICMSCompressedDataTest {

    @Test
    void berCompressedDataDecodesAndDecompresses() throws Exception {
        // 41 bytes repeated 100 times gives 4100 bytes of repetitive ASCII.
        byte[] content = "Message-ID: 42\r\n\r\nhello hello hello hello".repeat(100).getBytes(StandardCharsets.US_ASCII);
        // BER with indefinite lengths and a segmented OCTET STRING, as BouncyCastle writes it
        byte[] ber = new CMSCompressedDataGenerator()
                .generate(new CMSProcessableByteArray(content), new ZlibCompressor())
                .toASN1Structure().getContent().toASN1Primitive().getEncoded();

        SCICMSCompressedData data = new SCICMSCompressedData();
        data.decode(new ByteArrayInputStream(ber));

        assertArrayEquals(content, data.getDecompressedData());
    }

    @Test
    void truncatedCompressedContentIsRefused() throws Exception {
        Deflater deflater = new Deflater();
        deflater.setInput("hello hello hello".repeat(100).getBytes(StandardCharsets.US_ASCII));
        deflater.finish();
        // "hello hello hello" times 100 is 1700 bytes, which compresses to well under 4096, so a
        // single deflate call after finish returns the whole stream.
        byte[] zlib = new byte[4096];
        int length = deflater.deflate(zlib);
        ZlibCompressor zlibAlg = new ZlibCompressor();
        byte[] der = new CompressedData(zlibAlg.getAlgorithmIdentifier(), new ContentInfo(CMSObjectIdentifiers.data,
                new DEROctetString(Arrays.copyOf(zlib, length / 2)))).getEncoded();

        SCICMSCompressedData data = new SCICMSCompressedData();
        data.decode(new ByteArrayInputStream(der));

        assertThrows(SCISMIMEException.class, data::getDecompressedData);
    }
}
