/* Stand-in for the native library "app". The real one hides the ad unit ids; this one returns
   empty strings for App's three getters. */
#include <jni.h>

static jstring empty(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_vpn_master_Native_App_getBannerUnit(JNIEnv *env, jclass cls) {
    return empty(env);
}

JNIEXPORT jstring JNICALL Java_vpn_master_Native_App_getInterstitialUnit(JNIEnv *env, jclass cls) {
    return empty(env);
}

JNIEXPORT jstring JNICALL Java_vpn_master_Native_App_getServerListBannerUnit(JNIEnv *env, jclass cls) {
    return empty(env);
}
