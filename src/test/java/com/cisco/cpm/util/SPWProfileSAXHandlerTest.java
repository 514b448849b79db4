/*
 * Checks how SPWProfileSAXHandler turns an SPWProfile XML string into an SPWWifiConfig. It covers
 * which connection settings are iterated, how cert template parameters are collected and keyed,
 * how the EST URL and proxy fields are read, and what main prints for a profile file. The
 * Robolectric runner lets ShadowLog capture what is logged under the SPW tag.
 */
package com.cisco.cpm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cisco.cpm.spw.SPWWifiConfig;
import com.cisco.cpm.spw.SPWWifiConfig.CertInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SPWProfileSAXHandlerTest {

    /**
     * A wired connection setting, placed between wireless ones to show that iteration skips it.
     */
    private static final String WIRED = "<ConnectionSetting><connectionType>wired</connectionType></ConnectionSetting>";

    /**
     * Wraps the body in an SPWProfile with a fixed UserID and parses it with a fresh handler.
     */
    private static SPWWifiConfig parse(String body) {
        return new SPWProfileSAXHandler().getSPWProfileObject("<SPWProfile><UserID>employee1</UserID>" + body + "</SPWProfile>");
    }

    /**
     * Builds a wireless connection setting with the given SSID, followed by extra raw XML.
     */
    private static String wireless(String ssid, String rest) {
        return "<ConnectionSetting><connectionType>wireless</connectionType><SSID>" + ssid + "</SSID>" + rest + "</ConnectionSetting>";
    }

    @Test
    public void iterationSkipsWiredSettingsAndCertTemplatesAreKeyedByTheRawId() {
        // Setting c uses lower- and upper-cased tags and the value Wireless, yet it is still
        // iterated, so tag names and the connection type match without regard to case.
        SPWWifiConfig config = parse(WIRED
                + wireless("a", "<EAPType>TLS</EAPType><certTemplateId>User-Cert_1</certTemplateId><keyType>EC</keyType>"
                        + "<curveType>P256</curveType><Subject>OU=Eng</Subject><ChallengePwd>pw</ChallengePwd>")
                + WIRED
                + wireless("b", "<certTemplateId>User-Cert_1</certTemplateId>")
                + "<connectionsetting><CONNECTIONTYPE>Wireless</CONNECTIONTYPE><ssid>c</ssid>"
                + "<certTemplateId>Other</certTemplateId><keySize>4096</keySize></connectionsetting>" + WIRED);
        // Iteration starts at the first wireless setting, and moveToNextConnectionSetting returns
        // false past the last one.
        assertTrue(config.startConnectionSettingIteration());
        assertEquals("a", config.getCurrentConnectionSetting().getSSID());
        assertTrue(config.moveToNextConnectionSetting());
        assertEquals("b", config.getCurrentConnectionSetting().getSSID());
        assertEquals("User-Cert_1", config.getCurrentConnectionSetting().getCertTemplateId());
        assertTrue(config.moveToNextConnectionSetting());
        assertEquals("c", config.getCurrentConnectionSetting().getSSID());
        assertFalse(config.moveToNextConnectionSetting());
        // True because setting a has EAPType TLS.
        assertTrue(config.hasTLS());

        // Lookup takes the id as written, while the CertInfo reports it with the hyphen and
        // underscore removed: User-Cert_1 becomes UserCert1.
        CertInfo user = config.getCertInfo("User-Cert_1");
        assertEquals("UserCert1", user.getCertTemplateId());
        assertEquals(CertInfo.KeyType.EC, user.getKeyType());
        assertEquals(CertInfo.CurveType.P256, user.getCurveType());
        assertEquals("OU=Eng", user.getSubject());
        assertEquals("pw", user.getChPwd());
        // The stripped form is not a lookup key.
        assertNull(config.getCertInfo("UserCert1"));
        // Other gets keySize 4096 from setting c.
        assertEquals(4096, config.getCertInfo("Other").getKeySize());
        // the repeated template is enrolled once: two cert infos in all
        assertTrue(config.startCertInfoIteration() && config.moveToNextCertInfo());
        assertFalse(config.moveToNextCertInfo());

        // A profile with only wired settings has nothing to iterate.
        assertFalse(parse(WIRED).startConnectionSettingIteration());
    }

    /** The key settings before the challenge password reach its template; the password stays out of the log. */
    @Test
    public void challengePwdOnlySettingTakesItsTemplateIdAfterTheLastColon() {
        // With no certTemplateId, the template id is the text after the last colon of
        // ChallengePwd: user:abc:Tmpl-9 gives Tmpl-9.
        SPWWifiConfig config = parse(wireless("a", "<keySize>4096</keySize><keyType>EC</keyType><curveType>P521</curveType>"
                + "<Subject>OU=Eng</Subject><ChallengePwd>user:abc:Tmpl-9</ChallengePwd>"));
        assertTrue(config.startConnectionSettingIteration());
        assertEquals("Tmpl-9", config.getCurrentConnectionSetting().getCertTemplateId());
        CertInfo info = config.getCertInfo("Tmpl-9");
        assertEquals(4096, info.getKeySize());
        assertEquals(CertInfo.KeyType.EC, info.getKeyType());
        assertEquals(CertInfo.CurveType.P521, info.getCurveType());
        assertEquals("OU=Eng", info.getSubject());
        // The stored password is the whole string, colons included.
        assertEquals("user:abc:Tmpl-9", info.getChPwd());
        // A Cert Params line is logged, but no logged message contains the password's leading
        // part.
        assertTrue(ShadowLog.getLogsForTag("SPW").stream().anyMatch(l -> l.msg.startsWith("Cert Params")));
        assertFalse(ShadowLog.getLogsForTag("SPW").stream().anyMatch(l -> l.msg.contains("user:abc")));
    }

    @Test
    public void estUrlGivesHostPortNativeClientAndPassword() {
        // The chain is kept as the raw element text.
        String chain = "[{cn=\"ise\", ou=\"\", o=\"\", st=\"\", c=\"\"}, {cn=\"root\", ou=\"\", o=\"\", st=\"\", c=\"\"}]";
        // Spaces around ESTURL are ignored, and the host and port come from the URL.
        SPWWifiConfig config = parse("<ESTURL> https://est.example:8443/ </ESTURL><ESTCertChain>" + chain + "</ESTCertChain>");
        assertEquals("est.example", config.getESTSvrHost());
        assertEquals(8443, config.getESTSvrPort());
        assertTrue(config.useESTNativeClient());
        assertTrue(config.needPassword());
        assertEquals(chain, config.getESTSvrCertChain());

        // Without a trailing slash the port still parses.
        assertEquals(9000, parse("<ESTURL>https://est.example:9000</ESTURL>").getESTSvrPort());
        // Port 0 falls back to 8084.
        assertEquals(8084, parse("<ESTURL>https://est.example:0/</ESTURL>").getESTSvrPort());
        // With no port in the URL, neither the native client nor a password is used, unlike the
        // 8443 case above.
        SPWWifiConfig noPort = parse("<ESTURL>https://est.example/</ESTURL>");
        assertFalse(noPort.useESTNativeClient());
        assertFalse(noPort.needPassword());
    }

    @Test
    public void proxyHostPortAndAutoConfigUrlPerSetting() {
        // A non-numeric proxyPort gives 8080 in setting b, and an absent auto-config URL gives
        // null.
        SPWWifiConfig config = parse(
                wireless("a", "<proxyHost>proxy.example</proxyHost><proxyPort>3128</proxyPort>"
                        + "<proxyAutoConfigFileURL>http://proxy.example/wpad.dat</proxyAutoConfigFileURL>")
                + wireless("b", "<proxyHost>proxy2.example</proxyHost><proxyPort>none</proxyPort>"));
        // The return values are not checked here, since only the per-setting fields matter.
        config.startConnectionSettingIteration();
        SPWWifiConfig.ConnectionSettings a = config.getCurrentConnectionSetting();
        assertEquals("proxy.example", a.getProxyAddress());
        assertEquals(3128, a.getProxyPort());
        assertEquals("http://proxy.example/wpad.dat", a.getProxyAutoConfig());
        config.moveToNextConnectionSetting();
        SPWWifiConfig.ConnectionSettings b = config.getCurrentConnectionSetting();
        assertEquals("proxy2.example", b.getProxyAddress());
        assertEquals(8080, b.getProxyPort());
        assertNull(b.getProxyAutoConfig());
    }

    @Test
    public void mainPrintsASummaryOfTheProfileFileItNames() throws Exception {
        // main takes a file path, so the profile is written to a temp file.
        File file = File.createTempFile("profile", ".xml");
        Files.write(file.toPath(), ("<SPWProfile><UserID>employee1</UserID><SessionID>s1</SessionID>"
                + wireless("corp-secure", "<SecurityType>WPA2</SecurityType><EAPType>TLS</EAPType>"
                        + "<certTemplateId>T</certTemplateId><keySize>2048</keySize>") + "</SPWProfile>").getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // stdout goes to a buffer so the summary can be read, and the finally block restores it
        // and deletes the file even if main throws.
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            SPWProfileSAXHandler.main(new String[] {file.getPath()});
        } finally {
            System.setOut(stdout);
            file.delete();
        }
        // Only the presence of each key:value fragment is checked, not their order.
        for (String line : new String[] {"keysize:2048", "Security:WPA2", "EAP-Type:TLS", "user:employee1", "session:s1", "ssid:corp-secure"}) {
            assertTrue(line, out.toString().contains(line));
        }
    }
}
