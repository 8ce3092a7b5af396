/*
 * Tests RsaUtils and SignUtils with a single key pair generated once for the class. The tests
 * cover a sign and verify round trip, an encrypt and decrypt round trip, and an independent
 * SHA256withRSA check through java.security. They also cover SignUtils adding a signature to a
 * parameter map that fails to verify once a value changes.
 */
package dvr.oneed.com.ait_wifi_lib.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SecurityTest {
    /**
     * The keys are hex strings under "publicKey" and "privateKey"; the X.509 decoding below shows
     * the public one is DER-encoded.
     */
    private static final Map<String, String> KEYS = RsaUtils.generateKeys();

    @Test
    public void rsaSignsVerifiesEncryptsAndDecrypts() {
        String pub = KEYS.get("publicKey");
        String priv = KEYS.get("privateKey");
        String sign = RsaUtils.sign("ssid=DC-XR1-e-1", priv);
        assertTrue(RsaUtils.verify("ssid=DC-XR1-e-1", sign, pub));
        assertFalse(RsaUtils.verify("ssid=DC-XR1-e-2", sign, pub));

        String secret = RsaUtils.encryptWithPublicKey("12345678", pub);
        assertEquals("12345678", RsaUtils.decryptWithPrivateKey(secret, priv));
    }

    @Test
    public void signaturesAreSha256WithRsa() throws Exception {
        Signature sha256 = Signature.getInstance("SHA256withRSA");
        sha256.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(RsaUtils.hexToBytes(KEYS.get("publicKey")))));
        sha256.update("ssid=DC-XR1-e-1".getBytes(StandardCharsets.UTF_8));
        // A plain JDK verifier accepts RsaUtils.sign's output, which shows it is SHA256withRSA
        // over the UTF-8 bytes.
        assertTrue(sha256.verify(RsaUtils.hexToBytes(RsaUtils.sign("ssid=DC-XR1-e-1", KEYS.get("privateKey")))));
    }

    @Test
    public void signUtilsAddsASignThatOnlyTheSameParamsPass() {
        Map<String, Object> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", new String[]{"1"});
        SignUtils.addSign(params, KEYS.get("privateKey"));
        // The copy keeps the sign entry that addSign put in, so only the value of b differs, and
        // verification must fail.
        Map<String, Object> changed = new HashMap<>(params);
        changed.put("b", "3");

        // Keys come out sorted and joined with & as key=value, whatever the map order.
        assertEquals("a=1&b=2", SignUtils.buildSignContent(new HashMap<>(Map.of("b", "2", "a", "1"))));
        assertTrue(SignUtils.verifySign(params, KEYS.get("publicKey")));
        assertFalse(SignUtils.verifySign(changed, KEYS.get("publicKey")));
    }
}
