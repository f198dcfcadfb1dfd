/*
 * Stand-in for mbsaj.brewcomms.lib, the BREW device runtime through which BrewCommsImpl posts to
 * the other BREW apps of the device, named by their APPCLSID. That runtime can't be had; this
 * plain replacement lets the Java side run. The device holds one app, this process: every post,
 * whatever its APPCLSID, is delivered back to it as a message from that APPCLSID, and the
 * message's complete goes back to the poster as the post's result. It implements the natives of
 * BrewCommsNative; Maven builds it into target/native/libmbsaj.brewcomms.lib.so.
 */
#include "com_zalnoren_mbsa_impl_comms_brew_BrewCommsNative.h"
#include "queue.h"

/* codes of BrewErrors */
#define SUCCESS   0
#define EEXPIRED  12
#define EBADSTATE 13
#define EBADPARM  14
#define EBADITEM  16

#define BREW_COMMS_MSG "Lcom/zalnoren/mbsa/impl/comms/brew/BrewCommsMsg;"

/*
 * An Event is a call of commsModuleHandler(handle, appClsID, id, message), or of
 * commsPostHandler(handle, res, appClsID, id, message) when post is set.
 */

/* A delivered post waiting for nComplete */
typedef struct Response
{
	struct Response *next;
	jint id;
	jint appClsID;
	jint msgID;
	jlong deadline;			/* ms, 0 when it never expires */
} Response;

static jlong handle;		/* 0 when not initialised */
static jlong lastHandle;
static jclass implClass;
static jclass msgClass;
static jmethodID moduleHandler, postHandler, msgInit;
static jfieldID dstModuleID, srcModuleID, param, buff, osProtocolSpecific;
static Response *responses;
static jint lastResponseID;

/* A global reference to a copy of the message with its own buff, NULL for null. Called locked. */
static jobject copyMsg(JNIEnv *env, jobject iMsg)
{
	jobject copy, data;
	if (iMsg == NULL)
	{
		return NULL;
	}
	copy = (*env)->NewObject(env, msgClass, msgInit);
	data = (*env)->GetObjectField(env, iMsg, buff);
	(*env)->SetObjectField(env, copy, dstModuleID, (*env)->GetObjectField(env, iMsg, dstModuleID));
	(*env)->SetObjectField(env, copy, srcModuleID, (*env)->GetObjectField(env, iMsg, srcModuleID));
	(*env)->SetIntField(env, copy, param, (*env)->GetIntField(env, iMsg, param));
	(*env)->SetObjectField(env, copy, buff, data ? (*env)->CallObjectMethod(env, data,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, data), "clone", "()Ljava/lang/Object;")) : NULL);
	(*env)->SetObjectField(env, copy, osProtocolSpecific, (*env)->GetObjectField(env, iMsg, osProtocolSpecific));
	return (*env)->NewGlobalRef(env, copy);
}

/* Reports the posts that timed out; returns the next deadline, 0 when none. Called locked. */
static jlong expire(jlong iNow)
{
	Response *r = responses, *next;
	jlong wake = 0;
	for (; r; r = next)
	{
		next = r->next;
		if (r->deadline == 0)
		{
			continue;
		}
		if (r->deadline <= iNow)
		{
			removeItem(&responses, r);
			queue(1, NULL, EEXPIRED, r->appClsID, r->msgID, NULL);
			free(r);
		}
		else if (wake == 0 || r->deadline < wake)
		{
			wake = r->deadline;
		}
	}
	return wake;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_comms_brew_BrewCommsNative_nInit(JNIEnv *env, jclass cls, jlongArray oHandle, jclass iImplClass, jclass iMsgClass)
{
	pthread_mutex_lock(&lock);
	implClass = (*env)->NewGlobalRef(env, iImplClass);
	msgClass = (*env)->NewGlobalRef(env, iMsgClass);
	moduleHandler = (*env)->GetStaticMethodID(env, iImplClass, "commsModuleHandler", "(JII" BREW_COMMS_MSG ")V");
	postHandler = (*env)->GetStaticMethodID(env, iImplClass, "commsPostHandler", "(JIII" BREW_COMMS_MSG ")V");
	msgInit = (*env)->GetMethodID(env, iMsgClass, "<init>", "()V");
	dstModuleID = (*env)->GetFieldID(env, iMsgClass, "dstModuleID", "Ljava/lang/String;");
	srcModuleID = (*env)->GetFieldID(env, iMsgClass, "srcModuleID", "Ljava/lang/String;");
	param = (*env)->GetFieldID(env, iMsgClass, "param", "I");
	buff = (*env)->GetFieldID(env, iMsgClass, "buff", "[B");
	osProtocolSpecific = (*env)->GetFieldID(env, iMsgClass, "osProtocolSpecific", "Ljava/lang/Object;");
	handle = ++lastHandle;
	(*env)->SetLongArrayRegion(env, oHandle, 0, 1, &handle);
	pthread_mutex_unlock(&lock);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_comms_brew_BrewCommsNative_nDeinit(JNIEnv *env, jclass cls, jlong iHandle)
{
	Event *e;
	Response *r;
	pthread_mutex_lock(&lock);
	if (iHandle != handle)
	{
		pthread_mutex_unlock(&lock);
		return EBADSTATE;
	}
	handle = 0;
	while ((e = dequeue()) != NULL)
	{
		freeEvent(env, e);
	}
	while ((r = responses) != NULL)
	{
		responses = r->next;
		free(r);
	}
	(*env)->DeleteGlobalRef(env, implClass);
	(*env)->DeleteGlobalRef(env, msgClass);
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_comms_brew_BrewCommsNative_nComplete(JNIEnv *env, jclass cls, jlong iHandle, jint iRspID, jobject iMsg)
{
	Response *r;
	pthread_mutex_lock(&lock);
	for (r = (iHandle == handle ? responses : NULL); r && r->id != iRspID; r = r->next);
	if (r)
	{
		removeItem(&responses, r);
		queue(1, NULL, SUCCESS, r->appClsID, r->msgID, copyMsg(env, iMsg));
		free(r);
	}
	pthread_mutex_unlock(&lock);
	return (r ? SUCCESS : EBADITEM);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_comms_brew_BrewCommsNative_nPostMessage(JNIEnv *env, jclass cls, jlong iHandle, jint iDestAppClsID, jobject iMsg, jint iTimeout, jint iMsgID)
{
	Response *r;
	if (iMsg == NULL)
	{
		return EBADPARM;
	}
	pthread_mutex_lock(&lock);
	if (iHandle != handle)
	{
		pthread_mutex_unlock(&lock);
		return EBADSTATE;
	}
	r = calloc(1, sizeof(Response));
	r->id = ++lastResponseID;
	r->appClsID = iDestAppClsID;
	r->msgID = iMsgID;
	r->deadline = (iTimeout > 0 ? now() + iTimeout : 0);
	r->next = responses;
	responses = r;
	queue(0, NULL, SUCCESS, iDestAppClsID, r->id, copyMsg(env, iMsg));
	pthread_mutex_unlock(&lock);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_comms_brew_BrewCommsNative_nEventQueue(JNIEnv *env, jclass cls, jlong iHandle)
{
	jclass impl;
	jlong wake;
	Event *e;
	pthread_mutex_lock(&lock);
	impl = (*env)->NewLocalRef(env, implClass);
	while (iHandle == handle)
	{
		wake = expire(now());
		e = dequeue();
		if (e == NULL)
		{
			waitUntil(wake);
			continue;
		}
		pthread_mutex_unlock(&lock);
		if (e->post)
		{
			(*env)->CallStaticVoidMethod(env, impl, postHandler, iHandle, e->res, e->appClsID, e->id, e->message);
		}
		else
		{
			(*env)->CallStaticVoidMethod(env, impl, moduleHandler, iHandle, e->appClsID, e->id, e->message);
		}
		if ((*env)->ExceptionCheck(env))
		{
			(*env)->ExceptionDescribe(env);
		}
		freeEvent(env, e);
		pthread_mutex_lock(&lock);
	}
	pthread_mutex_unlock(&lock);
	return SUCCESS;
}
