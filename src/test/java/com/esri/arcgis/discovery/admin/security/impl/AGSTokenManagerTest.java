/*
 * Tests token issue and validation by a token manager built from the site's stored token config,
 * with AGSSERVER pointing the site home at a temporary folder. A token is checked against the
 * client it was bound to (a referer or a request IP), against its expiry and against the shared
 * key. A token encrypted under another site's key fails to decrypt. The tests also cover
 * expiration limits, a missing or encrypted shared key, and the admin token other machines of the
 * site send. Each failure is compared by exception type and by the message of its log code.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManagerConfig;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.security.Cryptographer;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AGSTokenManagerTest {

  @TempDir
  static Path home;

  static AGSTokenManager tokens;

  @BeforeAll
  static void openSite() throws Exception {
    // Set before SiteManager is first used in this class, so the site home is the temporary
    // folder.
    System.setProperty("AGSSERVER", home.toString());
    tokens = managerFor(SiteManager.getInstance().getConfigStore().getTokenManagerConfig().getProperties());
  }

  @AfterAll
  static void leaveSite() throws Exception {
    SiteManager.getInstance().disconnectFromSite();
  }

  /**
   * initialize throws AGSSecurityException for unusable properties, which is how the shared-key
   * test sees a missing key.
   */
  static AGSTokenManager managerFor(Map<String, String> props) throws AGSSecurityException {
    AGSTokenManager manager = new AGSTokenManager();
    manager.initialize(props, null, null);
    return manager;
  }

  /**
   * The username is always alice; client names the kind of binding and id the value bound to, such
   * as a referer or an address.
   */
  static TokenParams params(String client, String id, String expires) {
    TokenParams params = new TokenParams();
    params.setUsername("alice");
    params.setClient(client);
    params.setId(id);
    params.setExpires(expires);
    return params;
  }

  /**
   * assertThrows also accepts a subtype of the given type; the message must equal the code's
   * message exactly.
   */
  static void assertFails(LogCode code, Class<? extends Exception> type, String token, RequestParams request) {
    Exception e = assertThrows(type, () -> tokens.validateToken(token, request));
    assertEquals(code.message(), e.getMessage());
  }

  @Test
  void issuesATokenBoundToARefererOrAnIpAndValidatesItForItsClientOnly() throws Exception {
    long before = System.currentTimeMillis();
    // Expires is in minutes: 30 puts the expiry about 1,800,000 ms after before, checked within 5
    // seconds.
    Token token = tokens.generateToken(params("referer", "https://app.example", "30"));
    TokenParams valid = tokens.validateToken(token.getToken(), new RequestParams("10.0.0.9", null, "https://app.example/map"));
    assertEquals("alice", valid.getUsername());
    assertEquals(30 * 60000L, Long.parseLong(valid.getExpires()) - before, 5000);
    // A referer whose host only extends the bound host is refused even though its text starts with
    // the bound value, while a path under the bound host is accepted.
    assertFails(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH, InvalidTokenException.class, token.getToken(),
        new RequestParams("10.0.0.9", null, "https://other.example/"));
    assertFails(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH, InvalidTokenException.class, token.getToken(),
        new RequestParams("10.0.0.9", null, "https://app.example.com/"));

    // An IP-bound token is accepted from that address, or from another address when the second
    // request value carries the bound one. It is refused from a different address, from one the
    // bound address merely ends with, or with an empty second value, and a referer doesn't help.
    String ipToken = tokens.generateToken(params("requestip", "10.0.0.9", null)).getToken();
    assertEquals("alice", tokens.validateToken(ipToken, new RequestParams("10.0.0.9", null, null)).getUsername());
    assertEquals("alice", tokens.validateToken(ipToken, new RequestParams("127.0.0.1", "10.0.0.9", null)).getUsername());
    assertFails(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH, InvalidTokenException.class, ipToken,
        new RequestParams("10.0.0.8", null, "https://app.example"));
    assertFails(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH, InvalidTokenException.class, ipToken, new RequestParams("0.0.0.9", null, null));
    assertFails(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH, InvalidTokenException.class, ipToken, new RequestParams("10.0.0.8", "", null));

    // A token with no client validates with null request params, and the info value is carried
    // inside the token.
    TokenParams withInfo = params(null, null, null);
    withInfo.setInfo("viewer");
    assertEquals("viewer", tokens.validateToken(tokens.generateToken(withInfo).getToken(), null).getInfo());
  }

  @Test
  void tokensPastTheirExpiryOrNotFromThisSiteAreRefused() throws Exception {
    // Tokens are built here by encrypting user, an ampersand and an expiry in millis directly: a
    // past time gives TOKEN_EXPIRED, while a non-numeric or absent expiry gives INVALID_TOKEN.
    assertFails(AgsadminLogCode.TOKEN_EXPIRED, ExpiredTokenException.class,
        tokens.encrypt("alice&" + (System.currentTimeMillis() - 1000)), null);
    assertFails(AgsadminLogCode.INVALID_TOKEN, InvalidTokenException.class, tokens.encrypt("alice&soon"), null);
    assertFails(AgsadminLogCode.INVALID_TOKEN, InvalidTokenException.class, tokens.encrypt("alice"), null);
    // Plain text and a token from a manager keyed for another site both fail at decryption.
    assertFails(AgsadminLogCode.TOKEN_DECRYPTION_FAIL, InvalidTokenException.class, "not a token", null);
    String foreign = managerFor(new TokenManagerConfig("another site").getProperties()).generateToken(params(null, null, null)).getToken();
    assertFails(AgsadminLogCode.TOKEN_DECRYPTION_FAIL, InvalidTokenException.class, foreign, null);
  }

  @Test
  void expirationIsPositiveCappedAndNeedsAClientBeyondTheDefault() throws Exception {
    // Zero and non-numeric expirations are refused, with the generation-failure message followed
    // by the reason.
    for (String expires : new String[] {"0", "soon"}) {
      AGSSecurityException e = assertThrows(AGSSecurityException.class, () -> tokens.generateToken(params(null, null, expires)));
      assertEquals(AgsadminLogCode.TOKEN_GEN_FAILED.message() + AgsadminLogCode.INVALID_EXPIRATION_TIME.message(), e.getMessage());
    }
    // 61 minutes without a client fails with CLIENT_ID_MISSING_FOR_TOKEN.
    AGSSecurityException e = assertThrows(AGSSecurityException.class, () -> tokens.generateToken(params(null, null, "61")));
    assertEquals(AgsadminLogCode.TOKEN_GEN_FAILED.message() + AgsadminLogCode.CLIENT_ID_MISSING_FOR_TOKEN.message(), e.getMessage());
    e = assertThrows(AGSSecurityException.class, () -> tokens.generateToken(params("cookie", "x", null)));
    assertEquals(AgsadminLogCode.TOKEN_GEN_FAILED.message() + null, e.getMessage()); // an unknown client: the payload's bare RuntimeException

    // A client-bound request for 100000 minutes is capped at 1440, so the expiry lands within 5
    // seconds of now plus 86,400,000 ms; ip is accepted as a client here.
    long max = System.currentTimeMillis() + 1440 * 60000L;
    String capped = tokens.generateToken(params("ip", "10.0.0.9", "100000")).getToken();
    assertEquals(max, Long.parseLong(tokens.validateToken(capped, new RequestParams("10.0.0.9", null, null)).getExpires()), 5000);
  }

  @Test
  void theSharedKeyIsRequiredAndMayBeKeptEncrypted() throws Exception {
    // Without the shared key, initialize fails with the start-failure message followed by the
    // missing-property message naming the key.
    AGSSecurityException e = assertThrows(AGSSecurityException.class, () -> managerFor(Map.of("longTimeout", "5")));
    assertEquals(AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE.message()
        + AgsadminLogCode.CONFIG_PROP_MISSING.params(TokenManagerConfig.SHARED_KEY).message(), e.getMessage());

    String key = SiteManager.getInstance().getConfigStore().getTokenManagerConfig().getProperties().get(TokenManagerConfig.SHARED_KEY);
    // The site's key given in encrypted form still works: its tokens validate with the shared
    // manager, and shortTimeout 5 makes a token with no expiry last 5 minutes.
    AGSTokenManager encryptedKey = managerFor(Map.of(TokenManagerConfig.SHARED_KEY, new Cryptographer().encrypt(key), "shortTimeout", "5"));
    TokenParams valid = tokens.validateToken(encryptedKey.generateToken(params(null, null, null)).getToken(), null);
    assertEquals(5 * 60000L, Long.parseLong(valid.getExpires()) - System.currentTimeMillis(), 5000);
    assertEquals("alice", valid.getUsername());
  }

  @Test
  void machinesOfTheSiteSendAnAdminTokenForTheAdminReferer() throws Exception {
    // The admin token carries the admin user and is bound to ADMIN_REFERER, so it validates only
    // with that referer.
    String token = AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore());
    TokenParams valid = tokens.validateToken(token, new RequestParams("10.0.0.9", null, AdminTokenUtil.ADMIN_REFERER));
    assertEquals(AdminProperties.get("APP_SERVER_ADMIN_USER"), valid.getUsername());
    assertFails(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH, InvalidTokenException.class, token,
        new RequestParams("10.0.0.9", null, "https://app.example"));
  }
}
