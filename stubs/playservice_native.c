/*
 * Stand-in for the native game side (cocos2d-x C++) that org.cocos2dx.cpp.PlayServiceNativeListener
 * calls: it prints the delegate that it is handed. Built by example/run into
 * target/native/libplayservice.so.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL
Java_org_cocos2dx_cpp_PlayServiceNativeListener_playServiceSignOnSuccess(JNIEnv *env, jobject listener, jlong delegate)
{
    printf("native: playServiceSignOnSuccess(delegate=0x%llx)\n", (unsigned long long) delegate);
    fflush(stdout);
}
