/*
 * Builds a minimal self-signed X.509 v1 certificate with Bouncy Castle's ASN.1 classes and
 * installs it as the app package's signature in Robolectric's package manager. It returns the DER
 * bytes so that tests can compute the same key hash the app logs. The to-be-signed part is
 * generated first, then signed with SHA256withRSA using a fresh key, then wrapped with its
 * algorithm identifier and the signature bits.
 */
package gala360;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

/** Plays Android's part under Robolectric where Robolectric leaves it out. */
public final class AndroidHost {
    /**
     * Package whose signatures are replaced; tests also compare started component names against
     * it.
     */
    public static final String PACKAGE = "team.apollo.gala360unity";

    /** Gives the app's package a self-signed certificate, as installing a signed APK would. */
    public static byte[] signPackage() throws Exception {
        // A new key pair on each call gives each call a different certificate and therefore a
        // different hash.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=Gala360");
        // The same identifier goes into the to-be-signed part and into the outer sequence, as
        // X.509 requires the two to match.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date()));
        // Valid from now for one day: 86,400,000 ms.
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        tbs.setSignature(algorithm);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(certificate.getEncoded());
        // Certificate is SEQUENCE { tbsCertificate, signatureAlgorithm, signatureValue }, encoded
        // as DER.
        byte[] der = new DERSequence(new ASN1Encodable[]{certificate, algorithm, new DERBitString(signer.sign())}).getEncoded();
        // Overwrites the signatures of the package info that Robolectric keeps for PACKAGE, so
        // code reading the package's signatures sees exactly this one certificate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[]{new Signature(der)};
        return der;
    }
}
