/*
 * Runs the flow with the est profile and types a password into the enrollment dialog. A correct
 * password must give a certificate signed by the server CA, with the expected subject, and an
 * issue line in the server log. A wrong password must give a logged 401, the certificate failure
 * message and nothing installed.
 */
package com.cisco.cpm.spw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.Test;

import standin.device.Phone;

/** Enrollment over EST through the native estwrap, with the password the user types. */
public class EstEnrollmentTest extends FlowTestBase {

    private Phone enrollWith(String password) throws Exception {
        Phone phone = launch(profile("est"));
        phone.tap("Start");
        phone.tap("Proceed");
        phone.tap("Connect");
        // The password is typed into the dialog that follows Connect, and OK submits it.
        phone.type(password);
        phone.tap("OK");
        return phone;
    }

    @Test
    public void typedPasswordEnrollsCertificateSignedByTheCa() throws Exception {
        Phone phone = enrollWith("secret");
        assertTrue(phone.waitFor(() -> !phone.installed.isEmpty(), Phone.WAIT_MS));
        X509Certificate cert = parameter().getSPWWifiConfig().getCertInfo("EAP_Certificate_Template").getCert();
        // verify() throws if the CA key did not sign the certificate, which fails the test.
        cert.verify(ise.caCert().getPublicKey());
        assertEquals("C=US,O=Example Corp,OU=Engineering,CN=employee1", cert.getSubjectX500Principal().getName());
        assertTrue(ise.log().toString(), ise.log().stream().anyMatch(l -> l.contains("est: simpleenroll user employee1: issued")));
    }

    @Test
    public void wrongPasswordShowsCertGenFailed() throws Exception {
        Phone phone = enrollWith("wrong");
        assertTrue(phone.waitForText("Unable to get a certificate from the server."));
        List<String> log = ise.log();
        assertTrue(log.toString(), log.stream().anyMatch(l -> l.contains("est: simpleenroll 401 user employee1")));
        assertTrue(phone.installed.isEmpty());
    }
}
