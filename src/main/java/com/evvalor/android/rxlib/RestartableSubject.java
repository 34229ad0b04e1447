/*
 * Relays values into a BehaviorSubject that is replaced by a fresh one after it errors, so
 * observers can report the error and resubscribe instead of ending.
 */
package com.evvalor.android.rxlib;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.BehaviorSubject;

public class RestartableSubject<T> implements Observer<T> {
    private BehaviorSubject<T> mBehaviorSubject = null;

    private synchronized BehaviorSubject<T> getSubject() {
        // Only an error triggers replacement; after onComplete hasThrowable stays false, so the
        // completed subject is kept.
        if (mBehaviorSubject == null || mBehaviorSubject.hasThrowable()) {
            mBehaviorSubject = BehaviorSubject.create();
        }

        return mBehaviorSubject;
    }

    public Observable<T> getObservable(final Consumer<Throwable> onError, final Scheduler scheduler) {
        return getSubject()
                .observeOn(scheduler)
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends T>>() {
                    @Override
                    public ObservableSource<? extends T> apply(Throwable throwable) throws Exception {
                        // The error goes to the callback first; then the stream resumes on
                        // getObservable, whose getSubject call now returns a new subject because
                        // the old one holds a throwable.
                        onError.accept(throwable);
                        return getObservable(onError, scheduler);
                    }
                });
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(T t) {
        getSubject().onNext(t);
    }

    @Override
    public void onComplete() {
        getSubject().onComplete();
    }

    @Override
    public void onError(Throwable e) {
        getSubject().onError(e);
    }
}
