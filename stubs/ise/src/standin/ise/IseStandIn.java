/*
 * Stand-in for the enterprise policy server and the network access device, for development and
 * tests. It replaces, on 127.0.0.1:
 *   - the access device's discovery redirect (port 80, GET /auth/discovery -> 302 with a sessionId),
 *   - the policy server (TLS port 8905): the profile (GET /auth/profile.xml) and, on the PKI URL
 *     /auth/pkiclient, SCEP-style enrollment (CertReq / CertQuery) and the Provisioned notice,
 *   - the EST server (TLS port 8084): /.well-known/est/cacerts and /.well-known/est/simpleenroll.
 * At start it makes its own CA and a TLS certificate for localhost / 127.0.0.1 signed by it; nothing
 * else trusts that CA. It holds no app code and is not a test.
 *
 * Options: --profile FILE (template, default stubs/ise/profile.xml in the working directory), --pending N (CertReq answers
 * Pending, the Nth CertQuery gets the certificate), --est-password P (default "secret").
 * Tests start it in-process with start(...) and must stop() it; one instance per JVM at a time.
 */
package standin.ise;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.net.ssl.*;
import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.x500.*;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.*;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Each run makes a new CA and TLS key in memory and drops them at stop, so certificates issued in
 * one run do not chain to the CA of the next. A real server keeps its CA and keys across restarts.
 */
public final class IseStandIn {
    public static final String HOST = "127.0.0.1";
    public static final int DISCOVERY_PORT = 80, ISE_PORT = 8905, EST_PORT = 8084;
    public static final String PKI_PATH = "/auth/pkiclient";
    public static final String PKI_URL = "https://" + HOST + ":" + ISE_PORT + PKI_PATH;
    public static final String EST_URL = "https://" + HOST + ":" + EST_PORT + "/";
    static final String CA_CN = "Stand-in Root CA";
    /** Verifies requests of every key type (EC too) without relying on the JVM's installed providers. */
    private static final Provider BC = new BouncyCastleProvider();

    private static IseStandIn running;

    private final SecureRandom rnd = new SecureRandom();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool;
    private final String template, userId, estPassword;
    private final int pendingQueries;
    private final KeyPair caKeys;
    private final X509Certificate caCert, tlsCert;
    private final X500Name caName;
    private final String estChain;

    private record Pending(PKCS10CertificationRequest req, AtomicInteger queries) {}

    /** Starts the stand-in (stopping one still running in this JVM) and returns once it listens. */
    public static synchronized IseStandIn start(String... args) throws Exception {
        if (running != null) running.stop();
        running = new IseStandIn(args);
        return running;
    }

    public static void main(String[] args) throws Exception {
        IseStandIn s = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }

    private IseStandIn(String[] args) throws Exception {
        String profile = null, password = "secret";
        int pend = 0;
        for (int i = 0; i < args.length; i++) {
            String a = args[i], v;
            if (a.contains("=")) { v = a.substring(a.indexOf('=') + 1); a = a.substring(0, a.indexOf('=')); }
            else if (i + 1 < args.length) v = args[++i];
            else throw new IllegalArgumentException("option " + a + " needs a value");
            switch (a) {
                case "--profile" -> profile = v;
                case "--pending" -> pend = Integer.parseInt(v);
                case "--est-password" -> password = v;
                default -> throw new IllegalArgumentException("unknown option " + a
                        + " (known: --profile FILE, --pending N, --est-password P)");
            }
        }
        template = loadTemplate(profile);
        Matcher m = Pattern.compile("<UserID>\\s*([^<]*?)\\s*</UserID>", Pattern.CASE_INSENSITIVE).matcher(template);
        userId = m.find() ? m.group(1) : null;
        estPassword = password;
        pendingQueries = pend;

        // CA and TLS certificate
        caKeys = rsa();
        caName = new X500Name("CN=" + CA_CN);
        JcaX509ExtensionUtils eu = new JcaX509ExtensionUtils();
        X509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(caName, serial(), ago(), years(10), caName, caKeys.getPublic())
            .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
            .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature))
            .addExtension(Extension.subjectKeyIdentifier, false, eu.createSubjectKeyIdentifier(caKeys.getPublic()));
        caCert = sign(cb);
        KeyPair tlsKeys = rsa();
        X509v3CertificateBuilder tb = new JcaX509v3CertificateBuilder(caName, serial(), ago(), years(1), new X500Name("CN=localhost"), tlsKeys.getPublic())
            .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
            .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))
            .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))
            .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, HOST)}))
            .addExtension(Extension.subjectKeyIdentifier, false, eu.createSubjectKeyIdentifier(tlsKeys.getPublic()))
            .addExtension(Extension.authorityKeyIdentifier, false, eu.createAuthorityKeyIdentifier(caCert));
        tlsCert = sign(tb);
        X509Certificate[] chain = {tlsCert, caCert};
        StringJoiner sj = new StringJoiner(", ", "[", "]");
        for (X509Certificate c : chain) sj.add(dnEntry(c));
        estChain = sj.toString();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        char[] kp = "standin".toCharArray();
        ks.setKeyEntry("tls", tlsKeys.getPrivate(), kp, chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, kp);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, rnd);

        AtomicInteger n = new AtomicInteger();
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "ise-standin-" + n.incrementAndGet()); t.setDaemon(true); return t; });
        try {
            HttpServer disc = server(HttpServer.create(new InetSocketAddress(HOST, DISCOVERY_PORT), 50));
            route(disc, "/auth/discovery", this::discovery);
            HttpsServer ise = HttpsServer.create(new InetSocketAddress(HOST, ISE_PORT), 50);
            ise.setHttpsConfigurator(new HttpsConfigurator(ssl));
            route(server(ise), "/auth/profile.xml", this::profile);
            route(ise, PKI_PATH, this::pki);
            HttpsServer est = HttpsServer.create(new InetSocketAddress(HOST, EST_PORT), 50);
            est.setHttpsConfigurator(new HttpsConfigurator(ssl));
            route(server(est), "/.well-known/est/cacerts", this::cacerts);
            route(est, "/.well-known/est/simpleenroll", this::simpleenroll);
            for (HttpServer s : servers) s.start();
        } catch (Exception e) {
            stop();
            throw e;
        }
        System.out.println("ISE stand-in listening: discovery http://" + HOST + ":" + DISCOVERY_PORT + "/auth/discovery"
            + ", profile https://" + HOST + ":" + ISE_PORT + "/auth/profile.xml, PKI " + PKI_URL
            + ", EST " + EST_URL + ".well-known/est/ | CA \"" + CA_CN + "\", pending=" + pendingQueries
            + ", EST user=" + userId + (userId == null ? " (template has no UserID: EST enrollment refused)" : ""));
    }

    /** Stops all listeners at once and frees the ports. */
    public void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        pool.shutdownNow();
        synchronized (IseStandIn.class) { if (running == this) running = null; }
    }

    /** A copy of the request log lines, oldest first. */
    public List<String> log() { synchronized (log) { return new ArrayList<>(log); } }
    public X509Certificate caCert() { return caCert; }
    /** The session ids handed out by discovery so far. */
    public Set<String> sessions() { return new HashSet<>(sessions); }

    // ---- handlers

    private void discovery(HttpExchange x) throws IOException {
        if (!method(x, "GET")) return;
        byte[] id = new byte[16];
        rnd.nextBytes(id);
        String sid = HexFormat.of().formatHex(id);
        sessions.add(sid);
        // No handler here serves /auth/provisioning, so following this redirect gets no page. The
        // sessionId in it only matters later, when it comes back in the Session-Id header of the
        // profile and Provisioned requests.
        x.getResponseHeaders().set("Location", "https://" + HOST + ":" + ISE_PORT + "/auth/provisioning?sessionId=" + sid);
        send(x, 302, null, new byte[0], "discovery: 302 new session " + sid);
    }

    private void profile(HttpExchange x) throws IOException {
        if (!method(x, "GET")) return;
        String sid = x.getRequestHeaders().getFirst("Session-Id");
        if (sid == null || !sessions.contains(sid)) { send(x, 404, "text/plain", "unknown session\n", "profile: 404 unknown session " + sid); return; }
        String xml = template.replace("${SESSION_ID}", sid).replace("${PKI_URL}", PKI_URL)
            .replace("${CA_CERT}", Base64.getEncoder().encodeToString(der(caCert))).replace("${EST_URL}", EST_URL)
            .replace("${EST_CHAIN}", estChain.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        send(x, 200, "application/xml; charset=UTF-8", xml, "profile: 200 session " + sid + " user " + userId);
    }

    /**
     * The operation comes from an Operation header, and a CertReq body is a bare DER PKCS#10
     * request. The reply carries its status in a Trans-Status header and the certificate as raw
     * DER. In SCEP proper, the operation is a URL query parameter and the request is a signed and
     * enveloped CMS message. The status and certificate come back inside a signed CMS reply.
     */
    private void pki(HttpExchange x) throws Exception {
        String op = Objects.requireNonNullElse(x.getRequestHeaders().getFirst("Operation"), "");
        String tid = x.getRequestHeaders().getFirst("Trans-Id");
        byte[] body = x.getRequestBody().readAllBytes();
        switch (op.toLowerCase(Locale.ROOT)) {
            case "certreq" -> {
                PKCS10CertificationRequest req;
                try { req = csr(body); }
                catch (Exception e) { scep(x, "Failure", null, "CertReq trans " + tid + ": bad request (" + e.getMessage() + ")"); return; }
                // Pending here is only a count of CertQuery calls. With --pending 3, queries 1 and
                // 2 answer Pending and query 3 issues. With --pending 1, the first query issues. A
                // real CA releases a pending request when someone approves it, however often it is
                // polled.
                if (pendingQueries <= 0) { issueScep(x, req, "CertReq trans " + tid); return; }
                if (tid == null) { scep(x, "Failure", null, "CertReq " + req.getSubject() + ": no Trans-Id"); return; }
                // A second CertReq with the same Trans-Id replaces the stored request and restarts
                // its query count from zero.
                pending.put(tid, new Pending(req, new AtomicInteger()));
                scep(x, "Pending", null, "CertReq trans " + tid + " subject " + req.getSubject() + ": Pending");
            }
            case "certquery" -> {
                Pending p = tid == null ? null : pending.get(tid);
                if (p == null) { scep(x, "Failure", null, "CertQuery trans " + tid + ": unknown transaction"); return; }
                if (body.length > 0 && !sameName(body, p.req().getSubject())) {
                    scep(x, "Failure", null, "CertQuery trans " + tid + ": subject differs from the request's " + p.req().getSubject());
                    return;
                }
                int q = p.queries().incrementAndGet();
                if (q < pendingQueries) { scep(x, "Pending", null, "CertQuery trans " + tid + " query " + q + "/" + pendingQueries + ": Pending"); return; }
                pending.remove(tid);
                issueScep(x, p.req(), "CertQuery trans " + tid + " query " + q + "/" + pendingQueries);
            }
            case "provisioned" -> {
                String sid = x.getRequestHeaders().getFirst("Session-Id");
                if (sid != null && sessions.contains(sid)) send(x, 200, "text/plain", "OK\n", "pki: Provisioned session " + sid);
                else send(x, 404, "text/plain", "unknown session\n", "pki: Provisioned 404 unknown session " + sid);
            }
            default -> send(x, 400, "text/plain", "unknown Operation\n", "pki: 400 unknown Operation '" + op + "'");
        }
    }

    private void issueScep(HttpExchange x, PKCS10CertificationRequest req, String what) throws Exception {
        X509Certificate c = issue(req);
        scep(x, "Issued", der(c), what + ": Issued " + c.getSubjectX500Principal() + " serial " + c.getSerialNumber().toString(16));
    }

    private void scep(HttpExchange x, String status, byte[] cert, String what) throws IOException {
        x.getResponseHeaders().set("Trans-Status", status);
        send(x, 200, cert == null ? "text/plain" : "application/x-x509-user-cert", cert == null ? new byte[0] : cert, "pki: " + what);
    }

    private void cacerts(HttpExchange x) throws Exception {
        if (!method(x, "GET")) return;
        x.getResponseHeaders().set("Content-Transfer-Encoding", "base64");
        send(x, 200, "application/pkcs7-mime", certsOnly(caCert), "est: cacerts");
    }

    private void simpleenroll(HttpExchange x) throws Exception {
        if (!method(x, "POST")) return;
        String auth = x.getRequestHeaders().getFirst("Authorization"), user = null, pass = null;
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int c = up.indexOf(':');
                if (c >= 0) { user = up.substring(0, c); pass = up.substring(c + 1); }
            } catch (IllegalArgumentException ignored) { }
        }
        // The only EST credential is HTTP Basic: the UserID from the profile template plus the
        // --est-password value, which defaults to "secret". No client certificate is asked for,
        // since the TLS context is built without trust managers.
        if (userId == null || !userId.equals(user) || !estPassword.equals(pass)) {
            x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"est\"");
            send(x, 401, "text/plain", "unauthorized\n", "est: simpleenroll 401 user " + user);
            return;
        }
        PKCS10CertificationRequest req;
        try { req = csr(Base64.getMimeDecoder().decode(x.getRequestBody().readAllBytes())); }
        catch (Exception e) { send(x, 400, "text/plain", "bad request\n", "est: simpleenroll 400 user " + user + ": " + e.getMessage()); return; }
        X509Certificate c = issue(req);
        x.getResponseHeaders().set("Content-Transfer-Encoding", "base64");
        send(x, 200, "application/pkcs7-mime; smime-type=certs-only", certsOnly(c), "est: simpleenroll user " + user
            + ": issued " + c.getSubjectX500Principal() + " serial " + c.getSerialNumber().toString(16));
    }

    // ---- PKI work

    private static PKCS10CertificationRequest csr(byte[] der) throws Exception {
        PKCS10CertificationRequest req = new PKCS10CertificationRequest(der);
        if (!req.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(req.getSubjectPublicKeyInfo())))
            throw new GeneralSecurityException("signature does not verify");
        return req;
    }

    /** A certificate for the request's subject and key, with its requested extensions, signed by the CA. */
    private X509Certificate issue(PKCS10CertificationRequest req) throws Exception {
        // Any request whose signature verifies gets a certificate. The subject and every requested
        // extension are copied unchecked, except basic constraints and the authority key
        // identifier, which are always set here. The CA applies no issuance policy, unlike a real
        // CA.
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(caName, serial(), ago(), years(1), req.getSubject(), req.getSubjectPublicKeyInfo());
        Extensions asked = req.getRequestedExtensions();
        Set<ASN1ObjectIdentifier> ours = Set.of(Extension.basicConstraints, Extension.authorityKeyIdentifier);
        if (asked != null) for (ASN1ObjectIdentifier oid : asked.getExtensionOIDs())
            if (!ours.contains(oid)) b.addExtension(asked.getExtension(oid));
        JcaX509ExtensionUtils eu = new JcaX509ExtensionUtils();
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.authorityKeyIdentifier, false, eu.createAuthorityKeyIdentifier(caCert));
        if (!b.hasExtension(Extension.subjectKeyIdentifier))
            b.addExtension(Extension.subjectKeyIdentifier, false, eu.createSubjectKeyIdentifier(req.getSubjectPublicKeyInfo()));
        if (!b.hasExtension(Extension.extendedKeyUsage))
            b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth));
        return sign(b);
    }

    private X509Certificate sign(X509v3CertificateBuilder b) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    /** Base64 (64-char lines) of a certs-only PKCS#7: CMS SignedData without signers. */
    private static byte[] certsOnly(X509Certificate c) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addCertificate(new JcaX509CertificateHolder(c));
        byte[] p7 = g.generate(new CMSAbsentContent(), false).getEncoded(ASN1Encoding.DER);
        return (Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(p7) + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    /** The CertQuery body is the request's DER subject; the whole request is taken as well. */
    private static boolean sameName(byte[] der, X500Name name) {
        try { return X500Name.getInstance(ASN1Primitive.fromByteArray(der)).equals(name); }
        catch (Exception e) {
            try { return new PKCS10CertificationRequest(der).getSubject().equals(name); } catch (Exception e2) { return false; }
        }
    }

    /** {cn="...", ou="...", o="...", st="...", c="..."} of a certificate's subject. */
    private static String dnEntry(X509Certificate c) {
        X500Name n = X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
        StringJoiner j = new StringJoiner(", ", "{", "}");
        String[] keys = {"cn", "ou", "o", "st", "c"};
        ASN1ObjectIdentifier[] oids = {BCStyle.CN, BCStyle.OU, BCStyle.O, BCStyle.ST, BCStyle.C};
        for (int i = 0; i < keys.length; i++) {
            RDN[] r = n.getRDNs(oids[i]);
            String v = r.length == 0 ? "" : r[0].getFirst().getValue() instanceof ASN1String s ? s.getString() : r[0].getFirst().getValue().toString();
            j.add(keys[i] + "=\"" + v + "\"");
        }
        return j.toString();
    }

    private KeyPair rsa() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048, rnd);
        return g.generateKeyPair();
    }

    private BigInteger serial() { return new BigInteger(127, rnd).setBit(120); }
    private static Date ago() { return new Date(System.currentTimeMillis() - 3_600_000L); }
    private static Date years(int y) { return new Date(System.currentTimeMillis() + y * 365L * 86_400_000L); }

    private static byte[] der(X509Certificate c) {
        try { return c.getEncoded(); } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    private static String loadTemplate(String path) throws IOException {
        return Files.readString(Path.of(path != null ? path : "stubs/ise/profile.xml"));
    }

    // ---- HTTP plumbing

    private interface Handler { void handle(HttpExchange x) throws Exception; }

    private HttpServer server(HttpServer s) {
        s.setExecutor(pool);
        servers.add(s);
        return s;
    }

    private void route(HttpServer s, String path, Handler h) {
        s.createContext(path, x -> {
            try {
                if (!x.getRequestURI().getPath().equals(path)) send(x, 404, "text/plain", "not found\n", "404 no such path");
                else h.handle(x);
            } catch (Exception e) {
                note(x, "500 " + e);
                try { x.sendResponseHeaders(500, -1); } catch (IOException ignored) { }
            } finally {
                x.close();
            }
        });
    }

    private boolean method(HttpExchange x, String m) throws IOException {
        if (x.getRequestMethod().equalsIgnoreCase(m)) return true;
        x.getResponseHeaders().set("Allow", m);
        send(x, 405, "text/plain", "method not allowed\n", "405 method not allowed");
        return false;
    }

    private void send(HttpExchange x, int code, String type, String body, String what) throws IOException {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8), what);
    }

    private void send(HttpExchange x, int code, String type, byte[] body, String what) throws IOException {
        note(x, what); // before answering, so a client that reads the log sees it
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
    }

    private void note(HttpExchange x, String what) {
        String line = x.getLocalAddress().getPort() + " " + x.getRequestMethod() + " " + x.getRequestURI().getPath() + " -> " + what;
        log.add(line);
        System.out.println("ISE stand-in: " + line);
    }
}
