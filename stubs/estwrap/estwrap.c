/*
 * estwrap.c - replacement of the native EST client library "estwrap".
 *
 * The app was built against a native EST (RFC 7030) client library that can't be had. This small
 * JNI library on OpenSSL implements the two native methods com.cisco.cpm.util.EnrollmentUtility
 * uses in its place:
 *
 *   int enrollCert(String caChain, String host, int port, String user, String password,
 *                  byte[] csrDer, byte[] pem)
 *       Connects with TLS to host:port. The server is accepted only when every certificate it
 *       presents has a subject CN named in caChain (the profile's ESTCertChain, written
 *       [{cn="a", ou="", o="", st="", c=""}, {cn="b", ...}]); this is the trust rule, in place
 *       of PKIX validation, and it is checked before any credential is sent. Then it sends
 *       POST /.well-known/est/simpleenroll with HTTP Basic auth and the base64 of the DER
 *       PKCS#10 request. A 200 answer carries the base64 of a certs-only PKCS#7; its first
 *       certificate (the issued one) is written into pem as PEM and 0 is returned. On any
 *       failure pem is left all zeros and a non-zero code (enum below) is returned.
 *
 *   void setUpLogfile(String path)
 *       Appends one line per step of enrollCert to that file from then on (never to stderr;
 *       without a log file nothing is written).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/pkcs7.h>
#include <openssl/ssl.h>
#include <openssl/x509.h>

enum { EST_OK, EST_ARGS, EST_CONNECT, EST_TLS, EST_CHAIN, EST_IO, EST_HTTP, EST_BODY, EST_SPACE };

#define IO_TIMEOUT_S 30            /* connect, send and receive timeout */
#define MAX_RESPONSE (1 << 20)     /* largest answer accepted */

/* ---- log file ---- */

static FILE *log_fp;
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

static void est_log(const char *fmt, ...)
{
    pthread_mutex_lock(&log_lock);
    if (log_fp) {
        char ts[32];
        struct tm tm;
        time_t now = time(NULL);
        strftime(ts, sizeof ts, "%Y-%m-%d %H:%M:%S", localtime_r(&now, &tm));
        fprintf(log_fp, "%s estwrap: ", ts);
        va_list ap;
        va_start(ap, fmt);
        vfprintf(log_fp, fmt, ap);
        va_end(ap);
        fputc('\n', log_fp);
        fflush(log_fp);
    }
    pthread_mutex_unlock(&log_lock);
}

static const char *ssl_error(void)
{
    static __thread char buf[256];
    unsigned long e = ERR_get_error();
    if (!e)
        return "no further detail";
    ERR_error_string_n(e, buf, sizeof buf);
    return buf;
}

/* ---- the server's chain against ESTCertChain ---- */

/* Is cn (cnlen bytes) one of the cn="..." values in chain? */
static int chain_has_cn(const char *chain, const char *cn, size_t cnlen)
{
    const char *p = chain;
    while (*p) {
        int key = strncasecmp(p, "cn=\"", 4) == 0 && (p == chain || !isalnum((unsigned char)p[-1]));
        if (key)
            p += 3;                               /* now at the opening quote */
        if (*p != '"') {
            p++;
            continue;
        }
        const char *v = p + 1, *end = strchr(v, '"');
        if (!end)
            return 0;
        if (key && (size_t)(end - v) == cnlen && memcmp(v, cn, cnlen) == 0)
            return 1;
        p = end + 1;                              /* skip any quoted value */
    }
    return 0;
}

/* Appends the certificate's subject CN(s) to names; 1 when one of them is named in chain. */
static int cert_listed(X509 *cert, const char *chain, char *names, size_t size)
{
    X509_NAME *subject = X509_get_subject_name(cert);
    int listed = 0, seen = 0;
    for (int i = -1; (i = X509_NAME_get_index_by_NID(subject, NID_commonName, i)) >= 0; ) {
        unsigned char *cn = NULL;
        int len = ASN1_STRING_to_UTF8(&cn, X509_NAME_ENTRY_get_data(X509_NAME_get_entry(subject, i)));
        if (len < 0)
            continue;
        if (len > 0 && strlen((char *)cn) == (size_t)len && chain_has_cn(chain, (char *)cn, len))
            listed = 1;
        size_t used = strlen(names);
        snprintf(names + used, size - used, "%s\"%s\"", seen++ ? "/" : used ? ", " : "", cn);
        OPENSSL_free(cn);
    }
    if (!seen) {
        size_t used = strlen(names);
        snprintf(names + used, size - used, "%s(no CN)", used ? ", " : "");
    }
    return listed;
}

static int check_chain(SSL *ssl, const char *chain)
{
    STACK_OF(X509) *certs = SSL_get_peer_cert_chain(ssl);
    int n = certs ? sk_X509_num(certs) : 0, ok = n > 0;
    char names[1024] = "";
    for (int i = 0; i < n; i++)
        if (!cert_listed(sk_X509_value(certs, i), chain, names, sizeof names))
            ok = 0;
    if (ok)
        est_log("server chain accepted: %s", names);
    else
        est_log("server chain refused: %s; ESTCertChain names %s", n ? names : "no certificate", chain);
    return ok;
}

/* ---- HTTP ---- */

/* Value of header name within the header block [buf, hend), or NULL. */
static const char *header(const char *buf, const char *hend, const char *name)
{
    size_t nlen = strlen(name);
    for (const char *p = strstr(buf, "\r\n"); p && p < hend; p = strstr(p + 2, "\r\n")) {
        const char *h = p + 2;
        if (strncasecmp(h, name, nlen) == 0 && h[nlen] == ':') {
            for (h += nlen + 1; *h == ' ' || *h == '\t'; h++)
                ;
            return h;
        }
    }
    return NULL;
}

/* Walks a chunked body: 1 when the last chunk is in, 0 when more is needed, -1 when malformed.
 * With out (which may be body itself), the data is gathered there and its length put in *outlen. */
static int unchunk(char *body, size_t len, char *out, size_t *outlen)
{
    size_t in = 0, got = 0;
    for (;;) {
        char *nl = memmem(body + in, len - in, "\r\n", 2), *end;
        if (!nl)
            return 0;
        unsigned long n = strtoul(body + in, &end, 16);
        if (end == body + in || end > nl)
            return -1;
        in = nl + 2 - body;
        if (n == 0) {
            if (outlen)
                *outlen = got;
            return 1;
        }
        if (n > len - in || len - in - n < 2)
            return 0;
        if (out)
            memmove(out + got, body + in, n);
        got += n;
        in += n + 2;
    }
}

/* Is the answer in buf complete: headers, then Content-Length bytes or the last chunk? */
static int answer_complete(char *buf, size_t len)
{
    const char *hend = strstr(buf, "\r\n\r\n"), *v;
    if (!hend)
        return 0;
    size_t body = hend + 4 - buf;
    if ((v = header(buf, hend, "Content-Length")))
        return len - body >= strtoul(v, NULL, 10);
    if ((v = header(buf, hend, "Transfer-Encoding")) && strncasecmp(v, "chunked", 7) == 0)
        return unchunk(buf + body, len - body, NULL, NULL) != 0;
    return 0;                                     /* read to close */
}

/* Reads the answer until it is complete or the server closes; NUL-terminated, NULL on failure. */
static char *read_answer(SSL *ssl, size_t *lenp)
{
    size_t cap = 16384, len = 0, got;
    char *buf = malloc(cap + 1);
    while (buf) {
        if (len == cap) {
            char *bigger = cap < MAX_RESPONSE ? realloc(buf, 2 * cap + 1) : NULL;
            if (!bigger) {
                free(buf);
                return NULL;
            }
            buf = bigger;
            cap *= 2;
        }
        if (SSL_read_ex(ssl, buf + len, cap - len, &got) != 1)
            break;                                /* closed (or failed: judged by what came) */
        len += got;
        buf[len] = '\0';
        if (answer_complete(buf, len))
            break;
    }
    if (buf)
        buf[len] = '\0';
    *lenp = len;
    return buf;
}

/* Base64 decoding that ignores white space and missing padding; NULL on failure. */
static unsigned char *b64_decode(const char *in, size_t len, int *outlen)
{
    char *clean = malloc(len + 4);
    unsigned char *out = malloc(len / 4 * 3 + 6);
    size_t n = 0;
    if (!clean || !out)
        goto fail;
    for (size_t i = 0; i < len; i++)
        if (!isspace((unsigned char)in[i]))
            clean[n++] = in[i];
    while (n % 4)
        clean[n++] = '=';
    int r = n ? EVP_DecodeBlock(out, (unsigned char *)clean, (int)n) : -1;
    if (r < 0)
        goto fail;
    for (; n && clean[n - 1] == '='; n--)
        r--;                                      /* EVP_DecodeBlock counts padding as zeros */
    free(clean);
    *outlen = r;
    return out;
fail:
    free(clean);
    free(out);
    return NULL;
}

static char *b64_encode(const unsigned char *in, size_t len)
{
    char *out = malloc(4 * ((len + 2) / 3) + 1);
    if (out)
        EVP_EncodeBlock((unsigned char *)out, in, (int)len);
    return out;
}

/* Finds the first certificate of a certs-only PKCS#7 (base64, or raw DER) and PEM-encodes it. */
static int take_certificate(const char *body, size_t len, char **pem, size_t *pemlen)
{
    int derlen = 0, rc = EST_BODY;
    unsigned char *der = b64_decode(body, len, &derlen);
    const unsigned char *p = der;
    PKCS7 *p7 = der ? d2i_PKCS7(NULL, &p, derlen) : NULL;
    if (!p7) {
        p = (const unsigned char *)body;
        p7 = d2i_PKCS7(NULL, &p, (long)len);
    }
    STACK_OF(X509) *certs = p7 && PKCS7_type_is_signed(p7) && p7->d.sign ? p7->d.sign->cert : NULL;
    X509 *cert = certs && sk_X509_num(certs) > 0 ? sk_X509_value(certs, 0) : NULL;
    BIO *mem = cert ? BIO_new(BIO_s_mem()) : NULL;
    char *data;
    if (mem && PEM_write_bio_X509(mem, cert)) {
        long n = BIO_get_mem_data(mem, &data);
        if (n > 0 && (*pem = malloc(n))) {
            memcpy(*pem, data, n);
            *pemlen = n;
            char subject[256];
            X509_NAME_oneline(X509_get_subject_name(cert), subject, sizeof subject);
            est_log("certificate issued: %s (of %d in the PKCS#7)", subject, sk_X509_num(certs));
            rc = EST_OK;
        }
    } else {
        est_log("the answer holds no certificate: %s", p7 ? "PKCS#7 without certificates" : "not a PKCS#7");
    }
    BIO_free(mem);
    PKCS7_free(p7);
    free(der);
    return rc;
}

/* ---- the enrollment ---- */

static int tcp_connect(const char *host, int port)
{
    struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM }, *res, *ai;
    struct timeval tv = { IO_TIMEOUT_S, 0 };
    char service[16];
    int fd = -1;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0)
        return -1;
    for (ai = res; ai && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0)
            continue;
        /* On Linux SO_SNDTIMEO also bounds connect(). */
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

static int send_request(SSL *ssl, const char *host, int port, const char *user, const char *password,
                        const unsigned char *csr, size_t csrlen)
{
    char *cred = NULL, *auth = NULL, *body = b64_encode(csr, csrlen), *head = NULL;
    size_t written;
    int ok = 0, v6 = strchr(host, ':') != NULL;
    if (body && asprintf(&cred, "%s:%s", user, password) >= 0 && (auth = b64_encode((unsigned char *)cred, strlen(cred)))
        && asprintf(&head, "POST /.well-known/est/simpleenroll HTTP/1.1\r\n"
                           "Host: %s%s%s:%d\r\n"
                           "Authorization: Basic %s\r\n"
                           "Content-Type: application/pkcs10\r\n"
                           "Content-Length: %zu\r\n"
                           "Connection: close\r\n\r\n",
                    v6 ? "[" : "", host, v6 ? "]" : "", port, auth, strlen(body)) >= 0) {
        est_log("sending simpleenroll for user \"%s\" (%zu-byte request)", user, csrlen);
        ok = SSL_write_ex(ssl, head, strlen(head), &written) == 1
            && SSL_write_ex(ssl, body, strlen(body), &written) == 1;
    }
    if (cred)
        OPENSSL_cleanse(cred, strlen(cred));
    if (auth)
        OPENSSL_cleanse(auth, strlen(auth));
    if (head)
        OPENSSL_cleanse(head, strlen(head));
    free(cred);
    free(auth);
    free(head);
    free(body);
    return ok;
}

static int enroll(const char *chain, const char *host, int port, const char *user, const char *password,
                  const unsigned char *csr, size_t csrlen, char **pem, size_t *pemlen)
{
    int rc, fd = -1, status = 0;
    SSL_CTX *ctx = NULL;
    SSL *ssl = NULL;
    char *answer = NULL;
    char *hend, *body;
    const char *v;
    size_t len = 0, bodylen;
    unsigned char addr[16];

    ERR_clear_error();
    est_log("connecting to %s:%d", host, port);
    if ((fd = tcp_connect(host, port)) < 0) {
        est_log("cannot connect to %s:%d", host, port);
        rc = EST_CONNECT;
        goto out;
    }
    rc = EST_TLS;
    if (!(ctx = SSL_CTX_new(TLS_client_method())) || !SSL_CTX_set_min_proto_version(ctx, TLS1_2_VERSION))
        goto tls_failed;
    SSL_CTX_set_verify(ctx, SSL_VERIFY_NONE, NULL);     /* trust is check_chain's, after the handshake */
#ifdef SSL_OP_IGNORE_UNEXPECTED_EOF
    SSL_CTX_set_options(ctx, SSL_OP_IGNORE_UNEXPECTED_EOF);
#endif
    if (!(ssl = SSL_new(ctx)) || !SSL_set_fd(ssl, fd))
        goto tls_failed;
    if (inet_pton(AF_INET, host, addr) != 1 && inet_pton(AF_INET6, host, addr) != 1)
        SSL_set_tlsext_host_name(ssl, host);
    if (SSL_connect(ssl) != 1)
        goto tls_failed;
    est_log("TLS established (%s, %s)", SSL_get_version(ssl), SSL_get_cipher_name(ssl));

    if (!check_chain(ssl, chain)) {
        rc = EST_CHAIN;
        goto out;
    }
    rc = EST_IO;
    if (!send_request(ssl, host, port, user, password, csr, csrlen)) {
        est_log("sending the request failed: %s", ssl_error());
        goto out;
    }
    if (!(answer = read_answer(ssl, &len)) || sscanf(answer, "HTTP/%*d.%*d %d", &status) != 1) {
        est_log("no HTTP answer (%zu bytes received)", len);
        goto out;
    }
    est_log("HTTP status %d", status);
    rc = EST_HTTP;
    if (status != 200)
        goto out;

    rc = EST_BODY;
    if (!(hend = strstr(answer, "\r\n\r\n")))
        goto out;
    body = hend + 4;
    bodylen = len - (body - answer);
    if ((v = header(answer, hend, "Transfer-Encoding")) && strncasecmp(v, "chunked", 7) == 0) {
        if (unchunk(body, bodylen, body, &bodylen) != 1) {
            est_log("malformed chunked body");
            goto out;
        }
    } else if ((v = header(answer, hend, "Content-Length")) && strtoul(v, NULL, 10) < bodylen) {
        bodylen = strtoul(v, NULL, 10);
    }
    rc = take_certificate(body, bodylen, pem, pemlen);
    goto out;

tls_failed:
    est_log("TLS handshake with %s:%d failed: %s", host, port, ssl_error());
out:
    SSL_free(ssl);                                       /* no close_notify: the server closes */
    SSL_CTX_free(ctx);
    if (fd >= 0)
        close(fd);
    free(answer);
    return rc;
}

/* ---- JNI ---- */

static char *dup_string(JNIEnv *env, jstring s)
{
    if (!s)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = c ? strdup(c) : NULL;
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

JNIEXPORT jint JNICALL Java_com_cisco_cpm_util_EnrollmentUtility_enrollCert(JNIEnv *env, jobject self,
        jstring jchain, jstring jhost, jint port, jstring juser, jstring jpassword,
        jbyteArray jcsr, jbyteArray jpem)
{
    (void)self;
    char *chain = dup_string(env, jchain), *host = dup_string(env, jhost);
    char *user = juser ? dup_string(env, juser) : strdup("");
    char *password = jpassword ? dup_string(env, jpassword) : strdup("");
    jsize csrlen = jcsr ? (*env)->GetArrayLength(env, jcsr) : 0;
    jsize room = jpem ? (*env)->GetArrayLength(env, jpem) : 0;
    unsigned char *csr = csrlen > 0 ? malloc(csrlen) : NULL;
    char *pem = NULL;
    size_t pemlen = 0;
    int rc = EST_ARGS;

    if (chain && host && *host && user && password && csr && room > 0 && port > 0 && port < 65536) {
        (*env)->GetByteArrayRegion(env, jcsr, 0, csrlen, (jbyte *)csr);
        rc = enroll(chain, host, port, user, password, csr, csrlen, &pem, &pemlen);
    } else {
        est_log("enrollCert: missing or invalid arguments");
    }
    if (rc == EST_OK && pemlen > (size_t)room) {
        est_log("the PEM certificate (%zu bytes) does not fit the %d-byte array", pemlen, (int)room);
        rc = EST_SPACE;
    }
    if (rc == EST_OK) {
        (*env)->SetByteArrayRegion(env, jpem, 0, (jsize)pemlen, (const jbyte *)pem);
    } else if (room > 0) {                               /* leave no stale bytes behind */
        jbyte *zeros = calloc(room, 1);
        if (zeros)
            (*env)->SetByteArrayRegion(env, jpem, 0, room, zeros);
        free(zeros);
    }
    est_log("result: %s (%d)", rc == EST_OK ? "certificate returned" : "failed", rc);
    if (password)
        OPENSSL_cleanse(password, strlen(password));
    free(chain);
    free(host);
    free(user);
    free(password);
    free(csr);
    free(pem);
    return rc;
}

JNIEXPORT void JNICALL Java_com_cisco_cpm_util_EnrollmentUtility_setUpLogfile(JNIEnv *env, jobject self,
        jstring jpath)
{
    (void)self;
    char *path = dup_string(env, jpath);
    FILE *fp = path ? fopen(path, "ae") : NULL;
    pthread_mutex_lock(&log_lock);
    if (fp || !path) {                                   /* a failed open keeps the previous file */
        if (log_fp)
            fclose(log_fp);
        log_fp = fp;
    }
    pthread_mutex_unlock(&log_lock);
    if (fp)
        est_log("logging to %s", path);
    free(path);
}
