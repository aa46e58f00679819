/* Stand-in for libVSC, the native part of it.app3.android.libs.security.crypto.VSCrypto (not in these sources):
 * decrypt hands back a copy of the bytes it gets, unchanged; it decodes nothing. */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_it_app3_android_libs_security_crypto_VSCrypto_decrypt(JNIEnv *env, jobject self, jbyteArray data)
{
    jsize n;
    jbyteArray out;
    jbyte *bytes;

    (void) self;
    if (data == NULL) {
        return NULL;
    }
    n = (*env)->GetArrayLength(env, data);
    out = (*env)->NewByteArray(env, n);
    if (out == NULL) {
        return NULL; /* OutOfMemoryError pending */
    }
    bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, out, 0, n, bytes);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return out;
}
