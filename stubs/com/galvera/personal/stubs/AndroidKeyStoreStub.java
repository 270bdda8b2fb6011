/*
 * Stands in for the phone's "AndroidKeyStore" security provider, which Robolectric doesn't have:
 * AES keys made by its KeyGenerator from a KeyGenParameterSpec are kept in memory under the spec's
 * alias and handed out by its KeyStore. Install it with install() before the app runs.
 */
package com.galvera.personal.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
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

public final class AndroidKeyStoreStub extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStub() {
    super("AndroidKeyStore", "1.0", "AndroidKeyStore stand-in");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /** Replaces any earlier copy, which may come from another Robolectric sandbox's class loader. */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStub());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(SecureRandom random) { this.random = random; }
    @Override protected void engineInit(int size, SecureRandom random) { this.random = random; }

    /** The spec is android.security.keystore.KeyGenParameterSpec, read by reflection across class loaders. */
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      try {
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
      } catch (ReflectiveOperationException e) {
        throw new IllegalArgumentException(e);
      }
    }

    /**
     * Every key is 32 random bytes in a SecretKeySpec that getEncoded reveals, whatever the spec
     * asks. The platform's AndroidKeyStore hides key material (getEncoded gives null) and enforces
     * the spec's size and purposes.
     */
    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[32];
      random.nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      if (alias != null) KEYS.put(alias, key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    /**
     * Load and store do nothing in this stub: keys live only in this class's static map, not
     * across runs as on a phone.
     */
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }
}
