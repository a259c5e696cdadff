/*
 * Stand-in for the profiling agent's native library (libjprofilerti, which can't be had): a JVMTI
 * shim loaded as the code loads its agent (-agentpath at launch, VirtualMachine.loadAgentPath on
 * attach). It loads zendeno-standin.jar from its own directory and calls
 * com.zendeno.standin.AgentStandIn.start(options), which does the agent's plain work in Java. Like the
 * agent, it then publishes the jvmstat counters zendeno.loaded and zendeno.port that the attach
 * layer reads.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libjprofilerti.so agentshim.c -ldl
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <jni.h>
#include <jvmti.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *saved_options = NULL;

static void publish_port(JNIEnv *env);

static int start_agent(JNIEnv *env, const char *options) {
    Dl_info info;
    char jar[4096];
    if (!dladdr((void *) &start_agent, &info) || info.dli_fname == NULL) return 1;
    snprintf(jar, sizeof(jar), "%s", info.dli_fname);
    char *slash = strrchr(jar, '/');
    if (slash == NULL) return 1;
    snprintf(slash + 1, sizeof(jar) - (slash + 1 - jar), "zendeno-standin.jar");

    jclass fileClass = (*env)->FindClass(env, "java/io/File");
    jobject file = (*env)->NewObject(env, fileClass,
            (*env)->GetMethodID(env, fileClass, "<init>", "(Ljava/lang/String;)V"),
            (*env)->NewStringUTF(env, jar));
    jobject uri = (*env)->CallObjectMethod(env, file,
            (*env)->GetMethodID(env, fileClass, "toURI", "()Ljava/net/URI;"));
    jclass uriClass = (*env)->FindClass(env, "java/net/URI");
    jobject url = (*env)->CallObjectMethod(env, uri,
            (*env)->GetMethodID(env, uriClass, "toURL", "()Ljava/net/URL;"));
    jclass urlClass = (*env)->FindClass(env, "java/net/URL");
    jobjectArray urls = (*env)->NewObjectArray(env, 1, urlClass, url);
    jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
    jobject parent = (*env)->CallStaticObjectMethod(env, loaderClass,
            (*env)->GetStaticMethodID(env, loaderClass, "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
    jclass urlLoaderClass = (*env)->FindClass(env, "java/net/URLClassLoader");
    jobject loader = (*env)->NewObject(env, urlLoaderClass,
            (*env)->GetMethodID(env, urlLoaderClass, "<init>", "([Ljava/net/URL;Ljava/lang/ClassLoader;)V"),
            urls, parent);
    jobject agentClass = (*env)->CallObjectMethod(env, loader,
            (*env)->GetMethodID(env, urlLoaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"),
            (*env)->NewStringUTF(env, "com.zendeno.standin.AgentStandIn"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        return 1;
    }
    jmethodID startMethod = (*env)->GetStaticMethodID(env, (jclass) agentClass, "start", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, (jclass) agentClass, startMethod,
            (*env)->NewStringUTF(env, options == NULL ? "" : options));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        return 1;
    }
    publish_port(env);
    return 0;
}

/* Creates a string counter; JNI reaches the JDK's perf counter class without module checks. */
static void publish(JNIEnv *env, const char *name, const char *value) {
    jclass perfClass = (*env)->FindClass(env, "jdk/internal/perf/Perf");
    if (perfClass == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jobject perf = (*env)->CallStaticObjectMethod(env, perfClass,
            (*env)->GetStaticMethodID(env, perfClass, "getPerf", "()Ljdk/internal/perf/Perf;"));
    jobject buffer = (*env)->CallObjectMethod(env, perf,
            (*env)->GetMethodID(env, perfClass, "createString",
                    "(Ljava/lang/String;IILjava/lang/String;)Ljava/nio/ByteBuffer;"),
            (*env)->NewStringUTF(env, name), 3 /* variable */, 5 /* string */, (*env)->NewStringUTF(env, value));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    } else {
        (*env)->NewGlobalRef(env, buffer);
    }
}

/* Publishes the port the Java part listens on, which it keeps in the property zendeno.port. */
static void publish_port(JNIEnv *env) {
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jstring port = (jstring) (*env)->CallStaticObjectMethod(env, systemClass,
            (*env)->GetStaticMethodID(env, systemClass, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "zendeno.port"));
    if (port == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, port, NULL);
    publish(env, "zendeno.loaded", "true");
    publish(env, "zendeno.port", chars);
    (*env)->ReleaseStringUTFChars(env, port, chars);
}

static void JNICALL on_vm_init(jvmtiEnv *jvmti, JNIEnv *env, jthread thread) {
    start_agent(env, saved_options);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    jvmtiEnv *jvmti;
    jvmtiEventCallbacks callbacks;
    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_0) != JNI_OK) return 1;
    saved_options = strdup(options == NULL ? "" : options);
    memset(&callbacks, 0, sizeof(callbacks));
    callbacks.VMInit = &on_vm_init;
    (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof(callbacks));
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
    return 0;
}

JNIEXPORT jint JNICALL Agent_OnAttach(JavaVM *vm, char *options, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return 1;
    return start_agent(env, options);
}
