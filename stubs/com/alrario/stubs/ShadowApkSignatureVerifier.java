// Stand-in for Android's reading of an archive's signers, which Robolectric's framework can't do:
// the signer certificate of a v1 (jar) signed APK is read with the JDK's JarFile, which checks
// each entry against its signature. An unsigned or tampered archive gets the parser's error.
package com.alrario.stubs;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;
import android.util.apk.ApkSignatureVerifier;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ApkSignatureVerifier.class, isInAndroidSdk = false)
public class ShadowApkSignatureVerifier {
    /** The signing scheme a jarsigner-signed APK uses. */
    private static final int SIGNING_BLOCK_V1 = 1;
    private static final int INSTALL_PARSE_FAILED_NO_CERTIFICATES = -103;

    /**
     * The minSignatureSchemeVersion argument is ignored and only the v1 (jar) signature is read,
     * while Android also checks the v2, v3 and v4 schemes and rejects an archive signed below the
     * minimum.
     */
    @Implementation
    public static ParseResult<SigningDetails> verify(ParseInput input, String apkPath, int minSignatureSchemeVersion) {
        try {
            Signature signer = new Signature(signerCertificate(new File(apkPath)));
            return input.success(new SigningDetails(new Signature[]{signer}, SIGNING_BLOCK_V1));
        } catch (Exception error) {
            return input.error(INSTALL_PARSE_FAILED_NO_CERTIFICATES, "Failed to collect certificates from " + apkPath, error);
        }
    }

    /**
     * Unlike Android, where this call collects certificates without checking them, this stub
     * checks every entry in the same way as verify.
     */
    @Implementation
    public static ParseResult<SigningDetails> unsafeGetCertsWithoutVerification(ParseInput input, String apkPath, int minSignatureSchemeVersion) {
        return verify(input, apkPath, minSignatureSchemeVersion);
    }

    /**
     * The encoded certificate that signed every entry of the archive. Reading an entry to its end
     * is what makes JarFile check it against the signature.
     */
    public static byte[] signerCertificate(File apk) throws Exception {
        byte[] certificate = null;
        try (JarFile jar = new JarFile(apk, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) { /* verified while read */ }
                }
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null) throw new SecurityException(entry.getName() + " is not signed");
                // Only the first certificate of the first signer is kept, while Android collects
                // the certificates of every signer of a v1 archive.
                byte[] signer = signers[0].getSignerCertPath().getCertificates().get(0).getEncoded();
                if (certificate != null && !java.util.Arrays.equals(certificate, signer)) {
                    throw new SecurityException(entry.getName() + " has another signer");
                }
                certificate = signer;
            }
        }
        if (certificate == null) throw new SecurityException("no signed entries");
        return certificate;
    }
}
