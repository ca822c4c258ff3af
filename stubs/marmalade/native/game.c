/*
 * Stand-in for the native game (Marmalade engine; not rebuilt here): the libO7 callbacks that
 * the game receives. Each one is handed, as text, to LoaderAPI.onNativeCallback, which prints it;
 * nothing here writes to stdout itself.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void report(JNIEnv *env, const char *text)
{
    jclass api = (*env)->FindClass(env, "com/ideaworks3d/marmalade/LoaderAPI");
    if (api == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "game <- %s\n", text);
        return;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, api, "onNativeCallback", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticVoidMethod(env, api, m, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, api);
}

/* Appends one argument to buf: a quoted string, or "null". */
static void add_str(JNIEnv *env, char *buf, size_t size, jstring s)
{
    size_t len = strlen(buf);
    if (len > 0 && buf[len - 1] != '(')
        strncat(buf, ", ", size - len - 1);
    len = strlen(buf);
    if (s == NULL) {
        strncat(buf, "null", size - len - 1);
        return;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf + len, size - len, "\"%s\"", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void add_int(char *buf, size_t size, long v)
{
    size_t len = strlen(buf);
    snprintf(buf + len, size - len, "%s%ld", buf[len - 1] == '(' ? "" : ", ", v);
}

static void add_bool(char *buf, size_t size, jboolean v)
{
    size_t len = strlen(buf);
    snprintf(buf + len, size - len, "%s%s", buf[len - 1] == '(' ? "" : ", ", v ? "true" : "false");
}

#define BUF 4096
#define FN(name) JNIEXPORT void JNICALL Java_com_soltavia_swampattack_libO7_native_1libO7_1##name
#define BEGIN(label) char buf[BUF]; snprintf(buf, BUF, "native_libO7_%s(", label)
#define END() strncat(buf, ")", BUF - strlen(buf) - 1); report(env, buf)

FN(FB_1setStatus)(JNIEnv *env, jclass c, jint a) { BEGIN("FB_setStatus"); add_int(buf, BUF, a); END(); }
FN(FB_1FriendsWithAppListDownloaded)(JNIEnv *env, jclass c, jstring a) { BEGIN("FB_FriendsWithAppListDownloaded"); add_str(env, buf, BUF, a); END(); }
FN(FB_1SetMyId)(JNIEnv *env, jclass c, jstring a) { BEGIN("FB_SetMyId"); add_str(env, buf, BUF, a); END(); }
FN(FB_1SaveInvitedFriendsIds)(JNIEnv *env, jclass c, jstring a) { BEGIN("FB_SaveInvitedFriendsIds"); add_str(env, buf, BUF, a); END(); }
FN(OnPushNotification)(JNIEnv *env, jclass c, jstring a, jboolean b) { BEGIN("OnPushNotification"); add_str(env, buf, BUF, a); add_bool(buf, BUF, b); END(); }
FN(SendEventToApp)(JNIEnv *env, jclass c, jint a) { BEGIN("SendEventToApp"); add_int(buf, BUF, a); END(); }
FN(SendSpecialOfferToApp)(JNIEnv *env, jclass c, jstring a, jint b) { BEGIN("SendSpecialOfferToApp"); add_str(env, buf, BUF, a); add_int(buf, BUF, b); END(); }
FN(bee7_1AddedApp)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d, jstring e) { BEGIN("bee7_AddedApp"); add_str(env, buf, BUF, a); add_str(env, buf, BUF, b); add_str(env, buf, BUF, d); add_str(env, buf, BUF, e); END(); }
FN(bee7_1RemovedApp)(JNIEnv *env, jclass c, jstring a) { BEGIN("bee7_RemovedApp"); add_str(env, buf, BUF, a); END(); }
FN(bee7_1SendRewardToApp)(JNIEnv *env, jclass c, jint a) { BEGIN("bee7_SendRewardToApp"); add_int(buf, BUF, a); END(); }
FN(bee7_1SendReengagementRewardToApp)(JNIEnv *env, jclass c, jint a) { BEGIN("bee7_SendReengagementRewardToApp"); add_int(buf, BUF, a); END(); }
FN(OnVideoRewardedAdShown)(JNIEnv *env, jclass c, jboolean a, jstring b) { BEGIN("OnVideoRewardedAdShown"); add_bool(buf, BUF, a); add_str(env, buf, BUF, b); END(); }
FN(RewardedVideoAdReady)(JNIEnv *env, jclass c) { BEGIN("RewardedVideoAdReady"); END(); }
FN(MP_1SendExtAttributesToApp)(JNIEnv *env, jclass c, jint a, jint b) { BEGIN("MP_SendExtAttributesToApp"); add_int(buf, BUF, a); add_int(buf, BUF, b); END(); }
FN(MP_1SendPlayerCountryCodeToApp)(JNIEnv *env, jclass c, jstring a) { BEGIN("MP_SendPlayerCountryCodeToApp"); add_str(env, buf, BUF, a); END(); }
FN(MP_1SendPlayerUdidToApp)(JNIEnv *env, jclass c, jstring a) { BEGIN("MP_SendPlayerUdidToApp"); add_str(env, buf, BUF, a); END(); }
FN(CD_1SendExtAttributesToApp)(JNIEnv *env, jclass c, jint a, jint b, jint d) { BEGIN("CD_SendExtAttributesToApp"); add_int(buf, BUF, a); add_int(buf, BUF, b); add_int(buf, BUF, d); END(); }
FN(SendPublisherInfo)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d, jstring e, jstring f) { BEGIN("SendPublisherInfo"); add_str(env, buf, BUF, a); add_str(env, buf, BUF, b); add_str(env, buf, BUF, d); add_str(env, buf, BUF, e); add_str(env, buf, BUF, f); END(); }
FN(SendRewardedClipsDataToApp)(JNIEnv *env, jclass c, jint a, jint b) { BEGIN("SendRewardedClipsDataToApp"); add_int(buf, BUF, a); add_int(buf, BUF, b); END(); }
FN(SendPlayServiceUserID)(JNIEnv *env, jclass c, jstring a) { BEGIN("SendPlayServiceUserID"); add_str(env, buf, BUF, a); END(); }
FN(CountryCodeOverride_1SendCountryToApp)(JNIEnv *env, jclass c, jstring a) { BEGIN("CountryCodeOverride_SendCountryToApp"); add_str(env, buf, BUF, a); END(); }
FN(SendBEProfileToApp)(JNIEnv *env, jclass c, jstring a) { BEGIN("SendBEProfileToApp"); add_str(env, buf, BUF, a); END(); }
FN(SendGDPRUDIDToApp)(JNIEnv *env, jclass c, jstring a) { BEGIN("SendGDPRUDIDToApp"); add_str(env, buf, BUF, a); END(); }
