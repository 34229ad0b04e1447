/*
 * Keeps one BehaviorSubject per key so callers can publish and observe progress by key.
 * findOrMakeSubject creates subjects lazily under a shared lock, and next both creates and emits.
 * completed and error terminate an existing subject without creating one. A terminated subject
 * removes its own entry, so the next lookup for that key starts a fresh subject.
 */
package com.evvalor.android.rxlib;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Provides a mapping to a collection of behaviour subjects.
 *
 */

public class BehaviorSubjectMap<Index, Progress> {
    protected final ConcurrentMap<Index, BehaviorSubject<Progress>> mSubjects;
    protected final Object mSyncLock;

    public BehaviorSubjectMap() {
        mSubjects = new ConcurrentHashMap<>();
        mSyncLock = new Object();
    }

    protected BehaviorSubject<Progress> find(Index index) {
        return mSubjects.get(index);
    }

    protected BehaviorSubject<Progress> make(final Index index, Progress defaultValue) {
        BehaviorSubject<Progress> newSubject;
        if (defaultValue == null) {
            newSubject = BehaviorSubject.create();
        } else {
            newSubject = BehaviorSubject.createDefault(defaultValue);
        }

        // Attaches a watcher that reacts only to termination, dropping the key once this subject
        // completes or errors; onErrorComplete stops an error from reaching a subscribe() that has
        // no error handler.
        newSubject.doOnTerminate(new Action() {
            @Override
            public void run() throws Exception {
                remove(index);
            }
        }).ignoreElements().onErrorComplete().subscribe();
        mSubjects.put(index, newSubject);
        return newSubject;
    }

    private void remove(Index index) {
        synchronized (mSyncLock) {
            mSubjects.remove(index);
        }
    }

    public BehaviorSubject<Progress> findOrMakeSubject(Index index, Progress defaultValue) {
        BehaviorSubject<Progress> subject;

        // Lookup and creation share the lock with remove, so two callers asking for one key get
        // the same subject.
        synchronized (mSyncLock) {
            subject = find(index);
            if (subject != null) {
                return subject;
            } else {
                return make(index, defaultValue);
            }
        }
    }

    public Observable<Progress> observe(Index index, Progress defaultValue) {
        return findOrMakeSubject(index, defaultValue);
    }

    public Observable<Progress> observe(Index index) {
        return observe(index, null);
    }

    public void completed(Index index) {
        BehaviorSubject<Progress> subject = find(index);
        if (subject != null) {
            subject.onComplete();
        }
    }

    public void error(Index index, Throwable ex) {
        BehaviorSubject<Progress> subject = find(index);
        if (subject != null) {
            subject.onError(ex);
        }
    }

    /**
     * Create BehaviorSubject for index if it does not exist, and call onNext()
     *
     * @param index
     * @param progress
     */
    public void next(Index index, Progress progress) {
        // On first use the subject is created with progress as its default and then receives
        // progress again, so it holds that value either way.
        findOrMakeSubject(index, progress).onNext(progress);
    }
}
