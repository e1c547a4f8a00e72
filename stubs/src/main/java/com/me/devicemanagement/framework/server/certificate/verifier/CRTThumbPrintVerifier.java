/* Stand-in for the host server's CRTThumbPrintVerifier: checks signed content (CMS/PKCS#7 SignedData, DER) with
 * BouncyCastle. It is accepted only when it carries content, every signature verifies against the signer certificate
 * inside it, and a signer certificate's SHA-256 thumbprint is the expected one; anything else is refused. */
package com.me.devicemanagement.framework.server.certificate.verifier;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HexFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;

public class CRTThumbPrintVerifier {

    private static final Logger logger = Logger.getLogger(CRTThumbPrintVerifier.class.getName());

    /** True when the content is validly signed and a signer's certificate has the SHA-256 thumbprint (hex). */
    @SuppressWarnings("unchecked")
    public boolean verify(byte[] signedContent, String sha256Thumbprint) {
        if (signedContent == null || signedContent.length == 0 || sha256Thumbprint == null) {
            return false;
        }
        byte[] expected = HexFormat.of().parseHex(sha256Thumbprint.replaceAll("[\\s:]", "").toLowerCase());
        CMSSignedData signedData;
        try {
            signedData = new CMSSignedData(signedContent);
        } catch (CMSException | RuntimeException ex) {
            logger.log(Level.WARNING, "Content is not CMS signed data", ex);
            return false;
        }
        if (signedData.getSignedContent() == null) {
            logger.log(Level.WARNING, "Signed data carries no content");
            return false;
        }
        Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
        if (signers.isEmpty()) {
            return false;
        }
        Store<X509CertificateHolder> certificates = signedData.getCertificates();
        boolean thumbprintMatched = false;
        for (SignerInformation signer : signers) {
            Collection<X509CertificateHolder> matches = certificates.getMatches(signer.getSID());
            if (matches.isEmpty()) {
                logger.log(Level.WARNING, "No certificate for signer {0}", signer.getSID());
                return false;
            }
            X509CertificateHolder holder = matches.iterator().next();
            try {
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
                if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
                    logger.log(Level.WARNING, "Signature of {0} does not verify", certificate.getSubjectX500Principal());
                    return false;
                }
                byte[] thumbprint = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
                if (MessageDigest.isEqual(thumbprint, expected)) {
                    thumbprintMatched = true;
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Signature check failed", ex);
                return false;
            }
        }
        if (!thumbprintMatched) {
            logger.log(Level.WARNING, "No signer certificate has the thumbprint {0}", sha256Thumbprint);
        }
        return thumbprintMatched;
    }

    /** The content inside the signed data (check it with verify first). */
    public byte[] getUNSignedContent(byte[] signedContent) throws CMSException {
        CMSSignedData signedData = new CMSSignedData(signedContent);
        if (signedData.getSignedContent() == null) {
            throw new CMSException("Signed data carries no content");
        }
        return (byte[]) signedData.getSignedContent().getContent();
    }
}
