/*
 * Tests the Util helpers and the two cryptographer classes. It round-trips one map setting through
 * encryptKey and decryptKey, and checks which cryptographer can open which ciphertext. It then
 * runs a small XSLT stylesheet over an XML file and rewrites the matching line of a text file in
 * place, all inside a per-test temporary directory.
 */
package com.esri.arcgis.discovery.admin.security.util;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

  @TempDir
  Path dir;

  @Test
  void aSettingIsEncryptedForStorageAndDecryptedOnlyUnderItsOwnKey() throws Exception {
    Cryptographer cryptographer = new Cryptographer();
    Map<String, String> props = new HashMap<String, String>(Map.of("password", "s3cret", "user", "sa"));
    Util.encryptKey(props, "password", cryptographer);
    String stored = props.get("password");
    assertNotEquals("s3cret", stored);
    // A separate Cryptographer instance can decrypt the stored value, so the ciphertext does not
    // depend on the instance that made it.
    assertEquals("s3cret", new Cryptographer().decrypt(stored));
    Util.decryptKey(props, "password", cryptographer);
    assertEquals(Map.of("password", "s3cret", "user", "sa"), props);
    // Decrypting a value that is already plain leaves it unchanged, so a repeated decryptKey call
    // is harmless.
    Util.decryptKey(props, "password", cryptographer);
    assertEquals("s3cret", props.get("password"));

    // Both plain text and a short hex string that was never encrypted are rejected with
    // SecurityException rather than returned as garbage.
    assertThrows(SecurityException.class, () -> cryptographer.decrypt("s3cret"));
    assertThrows(SecurityException.class, () -> cryptographer.decrypt("00ff"));
    String sealed = new AESCryptographer("site key").encrypt("alice");
    assertEquals("alice", new AESCryptographer("site key").decrypt(sealed));
    // AES ciphertext opens only under the same key text; another key or the default Cryptographer
    // throws SecurityException.
    assertThrows(SecurityException.class, () -> new AESCryptographer("other key").decrypt(sealed));
    assertThrows(SecurityException.class, () -> cryptographer.decrypt(sealed));
  }

  @Test
  void transformsXmlWithAStylesheetAndReplacesTheLinesOfAFileThatMatch() throws Exception {
    Path xml = Files.writeString(dir.resolve("site.xml"), "<site><machine name='m1'/><machine name='m2'/></site>");
    Path xsl = Files.writeString(dir.resolve("names.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><names><xsl:for-each select='site/machine'><n><xsl:value-of select='@name'/></n></xsl:for-each></names>"
        + "</xsl:template></xsl:stylesheet>");
    String out = Util.transformXML(xml.toString(), xsl.toString());
    assertTrue(out.replaceAll("\\s", "").contains("<names><n>m1</n><n>m2</n></names>"), out);
    // With a null stylesheet the XML comes back as it was parsed, with attributes written in
    // double quotes.
    assertTrue(Util.transformXML(xml.toString(), null).contains("<machine name=\"m2\"/>"));
    assertNull(Util.transformXML(null, xsl.toString()));

    Path conf = Files.writeString(dir.resolve("server.conf"), "port=6080\nhost=a\nsslport=6443\n");
    // The pattern is a regex anchored at the start of a line, so "sslport=6443" is left alone. The
    // whole matching line becomes the replacement: "port=6080" turns into "port=7080", not
    // "port=70806080".
    Util.replaceTextInFile(conf.toString(), "^port=", "port=7080");
    assertEquals("port=7080\nhost=a\nsslport=6443\n", Files.readString(conf));
    // A missing file fails with an exception whose message contains the full path that was asked
    // for.
    Exception e = assertThrows(Exception.class, () -> Util.replaceTextInFile(dir.resolve("none").toString(), "x", "y"));
    assertTrue(e.getMessage().contains(dir.resolve("none").toString()));
  }
}
