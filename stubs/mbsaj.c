/*
 * Stand-in for mbsaj.lib, the native mBSA middleware that carries the messages over USB, TCP, IPC
 * and Bluetooth to the devices. That library can't be had; this plain replacement lets the Java
 * side run. It is one node, this process: every message goes to the module bound in this process,
 * whatever destination target it is sent to, and the registered targets are kept in memory. The
 * core's arguments (data file, log) are not used. It implements the natives of CoreImpl,
 * CommsImpl, TargetManagerImpl, TargetIteratorImpl and RuntimeControllerImpl; Maven builds it
 * into target/native/libmbsaj.lib.so.
 */
#include <ctype.h>
#include <stdarg.h>
#include <stdint.h>
#include <string.h>

#include "com_zalnoren_mbsa_impl_core_CoreImpl.h"
#include "com_zalnoren_mbsa_impl_comms_CommsImpl.h"
#include "com_zalnoren_mbsa_impl_targetmanager_TargetManagerImpl.h"
#include "com_zalnoren_mbsa_impl_targetmanager_TargetIteratorImpl.h"
#include "com_zalnoren_mbsa_impl_runtimecontroller_RuntimeControllerImpl.h"
#include "queue.h"

/* codes of Errors and Comms */
#define RES_OK                           0
#define ERR_INVALID_ARG                  -502
#define ERR_NOT_FOUND                    -504
#define ERR_INVALID_STATE                -509
#define ERR_NO_MORE_FOUND                -510
#define ERR_COMMS_MODULE_ALREADY_BIND    -7001
#define ERR_COMMS_MODULE_NOT_BIND        -7002
#define ERR_COMMS_INSTANCE_ALREADY_BIND  -7003
#define ERR_COMMS_INVALID_LISTENER       -7004
#define ERR_COMMS_TRANSPORT_UNKNOWN      -7005
#define ERR_COMMS_TIMEOUTED              -7007

/* ms without events after which the queue calls processIdle */
#define IDLE_TIME 1000

#define COMMS_MESSAGE "com/zalnoren/mbsa/comms/CommsMessage"
#define TARGET_ID     "com/zalnoren/mbsa/targetmanager/TargetID"
#define ADDRESS       "com/zalnoren/mbsa/transport/Address"

/* A CoreImpl between its nInit and nDeinit */
typedef struct Core
{
	struct Core *next;
	jobject core;
} Core;

/* A CommsImpl instance; moduleID is NULL until it binds */
typedef struct Module
{
	struct Module *next;
	char *moduleID;
	jobject listener;
} Module;

/* A message waiting for complete(); a sendMessage keeps its own on its stack */
typedef struct Response
{
	struct Response *next;
	jint id;
	jlong deadline;			/* ms, 0 when it never expires */
	int post;
	jobject postListener;
	jint messageID;
	int done;				/* sendMessage: completed with reply */
	jobject reply;
} Response;

typedef struct Target
{
	struct Target *next;
	char *type;
	jint instance;
	char *transportID;
	char *data;
} Target;

static Core *cores;
static Module *modules;
static Response *responses;
static jint lastResponseID;
static Target *targets;

static char *copyText(const char *iText)
{
	return iText ? strdup(iText) : NULL;
}

/* A malloc'd copy of the string, NULL for null */
static char *utf(JNIEnv *env, jstring iText)
{
	const char *chars;
	char *copy;
	if (iText == NULL)
	{
		return NULL;
	}
	chars = (*env)->GetStringUTFChars(env, iText, NULL);
	copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, iText, chars);
	return copy;
}

static int blank(const char *iText)
{
	while (iText && isspace((unsigned char)*iText))
	{
		iText++;
	}
	return iText == NULL || *iText == 0;
}

static jobject get(JNIEnv *env, jobject iObject, const char *iName, const char *iSig)
{
	return (*env)->CallObjectMethod(env, iObject, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, iObject), iName, iSig));
}

static jint getInt(JNIEnv *env, jobject iObject, const char *iName)
{
	return (*env)->CallIntMethod(env, iObject, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, iObject), iName, "()I"));
}

static void set(JNIEnv *env, jobject iObject, const char *iName, const char *iSig, jvalue iValue)
{
	(*env)->CallVoidMethodA(env, iObject, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, iObject), iName, iSig), &iValue);
}

static jobject newObject(JNIEnv *env, const char *iClass, const char *iSig, ...)
{
	jclass cls = (*env)->FindClass(env, iClass);
	jobject object;
	va_list args;
	va_start(args, iSig);
	object = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", iSig), args);
	va_end(args);
	return object;
}

static jobject staticString(JNIEnv *env, jclass iClass, const char *iName)
{
	return (*env)->GetStaticObjectField(env, iClass, (*env)->GetStaticFieldID(env, iClass, iName, "Ljava/lang/String;"));
}

/* Sets oTargetID, or a new TargetID when it is null, to this node: Comms.MBSA_TARGET_TYPE, MBSA_INSTANCE_NUMBER */
static jobject nodeTargetID(JNIEnv *env, jobject oTargetID)
{
	jclass comms = (*env)->FindClass(env, "com/zalnoren/mbsa/comms/Comms");
	jvalue type, instance;
	type.l = staticString(env, comms, "MBSA_TARGET_TYPE");
	instance.i = (*env)->GetStaticIntField(env, comms, (*env)->GetStaticFieldID(env, comms, "MBSA_INSTANCE_NUMBER", "I"));
	if (oTargetID == NULL)
	{
		oTargetID = newObject(env, TARGET_ID, "()V");
	}
	set(env, oTargetID, "setTargetType", "(Ljava/lang/String;)V", type);
	set(env, oTargetID, "setInstanceNumber", "(I)V", instance);
	return oTargetID;
}

/* A copy of the message with its own data; iModuleID, when given, replaces its module ID */
static jobject copyMessage(JNIEnv *env, jobject iMessage, const char *iModuleID)
{
	jobject data = get(env, iMessage, "getDataBuffer", "()[B");
	return newObject(env, COMMS_MESSAGE, "(Ljava/lang/String;I[BLjava/lang/Object;)V",
					 iModuleID ? (*env)->NewStringUTF(env, iModuleID) : get(env, iMessage, "getModuleID", "()Ljava/lang/String;"),
					 getInt(env, iMessage, "getMessageInt"),
					 data ? get(env, data, "clone", "()Ljava/lang/Object;") : NULL,
					 get(env, iMessage, "getProtocolSpecificObject", "()Ljava/lang/Object;"));
}

static jint newHandle(JNIEnv *env, jlongArray oHandle, void *iHandle)
{
	jlong handle = (jlong)(intptr_t)iHandle;
	(*env)->SetLongArrayRegion(env, oHandle, 0, 1, &handle);
	return RES_OK;
}

/*
 * Core
 */

static Core *findCore(JNIEnv *env, jobject iCore)
{
	Core *c;
	for (c = cores; c && !(*env)->IsSameObject(env, c->core, iCore); c = c->next);
	return c;
}

/* Reports the posts that timed out; returns the earliest of iWake and the other deadlines. Called locked. */
static jlong expire(jlong iNow, jlong iWake)
{
	Response *r = responses, *next;
	for (; r; r = next)
	{
		next = r->next;
		if (!r->post || r->deadline == 0)
		{
			continue;
		}
		if (r->deadline <= iNow)
		{
			removeItem(&responses, r);
			queue(1, r->postListener, ERR_COMMS_TIMEOUTED, 0, r->messageID, NULL);
			free(r);
		}
		else if (r->deadline < iWake)
		{
			iWake = r->deadline;
		}
	}
	return iWake;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_core_CoreImpl_nInit(JNIEnv *env, jobject thiz, jobjectArray iArgs)
{
	Core *c = calloc(1, sizeof(Core));
	c->core = (*env)->NewGlobalRef(env, thiz);
	pthread_mutex_lock(&lock);
	c->next = cores;
	cores = c;
	pthread_mutex_unlock(&lock);
	return RES_OK;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_core_CoreImpl_nDeinit(JNIEnv *env, jobject thiz)
{
	Core *c;
	pthread_mutex_lock(&lock);
	c = findCore(env, thiz);
	if (c)
	{
		removeItem(&cores, c);
		pthread_cond_broadcast(&changed);
	}
	pthread_mutex_unlock(&lock);
	if (c)
	{
		(*env)->DeleteGlobalRef(env, c->core);
		free(c);
	}
	return RES_OK;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_core_CoreImpl_nProcessQueue(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID processComms = (*env)->GetMethodID(env, cls, "processCommsListener",
		"(Lcom/zalnoren/mbsa/comms/CommsListener;L" TARGET_ID ";L" COMMS_MESSAGE ";I)V");
	jmethodID processPost = (*env)->GetMethodID(env, cls, "processPostListener",
		"(Lcom/zalnoren/mbsa/comms/PostListener;IL" TARGET_ID ";IL" COMMS_MESSAGE ";)V");
	jmethodID processIdle = (*env)->GetMethodID(env, cls, "processIdle", "()V");
	jlong idleAt = now() + IDLE_TIME;
	Event *e;
	pthread_mutex_lock(&lock);
	while (findCore(env, thiz))
	{
		jlong wake = expire(now(), idleAt);
		e = dequeue();
		if (e == NULL && now() < idleAt)
		{
			waitUntil(wake);
			continue;
		}
		pthread_mutex_unlock(&lock);
		(*env)->PushLocalFrame(env, 16);
		if (e == NULL)
		{
			(*env)->CallVoidMethod(env, thiz, processIdle);
		}
		else if (e->post)
		{
			(*env)->CallVoidMethod(env, thiz, processPost, e->listener, e->res, nodeTargetID(env, NULL), e->id, e->message);
		}
		else
		{
			(*env)->CallVoidMethod(env, thiz, processComms, e->listener, nodeTargetID(env, NULL), e->message, e->id);
		}
		if ((*env)->ExceptionCheck(env))
		{
			(*env)->ExceptionDescribe(env);
		}
		(*env)->PopLocalFrame(env, NULL);
		if (e)
		{
			freeEvent(env, e);
		}
		idleAt = now() + IDLE_TIME;
		pthread_mutex_lock(&lock);
	}
	pthread_mutex_unlock(&lock);
	return RES_OK;
}

/*
 * Comms
 */

static Module *findModule(const char *iModuleID)
{
	Module *m;
	for (m = modules; m && !(m->moduleID && strcmp(m->moduleID, iModuleID) == 0); m = m->next);
	return m;
}

/* Queues the message for the module that it names and keeps r for complete(). Called locked. */
static jint forward(JNIEnv *env, jlong iHandle, jobject iMessage, jlong iTimeout, Response *r)
{
	Module *sender = (Module *)(intptr_t)iHandle, *dest;
	char *moduleID;
	if (sender->moduleID == NULL)
	{
		return ERR_COMMS_MODULE_NOT_BIND;
	}
	if (iMessage == NULL)
	{
		return ERR_INVALID_ARG;
	}
	moduleID = utf(env, get(env, iMessage, "getModuleID", "()Ljava/lang/String;"));
	dest = (moduleID ? findModule(moduleID) : NULL);
	free(moduleID);
	if (dest == NULL)
	{
		return ERR_NOT_FOUND;
	}
	r->id = ++lastResponseID;
	r->deadline = (iTimeout > 0 ? now() + iTimeout : 0);
	r->next = responses;
	responses = r;
	queue(0, (*env)->NewGlobalRef(env, dest->listener), RES_OK, 0, r->id,
		  (*env)->NewGlobalRef(env, copyMessage(env, iMessage, sender->moduleID)));
	return RES_OK;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_comms_CommsImpl_nInit(JNIEnv *env, jobject thiz, jlongArray oHandle)
{
	Module *m = NULL;
	pthread_mutex_lock(&lock);
	if (cores)
	{
		m = calloc(1, sizeof(Module));
		m->next = modules;
		modules = m;
	}
	pthread_mutex_unlock(&lock);
	return (m ? newHandle(env, oHandle, m) : ERR_INVALID_STATE);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_comms_CommsImpl_nDeinit(JNIEnv *env, jobject thiz, jlong iHandle)
{
	Module *m = (Module *)(intptr_t)iHandle;
	int found;
	pthread_mutex_lock(&lock);
	found = removeItem(&modules, m);
	pthread_mutex_unlock(&lock);
	if (!found)
	{
		return ERR_NOT_FOUND;
	}
	(*env)->DeleteGlobalRef(env, m->listener);
	free(m->moduleID);
	free(m);
	return RES_OK;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_comms_CommsImpl_nBind(JNIEnv *env, jobject thiz, jlong iHandle, jstring iModuleID, jobject iCommsListener)
{
	Module *m = (Module *)(intptr_t)iHandle;
	char *moduleID = utf(env, iModuleID);
	jint res = RES_OK;
	pthread_mutex_lock(&lock);
	if (blank(moduleID))
	{
		res = ERR_INVALID_ARG;
	}
	else if (iCommsListener == NULL)
	{
		res = ERR_COMMS_INVALID_LISTENER;
	}
	else if (m->moduleID)
	{
		res = ERR_COMMS_INSTANCE_ALREADY_BIND;
	}
	else if (findModule(moduleID))
	{
		res = ERR_COMMS_MODULE_ALREADY_BIND;
	}
	else
	{
		m->moduleID = moduleID;
		m->listener = (*env)->NewGlobalRef(env, iCommsListener);
	}
	pthread_mutex_unlock(&lock);
	if (res != RES_OK)
	{
		free(moduleID);
	}
	return res;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_comms_CommsImpl_nComplete(JNIEnv *env, jobject thiz, jlong iHandle, jint iResponseID, jobject iCommsMessage)
{
	jobject reply = (iCommsMessage ? (*env)->NewGlobalRef(env, copyMessage(env, iCommsMessage, NULL)) : NULL);
	Response *r;
	pthread_mutex_lock(&lock);
	for (r = responses; r && r->id != iResponseID; r = r->next);
	if (r)
	{
		removeItem(&responses, r);
		if (r->post)
		{
			queue(1, r->postListener, RES_OK, 0, r->messageID, reply);
			free(r);
		}
		else
		{
			r->reply = reply;
			r->done = 1;
			pthread_cond_broadcast(&changed);
		}
	}
	pthread_mutex_unlock(&lock);
	if (r == NULL)
	{
		(*env)->DeleteGlobalRef(env, reply);
		return ERR_NOT_FOUND;
	}
	return RES_OK;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_comms_CommsImpl_nGetTargetID(JNIEnv *env, jobject thiz, jlong iHandle, jstring iTransportID, jobject oTargetID)
{
	char *transportID = utf(env, iTransportID);
	char *tcp = utf(env, staticString(env, (*env)->FindClass(env, "com/zalnoren/mbsa/transport/TCPTransport"), "ID_ITCPTRANSPORT"));
	int known = (transportID && strcmp(transportID, tcp) == 0);
	free(transportID);
	free(tcp);
	if (!known)
	{
		return ERR_COMMS_TRANSPORT_UNKNOWN;
	}
	nodeTargetID(env, oTargetID);
	return RES_OK;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_comms_CommsImpl_nPostMessage(JNIEnv *env, jobject thiz, jlong iHandle, jobject iDestTarget, jobject iMessage, jlong iTimeout, jint iMessageID, jobject iPostListener)
{
	Response *r = calloc(1, sizeof(Response));
	jint res;
	r->post = 1;
	r->messageID = iMessageID;
	r->postListener = (iPostListener ? (*env)->NewGlobalRef(env, iPostListener) : NULL);
	pthread_mutex_lock(&lock);
	res = forward(env, iHandle, iMessage, iTimeout, r);
	pthread_mutex_unlock(&lock);
	if (res != RES_OK)
	{
		(*env)->DeleteGlobalRef(env, r->postListener);
		free(r);
	}
	return res;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_comms_CommsImpl_nSendMessage(JNIEnv *env, jobject thiz, jlong iHandle, jobject iDestTarget, jobject iMessage, jlong iTimeout, jobject oResponse)
{
	Response r;
	jint res;
	jvalue value;
	memset(&r, 0, sizeof(r));
	pthread_mutex_lock(&lock);
	res = forward(env, iHandle, iMessage, iTimeout, &r);
	while (res == RES_OK && !r.done)
	{
		if (r.deadline == 0 || now() < r.deadline)
		{
			waitUntil(r.deadline);
		}
		else
		{
			removeItem(&responses, &r);
			res = ERR_COMMS_TIMEOUTED;
		}
	}
	pthread_mutex_unlock(&lock);
	if (r.reply)
	{
		if (oResponse)
		{
			value.l = get(env, r.reply, "getModuleID", "()Ljava/lang/String;");
			set(env, oResponse, "setModuleID", "(Ljava/lang/String;)V", value);
			value.i = getInt(env, r.reply, "getMessageInt");
			set(env, oResponse, "setMessageInt", "(I)V", value);
			value.l = get(env, r.reply, "getDataBuffer", "()[B");
			set(env, oResponse, "setDataBuffer", "([B)V", value);
			value.l = get(env, r.reply, "getProtocolSpecificObject", "()Ljava/lang/Object;");
			set(env, oResponse, "setProtocolSpecificObject", "(Ljava/lang/Object;)V", value);
		}
		(*env)->DeleteGlobalRef(env, r.reply);
	}
	return res;
}

/*
 * TargetManager: one registry for the process. An iterator's handle points to its own list of
 * copies.
 */

static Target *copyTarget(Target *iTarget)
{
	Target *t = calloc(1, sizeof(Target));
	t->type = copyText(iTarget->type);
	t->instance = iTarget->instance;
	t->transportID = copyText(iTarget->transportID);
	t->data = copyText(iTarget->data);
	return t;
}

static void freeTarget(Target *iTarget)
{
	free(iTarget->type);
	free(iTarget->transportID);
	free(iTarget->data);
	free(iTarget);
}

static jint fillInfo(JNIEnv *env, jobject oTargetInfo, Target *iTarget)
{
	jvalue value;
	if (oTargetInfo == NULL)
	{
		return ERR_INVALID_ARG;
	}
	value.l = newObject(env, TARGET_ID, "(Ljava/lang/String;I)V", (*env)->NewStringUTF(env, iTarget->type), iTarget->instance);
	set(env, oTargetInfo, "setTargetID", "(L" TARGET_ID ";)V", value);
	value.l = newObject(env, ADDRESS, "(Ljava/lang/String;Ljava/lang/String;)V",
						iTarget->transportID ? (*env)->NewStringUTF(env, iTarget->transportID) : NULL,
						iTarget->data ? (*env)->NewStringUTF(env, iTarget->data) : NULL);
	set(env, oTargetInfo, "setAddress", "(L" ADDRESS ";)V", value);
	return RES_OK;
}

/* The registered target with that TargetID. Called locked. */
static Target *findByID(JNIEnv *env, jobject iTargetID)
{
	Target *t;
	char *type = (iTargetID ? utf(env, get(env, iTargetID, "getTargetType", "()Ljava/lang/String;")) : NULL);
	jint instance = (iTargetID ? getInt(env, iTargetID, "getInstanceNumber") : 0);
	for (t = (type ? targets : NULL); t && !(t->instance == instance && strcmp(t->type, type) == 0); t = t->next);
	free(type);
	return t;
}

/* Puts into slot 0 a TargetIteratorImpl over the targets of iType, or over all of them */
static jint iterate(JNIEnv *env, const char *iType, int iAll, jobjectArray oIterator)
{
	Target **list, **end, *t;
	jobject iterator;
	if (oIterator == NULL || (*env)->GetArrayLength(env, oIterator) == 0)
	{
		return ERR_INVALID_ARG;
	}
	list = calloc(1, sizeof(Target *));
	end = list;
	pthread_mutex_lock(&lock);
	for (t = targets; t; t = t->next)
	{
		if (iAll || (iType && strcmp(iType, t->type) == 0))
		{
			*end = copyTarget(t);
			end = &(*end)->next;
		}
	}
	pthread_mutex_unlock(&lock);
	iterator = newObject(env, "com/zalnoren/mbsa/impl/targetmanager/TargetIteratorImpl", "()V");
	(*env)->SetLongField(env, iterator, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, iterator), "handle", "J"), (jlong)(intptr_t)list);
	(*env)->SetObjectArrayElement(env, oIterator, 0, iterator);
	return RES_OK;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_targetmanager_TargetManagerImpl_nInit(JNIEnv *env, jobject thiz, jlongArray oHandle)
{
	return newHandle(env, oHandle, malloc(1));
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_targetmanager_TargetManagerImpl_nDeinit(JNIEnv *env, jobject thiz, jlong iHandle)
{
	free((void *)(intptr_t)iHandle);
	return RES_OK;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_targetmanager_TargetManagerImpl_nFindTarget__JLjava_lang_String_2_3Lcom_zalnoren_mbsa_targetmanager_TargetIterator_2(JNIEnv *env, jobject thiz, jlong iHandle, jstring iTargetType, jobjectArray oIterator)
{
	char *type = utf(env, iTargetType);
	jint res = iterate(env, type, 0, oIterator);
	free(type);
	return res;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_targetmanager_TargetManagerImpl_nFindTarget__JLcom_zalnoren_mbsa_targetmanager_TargetID_2Lcom_zalnoren_mbsa_targetmanager_TargetInfo_2(JNIEnv *env, jobject thiz, jlong iHandle, jobject iTargetID, jobject oTargetInfo)
{
	Target *t;
	jint res;
	pthread_mutex_lock(&lock);
	t = findByID(env, iTargetID);
	res = (t ? fillInfo(env, oTargetInfo, t) : ERR_NOT_FOUND);
	pthread_mutex_unlock(&lock);
	return res;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_targetmanager_TargetManagerImpl_nListTargets(JNIEnv *env, jobject thiz, jlong iHandle, jobjectArray oIterator)
{
	return iterate(env, NULL, 1, oIterator);
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_targetmanager_TargetManagerImpl_nRegisterTarget(JNIEnv *env, jobject thiz, jlong iHandle, jstring iTargetType, jobject iAddress, jobject oTargetInfo)
{
	Target *t, **end;
	char *type = utf(env, iTargetType);
	if (blank(type) || iAddress == NULL || oTargetInfo == NULL)
	{
		free(type);
		return ERR_INVALID_ARG;
	}
	t = calloc(1, sizeof(Target));
	t->type = type;
	t->transportID = utf(env, get(env, iAddress, "getTransportID", "()Ljava/lang/String;"));
	t->data = utf(env, get(env, iAddress, "getData", "()Ljava/lang/String;"));
	pthread_mutex_lock(&lock);
	/* the next instance number of the type */
	for (end = &targets; *end; end = &(*end)->next)
	{
		if (strcmp((*end)->type, type) == 0 && (*end)->instance > t->instance)
		{
			t->instance = (*end)->instance;
		}
	}
	t->instance++;
	*end = t;
	fillInfo(env, oTargetInfo, t);
	pthread_mutex_unlock(&lock);
	return RES_OK;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_targetmanager_TargetManagerImpl_nUnregisterTarget(JNIEnv *env, jobject thiz, jlong iHandle, jobject iTargetInfo)
{
	Target *t;
	pthread_mutex_lock(&lock);
	t = findByID(env, iTargetInfo ? get(env, iTargetInfo, "getTargetID", "()L" TARGET_ID ";") : NULL);
	if (t)
	{
		removeItem(&targets, t);
	}
	pthread_mutex_unlock(&lock);
	if (t == NULL)
	{
		return ERR_NOT_FOUND;
	}
	freeTarget(t);
	return RES_OK;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_targetmanager_TargetIteratorImpl_nNext(JNIEnv *env, jobject thiz, jlong iHandle, jobject oTargetInfo)
{
	Target **list = (Target **)(intptr_t)iHandle, *t = *list;
	jint res = (t ? fillInfo(env, oTargetInfo, t) : ERR_NO_MORE_FOUND);
	if (res == RES_OK)
	{
		*list = t->next;
		freeTarget(t);
	}
	return res;
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_targetmanager_TargetIteratorImpl_nDeinit(JNIEnv *env, jobject thiz, jlong iHandle)
{
	Target **list = (Target **)(intptr_t)iHandle, *t;
	while ((t = *list) != NULL)
	{
		*list = t->next;
		freeTarget(t);
	}
	free(list);
	return RES_OK;
}

/*
 * RuntimeController: only its handle
 */

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_runtimecontroller_RuntimeControllerImpl_nInit(JNIEnv *env, jobject thiz, jlongArray oHandle)
{
	return newHandle(env, oHandle, malloc(1));
}

JNIEXPORT jint JNICALL Java_com_zalnoren_mbsa_impl_runtimecontroller_RuntimeControllerImpl_nDeinit(JNIEnv *env, jobject thiz, jlong iHandle)
{
	free((void *)(intptr_t)iHandle);
	return RES_OK;
}
