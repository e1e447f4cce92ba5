/*
 * Checks that the jar holding this class and the jar holding BouncyCastle's ECIESKeyEncapsulation
 * are signed by a certificate from a caller-supplied BKS trust store, then that listed native
 * libraries match expected SHA-256 hashes. verify is the entry point: it validates the params,
 * honours the disable flag, and turns a false result from verifyCodeIntegrity or verifyLibraries
 * into a GenericCryptoException. The nested JarSignatureChecker checks one code-source jar each,
 * while library paths are resolved through RDMCipherNative. A successful jar check and the loaded
 * trust certificate are cached in static fields, so later calls skip the jar work.
 */
package app.keystore;

import com.soldevia.rdm.security.impl.RDMCipherNative;
import com.soldevia.rdm.security.impl.CryptoHelper;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CodeSignatureVerifierParams;
import com.soldevia.rdm.security.models.LibraryInfo;

import app.crypto.error.CryptoException;
import app.crypto.error.GenericCryptoException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bouncycastle.crypto.kems.ECIESKeyEncapsulation;
import org.bouncycastle.util.encoders.Base64;

public class CodeSignatureVerifier implements app.crypto.api.CodeSignatureVerifier {

    private static final Map<URL, List<URL>> originalLibraryUrls = new HashMap<URL, List<URL>>();
    private static final Map<String, String> libraryPaths = new HashMap<String, String>();
    private static final Map<String, String> libraryFiles = new HashMap<String, String>();

    /**
     * Returns the file at absolutePath only when it can be read, otherwise null, which
     * verifyLibraries reports as a missing library.
     */
    private static File findFile(String name, String absolutePath) {

        File librayFile = new File(absolutePath);

        return librayFile.canRead() ? librayFile : null;

    }


    /**
     * Derives a substring from the key returned by RDMCipherNative.getCertPinKey through
     * decodeSecret with two hash rounds, one sha512 call followed by one sha256 call.
     * readTrustCertificate calls it as getCertPin(14, 23), taking the 23 characters at indices 14
     * to 36 of the Base64 hash text.
     */
    private static String getCertPin(int startIndex, int size) throws CryptoException {

        return decodeSecret(RDMCipherNative.getCertPinKey(), 2, startIndex, size);
    }


    /**
     * Derives a secret by hashing the encoded input and taking a part of the Base64 encoded hash.
     *
     * @param inputString   the encoded secret string
     * @param hashIteration hash iteration
     * @param startIndex    secret starts from this index
     * @param size          size of secret string
     * @return secret key
     * @throws CryptoException
     */

    private static String decodeSecret(String inputString, int hashIteration, int startIndex, int size)
            throws CryptoException {

        CryptoHelper encryptor = new CryptoHelper();

        // The input is Base64 text; its decoded bytes are rewritten as a hex string, so the halves
        // swapped below are halves of that hex text.
        String hexString = SecurityUtils.toHex(Base64.decode(inputString.getBytes()));

        int mid = hexString.length() / 2; //get the middle of the String
        // mid rounds down, so for odd lengths the second part is one character longer; for "abcde"
        // mid is 2, the parts are "ab" and "cde", and secret becomes "cdeab".
        String[] parts = {hexString.substring(0, mid), hexString.substring(mid)};

        String secret = parts[1] + parts[0];

        // The sha512 call counts as the first round, so hashIteration is reduced once here; with
        // hashIteration 2 the loop below runs once, with 4 it runs three times, and with 1 only
        // sha512 is applied.
        hashIteration--;
        byte[] hashed = encryptor.sha512(secret.getBytes());

        while (hashIteration-- > 0) {
            hashed = encryptor.sha256(hashed);
        }

        String hash = new String(Base64.encode(hashed));

        // substring throws StringIndexOutOfBoundsException when startIndex + size exceeds the
        // length of the Base64 hash text.
        return hash.substring(startIndex, startIndex + size);
    }


    /**
     * For a 32-byte SHA-256 digest from digestFile the result is always 44 characters, ending in
     * one padding character.
     */
    private static String encodeBase64(byte[] sha256) {
        return new String(Base64.encode(sha256));

    }


    /**
     * Returns exactly two URLs, in order: the code source of this class and that of
     * ECIESKeyEncapsulation, so both the verifier's own jar and the BouncyCastle jar are checked.
     * Each lookup runs in doPrivileged so that, under a security manager, callers' permissions are
     * not checked for getProtectionDomain. A location can be null, which verifyCodeIntegrity
     * treats as failure; if both classes come from one jar it is verified twice.
     */
    private static List<URL> getCodeSourceLocations() {
        List<URL> urls = new ArrayList<URL>();

        URL location = java.security.AccessController.doPrivileged(new PrivilegedAction<URL>() {
            public URL getLocation() {
                return CodeSignatureVerifier.class.getProtectionDomain().getCodeSource().getLocation();
            }

            @Override
            public URL run() {
                return getLocation();
            }
        });

        URL locationAlgo = java.security.AccessController.doPrivileged(new PrivilegedAction<URL>() {
            public URL getLocation() {
                return ECIESKeyEncapsulation.class.getProtectionDomain().getCodeSource().getLocation();
            }

            @Override
            public URL run() {
                return getLocation();
            }
        });

        urls.add(location);
        urls.add(locationAlgo);

        return urls;
    }


    /**
     * Resolves file paths for all libraries in one RDMCipherNative.getLibraryFilePaths call. Names
     * are sent Base64-encoded and comma-separated, and the reply is read as entries "name-path",
     * both Base64, each followed by a comma; standard Base64 uses neither ',' nor '-', so the
     * splits never cut inside a value. For a reply "N1-P1,N2-P2," the map gets decoded N1 to
     * decoded P1 and decoded N2 to decoded P2. An empty or null set returns null without calling
     * the native code.
     */
    private Map<String, String> parseLibraryPaths(Set<LibraryInfo> librariesInfo) throws GenericCryptoException {

        if (librariesInfo == null || librariesInfo.size() == 0)
            return null;

        String libraryNameList = "";

        for (LibraryInfo libraryInfo : librariesInfo) {
            if (!libraryNameList.isEmpty())
                libraryNameList += ",";

            String name = libraryInfo.getLibraryName();

            libraryNameList += new String(Base64.encode(name.getBytes()));

        }

        String libPathList = RDMCipherNative.getLibraryFilePaths(libraryNameList);
        // Drops the reply's final character, the trailing separator, so the reply must be at least
        // one character long.
        libPathList = libPathList.substring(0, libPathList.length() - 1);

        Map<String, String> paths = new HashMap<String, String>();

        String[] libraryPathEntries = libPathList.split(",");
        for (int k = 0; k < libraryPathEntries.length; k++) {

            String[] nameAndPath = libraryPathEntries[k].split("-");

            String name = nameAndPath[0];

            String path = null;

            // An entry with no '-' or more than one fails here with the decoded library name; so
            // does "N1-", because split drops the trailing empty string and leaves length 1.
            if (nameAndPath.length != 2)
                throw new GenericCryptoException("Could not find library path for library " + new String(Base64.decode(name)));
            else
                path = nameAndPath[1];


            if (path == null || path.isEmpty())
                throw new GenericCryptoException("Could not find library path for library " + new String(Base64.decode(name)));

            // Both sides are decoded back to plain strings, so the map is keyed by the same
            // library name that verifyLibraries looks up.
            paths.put(new String(Base64.decode(name)), new String(Base64.decode(path)));
        }


        return paths;
    }


    /**
     * Adds each LibraryInfo from the params whose name is not already present, comparing by
     * getLibraryName rather than equals, so of two entries sharing a name only the first one
     * iterated is kept. Null params or a null info set leave the set unchanged.
     */
    private void collectLibraries(Set<LibraryInfo> collectedNativeLibs,
                                  CodeSignatureVerifierParams codeSignatureVerifierParams) {
        if (codeSignatureVerifierParams == null || codeSignatureVerifierParams.getLibraryInfos() == null)
            return;

        Set<LibraryInfo> libraryInfos = codeSignatureVerifierParams.getLibraryInfos();


        for (LibraryInfo libInfo : libraryInfos) {
            String libName = libInfo.getLibraryName();

            boolean exists = false;

            for (LibraryInfo collectedLib : collectedNativeLibs) {
                if (collectedLib.getLibraryName().equals(libName)) {
                    exists = true;
                }
            }

            if (!exists)
                collectedNativeLibs.add(libInfo);
        }
    }


    /**
     * Passes only if the Base64 SHA-256 of the file, followed for names containing ".so" by the
     * Base64 SHA-256 of the companion file at the same path plus ".sig.sha2", appears verbatim in
     * hashes. A plain file therefore needs a 44-character entry and a ".so" file an 88-character
     * one: libx.so with digests D1 and D2 must list Base64(D1) + Base64(D2). A missing companion
     * or any digest failure returns false.
     */
    private boolean verifyLibrary(File libraryFile, List<String> hashes) {

        byte[] sha256 = digestFile(libraryFile);
        if (sha256 == null)
            return false;

        String libHash = encodeBase64(sha256);

        // contains also matches names such as "libx.so.1", so such versioned files need a
        // companion file too.
        if (libraryFile.getName().contains(".so")) {

            String libSigPath = libraryFile.getAbsolutePath() + ".sig.sha2";
            File libSigFile = new File(libSigPath);

            if (!libSigFile.exists()) {
                SecurityUtils.logInfo("Library file doesn't exist : " + libraryFile);
                return false;
            }

            sha256 = digestFile(libSigFile);
            if (sha256 == null)
                return false;

            libHash += encodeBase64(sha256);
        }


        // The comparison is exact, so the order of the two parts and their padding must match the
        // listed entry.
        if (hashes.contains(libHash))
            return true;

        SecurityUtils.logInfo("Library signature verification failed : " + libraryFile);

        return false;
    }

    /**
     * Streams the file through SHA-256 in 4096-byte chunks; any exception, such as a missing or
     * unreadable file, is printed and yields null, which callers treat as a failed check.
     * try-with-resources closes the stream on both paths.
     */
    private static byte[] digestFile(File file) {

        try (InputStream is = new FileInputStream(file)) {
            byte[] bytes = new byte[4096];
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            int read;

            // read returns -1 at end of stream, ending the loop; only the bytes read in each pass
            // are fed to the digest.
            while ((read = is.read(bytes)) > 0) {
                md.update(bytes, 0, read);

            }

            return md.digest();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }


    /**
     * Process-wide flag set only after every code source passes; once true, verifyCodeIntegrity
     * returns immediately for any params, including ones with a different trust store.
     */
    private static boolean verified = false;

    /**
     * Loaded on the first attempt that reaches it and kept even if a later jar check fails, so a
     * later call with another trust store still uses this certificate.
     */
    private static X509Certificate trustCertificate = null;

    /**
     * Synchronized on the class so concurrent first calls cannot load the certificate or set
     * verified at the same time. A null location or any exception, including the SecurityException
     * that verifyCertificate throws for an unsigned or foreign jar, returns false and leaves
     * verified false, so the next call repeats the whole check.
     */
    public final static synchronized boolean verifyCodeIntegrity(CodeSignatureVerifierParams codeSignatureVerifierParams) {

        if (verified) {
            return true;
        }

        List<URL> codeSourceLocationList = getCodeSourceLocations();


        for (URL codeSourceLocation : codeSourceLocationList) {

            if (codeSourceLocation == null) {
                return false;
            }

            // verify the code sources
            JarSignatureChecker checker = new JarSignatureChecker(codeSourceLocation);

            try {
                if (trustCertificate == null) {
                    // Loading waits until a non-null location has been seen, and an exception
                    // here, such as a wrong store password, also ends in false.
                    trustCertificate = loadTrustCertificate(codeSignatureVerifierParams);
                }
                checker.verifyCertificate(trustCertificate);
            } catch (Exception e) {
                return false;
            }
        }

        verified = true;

        return true;

    }

    private static X509Certificate loadTrustCertificate(CodeSignatureVerifierParams codeSignatureVerifierParams)
            throws CryptoException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // The caller stores the returned certificate in trustCertificate, so this read normally
        // happens once per process.
        return readTrustCertificate(codeSignatureVerifierParams);

    }


    private static X509Certificate readTrustCertificate(CodeSignatureVerifierParams codeSignatureVerifierParams)
            throws CryptoException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // KeyStore.getInstance throws KeyStoreException when no registered provider offers the BKS
        // type.
        KeyStore trustStore = KeyStore.getInstance("BKS");

        InputStream trustStoreStream;

        String trustStoreStr = codeSignatureVerifierParams.getTrustStore();

        SecurityUtils.logInfo("Using outside sdk trustStore");
        trustStoreStream = new ByteArrayInputStream(Base64.decode(trustStoreStr.getBytes()));

        // The password is derived, not passed in: getCertPin(14, 23) yields a 23-character string,
        // and load throws IOException if it does not match the store.
        String trustStorePass = getCertPin(14, 23);

        trustStore.load(trustStoreStream, trustStorePass.toCharArray());

        // A missing "rd_service" alias yields null and the CryptoException below; the cast throws
        // ClassCastException if the entry is not an X509Certificate.
        X509Certificate trustCertificate = (X509Certificate) trustStore.getCertificate("rd_service");

        trustStoreStream.close();

        if (trustCertificate == null) {
            SecurityUtils.logInfo("Code sign trust cert not found");
            throw new CryptoException("Code sign trust cert not found");
        }

        return trustCertificate;

    }


    /**
     * Gathers the libraries to check, resolves their paths in one call, then requires every file
     * to be readable and to match its hashes, returning false at the first failure. With no
     * libraries listed the loop never runs and the result is true, so the null map from
     * parseLibraryPaths is never read.
     */
    private boolean verifyLibraries(CodeSignatureVerifierParams codeSignatureVerifierParams) throws GenericCryptoException {

        Set<LibraryInfo> librariesInfo = new HashSet<LibraryInfo>();


        collectLibraries(librariesInfo, codeSignatureVerifierParams);  // libraries which needs to be validated

        Map<String, String> paths = parseLibraryPaths(librariesInfo);

        for (LibraryInfo libraryInfo : librariesInfo) {
            String libraryName = libraryInfo.getLibraryName();

            File libraryFile = findFile(libraryName, paths.get(libraryName));
            if (libraryFile == null) {
                SecurityUtils.logInfo("could not find " + libraryName + " file");
                return false;
            }

            if (!verifyLibrary(libraryFile, libraryInfo.getLibraryHashes())) {
                return false;
            }

        }

        return true;
    }


    /**
     * The order matters: the params are checked for null before the disable flag is read, the
     * disable flag skips every check including the trust-store test, and libraries are checked
     * only after the jars pass. A GenericCryptoException from parseLibraryPaths passes through
     * unchanged.
     */
    @Override
    public void verify(CodeSignatureVerifierParams codeSignatureVerifierParams) throws GenericCryptoException {

        if (codeSignatureVerifierParams == null)
            throw new GenericCryptoException("CodeSignatureVerifierParams cannot be null");

        if (codeSignatureVerifierParams.getDisableCodeSignatureVerification()) {
            SecurityUtils.logInfo("Code integrity Checking is disabled");
            return;
        }


        if (codeSignatureVerifierParams.getTrustStore() == null) {
            throw new GenericCryptoException("CodeSignatureVerifierParams TrustStore cannot be null");
        }

        boolean isCodeIntegrityOkay = verifyCodeIntegrity(codeSignatureVerifierParams);

        SecurityUtils.logInfo("Code integrity Checking " + isCodeIntegrityOkay);

        if (!isCodeIntegrityOkay)
            throw new GenericCryptoException("Code integrity check failed");


        boolean isNativeLibsIntegrityCheckOkay = verifyLibraries(codeSignatureVerifierParams);

        SecurityUtils.logInfo("Library integrity Checking " + isNativeLibsIntegrityCheckOkay);

        if (!isNativeLibsIntegrityCheckOkay)
            throw new GenericCryptoException("Libraries integrity check failed");

    }



    /**
     * Verifies the signatures of one jar identified by its code-source URL; the JarFile is opened
     * on the first verifyCertificate call and reused by later calls on the same checker.
     */
    static class JarSignatureChecker {

        private URL codeSourceUrl = null;
        private JarFile jarFile = null;


        JarSignatureChecker(URL codeSourceUrl) {
            this.codeSourceUrl = codeSourceUrl;
        }

        /**
         * Turns the code source location into a jar: URL if needed, stores it
         * and opens the jar file it points to without caching.
         *
         * @param codeSourceUrl URL of the code source
         * @return a handle for the jar file
         * @throws MalformedURLException, PrivilegedActionException
         */
        private JarFile openJarFile(URL codeSourceUrl) throws MalformedURLException, PrivilegedActionException {
            JarFile tempJarFile = null;

            // A plain location such as "file:/x/lib.jar" becomes "jar:file:/x/lib.jar!/", the form
            // that opens a JarURLConnection on the whole archive. The field is rewritten so the
            // action below reads the converted URL.
            if (!codeSourceUrl.getProtocol().equalsIgnoreCase("jar"))
                this.codeSourceUrl = new URL("jar:" + codeSourceUrl.toString() + "!/");
            else
                this.codeSourceUrl = codeSourceUrl;

            // An IOException thrown inside run reaches the caller wrapped in
            // PrivilegedActionException.
            tempJarFile = (JarFile) java.security.AccessController.doPrivileged
                    (new java.security.PrivilegedExceptionAction() {
                        public Object run() throws IOException {
                            JarURLConnection jarConn =
                                    (JarURLConnection) JarSignatureChecker.this.codeSourceUrl.openConnection();
                            // With caching off the connection returns its own JarFile rather than
                            // one shared through the URL cache, so this checker alone holds it.
                            jarConn.setUseCaches(false);
                            return jarConn.getJarFile();
                        }
                    });

            return tempJarFile;
        }

        /**
         * Returns the certificate chain of a single signer that starts at the
         * given index, or null if the index is past the end of the input.
         *
         * @param certChain the input certificate chain
         * @param index     the offset into the input chain. Allows us to resume extraction
         *                  after the return of an earlier call to the same method.
         */
        private static X509Certificate[] extractCertChain(Certificate[] certChain, int index) {
            int startIndex;
            int endIndex;
            X509Certificate[] newChain;

            // Returning null once index passes the last certificate is what ends the signer loop
            // in verifyCertificate.
            if (index > certChain.length - 1)
                return null;

            startIndex = index;

            // locate the end of the certificate chain (corresponding to
            // a single signer)
            int i;
            // Example: for [A, B, C] where B's subject equals A's issuer but C's subject differs
            // from B's issuer, the call with index 0 stops at i = 1 and returns [A, B]; the call
            // with index 2 has no pair to compare and returns [C].
            for (i = startIndex; i < certChain.length - 1; i++) {
                // does the subject of the next cert match the issuer of this cert?
                X509Certificate x509Cert = (X509Certificate) certChain[i + 1];
                if (!x509Cert.getSubjectDN().equals(
                        ((X509Certificate) certChain[i]).getIssuerDN())) {
                    // issuer/subject mismatch, so certChain[i] must be
                    // at the end of a particular chain
                    endIndex = i;
                    // offset of the copied element from startIndex
                    int count = -1;
                    newChain = new X509Certificate[endIndex - startIndex + 1];
                    for (int j = 0; j < newChain.length; j++) {

                        // count starts at -1 and is pre-incremented, so element j is
                        // certChain[startIndex + j], the same copy as the loop below.
                        newChain[j] = (X509Certificate) certChain[startIndex + ++count];

                    }
                    return newChain;
                }
            }

            // We don't have an issuer/subject mismatch, so the chain
            // runs to the end of the input.
            newChain = new X509Certificate[i - startIndex + 1];

            // Without a mismatch the loop leaves i at certChain.length - 1, so this copies from
            // startIndex through the last certificate.
            for (int j = 0; j < newChain.length; j++) {
                newChain[j] = (X509Certificate) certChain[startIndex + j];
            }
            return newChain;
        }


        /**
         * Verifies that every entry of the jar file outside META-INF is signed
         * by the given certificate.
         *
         * @param cert the trusted signer certificate
         * @throws SecurityException if the jar file is unsigned or signed by someone else
         */
        public void verifyCertificate(X509Certificate cert) {
            Enumeration<JarEntry> e = null;
            Vector<JarEntry> entriesVec = new Vector<JarEntry>();
            byte[] buffer = new byte[8192];

            // A null trusted certificate is rejected before the jar is opened.
            if (cert == null)
                throw new SecurityException("Provider certificate is invalid");

            try {
                // Any failure to build the URL or open the jar is rethrown as a SecurityException
                // carrying the original cause, since the method declares no checked exceptions.
                if (jarFile == null)
                    jarFile = openJarFile(codeSourceUrl);
            } catch (Exception ex) {
                SecurityException se = new SecurityException();
                se.initCause(ex);
                throw se;
            }

            try {
                // A jar without a manifest carries no signature data, so it is rejected at once.
                if (jarFile.getManifest() == null)
                    throw new SecurityException("The provider is not signed");

                // Ensure that the jar file entries are properly signed. This
                // requires reading each JarFile entry once. As we do, add all the
                // entries to a Vector so that we can check their certificates afterwards.
                e = jarFile.entries();
                while (e.hasMoreElements()) {
                    JarEntry je = e.nextElement();

                    // If the entry is a directory, skip the certificate check
                    if (je.isDirectory())
                        continue;
                    // get the entry and its input stream so that JarFile will
                    // verify the signatures
                    entriesVec.addElement(je);
                    // getCertificates returns an entry's signers only after its stream has been
                    // read to the end, so without this full read every entry would look unsigned
                    // in the second pass.
                    InputStream is = jarFile.getInputStream(je);
                    while ((is.read(buffer, 0, buffer.length)) != -1) {
                        // we just read. this will throw a SecurityException if the
                        // signature does not match the signature that was given in the
                        // manifest
                    }
                    is.close();
                }

                // make sure every entry is signed by the trusted certificate
                Enumeration entries = entriesVec.elements();
                // Second pass over the kept entries: each one fails unless it is exempt or some
                // signer chain on it matches cert.
                while (entries.hasMoreElements()) {
                    JarEntry je = (JarEntry) entries.nextElement();
                    // A SecurityException has already been thrown if the signature is
                    // invalid, so we just make sure the certificates match.
                    Certificate certificateArray[] = je.getCertificates();
                    boolean isEntrySigned = false;
                    // ensure that every file is signed. The only exception is for files
                    // in the META-INF directory.
                    if ((certificateArray == null) || (certificateArray.length == 0)) {
                        if (!je.getName().startsWith("META-INF")) {
                            throw new SecurityException("The provider has unsigned class files.");
                        }
                    } else {
                        int chainIndex = 0;
                        // signatures exist. Iterate through the signer chains to see if
                        // one of them belongs to the trusted certificate.
                        X509Certificate[] certChain;
                        // Each pass takes the next signer's chain; adding that chain's length to
                        // chainIndex reaches the following signer, and null after the last one
                        // ends the loop.
                        while ((certChain = extractCertChain(certificateArray,
                                chainIndex)) != null) {

                            // the trusted certificate may be the first cert of the chain, or the
                            // second when it issued the first
                            if (certChain.length > 1 && certChain[1].equals(cert) && isIssuedBy(certChain[0], cert)
                                    || certChain[0].equals(cert)) {
                                isEntrySigned = true;
                                break;
                            }
                            chainIndex = chainIndex + certChain.length;
                        }

                        // no signer chain of this entry matches the trusted certificate
                        if (!isEntrySigned) {
                            throw new SecurityException("The provider is not signed by a trusted signer");
                        }
                    }
                }
            } catch (IOException ex) {
                // I/O errors are passed on unchanged although the method declares none
                throw sneakyThrow(ex);
            }

        }


        /**
         * True only if signer's signature verifies with issuer's public key; any
         * GeneralSecurityException, such as a bad signature or an unsupported algorithm, gives
         * false instead of an exception.
         */
        private static boolean isIssuedBy(X509Certificate signer, X509Certificate issuer) {
            try {
                signer.verify(issuer.getPublicKey());
                return true;
            } catch (GeneralSecurityException ex) {
                return false;
            }
        }

        /**
         * Closes the jar when the checker is garbage collected; nothing else in the checker closes
         * it.
         */
        @Override
        protected void finalize() throws IOException {

            jarFile.close();
        }

        /**
         * At a call site that declares no checked exceptions, T is inferred as RuntimeException
         * and the cast is erased, so the checked IOException is thrown unchanged without being
         * declared. The RuntimeException return type only lets callers write throw
         * sneakyThrow(...); the method never returns.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
