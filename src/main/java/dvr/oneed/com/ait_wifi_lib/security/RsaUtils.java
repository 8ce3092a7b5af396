/*
 * RSA helpers that pass keys, signatures and ciphertexts around as lowercase hex strings.
 * generateKeys makes a 2048-bit pair, sign and verify apply SHA256withRSA to the UTF-8 bytes of a
 * string, and the encrypt/decrypt pair uses PKCS#1 v1.5 padding. Each operation decodes its hex
 * key with hexToBytes into an X.509 public or PKCS#8 private key spec, so keys from generateKeys
 * can be passed straight back in. Errors are caught and printed; the string methods then return
 * null, and verify returns false. SignUtils builds on sign and verify.
 */
package dvr.oneed.com.ait_wifi_lib.security;

import dvr.oneed.com.ait_wifi_lib.util.LogUtils;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class RsaUtils {

    public static Map<String,String> generateKeys(){
        KeyPairGenerator keyPairGenerator = null;
        try
        {

            Map<String,String> keys = new HashMap<String,String>();
            keyPairGenerator = KeyPairGenerator.getInstance("RSA");
            // 2048 bits gives a 256-byte modulus, so each signature and ciphertext comes out as
            // 512 hex characters.
            keyPairGenerator.initialize(2048);
            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            // getEncoded gives X.509 bytes for the public key and PKCS#8 bytes for the private
            // key. This is why sign and decrypt use PKCS8EncodedKeySpec, while verify and encrypt
            // use X509EncodedKeySpec.
            String publicKey = bytesToHex(keyPair.getPublic().getEncoded());
            String privateKey = bytesToHex(keyPair.getPrivate().getEncoded());
            keys.put("publicKey", publicKey);
            keys.put("privateKey", privateKey);
            return keys;
        } catch (Exception e)
        {
            e.printStackTrace();

        }
        return null;
    }




    /*** 使用私钥进行签名
     * @param content 待签名内容
     * @param privateKey 私钥
     */
    public static String sign(String content, String privateKey)
    {
        String charset = "UTF-8";
        String algorithm = "SHA256WithRSA";
        try
        {
            // A private key that is not hex of even length becomes an empty array here;
            // generatePrivate then throws, and the method returns null.
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(hexToBytes(privateKey));
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);

            java.security.Signature signature = java.security.Signature.getInstance(algorithm);

            signature.initSign(priKey);
            signature.update(content.getBytes(charset));

            byte[] signed = signature.sign();
            return bytesToHex(signed);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**验签
     * @param content 待验签内容
     * @param sign 签名内容
     * @param publicKey 公钥
     */
    public static boolean verify(String content, String sign, String publicKey)
    {
        String charset = "UTF-8";
        String algorithm = "SHA256WithRSA";
        try
        {
            java.security.Signature signature = java.security.Signature
                    .getInstance(algorithm);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(hexToBytes(publicKey)));
            signature.initVerify(pubKey);
            signature.update(content.getBytes(charset));
            // Any parse or crypto error, including a badly formed hex signature, ends in the catch
            // and gives false instead of an exception.
            return signature.verify(hexToBytes(sign));

        }catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    /**使用公钥加密
     */
    public static String encryptWithPublicKey(String content, String publicKey)
    {
        String algorithm = "RSA/ECB/PKCS1Padding";
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(hexToBytes(publicKey)));
            // 加密
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // With PKCS#1 v1.5 padding, a 2048-bit key takes at most 245 bytes of plaintext (256
            // minus 11). Longer UTF-8 content makes doFinal throw, and the method returns null.
            byte[] result = cipher.doFinal(content.getBytes("UTF-8"));
            return bytesToHex(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**使用私钥解密
     */
    public static String decryptWithPrivateKey(String content, String privateKey)
    {
        String algorithm = "RSA/ECB/PKCS1Padding";
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(hexToBytes(privateKey));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privKey = keyFactory.generatePrivate(priPKCS8);
            // 解密
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, privKey);
            byte[] result = cipher.doFinal(hexToBytes(content));
            // The decrypted bytes are read back as UTF-8, matching how encryptWithPublicKey
            // encoded the plaintext.
            return new String(result, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /*** byte[]数组转16进制字符串的形式
     */
    public static String bytesToHex(byte[] src)
    {
        // A null array gives the four-letter text "null", not a null reference.
        if(src == null){
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<src.length;i++){
            // Masking with 0xFF turns a signed byte into 0–255, and values below 16 get a leading
            // zero so that every byte takes two characters: byte 10 becomes "0a", and byte -1
            // becomes "ff".
            if((src[i] & 0xFF)<16){
                sb.append("0");
            }
            sb.append(Integer.toString(src[i] & 0xFF, 16));
        }
        return sb.toString();
    }

    /**16进制字符串转byte[]数组
     */
    public static byte[] hexToBytes(String src) {
        // Null or odd-length input returns an empty array instead of throwing; characters that are
        // not hex still make parseInt throw.
        if (src == null || (src.length() % 2) != 0) {
            return new byte[0];
        }
        byte[] dest = new byte[src.length() / 2];
        for (int i = 0; i < dest.length; i++) {
            String svalue = src.substring(2 * i, 2 * i + 2);
            // parseInt accepts both letter cases, so "FF" and "ff" both give 255, which the cast
            // stores as byte -1.
            int value = Integer.parseInt(svalue, 16);
            dest[i] = (byte) value;
        }
        return dest;
    }


    /**
     * Prints a newly generated key pair through LogUtils.
     */
    public static void main(String[] args)
    {
        // 生成密钥对
        Map<String,String> keys = generateKeys();
        LogUtils.d(keys.get("publicKey"));
        LogUtils.d(keys.get("privateKey"));
    }

}
