/*
 * rfm_android.c - STAND-IN for the vendor's native core of the RFM Remote app
 * (librfm_android.so) and for the support server behind it (a server that
 * commands other machines). It is not the vendor's code: it is a plain local
 * imitation so the Kotlin app can be built, run and tested without them.
 *
 * The "server" is a desk folder on disk (the technician's side):
 *   <desk>/entrada          the technician appends JSON lines here (events, gestures, clipboard)
 *   <desk>/salida           everything the phone sends is appended here, one text line each
 *   <desk>/fuera_de_servicio if present, registration answers REINTENTAR
 *   <desk>/actualizacion/   <version>.apk files offered as updates
 * Every answer is computed from its input (arguments, files, Java callbacks);
 * there are no canned results.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_es_fenvilix_remote_Nativo_##name

/* ---- state ---- */
typedef struct nodo { struct nodo *sig; char *txt; } nodo_t;
typedef struct { nodo_t *pri, *ult; } cola_t;

static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;        /* started, id, offset, queues, portapapeles */
static pthread_mutex_t mx_salida = PTHREAD_MUTEX_INITIALIZER; /* g_desk and writes to salida */
static pthread_mutex_t mx_cod = PTHREAD_MUTEX_INITIALIZER;    /* fabrica, encoder, frame counters */
/* lock order: mx -> mx_salida, mx_cod -> mx_salida; mx and mx_cod are never nested */

static char g_desk[PATH_MAX];
static char g_id[64];
static int g_started;
static off_t g_off;
static cola_t g_eventos, g_gestos;
static jobject g_porta, g_fabrica, g_cod;
static int g_fw, g_fh;            /* size of the last frame (0 = none yet) */
static long long g_cod_n, g_fotogramas;

/* ---- small helpers ---- */
typedef struct { char *s; size_t n, cap; } sb_t;

static void sb_add(sb_t *b, const char *s, size_t n)
{
    if (b->n + n + 1 > b->cap) {
        size_t c = b->cap ? b->cap : 128;
        while (c < b->n + n + 1) c *= 2;
        char *t = realloc(b->s, c);
        if (!t) return;
        b->s = t; b->cap = c;
    }
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = 0;
}
static void sb_str(sb_t *b, const char *s) { sb_add(b, s, strlen(s)); }

static void sb_json(sb_t *b, const char *s) /* quoted and escaped JSON string */
{
    char e[16];
    sb_add(b, "\"", 1);
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        switch (c) {
        case '"': sb_add(b, "\\\"", 2); break;
        case '\\': sb_add(b, "\\\\", 2); break;
        case '\n': sb_add(b, "\\n", 2); break;
        case '\r': sb_add(b, "\\r", 2); break;
        case '\t': sb_add(b, "\\t", 2); break;
        case '\b': sb_add(b, "\\b", 2); break;
        case '\f': sb_add(b, "\\f", 2); break;
        default:
            if (c < 0x20) { snprintf(e, sizeof e, "\\u%04x", (unsigned)c); sb_str(b, e); }
            else sb_add(b, s, 1);
        }
    }
    sb_add(b, "\"", 1);
}

static int exc(JNIEnv *env) /* clear a pending Java exception; 1 if there was one */
{
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static void put_utf8(char *o, size_t *k, unsigned c)
{
    if (c < 0x80) o[(*k)++] = (char)c;
    else if (c < 0x800) { o[(*k)++] = (char)(0xC0 | c >> 6); o[(*k)++] = (char)(0x80 | (c & 0x3F)); }
    else if (c < 0x10000) {
        o[(*k)++] = (char)(0xE0 | c >> 12); o[(*k)++] = (char)(0x80 | ((c >> 6) & 0x3F));
        o[(*k)++] = (char)(0x80 | (c & 0x3F));
    } else {
        o[(*k)++] = (char)(0xF0 | c >> 18); o[(*k)++] = (char)(0x80 | ((c >> 12) & 0x3F));
        o[(*k)++] = (char)(0x80 | ((c >> 6) & 0x3F)); o[(*k)++] = (char)(0x80 | (c & 0x3F));
    }
}

/* UTF-8 -> jstring, built from UTF-16 so characters outside the BMP survive. */
static jstring jstr(JNIEnv *env, const char *s)
{
    size_t n = strlen(s), k = 0;
    jchar *u = malloc((n + 1) * sizeof(jchar));
    if (!u) return NULL;
    const unsigned char *p = (const unsigned char *)s;
    while (*p) {
        unsigned c = *p, cp, len, i;
        if (c < 0x80) { cp = c; len = 1; }
        else if (c >= 0xC2 && c <= 0xDF) { cp = c & 0x1F; len = 2; }
        else if (c >= 0xE0 && c <= 0xEF) { cp = c & 0x0F; len = 3; }
        else if (c >= 0xF0 && c <= 0xF4) { cp = c & 0x07; len = 4; }
        else { u[k++] = 0xFFFD; p++; continue; }
        for (i = 1; i < len && (p[i] & 0xC0) == 0x80; i++) cp = cp << 6 | (p[i] & 0x3F);
        if (i < len || cp > 0x10FFFF) { u[k++] = 0xFFFD; p++; continue; }
        p += len;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u[k++] = (jchar)(0xD800 | cp >> 10);
            u[k++] = (jchar)(0xDC00 | (cp & 0x3FF));
        } else u[k++] = (jchar)cp;
    }
    jstring r = (*env)->NewString(env, u, (jsize)k);
    free(u);
    return r;
}

/* jstring -> malloc'd standard UTF-8 ("" for null). */
static char *cstr(JNIEnv *env, jstring js)
{
    if (!js) return strdup("");
    jsize n = (*env)->GetStringLength(env, js);
    jchar *u = malloc(((size_t)n + 1) * sizeof(jchar));
    char *o = malloc((size_t)n * 3 + 1);
    size_t k = 0;
    if (!u || !o) { free(u); free(o); return strdup(""); }
    (*env)->GetStringRegion(env, js, 0, n, u);
    for (jsize i = 0; i < n; i++) {
        unsigned c = u[i];
        if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] <= 0xDFFF) {
            c = 0x10000 + ((c - 0xD800) << 10) + (u[i + 1] - 0xDC00u);
            i++;
        } else if (c >= 0xD800 && c <= 0xDFFF) c = 0xFFFD;
        put_utf8(o, &k, c);
    }
    o[k] = 0;
    free(u);
    return o;
}

static jstring respuesta(JNIEnv *env, sb_t *b)
{
    jstring r = jstr(env, b->s ? b->s : "");
    free(b->s);
    return r;
}

static jstring estado_texto(JNIEnv *env, const char *estado, const char *texto)
{
    sb_t b = {0};
    sb_str(&b, "{\"estado\":"); sb_json(&b, estado);
    sb_str(&b, ",\"texto\":"); sb_json(&b, texto);
    sb_str(&b, "}");
    return respuesta(env, &b);
}

/* ---- minimal JSON scanning (top-level keys only) ---- */
static const char *ws(const char *p) { while (*p && isspace((unsigned char)*p)) p++; return p; }

static const char *skip_str(const char *p) /* p at '"'; returns just past the closing quote */
{
    for (p++; *p; p++) {
        if (*p == '\\') { if (!*++p) return NULL; }
        else if (*p == '"') return p + 1;
    }
    return NULL;
}

static const char *skip_val(const char *p)
{
    if (*p == '"') return skip_str(p);
    if (*p == '{' || *p == '[') {
        int d = 0;
        while (*p) {
            if (*p == '"') { if (!(p = skip_str(p))) return NULL; continue; }
            if (*p == '{' || *p == '[') d++;
            else if ((*p == '}' || *p == ']') && --d == 0) return p + 1;
            p++;
        }
        return NULL;
    }
    while (*p && *p != ',' && *p != '}' && *p != ']' && !isspace((unsigned char)*p)) p++;
    return p;
}

/* Value of a top-level key of a JSON object, or NULL. */
static const char *json_key(const char *s, const char *key)
{
    size_t kl = strlen(key);
    const char *p = ws(s);
    if (*p != '{') return NULL;
    p = ws(p + 1);
    while (*p == '"') {
        const char *k = p + 1, *e = skip_str(p);
        if (!e) return NULL;
        p = ws(e);
        if (*p != ':') return NULL;
        p = ws(p + 1);
        if ((size_t)(e - 1 - k) == kl && !memcmp(k, key, kl)) return p;
        if (!(p = skip_val(p))) return NULL;
        p = ws(p);
        if (*p != ',') return NULL;
        p = ws(p + 1);
    }
    return NULL;
}

static int hex4(const char *p)
{
    int v = 0;
    for (int i = 0; i < 4; i++) {
        int c = (unsigned char)p[i];
        if (!isxdigit(c)) return -1;
        v = v * 16 + (isdigit(c) ? c - '0' : (tolower(c) - 'a' + 10));
    }
    return v;
}

/* JSON string at p (at '"') -> malloc'd UTF-8, or NULL if malformed. */
static char *json_unescape(const char *p)
{
    if (*p != '"') return NULL;
    p++;
    char *o = malloc(strlen(p) + 1);
    size_t k = 0;
    if (!o) return NULL;
    while (*p && *p != '"') {
        if (*p != '\\') { o[k++] = *p++; continue; }
        p++;
        switch (*p) {
        case '"': case '\\': case '/': o[k++] = *p++; break;
        case 'n': o[k++] = '\n'; p++; break;
        case 't': o[k++] = '\t'; p++; break;
        case 'r': o[k++] = '\r'; p++; break;
        case 'b': o[k++] = '\b'; p++; break;
        case 'f': o[k++] = '\f'; p++; break;
        case 'u': {
            int c = hex4(p + 1), d;
            if (c < 0) goto mal;
            p += 5;
            if (c >= 0xD800 && c <= 0xDBFF && p[0] == '\\' && p[1] == 'u'
                && (d = hex4(p + 2)) >= 0xDC00 && d <= 0xDFFF) {
                c = 0x10000 + ((c - 0xD800) << 10) + (d - 0xDC00);
                p += 6;
            }
            if (c >= 0xD800 && c <= 0xDFFF) c = 0xFFFD;
            put_utf8(o, &k, (unsigned)c);
            break;
        }
        default: goto mal;
        }
    }
    if (*p != '"') goto mal;
    o[k] = 0;
    return o;
mal:
    free(o);
    return NULL;
}

/* ---- files ---- */
static int mkdir_p(const char *path)
{
    char t[PATH_MAX];
    if (snprintf(t, sizeof t, "%s", path) >= (int)sizeof t) { errno = ENAMETOOLONG; return -1; }
    for (char *p = t + 1; ; p++) {
        if (*p == '/' || !*p) {
            char c = *p;
            *p = 0;
            if (mkdir(t, 0700) != 0 && errno != EEXIST) return -1;
            *p = c;
            if (!c) break;
        }
    }
    return 0;
}

static unsigned char *leer_archivo(const char *path, size_t *n)
{
    struct stat st;
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return NULL;
    unsigned char *b = NULL;
    if (fstat(fd, &st) == 0 && (b = malloc((size_t)st.st_size + 1))) {
        ssize_t r = read(fd, b, (size_t)st.st_size);
        if (r < 0) { free(b); b = NULL; } else { *n = (size_t)r; b[r] = 0; }
    }
    close(fd);
    return b;
}

static int escribir_archivo(const char *path, const void *d, size_t n)
{
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0600);
    if (fd < 0) return -1;
    int ok = write(fd, d, n) == (ssize_t)n;
    return (close(fd) == 0 && ok) ? 0 : -1;
}

/* Append one line to <desk>/salida; -1 if it can't be written. */
__attribute__((format(printf, 1, 2)))
static int salida(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *l = n >= 0 ? malloc((size_t)n + 2) : NULL;
    if (!l) return -1;
    va_start(ap, fmt);
    vsnprintf(l, (size_t)n + 1, fmt, ap);
    va_end(ap);
    l[n] = '\n';
    int r = -1;
    pthread_mutex_lock(&mx_salida);
    if (g_desk[0]) {
        char path[PATH_MAX + 16];
        snprintf(path, sizeof path, "%s/salida", g_desk);
        int fd = open(path, O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0644);
        if (fd >= 0) {
            if (write(fd, l, (size_t)n + 1) == n + 1) r = 0;
            if (close(fd) != 0) r = -1;
        }
    }
    pthread_mutex_unlock(&mx_salida);
    free(l);
    return r;
}

/* ---- queues (under mx) ---- */
static void cola_push(cola_t *c, const char *s)
{
    nodo_t *n = malloc(sizeof *n);
    if (!n || !(n->txt = strdup(s))) { free(n); return; }
    n->sig = NULL;
    if (c->ult) c->ult->sig = n; else c->pri = n;
    c->ult = n;
}

static char *cola_pop(cola_t *c)
{
    nodo_t *n = c->pri;
    if (!n) return NULL;
    c->pri = n->sig;
    if (!c->pri) c->ult = NULL;
    char *s = n->txt;
    free(n);
    return s;
}

static void cola_vaciar(cola_t *c) { char *s; while ((s = cola_pop(c))) free(s); }

static void push_estado(const char *texto)
{
    sb_t b = {0};
    sb_str(&b, "{\"tipo\":\"ESTADO\",\"texto\":"); sb_json(&b, texto); sb_str(&b, "}");
    if (b.s) cola_push(&g_eventos, b.s);
    free(b.s);
}

/* ---- entrada (under mx, while started) ---- */
static void linea(JNIEnv *env, char *s)
{
    size_t n = strlen(s);
    while (n && isspace((unsigned char)s[n - 1])) s[--n] = 0;
    s = (char *)ws(s);
    if (!*s) return;
    if (json_key(s, "gesto")) { cola_push(&g_gestos, s); return; }
    const char *v = json_key(s, "portapapeles");
    if (!v) { cola_push(&g_eventos, s); return; }
    if (!g_porta) return;
    jclass c = (*env)->GetObjectClass(env, g_porta);
    if (*v == '"') {
        char *t = json_unescape(v);
        if (t) {
            jstring js = jstr(env, t);
            jmethodID m = js ? (*env)->GetMethodID(env, c, "escribir", "(Ljava/lang/String;)Z") : NULL;
            if (m) (*env)->CallBooleanMethod(env, g_porta, m, js);
            exc(env);
            if (js) (*env)->DeleteLocalRef(env, js);
            free(t);
        }
    } else if (!strncmp(v, "null", 4)) {
        jmethodID m = (*env)->GetMethodID(env, c, "sinFoco", "()Z");
        jboolean sin = m ? (*env)->CallBooleanMethod(env, g_porta, m) : JNI_TRUE;
        if (!exc(env) && !sin) {
            m = (*env)->GetMethodID(env, c, "leer", "()Ljava/lang/String;");
            jstring r = m ? (*env)->CallObjectMethod(env, g_porta, m) : NULL;
            if (!exc(env) && r) {
                char *t = cstr(env, r);
                salida("portapapeles %s", t);
                free(t);
            }
            if (r) (*env)->DeleteLocalRef(env, r);
        }
    }
    (*env)->DeleteLocalRef(env, c);
}

static void bombear(JNIEnv *env)
{
    char path[PATH_MAX + 16];
    struct stat st;
    pthread_mutex_lock(&mx_salida);
    snprintf(path, sizeof path, "%s/entrada", g_desk);
    pthread_mutex_unlock(&mx_salida);
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) return;
    if (fstat(fd, &st) != 0 || st.st_size <= g_off) { close(fd); return; }
    size_t len = (size_t)(st.st_size - g_off), ini = 0;
    char *buf = malloc(len + 1);
    ssize_t n = buf ? pread(fd, buf, len, g_off) : -1;
    close(fd);
    for (ssize_t i = 0; i < n; i++) {
        if (buf[i] != '\n') continue;
        buf[i] = 0;
        linea(env, buf + ini);
        ini = (size_t)i + 1;
    }
    g_off += (off_t)ini;
    free(buf);
}

static long long ahora_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static char *esperar(JNIEnv *env, cola_t *cola, jint ms)
{
    long long fin = ahora_ms() + (ms > 0 ? ms : 0);
    for (;;) {
        pthread_mutex_lock(&mx);
        if (g_started) bombear(env);
        char *s = g_started ? cola_pop(cola) : NULL;
        pthread_mutex_unlock(&mx);
        if (s) return s;
        long long r = fin - ahora_ms();
        if (r <= 0) return NULL;
        struct timespec t = {0, (long)(r < 30 ? r : 30) * 1000000L};
        nanosleep(&t, NULL);
    }
}

/* ---- registration ---- */
static void conf_servidor(const char *conf, char *out, size_t tam)
{
    const char *p = conf;
    while (*p) {
        const char *e = strchr(p, '\n');
        size_t n = e ? (size_t)(e - p) : strlen(p);
        const char *a = p, *z = p + n;
        while (a < z && isspace((unsigned char)*a)) a++;
        while (z > a && isspace((unsigned char)z[-1])) z--;
        if ((size_t)(z - a) > 8 && !strncmp(a, "servidor", 8)) {
            const char *q = a + 8;
            while (q < z && isspace((unsigned char)*q)) q++;
            if (q < z && *q == '=') {
                q++;
                while (q < z && isspace((unsigned char)*q)) q++;
                if (q < z) snprintf(out, tam, "%.*s", (int)(z - q), q);
            }
        }
        p += n + (e ? 1 : 0);
    }
}

static jbyteArray bytes(JNIEnv *env, const void *d, size_t n)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, d);
    return a;
}

/* 0: id in `id`; -1: Java exception pending; -2: other error, text in err. */
static int estacion(JNIEnv *env, const char *dirClaves, jobject sellador, char id[10], const char **err)
{
    char path[PATH_MAX + 16], txt[256];
    size_t n = 0;
    snprintf(path, sizeof path, "%s/estacion", dirClaves);
    jclass c = (*env)->GetObjectClass(env, sellador);
    jmethodID mabrir = (*env)->GetMethodID(env, c, "abrir", "([B)[B");
    jmethodID msellar = mabrir ? (*env)->GetMethodID(env, c, "sellar", "([B)[B") : NULL;
    if (!msellar) return -1;
    unsigned char *raw = leer_archivo(path, &n);
    if (raw && n) {
        jbyteArray a = bytes(env, raw, n);
        jbyteArray r = a ? (*env)->CallObjectMethod(env, sellador, mabrir, a) : NULL;
        free(raw); raw = NULL;
        if ((*env)->ExceptionCheck(env)) return -1;
        jsize len = r ? (*env)->GetArrayLength(env, r) : 0;
        if (r && len < (jsize)sizeof txt) {
            char i9[16], k64[80];
            (*env)->GetByteArrayRegion(env, r, 0, len, (jbyte *)txt);
            txt[len] = 0;
            if (sscanf(txt, "id=%15[0-9]\nclave=%79[0-9a-f]", i9, k64) == 2
                && strlen(i9) == 9 && strlen(k64) == 64) {
                memcpy(id, i9, 10);
                return 0;
            }
        }
    }
    free(raw);
    /* new station */
    unsigned char rnd[41];
    int fd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    int ok = fd >= 0 && read(fd, rnd, sizeof rnd) == (ssize_t)sizeof rnd;
    if (fd >= 0) close(fd);
    if (!ok) { *err = "No se puede crear la estación\nNo hay datos aleatorios (/dev/urandom)."; return -2; }
    for (int i = 0; i < 9; i++) id[i] = (char)('0' + rnd[i] % 10);
    id[9] = 0;
    int k = snprintf(txt, sizeof txt, "id=%s\nclave=", id);
    for (int i = 9; i < 41; i++) k += snprintf(txt + k, sizeof txt - (size_t)k, "%02x", rnd[i]);
    k += snprintf(txt + k, sizeof txt - (size_t)k, "\n");
    if (mkdir_p(dirClaves) != 0) { *err = "No se puede guardar la estación\nNo se puede crear la carpeta de claves."; return -2; }
    jbyteArray a = bytes(env, txt, (size_t)k);
    jbyteArray s = a ? (*env)->CallObjectMethod(env, sellador, msellar, a) : NULL;
    if ((*env)->ExceptionCheck(env)) return -1;
    if (!s) { *err = "No se puede guardar la estación\nEl sellador no devolvió datos."; return -2; }
    jsize sl = (*env)->GetArrayLength(env, s);
    jbyte *sd = malloc((size_t)sl + 1);
    if (!sd) { *err = "No se puede guardar la estación\nSin memoria."; return -2; }
    (*env)->GetByteArrayRegion(env, s, 0, sl, sd);
    int w = escribir_archivo(path, sd, (size_t)sl);
    free(sd);
    if (w != 0) { *err = "No se puede guardar la estación\nNo se puede escribir el archivo de la estación."; return -2; }
    return 0;
}

JNIEXPORT jstring JNICALL FN(nativeAlta)(JNIEnv *env, jclass cls, jstring jconf, jstring jequipo,
                                         jstring jdirEstado, jstring jdirClaves, jobject sellador)
{
    (void)cls;
    char *conf = jconf ? cstr(env, jconf) : NULL;
    char *equipo = cstr(env, jequipo), *dirEstado = cstr(env, jdirEstado), *dirClaves = cstr(env, jdirClaves);
    char servidor[PATH_MAX] = "", desk[PATH_MAX * 2], absd[PATH_MAX], path[PATH_MAX + 32], id[10];
    const char *err = NULL, *t;
    jstring res = NULL;
    struct stat st;
    sb_t b = {0};

    if (conf) conf_servidor(conf, servidor, sizeof servidor);
    if (!servidor[0]) {
        res = estado_texto(env, "ERROR", "Falta la configuración del servicio\nNo hay ningún servidor en rfm-remote.conf.");
        goto fin;
    }
    if ((t = getenv("RFM_TECNICO")) && *t) snprintf(servidor, sizeof servidor, "%s", t);
    if (servidor[0] == '/') snprintf(desk, sizeof desk, "%s", servidor);
    else snprintf(desk, sizeof desk, "%s/%s", dirEstado, servidor);
    if (mkdir_p(desk) != 0 || !realpath(desk, absd)) {
        snprintf(path, sizeof path, "No se puede preparar el servicio de soporte\n%s", strerror(errno));
        res = estado_texto(env, "ERROR", path);
        goto fin;
    }
    pthread_mutex_lock(&mx_salida);
    snprintf(g_desk, sizeof g_desk, "%s", absd);
    pthread_mutex_unlock(&mx_salida);

    snprintf(path, sizeof path, "%s/fuera_de_servicio", absd);
    if (stat(path, &st) == 0) {
        res = jstr(env, "{\"estado\":\"REINTENTAR\",\"texto\":\"No se puede conectar con el servicio de soporte\\n"
                        "Se volverá a intentar solo.\",\"espera_s\":1}");
        goto fin;
    }
    int r = estacion(env, dirClaves, sellador, id, &err);
    if (r == -1) {
        jthrowable ex = (*env)->ExceptionOccurred(env);
        (*env)->ExceptionClear(env);
        jclass ec = (*env)->GetObjectClass(env, ex);
        jmethodID m = (*env)->GetMethodID(env, ec, "toString", "()Ljava/lang/String;");
        jstring js = m ? (*env)->CallObjectMethod(env, ex, m) : NULL;
        char *txt = exc(env) ? strdup("excepción") : cstr(env, js);
        res = estado_texto(env, "FATAL", txt);
        free(txt);
        goto fin;
    }
    if (r == -2) { res = estado_texto(env, "ERROR", err); goto fin; }

    sb_str(&b, "{\"rfm_id\":"); sb_json(&b, id);
    sb_str(&b, ",\"servidor\":"); sb_json(&b, absd);
    sb_str(&b, ",\"equipo\":"); sb_json(&b, equipo);
    sb_str(&b, "}");
    snprintf(path, sizeof path, "%s/rfm-remote.json", dirEstado);
    if (mkdir_p(dirEstado) != 0 || !b.s || escribir_archivo(path, b.s, b.n) != 0) {
        res = estado_texto(env, "ERROR", "No se puede guardar la configuración\nNo se puede escribir rfm-remote.json.");
        goto fin;
    }
    pthread_mutex_lock(&mx);
    snprintf(g_id, sizeof g_id, "%s", id);
    pthread_mutex_unlock(&mx);
    free(b.s);
    b = (sb_t){0};
    sb_str(&b, "{\"estado\":\"OK\",\"rfm_id\":"); sb_json(&b, id); sb_str(&b, "}");
    res = respuesta(env, &b);
    b = (sb_t){0};
fin:
    free(b.s); free(conf); free(equipo); free(dirEstado); free(dirClaves);
    return res;
}

/* ---- session ---- */
static void cerrar_cod(JNIEnv *env) /* under mx_cod */
{
    if (!g_cod) return;
    jclass c = (*env)->GetObjectClass(env, g_cod);
    jmethodID m = (*env)->GetMethodID(env, c, "cerrar", "()V");
    if (m) (*env)->CallVoidMethod(env, g_cod, m);
    exc(env);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteGlobalRef(env, g_cod);
    g_cod = NULL;
}

JNIEXPORT jstring JNICALL FN(nativeArrancar)(JNIEnv *env, jclass cls, jstring jconfig, jstring jequipo,
                                             jint ancho, jint alto, jstring jdirClaves, jobject sellador,
                                             jobject fabrica, jobject porta)
{
    (void)cls; (void)jdirClaves; (void)sellador;
    char *config = cstr(env, jconfig), *equipo = cstr(env, jequipo), *id = NULL, *serv = NULL;
    char path[PATH_MAX + 16];
    const char *v, *err = NULL;
    struct stat st;
    int hay;

    if ((v = json_key(config, "rfm_id"))) {
        if (*v == '"') id = json_unescape(v);
        else if (isdigit((unsigned char)*v)) id = strndup(v, strspn(v, "0123456789"));
    }
    if (!id || !*id) { err = "La configuración no es válida\nFalta el identificador de la estación (rfm_id)."; goto fin; }
    if ((v = json_key(config, "servidor"))) serv = json_unescape(v);
    pthread_mutex_lock(&mx_salida);
    if (serv && *serv) snprintf(g_desk, sizeof g_desk, "%s", serv);
    hay = g_desk[0] != 0;
    snprintf(path, sizeof path, "%s/entrada", g_desk);
    pthread_mutex_unlock(&mx_salida);
    if (!hay) { err = "Falta la configuración del servicio\nNo se sabe dónde está el servicio de soporte."; goto fin; }
    if (serv && *serv) mkdir_p(serv);

    pthread_mutex_lock(&mx_cod);
    cerrar_cod(env);
    if (g_fabrica) (*env)->DeleteGlobalRef(env, g_fabrica);
    g_fabrica = fabrica ? (*env)->NewGlobalRef(env, fabrica) : NULL;
    g_fw = g_fh = 0;
    pthread_mutex_unlock(&mx_cod);

    pthread_mutex_lock(&mx);
    if (g_porta) (*env)->DeleteGlobalRef(env, g_porta);
    g_porta = porta ? (*env)->NewGlobalRef(env, porta) : NULL;
    g_off = stat(path, &st) == 0 ? st.st_size : 0;
    cola_vaciar(&g_eventos);
    cola_vaciar(&g_gestos);
    snprintf(g_id, sizeof g_id, "%s", id);
    g_started = 1;
    push_estado("Disponible para soporte");
    pthread_mutex_unlock(&mx);
    salida("conectado %s %s %dx%d", id, equipo, (int)ancho, (int)alto);
fin:
    free(config); free(equipo); free(id); free(serv);
    return err ? jstr(env, err) : NULL;
}

JNIEXPORT jstring JNICALL FN(nativeSiguienteEvento)(JNIEnv *env, jclass cls, jint esperaMs)
{
    (void)cls;
    char *s = esperar(env, &g_eventos, esperaMs);
    jstring r = s ? jstr(env, s) : NULL;
    free(s);
    return r;
}

JNIEXPORT jstring JNICALL FN(nativeSiguienteGesto)(JNIEnv *env, jclass cls, jint esperaMs)
{
    (void)cls;
    char *s = esperar(env, &g_gestos, esperaMs);
    jstring r = jstr(env, s ? s : "");
    free(s);
    return r;
}

/* RGBA_8888 -> NV12, BT.601 limited range. */
static void a_nv12(const unsigned char *px, int w, int h, int paso, unsigned char *nv)
{
    unsigned char *uv = nv + (size_t)w * h;
    for (int y = 0; y < h; y++) {
        const unsigned char *f = px + (size_t)y * paso;
        for (int x = 0; x < w; x++, f += 4)
            nv[(size_t)y * w + x] = (unsigned char)(((66 * f[0] + 129 * f[1] + 25 * f[2] + 128) >> 8) + 16);
    }
    for (int y = 0; y + 1 < h; y += 2) {
        for (int x = 0; x + 1 < w; x += 2) {
            const unsigned char *a = px + (size_t)y * paso + (size_t)x * 4, *b = a + paso;
            int r = (a[0] + a[4] + b[0] + b[4] + 2) >> 2;
            int g = (a[1] + a[5] + b[1] + b[5] + 2) >> 2;
            int bl = (a[2] + a[6] + b[2] + b[6] + 2) >> 2;
            unsigned char *o = uv + (size_t)(y / 2) * w + x;
            o[0] = (unsigned char)((-38 * r - 74 * g + 112 * bl + 128 + (128 << 8)) >> 8);
            o[1] = (unsigned char)((112 * r - 94 * g - 18 * bl + 128 + (128 << 8)) >> 8);
        }
    }
}

JNIEXPORT jboolean JNICALL FN(nativeFotograma)(JNIEnv *env, jclass cls, jobject datos, jint w, jint h, jint paso)
{
    (void)cls;
    unsigned char *px = datos ? (*env)->GetDirectBufferAddress(env, datos) : NULL;
    if (!px || w <= 0 || h <= 0 || paso < w * 4
        || (*env)->GetDirectBufferCapacity(env, datos) < (jlong)paso * (h - 1) + (jlong)w * 4)
        return JNI_FALSE;
    jboolean ok = JNI_TRUE;
    pthread_mutex_lock(&mx_cod);
    g_fotogramas++;
    int nuevo = w != g_fw || h != g_fh;
    if (nuevo) {
        cerrar_cod(env);
        g_fw = w; g_fh = h;
        if (g_fabrica) {
            jclass c = (*env)->GetObjectClass(env, g_fabrica);
            jmethodID m = (*env)->GetMethodID(env, c, "crear", "(IIII)Les/fenvilix/remote/CodificadorH264;");
            jobject o = m ? (*env)->CallObjectMethod(env, g_fabrica, m, w, h, 15, 2000000) : NULL;
            if (exc(env)) { ok = JNI_FALSE; goto fin; }
            if (o) { g_cod = (*env)->NewGlobalRef(env, o); g_cod_n = 0; }
        }
    }
    if (g_cod) {
        size_t ny = (size_t)w * h, n = ny + ny / 2;
        unsigned char *nv = malloc(n);
        if (!nv) { ok = JNI_FALSE; goto fin; }
        a_nv12(px, w, h, paso, nv);
        jbyteArray a = bytes(env, nv, n);
        free(nv);
        jclass c = (*env)->GetObjectClass(env, g_cod);
        jmethodID m = a ? (*env)->GetMethodID(env, c, "codificar", "([BJZ)[B") : NULL;
        jbyteArray r = m ? (*env)->CallObjectMethod(env, g_cod, m, a, (jlong)(g_cod_n * 1000000 / 15),
                                                    (jboolean)(g_cod_n == 0)) : NULL;
        if (exc(env) || !m) { ok = JNI_FALSE; goto fin; }
        g_cod_n++;
        if (nuevo) salida("fotograma %dx%d %d bytes", (int)w, (int)h, r ? (int)(*env)->GetArrayLength(env, r) : 0);
        (*env)->DeleteLocalRef(env, a);
        if (r) (*env)->DeleteLocalRef(env, r);
    } else if (nuevo) {
        salida("fotograma %dx%d", (int)w, (int)h);
    }
fin:
    pthread_mutex_unlock(&mx_cod);
    return ok;
}

JNIEXPORT jboolean JNICALL FN(nativePantalla)(JNIEnv *env, jclass cls, jint w, jint h)
{
    (void)env; (void)cls;
    salida("pantalla %dx%d", (int)w, (int)h);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeResponder)(JNIEnv *env, jclass cls, jboolean aceptar)
{
    (void)env; (void)cls;
    salida("respuesta %s", aceptar ? "si" : "no");
    if (aceptar) {
        pthread_mutex_lock(&mx);
        push_estado("Sesión de soporte en curso");
        pthread_mutex_unlock(&mx);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeAccesoArchivos)(JNIEnv *env, jclass cls, jboolean concedido)
{
    (void)env; (void)cls;
    salida("archivos %s", concedido ? "si" : "no");
}

JNIEXPORT void JNICALL FN(nativePermisosFaltan)(JNIEnv *env, jclass cls, jstring faltan)
{
    (void)cls;
    char *s = cstr(env, faltan);
    salida("faltan %s", s);
    free(s);
}

JNIEXPORT jboolean JNICALL FN(nativeChatRespuesta)(JNIEnv *env, jclass cls, jstring texto)
{
    (void)cls;
    char *s = cstr(env, texto);
    int r = salida("chat %s", s);
    free(s);
    return r == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(nativeCarpetaDescargas)(JNIEnv *env, jclass cls)
{
    (void)cls;
    jstring p = NULL;
    jclass e = (*env)->FindClass(env, "android/os/Environment");
    jfieldID f = e ? (*env)->GetStaticFieldID(env, e, "DIRECTORY_DOWNLOADS", "Ljava/lang/String;") : NULL;
    jobject nombre = f ? (*env)->GetStaticObjectField(env, e, f) : NULL;
    jmethodID m = nombre ? (*env)->GetStaticMethodID(env, e, "getExternalStoragePublicDirectory",
                                                     "(Ljava/lang/String;)Ljava/io/File;") : NULL;
    jobject dir = m ? (*env)->CallStaticObjectMethod(env, e, m, nombre) : NULL;
    if (dir && !(*env)->ExceptionCheck(env)) {
        jclass fc = (*env)->GetObjectClass(env, dir);
        jmethodID gp = (*env)->GetMethodID(env, fc, "getPath", "()Ljava/lang/String;");
        p = gp ? (*env)->CallObjectMethod(env, dir, gp) : NULL;
    }
    if (exc(env) || !p) return jstr(env, "");
    char *s = cstr(env, p);
    sb_t b = {0};
    sb_str(&b, s); sb_str(&b, "/RFM Remote");
    free(s);
    return respuesta(env, &b);
}

JNIEXPORT jstring JNICALL FN(nativeRfmId)(JNIEnv *env, jclass cls)
{
    (void)cls;
    char id[64];
    pthread_mutex_lock(&mx);
    snprintf(id, sizeof id, "%s", g_id);
    pthread_mutex_unlock(&mx);
    return jstr(env, id);
}

/* ---- updates: <desk>/actualizacion/<version>.apk ---- */
#define NV 8
static int ver_leer(const char *s, size_t n, long v[NV], int estricta)
{
    int k = 0;
    size_t i = 0;
    memset(v, 0, NV * sizeof(long));
    while (i < n && k < NV && isdigit((unsigned char)s[i])) {
        long x = 0;
        for (; i < n && isdigit((unsigned char)s[i]); i++) if (x < 100000000L) x = x * 10 + (s[i] - '0');
        v[k++] = x;
        if (i < n && s[i] == '.') {
            i++;
            if (estricta && (i == n || !isdigit((unsigned char)s[i]))) return -1;
        } else break;
    }
    return (estricta && (k == 0 || i != n)) ? -1 : k;
}

static int ver_cmp(const long *a, const long *b)
{
    for (int i = 0; i < NV; i++) if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
    return 0;
}

static int desk_actual(const char *dirEstado, char *out, size_t tam)
{
    char path[PATH_MAX + 32];
    size_t n;
    pthread_mutex_lock(&mx_salida);
    snprintf(out, tam, "%s", g_desk);
    pthread_mutex_unlock(&mx_salida);
    if (out[0]) return 1;
    snprintf(path, sizeof path, "%s/rfm-remote.json", dirEstado);
    char *j = (char *)leer_archivo(path, &n), *s = NULL;
    const char *v = j ? json_key(j, "servidor") : NULL;
    if (v && (s = json_unescape(v))) snprintf(out, tam, "%s", s);
    free(s); free(j);
    return out[0] != 0;
}

/* Newest <v>.apk in <desk>/actualizacion newer than `version`: 1 and its name/path/size, or 0. */
static int ultima_apk(const char *desk, const char *version, char *ver, size_t vt, char *src, size_t st_, long long *tam)
{
    long mia[NV], mejor[NV], v[NV];
    char dir[PATH_MAX + 32], path[PATH_MAX * 2];
    struct stat st;
    struct dirent *e;
    int hay = 0;
    ver_leer(version, strlen(version), mia, 0);
    snprintf(dir, sizeof dir, "%s/actualizacion", desk);
    DIR *d = opendir(dir);
    if (!d) return 0;
    while ((e = readdir(d))) {
        size_t n = strlen(e->d_name);
        if (n <= 4 || strcmp(e->d_name + n - 4, ".apk") || ver_leer(e->d_name, n - 4, v, 1) < 0) continue;
        if (ver_cmp(v, mia) <= 0 || (hay && ver_cmp(v, mejor) <= 0)) continue;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        if (stat(path, &st) != 0 || !S_ISREG(st.st_mode)) continue;
        memcpy(mejor, v, sizeof mejor);
        snprintf(ver, vt, "%.*s", (int)(n - 4), e->d_name);
        snprintf(src, st_, "%s", path);
        *tam = st.st_size;
        hay = 1;
    }
    closedir(d);
    return hay;
}

JNIEXPORT jstring JNICALL FN(nativeBuscarActualizacion)(JNIEnv *env, jclass cls, jstring jversion, jstring jdirEstado,
                                                        jstring jdirApk, jstring jdirClaves, jobject sellador)
{
    (void)cls; (void)jdirClaves; (void)sellador;
    char *version = cstr(env, jversion), *dirEstado = cstr(env, jdirEstado), *dirApk = cstr(env, jdirApk);
    char desk[PATH_MAX], ver[256], src[PATH_MAX * 2], dst[PATH_MAX + 300], num[32];
    long long tam = 0;
    struct stat st;
    sb_t b = {0};
    jstring res;
    if (!desk_actual(dirEstado, desk, sizeof desk))
        res = estado_texto(env, "ERROR", "No se puede buscar la actualización\nNo se sabe dónde está el servicio de soporte.");
    else if (!ultima_apk(desk, version, ver, sizeof ver, src, sizeof src, &tam))
        res = jstr(env, "{\"estado\":\"AL_DIA\"}");
    else {
        snprintf(dst, sizeof dst, "%s/%s.apk", dirApk, ver);
        if (stat(dst, &st) == 0 && S_ISREG(st.st_mode) && (long long)st.st_size == tam) {
            sb_str(&b, "{\"estado\":\"INSTALAR\",\"version\":"); sb_json(&b, ver);
            sb_str(&b, ",\"ruta\":"); sb_json(&b, dst);
        } else {
            snprintf(num, sizeof num, "%lld", tam);
            sb_str(&b, "{\"estado\":\"DISPONIBLE\",\"version\":"); sb_json(&b, ver);
            sb_str(&b, ",\"tamano\":"); sb_str(&b, num);
        }
        sb_str(&b, "}");
        res = respuesta(env, &b);
    }
    free(version); free(dirEstado); free(dirApk);
    return res;
}

JNIEXPORT jstring JNICALL FN(nativeDescargarActualizacion)(JNIEnv *env, jclass cls, jstring jversion,
                                                           jstring jdirEstado, jstring jdirApk, jstring jdirClaves,
                                                           jobject sellador, jobject progreso)
{
    (void)cls; (void)jdirClaves; (void)sellador;
    char *version = cstr(env, jversion), *dirEstado = cstr(env, jdirEstado), *dirApk = cstr(env, jdirApk);
    char desk[PATH_MAX], ver[256], src[PATH_MAX * 2], dst[PATH_MAX + 300], cab[2];
    const char *err = NULL;
    long long tam = 0, hecho = 0;
    struct stat st;
    jstring res;
    int in = -1, out = -1, creado = 0;
    char *buf = NULL;

    if (!desk_actual(dirEstado, desk, sizeof desk)) {
        err = "No se puede descargar la actualización\nNo se sabe dónde está el servicio de soporte."; goto fin;
    }
    if (!ultima_apk(desk, version, ver, sizeof ver, src, sizeof src, &tam)) {
        err = "No hay ninguna actualización\nLa versión instalada es la más reciente."; goto fin;
    }
    snprintf(dst, sizeof dst, "%s/%s.apk", dirApk, ver);
    if (mkdir_p(dirApk) != 0 || (in = open(src, O_RDONLY | O_CLOEXEC)) < 0 || fstat(in, &st) != 0
        || (out = open(dst, O_WRONLY | O_CREAT | O_TRUNC | O_CLOEXEC, 0644)) < 0 || !(buf = malloc(65536))) {
        err = "No se puede descargar la actualización\nNo se puede copiar el archivo."; goto fin;
    }
    creado = 1;
    tam = st.st_size;
    jclass pc = (*env)->GetObjectClass(env, progreso);
    jmethodID m = (*env)->GetMethodID(env, pc, "alAvanzar", "(JJ)V");
    if (!m) { exc(env); err = "No se puede descargar la actualización\nNo se puede informar del avance."; goto fin; }
    for (;;) {
        ssize_t n = read(in, buf, 65536);
        if (n == 0) break;
        if (n < 0 || write(out, buf, (size_t)n) != n) { err = "No se puede descargar la actualización\nFalló la copia."; goto fin; }
        hecho += n;
        (*env)->CallVoidMethod(env, progreso, m, (jlong)hecho, (jlong)tam);
        if (exc(env)) { err = "La descarga se ha interrumpido."; goto fin; }
    }
    if (close(out) != 0) { out = -1; err = "No se puede descargar la actualización\nFalló la copia."; goto fin; }
    out = -1;
    int f = open(dst, O_RDONLY | O_CLOEXEC);
    int pk = f >= 0 && read(f, cab, 2) == 2 && cab[0] == 'P' && cab[1] == 'K';
    if (f >= 0) close(f);
    if (!pk) { err = "La descarga no es una APK válida."; goto fin; }
fin:
    if (in >= 0) close(in);
    if (out >= 0) close(out);
    free(buf);
    if (err) {
        if (creado) unlink(dst); /* no partial or invalid copy is left behind */
        res = estado_texto(env, "ERROR", err);
    } else {
        sb_t b = {0};
        sb_str(&b, "{\"estado\":\"INSTALAR\",\"ruta\":"); sb_json(&b, dst);
        sb_str(&b, ",\"version\":"); sb_json(&b, ver); sb_str(&b, "}");
        res = respuesta(env, &b);
    }
    free(version); free(dirEstado); free(dirApk);
    return res;
}

JNIEXPORT void JNICALL FN(nativeParar)(JNIEnv *env, jclass cls)
{
    (void)cls;
    pthread_mutex_lock(&mx);
    g_started = 0;
    if (g_porta) (*env)->DeleteGlobalRef(env, g_porta);
    g_porta = NULL;
    cola_vaciar(&g_eventos);
    cola_vaciar(&g_gestos);
    pthread_mutex_unlock(&mx);
    pthread_mutex_lock(&mx_cod);
    cerrar_cod(env);
    if (g_fabrica) (*env)->DeleteGlobalRef(env, g_fabrica);
    g_fabrica = NULL;
    g_fw = g_fh = 0;
    pthread_mutex_unlock(&mx_cod);
    salida("parado");
}
