/*
 * Part of the stand-ins in stubs/: what mbsaj.c and mbsaj_brewcomms.c both use. The lock that
 * guards their state and the condition that tells of changes, the clock, list removal and the
 * queue of events that their queue thread delivers to Java. Each library gets its own copy.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <time.h>

/* Every list item starts with its next pointer */
typedef struct Item
{
	struct Item *next;
} Item;

/* A call for the queue thread to make; listener and message are global references or NULL */
typedef struct Event
{
	struct Event *next;
	int post;
	jobject listener;
	jint res;
	jint appClsID;
	jint id;
	jobject message;
} Event;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static Event *firstEvent;
static Event *lastEvent;

/* Unlinks iItem from the list, 1 when it was in it */
static int removeItem(void *iList, void *iItem)
{
	Item **p;
	for (p = (Item **)iList; *p; p = &(*p)->next)
	{
		if (*p == iItem)
		{
			*p = ((Item *)iItem)->next;
			return 1;
		}
	}
	return 0;
}

static jlong now(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Waits for a change, or until iTime (ms) when it is not 0. Called locked. */
static void waitUntil(jlong iTime)
{
	struct timespec ts = { iTime / 1000, (iTime % 1000) * 1000000 };
	if (iTime == 0)
	{
		pthread_cond_wait(&changed, &lock);
	}
	else
	{
		pthread_cond_timedwait(&changed, &lock, &ts);
	}
}

/* Queues a call for the queue thread; takes over the global references. Called locked. */
static void queue(int iPost, jobject iListener, jint iRes, jint iAppClsID, jint iID, jobject iMessage)
{
	Event *e = calloc(1, sizeof(Event));
	e->post = iPost;
	e->listener = iListener;
	e->res = iRes;
	e->appClsID = iAppClsID;
	e->id = iID;
	e->message = iMessage;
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

/* The first queued event, taken off the queue; NULL when none. Called locked. */
static Event *dequeue(void)
{
	Event *e = firstEvent;
	if (e)
	{
		firstEvent = e->next;
		lastEvent = (firstEvent ? lastEvent : NULL);
	}
	return e;
}

static void freeEvent(JNIEnv *env, Event *iEvent)
{
	(*env)->DeleteGlobalRef(env, iEvent->listener);
	(*env)->DeleteGlobalRef(env, iEvent->message);
	free(iEvent);
}
