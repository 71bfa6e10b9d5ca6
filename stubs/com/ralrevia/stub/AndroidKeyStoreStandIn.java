package com.ralrevia.stub;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which the Robolectric host lacks. It
 * keeps secret keys in memory under their alias and makes AES keys for a KeyGenParameterSpec from
 * the JDK's SecureRandom; the JDK's own AES/GCM cipher then uses them. The start command and the
 * tests install it; the app does not.
 */
public final class AndroidKeyStoreStandIn extends Provider {
  private static final String NAME = "AndroidKeyStore";
  /**
   * Keys live only in this provider object, so they vanish when it is dropped or the process ends,
   * unlike Android's keystore, which keeps them on the device.
   */
  private final Map<String, Key> keys = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super(NAME, "1.0", "In-memory stand-in for Android's keystore");
    putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Store(); }
    });
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Generator(); }
    });
  }

  public static void install() {
    if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreStandIn());
  }

  public static void remove() { Security.removeProvider(NAME); }

  private final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    /**
     * Storing does nothing here, whereas Android's keystore throws UnsupportedOperationException
     * when asked to write itself to a stream.
     */
    @Override public void engineStore(OutputStream stream, char[] password) { }
    @Override public void engineLoad(InputStream stream, char[] password) { }
  }

  private final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required.");
    }

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      spec = (KeyGenParameterSpec) params;
      if (random != null) this.random = random;
    }

    @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }

    @Override protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("Not initialised");
      byte[] material = new byte[spec.getKeySize() > 0 ? spec.getKeySize() / 8 : 32];
      random.nextBytes(material);
      // This key's bytes can be read through getEncoded, unlike an Android keystore key, which
      // returns null there; the spec's purposes, modes and auth rules are never enforced.
      SecretKey key = new SecretKeySpec(material, "AES");
      keys.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}
