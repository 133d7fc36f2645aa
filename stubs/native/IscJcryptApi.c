/*
 * A plain stand-in for IscJcryptApi, the local crypto device's driver that isc.crypt.IscJcrypt
 * loads through JNI; the device itself cannot be had here. It holds only the natives that the
 * class's public methods call. The byte and text helpers are written here; every native that does
 * device work (hashes, signatures, envelopes, the hello and auth exchange, certificate items) hands
 * its arguments on to the Java device logic of the signing-server stand-in, standin.NativeDriver.
 * Built by the Maven build into target/native/libIscJcryptApi.so.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Calls the static method of standin.NativeDriver with the same name and arguments. */
static jint forward(JNIEnv *env, const char *name, const char *signature, ...)
{
    jclass driver = (*env)->FindClass(env, "standin/NativeDriver");
    jmethodID method;
    jint result;
    va_list args;

    if (driver == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    method = (*env)->GetStaticMethodID(env, driver, name, signature);
    if (method == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    va_start(args, signature);
    result = (*env)->CallStaticIntMethodV(env, driver, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return result;
}

static int hex_value(char c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Hex text to bytes, at most max bytes and no more than the array holds; the count written. */
JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_HexStringToByteArray(JNIEnv *env, jobject self, jstring source, jbyteArray result, jint max)
{
    const char *text;
    jsize length, capacity;
    jint count = 0;

    if (source == NULL || result == NULL) return 0;
    text = (*env)->GetStringUTFChars(env, source, NULL);
    length = (jsize) strlen(text);
    capacity = (*env)->GetArrayLength(env, result);
    if (max > capacity) max = capacity;
    while (count < max && 2 * count + 1 < length) {
        int high = hex_value(text[2 * count]), low = hex_value(text[2 * count + 1]);
        jbyte b;
        if (high < 0 || low < 0) break;
        b = (jbyte) (high * 16 + low);
        (*env)->SetByteArrayRegion(env, result, count, 1, &b);
        count++;
    }
    (*env)->ReleaseStringUTFChars(env, source, text);
    return count;
}

/* The first len bytes as lower-case hex text. */
JNIEXPORT jstring JNICALL Java_isc_crypt_IscJcrypt_ByteToHexString(JNIEnv *env, jclass cls, jbyteArray source, jint len)
{
    static const char digits[] = "0123456789abcdef";
    jsize capacity = (*env)->GetArrayLength(env, source);
    jbyte *bytes;
    char *text;
    jstring result;
    jint i;

    if (len > capacity) len = capacity;
    if (len < 0) len = 0;
    bytes = (*env)->GetByteArrayElements(env, source, NULL);
    text = (char *) malloc((size_t) len * 2 + 1);
    for (i = 0; i < len; i++) {
        text[2 * i] = digits[(bytes[i] >> 4) & 0x0F];
        text[2 * i + 1] = digits[bytes[i] & 0x0F];
    }
    text[2 * len] = '\0';
    (*env)->ReleaseByteArrayElements(env, source, bytes, JNI_ABORT);
    result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

/* The text's UTF-8 bytes, at most max of them; the count written. */
JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_StringToByteArray(JNIEnv *env, jobject self, jstring source, jbyteArray result, jint max)
{
    const char *text;
    jsize capacity;
    jint count;

    if (source == NULL || result == NULL) return 0;
    text = (*env)->GetStringUTFChars(env, source, NULL);
    capacity = (*env)->GetArrayLength(env, result);
    count = (jint) strlen(text);
    if (count > max) count = max;
    if (count > capacity) count = capacity;
    (*env)->SetByteArrayRegion(env, result, 0, count, (const jbyte *) text);
    (*env)->ReleaseStringUTFChars(env, source, text);
    return count;
}

/* "yyyyMMdd HH:mm:ss" to 7 bytes: year - 2000 (low, high), month, day, hour, minute, second. */
JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Time_1StrToByte(JNIEnv *env, jclass cls, jstring source, jbyteArray result)
{
    const char *text;
    int year, month, day, hour, minute, second, parsed;
    jbyte bytes[7];

    if (source == NULL || result == NULL || (*env)->GetArrayLength(env, result) < 7) return 7;
    text = (*env)->GetStringUTFChars(env, source, NULL);
    parsed = sscanf(text, "%4d%2d%2d %2d:%2d:%2d", &year, &month, &day, &hour, &minute, &second);
    (*env)->ReleaseStringUTFChars(env, source, text);
    if (parsed != 6) return 7;
    year -= 2000;
    bytes[0] = (jbyte) year;
    bytes[1] = (jbyte) (year >> 8);
    bytes[2] = (jbyte) month;
    bytes[3] = (jbyte) day;
    bytes[4] = (jbyte) hour;
    bytes[5] = (jbyte) minute;
    bytes[6] = (jbyte) second;
    (*env)->SetByteArrayRegion(env, result, 0, 7, bytes);
    return 0;
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1OpenDevice(JNIEnv *env, jobject self, jintArray phProv, jbyteArray container, jstring provider, jint version, jint flags)
{
    return forward(env, "Crypt_OpenDevice", "([I[BLjava/lang/String;II)I", phProv, container, provider, version, flags);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1Login(JNIEnv *env, jobject self, jint hProv, jstring pin)
{
    return forward(env, "Crypt_Login", "(ILjava/lang/String;)I", hProv, pin);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1CloseDevice(JNIEnv *env, jobject self, jint hProv)
{
    return forward(env, "Crypt_CloseDevice", "(I)I", hProv);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1GetErrorMsg(JNIEnv *env, jobject self, jint code, jbyteArray msg, jint length)
{
    return forward(env, "Crypt_GetErrorMsg", "(I[BI)I", code, msg, length);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1AlgNameToAlgId(JNIEnv *env, jobject self, jstring name, jintArray algId)
{
    return forward(env, "Crypt_AlgNameToAlgId", "(Ljava/lang/String;[I)I", name, algId);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1SignAlgIdToHashAlgId(JNIEnv *env, jobject self, jint signAlgId, jintArray hashAlgId)
{
    return forward(env, "Crypt_SignAlgIdToHashAlgId", "(I[I)I", signAlgId, hashAlgId);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1GetHashAlgId(JNIEnv *env, jobject self, jbyteArray sign, jint length, jintArray hashAlgId)
{
    return forward(env, "Crypt_GetHashAlgId", "([BI[I)I", sign, length, hashAlgId);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1Hash(JNIEnv *env, jobject self, jint hProv, jbyteArray data, jint length, jint hashAlgId, jbyteArray out, jintArray outLength)
{
    return forward(env, "Crypt_Hash", "(I[BII[B[I)I", hProv, data, length, hashAlgId, out, outLength);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1HashFile(JNIEnv *env, jobject self, jint hProv, jstring fileName, jint hashAlgId, jbyteArray out, jintArray outLength)
{
    return forward(env, "Crypt_HashFile", "(ILjava/lang/String;I[B[I)I", hProv, fileName, hashAlgId, out, outLength);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1ReadCert(JNIEnv *env, jobject self, jint hProv, jint certNo, jbyteArray out, jintArray outLength)
{
    return forward(env, "Crypt_ReadCert", "(II[B[I)I", hProv, certNo, out, outLength);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1Sign(JNIEnv *env, jobject self, jint hProv, jbyteArray data, jint length, jint signAlgId, jint keySpec, jbyteArray out, jintArray outLength)
{
    return forward(env, "Crypt_Sign", "(I[BIII[B[I)I", hProv, data, length, signAlgId, keySpec, out, outLength);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1SignHash(JNIEnv *env, jobject self, jint hProv, jbyteArray hash, jint length, jint signAlgId, jint keySpec, jbyteArray out, jintArray outLength)
{
    return forward(env, "Crypt_SignHash", "(I[BIII[B[I)I", hProv, hash, length, signAlgId, keySpec, out, outLength);
}

/* The overload with a signing time, the one the class calls. */
JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1SignData__I_3BII_3BI_3B_3I(JNIEnv *env, jobject self, jint hProv, jbyteArray data, jint length, jint signAlgId, jbyteArray signTime, jint flags, jbyteArray out, jintArray outLength)
{
    return forward(env, "Crypt_SignData", "(I[BII[BI[B[I)I", hProv, data, length, signAlgId, signTime, flags, out, outLength);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1VerifySign(JNIEnv *env, jobject self, jint hProv, jbyteArray data, jint length, jint signAlgId, jint keySpec, jbyteArray sign, jint signLength, jbyteArray key, jint keyLength)
{
    return forward(env, "Crypt_VerifySign", "(I[BIII[BI[BI)I", hProv, data, length, signAlgId, keySpec, sign, signLength, key, keyLength);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1VerifySignedData(JNIEnv *env, jobject self, jint hProv, jbyteArray signed_data, jint signedLength, jint flags, jbyteArray data, jint length, jbyteArray cert, jint certLength)
{
    return forward(env, "Crypt_VerifySignedData", "(I[BII[BI[BI)I", hProv, signed_data, signedLength, flags, data, length, cert, certLength);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1EnvelopData(JNIEnv *env, jobject self, jint hProv, jbyteArray data, jint length, jint encAlgId, jbyteArray recipient, jint recipientLength, jint signAlgId, jbyteArray signTime, jint flags, jbyteArray out, jintArray outLength)
{
    return forward(env, "Crypt_EnvelopData", "(I[BII[BII[BI[B[I)I", hProv, data, length, encAlgId, recipient, recipientLength, signAlgId, signTime, flags, out, outLength);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1VerifyEnvelopedData(JNIEnv *env, jobject self, jint hProv, jbyteArray enveloped, jint length, jbyteArray encAlgId, jint flags, jbyteArray cert, jint certLength, jbyteArray out, jintArray outLength)
{
    return forward(env, "Crypt_VerifyEnvelopedData", "(I[BI[BI[BI[B[I)I", hProv, enveloped, length, encAlgId, flags, cert, certLength, out, outLength);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1ServerHello(JNIEnv *env, jobject self, jint hProv, jbyteArray clientHello, jint length, jbyteArray out, jintArray outLength, jbyteArray serverRandom, jintArray randomLength)
{
    return forward(env, "Crypt_ServerHello", "(I[BI[B[I[B[I)I", hProv, clientHello, length, out, outLength, serverRandom, randomLength);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_Crypt_1ServerAuth(JNIEnv *env, jobject self, jint hProv, jbyteArray clientAuth, jint length, jbyteArray serverRandom, jint randomLength, jbyteArray out, jintArray outLength, jbyteArray sessionKey, jintArray keyLength)
{
    return forward(env, "Crypt_ServerAuth", "(I[BI[BI[B[I[B[I)I", hProv, clientAuth, length, serverRandom, randomLength, out, outLength, sessionKey, keyLength);
}

JNIEXPORT jint JNICALL Java_isc_crypt_IscJcrypt_GetCertInfo(JNIEnv *env, jobject self, jint certLength, jbyteArray cert, jint certInfoNo, jintArray infoLength, jbyteArray info)
{
    return forward(env, "GetCertInfo", "(I[BI[I[B)I", certLength, cert, certInfoNo, infoLength, info);
}
