/*
 * Issues and checks encrypted access tokens for the admin layer. The constructor reads lifetime
 * limits from admin properties. initialize must run next: it builds the AES cryptographer from a
 * configured key and may override those limits, and every later generate, validate, encrypt or
 * decrypt call uses that cryptographer. generateToken fills the inner TokenBuilder, which turns a
 * requested lifetime in minutes into an absolute expiry in milliseconds and joins the fields with
 * '&' before encrypting. validateToken reverses this: it decrypts, splits on '&', rejects expired
 * tokens and, when a client id is present, matches it against the caller's address or referer.
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.AdminProperties;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.ExpiredTokenException;
import com.esri.arcgis.discovery.admin.security.InvalidTokenException;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.RoleStore;
import com.esri.arcgis.discovery.admin.security.Token;
import com.esri.arcgis.discovery.admin.security.TokenManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.security.AESCryptographer;
import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Handles the generation and validation of tokens
 * 
 */
public class AGSTokenManager implements TokenManager {

	private String encryptionKey = null;

	private int defaultExpirationMinutes = 60;					// token default lifetime
	private int maxExpirationMinutes = 60 * 24;				// token max lifetime

	private Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    /**
     * Null until initialize succeeds; every encrypt, decrypt, generate and validate call goes
     * through it.
     */
    private AESCryptographer cryptographer = null ;

	/**
	 * Property names and client id prefixes used below, filled once by the static block that
	 * follows and read only by index.
	 */
	private static final String[] STRINGS;

	// Decodes the string table
	static {
		String[] result = new String[12];
		String[] target = result;
		int index = 0;
		String encoded = "^\001|[\027U\012rX\030_\002cA\034R\036~L\030^\007xP";
		int nextState = -1;
		// Each pass XORs every character of the current encoded text with a key picked by its
		// position modulo 5, interns the result and stores it; the switch on the previous state
		// then picks the next slot and text, so slots 0 through 11 are filled in order and the
		// loop ends after slot 11.
		decode: while (true) {
			int state = nextState;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int mode;
			if (length <= 1) {
				mode = 0;
			} else {
				mode = 1;
			}
			// Mode 0 transforms one character and hands back to mode 1, which finishes the text
			// once pos reaches its length and otherwise returns to mode 0.
			while (true) {
				if (mode == 0) {
					char[] work = buffer;
					int at = pos;
					while (true) {
						char ch = work[at];
						int mask;
						switch (pos % 5) {
							case 0:
								mask = 10;
								break;
							case 1:
								mask = 78;
								break;
							case 2:
								mask = 55;
								break;
							case 3:
								mask = 30;
								break;
							default:
								mask = 89;
								break;
						}
						work[at] = (char) (ch ^ mask);
						pos++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					mode = 1;
					continue;
				}
				if (limit <= pos) {
					String value = new String(buffer).intern();
					// Equal encoded texts give equal entries because each text starts at position
					// 0: entries 5, 7 and 11 match, as do 6 and 8, 9 and 10, and 2 and 4, which
					// keeps the name checked and the name read aligned in initialize and the
					// prefix tested and the prefix stripped in checkRequestOrigin.
					switch (state) {
						case 0:
							target[index] = value;
							target = result;
							index = 2;
							encoded = "x+Q{+o<\031";
							nextState = 1;
							continue decode;
						case 1:
							target[index] = value;
							target = result;
							index = 3;
							encoded = "c>\031";
							nextState = 2;
							continue decode;
						case 2:
							target[index] = value;
							target = result;
							index = 4;
							encoded = "x+Q{+o<\031";
							nextState = 3;
							continue decode;
						case 3:
							target[index] = value;
							target = result;
							index = 5;
							encoded = "y&Vl<n\005Rg";
							nextState = 4;
							continue decode;
						case 4:
							target[index] = value;
							target = result;
							index = 6;
							encoded = "f!Yy\015c#Rq,~";
							nextState = 5;
							continue decode;
						case 5:
							target[index] = value;
							target = result;
							index = 7;
							encoded = "y&Vl<n\005Rg";
							nextState = 6;
							continue decode;
						case 6:
							target[index] = value;
							target = result;
							index = 8;
							encoded = "f!Yy\015c#Rq,~";
							nextState = 7;
							continue decode;
						case 7:
							target[index] = value;
							target = result;
							index = 9;
							encoded = "y&Xl-^'Z{6\177:";
							nextState = 8;
							continue decode;
						case 8:
							target[index] = value;
							target = result;
							index = 10;
							encoded = "y&Xl-^'Z{6\177:";
							nextState = 9;
							continue decode;
						case 9:
							target[index] = value;
							target = result;
							index = 11;
							encoded = "y&Vl<n\005Rg";
							nextState = 10;
							continue decode;
						case 10:
							target[index] = value;
							STRINGS = result;
							break decode;
						default:
							target[index] = value;
							target = result;
							index = 1;
							encoded = "^\001|[\027U\003vF\006O\026gW\013K\032~Q\027";
							nextState = 0;
							continue decode;
					}
				}
				mode = 0;
			}
		}
	}

	/**
	 * Entries 0 and 1 name the properties for the default and maximum lifetime in minutes; an
	 * absent property keeps the field's initial value, and a non-numeric one makes
	 * Integer.parseInt throw NumberFormatException out of the constructor.
	 */
	public AGSTokenManager() {
		String expStr = AdminProperties.get(STRINGS[0]);
		if (expStr != null)
			defaultExpirationMinutes = Integer.parseInt(expStr);

		expStr = AdminProperties.get(STRINGS[1]);
		if (expStr != null)
			maxExpirationMinutes = Integer.parseInt(expStr);
	}

	/**
	 * Initialize the token generation and validation in this implementation
	 * @param props Configuration details
	 * @throws AGSSecurityException if failed to initialize correctly
	 */
	@Override
	public void initialize(Map<String, String> props, UserStore userStore, RoleStore roleStore) throws AGSSecurityException {
		try {
			// The key property is required; entries 5, 7 and 11 are the same name, so the presence
			// check, the error message and the read below all refer to one property.
			if (!props.containsKey(STRINGS[5]))
				throw new Exception(AgsadminLogCode.CONFIG_PROP_MISSING.params(STRINGS[7]).message());

			String key;
			encryptionKey = key = props.get(STRINGS[11]);
			// The configured key may be stored encrypted: if Cryptographer can decrypt it the
			// plain result is used, and a SecurityException means the value is used as given.
			try {
				// Try to decrypt the key
				Cryptographer cryptographer = new Cryptographer();
				key = cryptographer.decrypt(key);
                encryptionKey = key ;
			} catch (SecurityException e) {
				// Keep the key as given
			}
			// Set up the cryptographer
			cryptographer = new AESCryptographer(key);

			// Values supplied here override those read in the constructor; a non-numeric value
			// lands in the outer catch.
			if (props.containsKey(STRINGS[6]))
				maxExpirationMinutes = Integer.parseInt(props.get(STRINGS[8]));

			if (props.containsKey(STRINGS[10]))
				defaultExpirationMinutes = Integer.parseInt(props.get(STRINGS[9]));
		} catch (Exception e) {
			// Any failure, including a missing key, is logged as SEVERE and rethrown; a failure
			// before the AESCryptographer is built leaves the previous cryptographer in place.
			logger.log(Level.SEVERE, AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, e);
			throw new AGSSecurityException(AgsadminLogCode.ERROR_STARTING_TOKEN_SERVICE, e);
		}
	}

	/**
	 * Generate a token.
	 *
	 * @param tokenParams Token parameters
	 * @return new token
	 * @throws AGSSecurityException if failed to generate the token
	 */
	@Override
	public Token generateToken(TokenParams tokenParams) throws AGSSecurityException {
		String username = tokenParams.getUsername();
		String client = tokenParams.getClient();
		String id = tokenParams.getId();
		String expires = tokenParams.getExpires();
		String info = tokenParams.getInfo();
		try {
			// setId must run before setExpires because computeExpiry reads id to decide whether a
			// lifetime above the default is allowed; the builder steps sit inside the try, so
			// expiry and client-type errors are also logged and wrapped as TOKEN_GEN_FAILED.
			TokenBuilder builder = new TokenBuilder();
			builder.setUsername(username).setClient(client).setId(id).setInfo(info);
			builder.setExpires(expires);
			return builder.buildAndEncrypt(cryptographer);
		} catch (Exception e) {
			logger.log(Level.WARNING, AgsadminLogCode.TOKEN_GEN_FAILED, e);
			throw new AGSSecurityException(AgsadminLogCode.TOKEN_GEN_FAILED, e);
		}
	}

	/**
	 * Validate token.
	 * @param encryptedTokenString token being validated
	 * @param requestParams Params used for validation
	 * @return Token parameters
	 * @throws InvalidTokenException if the token is not valid
	 * @throws AGSSecurityException if unexpected error occured
	 */
	@Override
	public TokenParams validateToken(final String encryptedTokenString, final RequestParams requestParams) throws InvalidTokenException, AGSSecurityException {
		String decryptedTokenStr;
		try {
			// Any decryption failure, whatever its cause, becomes an InvalidTokenException.
			decryptedTokenStr = cryptographer.decrypt(encryptedTokenString);
		} catch (Exception e) {
			throw new InvalidTokenException(AgsadminLogCode.TOKEN_DECRYPTION_FAIL.message());
		}
		// The limit of 4 keeps any further '&' inside the last piece. Four pieces, as in
		// u&5000&i&p, give username, expiry, info and client id; two or three give no client id,
		// so the origin check is skipped; a single piece leaves expiration null, which
		// isNotExpired rejects.
		String[] split = decryptedTokenStr.split("&", 4);
		String username = null;
		String expiration = null;
		String info = null;
		String clientId = null;

		if (split != null && split.length >= 4) {
			username = split[0];
			expiration = split[1];
			info = split[2] != null ? split[2].trim() : null;
			clientId = split[3] != null ? split[3].trim() : null;
		} else if (split != null && split.length >= 2) {
			username = split[0];
			expiration = split[1];
			info = split.length == 3 ? split[2].trim() : null;
		}
		// Expiry is rethrown unchanged so callers can tell it apart; a null or non-numeric
		// expiration from isNotExpired becomes InvalidTokenException.
		try {
			if (!isNotExpired(expiration))
				throw new ExpiredTokenException(AgsadminLogCode.TOKEN_EXPIRED.message());

		} catch (ExpiredTokenException e) {
			throw e;
		} catch (AGSSecurityException e) {
			throw new InvalidTokenException(AgsadminLogCode.INVALID_TOKEN.message());
		}
		// The boolean result is not used; a token is rejected here only when checkRequestOrigin
		// throws.
		try {
			if (clientId != null)
				checkRequestOrigin(clientId, requestParams);
		} catch (Exception e) {
			throw new InvalidTokenException(e);
		}
		final TokenParams tokenParams = new TokenParams();
		tokenParams.setUsername(username);
		tokenParams.setExpires(expiration);
		tokenParams.setInfo(info);
		tokenParams.setId(clientId);
		// The token field receives the decrypted payload, not the encrypted string passed in.
		tokenParams.setToken(decryptedTokenStr);
		return tokenParams;
	}

	/**
	 * Encrypt string using the token key
	 * @param data String to encrypt
	 * @return Encrypted string
	 */
	@Override
	public String encrypt(String data) {
		// Needs initialize to have succeeded first, since cryptographer is set only there; the
		// checked encoding exception is rethrown unchecked.
		try {
			return cryptographer.encrypt(data);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decrypt string using the token key
	 * @param encryptedString String to decrypt
	 * @return Decrypted string
	 */
	@Override
	public String decrypt(String encryptedString) {
		// Same contract as encrypt; unlike validateToken, failures other than the encoding
		// exception propagate as the cryptographer throws them.
		try {
			return cryptographer.decrypt(encryptedString);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Checks whether the expiration time lies in the future.
	 * @param expiration expiration time in milliseconds
	 * @return true if the token has not expired yet
	 */
	private boolean isNotExpired(String expiration) throws AGSSecurityException {
		if (expiration == null) {
			throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION.message());
		}
		long expiration_date = 0;
		long now_date = 0;
		Calendar expires = new GregorianCalendar();
		try {
			// Expiration is an absolute time in epoch milliseconds as written by computeExpiry;
			// text that is not a long is reported with the parser's message.
			expires.setTimeInMillis(Long.parseLong(expiration));
		} catch (NumberFormatException e) {
			throw new AGSSecurityException(AgsadminLogCode.TOKEN_DATE_PARSE_FAIL.params(e.getMessage()).message());
		}
		expiration_date = expires.getTimeInMillis();
		Calendar now = new GregorianCalendar();
		now_date = now.getTimeInMillis();
		// The test is strict, so a token whose expiry equals the current millisecond counts as
		// expired.
		if (now_date < expiration_date)
			return true;
		return false;
	}

	/**
	 * Null requestParams or cid returns false without throwing; otherwise a match returns true,
	 * and a mismatch or a cid with neither prefix throws INVALID_TOKEN_CID_MISMATCH.
	 */
	private boolean checkRequestOrigin(final String cid, final RequestParams requestParams) throws AGSSecurityException {
		if (requestParams == null || cid == null)
			return false;

		// An address-bound id is entry 3 followed by the address; the direct remote address is
		// tried first.
		if (cid.startsWith(STRINGS[3])) {
			String ip = requestParams.getRemoteIPAddr();
			if (ip != null && cid.equals(STRINGS[3] + ip))
				return true;

			// Next comes the last entry of the forwarded-for list, trimmed: a header of "a, b"
			// yields "b", and one without a comma is used whole since lastIndexOf returns -1.
			ip = requestParams.getxForwardedFor();
			if (ip != null && cid.equals(STRINGS[3] + ip.substring(ip.lastIndexOf(',') + 1).trim()))
				return true;
		} else if (cid.startsWith(STRINGS[2])) {
			String referer = requestParams.getReferer();
			// Entries 2 and 4 are equal, so this strips the prefix just tested and leaves the
			// bound referer.
			String bound = cid.substring(STRINGS[4].length());
			// The referer must equal the bound or continue it past a '/' boundary: with bound
			// site/app, site/app/page matches but site/apps does not.
			if (referer != null && (referer.equals(bound) || referer.startsWith(bound.endsWith("/") ? bound : bound + "/")))
				return true;
		}
		throw new AGSSecurityException(AgsadminLogCode.INVALID_TOKEN_CID_MISMATCH.message());
	}

	/**
	 * Collects one token's fields, then builds the '&'-joined payload and encrypts it; it is an
	 * inner class because computeExpiry reads the outer lifetime limits.
	 */
	private class TokenBuilder {
		String username = null;
		String expires = "";
		String info = null;
		String client = null;
		String id = null;

		/**
		 * Client type names and client id prefixes for buildPayload, filled by the static block
		 * below with the same position-keyed scheme as STRINGS, slots 0 to 6 in order.
		 */
		private static final String[] PAYLOAD_STRINGS;

		// Decodes the string table
		static {
			String[] result = new String[7];
			String[] target = result;
			int index = 0;
			String encoded = "\\I";
			int nextState = -1;
			decode: while (true) {
				int state = nextState;
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int pos = 0;
				int limit = length;
				char[] buffer = chars;
				int mode;
				if (length <= 1) {
					mode = 0;
				} else {
					mode = 1;
				}
				while (true) {
					if (mode == 0) {
						char[] work = buffer;
						int at = pos;
						while (true) {
							char ch = work[at];
							int mask;
							switch (pos % 5) {
								case 0:
									mask = 53;
									break;
								case 1:
									mask = 57;
									break;
								case 2:
									mask = 97;
									break;
								case 3:
									mask = 43;
									break;
								default:
									mask = 85;
									break;
							}
							work[at] = (char) (ch ^ mask);
							pos++;
							if (limit != 0) {
								break;
							}
							work = buffer;
							at = limit;
						}
						mode = 1;
						continue;
					}
					if (limit <= pos) {
						String value = new String(buffer).intern();
						switch (state) {
							case 0:
								target[index] = value;
								target = result;
								index = 2;
								encoded = "G\\\007N'PK";
								nextState = 1;
								continue decode;
							case 1:
								target[index] = value;
								target = result;
								index = 3;
								encoded = "G\\\007N'PKO";
								nextState = 2;
								continue decode;
							case 2:
								target[index] = value;
								target = result;
								index = 4;
								encoded = "G\\\007N'G\\\023";
								nextState = 3;
								continue decode;
							case 3:
								target[index] = value;
								target = result;
								index = 5;
								encoded = "\\IO";
								nextState = 4;
								continue decode;
							case 4:
								target[index] = value;
								target = result;
								index = 6;
								encoded = "\023\031";
								nextState = 5;
								continue decode;
							case 5:
								target[index] = value;
								PAYLOAD_STRINGS = result;
								break decode;
							default:
								target[index] = value;
								target = result;
								index = 1;
								encoded = "G\\\020^0FM\010[";
								nextState = 0;
								continue decode;
						}
					}
					mode = 0;
				}
			}
		}

		public TokenBuilder() {
		}

		public TokenBuilder setUsername(String username) {
			this.username = username;
			return this;
		}

		/**
		 * Converts at once, so id must already be set when this is called.
		 */
		public TokenBuilder setExpires(String expires) throws AGSSecurityException {
			this.expires = computeExpiry(expires);
			return this;
		}

		public TokenBuilder setInfo(String info) {
			this.info = info ;
			return this;
		}

		public TokenBuilder setClient(String client) {
			this.client = client;
			return this;
		}

		public TokenBuilder setId(String id) {
			this.id = id;
			return this;
		}

		/**
		 * The returned Token pairs the encrypted payload with the absolute expiry in milliseconds.
		 */
		public Token buildAndEncrypt(AESCryptographer cryptographer) throws Exception{
			String token = buildPayload();
            token = cryptographer.encrypt(token);
            return new Token(token, this.expires);
		}

		/**
		 * Input is a lifetime in minutes; the result is now plus that lifetime in epoch
		 * milliseconds, as a string. With default 60 and max 1440, "2000" is capped to 1440 and
		 * then needs an id because it exceeds 60; "30" gives now plus 1,800,000 ms; "0", negatives
		 * and non-numbers are rejected; null uses the default.
		 */
		private String computeExpiry(String expires) throws AGSSecurityException{
			Calendar expiration = new GregorianCalendar();
			if (expires != null) {
				int inputTime = 0;
				try {
					inputTime = Integer.parseInt(expires);
				} catch (NumberFormatException e) {
					throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());
				}
				// Capping comes before the default check, so an oversized request is judged at the
				// maximum.
				if (inputTime > maxExpirationMinutes)
					inputTime = maxExpirationMinutes;

				if ((inputTime > defaultExpirationMinutes) && (id == null))
					throw new AGSSecurityException(AgsadminLogCode.CLIENT_ID_MISSING_FOR_TOKEN.message());

				if (inputTime <= 0)
					throw new AGSSecurityException(AgsadminLogCode.INVALID_EXPIRATION_TIME.message());

				expiration.add(Calendar.MINUTE, inputTime);
			} else {
				expiration.add(Calendar.MINUTE, defaultExpirationMinutes);
			}
			return String.valueOf(expiration.getTimeInMillis());
		}
		
		/**
		 * A non-null id gets a prefix chosen by a case-insensitive match of client against two
		 * pairs of names; any other client, including null, throws a RuntimeException that
		 * generateToken wraps.
		 */
		private String buildPayload(){
			String clientId = id;
			if (id != null) {
				if (PAYLOAD_STRINGS[1].equalsIgnoreCase(client) || PAYLOAD_STRINGS[0].equalsIgnoreCase(client))
					clientId = PAYLOAD_STRINGS[5] + clientId;
				else if (PAYLOAD_STRINGS[4].equalsIgnoreCase(client) || PAYLOAD_STRINGS[2].equalsIgnoreCase(client))
					clientId = PAYLOAD_STRINGS[3] + clientId;
				else 
					throw new RuntimeException();
			}

			// Layout is username&expires, then '&' plus info, or entry 6 when info is null or
			// empty, then '&' plus clientId if present, the order validateToken's split expects.
			String payload = username + "&" + expires;
			payload += ((info != null) && (info.length() > 0)) ? ("&" + info) : PAYLOAD_STRINGS[6];
			payload += ((clientId != null) && (clientId.length() > 0)) ? "&" + clientId : "";
			return payload;
		}
	}
	
}
