/*
 * A CertificateException that also carries the X.509 chain it was built with.
 */
package com.cisco.cpm.exception;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class SPWCertificateException extends CertificateException {

    private static final long serialVersionUID              = 1L;

    /**
     * Stores the caller's array reference as given, without copying it.
     */
    X509Certificate[]       chain                           = null;

    public SPWCertificateException(X509Certificate[] chain) {
        this.chain = chain;
    }

    public X509Certificate[] getCertificateChain() {
        return this.chain;
    }

}
