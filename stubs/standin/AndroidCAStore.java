// Stand-in for Android's "AndroidCAStore" KeyStore, which the JVM under Robolectric lacks: a JCA
// provider whose store holds the certificates the user installed (aliases without "system:").
// The host part of a run registers it, and install() does what the user does after the agent
// opens KeyChain's install intent.
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidCAStore extends KeyStoreSpi {
    private static final Map<String, Certificate> USER_CERTIFICATES = new ConcurrentHashMap<>();

    /** Registers this class loader's provider in place of any earlier one. */
    public static void register() {
        Security.removeProvider("StandInAndroidCAStore");
        Provider provider = new Provider("StandInAndroidCAStore", "1.0", "Android user CA store stand-in") { };
        provider.put("KeyStore.AndroidCAStore", AndroidCAStore.class.getName());
        Security.addProvider(provider);
    }

    /** Installs a DER certificate as a user CA, as KeyChain's install screen would. */
    public static void install(byte[] der) throws Exception {
        Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        USER_CERTIFICATES.put("user:" + Integer.toHexString(certificate.hashCode()), certificate);
    }

    public static void clear() {
        USER_CERTIFICATES.clear();
    }

    @Override public Key engineGetKey(String alias, char[] password) { return null; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return USER_CERTIFICATES.get(alias); }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { USER_CERTIFICATES.put(alias, cert); }
    @Override public void engineDeleteEntry(String alias) { USER_CERTIFICATES.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(USER_CERTIFICATES.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return USER_CERTIFICATES.containsKey(alias); }
    @Override public int engineSize() { return USER_CERTIFICATES.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return false; }
    @Override public boolean engineIsCertificateEntry(String alias) { return USER_CERTIFICATES.containsKey(alias); }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { }
    @Override public void engineLoad(InputStream stream, char[] password) { }
}
