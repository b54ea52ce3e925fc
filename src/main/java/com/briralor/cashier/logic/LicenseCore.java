package com.briralor.cashier.logic;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Offline license verification.
 *
 * The phone holds only the PUBLIC key. It can verify tokens and 12-char
 * renewal codes; it can never issue them.
 *
 *   token: STL1.<b64url(payload json)>.<b64url(ECDSA P-256 sig over the
 *          payload json bytes)>
 *   payload json: {"t":<tenant>,"s":"<slug>","u":"YYYY-MM-DD","g":<gracedays>,"i":<issuedAt>}
 *   code:  60 bits in 12 base32-crockford chars: the top 15 bits are days
 *          since 2024-01-01, the low 45 bits are the top 45 bits of
 *          HMAC-SHA256(hubSecret, "stratum-unlock|tenant|days").
 */
public final class LicenseCore {

    private LicenseCore() {}

    /** Public key used to verify license token signatures. */
    static final String PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9ASLvpafACRnLou1mIul+GehMZjSDpQepiB/" +
        "YbSjw6DMOkolGqb18givJm2v52Z76Ycz0onPXrsW4gjW0p0kgw==";

    /**
     * Crockford base32 digits: 32 symbols, so each char carries 5 bits and twelve chars give 60
     * bits; I, L, O and U are absent.
     */
    static final String CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    static final int CODE_EPOCH_DAY = daysFromCivil(2024, 1, 1);

    /** Reminder window: days before the due date the app starts nudging. */
    public static final int[] REMINDER_DAYS = {7, 3, 1};
    /** ~2h of wall-clock skew tolerated before flagging tamper. */
    public static final long CLOCK_TOLERANCE_MS = 2L * 60 * 60 * 1000;

    public static class Payload {
        public long tenantId;
        public String slug;
        public String paidUntil;   // YYYY-MM-DD
        public int graceDays;
        public long issuedAt;
    }

    /** @return verified payload, or null if anything fails (never distinguishes) */
    public static Payload verifyToken(String token) {
        if (token == null) return null;
        // Splitting on a literal dot needs the escape; an empty or extra segment fails the length
        // check.
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3 || !"STL1".equals(parts[0])) return null;
        try {
            byte[] json = base64Decode(parts[1]);
            byte[] sig = base64Decode(parts[2]);

            // The key is rebuilt on every call; any decode or spec failure lands in the catch and
            // yields null like a bad signature.
            PublicKey key = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(base64Decode(PUBLIC_KEY_B64)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(json);
            // The signature covers the raw payload bytes, so fields are parsed only after
            // verification passes.
            if (!verifier.verify(sig)) return null;

            String s = new String(json, "UTF-8");
            Payload p = new Payload();
            p.tenantId = Long.parseLong(field(s, "\"t\":(\\d+)"));
            p.slug = field(s, "\"s\":\"([^\"]*)\"");
            p.paidUntil = field(s, "\"u\":\"(\\d{4}-\\d{2}-\\d{2})\"");
            String g = field(s, "\"g\":(\\d+)");
            // A token without "g" gets five grace days; "t" and "i" are mandatory, since parsing
            // null throws and the token is rejected.
            p.graceDays = (g != null) ? Integer.parseInt(g) : 5;
            p.issuedAt = Long.parseLong(field(s, "\"i\":(\\d+)"));
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return new paid-until (YYYY-MM-DD) if the code's MAC verifies, else null.
     *         O/I/L are normalised so a handwritten code survives.
     */
    public static String verifyShortCode(String code, long tenantId, String hubSecret) {
        if (code == null || hubSecret == null || hubSecret.isEmpty()) return null;
        // Spaces and hyphens are stripped first, so "ABCD-EFGH-JKMN" counts as twelve chars.
        String normalized = code.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
        // O maps to 0 and I/L to 1, matching the alphabet's missing letters.
        normalized = normalized.replace('O', '0').replace('I', '1').replace('L', '1');
        if (normalized.length() != 12) return null;

        long packed = 0;
        for (int i = 0; i < 12; i++) {
            int v = CODE_ALPHABET.indexOf(normalized.charAt(i));
            if (v < 0) return null;
            // Twelve 5-bit groups fill 60 bits, so the long never overflows.
            packed = (packed << 5) | v;
        }
        // Top 15 bits give a day offset of 0..32767 from the code epoch.
        int day = (int) (packed >>> 45);
        // Mask keeps the low 45 bits (0x1FFFFFFFFFFF = 2^45 - 1).
        long mac = packed & 0x1FFFFFFFFFFFL;

        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(hubSecret.getBytes("UTF-8"), "HmacSHA256"));
            byte[] digest = hmac.doFinal(
                ("stratum-unlock|" + tenantId + "|" + day).getBytes("UTF-8"));
            // Takes the first 45 digest bits: five whole bytes (40 bits) shifted into place plus
            // the top 5 bits of byte 5 (>> 3).
            long expected = (long) (digest[0] & 0xFF) << 37
                | (long) (digest[1] & 0xFF) << 29
                | (long) (digest[2] & 0xFF) << 21
                | (long) (digest[3] & 0xFF) << 13
                | (long) (digest[4] & 0xFF) << 5
                | (digest[5] & 0xFF) >> 3;
            // Constant-time comparison over equal 8-byte encodings.
            if (!MessageDigest.isEqual(longBytes(expected), longBytes(mac))) return null;
        } catch (Exception e) {
            return null;
        }
        // Day 0 decodes to 2024-01-01, day 31 to 2024-02-01.
        return civilFromDays(CODE_EPOCH_DAY + day);
    }

    /**
     * Clock-tamper check: the device clock may never run more than
     * CLOCK_TOLERANCE_MS behind the newest timestamp this install has seen.
     */
    public static boolean clockTampered(long deviceNowMs, long latestSeenMs) {
        // Only a clock running backwards is flagged; e.g. with latest seen at 10:00, a device time
        // of 07:59 is tampered and 08:00 is not.
        return deviceNowMs < latestSeenMs - CLOCK_TOLERANCE_MS;
    }

    /** Resolve to the later of two YYYY-MM-DD dates (lexicographic = chronological). */
    public static String later(String a, String b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.compareTo(b) >= 0 ? a : b;
    }

    public enum State { NONE, ACTIVE, REMINDER, GRACE, LOCKED, CLOCK_TAMPERED }

    public static class Status {
        public State state;
        public int daysLeft;   // negative = overdue
        public int graceLeft;  // days of grace left, 0 if not in grace
        public String paidUntil;

        /** True only when the app should stop accepting sales. */
        public boolean blocksSales() {
            return state == State.LOCKED || state == State.CLOCK_TAMPERED;
        }
    }

    /**
     * @param paidUntil   YYYY-MM-DD (null = never registered → NONE)
     * @param graceDays   days of grace after the due date (from token)
     * @param today       YYYY-MM-DD device calendar date
     * @param clockTampered result of {@link #clockTampered} (checked first)
     */
    public static Status status(String paidUntil, int graceDays, String today, boolean clockTampered) {
        Status s = new Status();
        s.paidUntil = paidUntil;
        if (paidUntil == null) { s.state = State.NONE; return s; }

        // Computed before the tamper check so CLOCK_TAMPERED still reports daysLeft; today must be
        // a valid YYYY-MM-DD or parsing throws.
        s.daysLeft = dayNumber(paidUntil) - dayNumber(today);
        if (clockTampered) { s.state = State.CLOCK_TAMPERED; return s; }

        if (s.daysLeft >= 0) {
            // REMINDER covers 0..7 days left inclusive, including the due date itself.
            s.state = (s.daysLeft <= REMINDER_DAYS[0]) ? State.REMINDER : State.ACTIVE;
        } else if (-s.daysLeft <= graceDays) {
            s.state = State.GRACE;
            // One day overdue with 5 grace days gives graceLeft 5; on the last grace day (-5) it
            // gives 1.
            s.graceLeft = s.daysLeft + graceDays + 1;
        } else {
            s.state = State.LOCKED;
        }
        return s;
    }

    // --- small helpers ---------------------------------------------------

    public static int dayNumber(String ymd) {
        return daysFromCivil(
            Integer.parseInt(ymd.substring(0, 4)),
            Integer.parseInt(ymd.substring(5, 7)),
            Integer.parseInt(ymd.substring(8, 10)));
    }

    /** Days since 1970-01-01 (Hinnant civil algorithm). */
    static int daysFromCivil(int y, int m, int d) {
        int yy = y - (m <= 2 ? 1 : 0);
        // Floor division for negative years; Java's / truncates toward zero.
        int era = (yy >= 0 ? yy : yy - 399) / 400;
        int yoe = yy - era * 400;
        // Months are shifted so March is month 0, putting leap day at the year's end.
        int doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        // 719468 is the day count from 0000-03-01 to 1970-01-01.
        return era * 146097 + doe - 719468;
    }

    static String civilFromDays(int z) {
        z += 719468;
        int era = (z >= 0 ? z : z - 146096) / 146097;
        int doe = z - era * 146097;
        int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        int y = yoe + era * 400;
        int doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
        int mp = (5 * doy + 2) / 153;
        int d = doy - (153 * mp + 2) / 5 + 1;
        int m = mp + (mp < 10 ? 3 : -9);
        if (m <= 2) y++;
        return String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
    }

    private static String field(String json, String regex) {
        Matcher m = Pattern.compile(regex).matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] longBytes(long v) {
        byte[] out = new byte[8];
        // Big-endian: the least significant byte lands in out[7].
        for (int i = 7; i >= 0; i--) { out[i] = (byte) v; v >>>= 8; }
        return out;
    }

    static byte[] base64Decode(String s) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        // Accepts both base64url and standard input; padding is dropped since decoding works bit
        // by bit.
        s = s.replace('-', '+').replace('_', '/').replace("=", "").trim();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            int v = alphabet.indexOf(s.charAt(i));
            if (v < 0) throw new IllegalArgumentException("bad base64");
            buffer = (buffer << 6) | v;
            bits += 6;
            // Leftover bits under 8 at the end are discarded, matching unpadded input.
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
