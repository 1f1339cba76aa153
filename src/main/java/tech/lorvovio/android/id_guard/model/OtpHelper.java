/*
 * Parses otpauth TOTP URIs into OtpToken objects and computes time-based one-time codes from them.
 * validateUri checks the scheme and type. initializeOtpToken then fills in the issuer, account
 * name, digits, HMAC algorithm, period and Base32-decoded secret, and returns null if validation,
 * the algorithm check, the secret lookup or decoding fails. generateOtpCode runs an HMAC over the
 * current time step with the token's secret and cuts the digest down to the set number of digits.
 * getTimeRemainingMillis reports how long that code stays valid.
 */
package tech.lorvovio.android.id_guard.model;

import android.net.Uri;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tech.lorvovio.android.id_guard.utils.Log;

public class OtpHelper {

    public static final String SCHEME = "otpauth";
    public static final String TOTP = "totp";
    public static final String HOTP = "hotp";
    static final String SEPARATOR = "-";

    /**
     * These are the fallbacks initializeOtpToken reads when the URI lacks algorithm, digits or
     * period. They are mutable statics, so reassigning one changes how every later URI is parsed.
     */
    public static String ALGORITHM = "SHA1";
    public static String DIGITS = "6";
    public static String PERIOD = "30";

    /**
     * Reverse Base32 lookup from character to 5-bit value. It is shared static state, recreated on
     * each decodeInternal call before use.
     */
    private static HashMap<Character, Integer> CHAR_MAP;

    private static final String TAG = "OtpHelper";

    /**
     * Builds the TOTP token URI
     */
    public static String buildAuthenticationUri(String secretKey, String type) {
        return SCHEME + "://" + type.trim() +
                "/?secret=" + secretKey.trim();
    }

    public static class InvalidOtpUriException extends Exception {
        public InvalidOtpUriException(String message) {
            super(message);
        }
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }

    /**
     * Runs the checks in order: non-null, the exact lowercase otpauth scheme, the totp authority,
     * then a path. The first failing check decides the exception message, and the parsed Uri is
     * returned so callers need not parse it again.
     */
    public static Uri validateUri(String uriString) throws InvalidOtpUriException {
        if (uriString == null) {
            throw new InvalidOtpUriException("Otp Uri is null");
        }

        Uri uri = Uri.parse(uriString);

        if (uri.getScheme() == null || !uri.getScheme().equals(SCHEME)) {
            throw new InvalidOtpUriException("Not an otp Uri");
        }

        // Only time-based URIs pass, so an hotp URI is rejected here.
        if (uri.getAuthority() == null || !uri.getAuthority().equals(TOTP)) {
            throw new InvalidOtpUriException("Not a Totp Uri");
        }

        if (uri.getPath() == null) {
            throw new InvalidOtpUriException("Otp Uri information is not complete");
        }
        return uri;
    }

    /**
     * Returns null instead of throwing when validation, the algorithm check, the secret lookup or
     * Base32 decoding fails.
     */
    public static OtpToken initializeOtpToken(String uriString) {
        Uri uri;
        try {
            uri = validateUri(uriString);
        } catch (Exception e) {
            return null;
        }

        OtpToken token = new OtpToken();
        token.setType(uri.getAuthority());

        // Path could be either /accountName or /issuer:accountName without leading /.
        String path = uri.getPath();
        // Removes the first slash, e.g. path /Example:alice becomes Example:alice, with the colon
        // at index 7.
        String accountName = path.replaceFirst("/", "");
        int colonIndex = accountName.indexOf(":");

        String issuer = "";
        String issuerParam = uri.getQueryParameter("issuer");
        // An explicit issuer parameter wins over the path prefix. A colon at index 0 yields no
        // issuer, but that prefix is still stripped below.
        if (issuerParam != null) {
            issuer = issuerParam;
        } else if (colonIndex > 0) {
            issuer = accountName.substring(0, colonIndex);
        }
        token.setIssuer(issuer);

        // Continuing the example, the account name becomes alice.
        if (colonIndex >= 0) {
            accountName = accountName.substring(colonIndex + 1);
        }
        token.setAccountName(accountName);

        // Set default digits if no digits present
        String digitsParam = uri.getQueryParameter("digits");
        token.setDigits(Integer.parseInt((digitsParam != null) ? digitsParam : DIGITS));

        // Default to "sha1" if no algorithm specified. Uppercase required by default.
        String algorithmParam = uri.getQueryParameter("algorithm");
        // e.g. algorithm=sha256 becomes HmacSHA256, the JCA Mac name. The getInstance call below
        // only checks that the name is available, and its result is discarded.
        String algorithm = "Hmac" + ((algorithmParam != null) ? algorithmParam: ALGORITHM).toUpperCase();
        try {
            Mac.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        token.setAlgorithm(algorithm);

        // Default to 30s if no period specified
        String periodParam = uri.getQueryParameter("period");
        token.setPeriod(Integer.parseInt(
                (periodParam != null) ? periodParam : PERIOD));

        String secret = uri.getQueryParameter("secret");
        if (secret == null) {
            return null;
        }
        try {
            token.setSecret(decodeInternal(secret));
        } catch (DecodingException e) {
            return null;
        }
        return token;
    }

    /**
     * Decodes RFC 4648 Base32 text into bytes after removing spaces, dashes and trailing padding
     * and upper-casing the rest. It throws DecodingException for empty input, too-short input or
     * characters outside the alphabet.
     */
    protected static byte[] decodeInternal(String encoded) throws DecodingException {
        // Base32 decoding; dashes, spaces and trailing padding are stripped first
        final char[] CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();
        int BITS_PER_CHAR = 5; // regardless of char size
        final int MASK = (1 << BITS_PER_CHAR) - 1;

        /* Create reverse index */
        CHAR_MAP = new HashMap<>();
        for (int i = 0; i < CHARS.length; ++i) {
            CHAR_MAP.put(CHARS[i], i);
        }

        encoded = encoded.trim();
        encoded = encoded.replaceAll("-", "");
        encoded = encoded.replaceAll(" ", "");
        encoded = encoded.replaceFirst("[=]*$", "");
        encoded = encoded.toUpperCase(Locale.US);
        // An empty or all-padding secret is rejected, since it cannot form a key.
        if (encoded.length() == 0) {
            throw new DecodingException("Encoded secret is empty");
        }

        int encodedLength = encoded.length();
        // Each character carries 5 bits and a partial final byte is dropped. For example, 16
        // characters give 80 bits, which is 10 bytes, while a single character gives 5 * 1 / 8 = 0
        // and is rejected.
        int outLength = encodedLength * BITS_PER_CHAR / 8;
        if (outLength == 0) {
            throw new DecodingException("Out length is 0");
        }
        byte[] result = new byte[outLength];
        int buffer = 0;
        int next = 0;
        int bitsLeft = 0;
        for (char c : encoded.toCharArray()) {
            if (!CHAR_MAP.containsKey(c)) {
                throw new DecodingException("Illegal character: " + c);
            }
            // Bits collect at the low end of buffer, and once 8 or more are pending the top 8
            // become the next byte. With two characters, 5 and then 10 bits are pending, one byte
            // is written and the last 2 bits are never used.
            buffer <<= BITS_PER_CHAR;
            buffer |= CHAR_MAP.get(c) & MASK;
            bitsLeft += BITS_PER_CHAR;
            if (bitsLeft >= 8) {
                result[next++] = (byte) (buffer >> (bitsLeft - 8));
                bitsLeft -= 8;
            }
        }
        return result;
    }

    /**
     * Generate the OTP code
     * @return current or new OTP code
     */
    public static String generateOtpCode(OtpToken token) {

        // default to TOTP
        long time = (System.currentTimeMillis() / 1000) / token.getPeriod();
        // The time step is Unix seconds divided by the period, e.g. 59 s with a 30 s period gives
        // step 1. ByteBuffer writes it as 8 big-endian bytes, which form the HMAC message.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(time);

        Mac mac;
        try {
            // If the Mac cannot be obtained or the key is refused, the error is logged and null is
            // returned instead of a code.
            mac = Mac.getInstance(token.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "No such algorithm", e);
            return null;
        }
        // The bytes from decodeInternal become the HMAC key under the token's algorithm name.
        SecretKeySpec keySpec = new SecretKeySpec(token.getSecret(), token.getAlgorithm());
        try {
            mac.init(keySpec);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key", e);
            return null;
        }
        byte[] hash = mac.doFinal(buffer.array());

        // The low 4 bits of the last byte give an offset from 0 to 15. The four bytes from there
        // form a 31-bit value because the top bit is masked, and with a 20-byte SHA1 digest the
        // highest index read is 18.
        int offset = hash[hash.length - 1] & 0xF;
        int binary =
                ((hash[offset] & 0x7F) << 24) |
                        ((hash[offset + 1] & 0xFF) << 16) |
                        ((hash[offset + 2] & 0xFF) << 8) |
                        (hash[offset + 3] & 0xFF);
        int otp = binary;

        // modulus is 10 to the power of digits; with 6 digits it is 1000000, so 1234567890 reduces
        // to 567890.
        int modulus = 1;
        for (int i = 0; i < token.getDigits(); i++) {
            modulus *= 10;
        }
        otp %= modulus;

        String result = Integer.toString(otp);
        // Left-pads with zeros so short values keep the full width, e.g. 42 becomes 000042.
        while (result.length() < token.getDigits()) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Get the remaining time in milliseconds for the current OTP code
     * @return duration(ms) before OTP code expires
     */
    public static long getTimeRemainingMillis(OtpToken token) {
        // Works in whole seconds. At 95 s with a 30 s period the next boundary is (3 + 1) * 30 =
        // 120 s, so 25000 ms is returned. For a positive period the result is a multiple of 1000
        // from 1000 up to the period in milliseconds.
        long current = System.currentTimeMillis() / 1000;
        long next = ((current / token.getPeriod()) + 1) * token.getPeriod();
        return (next * 1000) - (current * 1000);
    }

}
