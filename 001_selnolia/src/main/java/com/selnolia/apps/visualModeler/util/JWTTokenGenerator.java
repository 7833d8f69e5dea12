package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.preferences.LegacyPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Makes the bearer token (a JSON web token signed with HMAC SHA-256) sent to the catalog's REST
 * service. The shared secret is the preference VisualModeler.JWT.Secret; the token names the
 * issuer VisualModeler.JWT.Issuer and the subject VisualModeler.JWT.Subject and is valid for
 * VisualModeler.JWT.ValiditySeconds (300 by default). Without a secret there is no token.
 */
public class JWTTokenGenerator {

    private static final Logger log = LogManager.getLogger(JWTTokenGenerator.class);

    /**
     * A new token, or null when no secret is set or signing fails.
     */
    public static String getJwtToken() {
        String secret = LegacyPreferences.getString("VisualModeler.JWT.Secret", null);
        if (secret == null || secret.length() == 0) {
            return null;
        }
        String issuer = LegacyPreferences.getString("VisualModeler.JWT.Issuer", "visualModeler");
        String subject = LegacyPreferences.getString("VisualModeler.JWT.Subject", "visualModeler");
        long validity = 300;
        try {
            validity = Long.parseLong(LegacyPreferences.getString("VisualModeler.JWT.ValiditySeconds", "300").trim());
        } catch (NumberFormatException e) {
            log.warn("VisualModeler.JWT.ValiditySeconds is not a number, using 300");
        }
        long now = System.currentTimeMillis() / 1000;
        String header = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
        String payload = "{\"iss\":\"" + json(issuer) + "\",\"sub\":\"" + json(subject) + "\",\"iat\":" + now
            + ",\"exp\":" + (now + validity) + "}";
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String unsigned = enc.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
            + enc.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8));
            return unsigned + "." + enc.encodeToString(signature);
        } catch (Exception e) {
            log.error("Could not sign the catalog token", e);
            return null;
        }
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
