// Stands in for SafetyNetClient (play-services-safetynet), a device service that a JVM under
// Robolectric does not have. attest() answers with a JWS made here, as the device would:
// its payload carries the nonce given (base64), the time, the app's package name and a passing
// verdict, and it is signed (RS256) with a key made for this answer, whose public half is in the
// header ("jwk"). The attestation server checks the nonce.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import org.json.JSONObject;

public class SafetyNetClient {
  private final Context context;

  SafetyNetClient(Context context) {
    this.context = context;
  }

  public Task<AttestationResponse> attest(byte[] nonce, String apiKey) {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      KeyPair keys = generator.generateKeyPair();
      RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
      JSONObject jwk = new JSONObject()
          .put("kty", "RSA")
          .put("n", base64Url(unsigned(publicKey.getModulus())))
          .put("e", base64Url(unsigned(publicKey.getPublicExponent())));
      JSONObject header = new JSONObject().put("alg", "RS256").put("jwk", jwk);
      JSONObject payload = new JSONObject()
          .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
          .put("timestampMs", System.currentTimeMillis())
          .put("apkPackageName", context.getPackageName())
          .put("ctsProfileMatch", true)
          .put("basicIntegrity", true);
      String signingInput = base64Url(header.toString().getBytes(StandardCharsets.UTF_8))
          + "." + base64Url(payload.toString().getBytes(StandardCharsets.UTF_8));
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(keys.getPrivate());
      signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
      return Tasks.forResult(
          new AttestationResponse(signingInput + "." + base64Url(signature.sign())));
    } catch (Exception e) {
      return Tasks.forException(e);
    }
  }

  private static String base64Url(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  /** The big-endian magnitude without the sign byte that BigInteger adds, as JWK wants. */
  private static byte[] unsigned(BigInteger value) {
    byte[] bytes = value.toByteArray();
    return bytes[0] == 0 && bytes.length > 1 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
  }

  public static class AttestationResponse {
    private final String jwsResult;

    AttestationResponse(String jwsResult) {
      this.jwsResult = jwsResult;
    }

    public String getJwsResult() {
      return jwsResult;
    }
  }
}
