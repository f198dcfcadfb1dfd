/*
 * Stand-in for mbsaj.brewcomms.lib, the BREW device runtime through which BrewCommsImpl posts to
 * the other BREW apps of the device, named by their APPCLSID. That runtime can't be had; this
 * plain replacement lets the Java side run. The device holds one app, this process: every post,
 * whatever its APPCLSID, is delivered back to it as a message from that APPCLSID, and the
 * message's complete goes back to the poster as the post's result. It implements the natives of
 * BrewCommsNative; Maven builds it into target/native/libmbsaj.brewcomms.lib.so.
 */
#include <pthread.h>
#include <stdlib.h>
#include <time.h>

#include "com_zalnoren_mbsa_impl_comms_brew_BrewCommsNative.h"

/* codes of BrewErrors */
#define SUCCESS   0
#define EEXPIRED  12
#define EBADSTATE 13
#define EBADPARM  14
#define EBADITEM  16

#define BREW_COMMS_MSG "Lcom/zalnoren/mbsa/impl/comms/brew/BrewCommsMsg;"

/* A call of commsModuleHandler(handle, appClsID, id, msg), or of commsPostHandler(handle, result, appClsID, id, msg) when post is set */
typedef struct Event
{
	struct Event *next;
	int post;
	jint result;
	jint appClsID;
	jint id;
	jobject msg;
} Event;

/* A delivered post waiting for nComplete */
typedef struct Response
{
	struct Response *next;
	jint id;
	jint appClsID;
	jint msgID;
	jlong deadline;			/* ms, 0 when it never expires */
} Response;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static jlong handle;		/* 0 when not initialised */
static jlong lastHandle;
static jclass implClass;
static jclass msgClass;
static jmethodID moduleHandler, postHandler, msgInit;
static jfieldID dstModuleID, srcModuleID, param, buff, osProtocolSpecific;
static Event *firstEvent;
static Event *lastEvent;
static Response *responses;
static jint lastResponseID;

static jlong now(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Queues a call for nEventQueue; takes over the global reference iMsg. Called locked. */
static void queue(int iPost, jint iResult, jint iAppClsID, jint iID, jobject iMsg)
{
	Event *e = calloc(1, sizeof(Event));
	e->post = iPost;
	e->result = iResult;
	e->appClsID = iAppClsID;
	e->id = iID;
	e->msg = iMsg;
	if (lastEvent)
	{
		lastEvent->next = e;
	}
	else
	{
		firstEvent = e;
	}
	lastEvent = e;
	pthread_cond_broadcast(&changed);
}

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
	Response **p = &responses, *r;
	jlong wake = 0;
	while ((r = *p) != NULL)
	{
		if (r->deadline == 0 || r->deadline > iNow)
		{
			wake = (r->deadline && (wake == 0 || r->deadline < wake) ? r->deadline : wake);
			p = &r->next;
		}
		else
		{
			*p = r->next;
			queue(1, EEXPIRED, r->appClsID, r->msgID, NULL);
			free(r);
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
	while ((e = firstEvent) != NULL)
	{
		firstEvent = e->next;
		(*env)->DeleteGlobalRef(env, e->msg);
		free(e);
	}
	lastEvent = NULL;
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
	Response **p, *r = NULL;
	pthread_mutex_lock(&lock);
	for (p = &responses; iHandle == handle && *p && (*p)->id != iRspID; p = &(*p)->next);
	if (iHandle == handle && *p)
	{
		r = *p;
		*p = r->next;
		queue(1, SUCCESS, r->appClsID, r->msgID, copyMsg(env, iMsg));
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
	queue(0, SUCCESS, iDestAppClsID, r->id, copyMsg(env, iMsg));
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
		e = firstEvent;
		if (e == NULL)
		{
			struct timespec ts = { wake / 1000, (wake % 1000) * 1000000 };
			if (wake)
			{
				pthread_cond_timedwait(&changed, &lock, &ts);
			}
			else
			{
				pthread_cond_wait(&changed, &lock);
			}
			continue;
		}
		firstEvent = e->next;
		lastEvent = (firstEvent ? lastEvent : NULL);
		pthread_mutex_unlock(&lock);
		if (e->post)
		{
			(*env)->CallStaticVoidMethod(env, impl, postHandler, iHandle, e->result, e->appClsID, e->id, e->msg);
		}
		else
		{
			(*env)->CallStaticVoidMethod(env, impl, moduleHandler, iHandle, e->appClsID, e->id, e->msg);
		}
		if ((*env)->ExceptionCheck(env))
		{
			(*env)->ExceptionDescribe(env);
		}
		(*env)->DeleteGlobalRef(env, e->msg);
		free(e);
		pthread_mutex_lock(&lock);
	}
	pthread_mutex_unlock(&lock);
	return SUCCESS;
}
