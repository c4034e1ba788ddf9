/*
 * Stand-in for the native GS1 libraries GS1Lib-Common and GS1Lib-Parser, which cannot be had.
 * Own code, written from the `native` methods of the wrapper garmevia.gs1lib and their comments.
 * The build compiles this file into both libGS1Lib-Common.so and libGS1Lib-Parser.so.
 * It implements only the natives that com.jalreto.bgbarcode.validator.GS1Validator reaches
 * (DataReader, Parser, Symbol, Chain, the Element getters it reads) and the Dispose of each.
 *
 * Ownership: a Symbol owns its chain and elements and frees them in its Dispose. Handles of
 * owned chains and elements carry bit 0, so their Dispose (called from finalize, in any order)
 * touches no memory. A Parser holds its DataReader (whose wrapper frees nothing) and frees it
 * with the last parser made from it. A parsed symbol copies what it needs from the parser.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GS 0x1D
#define OWNED ((jlong) 1)
#define PTR(T, h) ((T *) (intptr_t) ((h) & ~OWNED))
#define JNI(cls, name) JNICALL Java_garmevia_gs1lib_##cls##_00024Native_##name

/* SymbolType codes (SymbolType.java) */
enum { UNKNOWN = 0, EAN8 = 1, EAN13 = 2, UPCA = 5, UPCE = 8, ITF14 = 11, GS1_COMPLEX = 22, CODE128 = 23 };
/* DataReaderType codes (DataReaderType.java) */
enum { READER_DEFAULT = 0, READER_HUMAN = 1, READER_FNC1_INSENSITIVE = 2 };

/* Compact AI table after the GS1 General Specifications. fmt: parts joined by '+', each N or X,
 * ".." for variable length up to the number, 'c' for a GS1 mod-10 check digit ending the part. */
typedef struct { int lo, hi, digits; const char *fmt, *name; } AiDef;
static const AiDef AIS[] = {
  {0, 0, 2, "N18c", "SSCC"}, {1, 1, 2, "N14c", "GTIN"}, {2, 2, 2, "N14c", "CONTENT"},
  {10, 10, 2, "X..20", "BATCH/LOT"}, {11, 11, 2, "N6", "PROD DATE"}, {12, 12, 2, "N6", "DUE DATE"},
  {13, 13, 2, "N6", "PACK DATE"}, {15, 15, 2, "N6", "BEST BEFORE or BEST BY"},
  {16, 16, 2, "N6", "SELL BY"}, {17, 17, 2, "N6", "USE BY OR EXPIRY"}, {20, 20, 2, "N2", "VARIANT"},
  {21, 21, 2, "X..20", "SERIAL"}, {22, 22, 2, "X..20", "CPV"}, {30, 30, 2, "N..8", "VAR. COUNT"},
  {37, 37, 2, "N..8", "COUNT"}, {90, 90, 2, "X..30", "INTERNAL"}, {91, 99, 2, "X..90", "INTERNAL"},
  {240, 240, 3, "X..30", "ADDITIONAL ID"}, {241, 241, 3, "X..30", "CUST. PART No."},
  {242, 242, 3, "N..6", "MTO VARIANT"}, {250, 250, 3, "X..30", "SECONDARY SERIAL"},
  {251, 251, 3, "X..30", "REF. TO SOURCE"}, {253, 253, 3, "N13c+X..17", "GDTI"},
  {254, 254, 3, "X..20", "GLN EXTENSION COMPONENT"}, {255, 255, 3, "N13c+N..12", "GCN"},
  {400, 400, 3, "X..30", "ORDER NUMBER"}, {401, 401, 3, "X..30", "GINC"},
  {402, 402, 3, "N17c", "GSIN"}, {403, 403, 3, "X..30", "ROUTE"},
  {410, 410, 3, "N13c", "SHIP TO LOC"}, {411, 411, 3, "N13c", "BILL TO"},
  {412, 412, 3, "N13c", "PURCHASE FROM"}, {413, 413, 3, "N13c", "SHIP FOR LOC"},
  {414, 414, 3, "N13c", "LOC No."}, {415, 415, 3, "N13c", "PAY TO"},
  {416, 416, 3, "N13c", "PROD/SERV LOC"}, {420, 420, 3, "X..20", "SHIP TO POST"},
  {421, 421, 3, "N3+X..9", "SHIP TO POST"}, {422, 422, 3, "N3", "ORIGIN"},
  {3100, 3105, 4, "N6", "NET WEIGHT (kg)"}, {3110, 3115, 4, "N6", "LENGTH (m)"},
  {3120, 3125, 4, "N6", "WIDTH (m)"}, {3130, 3135, 4, "N6", "HEIGHT (m)"},
  {3140, 3145, 4, "N6", "AREA (m2)"}, {3150, 3155, 4, "N6", "NET VOLUME (l)"},
  {3160, 3165, 4, "N6", "NET VOLUME (m3)"}, {3200, 3205, 4, "N6", "NET WEIGHT (lb)"},
  {3300, 3305, 4, "N6", "GROSS WEIGHT (kg)"}, {3920, 3929, 4, "N..15", "PRICE"},
  {3930, 3939, 4, "N3+N..15", "PRICE"}, {7003, 7003, 4, "N10", "EXPIRY TIME"},
  {8003, 8003, 4, "N14c+X..16", "GRAI"}, {8004, 8004, 4, "X..30", "GIAI"},
  {8017, 8017, 4, "N18c", "GSRN - PROVIDER"}, {8018, 8018, 4, "N18c", "GSRN - RECIPIENT"},
  {8020, 8020, 4, "X..25", "REF No."},
};

typedef struct { int ai; const AiDef *def; jchar *code; int len; } Elem; /* ai -1: no AI */
typedef struct { int n; Elem **items; } Chain;
typedef struct { int type, fnc1; Chain chain; } Sym;
typedef struct { int refs, fnc1, human, len; jchar *s; } Reader;
typedef struct { Reader *r; } Parser;

static const AiDef *find_ai(int ai, int digits)
{
  for (size_t i = 0; i < sizeof AIS / sizeof *AIS; i++)
    if (AIS[i].digits == digits && AIS[i].lo <= ai && ai <= AIS[i].hi) return &AIS[i];
  return NULL;
}

/* AIs whose first two digits are in the predefined-length table need no FNC1 after them */
static int predefined(int ai, int digits)
{
  int p = ai;
  for (int d = digits; d > 2; d--) p /= 10;
  return p <= 4 || (p >= 11 && p <= 20) || (p >= 31 && p <= 36) || p == 41;
}

static int is_digit(jchar c) { return c >= '0' && c <= '9'; }

/* GS1 AI encodable character set 82 */
static int is_cset82(jchar c)
{
  return c > 0 && c < 128 && (is_digit(c) || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                              || strchr("!\"%&'()*+,-./:;<=>?_", (char) c));
}

/* the GS1 mod-10 check digit of the n digits before s[n] */
static int mod10(const jchar *s, int n)
{
  int sum = 0;
  for (int i = n - 1, w = 3; i >= 0; i--, w = 4 - w) sum += (s[i] - '0') * w;
  return (10 - sum % 10) % 10;
}

typedef struct { char type; int var, len, check; } Part;

static int parts_of(const char *fmt, Part *parts)
{
  int n = 0;
  while (*fmt) {
    Part *p = &parts[n++];
    p->type = *fmt++;
    p->var = fmt[0] == '.';
    if (p->var) fmt += 2;
    p->len = (int) strtol(fmt, (char **) &fmt, 10);
    p->check = *fmt == 'c';
    if (p->check) fmt++;
    if (*fmt == '+') fmt++;
  }
  return n;
}

/* what = 0: length valid, 1: characters valid, 2: check digit valid, 3: check digit defined */
static int check(const Elem *e, int what)
{
  if (!e->def) return 0;
  Part parts[4];
  int n = parts_of(e->def->fmt, parts), pos = 0, len_ok = 1, chars_ok = 1, sum_ok = 0, sums = 0;
  for (int i = 0; i < n; i++) {
    int take = e->len - pos;
    if (!parts[i].var) {
      if (take > parts[i].len) take = parts[i].len;
      if (take < parts[i].len) len_ok = 0;
    } else if (take > parts[i].len || (take == 0 && i == 0)) len_ok = 0;
    for (int k = pos; k < pos + take; k++)
      if (!(parts[i].type == 'N' ? is_digit(e->code[k]) : is_cset82(e->code[k]))) chars_ok = 0;
    if (parts[i].check) {
      sums = 1;
      sum_ok = take == parts[i].len && chars_ok && mod10(e->code + pos, take - 1) == e->code[pos + take - 1] - '0';
    }
    pos += take;
  }
  if (pos < e->len) len_ok = 0;
  return what == 0 ? len_ok : what == 1 ? chars_ok : what == 2 ? sum_ok : sums;
}

static void add(Chain *c, int ai, const AiDef *def, const jchar *code, int len)
{
  Elem *e = malloc(sizeof *e);
  e->ai = ai;
  e->def = def;
  e->len = len;
  e->code = malloc((len + 1) * sizeof(jchar));
  memcpy(e->code, code, len * sizeof(jchar));
  c->items = realloc(c->items, (c->n + 1) * sizeof *c->items);
  c->items[c->n++] = e;
}

/* element string: AI, data; a predefined-length field ends by its length, others at GS or end */
static void parse_elements(Chain *c, const jchar *s, int len)
{
  int pos = 0;
  while (pos < len) {
    if (s[pos] == GS) { pos++; continue; }
    int ai = 0, digits = 0;
    const AiDef *def = NULL;
    for (int d = 1; d <= 4 && pos + d <= len && is_digit(s[pos + d - 1]); d++) {
      ai = ai * 10 + s[pos + d - 1] - '0';
      if (d >= 2 && (def = find_ai(ai, d))) { digits = d; break; }
    }
    if (!def) {
      if (pos + 2 > len || !is_digit(s[pos]) || !is_digit(s[pos + 1])) {
        add(c, -1, NULL, s + pos, len - pos); /* no AI can be read */
        return;
      }
      ai = (s[pos] - '0') * 10 + s[pos + 1] - '0';
      digits = 2;
    }
    pos += digits;
    int end = pos, max = len;
    if (def && predefined(ai, digits)) {
      Part parts[4];
      parts_of(def->fmt, parts);
      max = pos + parts[0].len;
    }
    while (end < len && end < max && s[end] != GS) end++;
    add(c, ai, def, s + pos, end - pos);
    pos = end;
  }
}

/* human readable: "(01)04006381333931(10)ABC" */
static void parse_human(Chain *c, const jchar *s, int len)
{
  int pos = 0;
  while (pos < len) {
    int ai = -1, digits = 0, close = pos + 1;
    if (s[pos] == '(') {
      while (close < len && s[close] != ')') close++;
      if (close < len && close - pos - 1 >= 2 && close - pos - 1 <= 4) {
        ai = 0;
        for (int k = pos + 1; k < close && ai >= 0; k++) ai = is_digit(s[k]) ? ai * 10 + s[k] - '0' : -1;
        digits = close - pos - 1;
      }
    }
    int start = ai >= 0 ? close + 1 : pos, end = start;
    while (end < len && (s[end] != '(' || end == pos)) end++;
    add(c, ai, ai >= 0 ? find_ai(ai, digits) : NULL, s + start, end - start);
    pos = end;
  }
}

/* a retail code is one element, AI 01 with the 14-digit GTIN (UPC-E expanded to UPC-A first) */
static void parse_retail(Chain *c, int type, const jchar *s, int len)
{
  int want = type == EAN8 || type == UPCE ? 8 : type == EAN13 ? 13 : type == UPCA ? 12 : 14;
  for (int i = 0; i < len; i++)
    if (!is_digit(s[i])) want = -1;
  if (len != want) {
    add(c, 1, find_ai(1, 2), s, len);
    return;
  }
  jchar gtin[14];
  for (int i = 0; i < 14; i++) gtin[i] = '0';
  if (type == UPCE) {
    const jchar *d = s + 1;
    jchar *a = gtin + 2; /* UPC-A: number system, 10 digits, check digit */
    a[0] = s[0];
    a[1] = d[0]; a[2] = d[1];
    switch (d[5]) {
      case '0': case '1': case '2': a[3] = d[5]; a[8] = d[2]; a[9] = d[3]; a[10] = d[4]; break;
      case '3': a[3] = d[2]; a[9] = d[3]; a[10] = d[4]; break;
      case '4': a[3] = d[2]; a[4] = d[3]; a[10] = d[4]; break;
      default: a[3] = d[2]; a[4] = d[3]; a[5] = d[4]; a[10] = d[5]; break;
    }
    a[11] = s[7];
  } else {
    memcpy(gtin + 14 - len, s, len * sizeof(jchar));
  }
  add(c, 1, find_ai(1, 2), gtin, 14);
}

static void free_chain(Chain *c)
{
  for (int i = 0; i < c->n; i++) {
    free(c->items[i]->code);
    free(c->items[i]);
  }
  free(c->items);
}

/* ---- garmevia.gs1lib.parser.DataReader ---- */

JNIEXPORT jlong JNI(parser_DataReader, Create)(JNIEnv *env, jclass cls, jint type, jstring phrase)
{
  if (!phrase) return 0;
  Reader *r = calloc(1, sizeof *r);
  int len = (*env)->GetStringLength(env, phrase);
  jchar *s = malloc((len + 1) * sizeof(jchar));
  (*env)->GetStringRegion(env, phrase, 0, len, s);
  r->s = s;
  r->human = type == READER_HUMAN;
  if (r->human) {
    r->fnc1 = len > 0 && s[0] == '(';
  } else {
    /* a symbology identifier ]Cm: those of GS1-128, DataBar, GS1 DataMatrix, GS1 QR, GS1 DotCode
     * stand for a leading FNC1 */
    if (len >= 3 && s[0] == ']') {
      static const char *gs1_ids[] = {"C1", "e0", "d2", "Q3", "J1"};
      for (int i = 0; i < 5; i++)
        if (s[1] == gs1_ids[i][0] && s[2] == gs1_ids[i][1]) r->fnc1 = 1;
      r->s += 3;
      len -= 3;
    }
    if (len > 0 && r->s[0] == GS) {
      r->fnc1 = 1;
      r->s++;
      len--;
    }
    if (type == READER_FNC1_INSENSITIVE) r->fnc1 = 1;
  }
  r->len = len;
  memmove(s, r->s, len * sizeof(jchar));
  r->s = s;
  return (jlong) (intptr_t) r;
}

/* ---- garmevia.gs1lib.parser.Parser ---- */

JNIEXPORT jlong JNI(parser_Parser, Create)(JNIEnv *env, jclass cls, jlong reader)
{
  Parser *p = malloc(sizeof *p);
  p->r = PTR(Reader, reader);
  p->r->refs++;
  return (jlong) (intptr_t) p;
}

JNIEXPORT void JNI(parser_Parser, Dispose)(JNIEnv *env, jclass cls, jlong parser)
{
  Parser *p = PTR(Parser, parser);
  if (--p->r->refs == 0) {
    free(p->r->s);
    free(p->r);
  }
  free(p);
}

/* Unknown symbol: nothing (0). Retail codes: one AI 01 element. GS1 symbologies, and others that
 * start with FNC1: element strings. Any other: one element without AI. */
JNIEXPORT jlong JNI(parser_Parser, Parse)(JNIEnv *env, jclass cls, jlong parser, jint type)
{
  Reader *r = PTR(Parser, parser)->r;
  if (type <= UNKNOWN || type > 28) return 0;
  Sym *sym = calloc(1, sizeof *sym);
  sym->type = type;
  sym->fnc1 = r->fnc1;
  if (r->human && r->fnc1) parse_human(&sym->chain, r->s, r->len);
  else if (type == EAN8 || type == EAN13 || type == UPCA || type == UPCE || type == ITF14)
    parse_retail(&sym->chain, type, r->s, r->len);
  else if (type <= GS1_COMPLEX || r->fnc1) parse_elements(&sym->chain, r->s, r->len);
  else add(&sym->chain, -1, NULL, r->s, r->len);
  return (jlong) (intptr_t) sym;
}

/* ---- garmevia.gs1lib.common.dataelements.Symbol ---- */

JNIEXPORT jlong JNI(common_dataelements_Symbol, GetChain)(JNIEnv *env, jclass cls, jlong symbol)
{
  return (jlong) (intptr_t) &PTR(Sym, symbol)->chain | OWNED;
}

JNIEXPORT jint JNI(common_dataelements_Symbol, GetType)(JNIEnv *env, jclass cls, jlong symbol)
{
  return PTR(Sym, symbol)->type;
}

/* a GS1 symbology, or another one whose data starts with FNC1 */
JNIEXPORT jboolean JNI(common_dataelements_Symbol, IsGS1Standard)(JNIEnv *env, jclass cls, jlong symbol)
{
  Sym *s = PTR(Sym, symbol);
  return s->type < CODE128 || s->fnc1;
}

JNIEXPORT void JNI(common_dataelements_Symbol, Dispose)(JNIEnv *env, jclass cls, jlong symbol)
{
  Sym *s = PTR(Sym, symbol);
  free_chain(&s->chain);
  free(s);
}

/* ---- garmevia.gs1lib.common.dataelements.Chain ---- */

JNIEXPORT jlongArray JNI(common_dataelements_Chain, GetAllElements)(JNIEnv *env, jclass cls, jlong chain)
{
  Chain *c = PTR(Chain, chain);
  jlongArray result = (*env)->NewLongArray(env, c->n);
  for (jsize i = 0; i < c->n; i++) {
    jlong h = (jlong) (intptr_t) c->items[i] | OWNED;
    (*env)->SetLongArrayRegion(env, result, i, 1, &h);
  }
  return result;
}

JNIEXPORT void JNI(common_dataelements_Chain, Dispose)(JNIEnv *env, jclass cls, jlong chain)
{
  if (!(chain & OWNED)) {
    free_chain(PTR(Chain, chain));
    free(PTR(Chain, chain));
  }
}

/* ---- garmevia.gs1lib.common.dataelements.Element ---- */

#define ELEM PTR(Elem, element)
#define ELEMENT_GETTER(type, name, expr) \
  JNIEXPORT type JNI(common_dataelements_Element, name)(JNIEnv *env, jclass cls, jlong element) { return expr; }

ELEMENT_GETTER(jboolean, ContainsAi, ELEM->ai >= 0)
ELEMENT_GETTER(jint, GetAi, ELEM->ai)
ELEMENT_GETTER(jboolean, IsAiValid, ELEM->def != NULL)
ELEMENT_GETTER(jstring, GetCode, (*env)->NewString(env, ELEM->code, ELEM->len))
ELEMENT_GETTER(jstring, GetName, (*env)->NewStringUTF(env, ELEM->def ? ELEM->def->name : ELEM->ai >= 0 ? "UNKNOWN AI" : "NO AI"))
ELEMENT_GETTER(jboolean, IsLengthValid, check(ELEM, 0))
ELEMENT_GETTER(jboolean, IsFormatValid, check(ELEM, 1))
ELEMENT_GETTER(jboolean, IsChecksumValid, check(ELEM, 2))
ELEMENT_GETTER(jboolean, DefinesChecksum, check(ELEM, 3))

/* "N2+N14": the AI's digits, then its data format */
JNIEXPORT jstring JNI(common_dataelements_Element, GetFormatDescription)(JNIEnv *env, jclass cls, jlong element)
{
  char text[64] = "";
  const AiDef *def = ELEM->def;
  if (def) {
    char *t = text + sprintf(text, "N%d+", def->digits);
    for (const char *f = def->fmt; *f; f++)
      if (*f != 'c') *t++ = *f;
    *t = 0;
  }
  return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNI(common_dataelements_Element, Dispose)(JNIEnv *env, jclass cls, jlong element)
{
  if (!(element & OWNED)) {
    free(ELEM->code);
    free(ELEM);
  }
}
